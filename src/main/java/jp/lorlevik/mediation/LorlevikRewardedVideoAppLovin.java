/*
 * Builds one AppLovin incentivized interstitial from the sdk_key and placement settings, preloads
 * it on load and shows it on show. A single inner listener object receives AppLovin's load,
 * display, playback, click and reward callbacks. It moves the inherited status to LOADED on a
 * received ad, NOT_DISPLAYABLE on a load error and NOT_LOADED once the shown ad is hidden. The
 * reward is signalled from playback completion, not from AppLovin's reward-verification callbacks.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;

/**
 * Adapter that maps AppLovin rewarded-video callbacks onto the Lorlevik listener and the load status.
 */
public class LorlevikRewardedVideoAppLovin extends LorlevikRewardedVideoCustomEvent {
    private static final String NAME = "AppLovin";
    private static final String SDK_KEY = "sdk_key";
    private static final String PLACEMENT_KEY = "placement";
    private final String mPlacement;
    private final AppLovinIncentivizedInterstitial mAppLovinRewardedVideo;
    private final AppLovinRewardedVideoListener mAppLovinListener = new AppLovinRewardedVideoListener();

    public LorlevikRewardedVideoAppLovin(Map<String, String> settings,
                                      Activity activity,
                                      Boolean testMode,
                                      Boolean debugMode,
                                      Listener listener,
                                      LorlevikAdRequestTargeting targeting) {
        super(settings, testMode, debugMode, listener, targeting);

        String sdkKey = settings.get(SDK_KEY);
        mPlacement = settings.get(PLACEMENT_KEY);

        AppLovinSdkSettings appLovinSdkSettings = new AppLovinSdkSettings();
        // testMode and debugMode are unboxed for these setters, so they must not be null.
        appLovinSdkSettings.setTestAdsEnabled(testMode);
        appLovinSdkSettings.setVerboseLogging(debugMode);

        // Uses the application context rather than the activity.
        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(sdkKey, appLovinSdkSettings, activity.getApplicationContext());
        mAppLovinRewardedVideo = new AppLovinIncentivizedInterstitial(appLovinSdk);
    }

    @Override
    public void load(Map<String, String> extra, Activity activity) {
        // If an ad is already preloaded, load reports LOADED at once and skips another preload;
        // otherwise onLoaded arrives later through adReceived.
        if (!mAppLovinRewardedVideo.isAdReadyToDisplay()) {
            mAdnetworkStatus = AdnetworkStatus.LOADING;
            mAppLovinRewardedVideo.preload(mAppLovinListener);
        } else {
            mAdnetworkStatus = LorlevikRewardedVideoCustomEvent.AdnetworkStatus.LOADED;
            mListener.onLoaded(this);
        }
    }


    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        if (mAppLovinRewardedVideo.isAdReadyToDisplay()) {
            // The one listener instance is passed for every callback slot show accepts.
            mAppLovinRewardedVideo.show(activity,
                    mPlacement,
                    mAppLovinListener,
                    mAppLovinListener,
                    mAppLovinListener,
                    mAppLovinListener);
        } else {
            // When nothing is ready, the failure is reported synchronously with the same code
            // string the load path uses for its playback-failure mapping.
            mListener.onFailedToPlay(this, LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(-300));
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        return "7.8.5";
    }

    class AppLovinRewardedVideoListener implements AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener, AppLovinAdClickListener , AppLovinAdRewardListener{

        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            mAdnetworkStatus = LorlevikRewardedVideoCustomEvent.AdnetworkStatus.LOADED;
            mListener.onLoaded(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            // Every load error leaves the status at NOT_DISPLAYABLE, whichever listener callback
            // it maps to; for example 204 gives onFailedToLoad with NO_ADS and "204", while 500
            // falls to the default with LOAD_FAILED and "500".
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;

            // -6 and -300 are reported as playback failures, 204 as no fill
            switch (errorCode) {
                case -6:
                case -300:
                    mListener.onFailedToPlay(LorlevikRewardedVideoAppLovin.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(errorCode));
                    break;
                case 204:
                    mListener.onFailedToLoad(LorlevikRewardedVideoAppLovin.this, LorlevikErrorCode.NO_ADS, String.valueOf(errorCode));
                    break;
                default:
                    mListener.onFailedToLoad(LorlevikRewardedVideoAppLovin.this, LorlevikErrorCode.LOAD_FAILED, String.valueOf(errorCode));
            }
        }

        /**
         * The reward-verification callbacks here and below are all no-ops; the reward decision is
         * made in videoPlaybackEnded.
         */
        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> response) {
            // nop
        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> response) {
            // nop
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
            // nop
        }

        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> response) {
            // nop
        }

        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
            // nop
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            mListener.onOpened(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
            mListener.onStarted(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
            // Only a fully watched video earns the reward; percentViewed is not used, so a partial
            // view such as 95% gives nothing.
            if (fullyWatched) {
                mListener.onShouledReward(LorlevikRewardedVideoAppLovin.this);
            }
        }

        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            mListener.onClicked(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            // The shown ad is used up, so loadStatus no longer reports LOADED.
            mAdnetworkStatus = AdnetworkStatus.NOT_LOADED;
            mListener.onClosed(LorlevikRewardedVideoAppLovin.this);
        }
    }
}
