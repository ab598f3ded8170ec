/*
 * Drives one ad network through load and show for its owner and turns the network's callbacks into
 * AdapterListener calls. load moves the state to LOADING. A load callback then moves it to LOADED
 * or back to NOT_LOADED, and show moves LOADED to PLAY. Play-phase callbacks pass only in PLAY.
 * For the networks in networksWithLoadTimeout, a TimeoutTask posted on the handler fails the load
 * after 30 seconds unless a load callback removes it first.
 */
package jp.lorlevik.fluctsdk.internal;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.VisibleForTesting;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;

/**
 * Wraps a {@link LorlevikRewardedVideoCustomEvent} created by reflection.
 *
 * Each adapter keeps its own {@link AdapterState}, so callbacks from the ad network that arrive
 * in an unexpected state are ignored and not passed on to the {@link AdapterListener}.
 */

public class MediationAdapter implements LorlevikRewardedVideoCustomEvent.Listener {
    /**
     * Each method receives this adapter, so the receiver can tell which of several adapters is
     * calling.
     */
    interface AdapterListener {

        void onAdapterLoaded(MediationAdapter adapter);

        void onAdapterFailedToLoad(MediationAdapter adapter, LorlevikErrorCode errorCode, String adnetworkError);

        void onAdapterShouldReward(MediationAdapter adapter);

        void onAdapterFailedToPlay(MediationAdapter adapter, LorlevikErrorCode errorCode, String adnetworkError);

        void onAdapterOpened(MediationAdapter adapter);

        void onAdapterStarted(MediationAdapter adapter);

        void onAdapterClosed(MediationAdapter adapter);

        void onAdapterClicked(MediationAdapter adapter);
    }

    /**
     * Only load moves an adapter out of PLAY, so once shown, every later play callback from the
     * network is forwarded.
     */
    enum AdapterState {
        NOT_LOADED,
        LOADING,
        LOADED,
        PLAY
    }

    /**
     * The name of this constant is passed as the adnetworkError text when the timeout fires.
     */
    enum AdapterErrorReason {
        LORLEVIK_TIMEOUT,
    }

    /**
     * Matched by class name, the same string used to find the custom event class.
     */
    static final private Collection<String> networksWithLoadTimeout = Collections.unmodifiableList(Arrays.asList(
            LorlevikRewardedVideoSettings.AdNetwork.MAIO.getClassName(),
            LorlevikRewardedVideoSettings.AdNetwork.UNITY_ADS.getClassName()
    ));

    private final LorlevikRewardedVideoCustomEvent customEvent;

    private final Creative config;

    private final AdapterListener listener;

    private AdapterState state;

    private final Handler handler;
    /**
     * Assigned only by scheduleTimeout and stays null for networks without a timeout, which is why
     * every removal is guarded by requiresTimeout.
     */
    private TimeoutTask timeoutTask;

