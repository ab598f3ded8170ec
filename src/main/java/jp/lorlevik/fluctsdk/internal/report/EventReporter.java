/*
 * Builds the request on the calling thread, so the event's JSON is fixed at the moment report is
 * called. The request is then sent on AsyncTask's shared thread pool. The caller gets nothing
 * back.
 */
package jp.lorlevik.fluctsdk.internal.report;

import android.os.AsyncTask;

import java.io.IOException;

import jp.lorlevik.fluctsdk.SdkLogger;
import jp.lorlevik.fluctsdk.SdkUtils;
import jp.lorlevik.fluctsdk.net.HttpClient;
import jp.lorlevik.fluctsdk.net.HttpMethod;
import jp.lorlevik.fluctsdk.net.HttpRequest;

/**
 * Posts each event to the ad server as JSON, off the main thread. A failed post is logged only.
 */
public class EventReporter {

    private static final String TAG = EventReporter.class.getSimpleName();

    public void report(ReportEvent event) {
        // The body is serialized here, before the task is queued, so later changes to the event do
        // not reach the request.
        final HttpRequest request = new HttpRequest.HttpRequestBuilder(SdkUtils.getAdServerUrl("/sdk/a/report"))
                .setMethod(HttpMethod.POST)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", SdkUtils.getUserAgent())
                .setBody(event.toJson())
                .build();
        // On the shared pool several reports can run at once and finish out of order. The sequence
        // numbers in the events record the order in which they were built.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response status is ignored; only an IOException counts as a failure.
                    new HttpClient().execute(request);
                } catch (IOException e) {
                    SdkLogger.error(TAG, "report failed: " + e.getMessage());
                }
            }
        });
    }
}
