/*
 * Adapts a shared Maio manager to the Lorlevik rewarded-video contract for one zone. The
 * constructor registers an inner listener with the manager singleton under the zone id. load and
 * show then delegate to the manager, and the listener turns the manager's notifications into
 * Lorlevik callbacks and status changes. mIsInitialNotificationForAdapter lets only the first
 * availability or load-failure notification produce onLoaded or onFailedToLoad.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;

public class LorlevikRewardedVideoMaio extends LorlevikRewardedVideoCustomEvent {
    private static final String NAME = "Maio";
    private static final String MEDIA_ID = "media_id";
    private static final String ZONE_ID = "zone_id";

    private final String mMediaId;
    private final String mZoneId;
    /**
     * Starts true and is cleared by the first canShow-true notification for this zone or by the
     * first non-video failure. After that neither path calls the listener again, since load does
     * not reset it.
     */
    private Boolean mIsInitialNotificationForAdapter;

    public LorlevikRewardedVideoMaio(Map<String, String> settings,
                                  Activity activity,
                                  Boolean testMode,
                                  Boolean debugMode,
                                  Listener listener,
                                  LorlevikAdRequestTargeting targeting) {
        super(settings, testMode, debugMode, listener, targeting);
        mMediaId = settings.get(MEDIA_ID);
        mZoneId = settings.get(ZONE_ID);
        mIsInitialNotificationForAdapter = true;

        MaioAdsListenerExtend maioAdsListenerExtend = new MaioAdsListenerExtend();
        LorlevikRewardedVideoMaioManager.getInstance().addListener(mZoneId, maioAdsListenerExtend);
    }

    class MaioAdsListenerExtend implements LorlevikRewardedVideoMaioManager.MaioManagerListener {

        @Override
        public void onChangedCanShow(String zoneId, boolean newValue) {
            // Both checks matter: notifications for other zones and later availability changes are
            // ignored, so onLoaded fires at most once for this adapter.
            if (mIsInitialNotificationForAdapter && zoneId.equals(mZoneId) && newValue) {
                mIsInitialNotificationForAdapter = false;
                mAdnetworkStatus = AdnetworkStatus.LOADED;
                mListener.onLoaded(LorlevikRewardedVideoMaio.this);
            }
        }

        @Override
        public void onOpenAd(String zoneId) {
            mListener.onOpened(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onStartedAd(String zoneId) {
            mListener.onStarted(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
            // A skipped video finishes without a reward.
            if (!skipped) {
                mListener.onShouledReward(LorlevikRewardedVideoMaio.this);
            }
        }

        @Override
        public void onClosedAd(String zoneId) {
            mListener.onClosed(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onClickedAd(String zoneId) {
            mListener.onClicked(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onFailed(FailNotificationReasonExtend failNotificationReasonExtend, String zoneId) {
            mAdnetworkStatus = LorlevikRewardedVideoCustomEvent.AdnetworkStatus.NOT_DISPLAYABLE;
            if (failNotificationReasonExtend == FailNotificationReasonExtend.VIDEO) {
                mListener.onFailedToPlay(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, failNotificationReasonExtend.toString());
            } else {
                if (mIsInitialNotificationForAdapter) {
                    mIsInitialNotificationForAdapter = false;
                    if (failNotificationReasonExtend == FailNotificationReasonExtend.AD_STOCK_OUT) {
                        mListener.onFailedToLoad(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.NO_ADS, failNotificationReasonExtend.toString());
                    } else {
                        mListener.onFailedToLoad(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.LOAD_FAILED, failNotificationReasonExtend.toString());
                    }
                }
            }
        }
    }

    @Override
    public void load(Map<String, String> extra, Activity activity) {
        // The status stays LOADING until the registered listener receives an availability or
        // failure notification from the manager.
        mAdnetworkStatus = AdnetworkStatus.LOADING;
        LorlevikRewardedVideoMaioManager.getInstance().load(mMediaId, mZoneId, mTestMode, activity);
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        LorlevikRewardedVideoMaioManager.getInstance().show(mZoneId);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        return LorlevikRewardedVideoMaioManager.getInstance().getSdkVersion();
    }

    /**
     * Only VIDEO and AD_STOCK_OUT get distinct handling in onFailed; every other value takes the
     * LOAD_FAILED path, with its name passed as the error string.
     */
    enum FailNotificationReasonExtend {
        RESPONSE, // サーバーからの応答を解析に失敗
        NETWORK_NOT_READY, // 広告表示に必要なパーミッションが足りない ACCESS_NETWORK_STATE
        NETWORK, // ネットワークエラー
        UNKNOWN, // 原因不明のエラー、動画再生のトラブル、好きな媒体で好きなように使ってください
        AD_STOCK_OUT, // レスポンスが完了はしたが、広告の在庫がない（配信可能な広告が存在しない）
        VIDEO,  // 動画再生時に発生した
        INVALID_ARGUMENT,
        NO_ACTIVITY,
        NOT_LOADED,
    }
}
