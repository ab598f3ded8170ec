/*
 * Runs the whole game flow under Robolectric as one test, and supplies helpers that the other
 * tests import. The helpers start the local AdServer once and publish its base URL in a system
 * property, step the main looper until a condition holds, and walk view trees to collect WebViews,
 * banners and images. start() must run the splash before MainActivity, because MainActivity is
 * built from the intent the splash starts. It then drives the rewarded video, banner and
 * interstitial plugins in that order against the same activity and server. Outcomes are printed
 * rather than asserted; the exception is the AssertionError that runUntil throws when a wait times
 * out.
 */
package com.calleno.esgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dorlero.android.unity.plugins.LorlevikRewardedVideoUnityListener;
import com.dorlero.android.unity.plugins.LorlevikRewardedVideoUnityPlugin;
import com.dorlero.android.unity.plugins.LorlevikUnityPlugins;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import adserver.AdServer;

import jp.lorlevik.fluctsdk.LorlevikAdBanner;

/**
 * The start command: launches the game under Robolectric against the stand-in ad server, follows
 * SplashActivity into MainActivity, then calls the plugins as the game's Unity C# scripts do, and
 * prints each step with the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    /**
     * The group id passed to every rewarded video plugin call.
     */
    private static final String GROUP = "group-1";
    /**
     * Holds one "handler unit" entry per callback received, such as "OnDidLoadHandler unit-1",
     * which the runUntil conditions search.
     */
    private final List<String> unityCalls = new ArrayList<>();

    private static void step(String text) {
        System.out.println("\n== " + text);
    }

    /**
     * Static, so every caller of adServer() in the same run gets the same server.
     */
    private static AdServer server;

    /** The stand-in ad server, started once, which the SDK is pointed at. */
    public static synchronized AdServer adServer() throws IOException {
        // Created on the first call only; the method is synchronized, so two callers cannot start
        // two servers.
        if (server == null) {
            server = AdServer.start();
            System.setProperty("lorlevik.adserver", server.getBaseUrl());
        }
        return server;
    }

    /** Runs the main looper in 100 ms steps of app time until done, for at most 60 s of it. */
    public static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Checks the condition first, so a condition that is already true returns at once without
        // running the looper.
        boolean finished = done.getAsBoolean();
        // 600 steps of 100 ms make the 60 s of app time. The 10 ms real sleep per step lets
        // background threads move on between steps, so a full wait also takes at least 6 s of real
        // time.
        for (int i = 0; i < 600 && !finished; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            finished = done.getAsBoolean();
        }
        // A timeout fails the caller's test with the given description, such as "gave up waiting
        // for the load".
        if (!finished) {
            throw new AssertionError("gave up waiting for " + what);
        }
    }

    /** Every view of this type under root. */
    public static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        // Walks depth-first, parent before children and children in index order, so results follow
        // the order views were added; the same list is returned so calls can chain.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Holds the last page data finished for each WebView; it is static, so it lasts across calls.
     */
    private static final Map<WebView, String> finished = new HashMap<>();

    /** Plays the WebView renderer: each ad page newly loaded under root finishes loading. */
    public static List<String> finishPages(View root) {
        List<String> pages = new ArrayList<>();
        for (WebView webView : find(root, WebView.class, new ArrayList<WebView>())) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
            // put records the current page and returns the previous one, so a WebView whose page
            // is unchanged is skipped. A WebView's first page compares against null and is always
            // finished.
            if (page != null && !page.data.equals(finished.put(webView, page.data))) {
                // Calls the client's onPageFinished directly, because Robolectric's WebView does
                // not load pages itself.
                shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
                pages.add(page.data);
            }
        }
        return pages;
    }

    /** The messages logged under this tag. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // Keeps only the message text; level and throwable are dropped.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The name of the image the splash shows now. */
    public static String splashImage(Activity splash) {
        // Takes the first ImageView in the decor view; if there is none, get(0) throws
        // IndexOutOfBoundsException.
        ImageView image = find(splash.getWindow().getDecorView(), ImageView.class, new ArrayList<ImageView>()).get(0);
        // Maps the drawable back to the resource it was inflated from, giving an entry name such
        // as "splash_img_0".
        return splash.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void start() throws Exception {
        // Sends the app's log output to the console so it interleaves with the printed steps.
        ShadowLog.stream = System.out;
        // Started before the splash, so the server URL property is already set when the SDK first
        // runs.
        AdServer server = adServer();
        step("stand-in ad server at " + server.getBaseUrl());

        step("launch SplashActivity, first run");
        // Only create() runs at first, so the image shown before the splash starts can be read.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        final SplashActivity splash = controller.get();
        System.out.println("splash shows " + splashImage(splash));
        controller.start().postCreate(null).resume().visible();
        // peek leaves the intent in place so it can be read again below.
        runUntil("MainActivity to start", () -> shadowOf(splash).peekNextStartedActivity() != null);
        System.out.println("splash showed " + splashImage(splash) + " last");
        Intent next = shadowOf(splash).peekNextStartedActivity();
        System.out.println("splash started " + next.getComponent().getClassName() + ", finishing: " + splash.isFinishing());
        // MainActivity is built from the splash's own intent, so it receives whatever the splash
        // put in it.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("MainActivity is the Unity activity: " + (UnityPlayer.currentActivity == main));

        // The three flows share MainActivity and the server, and they run in this order.
        rewardedVideo(server);
        banners(main);
        interstitials(main);
        step("done");
    }

    private void rewardedVideo(AdServer server) throws Exception {
        LorlevikRewardedVideoUnityListener scripts = new LorlevikRewardedVideoUnityListener() {
            public void OnDidCloseHandler(String g, String u) { called("OnDidCloseHandler", g, u, null); }
            public void OnDidFailToLoadHandler(String g, String u, String code) { called("OnDidFailToLoadHandler", g, u, code); }
            public void OnDidFailToPlayHandler(String g, String u, String code) { called("OnDidFailToPlayHandler", g, u, code); }
            public void OnDidLoadHandler(String g, String u) { called("OnDidLoadHandler", g, u, null); }
            public void OnDidOpenHandler(String g, String u) { called("OnDidOpenHandler", g, u, null); }
            public void OnShouldRewardHandler(String g, String u) { called("OnShouldRewardHandler", g, u, null); }
        };
        // unit-1 is the case where the first network has no fill and a second one fills, as the
        // step text says; each other unit exercises a single adapter.
        String[] units = {"unit-1", "unit-applovin", "unit-maio", "unit-nend", "unit-unityads"};
        for (final String unit : units) {
            step("rewarded video " + GROUP + "/" + unit + (unit.equals("unit-1") ? ": nend has no fill, AppLovin next" : ""));
            // Creates a new plugin per unit; all of them share the same listener and so the same
            // unityCalls list.
            LorlevikRewardedVideoUnityPlugin plugin = new LorlevikRewardedVideoUnityPlugin(GROUP, unit, "2019.4.40f1", "1.0.0", scripts);
            plugin.loadAd(GROUP, unit, "player-1");
            // The wait ends on either outcome, so a failed load still reaches show() instead of
            // timing out here.
            runUntil("the load", () -> unityCalls.contains("OnDidLoadHandler " + unit) || unityCalls.contains("OnDidFailToLoadHandler " + unit));
            System.out.println("isAdLoaded: " + plugin.isAdLoaded(GROUP, unit));
            plugin.show(GROUP, unit);
            // Waits for the close, then separately for the server's count, which can arrive later.
            runUntil("the close", () -> unityCalls.contains("OnDidCloseHandler " + unit));
            // The impression key names the unit, and for unit-1 it also names the network that
            // filled it; the count must be exactly 1 for that key.
            runUntil("the impression", () -> server.getImpressions("u=" + unit + (unit.equals("unit-1") ? "&n=applovin" : "")) == 1);
            System.out.println("the ad server counted the impression");
        }
        step("rewarded video " + GROUP + "/unit-unknown");
        // The unknown unit is expected to fail to load; its plugin is not kept because it is never
        // shown.
        new LorlevikRewardedVideoUnityPlugin(GROUP, "unit-unknown", "2019.4.40f1", "1.0.0", scripts).loadAd(GROUP, "unit-unknown", "player-1");
        runUntil("the failure", () -> unityCalls.contains("OnDidFailToLoadHandler unit-unknown"));
        // Waits for at least one report to reach the server before printing the total.
        runUntil("the reports", () -> server.getReports().size() > 0);
        System.out.println("the ad server took " + server.getReports().size() + " reports");
    }

    private void called(String handler, String groupId, String unitId, String code) {
        System.out.println("Unity <- " + handler + "(" + groupId + ", " + unitId + (code == null ? "" : ", " + code) + ")");
        // Only the handler and unit are recorded, so the group and code do not affect runUntil
        // matches.
        unityCalls.add(handler + " " + unitId);
    }

    private void banners(final Activity main) throws Exception {
        LorlevikUnityPlugins plugins = new LorlevikUnityPlugins();
        step("banner 1: media-default at x 0, y 0, 320x50");
        // Banner ids 1 and 2 are the handles that the later frame, show and destroy calls use.
        plugins.LorlevikBannerViewCreate(main, 1, "media-default");
        plugins.LorlevikBannerViewSetFrame(1, 0, 0, 320, 50);
        plugins.LorlevikBannerViewShow(1);
        step("banner 2: media-2 at the bottom centre, 320x50");
        plugins.LorlevikBannerViewCreate(main, 2, "media-2");
        // Passes position flags rather than coordinates; the resulting layout is only printed
        // below.
        plugins.LorlevikBannerViewSetPosition(2, 320, 50, 8 | 32, 0, 0, 0, 0);
        plugins.LorlevikBannerViewShow(2);
        final View root = main.getWindow().getDecorView();
        // Counts WebViews that have received page data, and waits until two have.
        runUntil("both ads to load", () -> loadedPages(root) == 2);
        // Finishing the pages runs each banner's page-finished handling before positions are read.
        for (String page : finishPages(root)) {
            System.out.println("renderer finished a page:\n" + page);
        }
        for (LorlevikAdBanner banner : find(root, LorlevikAdBanner.class,
                new ArrayList<LorlevikAdBanner>())) {
            System.out.println("banner " + banner.getViewSettings().getMediaId() + " at " + banner.getLeft() + "," + banner.getTop()
                    + " size " + banner.getWidth() + "x" + banner.getHeight() + " of " + root.getWidth() + "x" + root.getHeight());
        }
        step("destroy banner 1");
        plugins.LorlevikBannerViewDestroy(1);
        // Lets work posted by the destroy run before the banners are listed again.
        ShadowLooper.idleMainLooper();
        for (LorlevikAdBanner banner : find(root, LorlevikAdBanner.class,
                new ArrayList<LorlevikAdBanner>())) {
            System.out.println("banner " + banner.getViewSettings().getMediaId() + " shown: " + banner.isShown());
        }
    }

    private static int loadedPages(View root) {
        int loaded = 0;
        for (WebView webView : find(root, WebView.class, new ArrayList<WebView>())) {
            if (shadowOf(webView).getLastLoadDataWithBaseURL() != null) {
                loaded++;
            }
        }
        return loaded;
    }

    private void interstitials(Activity main) throws Exception {
        LorlevikUnityPlugins plugins = new LorlevikUnityPlugins();
        // Each media id, including the empty one, gets its own create, show and destroy.
        for (String mediaId : new String[] {"media-default", "", "media-unknown"}) {
            step("interstitial \"" + mediaId + "\"");
            plugins.LorlevikInterstitialViewCreate(main, mediaId);
            plugins.LorlevikInterstitialViewShow();
            // Counts the messages already logged, so the wait below only matches messages logged
            // after this point.
            final int logged = logs("LorlevikUnityPlugins").size();
            runUntil("the ad's result", () -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    // Finishes pages in the latest dialog on every poll, because a page only
                    // completes when finishPages is called.
                    for (String page : finishPages(dialog.getWindow().getDecorView())) {
                        System.out.println("renderer finished a page:\n" + page);
                    }
                }
                // The wait ends on the first new message that starts with onReceiveAdInfo.
                return logs("LorlevikUnityPlugins").stream().skip(logged)
                        .anyMatch(message -> message.startsWith("onReceiveAdInfo"));
            });
            plugins.LorlevikInterstitialViewDestroy();
            // Runs queued work from the destroy, so the dialog state read next is current.
            ShadowLooper.idleMainLooper();
            System.out.println("interstitial showing after destroy: " + ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
