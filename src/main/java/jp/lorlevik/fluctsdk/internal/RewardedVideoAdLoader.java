/*
 * Coordinates one rewarded video slot. load asks the ad server on a thread pool, and the reply is
 * parsed into creatives and handed to MediationAdapters; most steps also report a ReportEvent
 * through eventReporter. setActivity must be called before load, because the request task takes
 * appContext and adapters are built and loaded with the activity from activityRef. The loader's
 * state, gated by each adapter callback, together with adapterIndex decides which callbacks reach
 * the RewardedVideoListener and what isReady and play act on.
 */
package jp.lorlevik.fluctsdk.internal;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.SdkUtils;
import jp.lorlevik.fluctsdk.net.ApiRequestTask;
import jp.lorlevik.fluctsdk.net.HttpRequest;
import jp.lorlevik.fluctsdk.net.HttpResponse;
import jp.lorlevik.fluctsdk.net.ImpressionTracker;
import jp.lorlevik.fluctsdk.internal.report.EventReporter;
import jp.lorlevik.fluctsdk.internal.report.EventTracker;
import jp.lorlevik.fluctsdk.internal.report.ReportEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one rewarded video per group and unit id. It fetches the creative config, builds one
 * MediationAdapter per creative sorted by priority, then tries them one at a time until one loads.
 * Only the adapter at adapterIndex counts; callbacks from any other adapter are ignored.
 */
public class RewardedVideoAdLoader implements MediationAdapter.AdapterListener {

    /**
     * Every callback identifies the slot by groupId and unitId only, with no adapter or network
     * detail.
     */
    public interface RewardedVideoListener {

        void onLoaded(String groupId, String unitId);

        void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode);

        void onOpened(String groupId, String unitId);

        void onShouldReward(String groupId, String unitId);

        void onClosed(String groupId, String unitId);

        void onStarted(String groupId, String unitId);

