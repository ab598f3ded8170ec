/*
 * Fires an impression request for a URL on the AsyncTask thread pool and retries it with growing
 * delays until it gets status 200 or runs out of retries. It then reports the final outcome once
 * to the listener. Each attempt is a fresh ImpressionTask whose completion callback runs on the
 * main thread and decides between scheduling another attempt through a main-looper Handler and
 * notifying the listener. retryCount is shared across those attempts and reset by track.
 */
package jp.lorlevik.fluctsdk.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;

import jp.lorlevik.fluctsdk.SdkLogger;
import jp.lorlevik.fluctsdk.SdkUtils;

public class ImpressionTracker {
    public interface ImpressionListener {
        void onComplete(HttpResponse response, Exception e);
    }

    private static final String TAG = ImpressionTracker.class.getSimpleName();
    /**
     * Counts the attempts of the current track() call, which starts it again from 0.
     */
    private int retryCount = 0;
    private ImpressionListener listener;
    private long maxRetryDelay = 30000L;
    /**
     * Because the count is incremented before the check, a failing URL is tried at most three
     * times: after attempts 1 and 2 retryCount is 1 and 2 (both ≤ 2, so retried), and after
     * attempt 3 it is 3 and the listener is notified.
     */
    private int maxRetries = 2;

    public void track(String url) {
        retryCount = 0;
        HttpRequest request = new HttpRequest.HttpRequestBuilder(url)
                .addHeader("User-Agent", SdkUtils.getUserAgent())
                .build();
        sendImpression(request);
    }

    private void sendImpression(final HttpRequest request) {
        SdkLogger.info(TAG, "trackImpression:" + request.getUrl().toString());
        createTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private ImpressionTask createTask(final HttpRequest request) {
        ImpressionTask task = new ImpressionTask(request);
        task.setCallback(new ImpressionTask.ImpressionCallback() {
            @Override
            public void onComplete(HttpResponse response, Exception e) {
                retryCount++;
                if (shouldRetry(response)) {
                    SdkLogger.info(TAG, "[IMP Request Retry] url:" + request.getUrl().toString());

                    // The first retry waits calculateDelay(1) = 2000 ms, the second
                    // calculateDelay(2) = 4000 ms.
                    long delay = calculateDelay(retryCount);
                    // The wait is scheduled on the main looper instead of blocking, and each retry
                    // builds a new task around the same request object, since an AsyncTask can run
                    // only once.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            createTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }, delay);
                } else if (listener != null) {
                    listener.onComplete(response, e);
                }
            }
        });

        return task;
    }

    /**
     * Returns 2^retryCount seconds in milliseconds, capped at maxRetryDelay: 1 gives 2000, 3 gives
     * 8000, and 5 would give 32000, which is cut to 30000.
     */
    long calculateDelay(int retryCount) {
        long delay = (long) Math.pow(2, retryCount);

        return Math.min(maxRetryDelay, delay * 1000L);
    }

    /**
     * A null response, meaning an I/O failure, counts as a failure just like a non-200 status.
     */
    private boolean shouldRetry(HttpResponse response) {
        return (response == null || response.getStatusCode() != HttpURLConnection.HTTP_OK)
                && retryCount <= maxRetries;
    }

    static class ImpressionTask extends AsyncTask<Void, Void, HttpResponse> {
        private HttpRequest request;
        private ImpressionCallback callback;
        private Exception error;
        private int timeoutMs = 5000;

        interface ImpressionCallback {
            void onComplete(HttpResponse response, Exception e);
        }

        ImpressionTask(HttpRequest request) {
            this.request = request;
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            return fetch(params);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            reportResult(response);
        }

        /**
         * Only IOException is caught; it is stored in error and the response stays null, which
         * reportResult and shouldRetry treat as a system failure.
         */
        protected HttpResponse fetch(Void... params) {
            HttpResponse hr = null;
            try {
                HttpClient client = new HttpClient();
                client.setTimeoutMs(timeoutMs);
                hr = client.execute(request);
            } catch (IOException e) {
                error = e;
            }
            return hr;
        }

        /**
         * Runs on the main thread via onPostExecute, logs one of three outcomes, then passes the
         * response and any stored error to the tracker's callback.
         */
        protected void reportResult(HttpResponse response) {
            if (response == null) {
                String msg = "[impressionTrack FAILED:System Error] url:" + request.getUrl().toString() + ", err: !!! " + error.getMessage() + " !!!";
                SdkLogger.error(TAG, msg);
            } else if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                String msg = "[impressionTrack FAILED:HTTP Error] url:" + request.getUrl().toString() + ", statusCode:" + response.getStatusCode();
                SdkLogger.error(TAG, msg);
            } else {
                SdkLogger.info(TAG, "[impressionTrack SUCCESS]");
            }

            if (callback != null) {
                callback.onComplete(response, error);
            }
        }

        void setCallback(ImpressionCallback callback) {
            this.callback = callback;
        }
    }
}
