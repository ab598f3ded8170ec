// Stand-in for the maio SDK. init takes a media id; the zones that inventory.txt beside it lists
// for that media have ads, and each is told so. Any other zone cannot show. Events come on the
// main looper.
package jp.maio.sdk.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import stubdata.Inventory;

public class MaioAds {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static List<String> zones = new ArrayList<>();
    private static MaioAdsListenerInterface listener;
    private static boolean testMode;

    public static void setAdTestMode(boolean adTestMode) {
        testMode = adTestMode;
    }

    public static void init(Activity activity, final String mediaId, final MaioAdsListenerInterface maioListener) {
        listener = maioListener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<String> mediaZones = Inventory.read(MaioAds.class).get(mediaId);
                zones = mediaZones == null ? new ArrayList<String>() : mediaZones;
                listener.onInitialized();
                for (String zone : zones) {
                    listener.onChangedCanShow(zone, true);
                }
            }
        });
    }

    public static boolean canShow(String zoneId) {
        return zones.contains(zoneId);
    }

    public static void show(final String zoneId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOpenAd(zoneId);
                listener.onStartedAd(zoneId);
                // The play time and duration are always 30 and never skipped, for any zone, even
                // one canShow rejects.
                listener.onFinishedAd(30, false, 30, zoneId);
                listener.onClosedAd(zoneId);
            }
        });
    }

    public static String getSdkVersion() {
        return "1.1.0";
    }
}
