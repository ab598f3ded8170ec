/*
 * The public face of a rewarded video. A static registry keyed by group and unit keeps one
 * instance per pair, and each instance owns a RewardedVideoAdLoader with its own EventTracker and
 * EventReporter. getInstance creates the instance on the first call and afterwards only passes the
 * given activity on. The other methods forward straight to the loader: load, play, isReady and
 * setListener.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.internal.RewardedVideoAdLoader;
import jp.lorlevik.fluctsdk.internal.report.EventReporter;
import jp.lorlevik.fluctsdk.internal.report.EventTracker;

/**
 * A rewarded video ad for one group and unit, loaded through the mediation waterfall. There is one
 * instance per group and unit; getInstance hands the existing one the newest activity.
 */
public class LorlevikRewardedVideo {

    public interface Listener extends RewardedVideoAdLoader.RewardedVideoListener {
    }

    /**
     * A plain HashMap; every read and write of it happens inside the synchronized getInstance.
     */
    private static final Map<String, LorlevikRewardedVideo> instances = new HashMap<>();

    private final RewardedVideoAdLoader loader;

    private LorlevikRewardedVideo(String groupId, String unitId, LorlevikRewardedVideoSettings settings) {
        // Each group and unit pair gets its own tracker, and so its own session id and event
        // sequence.
        loader = new RewardedVideoAdLoader(groupId, unitId, settings, new EventTracker(), new EventReporter());
    }

    public static LorlevikRewardedVideo getInstance(String groupId, String unitId, Activity activity) {
        return getInstance(groupId, unitId, activity, new LorlevikRewardedVideoSettings());
    }

    /**
     * The settings count when the instance is created, and are ignored for an existing one.
     */
    public static synchronized LorlevikRewardedVideo getInstance(String groupId, String unitId, Activity activity,
                                                                 LorlevikRewardedVideoSettings settings) {
        // Group g1 and unit u1 give the key g1/u1.
        String key = groupId + "/" + unitId;
        LorlevikRewardedVideo instance = instances.get(key);
        if (instance == null) {
            instance = new LorlevikRewardedVideo(groupId, unitId, settings);
            instances.put(key, instance);
        }
        // Runs for existing instances too, so the loader always holds the activity from the latest
        // call.
        instance.loader.setActivity(activity);
        return instance;
    }

    public void setListener(Listener listener) {
        loader.setListener(listener);
    }

    public void loadAd() {
        // A load without targeting passes null to the loader.
        loadAd(null);
    }

    public void loadAd(LorlevikAdRequestTargeting targeting) {
        loader.load(targeting);
    }

    public void show() {
        loader.play();
    }

    public boolean isAdLoaded() {
        return loader.isReady();
    }
}
