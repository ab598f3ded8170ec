/*
 * Keeps one process-wide bridge between the maio SDK and per-zone adapter listeners. Adapters
 * register a MaioAdsListenerExtend for each zone id with addListener, then call load and show. The
 * first valid load initializes the SDK with one shared MaioAdsListener, and later SDK callbacks
 * are routed to the listener stored for their zone id. Failures reported through load, show or the
 * SDK remove that zone's entry, so the zone gets no further callbacks until it is registered
 * again.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.mediation.LorlevikRewardedVideoMaio.FailNotificationReasonExtend;
import jp.lorlevik.mediation.LorlevikRewardedVideoMaio.MaioAdsListenerExtend;
import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListenerInterface;

class LorlevikRewardedVideoMaioManager {

    /**
     * Same callback set as the SDK's listener, except that failures carry
     * FailNotificationReasonExtend instead of the SDK reason.
     */
    public interface MaioManagerListener {

        void onChangedCanShow(String zoneId, boolean newValue);

        void onOpenAd(String zoneId);

        void onStartedAd(String zoneId);

        void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId);

        void onClickedAd(String zoneId);

        void onClosedAd(String zoneId);

        void onFailed(FailNotificationReasonExtend reason, String zoneId);
    }

    /**
     * The single SDK-facing listener handed to MaioAds.init; it fans callbacks out by zone id.
     */
    private final MaioAdsListener mMaioListener = new MaioAdsListener();

    /**
     * Sole instance, created eagerly; the private constructor allows no others, so the map read
     * through getInstance() inside MaioAdsListener is this same map.
     */
    private static final LorlevikRewardedVideoMaioManager sInstance = new LorlevikRewardedVideoMaioManager();

    /**
     * Holds one listener per zone id; a second addListener for the same zone replaces the first.
     */
    private Map<String, MaioAdsListenerExtend> mMaioAdsListenerExtends = new HashMap<>();

    /**
     * Set before MaioAds.init runs, so init happens at most once per process and test mode comes
     * only from the first valid load.
     */
    private Boolean mIsInitialized = false;

    private LorlevikRewardedVideoMaioManager() {
    }

    static LorlevikRewardedVideoMaioManager getInstance() {
        return sInstance;
    }


    void addListener(String zoneId, MaioAdsListenerExtend maioListener) {
        mMaioAdsListenerExtends.put(zoneId, maioListener);
    }


    /**
     * The first call with a non-empty mediaId only initializes the SDK and reports nothing itself,
     * so the zone learns it can show through the SDK's onChangedCanShow. Later calls answer at
     * once from MaioAds.canShow.
     */
    void load(String mediaId, String zoneId, Boolean testMode, Activity activity) {
        if (mediaId == null || mediaId.isEmpty()) {
            // With no media id, every registered listener is told INVALID_ARGUMENT, and each
            // receives the caller's zoneId rather than its own key.
            for (Map.Entry<String, MaioAdsListenerExtend> entry : mMaioAdsListenerExtends.entrySet()) {
                entry.getValue().onFailed(FailNotificationReasonExtend.INVALID_ARGUMENT, zoneId);
            }
        } else {
            if (!mIsInitialized) {
                mIsInitialized = true;
                MaioAds.setAdTestMode(testMode);
                MaioAds.init(activity, mediaId, mMaioListener);
            } else {
                MaioAdsListenerExtend listener = mMaioAdsListenerExtends.get(zoneId);
                if (listener != null) {
                    if (MaioAds.canShow(zoneId)) {
                        listener.onChangedCanShow(zoneId, true);
                    } else {
                        // NOT_LOADED drops the zone's listener, so later loads for this zone do
                        // nothing until addListener is called again.
                        listener.onFailed(FailNotificationReasonExtend.NOT_LOADED, zoneId);
                        mMaioAdsListenerExtends.remove(zoneId);
                    }
                }
            }
        }
    }


    /**
     * Shows only when the SDK reports the zone ready. Otherwise the zone's listener, if any, gets
     * VIDEO and is removed; with no listener the call does nothing.
     */
    void show(String zoneId) {
        if (MaioAds.canShow(zoneId)) {
            MaioAds.show(zoneId);
        } else if (mMaioAdsListenerExtends.get(zoneId) != null) {
            mMaioAdsListenerExtends.get(zoneId).onFailed(FailNotificationReasonExtend.VIDEO, zoneId);
            mMaioAdsListenerExtends.remove(zoneId);
        }
    }


    String getSdkVersion() {
        return MaioAds.getSdkVersion();
    }

    /**
     * Each callback forwards to the listener registered for its zone id and drops events for zones
     * that have none.
     */
    class MaioAdsListener implements MaioAdsListenerInterface {

        @Override
        public void onInitialized() {
            //  Do nothing
        }

        @Override
        public void onChangedCanShow(String zoneId, boolean newValue) {
            MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (listener != null) {
                listener.onChangedCanShow(zoneId, newValue);
            }
        }

        @Override
        public void onOpenAd(String zoneId) {
            MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (listener != null) {
                listener.onOpenAd(zoneId);
            }
        }

        @Override
        public void onStartedAd(String zoneId) {
            MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (listener != null) {
                listener.onStartedAd(zoneId);
            }
        }

        @Override
        public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
            MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (listener != null) {
                listener.onFinishedAd(playtime, skipped, duration, zoneId);
            }
        }

        @Override
        public void onClickedAd(String zoneId) {
            MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (listener != null) {
                listener.onClickedAd(zoneId);
            }
        }

        @Override
        public void onClosedAd(String zoneId) {
            MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (listener != null) {
                listener.onClosedAd(zoneId);
            }
        }

        @Override
        public void onFailed(FailNotificationReason failNotificationReason, String zoneId) {
            MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (listener != null) {
                // Maps by constant name, so every SDK FailNotificationReason needs a
                // FailNotificationReasonExtend constant of the same name, or valueOf throws
                // IllegalArgumentException.
                FailNotificationReasonExtend failNotificationReasonExtend = FailNotificationReasonExtend.valueOf(failNotificationReason.toString());
                listener.onFailed(failNotificationReasonExtend, zoneId);
                mMaioAdsListenerExtends.remove(zoneId);
            }
        }
    }
}
