/*
 * Records the host environment and its versions as a value that does not change. Its toString
 * gives the text that SdkUtils appends to the User-Agent.
 */
package jp.lorlevik.fluctsdk;

/**
 * What hosts the SDK: set by a bridge plugin, and sent with every request the SDK makes.
 */
public class ConfigOption {

    public enum Env {
        NATIVE,
        UNITY
    }

    private final Env env;
    private final String envVersion;
    private final String pluginVersion;

    public ConfigOption(Env env, String envVersion, String pluginVersion) {
        this.env = env;
        this.envVersion = envVersion;
        this.pluginVersion = pluginVersion;
    }

    @Override
    public String toString() {
        // The form is env/envVersion Plugin/pluginVersion. A null field prints as the text null.
        return env + "/" + envVersion + " Plugin/" + pluginVersion;
    }
}
