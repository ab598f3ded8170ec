// Stand-in for the AppLovin SDK: a listener of its ads.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
