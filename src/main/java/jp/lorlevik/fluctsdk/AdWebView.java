/*
 * Holds one banner ad. create builds the view, applySettings picks the cache mode from the current
 * connectivity, and loadAdHtml loads the config's HTML against its base URL. While the view is in
 * a window it holds a connectivity broadcast receiver and passes each change on to the listener as
 * online or offline. The receiver is registered on attach and unregistered on detach, so those two
 * overrides must stay paired.
 */
package jp.lorlevik.fluctsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView a banner shows its ad in. While attached it tells its listener when the device goes
 * online or offline; AdWebViewClient tells it of the page's other events.
 */
class AdWebView extends WebView {

    interface AdWebViewListener {
        void onDisplayed();

        void onTapped();

        void onOnlineChanged(boolean isOnline);

        void onError(WebView view, int code, String description, String failingUrl);

        void onNoAd();
    }

    /**
     * When this is null, events are dropped. Both the receiver and AdWebViewClient check for null
     * before calling it.
     */
    private AdWebViewListener listener;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                // Each broadcast recomputes availability from the system service instead of
                // reading the intent's extras.
                listener.onOnlineChanged(SdkUtils.isNetworkAvailable(context));
            }
        }
    };

    private AdWebView(Context context) {
        super(context);
    }

    static AdWebView create(Context context) {
        return new AdWebView(context);
    }

    void setAdSize(int width, int height) {
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    /**
     * Offline, the page comes from the cache where it can.
     */
    void applySettings(Context context, WebSettings settings) {
        settings.setDomStorageEnabled(true);
        // The mode is chosen once, when the settings are applied. Later connectivity changes do
        // not update it.
        settings.setCacheMode(SdkUtils.isNetworkAvailable(context)
                ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    void setListener(AdWebViewListener listener) {
        this.listener = listener;
    }

    AdWebViewListener getListener() {
        return listener;
    }

    void loadAdHtml(String html, String baseUrl) {
        // Relative links in the HTML resolve against the config's base URL. No history URL is
        // given.
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the superclass detach, the mirror of registering after the superclass
        // attach.
        getContext().unregisterReceiver(connectivityReceiver);
        super.onDetachedFromWindow();
    }
}
