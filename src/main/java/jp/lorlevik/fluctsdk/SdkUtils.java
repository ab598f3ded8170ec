/*
 * Gathers the lookups that the SDK's requests and views read: server URLs, User-Agent, app
 * version, carrier codes, connectivity, session count and the manifest media id. When a system
 * service or package entry is missing, each lookup falls back to an empty string, null or offline
 * instead of throwing. The only state is a per-process flag that makes the stored session count
 * rise once per process.
 */
package jp.lorlevik.fluctsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class SdkUtils {

    /**
     * The ad server's base address for every SDK URL. The system property lorlevik.adserver
     * points it elsewhere, at a local server for instance.
     */
    public static String getAdServerUrl(String path) {
        // The property is read on every call, so setting it affects requests built after that
        // point.
        return System.getProperty("lorlevik.adserver", "https://sh.adingo.jp") + path;
    }

    public static String getUserAgent() {
        // With the default option this yields LorlevikSDK/4.5.1 (Android release; model)
        // NATIVE/4.5.1 Plugin/ followed by an empty plugin version.
        return "LorlevikSDK/" + Lorlevik.getVersion() + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ") " + Lorlevik.getConfigOption();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string rather than null when the package cannot be found.
            return "";
        }
    }

    public static String getMcc(Context context) {
        String operator = getNetworkOperator(context);
        // The first three digits of the operator code; for example, 12345 gives 123. A shorter
        // code gives an empty string.
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public static String getMnc(Context context) {
        String operator = getNetworkOperator(context);
        // Everything after the third digit; 12345 gives 45. A code of exactly three digits gives
        // an empty string.
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    private static String getNetworkOperator(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getNetworkOperator();
        // A missing telephony service or a null operator both become an empty string, so the
        // substring callers never see null.
        return operator == null ? "" : operator;
    }

    /**
     * "0" offline, "1" Wi-Fi, "2" mobile, "3" any other network.
     */
    public static String getNetworkStatus(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is not connected counts as offline.
        if (info == null || !info.isConnected()) {
            return "0";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "1";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "2";
        }
        return "3";
    }

    /**
     * Static, so the count rises only on the first call in each process.
     */
    private static boolean sessionCounted = false;

    /**
     * How many processes of this app have asked for ads, this one included.
     */
    public static synchronized String getAppSessionCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("lorlevik_sdk", Context.MODE_PRIVATE);
        int count = preferences.getInt("session_count", 0);
        if (!sessionCounted) {
            sessionCounted = true;
            // On the first call a stored 4 becomes 5 and is saved. Later calls in the same process
            // read back 5 and return it unchanged.
            count++;
            // apply writes to disk in the background, but the new value is readable from the
            // preferences at once.
            preferences.edit().putInt("session_count", count).apply();
        }
        return String.valueOf(count);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The media id the app's manifest names in the meta-data jp.lorlevik.fluctsdk.MediaId, or null.
     */
    public static String getDefaultMediaId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Returns null when the manifest has no meta-data at all, or has no entry under that
            // name.
            return metaData == null ? null : metaData.getString("jp.lorlevik.fluctsdk.MediaId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isUnsupportedSdkVersion() {
        // True below API 19, KitKat.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }
}