    static LorlevikRewardedVideoCustomEvent createCustomEvent(Creative config,
                                                           Activity activity,
                                                           Boolean isTestMode,
                                                           Boolean isDebugMode,
                                                           LorlevikRewardedVideoCustomEvent.Listener listener,
                                                           LorlevikAdRequestTargeting targeting)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // The class must live in jp.lorlevik.mediation and have a public constructor with exactly
        // these six parameter types. getConstructor matches Boolean, not boolean.
        Class<?> clsCustomEvent = Class.forName("jp.lorlevik.mediation." + config.getClassName());
        return clsCustomEvent.asSubclass(LorlevikRewardedVideoCustomEvent.class)
                .getConstructor(Map.class, Activity.class, Boolean.class, Boolean.class, LorlevikRewardedVideoCustomEvent.Listener.class, LorlevikAdRequestTargeting.class)
                .newInstance(config.getParams(), activity, isTestMode, isDebugMode, listener, targeting);
    }

    MediationAdapter(Creative config,
                     Activity activity,
                     Boolean isTestMode,
                     Boolean isDebugMode,
                     AdapterListener listener,
                     LorlevikAdRequestTargeting targeting)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // new Handler() binds to the calling thread's Looper, so this constructor must run on a
        // thread that has one, such as the main thread.
        this(config, activity, isTestMode, isDebugMode, listener, targeting, new Handler(), AdapterState.NOT_LOADED);
    }

    MediationAdapter(Creative config,
                     Activity activity,
                     Boolean isTestMode,
                     Boolean isDebugMode,
                     AdapterListener listener,
                     LorlevikAdRequestTargeting targeting,
                     final Handler handler,
                     final AdapterState initialState)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // The custom event is built first, so a reflection failure aborts construction before any
        // other field is set and the caller gets the exception instead of an adapter.
        this.customEvent = createCustomEvent(config, activity, isTestMode, isDebugMode, this, targeting);
        this.config = config;
        this.listener = listener;
        this.handler = handler;
        this.state = initialState;
    }

    void load(Activity activity) {
        // The timeout is posted before customEvent.load, so even a load that never calls back ends
        // after 30 seconds.
        if (requiresTimeout()) {
            scheduleTimeout();
        }
        // Set before customEvent.load so that a callback delivered synchronously inside load still
        // passes the LOADING check.
        this.state = AdapterState.LOADING;
        customEvent.load(config.getParams(), activity);
    }

    private Boolean requiresTimeout() {
        return networksWithLoadTimeout.contains(config.getClassName());
    }

    private void scheduleTimeout() {
        timeoutTask = new TimeoutTask();
        // postDelayed takes milliseconds.
        handler.postDelayed(timeoutTask, 30000);
    }

    void show(Activity activity) {
        // In any other state the call is ignored and no callback reports it, so the owner hears
        // nothing back.
        if (state == AdapterState.LOADED) {
            this.state = AdapterState.PLAY;
            customEvent.show(activity);
        }
    }

    boolean isLoaded() {
        // Reads the network's own status rather than state, so the two can disagree, for example
        // after a timeout has already set state to NOT_LOADED.
        return customEvent.loadStatus() == LorlevikRewardedVideoCustomEvent.AdnetworkStatus.LOADED;
    }


    /*
      Getters
     */

    public String getName() {
        return customEvent.getName();
    }

    public String getSdkVersion() {
        return customEvent.getSdkVersion();
    }

    @VisibleForTesting Creative getConfig() {
        return config;
    }


    /*
       LorlevikRewardedVideoCustomEvent からの通知
     */

    @Override
    public void onShouledReward(LorlevikRewardedVideoCustomEvent customEvent) {
        // Forwarded in every state, unlike the other network callbacks, which are gated by state.
        listener.onAdapterShouldReward(this);
    }


    // Fails the load if it has not completed within 30 seconds.
    class TimeoutTask implements Runnable {
        @Override
        public void run() {
            // The LOADING check turns the task into a no-op if the load already finished or
            // failed.
            if (state == AdapterState.LOADING) {
                state = AdapterState.NOT_LOADED;
                listener.onAdapterFailedToLoad(MediationAdapter.this, LorlevikErrorCode.CONNECTION_TIMEOUT, AdapterErrorReason.LORLEVIK_TIMEOUT.toString());
            }
        }
    }

    @Override
    public void onFailedToLoad(LorlevikRewardedVideoCustomEvent customEvent,
                               LorlevikErrorCode lorlevikError,
                               String adnetworkError) {
        if (requiresTimeout()) {
            // Removing the pending timeout first keeps it from reporting a second failure for the
            // same load.
            handler.removeCallbacks(timeoutTask);
        }
        // A failure arriving after the timeout has already fired finds NOT_LOADED and is dropped,
        // so the listener hears of at most one failure per load.
        if (state == AdapterState.LOADING) {
            state = AdapterState.NOT_LOADED;
            listener.onAdapterFailedToLoad(this, lorlevikError, adnetworkError);
        }
    }

    @Override
    public void onLoaded(LorlevikRewardedVideoCustomEvent customEvent) {
        if (requiresTimeout()) {
            handler.removeCallbacks(timeoutTask);
        }

        // A success arriving after the timeout has failed the load is dropped, and state stays
        // NOT_LOADED even though isLoaded may then return true.
        if (state == AdapterState.LOADING) {
            state = AdapterState.LOADED;
            listener.onAdapterLoaded(this);
        }
    }

    @Override
    public void onOpened(LorlevikRewardedVideoCustomEvent customEvent) {
        if (state == AdapterState.PLAY) {
            listener.onAdapterOpened(this);
        }
    }

    @Override
    public void onStarted(LorlevikRewardedVideoCustomEvent customEvent) {
        if (state == AdapterState.PLAY) {
            listener.onAdapterStarted(this);
        }
    }

    @Override
    public void onClosed(LorlevikRewardedVideoCustomEvent customEvent) {
        if (state == AdapterState.PLAY) {
            listener.onAdapterClosed(this);
        }
    }

    @Override
    public void onFailedToPlay(LorlevikRewardedVideoCustomEvent customEvent,
                               LorlevikErrorCode lorlevikError,
                               String adnetworkError) {
        if (state == AdapterState.PLAY) {
            listener.onAdapterFailedToPlay(this, lorlevikError, adnetworkError);
        }
    }


    @Override
    public void onClicked(LorlevikRewardedVideoCustomEvent customEvent) {
        if (state == AdapterState.PLAY) {
            listener.onAdapterClicked(this);
        }
    }
}
