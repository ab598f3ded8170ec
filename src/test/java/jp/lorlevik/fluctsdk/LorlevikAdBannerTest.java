/*
 * Drives LorlevikAdBanner inside a real MainActivity under Robolectric, against the local AdServer
 * started in setUp. The tests cover placement from the Unity plugin, size types from layout
 * attributes, rotation between the foreground and background WebViews, connectivity changes,
 * reattachment, page callbacks and config preparation. A load counts as done once a WebView has
 * received page data through loadDataWithBaseURL. Page finishes and link clicks are produced by
 * calling the WebViewClient directly, and callback events from every test collect in one list in
 * arrival order, which the assertions compare.
 */
package jp.lorlevik.fluctsdk;

import static com.calleno.esgame.GameStart.adServer;
import static com.calleno.esgame.GameStart.finishPages;
import static com.calleno.esgame.GameStart.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calleno.esgame.GameStart;
import com.calleno.esgame.MainActivity;
import com.dorlero.android.unity.plugins.LorlevikUnityPlugins;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LorlevikAdBannerTest {

    private Activity activity;
    /**
     * Wrapped in a synchronized list, so adds from callbacks and the test's polling reads go
     * through one lock.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final LorlevikAdBanner.Callbacks callbacks = new LorlevikAdBanner.Callbacks() {
        public void onError(LorlevikAdBanner.Error error) { events.add("onError " + error.getType()); }
        public void onDisplayDone() { events.add("onDisplayDone"); }
        public void onTapped() { events.add("onTapped"); }
    };

    @Before
    public void setUp() throws Exception {
        // Started before MainActivity is built, so its URL property is already set by then.
        adServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private LorlevikAdBanner attach(String mediaId) {
        LorlevikAdBanner banner = new LorlevikAdBanner(activity);
        // The media id and callbacks are set before addContentView, so they are in place when the
        // banner joins the window.
        banner.getViewSettings().setMediaId(mediaId);
        banner.setCallbacks(callbacks);
        activity.addContentView(banner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return banner;
    }

    private static ShadowWebView.LoadDataWithBaseURL page(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    private static String viewport(WebView webView) {
        String html = page(webView).data;
        // Cuts from the first "<meta" to the next '>', inclusive, which gives the whole viewport
        // tag out of "<head><meta name=...></head>". A page without a meta tag makes substring
        // throw.
        return html.substring(html.indexOf("<meta"), html.indexOf('>', html.indexOf("<meta")) + 1);
    }

    private static void waitForAd(final LorlevikAdBanner banner) throws InterruptedException {
        // The ad counts as ready once the banner has a child and its foreground WebView has
        // received page data.
        runUntil("the ad", () -> banner.getChildCount() > 0 && page(banner.getForegroundWebView()) != null);
    }

    @Test
    public void unityBannersSitWhereTheScriptsPutThem() throws Exception {
        LorlevikUnityPlugins plugins = new LorlevikUnityPlugins();
        plugins.LorlevikBannerViewCreate(activity, 1, "media-default");
        plugins.LorlevikBannerViewSetFrame(1, 10, 20, 320, 50);
        plugins.LorlevikBannerViewShow(1);
        plugins.LorlevikBannerViewCreate(activity, 2, "media-2");
        // Only the resulting gravity and the bottom margin of 5 are asserted below.
        plugins.LorlevikBannerViewSetPosition(2, 300, 100, 8 | 32, 0, 0, 0, 5);
        plugins.LorlevikBannerViewShow(2);

        // find returns views in child order, so the first banner created comes first.
        List<LorlevikAdBanner> banners = GameStart.find(activity.getWindow().getDecorView(), LorlevikAdBanner.class,
                new ArrayList<LorlevikAdBanner>());
        assertEquals(2, banners.size());
        LorlevikAdBanner first = banners.get(0);
        LorlevikAdBanner second = banners.get(1);
        waitForAd(first);
        waitForAd(second);

        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) first.getLayoutParams();
        assertEquals(320, frame.width);
        // SetFrame's x and y become the left and top margins, 10 and 20 here.
        assertEquals(10, frame.leftMargin);
        assertEquals(20, frame.topMargin);
        FrameLayout.LayoutParams position = (FrameLayout.LayoutParams) second.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, position.gravity);
        assertEquals(5, position.bottomMargin);
        // The page's viewport is rewritten to the banner's 320 by 50 frame.
        assertEquals("<meta name=\"viewport\" content=\"width=320,height=50,user-scalable=no\">", viewport(first.getForegroundWebView()));
        assertTrue(page(first.getForegroundWebView()).data.contains("Endless Strike"));
        assertTrue(page(second.getForegroundWebView()).data.contains("Weapon pack"));

        // Destroy takes effect at once: no looper step runs before these checks.
        plugins.LorlevikBannerViewDestroy(1);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(List.of(second), GameStart.find(activity.getWindow().getDecorView(), LorlevikAdBanner.class,
                new ArrayList<LorlevikAdBanner>()));
    }

    @Test
    public void layoutBannerShowsEachSizeType() throws Exception {
        // Indexed by size type. Type 3 takes the custom 200dp by 80dp, which comes out as 200 by
        // 80 at Robolectric's default density.
        int[][] sizes = {{320, 50}, {300, 250}, {320, 100}, {200, 80}};
        for (int type = 0; type < sizes.length; type++) {
            AttributeSet attributes = Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.lorlevikMediaId, "media-2")
                    .addAttribute(R.attr.lorlevikSizeType, String.valueOf(type))
                    .addAttribute(R.attr.lorlevikUseExpanding, "false")
                    .addAttribute(R.attr.lorlevikCustomWidth, "200dp")
                    .addAttribute(R.attr.lorlevikCustomHeight, "80dp")
                    .build();
            // Creates a new banner per type; all of them stay attached to the same activity.
            LorlevikAdBanner banner = new LorlevikAdBanner(activity, attributes);
            activity.addContentView(banner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            waitForAd(banner);
            WebView webView = banner.getForegroundWebView();
            // media-2's ad is on one line: only the viewport's content value changes.
            assertEquals("<html><head><meta name=\"viewport\" content=\"width=" + sizes[type][0] + ",height=" + sizes[type][1]
                    + ",user-scalable=no\"></head><body style=\"margin:0;background:#e67814;color:#000\">"
                    + "<a href=\"https://www.example.com/shop\">Weapon pack</a></body></html>", page(webView).data);
            // The WebView's layout size matches the viewport written into the page.
            assertEquals(sizes[type][0], webView.getLayoutParams().width);
            assertEquals(sizes[type][1], webView.getLayoutParams().height);
        }
        // The tag and its content value are replaced as text, whatever characters they hold.
        assertEquals("<meta name=\"viewport\" content=\"width=320\" data-size=\"320x50 (banner)\">",
                new LorlevikAdBanner(activity).replaceMetaAttribute(
                        "<meta name=\"viewport\" content=\"width=device-width\" data-size=\"320x50 (banner)\">",
                        "viewport", "content", "width=320"));
    }

    @Test
    public void rotationLoadsTheNextAdEarlyAndSwapsWithTheTransition() throws Exception {
        final LorlevikAdBanner banner = attach("media-default");
        waitForAd(banner);
        final AdWebView first = banner.getForegroundWebView();
        final AdWebView second = banner.getBackgroundWebView();
        // The background WebView starts empty; only the foreground one has a page.
        assertNull(page(second));
        // The banner's user agent gets a fixed suffix appended.
        assertTrue(first.getSettings().getUserAgentString().endsWith(" LorlevikAd/1"));

        // The next ad loads into the background WebView while the first one stays in front.
        runUntil("the early load", () -> page(second) != null);
        assertEquals(first, banner.getForegroundWebView());
        // Rotation then swaps the preloaded WebView to the front.
        runUntil("the swap", () -> banner.getForegroundWebView() == second);
        // The transition plays out within the swap, so the animation that brought the ad in is
        // read from the banner.
        Field incoming = LorlevikAdBanner.class.getDeclaredField("backgroundAnimation");
        // backgroundAnimation is private, so reflection opens it; the test expects a 500 ms slide.
        incoming.setAccessible(true);
        assertTrue(incoming.get(banner) instanceof TranslateAnimation);
        assertEquals(500, ((TranslateAnimation) incoming.get(banner)).getDuration());
    }

    @Test
    public void goingOfflineStopsRotationAndComingBackRestartsIt() throws Exception {
        final LorlevikAdBanner banner = attach("media-default");
        waitForAd(banner);
        final AdWebView first = banner.getForegroundWebView();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Takes the network away and announces it with the same broadcast the system sends.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A second banner is attached while offline, to check that it loads once the network
        // returns.
        final LorlevikAdBanner startedOffline = attach("media-default");
        ShadowLooper.idleMainLooper();
        // 40 s of app time plus a short real pause give rotation and background threads a chance
        // to run; the front WebView must still be the same afterwards.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(first, banner.getForegroundWebView());

        // Restores the saved network and broadcasts again.
        shadowOf(manager).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForAd(startedOffline);
        // The banner that started offline now shows its ad.
        assertEquals(View.VISIBLE, startedOffline.getForegroundWebView().getVisibility());
        // Rotation of the first banner resumes.
        runUntil("the swap", () -> banner.getForegroundWebView() != first);
    }

    @Test
    public void aReattachedBannerHoldsOnlyItsNewWebViews() throws Exception {
        LorlevikAdBanner banner = attach("media-2");
        waitForAd(banner);
        ViewGroup content = (ViewGroup) banner.getParent();
        // Detaches and reattaches the same banner; after the looper runs, the test waits for an ad
        // again.
        content.removeView(banner);
        content.addView(banner);
        ShadowLooper.idleMainLooper();
        waitForAd(banner);
        // One child holding two WebViews means the WebViews from before the reattach are gone, not
        // kept beside the new ones.
        assertEquals(1, banner.getChildCount());
        assertEquals(2, GameStart.find(banner, WebView.class, new ArrayList<WebView>()).size());
    }

    @Test
    public void pageEventsReachTheCallbacks() throws Exception {
        LorlevikAdBanner banner = attach("media-default");
        waitForAd(banner);
        AdWebView webView = banner.getForegroundWebView();
        // Playing the renderer's page finish is what leads to onDisplayDone.
        finishPages(banner);
        runUntil("display done", () -> events.contains("onDisplayDone"));

        // An ordinary link opens a VIEW intent for its URL and reports onTapped.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.com/strike");
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/strike", opened.getDataString());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "lorlevik://noad");
        runUntil("no ad", () -> events.size() == 3);
        // The list must hold exactly these three events in this order, so no other callback may
        // fire.
        assertEquals(List.of("onDisplayDone", "onTapped", "onError NoAd"), events);
    }

    @Test
    public void failuresReachOnErrorByKind() throws Exception {
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData;
        // An empty media id asks the ad server for the manifest's default.
        metaData.putString("jp.lorlevik.fluctsdk.MediaId", "media-noad");
        attach("");
        runUntil("no ad", () -> events.contains("onError NoAd"));

        // Without a manifest default, an empty id fails as an invalid request.
        metaData.remove("jp.lorlevik.fluctsdk.MediaId");
        attach("");
        runUntil("invalid request", () -> events.contains("onError InvalidRequest"));

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, even a known media id fails as a network error.
        shadowOf(manager).setActiveNetworkInfo(null);
        attach("media-default");
        runUntil("network error", () -> events.contains("onError NetworkError"));
    }

    @Test
    public void prepareConfigTellsWhetherTheMediaIsKnown() throws Exception {
        LorlevikAdBanner.LoadCallbacks loadCallbacks = new LorlevikAdBanner.LoadCallbacks() {
            public void onLoaded() { events.add("onLoaded"); }
            public void onError(LorlevikAdBanner.Error error) { events.add("onError " + error.getType()); }
        };
        // prepareConfig is static and needs no attached banner.
        LorlevikAdBanner.prepareConfig(activity, "media-2", loadCallbacks);
        // Waiting on the count keeps the two results in call order for the final check.
        runUntil("the config", () -> events.size() == 1);
        LorlevikAdBanner.prepareConfig(activity, "media-unknown", loadCallbacks);
        runUntil("the error", () -> events.size() == 2);
        assertEquals(List.of("onLoaded", "onError InvalidRequest"), events);
    }
}
