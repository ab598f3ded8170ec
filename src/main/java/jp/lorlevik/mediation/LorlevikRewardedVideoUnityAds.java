/*
 * Adapts one Unity Ads placement to LorlevikRewardedVideoCustomEvent. The constructor registers an
 * inner UnityAdsListenerExtend with the shared LorlevikRewardedVideoUnityAdsManager under this
 * placement id, and load, show and getSdkVersion delegate to that manager. Manager callbacks come
 * back through the listener, which updates mAdnetworkStatus and calls mListener. The
 * mIsInitialNotificationForAdapter flag lets each adapter instance report at most one load result,
 * either loaded or failed.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.support.annotation.VisibleForTesting;

import com.unity3d.ads.UnityAds;

import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;

/**
 * Adapter for one Unity Ads placement. Loading and showing go through the shared
 * LorlevikRewardedVideoUnityAdsManager.
 */
public class LorlevikRewardedVideoUnityAds extends LorlevikRewardedVideoCustomEvent {

    private static final String NAME = "Unity Ads";

    private static final String GAME_ID_KEY = "game_id";

    private static final String PLACEMENT_ID_KEY = "placement_id";

    private final String mGameId;

    private final String mPlacementId;

    /**
     * True from construction until the first ready event for this placement or the first
     * non-playback error. It is never set back to true, so later ready events and load errors are
     * not reported again.
     */
    private Boolean mIsInitialNotificationForAdapter;

    /**
     * Error kinds the manager passes in; their names are sent as detail strings in the failure
     * callbacks.
     */
    enum UnityAdsErrorExtend {
        NOT_INITIALIZED,    //  UnityAds has not been initialized.
        INITIALIZE_FAILED,  //  UnityAds initialization failed.
        INVALID_ARGUMENT,   //  Invalid argument was passed in.
        VIDEO_PLAYER_ERROR, //  Video player encountered a fatal error.
        INIT_SANITY_CHECK_FAIL, //  Sanity check failed on start-up.
        AD_BLOCKER_DETECTED,    //  Presence of an ad blocker is preventing video playback.
        FILE_IO_ERROR,      //  An error occurred when accessing the filesystem.
        DEVICE_ID_ERROR,    //  Device ID could not be read.
        SHOW_ERROR,         //  Unexpected error after a video has been selected to play and before playback begins.
        INTERNAL_ERROR,     //  UnityAds internal error.
        NOT_LOADED,
        NO_ACTIVITY,
    }

    class UnityAdsListenerExtend implements LorlevikRewardedVideoUnityAdsManager.UnityAdsManagerListener {

        @Override
        public void onUnityAdsReady(String placementId) {
            // Ready events for other placement ids are ignored, as are repeats after the first.
            if (mIsInitialNotificationForAdapter && placementId.equals(mPlacementId)) {
                mIsInitialNotificationForAdapter = false;
                mAdnetworkStatus = AdnetworkStatus.LOADED;
                mListener.onLoaded(LorlevikRewardedVideoUnityAds.this);
            }
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            // A start is reported as both an open and a start, in that order.
            mListener.onOpened(LorlevikRewardedVideoUnityAds.this);
            mListener.onStarted(LorlevikRewardedVideoUnityAds.this);
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
            // Only a completed video reports a reward; every finish then reports a close.
            if (result == UnityAds.FinishState.COMPLETED) {
                mListener.onShouledReward(LorlevikRewardedVideoUnityAds.this);
            }
            mListener.onClosed(LorlevikRewardedVideoUnityAds.this);
        }

        @Override
        public void onUnityAdsError(UnityAdsErrorExtend error, String message) {
            // Every error marks the adapter NOT_DISPLAYABLE, whether or not a callback follows.
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;

            // Player and show errors are always play failures. Any other error counts as a load
            // failure and is reported only while the first notification is pending; for example,
            // an INITIALIZE_FAILED that arrives after onLoaded only changes the status.
            if (error == UnityAdsErrorExtend.VIDEO_PLAYER_ERROR || error == UnityAdsErrorExtend.SHOW_ERROR) {
                mListener.onFailedToPlay(LorlevikRewardedVideoUnityAds.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, error.toString());
            } else {
                if (mIsInitialNotificationForAdapter) {
                    mIsInitialNotificationForAdapter = false;
                    mListener.onFailedToLoad(LorlevikRewardedVideoUnityAds.this, LorlevikErrorCode.LOAD_FAILED, error.toString());
                }
            }
        }

        @Override
        public void onUnityAdsClick(String placementId) {
            mListener.onClicked(LorlevikRewardedVideoUnityAds.this);
        }
    }

    public LorlevikRewardedVideoUnityAds(Map<String, String> info, Activity activity, Boolean testMode, Boolean debugMode, Listener listener, LorlevikAdRequestTargeting targeting) {
        super(info, testMode, debugMode, listener, targeting);

        mGameId = info.get(GAME_ID_KEY);
        mPlacementId = info.get(PLACEMENT_ID_KEY);
        // Set before the listener is registered, so the flag is already true for any callback the
        // manager makes.
        mIsInitialNotificationForAdapter = true;

        UnityAdsListenerExtend unityAdsListener = new UnityAdsListenerExtend();
        LorlevikRewardedVideoUnityAdsManager.getInstance().addListener(mPlacementId, unityAdsListener);
    }

    @Override
    public void load(Map<String, String> info, Activity activity) {
        // Status stays LOADING until the listener's first ready or error callback changes it.
        mAdnetworkStatus = AdnetworkStatus.LOADING;
        LorlevikRewardedVideoUnityAdsManager.getInstance().load(mGameId, mPlacementId, mTestMode, mDebugMode, activity);
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        LorlevikRewardedVideoUnityAdsManager.getInstance().show(mPlacementId, activity);

    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        return LorlevikRewardedVideoUnityAdsManager.getInstance().getSdkVersion();
    }

    @VisibleForTesting
    Boolean getIsInitialNotificationForAdapter(){
        return mIsInitialNotificationForAdapter;
    }
}
