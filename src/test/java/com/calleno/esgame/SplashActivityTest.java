/*
 * Checks SplashActivity's three launch paths under Robolectric: a first run with a network, a
 * first run without one, and a later run. Each test opens the private preferences file whose
 * FirstRun flag the splash reads and writes; a missing entry counts as a first run. Each test ends
 * once the splash has started MainActivity and is finishing. The GameStart helpers poll the looper
 * for that hand-off, read the shown splash image and collect log messages per tag.
 */
package com.calleno.esgame;

import static com.calleno.esgame.GameStart.logs;
import static com.calleno.esgame.GameStart.runUntil;
import static com.calleno.esgame.GameStart.splashImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so FirstRun starts absent and
        // getBoolean's default of true applies.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("EndlessStrike", Context.MODE_PRIVATE);
    }

    private SplashActivity launchUntilHandOff() throws InterruptedException {
        // setup() runs the whole create-to-visible lifecycle in one call.
        return untilHandOff(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    private SplashActivity untilHandOff(final SplashActivity splash) throws InterruptedException {
        // The hand-off is the moment the splash starts its next activity; peek leaves the intent
        // unconsumed.
        runUntil("the hand-off", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash must have started MainActivity and be finishing at the same time, so it is
        // not left behind.
        assertTrue(splash.isFinishing());
        return splash;
    }

    @Test
    public void firstRunFadesBothImagesTracksTheInstallOnceAndStartsTheGame() throws Exception {
        // Only created, so the first image and the window flags are read before start and resume.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        SplashActivity splash = controller.get();
        assertEquals("splash_img_0", splashImage(splash));
        // The fullscreen flag is already set after create alone.
        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        controller.start().postCreate(null).resume().visible();
        untilHandOff(splash);
        // By the hand-off, the second image has replaced the first.
        assertEquals("splash_img_1", splashImage(splash));
        // A first run with a network clears the flag, so the next launch takes the later-run path.
        assertFalse(preferences.getBoolean("FirstRun", true));
        // Exactly one install event per tag, so a repeated send would fail here.
        assertEquals(1, logs("Tapjoy").stream().filter(m -> m.equals("trackEvent SmallPackageInstalled")).count());
        assertEquals(1, logs("AppsFlyer").stream().filter(m -> m.startsWith("trackEvent SmallPackageInstalled")).count());
        assertTrue(logs("LebianSdk").contains("twiceLoad SplashActivity"));

        // get, unlike peek, consumes the intent before MainActivity is built from it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(main, com.unity3d.player.UnityPlayer.currentActivity);
    }

    @Test
    public void failedConnectStillStartsTheGameAndKeepsFirstRun() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(manager).setActiveNetworkInfo(null);

        launchUntilHandOff();
        // The flag stays unset, so the next launch is again treated as a first run.
        assertTrue(preferences.getBoolean("FirstRun", true));
        assertFalse(logs("Tapjoy").contains("trackEvent SmallPackageInstalled"));
        assertTrue(logs("LebianSdk").contains("twiceLoad SplashActivity"));
    }

    @Test
    public void laterRunShowsNoImageAndStartsTheGameAtOnce() throws Exception {
        // commit() writes synchronously, so the flag is stored before the activity is created.
        preferences.edit().putBoolean("FirstRun", false).commit();

        SplashActivity splash = launchUntilHandOff();
        // A later run adds no ImageView at all.
        assertTrue(GameStart.find(splash.getWindow().getDecorView(), ImageView.class, new ArrayList<ImageView>()).isEmpty());
        assertTrue(logs("Tapjoy").isEmpty());
    }
}
