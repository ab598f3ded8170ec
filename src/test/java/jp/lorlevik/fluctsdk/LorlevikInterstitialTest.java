package jp.lorlevik.fluctsdk;

import static com.calleno.esgame.GameStart.adServer;
import static com.calleno.esgame.GameStart.finishPages;
import static com.calleno.esgame.GameStart.logs;
import static com.calleno.esgame.GameStart.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.calleno.esgame.GameStart;
import com.calleno.esgame.MainActivity;
import com.dorlero.android.unity.plugins.LorlevikUnityPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LorlevikInterstitialTest {

    private Activity activity;
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        adServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the shown dialog's ad page and finishes it, as the renderer would. */
    private static View showAd() throws InterruptedException {
        final View[] content = new View[1];
        runUntil("the ad page", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            content[0] = dialog == null ? null : dialog.getWindow().getDecorView();
            return content[0] != null && !finishPages(content[0]).isEmpty();
        });
        return content[0];
    }

    @Test
    public void unityInterstitialShowsFullScreenAndCloses() throws Exception {
        LorlevikUnityPlugins plugins = new LorlevikUnityPlugins();
        plugins.LorlevikInterstitialViewCreate(activity, "media-default");
        plugins.LorlevikInterstitialViewShow();
        View content = showAd();
        runUntil("the result", () -> logs("LorlevikUnityPlugins").contains("onReceiveAdInfo : status is 0"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getWindow().getDecorView().getWidth(), content.getWidth());
        assertEquals(activity.getWindow().getDecorView().getHeight(), content.getHeight());

        plugins.LorlevikInterstitialViewDestroy();
        assertFalse(dialog.isShowing());
        plugins.LorlevikInterstitialViewCreate(activity, "media-default");
        plugins.LorlevikInterstitialViewShow();
        showAd();
        assertEquals(2, logs("LorlevikUnityPlugins").stream().filter(m -> m.endsWith("new LorlevikInterstitial")).count());
        Button close = GameStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class,
                new ArrayList<Button>()).get(0);
        close.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void show(LorlevikInterstitial interstitial) {
        interstitial.setLorlevikInterstitialCallback(results::add);
        interstitial.showIntersitialAd();
    }

    @Test
    public void resultIsToldOnceForTheDefaultMediaAndForEachFailure() throws Exception {
        show(new LorlevikInterstitial(activity));
        View content = showAd();
        runUntil("shown", () -> results.size() == 1);
        WebView webView = GameStart.find(content, WebView.class, new ArrayList<WebView>()).get(0);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "lorlevik://noad");

        show(new LorlevikInterstitial(activity, "media-unknown"));
        runUntil("invalid request", () -> results.size() == 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        show(new LorlevikInterstitial(activity, "media-noad"));
        runUntil("no ad", () -> results.size() == 3);
        assertEquals(List.of(LorlevikInterstitial.LorlevikInterstitialCallback.SHOWN,
                LorlevikInterstitial.LorlevikInterstitialCallback.INVALID_REQUEST,
                LorlevikInterstitial.LorlevikInterstitialCallback.NO_AD), results);
    }
}
