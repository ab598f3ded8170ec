/*
 * Runs one API request on an AsyncTask background thread and hands the outcome to a listener on
 * the UI thread. Before sending, it adds SDK and device parameters and, if the context is still
 * alive, app and advertising-ID parameters. doInBackground builds and runs the request through
 * HttpClient and packs the response or the caught exception into a TaskResult. onPostExecute then
 * routes that result to onSuccess or onError, so the listener must be set before the task
 * finishes.
 */
package jp.lorlevik.fluctsdk.net;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.SdkLogger;
import jp.lorlevik.fluctsdk.SdkUtils;
import jp.lorlevik.fluctsdk.internal.AdvertisingInfo;

public class ApiRequestTask extends AsyncTask<HttpRequest, Void, ApiRequestTask.TaskResult> {
    private static final String TAG = ApiRequestTask.class.getSimpleName();
    /**
     * Held weakly so a pending request does not keep the caller's context alive; if it has been
     * collected by build time, only the context-free parameters are sent.
     */
    private final WeakReference<Context> contextRef;
    @Nullable
    private ResponseListener listener;

    public interface ResponseListener {
        void onSuccess(HttpResponse result, AdInfoHolder adInfo);
        void onError(@Nullable HttpResponse result, Exception exception, AdInfoHolder adInfo);
    }

    public ApiRequestTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public void setListener(@Nullable ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    protected TaskResult doInBackground(HttpRequest... params) {
        return executeRequest(params);
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        deliverResult(result);
    }

    /**
     * Only params[0] is used, and an empty array throws inside the try and comes back as an error
     * result. Any exception, from building, fetching ad info or the network call, becomes a
     * TaskResult with a null response, keeping whatever adInfo was fetched before the failure.
     */
    protected TaskResult executeRequest(HttpRequest... params) {
        HttpResponse hr;
        AdvertisingInfo adInfo = null;
        try {
            HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(params[0])
                    .addParam("sv", Lorlevik.getVersion())
                    .addParam("osv", android.os.Build.VERSION.RELEASE)
                    .addParam("dm", android.os.Build.MODEL)
                    .addHeader("User-Agent", SdkUtils.getUserAgent());

            Context context = contextRef.get();
            if (context != null) {
                builder.addParam("bundle", context.getPackageName())
                        .addParam("apv", SdkUtils.getAppVersion(context))
                        .addParam("mcc", SdkUtils.getMcc(context))
                        .addParam("mnc", SdkUtils.getMnc(context))
                        .addParam("ns", SdkUtils.getNetworkStatus(context))
                        .addParam("asc", SdkUtils.getAppSessionCount(context));

                adInfo = AdvertisingInfo.fetch(context);
                if (adInfo != null) {
                    // Limit-ad-tracking is sent as "1" or "0"; both parameters are skipped when
                    // fetch returns null.
                    builder.addParam("ifa", adInfo.getAdvertisingId())
                            .addParam("lmt", adInfo.getLimitAdTracking() ? "1" : "0");
                }
            }

            HttpClient client = new HttpClient();
            HttpRequest request = builder.build();
            SdkLogger.debug(TAG, "url: " + request.getUrl());

            hr = client.execute(request);
            SdkLogger.debug(TAG, "response: " + hr.getBody());
        } catch (Exception exception) {
            return new TaskResult(null, exception, new AdInfoHolder(adInfo));
        }
        return new TaskResult(hr, null, new AdInfoHolder(adInfo));
    }

    /**
     * Success needs a non-null response with status 200. Any other status, say 204, goes to
     * onError with that response and a null exception, while a thrown failure arrives with a null
     * response and the exception. With no listener set, the result is dropped.
     */
    protected void deliverResult(TaskResult result) {
        if (listener != null) {
            if (result.response != null && result.response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                listener.onSuccess(result.getResponse(), result.getAdInfo());
            } else {
                listener.onError(result.getResponse(), result.getException(), result.getAdInfo());
            }

        }
    }

    static class TaskResult {
        @Nullable
        private final HttpResponse response;
        @Nullable
        private final Exception exception;
        @NonNull
        private final AdInfoHolder adInfo;

        TaskResult(@Nullable HttpResponse response, @Nullable Exception exception, @NonNull AdInfoHolder adInfo) {
            this.response = response;
            this.exception = exception;
            this.adInfo = adInfo;
        }

        @Nullable
        HttpResponse getResponse() {
            return response;
        }

        @Nullable
        Exception getException() {
            return exception;
        }

        @Nullable
        AdInfoHolder getAdInfo() {
            return adInfo;
        }
    }

    /**
     * Wraps the possibly null AdvertisingInfo so the listener always receives a holder object,
     * even when no ad info could be fetched.
     */
    public static class AdInfoHolder {

        @Nullable
        private final AdvertisingInfo adInfo;

        AdInfoHolder(@Nullable AdvertisingInfo adInfo) {

            this.adInfo = adInfo;
        }

        @Nullable
        public AdvertisingInfo getAdInfo() {
            return adInfo;
        }

    }
}
