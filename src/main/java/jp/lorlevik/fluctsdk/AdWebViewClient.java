/*
 * Forwards page events to the listener of the AdWebView given through setWebView. Every callback
 * reads the listener through that field, so setWebView must be called before a page loads. Every
 * navigation is overridden, so the ad's own view never leaves its page.
 */
package jp.lorlevik.fluctsdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the ad page's events to its AdWebView's listener. A navigation is a tap on the ad and opens
 * the link outside the app, except the ad's own sign that it has none, lorlevik://noad.
 */
class AdWebViewClient extends WebViewClient {

    static final String NO_AD_URL = "lorlevik://noad";

    private AdWebView webView;

    void setWebView(AdWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (webView.getListener() != null) {
            webView.getListener().onDisplayed();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AdWebView.AdWebViewListener listener = webView.getListener();
        // A prefix match, so any path or query after the no-ad URL still counts as no ad.
        if (url.startsWith(NO_AD_URL)) {
            if (listener != null) {
                listener.onNoAd();
            }
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The view's context may not be an activity, and starting an activity from a context that
        // is not an activity needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SdkLogger.error(AdWebViewClient.class.getSimpleName(), "no app opens " + url);
        }
        if (listener != null) {
            listener.onTapped();
        }
        // Returns true on every path, so the WebView never loads the tapped URL itself.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (webView.getListener() != null) {
            webView.getListener().onError(view, errorCode, description, failingUrl);
        }
    }
}
