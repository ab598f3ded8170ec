/*
 * Each show builds a fresh rectangle LorlevikAdBanner inside a dimmed, full-screen, translucent
 * Dialog, with a close button in the top end corner. The banner's callbacks turn its errors into
 * the callback's integer results and close the dialog on failure, while a finished display reports
 * SHOWN. The dialog field doubles as the showing flag: show returns early while it is set, and
 * dismiss clears it. The reported flag lets each show deliver at most one result.
 */
package jp.lorlevik.fluctsdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * A media's ad shown full screen over the current activity, in a LorlevikAdBanner of the rectangle
 * size, with a button that closes it.
 */
public class LorlevikInterstitial {

    /**
     * onReceiveAdInfo tells once per show how the ad came out: SHOWN, or the kind of failure.
     */
    public interface LorlevikInterstitialCallback {
        int SHOWN = 0;
        int INTERNAL_ERROR = -1;
        int INVALID_REQUEST = -2;
        int NETWORK_ERROR = -3;
        int NO_AD = -4;

        void onReceiveAdInfo(int result);
    }

    private final Context context;
    private final String mediaId;
    /**
     * May stay null, in which case results are dropped.
     */
    private LorlevikInterstitialCallback callback;
    private Dialog dialog;
    /**
     * Cleared at the start of every show and set by the first result reported.
     */
    private boolean reported;

    /**
     * Takes the default media id from the app's manifest.
     */
    public LorlevikInterstitial(Context context) {
        // If the manifest names no media id, the id here is null and is handed to the banner as
        // null.
        this(context, SdkUtils.getDefaultMediaId(context));
    }

    public LorlevikInterstitial(Context context, String mediaId) {
        this.context = context;
        this.mediaId = mediaId;
    }

    public void setLorlevikInterstitialCallback(LorlevikInterstitialCallback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing while the ad is showing. context must be an activity.
     */
    public void showIntersitialAd() {
        if (dialog != null) {
            return;
        }
        // Cleared so this show can report again after an earlier one already did.
        reported = false;
        LorlevikAdBanner banner = new LorlevikAdBanner(context);
        banner.getViewSettings().setMediaId(mediaId);
        banner.getViewSettings().setSizeType(LorlevikAdBanner.SizeType.RECTANGLE);
        banner.getViewSettings().setUseExpanding(false);
        banner.setCallbacks(new LorlevikAdBanner.Callbacks() {
            @Override
            public void onError(LorlevikAdBanner.Error error) {
                // NoAd, NetworkError and InvalidRequest each get their own result. Any other error
                // type becomes INTERNAL_ERROR.
                switch (error.getType()) {
                case NoAd:
                    report(LorlevikInterstitialCallback.NO_AD);
                    break;
                case NetworkError:
                    report(LorlevikInterstitialCallback.NETWORK_ERROR);
                    break;
                case InvalidRequest:
                    report(LorlevikInterstitialCallback.INVALID_REQUEST);
                    break;
                default:
                    report(LorlevikInterstitialCallback.INTERNAL_ERROR);
                }
                // An error that comes after SHOWN still closes the dialog, but report drops its
                // result because one was already given.
                dismissIntersitialAd();
            }

            @Override
            public void onDisplayDone() {
                report(LorlevikInterstitialCallback.SHOWN);
            }

            // Taps produce no result; the interstitial reports only how the ad loaded.
            @Override
            public void onTapped() {
            }
        });

        FrameLayout layout = new FrameLayout(context);
        // 0xCC alpha is about 80 percent opaque black behind the banner.
        layout.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        layout.addView(banner, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Button close = new Button(context);
        close.setText(R.string.interstitial_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissIntersitialAd();
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        // The translucent theme lets the dimmed layout show the activity underneath it.
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(layout);
        dialog.show();
    }

    public void dismissIntersitialAd() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field lets the next show build a new dialog. The close button and the
            // error path both come through here.
            dialog = null;
        }
    }

    private void report(int result) {
        // Only the first call after a show reaches the callback. Later calls are ignored even if
        // their result differs.
        if (!reported && callback != null) {
            reported = true;
            callback.onReceiveAdInfo(result);
        }
    }
}
