/*
 * Forwards each log level to android.util.Log under the caller's tag. This gives the SDK one place
 * through which all its log output goes.
 */
package jp.lorlevik.fluctsdk;

import android.util.Log;

public class SdkLogger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
