/*
 * Reads the device's advertising id and limit-ad-tracking flag through Google Play services and
 * keeps them as an immutable pair. fetch returns null in three cases: Play services is not
 * reported available, the lookup throws, or the lookup returns no info. Callers must therefore
 * handle a missing result.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingInfo {

    private final String advertisingId;
    private final boolean limitAdTracking;

    /**
     * Package-private, so instances come from fetch or from code in this package.
     */
    AdvertisingInfo(String advertisingId, boolean limitAdTracking) {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }

    @Nullable
    public static AdvertisingInfo fetch(Context context) {
        int playServicesStatus = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS falls through to null without attempting the lookup,
        // including statuses the user could repair.
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            // AdvertisingIdClient.getAdvertisingIdInfo must be called in background thread.
            AdvertisingIdClient.Info info;
            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (info == null) {
                    return null;
                }
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                return null;
            }

            return new AdvertisingInfo(info.getId(), info.isLimitAdTrackingEnabled());
        }

        return null;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean getLimitAdTracking() {
        return limitAdTracking;
    }

}
