// Stand-in for the AppLovin SDK: one instance per sdk key. The keys in inventory.txt beside it
// have ads.
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import stubdata.Inventory;

public class AppLovinSdk {
    private static final Map<String, AppLovinSdk> instances = new HashMap<>();

    private final String sdkKey;

    private AppLovinSdk(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk(sdkKey);
            instances.put(sdkKey, sdk);
        }
        return sdk;
    }

    public boolean hasAds() {
        return Inventory.read(AppLovinSdk.class).containsKey(sdkKey);
    }
}
