/*
 * Settings are mutable and start with all networks active.
 */
package jp.lorlevik.fluctsdk;

import java.util.EnumSet;
import java.util.Set;

/**
 * Local settings of a rewarded video: which ad networks may serve it, and test and debug modes.
 * By default every network is active and both modes are off.
 */
public class LorlevikRewardedVideoSettings {

    /**
     * The mediation adapters, by the class name they have in jp.lorlevik.mediation.
     */
    public enum AdNetwork {
        /**
         * Each string must equal the adapter class name exactly, because isActive compares names
         * with equals.
         */
        APP_LOVIN("LorlevikRewardedVideoAppLovin"),
        MAIO("LorlevikRewardedVideoMaio"),
        NEND("LorlevikRewardedVideoNend"),
        UNITY_ADS("LorlevikRewardedVideoUnityAds");

        private final String className;

        AdNetwork(String className) {
            this.className = className;
        }

        public String getClassName() {
            return className;
        }
    }

    /**
     * Filled with every constant, so a network is active until setActive turns it off.
     */
    private final Set<AdNetwork> activeNetworks = EnumSet.allOf(AdNetwork.class);
    private boolean testMode = false;
    private boolean debugMode = false;

    /**
     * A linear scan over at most four entries. A name that matches no constant is never active,
     * whatever the settings say.
     */
    public boolean isActive(String className) {
        for (AdNetwork network : activeNetworks) {
            if (network.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adding a network that is already active, or removing one that is not, leaves the set
     * unchanged.
     */
    public void setActive(AdNetwork network, boolean active) {
        if (active) {
            activeNetworks.add(network);
        } else {
            activeNetworks.remove(network);
        }
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
