// Stand-in for the AppLovin SDK: its settings.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean testAdsEnabled;
    private boolean verboseLogging;

    public void setTestAdsEnabled(boolean testAdsEnabled) {
        this.testAdsEnabled = testAdsEnabled;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}
