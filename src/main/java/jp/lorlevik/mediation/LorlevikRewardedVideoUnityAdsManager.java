/*
 * Routes Unity Ads SDK callbacks for a rewarded video adapter to per-placement listeners through
 * one process-wide singleton. Callers register a listener per placement with addListener, then
 * call load, which either initializes the SDK once with mediation metadata or, if it is already
 * initialized, answers at once from the SDK's ready state. show then plays a ready placement. The
 * single UnityAdsListener given to the SDK looks up the placement's listener in the shared map and
 * forwards each event. A listener is removed after a finish, a routed error or a not-ready result
 * in load or show, so it must be added again before that placement's next load.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MediationMetaData;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.Lorlevik;

class LorlevikRewardedVideoUnityAdsManager {
    /**
     * Created eagerly; the static nested UnityAdsListener reaches the shared map and current
     * placement through getInstance.
     */
    private static final LorlevikRewardedVideoUnityAdsManager sInstance = new LorlevikRewardedVideoUnityAdsManager();

    static LorlevikRewardedVideoUnityAdsManager getInstance() {
        return sInstance;
    }

    private final UnityAdsListener mUnityAdsListener = new UnityAdsListener();
    /**
     * Set by load just before initializing and by show when it plays; read only by
     * onUnityAdsError.
     */
    private String mCurrentPlacementId;
    // manage UnityAdsListenerExtend for placement id
    private Map<String, LorlevikRewardedVideoUnityAds.UnityAdsListenerExtend> mUnityAdsListeners = new HashMap<>();

    // hide constructor.
    private LorlevikRewardedVideoUnityAdsManager() {
    }

    void addListener(String placementId, LorlevikRewardedVideoUnityAds.UnityAdsListenerExtend listener) {
        // One listener per placement id; a second put replaces the earlier listener.
        mUnityAdsListeners.put(placementId, listener);
    }

    void load(String gameId, String placementId, Boolean testMode, Boolean debugMode, Activity activity) {
        // With no game id, every registered listener gets INVALID_ARGUMENT, none is removed and
        // the SDK is not touched.
        if (gameId == null || gameId.isEmpty()) {
            for (Map.Entry<String, LorlevikRewardedVideoUnityAds.UnityAdsListenerExtend> entry : mUnityAdsListeners.entrySet()) {
                entry.getValue().onUnityAdsError(LorlevikRewardedVideoUnityAds.UnityAdsErrorExtend.INVALID_ARGUMENT, "game id is invalid");
            }
            return;
        }
        // On the first load, readiness is not reported here; it arrives later through
        // UnityAdsListener.onUnityAdsReady.
        if (!UnityAds.isInitialized()) {
            UnityAds.setDebugMode(debugMode);

            MediationMetaData meta = new MediationMetaData(activity);
            meta.setName("lorlevik");
            meta.setVersion(Lorlevik.getVersion());
            meta.commit();

            // initialize; an initialization error goes to the placement being loaded
            mCurrentPlacementId = placementId;
            UnityAds.initialize(activity, gameId, mUnityAdsListener, testMode);
        } else {
            // Once initialized, the result is synchronous: a placement that is not yet ready
            // counts as a failed load and its listener is dropped. For example, loading a
            // placement again after its finish gets no callback unless addListener is called
            // first, because onUnityAdsFinish removed it.
            LorlevikRewardedVideoUnityAds.UnityAdsListenerExtend listener = mUnityAdsListeners.get(placementId);
            if (listener != null) {
                if (UnityAds.isReady(placementId)) {
                    listener.onUnityAdsReady(placementId);
                } else {
                    listener.onUnityAdsError(LorlevikRewardedVideoUnityAds.UnityAdsErrorExtend.NOT_LOADED, "load failed");
                    mUnityAdsListeners.remove(placementId);
                }
            }
        }
    }

    void show(String placementId, Activity activity) {
        if (UnityAds.isReady(placementId)) {
            // Recorded only when playback goes ahead, so SDK errors during this show reach this
            // placement.
            mCurrentPlacementId = placementId;
            UnityAds.show(activity, placementId);
        } else if (mUnityAdsListeners.get(placementId) != null) {
            mUnityAdsListeners.get(placementId)
                    .onUnityAdsError(LorlevikRewardedVideoUnityAds.UnityAdsErrorExtend.SHOW_ERROR, "not ready");
            mUnityAdsListeners.remove(placementId);
        }
    }

    String getSdkVersion() {
        return UnityAds.getVersion();
    }

    public interface UnityAdsManagerListener {
        void onUnityAdsReady(String placementId);

        void onUnityAdsStart(String placementId);

        void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

        void onUnityAdsError(LorlevikRewardedVideoUnityAds.UnityAdsErrorExtend error, String message);

        void onUnityAdsClick(String placementId);
    }

    static class UnityAdsListener implements IUnityAdsExtendedListener {

        @Override
        public void onUnityAdsReady(String placementId) {
            // Events for placements with no registered listener are ignored.
            LorlevikRewardedVideoUnityAds.UnityAdsListenerExtend listener = getInstance().mUnityAdsListeners.get(placementId);
            if (listener != null) {
                listener.onUnityAdsReady(placementId);
            }
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            LorlevikRewardedVideoUnityAds.UnityAdsListenerExtend listener = getInstance().mUnityAdsListeners.get(placementId);
            if (listener != null) {
                listener.onUnityAdsStart(placementId);
            }
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
            LorlevikRewardedVideoUnityAds.UnityAdsListenerExtend listener = getInstance().mUnityAdsListeners.get(placementId);
            if (listener != null) {
                listener.onUnityAdsFinish(placementId, result);
                // Removal after finish ends the placement's cycle; the next load needs a fresh
                // addListener.
                getInstance().mUnityAdsListeners.remove(placementId);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            // The SDK error callback has no placement id, so the error goes to the placement last
            // passed to show, or before any show to the placement whose load initialized the SDK.
            String placementId = getInstance().mCurrentPlacementId;
            Map<String, LorlevikRewardedVideoUnityAds.UnityAdsListenerExtend> listeners =
                    getInstance().mUnityAdsListeners;

            // Maps the SDK error to the adapter enum by constant name, so both enums must use the
            // same names.
            LorlevikRewardedVideoUnityAds.UnityAdsErrorExtend errorExtend =
                    LorlevikRewardedVideoUnityAds.UnityAdsErrorExtend.valueOf(error.toString());
            LorlevikRewardedVideoUnityAds.UnityAdsListenerExtend listener = listeners.get(placementId);
            // When the current placement has no listener, for example after its finish removed it,
            // the error is dropped.
            if (listener != null) {
                listener.onUnityAdsError(errorExtend, message);
                listeners.remove(placementId);
            }
        }

        @Override
        public void onUnityAdsClick(String placementId) {
            LorlevikRewardedVideoUnityAds.UnityAdsListenerExtend listener = getInstance().mUnityAdsListeners.get(placementId);
            if (listener != null) {
                listener.onUnityAdsClick(placementId);
            }
        }

        @Override
        public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {

        }
    }
}
