// Stand-in for the Unity Ads SDK. initialize takes a game id; the placements that inventory.txt
// beside it lists for that game become ready, and each is told so. An unknown game fails to
// initialize. A show plays the ad to its end. Events come on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.ArrayList;
import java.util.List;

import stubdata.Inventory;

public class UnityAds {
    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INITIALIZE_FAILED,
        INVALID_ARGUMENT,
        VIDEO_PLAYER_ERROR,
        INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED,
        FILE_IO_ERROR,
        DEVICE_ID_ERROR,
        SHOW_ERROR,
        INTERNAL_ERROR
    }

    public enum PlacementState {
        READY,
        NOT_AVAILABLE,
        DISABLED,
        WAITING,
        NO_FILL
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static boolean initialized;
    private static boolean debugMode;
    private static List<String> placements = new ArrayList<>();
    private static IUnityAdsExtendedListener listener;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * The activity and testMode are ignored here, so no test ads are asked for, unlike the Unity
     * Ads SDK.
     */
    public static void initialize(Activity activity, final String gameId, IUnityAdsExtendedListener adsListener, boolean testMode) {
        initialized = true;
        listener = adsListener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<String> gamePlacements = Inventory.read(UnityAds.class).get(gameId);
                if (gamePlacements == null) {
                    listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "unknown game id " + gameId);
                    return;
                }
                placements = gamePlacements;
                for (String placement : placements) {
                    listener.onUnityAdsPlacementStateChanged(placement, PlacementState.WAITING, PlacementState.READY);
                    listener.onUnityAdsReady(placement);
                }
            }
        });
    }

    public static boolean isReady(String placementId) {
        return placements.contains(placementId);
    }

    public static void show(Activity activity, final String placementId) {
        // Nothing is shown, and every show ends COMPLETED, even for a placement isReady rejects;
        // the Unity Ads SDK opens its own full-screen ad.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }

    public static String getVersion() {
        return "2.3.0";
    }
}
