// Stand-in for the Lebian SDK, which loads the rest of a small package: it logs the call.
package com.excelliance.lebian;

import android.app.Activity;
import android.util.Log;

public class LebianSdk {
    public static void twiceLoad(Activity activity) {
        Log.i("LebianSdk", "twiceLoad " + activity.getClass().getSimpleName());
    }
}
