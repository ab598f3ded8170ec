/*
 * Defines what the mediation loader and one ad network adapter expect of each other. A subclass is
 * built from its settings, test and debug modes, listener and targeting. It is then asked to load
 * with extras and an activity, reports results through mListener, answers loadStatus and plays on
 * show. The base constructor keeps only the two modes and the listener.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;

import java.util.Map;

/**
 * The base of each mediation adapter in jp.lorlevik.mediation. An adapter loads and shows one ad
 * network's rewarded video, keeps that network's status in mAdnetworkStatus and reports to mListener.
 */
public abstract class LorlevikRewardedVideoCustomEvent {

    public enum AdnetworkStatus {
        NOT_LOADED,
        LOADING,
        LOADED,
        NOT_DISPLAYABLE
    }

    public interface Listener {

        void onLoaded(LorlevikRewardedVideoCustomEvent customEvent);

        /**
         * lorlevikError is the SDK's own code for the failure; adnetworkError carries the ad
         * network's own text.
         */
        void onFailedToLoad(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode lorlevikError, String adnetworkError);

        void onShouledReward(LorlevikRewardedVideoCustomEvent customEvent);

        void onOpened(LorlevikRewardedVideoCustomEvent customEvent);

        void onStarted(LorlevikRewardedVideoCustomEvent customEvent);

        void onClosed(LorlevikRewardedVideoCustomEvent customEvent);

        void onFailedToPlay(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode lorlevikError, String adnetworkError);

        void onClicked(LorlevikRewardedVideoCustomEvent customEvent);
    }

    /**
     * Starts as NOT_LOADED. Only subclasses move it to the other states.
     */
    protected AdnetworkStatus mAdnetworkStatus = AdnetworkStatus.NOT_LOADED;
    protected final Listener mListener;
    protected final Boolean mTestMode;
    protected final Boolean mDebugMode;

    protected LorlevikRewardedVideoCustomEvent(Map<String, String> settings,
                                               Boolean testMode,
                                               Boolean debugMode,
                                               Listener listener,
                                               LorlevikAdRequestTargeting targeting) {
        mTestMode = testMode;
        mDebugMode = debugMode;
        mListener = listener;
    }

    public abstract void load(Map<String, String> extra, Activity activity);

    public abstract AdnetworkStatus loadStatus();

    public abstract void show(Activity activity);

    public abstract String getName();

    public abstract String getSdkVersion();
}
