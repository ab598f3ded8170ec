/*
 * Holds the SDK version and the process-wide ConfigOption used in the User-Agent. Until a host
 * calls setConfigOption, it reports NATIVE with the SDK version and an empty plugin version.
 */
package jp.lorlevik.fluctsdk;

public class Lorlevik {

    private static final String VERSION = "4.5.1";

    private static ConfigOption configOption = new ConfigOption(ConfigOption.Env.NATIVE, VERSION, "");

    public static void setConfigOption(ConfigOption option) {
        configOption = option;
    }

    static ConfigOption getConfigOption() {
        return configOption;
    }

    public static String getVersion() {
        return VERSION;
    }
}
