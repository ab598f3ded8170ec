package jp.lorlevik.fluctsdk.internal;

import static com.calleno.esgame.GameStart.adServer;
import static com.calleno.esgame.GameStart.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import adserver.AdServer;

import com.calleno.esgame.MainActivity;
import com.dorlero.android.unity.plugins.LorlevikRewardedVideoUnityListener;
import com.dorlero.android.unity.plugins.LorlevikRewardedVideoUnityPlugin;
import com.unity3d.ads.UnityAds;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.mediation.LorlevikRewardedVideoNend;
import jp.maio.sdk.android.MaioAds;

import net.nend.android.NendAdUserFeature;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    private static final String GROUP = "group-1";
    private AdServer server;
    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    /** Records the SDK's callbacks as "name unit [code]". */
    private final LorlevikRewardedVideo.Listener listener = new LorlevikRewardedVideo.Listener() {
        public void onLoaded(String g, String u) { calls.add("onLoaded " + u); }
        public void onFailedToLoad(String g, String u, LorlevikErrorCode e) { calls.add("onFailedToLoad " + u + " " + e); }
        public void onOpened(String g, String u) { calls.add("onOpened " + u); }
        public void onShouldReward(String g, String u) { calls.add("onShouldReward " + u); }
        public void onClosed(String g, String u) { calls.add("onClosed " + u); }
        public void onStarted(String g, String u) { calls.add("onStarted " + u); }
        public void onFailedToPlay(String g, String u, LorlevikErrorCode e) { calls.add("onFailedToPlay " + u + " " + e); }
    };

    /** Records the plugin's calls into Unity the same way. */
    private final LorlevikRewardedVideoUnityListener unity = new LorlevikRewardedVideoUnityListener() {
        public void OnDidCloseHandler(String g, String u) { calls.add("OnDidCloseHandler " + u); }
        public void OnDidFailToLoadHandler(String g, String u, String code) { calls.add("OnDidFailToLoadHandler " + u + " " + code); }
        public void OnDidFailToPlayHandler(String g, String u, String code) { calls.add("OnDidFailToPlayHandler " + u + " " + code); }
        public void OnDidLoadHandler(String g, String u) { calls.add("OnDidLoadHandler " + u); }
        public void OnDidOpenHandler(String g, String u) { calls.add("OnDidOpenHandler " + u); }
        public void OnShouldRewardHandler(String g, String u) { calls.add("OnShouldRewardHandler " + u); }
    };

    @Before
    public void setUp() throws Exception {
        server = adServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private LorlevikRewardedVideo load(String groupId, String unitId, LorlevikAdRequestTargeting targeting)
            throws InterruptedException {
        LorlevikRewardedVideo video = LorlevikRewardedVideo.getInstance(groupId, unitId, activity);
        video.setListener(listener);
        video.loadAd(targeting);
        runUntil("the load of " + unitId, () -> calls.stream().anyMatch(c -> c.startsWith("onLoaded") || c.startsWith("onFailedToLoad")));
        return video;
    }

    private void play(LorlevikRewardedVideo video, String unitId) throws Exception {
        int impressions = server.getImpressions("u=" + unitId);
        assertEquals(Arrays.asList("onLoaded " + unitId), calls);
        assertTrue(video.isAdLoaded());
        video.show();
        runUntil("the close", () -> calls.contains("onClosed " + unitId));
        assertEquals(Arrays.asList("onLoaded", "onOpened", "onStarted", "onShouldReward", "onClosed"),
                calls.stream().map(c -> c.split(" ")[0]).collect(Collectors.toList()));
        runUntil("the impression", () -> server.getImpressions("u=" + unitId) == impressions + 1);
        calls.clear();
    }

    @Test
    public void unityPluginLoadsShowsAndRewards() throws Exception {
        // The game's scripts build the plugin and ask for an ad on their own thread.
        LorlevikRewardedVideoUnityPlugin[] built = new LorlevikRewardedVideoUnityPlugin[1];
        Thread game = new Thread(() -> {
            built[0] = new LorlevikRewardedVideoUnityPlugin(GROUP, "unit-nend", "2019.4", "1.0", unity);
            calls.add("isAdLoaded " + built[0].isAdLoaded(GROUP, "unit-nend"));
        });
        game.start();
        game.join();
        assertEquals(Arrays.asList("isAdLoaded false"), calls);
        calls.clear();
        ShadowLooper.idleMainLooper();
        LorlevikRewardedVideoUnityPlugin plugin = built[0];
        plugin.loadAd(GROUP, "unit-nend", "player");
        runUntil("the load", () -> calls.contains("OnDidLoadHandler unit-nend"));
        assertTrue(plugin.isAdLoaded(GROUP, "unit-nend"));
        plugin.show(GROUP, "unit-nend");
        runUntil("the close", () -> calls.contains("OnDidCloseHandler unit-nend"));
        assertEquals(Arrays.asList("OnDidLoadHandler unit-nend", "OnDidOpenHandler unit-nend",
                "OnShouldRewardHandler unit-nend", "OnDidCloseHandler unit-nend"), calls);
        assertFalse(plugin.isAdLoaded(GROUP, "unit-nend"));
    }

    @Test
    public void unknownUnitFailsWithTheNoAdsCode() throws Exception {
        new LorlevikRewardedVideoUnityPlugin(GROUP, "unit-unknown", "2019.4", "1.0", unity).loadAd(GROUP, "unit-unknown", "player");
        runUntil("the failure", () -> !calls.isEmpty());
        assertEquals(Arrays.asList("OnDidFailToLoadHandler unit-unknown " + LorlevikErrorCode.NO_ADS.getCode()), calls);
    }

    @Test
    public void eachNetworkLoadsAndPlaysThroughItsAdapter() throws Exception {
        for (String unit : new String[] {"unit-applovin", "unit-maio", "unit-unityads"}) {
            play(load(GROUP, unit, null), unit);
        }
    }

    @Test
    public void skippedVideosCloseWithoutAReward() throws Exception {
        skip("unit-maio", MaioAds.class, "onFinishedAd", true);
        skip("unit-unityads", UnityAds.class, "onUnityAdsFinish", UnityAds.FinishState.SKIPPED);
    }

    /** Plays the unit while its network's SDK reports the viewer skipping: finishArg becomes the finish's second argument. */
    private void skip(String unitId, Class<?> sdk, String finish, Object finishArg) throws Exception {
        LorlevikRewardedVideo video = load(GROUP, unitId, null);
        Field field = sdk.getDeclaredField("listener");
        field.setAccessible(true);
        Object sdkListener = field.get(null);
        field.set(null, Proxy.newProxyInstance(sdk.getClassLoader(), new Class<?>[] {field.getType()}, (proxy, method, args) -> {
            if (method.getName().equals(finish)) {
                args[1] = finishArg;
            }
            return method.invoke(sdkListener, args);
        }));
        try {
            video.show();
            runUntil("the close", () -> calls.contains("onClosed " + unitId));
        } finally {
            field.set(null, sdkListener);
        }
        assertEquals(Arrays.asList("onLoaded", "onOpened", "onStarted", "onClosed"),
                calls.stream().map(c -> c.split(" ")[0]).collect(Collectors.toList()));
        calls.clear();
    }

    @Test
    public void unityAdsInitializeErrorFailsTheFirstLoadAtOnce() throws Exception {
        Field initialized = UnityAds.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        Object wasInitialized = initialized.get(null);
        initialized.set(null, false);
        try {
            load(GROUP, "unit-unityads-unknown-game", null);
        } finally {
            initialized.set(null, wasInitialized);
        }
        assertEquals(Arrays.asList("onFailedToLoad unit-unityads-unknown-game " + LorlevikErrorCode.NO_ADS), calls);
        // The SDK's own error fails the load, not the 30-second timeout.
        runUntil("the reports", () -> events("unit-unityads-unknown-game").contains("NOFILL Unity Ads"));
        assertTrue(server.getReports().stream().anyMatch(r -> r.optString("event").equals("NOFILL")
                && r.optString("message").equals("INITIALIZE_FAILED")));
    }

    @Test
    public void nendTakesTargetingWithTheBirthdayMonthCountedFromOne() throws Exception {
        LorlevikAdRequestTargeting targeting = new LorlevikAdRequestTargeting();
        targeting.setGender(LorlevikAdRequestTargeting.LorlevikGender.FEMALE);
        targeting.setAge(36);
        targeting.setBirthday(new GregorianCalendar(1990, Calendar.MARCH, 15).getTime());
        play(load(GROUP, "unit-nend", targeting), "unit-nend");

        Method feature = LorlevikRewardedVideoNend.class.getDeclaredMethod("getNendAdUserFeature", LorlevikAdRequestTargeting.class);
        feature.setAccessible(true);
        Field birthday = NendAdUserFeature.class.getDeclaredField("birthday");
        birthday.setAccessible(true);
        assertArrayEquals(new int[] {1990, 3, 15}, (int[]) birthday.get(feature.invoke(null, targeting)));
    }

    @Test
    public void waterfallTriesByPriorityAndHandsOnAfterNoFill() throws Exception {
        LorlevikRewardedVideo video = load(GROUP, "unit-1", null);
        runUntil("the reports", () -> events("unit-1").contains("READY AppLovin"));
        assertEquals(Arrays.asList("REQUEST_ADNW nend", "FAILED_READY nend", "REQUEST_ADNW AppLovin", "READY AppLovin"),
                events("unit-1").stream().filter(e -> e.matches("(REQUEST_ADNW|FAILED_READY|READY) .*")).collect(Collectors.toList()));
        int applovin = server.getImpressions("u=unit-1&n=applovin");
        video.show();
        runUntil("the impression", () -> server.getImpressions("u=unit-1&n=applovin") == applovin + 1);
        assertEquals(0, server.getImpressions("u=unit-1&n=nend"));
        assertFalse(video.isAdLoaded());
    }

    /** The events reported for a unit, as "EVENT network", in the order they were built. */
    private List<String> events(String unitId) {
        return server.getReports().stream()
                .filter(r -> unitId.equals(r.optString("unit_id")))
                .sorted(Comparator.comparingInt((JSONObject r) -> r.optInt("sequence")))
                .map(r -> r.optString("event") + " " + r.optString("adnw_name"))
                .collect(Collectors.toList());
    }

    @Test
    public void requestErrorsAndEarlyShowFail() throws Exception {
        load(null, "unit-nend", null);
        assertEquals(Arrays.asList("onFailedToLoad unit-nend " + LorlevikErrorCode.BAD_REQUEST), calls);
        calls.clear();

        LorlevikRewardedVideo video = LorlevikRewardedVideo.getInstance(GROUP, "unit-never-loaded", activity);
        video.setListener(listener);
        assertFalse(video.isAdLoaded());
        video.show();
        assertEquals(Arrays.asList("onFailedToPlay unit-never-loaded " + LorlevikErrorCode.NOT_READY), calls);
        calls.clear();

        // A config whose every adapter fails to build leaves nothing to ask or to play.
        video = load(GROUP, "unit-bad-spot-id", null);
        assertFalse(video.isAdLoaded());
        video.show();
        assertEquals(Arrays.asList("onFailedToLoad unit-bad-spot-id " + LorlevikErrorCode.WRONG_CONFIGURATION,
                "onFailedToPlay unit-bad-spot-id " + LorlevikErrorCode.NOT_READY), calls);
    }

    @Test
    public void parserSkipsUnknownNetworksAndFollowsLocalSettingsUnlessTold() throws Exception {
        LorlevikRewardedVideoSettings settings = new LorlevikRewardedVideoSettings();
        settings.setActive(LorlevikRewardedVideoSettings.AdNetwork.NEND, false);
        CreativeConfigParser parser = new CreativeConfigParser(settings);
        final List<JSONObject> errors = new ArrayList<>();
        parser.setListener((creative, e) -> errors.add(creative));
        String creatives = "\"creatives\": ["
                + "{\"class_name\": \"LorlevikRewardedVideoNend\", \"priority\": 1, \"params\": {}, \"impression_url\": \"http://127.0.0.1/i\"},"
                + "{\"class_name\": \"LorlevikRewardedVideoMaio\", \"priority\": 2, \"params\": {}, \"impression_url\": \"http://127.0.0.1/i\"},"
                + "{\"class_name\": \"Unknown\", \"priority\": 3, \"params\": {}, \"impression_url\": \"http://127.0.0.1/i\"}]";

        CreativeConfig local = parser.parse("{\"ignore_local_settings\": false, \"opportunity_based\": false, " + creatives + "}");
        assertEquals(Arrays.asList("LorlevikRewardedVideoMaio"),
                local.getCreatives().stream().map(Creative::getClassName).collect(Collectors.toList()));
        assertEquals("Unknown", errors.get(0).getString("class_name"));

        CreativeConfig server = parser.parse("{\"ignore_local_settings\": true, \"opportunity_based\": false, " + creatives + "}");
        assertEquals(2, server.getCreatives().size());
    }
}
