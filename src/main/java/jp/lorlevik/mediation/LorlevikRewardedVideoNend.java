/*
 * Adapts one nend rewarded-video spot to the LorlevikRewardedVideoCustomEvent contract. The
 * constructor builds the nend ad object from the spot_id and api_key entries and attaches a
 * NendRewardedVideoListener plus optional user targeting. load and show drive the nend object, and
 * the listener turns nend's asynchronous events into mAdnetworkStatus changes and calls on
 * mListener. Status becomes LOADING on a request, LOADED when an ad is ready, NOT_DISPLAYABLE on a
 * load or play failure, and NOT_LOADED after close.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;

import net.nend.android.NendAdRewardItem;
import net.nend.android.NendAdRewardedListener;
import net.nend.android.NendAdRewardedVideo;
import net.nend.android.NendAdUserFeature;
import net.nend.android.NendAdVideo;

public class LorlevikRewardedVideoNend extends LorlevikRewardedVideoCustomEvent {

    private static final String NAME = "nend";

    private static final String SPOT_ID_KEY = "spot_id";

    private static final String API_KEY = "api_key";

    private final NendAdRewardedVideo mNendAdRewardedVideo;

    private final NendRewardedVideoListener mNendListener = new NendRewardedVideoListener();

    /**
     * Detail string sent with play failures, both when show finds nothing loaded and when nend
     * reports that playback failed.
     */
    enum NendErrorCodeExtend {
        PLAY_FAILED
    }

    public LorlevikRewardedVideoNend(Map<String, String> info, Activity activity, Boolean testMode, Boolean debugMode, Listener listener, LorlevikAdRequestTargeting targeting) {
        super(info, testMode, debugMode, listener, targeting);

        // Integer.parseInt throws NumberFormatException when spot_id is missing or is not a
        // decimal integer, so construction fails for such info maps.
        int spotId = Integer.parseInt(info.get(SPOT_ID_KEY));
        String apiKey = info.get(API_KEY);

        // Only the application context is handed to nend here; the Activity needed for display is
        // passed later through show.
        mNendAdRewardedVideo = new NendAdRewardedVideo(activity.getApplicationContext(), spotId, apiKey);
        mNendAdRewardedVideo.setAdListener(mNendListener);

        // Targeting is applied only when getNendAdUserFeature returns a feature, which happens
        // exactly when targeting is non-null.
        NendAdUserFeature nendAdUserFeature = getNendAdUserFeature(targeting);
        if (nendAdUserFeature != null) {
            mNendAdRewardedVideo.setUserFeature(nendAdUserFeature);
        }
    }

    /**
     * An ad that is already loaded is reported at once through mListener.onLoaded, with no new
     * request. Otherwise the result arrives later through NendRewardedVideoListener.onLoaded or
     * onFailedToLoad.
     */
    @Override
    public void load(Map<String, String> info, Activity activity) {
        if (!mNendAdRewardedVideo.isLoaded()) {
            mAdnetworkStatus = AdnetworkStatus.LOADING;
            mNendAdRewardedVideo.loadAd();
        } else {
            mAdnetworkStatus = AdnetworkStatus.LOADED;
            mListener.onLoaded(this);
        }
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    /**
     * When nothing is loaded, the failure is reported synchronously and mAdnetworkStatus keeps its
     * current value.
     */
    @Override
    public void show(Activity activity) {
        if (mNendAdRewardedVideo.isLoaded()) {
            mNendAdRewardedVideo.showAd(activity);
        } else {
            mListener.onFailedToPlay(this, LorlevikErrorCode.VIDEO_PLAY_FAILED, NendErrorCodeExtend.PLAY_FAILED.toString());
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        return "";
    }

    /**
     * Inner class, so its callbacks update the enclosing adapter's status and pass the adapter
     * itself to mListener. onRewarded is left empty, and the reward is reported from onCompleted
     * instead.
     */
    class NendRewardedVideoListener implements NendAdRewardedListener {
        @Override
        public void onRewarded(NendAdVideo nendAdVideo, NendAdRewardItem nendAdRewardItem) {

        }

        @Override
        public void onLoaded(NendAdVideo nendAdVideo) {
            mAdnetworkStatus = AdnetworkStatus.LOADED;
            mListener.onLoaded(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onFailedToLoad(NendAdVideo nendAdVideo, int errorCode) {
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            // Only code 204 maps to NO_ADS; every other code becomes LOAD_FAILED. In both cases
            // the numeric code is passed along as the detail string.
            if (errorCode == 204) {
                // No ads
                mListener.onFailedToLoad(LorlevikRewardedVideoNend.this, LorlevikErrorCode.NO_ADS, String.valueOf(errorCode));
            } else {
                //  Load failed
                mListener.onFailedToLoad(LorlevikRewardedVideoNend.this, LorlevikErrorCode.LOAD_FAILED, String.valueOf(errorCode));
            }
        }

        @Override
        public void onFailedToPlay(NendAdVideo nendAdVideo) {
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            mListener.onFailedToPlay(LorlevikRewardedVideoNend.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, NendErrorCodeExtend.PLAY_FAILED.toString());
        }

        @Override
        public void onShown(NendAdVideo nendAdVideo) {
            mListener.onOpened(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onStarted(NendAdVideo nendAdVideo) {
            mListener.onStarted(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onStopped(NendAdVideo nendAdVideo) {

        }

        @Override
        public void onCompleted(NendAdVideo nendAdVideo) {
            mListener.onShouledReward(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onAdClicked(NendAdVideo nendAdVideo) {
            mListener.onClicked(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onInformationClicked(NendAdVideo nendAdVideo) {

        }

        @Override
        public void onClosed(NendAdVideo nendAdVideo) {
            // The shown ad is used up, so loadStatus no longer reports LOADED.
            mAdnetworkStatus = AdnetworkStatus.NOT_LOADED;
            mListener.onClosed(LorlevikRewardedVideoNend.this);
        }
    }

    /**
     * Converts Lorlevik targeting into a nend user feature. Null targeting yields null. A gender
     * other than MALE or FEMALE is passed as null, the age is passed unchanged, and the birthday
     * is set only when present.
     */
    @Nullable
    @VisibleForTesting
    static NendAdUserFeature getNendAdUserFeature(@Nullable LorlevikAdRequestTargeting targeting) {
        if (targeting == null) {
            return null;
        }

        NendAdUserFeature.Gender gender = null;
        if (targeting.getGender() == LorlevikAdRequestTargeting.LorlevikGender.MALE){
            gender = NendAdUserFeature.Gender.MALE;
        } else if (targeting.getGender() == LorlevikAdRequestTargeting.LorlevikGender.FEMALE) {
            gender = NendAdUserFeature.Gender.FEMALE;
        }

        NendAdUserFeature.Builder nendAdUserFeatureBuilder = getUserFeatureBuilder();
        nendAdUserFeatureBuilder.setAge(targeting.getAge());
        nendAdUserFeatureBuilder.setGender(gender);
        if (targeting.getBirthday() != null) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(targeting.getBirthday());
            // Calendar.MONTH is zero-based and nend takes the month as 1 to 12, so one is added.
            // The default time zone is used, so a birthday of 1990-03-15 is passed as (1990, 3, 15).
            nendAdUserFeatureBuilder.setBirthday(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH));
        }
        return nendAdUserFeatureBuilder.build();
    }

    /**
     * Builder creation sits in its own method, which getNendAdUserFeature calls once per
     * conversion.
     */
    @VisibleForTesting
    static NendAdUserFeature.Builder getUserFeatureBuilder() {
        return new NendAdUserFeature.Builder();
    }
}
