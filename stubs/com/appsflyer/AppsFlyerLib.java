// Stand-in for the AppsFlyer SDK: it logs the events it is given.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Nothing leaves the device here, unlike the AppsFlyer SDK, which sends each event to its
        // servers.
        Log.i("AppsFlyer", "trackEvent " + eventName + " " + eventValues);
    }
}
