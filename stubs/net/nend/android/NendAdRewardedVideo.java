// Stand-in for the nend SDK's rewarded video. A load fills when inventory.txt beside it lists the
// spot id and answers 204 otherwise; a show plays the video to its end. Events come on the main
// looper.
package net.nend.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import stubdata.Inventory;

public class NendAdRewardedVideo extends NendAdVideo {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int spotId;
    private NendAdRewardedListener listener;
    private NendAdUserFeature userFeature;
    private boolean loaded;

    /**
     * The context and api key are ignored here, so any key can load.
     */
    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
        this.spotId = spotId;
    }

    public void setAdListener(NendAdRewardedListener listener) {
        this.listener = listener;
    }

    public void setUserFeature(NendAdUserFeature userFeature) {
        this.userFeature = userFeature;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Inventory.read(NendAdRewardedVideo.class).containsKey(String.valueOf(spotId))) {
                    loaded = true;
                    listener.onLoaded(NendAdRewardedVideo.this);
                } else {
                    listener.onFailedToLoad(NendAdRewardedVideo.this, 204);
                }
            }
        });
    }

    public void showAd(Activity activity) {
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onShown(NendAdRewardedVideo.this);
                listener.onStarted(NendAdRewardedVideo.this);
                listener.onCompleted(NendAdRewardedVideo.this);
                // The reward is fixed here; in the nend SDK it comes from the spot's settings.
                listener.onRewarded(NendAdRewardedVideo.this, new NendAdRewardItem("coin", 10));
                listener.onClosed(NendAdRewardedVideo.this);
            }
        });
    }
}
