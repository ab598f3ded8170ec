// Stand-in for the Unity Ads SDK: what mediates it, logged on commit.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

public class MediationMetaData {
    private String name;
    private String version;

    public MediationMetaData(Context context) {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Only logs here; Unity Ads stores this metadata for its SDK.
     */
    public void commit() {
        Log.i("UnityAds", "mediation " + name + " " + version);
    }
}