        void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode);
    }

    /**
     * Flow: NOT_LOADED, then LOADING when an adapter load starts, LOADED on onAdapterLoaded, PLAY
     * on onAdapterStarted. It returns to NOT_LOADED on close, on a play failure, or when every
     * adapter has failed to load.
     */
    enum LoaderState {
        NOT_LOADED,
        LOADING,
        LOADED,
        PLAY
    }

    private final String groupId;
    private final String unitId;
    private final LorlevikRewardedVideoSettings settings;
    private final EventTracker tracker;
    /**
     * Held weakly so the loader does not keep the activity alive; get may then return null, and
     * that null is passed on to adapters.
     */
    private WeakReference<Activity> activityRef;
    private Context appContext;
    private @Nullable LorlevikAdRequestTargeting targeting;
    @Nullable private RewardedVideoListener listener;
    /**
     * Null until a config yields at least one adapter, and set back to null when creation yields
     * none. It stays set after a close or a failed pass, so play and isReady keep addressing the
     * last current adapter.
     */
    @Nullable private List<MediationAdapter> adapters;
    /**
     * Filled from the request task on success or error; events built before that carry null.
     */
    @Nullable private AdvertisingInfo advertisingInfo;
    private EventReporter eventReporter;
    /**
     * Stays -1 until the first adapter load starts. It resets to 0 for each new config and only
     * increases during one fallback pass.
     */
    private int adapterIndex;

    private LoaderState state;

    public RewardedVideoAdLoader(String groupId,
                                 String unitId,
                                 LorlevikRewardedVideoSettings settings,
                                 EventTracker tracker,
                                 EventReporter eventReporter) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.settings = settings;
        this.tracker = tracker;
        this.eventReporter = eventReporter;
        // While adapters is still null, play and isReady never read index -1.
        this.adapterIndex = -1;
        this.state = LoaderState.NOT_LOADED;
    }

    public void load(@Nullable LorlevikAdRequestTargeting targeting) {
        try {
            // state changes only once an adapter starts loading, so this check does not cover the
            // time while the server request is in flight.
            if (state != LoaderState.NOT_LOADED) {
                return;
            }
            this.targeting = targeting;
            // The query carries only the group and unit ids, under the parameter names G and u.
            HttpRequest request =
                    new HttpRequest.HttpRequestBuilder(SdkUtils.getAdServerUrl("/sdk/a/rv"))
                            .addParam("G", groupId)
                            .addParam("u", unitId)
                            .build();

            // appContext comes from setActivity; until that is called it is null here.
            ApiRequestTask apiRequestTask = new ApiRequestTask(appContext);
            apiRequestTask.setListener(new ApiRequestTask.ResponseListener() {

                @Override
                public void onSuccess(HttpResponse response, ApiRequestTask.AdInfoHolder adInfoHolder) {
                    // Any exception from parsing or adapter setup is reported as CRASH and then
                    // rethrown.
                    try {
                        advertisingInfo = adInfoHolder.getAdInfo();
                        requestCreative(response);
                    } catch (Exception e) {
                        ReportEvent event = buildEvent(ReportEvent.ReportEventType.CRASH)
                                .setStackTrace(Log.getStackTraceString(e)).build();
                        eventReporter.report(event);
                        throw e;
                    }
                }

                @Override
                public void onError(@Nullable HttpResponse response,
                                    Exception e,
                                    ApiRequestTask.AdInfoHolder adInfoHolder) {
                    advertisingInfo = adInfoHolder.getAdInfo();
                    // Example: a 204 response with no network exception maps to NO_ADS and is
                    // reported as NO_CONTENT; a 400 maps to BAD_REQUEST and is reported as
                    // FAILED_REQUEST.
                    LorlevikErrorCode lorlevikErrorCode = toErrorCode(response, e);
                    ReportEvent.ReportEventType errorType = lorlevikErrorCode == LorlevikErrorCode.NO_ADS
                            ? ReportEvent.ReportEventType.NO_CONTENT
                            : ReportEvent.ReportEventType.FAILED_REQUEST;
                    ReportEvent event = buildEvent(errorType)
                            .setErrorCode(lorlevikErrorCode)
                            .build();
                    eventReporter.report(event);
                    if (listener != null) {
                        listener.onFailedToLoad(groupId, unitId, lorlevikErrorCode);
                    }
                }
            });
            // THREAD_POOL_EXECUTOR lets several loaders request in parallel instead of queuing on
            // AsyncTask's serial executor.
            apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } catch (Exception e) {
            ReportEvent event = buildEvent(ReportEvent.ReportEventType.CRASH)
                    .setStackTrace(Log.getStackTraceString(e)).build();
            eventReporter.report(event);
            throw e;
        }
    }

    /**
     * Network exceptions win over the response, so an UnknownHostException gives
     * NOT_CONNECTED_TO_INTERNET even when a response exists. Otherwise only status 204 and 400 are
     * told apart; any other status, for example 500, gives UNKNOWN.
     */
    @VisibleForTesting LorlevikErrorCode toErrorCode(@Nullable HttpResponse response, Exception e) {
        if (e instanceof UnknownHostException) {
            return LorlevikErrorCode.NOT_CONNECTED_TO_INTERNET;
        } else if (e instanceof SocketTimeoutException) {
            return LorlevikErrorCode.CONNECTION_TIMEOUT;
        } else if (response == null) {
            return LorlevikErrorCode.UNKNOWN;
        } else if (response.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            return LorlevikErrorCode.NO_ADS;
        } else if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            return LorlevikErrorCode.BAD_REQUEST;
        } else {
            return LorlevikErrorCode.UNKNOWN;
        }
    }

    /**
     * NOT_READY is sent only when no adapter list exists. Otherwise the current adapter is asked
     * to show, which does nothing unless that adapter is LOADED. The loader state moves to PLAY
     * only in onAdapterStarted.
     */
    public void play() {
        try {
            if (adapters == null) {
                if (listener != null) {
                    listener.onFailedToPlay(groupId, unitId, LorlevikErrorCode.NOT_READY);
                }
                return;
            }

            // If the activity has been collected, get returns null and that null goes to the
            // adapter's show.
            adapters.get(adapterIndex).show(activityRef.get());
        } catch (Exception e) {
            ReportEvent event = buildEvent(ReportEvent.ReportEventType.CRASH)
                    .setStackTrace(Log.getStackTraceString(e)).build();
            eventReporter.report(event);
            throw e;
        }
    }

    /**
     * Runs inside the request's success callback. A parse failure, an empty creative list or an
     * empty adapter list each ends with WRONG_CONFIGURATION to the listener; otherwise the first
     * adapter starts loading.
     */
    private void requestCreative(HttpResponse response) {
        CreativeConfigParser creativeConfigParser = new CreativeConfigParser(settings);
        creativeConfigParser.setListener(new CreativeConfigParser.ParseErrorListener() {
            @Override
            public void onParseError(@Nullable JSONObject creative, Exception e) {
                ReportEvent event = buildEvent(ReportEvent.ReportEventType.CREATIVE_PARSE_ERROR)
                        .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .setJson(creative)
                        .setStackTrace(Log.getStackTraceString(e))
                        .build();
                eventReporter.report(event);
            }
        });
        CreativeConfig config;
        try {
            // Only top-level JSON errors reach this catch; bad single creatives are reported by
            // the listener above and skipped.
            config = creativeConfigParser.parse(response.getBody());
        } catch (JSONException e) {
            ReportEvent event = buildEvent(ReportEvent.ReportEventType.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .setStackTrace(Log.getStackTraceString(e))
                    .build();
            eventReporter.report(event);
            if (null != listener) {
                listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        // Empty both when the server sent no creatives and when local settings filtered every one
        // out.
        if (config.getCreatives().size() == 0) {
            // キーが一つも登録されていない場合
            ReportEvent event = buildEvent(ReportEvent.ReportEventType.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            eventReporter.report(event);
            if (null != listener) {
                listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
        } else {
            // adapter を生成する
            adapters = createAdapters(config);

            if (adapters.size() == 0) {
                // No adapter list is kept, so isReady and play answer as before any load.
                adapters = null;
                ReportEvent event = buildEvent(ReportEvent.ReportEventType.FAILED_MAKE_ADAPTERS)
                        .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .build();
                eventReporter.report(event);
                if (null != listener) {
                    listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.WRONG_CONFIGURATION);
                }
            } else {
                // first network
                adapterIndex = 0;
                ReportEvent event = buildEvent(ReportEvent.ReportEventType.REQUEST_LORLEVIK).build();
                eventReporter.report(event);
                loadAdapter(adapters, adapterIndex);
            }
        }
    }

    /**
     * creatives から MediationAdapter を生成する。
     *
     * @return MediationAdapter のリスト 優先順にソートする。
     */
    @VisibleForTesting List<MediationAdapter> createAdapters(CreativeConfig config) {
        List<MediationAdapter> adapters = new ArrayList<>();

        for (Creative creative : config.getCreatives()) {
            try {
                adapters.add(new MediationAdapter(creative,
                        activityRef.get(),
                        !config.isIgnoreLocalSettings() && settings.isTestMode(),
                        !config.isIgnoreLocalSettings() && settings.isDebugMode(),
                        this,
                        targeting));
            } catch (Exception e) {
                ReportEvent event = buildEvent(ReportEvent.ReportEventType.CREATIVE_PARSE_ERROR)
                        .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .setCreative(creative)
                        .setStackTrace(Log.getStackTraceString(e))
                        .build();
                eventReporter.report(event);
            }
        }

        // ソートする
        Collections.sort(adapters, new Comparator<MediationAdapter>() {
            @Override
            public int compare(MediationAdapter adapterA, MediationAdapter adapterB) {
                int priorityA = adapterA.getConfig().getPriority();
                int priorityB = adapterB.getConfig().getPriority();
                // Integer.compare avoids the overflow that subtracting extreme priorities could
                // cause.
                return Integer.compare(priorityA, priorityB);
            }
        });

        return adapters;
    }

    /**
     * The state is set to LOADING before adapter.load, so a callback delivered during that call
     * still passes the LOADING check in onAdapterLoaded and onAdapterFailedToLoad.
     */
    private void loadAdapter(List<MediationAdapter> adapters, int adapterIndex) {
        // The index must lie inside the list; callers keep it below size.
        MediationAdapter adapter = adapters.get(adapterIndex);
        if (adapter == null) {
            if (null != listener) {
                listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.LOAD_FAILED);
            }
        } else {
            state = LoaderState.LOADING;
            adapter.load(activityRef.get());

            // Reported after load returns, so if the adapter answered synchronously, its READY or
            // FAILED_READY event, and even the next adapter's events, are reported before this
            // one.
            ReportEvent event = buildEvent(ReportEvent.ReportEventType.REQUEST_ADNW)
                    .setCreative(adapter.getConfig())
                    .setAdapter(adapter)
                    .build();
            eventReporter.report(event);
        }
    }

    /**
     * Every event carries the same identifying fields, plus the hashed user id when targeting was
     * supplied. advertisingInfo is read at build time.
     */
    private ReportEvent.ReportEventBuilder buildEvent(ReportEvent.ReportEventType type) {
        ReportEvent.ReportEventBuilder builder = new ReportEvent.ReportEventBuilder(type)
                .setGroupId(groupId)
                .setUnitId(unitId)
                .setTracker(tracker)
                .setSettings(settings)
                .setAdvertisingInfo(advertisingInfo)
                .setAdFormat(ReportEvent.AdFormat.REWARDED_VIDEO.getValue());
        if (targeting != null) {
            builder.setHashedUserId(targeting.getHashedUserId());
        }

        return builder;
    }

    /**
     * activity must not be null, since getApplicationContext is called on it at once.
     */
    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
        appContext = activity.getApplicationContext();
    }

    public void setListener(final RewardedVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the raw local setting, even when the server config told the adapters to ignore it.
     */
    public boolean isTestMode() {
        return settings.isTestMode();
    }

    public boolean isDebugMode() {
        return settings.isDebugMode();
    }

    public boolean isReady() {
        try {
            // Reads the current adapter's network status, not this loader's state; with adapters
            // unset it returns false without touching adapterIndex.
            return adapters != null && adapters.get(adapterIndex).isLoaded();
        } catch (Exception e) {
            ReportEvent event = buildEvent(ReportEvent.ReportEventType.CRASH)
                    .setStackTrace(Log.getStackTraceString(e)).build();
            eventReporter.report(event);
            throw e;
        }
    }

    @Override
    public void onAdapterLoaded(MediationAdapter adapter) {
        // Both the loader state and identity with the current adapter must match, so a late
        // success from an adapter already given up on is dropped. adapters is set before any
        // adapter exists to call back.
        if (state == LoaderState.LOADING && adapter == adapters.get(adapterIndex)) {
            state = LoaderState.LOADED;

            ReportEvent event = buildEvent(ReportEvent.ReportEventType.READY)
                    .setCreative(adapter.getConfig())
                    .setAdapter(adapter)
                    .build();
            eventReporter.report(event);

            if (null != listener) {
                listener.onLoaded(groupId, unitId);
            }
        }
    }

    @Override
    public void onAdapterFailedToLoad(MediationAdapter adapter, LorlevikErrorCode errorCode, String message) {
        if (state == LoaderState.LOADING && adapter == adapters.get(adapterIndex)) {
            ReportEvent event = buildEvent(ReportEvent.ReportEventType.FAILED_READY)
                    .setCreative(adapter.getConfig())
                    .setAdapter(adapter)
                    .setErrorCode(errorCode)
                    .setMessage(message)
                    .build();
            eventReporter.report(event);

            // Example with three adapters: index 0 fails and becomes 1, index 1 fails and becomes
            // 2, then index 2 fails and 3 - 1 <= 2 ends the pass with NOFILL and NO_ADS.
            if (adapters.size() - 1 <= adapterIndex) {
                // Back to NOT_LOADED, so a new load call is accepted.
                state = LoaderState.NOT_LOADED;

                event = buildEvent(ReportEvent.ReportEventType.NOFILL)
                        .setCreative(adapter.getConfig())
                        .setAdapter(adapter)
                        .setErrorCode(errorCode)
                        .setMessage(message)
                        .build();
                eventReporter.report(event);

                if (null != listener) {
                    listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.NO_ADS);
                }
            } else {
                // next network
                adapterIndex++;
                // Runs synchronously inside this callback, so a chain of immediate failures
                // recurses once per adapter.
                loadAdapter(adapters, adapterIndex);
            }
        }
    }

    @Override
    public void onAdapterShouldReward(MediationAdapter adapter) {
        // Requires PLAY, so a reward reported before onAdapterStarted is dropped.
        if (state == LoaderState.PLAY && adapter == adapters.get(adapterIndex)) {
            ReportEvent event = buildEvent(ReportEvent.ReportEventType.COMPLETE)
                    .setCreative(adapter.getConfig())
                    .setAdapter(adapter)
                    .build();
            eventReporter.report(event);

            if (null != listener) {
                listener.onShouldReward(groupId, unitId);
            }
        }
    }

    @Override
    public void onAdapterOpened(MediationAdapter adapter) {
        // The loader is still LOADED here, because it only moves to PLAY in onAdapterStarted. The
        // adapter forwards this callback only while its own state is PLAY.
        if (state == LoaderState.LOADED && adapter == adapters.get(adapterIndex)) {
            if (null != listener) {
                listener.onOpened(groupId, unitId);
            }
        }
    }

    @Override
    public void onAdapterStarted(MediationAdapter adapter) {
        if (state == LoaderState.LOADED && adapter == adapters.get(adapterIndex)) {
            state = LoaderState.PLAY;

            // The impression is tracked when playback starts, once per move from LOADED to PLAY.
            new ImpressionTracker().track(adapter.getConfig().getImpressionUrl());

            ReportEvent event = buildEvent(ReportEvent.ReportEventType.START)
                    .setCreative(adapter.getConfig())
                    .setAdapter(adapter)
                    .build();
            eventReporter.report(event);

            if (null != listener) {
                listener.onStarted(groupId, unitId);
            }
        }
    }

    @Override
    public void onAdapterFailedToPlay(MediationAdapter adapter, LorlevikErrorCode errorCode, String message) {
        // LOADED is accepted too, because playback can fail before onAdapterStarted moves the
        // loader to PLAY.
        if ((state == LoaderState.LOADED || state == LoaderState.PLAY) && adapter == adapters.get(adapterIndex)) {
            // NOT_LOADED lets load run again; adapters and adapterIndex are left unchanged.
            state = LoaderState.NOT_LOADED;

            ReportEvent event = buildEvent(ReportEvent.ReportEventType.FAILED_PLAY)
                    .setCreative(adapter.getConfig())
                    .setAdapter(adapter)
                    .setErrorCode(errorCode)
                    .setMessage(message)
                    .build();
            eventReporter.report(event);

            if (null != listener) {
                listener.onFailedToPlay(groupId, unitId, errorCode);
            }
        }
    }

    @Override
    public void onAdapterClosed(MediationAdapter adapter) {
        // A close arriving while still LOADED, before any start, is ignored and the state stays
        // LOADED.
        if (state == LoaderState.PLAY && adapter == adapters.get(adapterIndex)) {
            state = LoaderState.NOT_LOADED;

            ReportEvent event = buildEvent(ReportEvent.ReportEventType.CLOSE)
                    .setCreative(adapter.getConfig())
                    .setAdapter(adapter)
                    .build();
            eventReporter.report(event);

            if (null != listener) {
                listener.onClosed(groupId, unitId);
            }
        }
    }

    @Override
    public void onAdapterClicked(MediationAdapter adapter) {
        // Clicks only produce an event; RewardedVideoListener has no click callback.
        if (state == LoaderState.PLAY && adapter == adapters.get(adapterIndex)) {
            ReportEvent event = buildEvent(ReportEvent.ReportEventType.CLICK)
                    .setCreative(adapter.getConfig())
                    .setAdapter(adapter)
                    .build();
            eventReporter.report(event);
        }
    }
}
