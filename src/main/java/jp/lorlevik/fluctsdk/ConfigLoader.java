/*
 * Runs one load per run() call. It checks the media id, then builds a GET request carrying the
 * media id, the package name, the SDK version and the User-Agent. It sends the request up to the
 * given number of times, maps the HTTP status to a LoadError, and on 200 parses and stores the
 * config. Every path ends in exactly one outcome for the listener: a single onError, or onStart
 * followed by onLoaded after the config is stored. All listener calls happen on whatever thread
 * runs run().
 */
package jp.lorlevik.fluctsdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import jp.lorlevik.fluctsdk.net.HttpClient;
import jp.lorlevik.fluctsdk.net.HttpRequest;
import jp.lorlevik.fluctsdk.net.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a media's banner config from the ad server and keeps it in AdManager. Runs as its own
 * thread, or as a task on another one. The listener hears onStart and onLoaded once the config
 * is kept, or onError, on the loading thread.
 */
class ConfigLoader extends Thread {

    enum LoadError {
        NetworkError,
        MediaIdError,
        NoAd,
        ResponseError
    }

    interface LoadListener {
        void onStart();

        void onLoaded();

        void onError(LoadError error, String message);
    }

    private final Context context;
    private final String mediaId;
    private final int attempts;
    private final LoadListener listener;

    /**
     * @param attempts how many times a request that fails on the network is sent
     */
    ConfigLoader(Context context, String mediaId, int attempts, LoadListener listener) {
        // Keeping the application context means the loader does not hold an activity for as long
        // as the thread lives.
        this.context = context.getApplicationContext();
        this.mediaId = mediaId;
        this.attempts = attempts;
        this.listener = listener;
    }

    @Override
    public void run() {
        // A null or empty id fails before any network work is done.
        if (TextUtils.isEmpty(mediaId)) {
            listener.onError(LoadError.MediaIdError, "Not found valid media Id.");
            return;
        }
        HttpRequest request = new HttpRequest.HttpRequestBuilder(SdkUtils.getAdServerUrl("/sdk/b/config"))
                .addParam("m", mediaId)
                .addParam("bundle", context.getPackageName())
                .addParam("sv", Lorlevik.getVersion())
                .addHeader("User-Agent", SdkUtils.getUserAgent())
                .build();
        HttpResponse response = null;
        String failure = null;
        // Only an IOException causes another attempt; the first response of any status stops the
        // loop. For example, with attempts 3, two IOExceptions and then a 500 end here with a
        // response that is reported as "HTTP 500". With attempts 0 or less, no request is sent,
        // and NetworkError arrives with a null message.
        for (int i = 0; i < attempts && response == null; i++) {
            try {
                response = new HttpClient().execute(request);
            } catch (IOException e) {
                failure = e.toString();
            }
        }
        if (response == null) {
            listener.onError(LoadError.NetworkError, failure);
        } else if (response.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            // A 204 means the media has no ad, so no message is passed.
            listener.onError(LoadError.NoAd, null);
        } else if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            // A 404 is taken to mean that the server does not know this media id.
            listener.onError(LoadError.MediaIdError, "Unknown media Id: " + mediaId);
        } else if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            listener.onError(LoadError.NetworkError, "HTTP " + response.getStatusCode());
        } else {
            try {
                // The config is stored before the listener hears of success. A parse failure
                // leaves any config stored earlier for this id in place.
                AdManager.getInstance().putAdResponse(mediaId, new AdResponse(new JSONObject(response.getBody())));
            } catch (JSONException e) {
                listener.onError(LoadError.ResponseError, e.getMessage());
                return;
            }
            listener.onStart();
            listener.onLoaded();
        }
    }
}
