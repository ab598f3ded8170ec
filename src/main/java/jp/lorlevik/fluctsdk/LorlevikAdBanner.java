/*
 * Shows server-configured banner ads in a RelativeLayout that holds two WebViews, which take turns
 * as foreground and background. On attach it starts a worker HandlerThread and a main-thread
 * Handler. It then builds the WebViews on the main thread and takes an ad response from the
 * AdManager cache, or queues a ConfigLoader on the worker. The ad HTML is loaded with its viewport
 * rewritten to the configured size. Rotation runs as delayed worker tasks: each cycle may preload
 * the next ad into the background view, then animates or flips the two views and reschedules
 * itself. Window visibility starts and stops rotation, and detach tears down animations, handlers
 * and WebViews. Events for Callbacks are delivered through postToMain, so they are dropped once
 * the handlers are released.
 */
package jp.lorlevik.fluctsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * バナー広告を表示するためのViewクラスです。<br>
 * <br>
 * レイアウトに配置することで、配信対象の広告を表示します。<br>
 * <br>
 * Viewを配置すると、すぐに広告の取得が始まります。
 * 広告の取得はバッググラウンドのスレッドで処理され、取得が完了すると画面に表示されます。<br>
 * <br>
 * LorlevikAdBannerは、広告を巡回表示する機能を持ちます。<br>
 * 表示された広告の内容に設定された時間が経過した後、新しい広告を取得し画面上のバナーと差し替えます。<br>
 * 差し替えの際に広告はアニメーションによる切り替えが行われます。(設定されている場合)<br>
 * <br>
 * Windowが表示された場合は一定時間ごとの表示の処理を開始し、
 * 画面から隠れてしまった場合はバナーの表示処理を停止します。<br>
 * <br>
 * LorlevikAdBannerがWindowからデタッチされると、広告の取得・表示を停止します。<br>
 * <br>
 * LorlevikAdBannerは、2つのWebView間を切り替える処理を行っています。<br>
 */
public class LorlevikAdBanner extends RelativeLayout {

    private static final String logTag = LorlevikAdBanner.class.getSimpleName();

    /**
     * バナー(受注広告)サイズ
     */
    public final static int BANNER_WIDTH = 320;
    /**
     * バナー(受注広告)サイズ
     */
    public final static int BANNER_HEIGHT = 50;

    /**
     * ビッグバナー(受注広告)サイズ
     */
    public final static int BIG_BANNER_WIDTH = 320;
    /**
     * ビッグバナー(受注広告)サイズ
     */
    public final static int BIG_BANNER_HEIGHT = 100;

    /**
     * レクタングル(受注広告)サイズ
     */
    public final static int RECTANGLE_WIDTH = 300;
    /**
     * レクタングル(受注広告)サイズ
     */
    public final static int RECTANGLE_HEIGHT = 250;

    /**
     * バナーにエラーが発生した際に引数で渡されるエラークラスです。
     * {@link LorlevikAdBanner#setCallbacks(Callbacks)}で設定した{@link Callbacks#onError(Error)}で通知されます。<br>
     * <br>
     * エラーは下記の4つの種類に別れています。
     * <p>
     * <table border="1" >
     * <tr><th scope="col">エラータイプ</th><th scope="col">説明</th></tr>
     * <tr><th align = "left">{@link LorlevikAdBanner.ErrorType#InternalError InternalError}</th>
     * <td>SDKの内部で発生するエラーです。下記の3つ以外の要因です。<br>
     * 原因と思われる内容がエラーに含まれています。</td>
     * <tr><th align = "left">{@link LorlevikAdBanner.ErrorType#InvalidRequest InvalidRequest}</th>
     * <td>MediaIdが存在しない場合など、広告の取得がリクエスト開始以前に失敗した場合です。<br>
     * LorlevikAdBanner に設定されたMediaIdは有効ですか？</td>
     * <tr><th align = "left">{@link LorlevikAdBanner.ErrorType#NetworkError NetworkError}</th>
     * <td>なんらかのネットワークエラーが、広告の取得処理の最中や、
     * 画面上の広告の表示動作に発生した場合です。<br>
     * ネットワークへの接続状態はいかがですか？</td>
     * <tr><th align = "left">{@link LorlevikAdBanner.ErrorType#NoAd NoAd}</th>
     * <td>広告が存在しない場合です。</td>
     * </table>
     */
    public class Error {

        private ErrorType type;
        private String description;

        Error(ErrorType errorType, String description) {
            this.type = errorType;
            setDescription(description);
        }

        /**
         * Maps a ConfigLoader failure to the public type: NetworkError stays NetworkError,
         * MediaIdError becomes InvalidRequest, NoAd stays NoAd, and every other load error becomes
         * InternalError.
         */
        Error(ConfigLoader.LoadError error, String description) {
            switch (error) {
            case NetworkError:
                this.type = ErrorType.NetworkError;
                break;
            case MediaIdError:
                this.type = ErrorType.InvalidRequest;
                break;
            case NoAd:
                this.type = ErrorType.NoAd;
                break;
            default:
                this.type = ErrorType.InternalError;
            }
            setDescription(description);
        }

        /**
         * A null description is stored as an empty string, so getDescription never returns null
         * and toString never prints "null".
         */
        void setDescription(String description) {
            if(description == null) {
                this.description = "";
            } else {
                this.description = description;
            }
        }

        public String getDescription() {
            return description;
        }

        public ErrorType getType() {
            return type;
        }

        @Override
        public String toString() {
            // Produces two lines, the type name and then the description, for example "NoAd"
            // followed by the localized no-ad text.
            return type.toString() + "\n" + description;
        }
    }

    /**
     * エラーの列挙型です。SDKから報告されるエラーの種類を示します。
     * 内容については{@link Error Error}クラスの説明を参照してください。<br>
     */
    public enum ErrorType {
        /**
         * SDKの内部で発生するエラーです。下記の3つ以外の要因です。<br>
         * 原因と思われる内容がエラーの説明に含まれています。
         */
        InternalError(-1),
        /**
         * MediaIdが存在しない場合など、広告の取得がリクエスト開始以前に失敗した場合です。<br>
         * LorlevikAdBanner に設定されたMediaIdは有効ですか？
         */
        InvalidRequest(-2),
        /**
         * なんらかのネットワークエラーが、広告の取得処理の最中や、画面上の広告の表示動作に発生した場合です。<br>
         * ネットワークへの接続状態はいかがですか？
         */
        NetworkError(-3),
        /**
         * 広告が存在しない場合です。
         */
        NoAd(-4);

        private final int code;

        ErrorType(int code) { this.code = code; }

    }

    /**
     * 画面に広告を表示するViewのサイズを示します。
     */
    public enum SizeType {
        /**
         * バナー 320x50
         */
        BANNER(0, BANNER_WIDTH, BANNER_HEIGHT),
        /**
         * レクタングル 300x250
         */
        RECTANGLE(1, RECTANGLE_WIDTH, RECTANGLE_HEIGHT),
        /**
         * ビッグバナー 320x100
         */
        BIG_BANNER(2, BIG_BANNER_WIDTH, BIG_BANNER_HEIGHT),
        /**
         * 自由形式
         */
        FREE_FORM(3, 0, 0);

        /**
         * type is the integer read from the lorlevikSizeType XML attribute and resolved through
         * fromType; width and height are in dp, and FREE_FORM carries 0x0 because Settings
         * substitutes the custom size for it.
         */
        private final int type;
        private final int width;
        private final int height;

        SizeType(int type, int width, int height) { this.type = type; this.width = width; this.height = height;}

        /**
         * Linear search over the four constants; an unknown value such as 7 falls back to BANNER
         * instead of failing.
         */
        static LorlevikAdBanner.SizeType fromType(int type) {
            LorlevikAdBanner.SizeType[] allTypes = LorlevikAdBanner.SizeType.values();
            for (LorlevikAdBanner.SizeType sizeType : allTypes) {
                if (sizeType.getType() == type) {
                    return sizeType;
                }
            }
            return BANNER;
        }

        int getType() { return type; }

        int getWidth() { return width; }

        int getHeight() { return height; }

    }

    /**
     * バナーの表示状態の変化（表示完了・エラー・タップ）を通知するコールバックメソッドです。<br>
     */
    public interface Callbacks {
        /**
         * エラーが発生した事を示します。<br>
         *
         * @param error エラー内容を含むエラークラス
         */
        void onError(Error error);

        /**
         * 広告の表示が完了した事を示します。<br>
         */
        void onDisplayDone();

        /**
         * バナーが押された事を示します。<br>
         */
        void onTapped();
    }

    /**
     * バナーの設定を管理するクラスです。
     */
    public class Settings {

        /**
         * mediaId is null until readAttributes or setMediaId fills it; tryLoadCachedAd falls back
         * to the default media id when it is empty.
         */
        private String mediaId;
        private boolean useExpanding;
        private SizeType sizeType;
        private int customWidth;
        private int customHeight;

        private Callbacks callbacks;

        /**
         * Pixel sizes computed by updateExpandedSize; they stay 0 until that runs, and they are
         * used only when useExpanding is true.
         */
        private int expandedWidth;
        private int expandedHeight;

        Settings() {
            this.mediaId = null;
            this.useExpanding = true;
            this.sizeType = SizeType.BANNER;
            this.customWidth = 0;
            this.customHeight = 0;

            this.callbacks = null;

            expandedWidth = 0;
            expandedHeight = 0;
        }

        /**
         * mediaIdを取得します。<br>
         * @return mediaId
         */
        public String getMediaId() {
            return mediaId;
        }

        public void setMediaId(String mediaId) {
            this.mediaId = mediaId;
        }

        /**
         * 初期値はtrueです。<br>
         */
        public boolean getUseExpanding() {
            return useExpanding;
        }

        /**
         * Only an actual change triggers requestLayout on the enclosing banner, so setting the
         * same value twice causes no relayout.
         */
        public void setUseExpanding(boolean useExpanding) {
            if(this.useExpanding != useExpanding) {
                this.useExpanding = useExpanding;
                requestLayout();
            }
        }

        /**
         * 取得するバナー広告のサイズを取得します。<br>
         * @return {@link LorlevikAdBanner.SizeType SizeType}
         */
        public SizeType getSizeType() {
            return sizeType;
        }

        public void setSizeType(SizeType sizeType) {
            this.sizeType = sizeType;
        }

        /**
         * {@link SizeType#FREE_FORM FREE_FORM}指定時に取得する広告の幅を設定します。
         * @param width Density Pixel単位の幅
         */
        public void setCustomDPWidth(int width) {
            // Zero or negative widths are ignored, so for example setCustomDPWidth(0) keeps the
            // earlier width, which starts at 0.
            if(width > 0) {
                this.customWidth = width;
            }
        }

        /**
         * {@link SizeType#FREE_FORM FREE_FORM}指定時に取得する広告の高さを設定します。
         * @param height Density Pixel単位の高さ
         */
        public void setCustomDPHeight(int height) {
            // Same rule as the width: non-positive heights leave the previous value in place.
            if(height > 0) {
                this.customHeight = height;
            }
        }

        Callbacks getCallbacks() {
            return callbacks;
        }

        void setCallbacks(Callbacks callbacks) {
            this.callbacks = callbacks;
        }

        boolean hasCallbacks() {
            return callbacks != null;
        }

        void setExpandedWidth(int expandedWidth) {
            this.expandedWidth = expandedWidth;
        }

        void setExpandedHeight(int expandedHeight) {
            this.expandedHeight = expandedHeight;
        }

        /**
         * Width in dp, used for the viewport rewrite and as the base of the pixel conversion;
         * FREE_FORM returns the custom width, while for example BANNER returns 320.
         */
        int getSizeWidth() {
            return LorlevikAdBanner.SizeType.FREE_FORM == sizeType
                    ? customWidth
                    : sizeType.getWidth();
        }

        int getSizeHeight() {
            return LorlevikAdBanner.SizeType.FREE_FORM == sizeType
                    ? customHeight
                    : sizeType.getHeight();
        }

        /**
         * Converts dp to pixels and truncates, for example 320 dp at density 2.625 gives 840 px.
         */
        int getPixelWidth() {
            float density = getResources().getDisplayMetrics().density;
            return (int)(getSizeWidth() * density);
        }

        int getPixelHeight() {
            float density = getResources().getDisplayMetrics().density;
            return (int)(getSizeHeight() * density);
        }

        /**
         * Size given to each WebView: the expanded pixel size when expanding is on, otherwise the
         * fixed pixel size. It is 0 with expanding on until updateExpandedSize has run, which is
         * why startLoading calls that first.
         */
        int getLayoutWidth() {
            return useExpanding ? expandedWidth : getPixelWidth();
        }

        int getLayoutHeight() {
            return useExpanding ? expandedHeight : getPixelHeight();
        }
    }
    /**
     * One Settings instance lives as long as the banner; getViewSettings hands it out directly, so
     * callers change this banner's state through it.
     */
    private final LorlevikAdBanner.Settings settings = new LorlevikAdBanner.Settings();

    /**
     * Filled from the AdManager cache in tryLoadCachedAd or in the ConfigLoader onStart callback;
     * while it is null, loadAdInto and scheduleRotation do nothing.
     */
    private AdResponse adResponse;

    /**
     * The worker thread runs ConfigLoader, the rotation tasks and background loads; it is created
     * by initHandlers and quit by releaseHandlers.
     */
    private HandlerThread handlerThread;
    private Handler workerHandler;
    private Handler mainHandler;
    /**
     * swapTask and backgroundLoadTask are created once and reposted each cycle, so removeCallbacks
     * can find and cancel them by identity.
     */
    private Runnable swapTask;
    private Runnable backgroundLoadTask;

    /**
     * Holds two WebViews sharing one holder layout; it is null before createWebViews and after
     * destroyWebViews, and several posted tasks test it for null to detect that the banner was
     * released.
     */
    private AdWebView[] webViews;
    /**
     * Position in the response's transition list; startTransition advances it and wraps it to 0,
     * and prepareTransition reads the transition at this position.
     */
    private int adIndex;
    /**
     * Never reset, so only the first onDisplayed from either WebView is reported for the lifetime
     * of this banner instance.
     */
    private boolean displayed;
    /**
     * Selects the foreground slot: true means index 1 is foreground and index 0 is background.
     */
    private boolean swapped;
    private TranslateAnimation foregroundAnimation;
    private TranslateAnimation backgroundAnimation;
    /**
     * True when the swap task must load the next ad itself right before switching; false when
     * backgroundLoadTask has already loaded it earlier in the cycle.
     */
    private boolean loadImmediately;
    /**
     * Last known network state, seeded in the constructor and updated by onOnlineChanged;
     * loadAdInto does nothing while it is false.
     */
    private boolean online;
    /**
     * The WebView's default user agent, captured once, so each load appends the response suffix to
     * this base and suffixes do not pile up.
     */
    private String userAgent;
    /**
     * Accumulators that findWidthParent fills and getValidateWebViewWidth subtracts; they are
     * reset at the start of each width lookup.
     */
    private int horizontalPadding;
    private int horizontalMargin;

    public LorlevikAdBanner(Context context) {
        this(context, null);
    }

    public LorlevikAdBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LorlevikAdBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Network state is read before anything else, so loadAdInto sees a real value even if
        // onOnlineChanged never fires.
        initNetworkState();

        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.LorlevikAdBanner, defStyleAttr, 0);
        // readAttributes tolerates a null TypedArray, and the array is recycled right after
        // reading because no attribute is read later.
        readAttributes(typedArray);
        if(typedArray != null) {
            typedArray.recycle();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LorlevikAdBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initNetworkState();

        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.LorlevikAdBanner, defStyleAttr, defStyleRes);
        readAttributes(typedArray);
        if(typedArray != null) {
            typedArray.recycle();
        }
    }

    private void initNetworkState() {
        online = SdkUtils.isNetworkAvailable(getContext());
    }

    /**
     * このVeiwで発生するイベントのコールバックを設定します。<br>
     * エラーの受信や、画面上の広告表示の完了や、広告バナーのタップなどのイベントがある場合、コールバックを用いて通知します。<br>
     *
     * @param callbacks
     */
    public void setCallbacks(Callbacks callbacks) {
        // Stored in settings and read when each posted event runs, so events already queued are
        // delivered to whichever callbacks are set at that moment, and are dropped if none are
        // set.
        settings.setCallbacks(callbacks);
    }

    /**
     * prepareConfigのリクエストが完了したか通知を受け取るためのコールバックインタフェースです。<br>
     */
    public interface LoadCallbacks {
        void onLoaded();
        void onError(Error error);
    }

    /**
     * アプリケーションの起動時にApplicationまたはActivityの任意の場所でこのメソッドを呼び出してください。
     * 広告の読み込みのために必要なSDKの設定の事前取得を行います。このステップは省略できます。
     * この処理で事前に設定ファイルをキャッシュ保存することで、LorlevikAdBannerを配置した際の広告表示が
     * よりすばやく行われます。<br>
     * @param context
     * @param mediaId 広告のレスポンスを受け取るために登録されたメディアID
     */
    public static void prepareConfig(final Context context, String mediaId) {
        LorlevikAdBanner.prepareConfig(context, mediaId, null);
    }

    /**
     * アプリケーションの起動時にApplicationまたはActivityの任意の場所でこのメソッドを呼び出してください。
     * 広告の読み込みのために必要なSDKの設定の事前取得を行います。このステップは省略できます。
     * この処理で事前に設定ファイルをキャッシュ保存することで、LorlevikAdBannerを配置した際の広告表示が
     * よりすばやく行われます。<br>
     * このAPIは指定したmediaIdで有効なレスポンスが返ってきたか判定することができます。<br>
     * @param context
     * @param mediaId 広告のレスポンスを受け取るために登録されたメディアID
     * @param callback コンフィグ取得の結果を通知するコールバック(nullの場合は通知しません)
     */
    public static void prepareConfig(final Context context, String mediaId, final LoadCallbacks callback) {
        // An empty or null media id falls back to the default media id from SdkUtils.
        if(TextUtils.isEmpty(mediaId)) {
            mediaId = SdkUtils.getDefaultMediaId(context);
        }
        // No banner handlers exist in this static path, so the loader is started with start()
        // instead of being posted to a worker handler as requestAdConfig does.
        ConfigLoader loader = new ConfigLoader(context, mediaId, 1,
                new ConfigLoader.LoadListener() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onLoaded() {
                        if(callback != null) {
                            callback.onLoaded();
                        }
                    }

                    @Override
                    public void onError(ConfigLoader.LoadError error, String message) {
                        if(callback != null) {
                            Error e = LorlevikAdBanner.createError(context, error, message);
                            callback.onError(e);
                        }
                    }
                });
        loader.start();
    }

    /**
     * The same listener logic is attached to both WebViews, so display, tap, network and error
     * events from either view reach the same banner state.
     */
    private void setLorlevikWebViewCallback(AdWebView webView) {
        webView.setListener(new AdWebView.AdWebViewListener() {

            @Override
            public void onDisplayed() {
                if(!displayed) {
                    displayed = true;
                    notifyDisplayDone();
                }
            }

            @Override
            public void onTapped() {
                notifyTapped();
            }

            @Override
            public void onOnlineChanged(boolean isOnline) {
                // Acts only when the state really changes. Coming online retries loading exactly
                // as startLoading does. Going offline stops the rotation timers but leaves the
                // current ad on screen.
                if(online != isOnline) {
                    online = isOnline;
                    if(isOnline) {
                        // A false result has already either reported an error or queued
                        // requestAdConfig, which loads the foreground view itself if it finds a
                        // response.
                        if(tryLoadCachedAd()) {
                            getForegroundWebView().setVisibility(VISIBLE);
                            loadAdInto(getForegroundWebView(), true);
                        }
                    } else {
                        cancelRotation();
                    }
                }
            }

            @Override
            public void onError(WebView view, int code, String description, String failingUrl) {
                // WebView load failures are reported as NetworkError, carrying the WebView's
                // description text.
                Error error = new Error(ErrorType.NetworkError, description);
                notifyError(error);
            }

            @Override
            public void onNoAd() {
                Error error = new Error(ErrorType.NoAd, getContext().getString(R.string.error_noad_description));
                notifyError(error);
            }
        });
    }
    /**
     * Posts to the main thread because WebView events may arrive from other threads, and host
     * callbacks are expected on the UI thread.
     */
    private void notifyDisplayDone() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if(settings.hasCallbacks()) {
                    settings.getCallbacks().onDisplayDone();
                }
            }
        });
    }
    private void notifyTapped() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if(settings.hasCallbacks()) {
                    settings.getCallbacks().onTapped();
                }
            }
        });
    }
    /**
     * If mainHandler is null, before initHandlers or after releaseHandlers, the error is silently
     * dropped by postToMain.
     */
    private void notifyError(final Error error) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if(settings.hasCallbacks()) {
                    settings.getCallbacks().onError(error);
                }
            }
        });
    }

    private boolean hasWebViews() {
        return webViews != null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebViews() {
        // Runs only when no WebViews exist, so repeated calls do nothing. Each WebView is sized
        // from getLayoutWidth and getLayoutHeight at this moment, and later size changes do not
        // resize them.
        if(!hasWebViews()) {
            RelativeLayout holder = new RelativeLayout(getContext());
            // The holder wraps its content and is centered, so a WebView smaller than the banner
            // sits in the middle of it.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            addView(holder, params);

            webViews = new AdWebView[2];
            for (int i = 0; webViews.length > i; i++) {
                AdWebView webView = createWebView();

                RelativeLayout.LayoutParams frame = new RelativeLayout.LayoutParams(
                        settings.getLayoutWidth(), settings.getLayoutHeight());
                holder.addView(webView, frame);
                webViews[i] = webView;
            }
            // Slot 1 becomes the first foreground; it is the later-added child, which
            // RelativeLayout draws on top.
            swapped = true;
        }
    }

    /**
     * Builds one ad WebView. It starts INVISIBLE and is shown only when an ad is loaded into it or
     * it is swapped to the front.
     */
    private AdWebView createWebView() {

        AdWebView webView = AdWebView.create(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVisibility(INVISIBLE);
        webView.setLayerType(LAYER_TYPE_SOFTWARE, null);
        webView.setAdSize(settings.getLayoutWidth(), settings.getLayoutHeight());

        // WebSettings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Mixed content mode is only settable on API 21 and above, so older devices keep the
        // WebView default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.applySettings(getContext(), webSettings);
        // Captured from the first WebView only, before any suffix is applied, so it stays the
        // unmodified default string.
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = webSettings.getUserAgentString();
        }

        setLorlevikWebViewCallback(webView);

        // Each WebView gets its own client, bound back to that view.
        AdWebViewClient webClient = new AdWebViewClient();
        webClient.setWebView(webView);

        webView.setWebViewClient(webClient);
        return webView;
    }

    private void destroyWebViews() {
        if(webViews != null) {
            // Both WebViews share one holder. Each pass stops the view's animation, detaches it
            // from the holder, detaches the holder from the banner, then destroys the WebView. The
            // array is nulled afterwards, which makes posted tasks that check webViews skip their
            // work.
            for (int i = webViews.length - 1; i >= 0; i--) {
                webViews[i].clearAnimation();
                ViewGroup holder = (ViewGroup) webViews[i].getParent();
                holder.removeView(webViews[i]);
                removeView(holder);
                webViews[i].destroy();
                webViews[i] = null;
            }
            webViews = null;
        }
    }

    /**
     * Each piece is created only if missing, so repeated attaches reuse them. After
     * releaseHandlers nulls all three, the next attach starts a fresh thread.
     */
    private void initHandlers() {
        if(handlerThread == null) {
            handlerThread = new HandlerThread(getClass().getSimpleName());
            handlerThread.start();
        }
        if(workerHandler == null) {
            workerHandler = new Handler(handlerThread.getLooper());
        }
        if(mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Posts are dropped when mainHandler is null, which is how callbacks and UI work stop after
     * release.
     */
    private void postToMain(Runnable task) {
        if(mainHandler != null) {
            mainHandler.post(task);
        }
    }

    /**
     * Same null guard for the worker: after releaseHandlers, rotation and config tasks are no
     * longer queued.
     */
    private void postToWorker(Runnable task) {
        if(workerHandler != null) {
            workerHandler.post(task);
        }
    }

    private void postToWorkerDelayed(Runnable task, long millis) {
        if(workerHandler != null) {
            workerHandler.postDelayed(task, millis);
        }
    }

    /**
     * mainHandler is only nulled, so messages already in the main queue still run, which is why
     * those tasks check for released state. Worker messages are removed and the thread is quit.
     */
    private void releaseHandlers() {

        mainHandler = null;

        if(workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler = null;
        }

        if(handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Returns true only when a cached response was found. An empty media id reports InvalidRequest
     * and offline reports NetworkError, both returning false. A cache miss queues requestAdConfig
     * and also returns false, without reporting an error.
     */
    private boolean tryLoadCachedAd() {
        boolean result = true;
        String mediaId = settings.getMediaId();
        if(TextUtils.isEmpty(mediaId)) {
            mediaId = SdkUtils.getDefaultMediaId(getContext());
        }
        if(TextUtils.isEmpty(mediaId)) {
            notifyError(newError(ConfigLoader.LoadError.MediaIdError, "Not found valid media Id."));
            result = false;
        } else if (!SdkUtils.isNetworkAvailable(getContext())) {
            notifyError(newError(ConfigLoader.LoadError.NetworkError, "Network is offline."));
            result = false;
        } else {
            adResponse = AdManager.getInstance().getAdResponse(mediaId);
            if(adResponse == null) {
                requestAdConfig(mediaId);
                result = false;
            }
        }
        return result;
    }

    /**
     * The ConfigLoader is posted to the worker as a Runnable. In onStart the cache is checked
     * again; if a response is present, the foreground view is shown and loaded on the main thread,
     * which also starts rotation. onLoaded does nothing here.
     */
    private void requestAdConfig(final String mediaId) {
        postToWorker(new ConfigLoader(getContext(), mediaId,
                2,
                new ConfigLoader.LoadListener() {
                    @Override
                    public void onStart() {
                        adResponse = AdManager.getInstance().getAdResponse(mediaId);
                        if(adResponse != null) {
                            postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    getForegroundWebView().setVisibility(VISIBLE);
                                    loadAdInto(getForegroundWebView(), true);
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoaded() {}

                    @Override
                    public void onError(ConfigLoader.LoadError error, String message) {
                        // Load failures are converted with createError and delivered through the
                        // banner's callbacks on the main thread.
                        Error e = createError(getContext(), error, message);
                        notifyError(e);
                    }
                }));
    }

    private void readAttributes(TypedArray typedArray) {
        if (typedArray != null) {
            String mediaId = typedArray.getString(R.styleable.LorlevikAdBanner_lorlevikMediaId);
            // In edit mode an empty string is used instead of the SdkUtils default, and the
            // preview shows that string after the slash.
            if (TextUtils.isEmpty(mediaId)) {
                if(isInEditMode()) {
                    mediaId = "";
                } else {
                    mediaId = SdkUtils.getDefaultMediaId(getContext());
                }
            }
            settings.setMediaId(mediaId);

            boolean useExpanding = typedArray.getBoolean(R.styleable.LorlevikAdBanner_lorlevikUseExpanding, true);
            settings.setUseExpanding(useExpanding);

            // Unknown or missing values resolve to BANNER through fromType.
            int sizeType = typedArray.getInteger(R.styleable.LorlevikAdBanner_lorlevikSizeType, LorlevikAdBanner.SizeType.BANNER.getType());
            settings.setSizeType(SizeType.fromType(sizeType));

            float density = getResources().getDisplayMetrics().density;

            // getDimension returns pixels, so values are divided by density; for example 640 px at
            // density 2 becomes 320 dp. A missing attribute gives 0, which the setter ignores.
            float width = typedArray.getDimension(R.styleable.LorlevikAdBanner_lorlevikCustomWidth, 0);
            if (width > 0) {
                width /= density; // Convert from Pixel-value to Density-Pixel, the value in attr.xml is Pixel-value
            }
            settings.setCustomDPWidth((int)width);

            float height = typedArray.getDimension(R.styleable.LorlevikAdBanner_lorlevikCustomHeight, 0);
            if (height > 0) {
                height /= density; // Convert from Pixel-value to Density-Pixel, the value in attr.xml is Pixel-value
            }
            settings.setCustomDPHeight((int)height);
        }
    }

    /**
     * Replaces all children with a centered label showing the class, media id and size type, sized
     * to the fixed pixel size, so FREE_FORM shows the custom size.
     */
    private void showEditModePreview(Context context) {
        removeAllViewsInLayout();
        TextView textView = new TextView(context);
        textView.setText(getClass().getSimpleName() + "\n" + settings.getMediaId() + "/" + settings.getSizeType().toString());
        textView.setGravity(Gravity.CENTER);
        textView.setAllCaps(false);

        int width = settings.getPixelWidth();
        int height = settings.getPixelHeight();
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(width, height);
        textViewParams.addRule(CENTER_IN_PARENT);

        addView(textView, textViewParams);
    }

    /**
     * バナーの状態を示す設定値が入ったインスタンスを取得します。<br>
     * 設定値には、リスンするイベントや、選択された広告サイズなどが入っています。
     * @return Settings インスタンス
     */
    public LorlevikAdBanner.Settings getViewSettings() {
        return settings;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Skipped on unsupported SDKs and in edit mode. scheduleRotation is also a no-op until
        // both a response and the worker handler exist, so early visibility changes are harmless.
        if(!SdkUtils.isUnsupportedSdkVersion() && !isInEditMode()) {
            if(visibility == View.VISIBLE) {
                scheduleRotation();
            } else {
                cancelRotation();
            }
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On an unsupported SDK, handlers are created only so that the InternalError can be posted
        // to the main thread; nothing is loaded.
        if(SdkUtils.isUnsupportedSdkVersion()) {
            initHandlers();
            notifyError(new Error(ErrorType.InternalError, getContext().getString(R.string.error_unsupport_sdkversion)));
        } else {
            if(isInEditMode()) {
                showEditModePreview(getContext());
            } else {
                loadOnAttach();
            }
        }
    }

    /**
     * Overridable hook between attach and loading; the default starts loading at once.
     */
    protected void loadOnAttach() {
        startLoading();
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(isInEditMode()) {
            removeAllViewsInLayout();
        } else {
            onDetachCleanup();
        }
    }

    /**
     * Overridable hook for detach; the default releases animations, handlers and WebViews.
     */
    protected void onDetachCleanup() {
        releaseAll();
    }

    protected void updateExpandedSize() {

        // Does nothing unless expanding is on. The width comes from the banner's own width, or
        // from an ancestor when that is 0, capped at the screen's short side. The height comes
        // from the banner's height, or is scaled from the width.
        if(settings.getUseExpanding()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int calcWidth = calcWidth(metrics.widthPixels, metrics.heightPixels, getWidth());
            settings.setExpandedWidth(calcWidth);

            int calcHeight = calcHeight(getHeight(), calcWidth);
            settings.setExpandedHeight(calcHeight);
        }
    }

    /**
     * Example: a 1080x1920 screen gives a cap of 1080; with a parent width of 0 and an
     * ancestor-derived width of 1200, the result is 1080.
     */
    int calcWidth(int screenWidth, int screenHeight, int parentWidth) {

        int minLength = minOf(screenWidth, screenHeight);

        int newWidth = parentWidth;
        if(newWidth == 0) { // 幅が未算出
            newWidth = getValidateWebViewWidth(); // 親の幅を補助的に使用
        }
        if(newWidth > minLength) { // 画面の短辺を上限とする
            newWidth = minLength;
        }
        return newWidth;
    }

    /**
     * Example: BANNER at density 3 is 960x150 px; a new width of 1080 gives a ratio of 1.125, so
     * with a parent height of 0 the height is ceil(168.75) = 169.
     */
    int calcHeight(int parentHeight, int newWidth) {

        float ratio = (float)newWidth / settings.getPixelWidth();

        int newHeight = parentHeight;
        if(newHeight == 0) { // 高さが未算出の場合は幅の比率から算出
            newHeight = (int)Math.ceil(ratio * settings.getPixelHeight());
        }
        return newHeight;
    }

    private int minOf(int width, int height) {
        return Math.min(width, height);
    }

    /**
     * Error is an inner class that needs a banner instance, so a temporary banner is constructed
     * only to create it. The description is the load error name plus, when a message is given, a
     * newline and the message, for example "NetworkError" then "Network is offline.".
     */
    static Error createError(Context context, ConfigLoader.LoadError loadError, String message) {
        LorlevikAdBanner tempBanner = new LorlevikAdBanner(context);
        StringBuilder error = new StringBuilder();
        error.append(loadError.name());
        if(!TextUtils.isEmpty(message)) {
            error.append("\n").append(message);
        }
        return tempBanner.newError(loadError, error.toString());
    }
    Error newError(ConfigLoader.LoadError loadError, String message) {
        return new Error(loadError, message);
    }

    /**
     * Requires webViews to be non-null; swapped true selects slot 1 as foreground and slot 0 as
     * background.
     */
    AdWebView getForegroundWebView() {
        return webViews[swapped ? 1 : 0];
    }

    AdWebView getBackgroundWebView() {
        return webViews[swapped ? 0 : 1];
    }

    /**
     * Resets the accumulators, walks up to an ancestor with a settled width, and subtracts the
     * summed horizontal padding and margins of every ancestor visited on the way, including that
     * one.
     */
    private int getValidateWebViewWidth() {
        this.horizontalPadding = 0;
        this.horizontalMargin = 0;
        ViewGroup parent = findWidthParent(this);
        return parent.getWidth() - this.horizontalPadding - this.horizontalMargin;
    }

    /**
     * Climbs recursively until a parent has a positive layout width and a positive measured width,
     * and returns that parent; if none qualifies, it returns the topmost ViewGroup reached, or
     * this banner itself when there is no ViewGroup parent.
     */
    private ViewGroup findWidthParent(ViewGroup v) {
        ViewParent parent = v.getParent();
        if (parent != null && parent instanceof ViewGroup) {

            // Start and end padding are used from API 17 so RTL layouts count the right sides;
            // older APIs use left and right.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                this.horizontalPadding += ((ViewGroup)parent).getPaddingStart();
                this.horizontalPadding += ((ViewGroup)parent).getPaddingEnd();
            } else {
                this.horizontalPadding += ((ViewGroup)parent).getPaddingLeft();
                this.horizontalPadding += ((ViewGroup)parent).getPaddingRight();
            }

            ViewGroup.LayoutParams layoutParams = ((ViewGroup)parent).getLayoutParams();
            if(layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)layoutParams;
                this.horizontalMargin += params.leftMargin;
                this.horizontalMargin += params.rightMargin;
            }

            // Example: a parent 400 px wide, fixed in both layout and measure, with 16 px padding
            // on each side and no margins, stops the climb and yields 368 px.
            if (layoutParams.width > 0 && ((ViewGroup) parent).getMeasuredWidth() > 0) {
                // 幅が確定している場合は、そのViewを利用する
                v = (ViewGroup)parent;
            } else {
                v = findWidthParent((ViewGroup)parent);
            }
        }
        return v;
    }

    protected final void startLoading() {

        // Handlers are created synchronously so the posted work below and later rotation have
        // queues to run on.
        initHandlers();

        if(!hasWebViews()) {
            // WebView setup is posted to the main thread, so it runs after the attach call
            // returns. It is skipped when WebViews already exist.
            postToMain(new Runnable() {
                @Override
                public void run() {
                    updateExpandedSize();

                    createWebViews();
                    if (tryLoadCachedAd()) {
                        getForegroundWebView().setVisibility(VISIBLE);
                        loadAdInto(getForegroundWebView(), true);
                    }
                }
            });
        }
    }

    /**
     * Animations are stopped first, then worker tasks removed, then WebViews destroyed, so no
     * queued worker task reaches a destroyed view.
     */
    protected final void releaseAll() {

        cancelAnimations();
        releaseHandlers();
        destroyWebViews();
    }

    /**
     * Rewrites one attribute of the first meta tag whose name matches. The tag match stops at that
     * tag's own '>' and the attribute match at its value's closing quote. If no tag or no
     * attribute matches, the HTML is returned unchanged.
     */
    String replaceMetaAttribute(String html, String meta, String name, String content) {
        String replacedHtml = html;
        // meta and name are inserted into the regexes without quoting, and the tag must begin
        // exactly with <meta name="...".
        String matchTag = "<meta name=\"" + meta + "\"[^>]*>";
        Pattern tagPattern = Pattern.compile(matchTag);
        Matcher tagMatcher = tagPattern.matcher(replacedHtml);
        if(tagMatcher.find()) {
            String tag = tagMatcher.group();

            Pattern contentPattern = Pattern.compile(name + "=\"[^\"]*\"");
            Matcher contentMatcher = contentPattern.matcher(tag);
            if (contentMatcher.find()) {
                String oldContent = contentMatcher.group();
                String newContent = name + "=\"" + content + "\"";

                // Pattern.quote and Matcher.quoteReplacement make characters such as $ or \ in the
                // tag or the new value literal. Example: content="width=device-width" in the
                // viewport tag becomes content="width=320,height=50,user-scalable=no".
                replacedHtml = replacedHtml.replaceFirst(Pattern.quote(tag), Matcher.quoteReplacement(
                        tag.replaceFirst(Pattern.quote(oldContent), Matcher.quoteReplacement(newContent))));
            }
        }
        return replacedHtml;
    }

    private void loadAdInto(final AdWebView webView, boolean first) {

        // Runs from the main thread or the worker. It does nothing without a response or while
        // offline, and the HTML rewrite happens on the calling thread.
        if (adResponse != null && online) {

            int sizeWidth = settings.getSizeWidth();
            int sizeHeight = settings.getSizeHeight();

            // 固定幅で表示
            final String html = replaceMetaAttribute(adResponse.getContent().getHtml(), "viewport", "content",
                    "width=" + sizeWidth + ",height=" + sizeHeight + ",user-scalable=no");

            // WebViewのUAを変換
            final String imp = adResponse.getUserAgentSuffix();

            postToMain(new Runnable() {
                @Override
                public void run() {
                    // WebView methods are called on the main thread only, as rotation runs this
                    // method on the worker thread.
                    if (!TextUtils.isEmpty(imp)) {
                        // The suffix is appended to the saved default agent, so repeated loads
                        // yield the same string rather than a growing one.
                        webView.getSettings().setUserAgentString(userAgent + imp);
                    }
                    webView.setInitialScale(100);
                    // The HTML load is posted again, so it runs in a later main-thread message
                    // than the user-agent and scale changes.
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadAdHtml(html, adResponse.getContent().getBaseUrl());
                        }
                    });
                }
            });

            // Only the initial foreground load starts rotation; background loads leave scheduling
            // to the swap task, which reschedules itself.
            if(first) {
                scheduleRotation();
            }
        }
    }

    /**
     * Runs on the main thread: it flips which slot is foreground and shows it, then in a later
     * message raises it above its sibling and hides the old foreground.
     */
    private void swapForeground() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                swapped = ! swapped; // Foregroundを切り替える
                getForegroundWebView().setVisibility(VISIBLE);
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) getForegroundWebView().getParent()).bringChildToFront(getForegroundWebView());
                        getBackgroundWebView().setVisibility(INVISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Returns false when the response has no transitions, and the caller then swaps without
     * animation. Otherwise it replaces any previous animation pair with a new one built from the
     * current transition entry.
     */
    private boolean prepareTransition() {

        boolean result = false;

        if (adResponse != null) {
            List<AdResponse.AdTransition> adTransitions = adResponse.getTransitions();

            if (adTransitions != null && adTransitions.size() > 0) {

                // Background -> Foreground
                AdWebView backgroundWebView = getBackgroundWebView();

                int fromYDelta = 0;
                int toYDelta = 0;
                int fromXDelta = 0;
                int toXDelta = 0;

                if(backgroundAnimation != null) {
                    backgroundAnimation.cancel();
                    backgroundAnimation.reset();
                    backgroundAnimation = null;
                }

                if(foregroundAnimation != null) {
                    foregroundAnimation.cancel();
                    foregroundAnimation.reset();
                    foregroundAnimation = null;
                }

                // adIndex must be below the list size; startTransition keeps it in range by
                // wrapping.
                AdResponse.AdTransition transition = adTransitions.get(adIndex);
                long duration = transition.getDuration();

                // Example type 1 with a 150 px background view: the foreground moves from 0 to
                // +150 in Y, and the incoming view moves from -150 to 0. Types 3 and 4 do the same
                // along X, and any other type leaves all deltas at 0, so the views swap without
                // moving.
                switch(transition.getType()) {
                case 1:
                    toYDelta = backgroundWebView.getMeasuredHeight(); // height
                    fromYDelta = 0 - toYDelta; // -height
                    break;
                case 2:
                    fromYDelta = backgroundWebView.getMeasuredHeight(); // height
                    toYDelta = 0 - fromYDelta; // -height
                    break;
                case 3:
                    toXDelta = backgroundWebView.getMeasuredWidth(); // width
                    fromXDelta = 0 - toXDelta; // -width
                    break;
                case 4:
                    fromXDelta = backgroundWebView.getMeasuredWidth(); // width
                    toXDelta = 0 - fromXDelta; // -width
                    break;
                default:
                }

                foregroundAnimation =
                        new TranslateAnimation(0, toXDelta, 0, toYDelta);
                foregroundAnimation.setDuration(duration);

                backgroundAnimation =
                        new TranslateAnimation(fromXDelta, 0, fromYDelta, 0);
                backgroundAnimation.setDuration(duration);

                // The swap happens when the incoming animation starts; when it ends, the view that
                // is now background is hidden and both animations are cleared. The null check
                // skips this if the banner was released mid-animation.
                backgroundAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if(webViews != null) { // use after release handler
                            swapForeground();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if(webViews != null) {
                            getBackgroundWebView().setVisibility(INVISIBLE);
                            for (AdWebView w : webViews) {
                                w.clearAnimation();
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                result = true;
            }
        }
        return result;
    }

    private void cancelAnimations() {
        if(backgroundAnimation != null) {
            backgroundAnimation.cancel();
            backgroundAnimation.reset();
            backgroundAnimation = null;
        }
        if(foregroundAnimation != null) {
            foregroundAnimation.cancel();
            foregroundAnimation.reset();
            foregroundAnimation = null;
        }
    }

    /**
     * Runs on the main thread with the animations prepared on the worker. Both views are made
     * visible so both can slide during the transition.
     */
    private void startTransition() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (adResponse != null) { // use after release handler
                    AdWebView foreground = getForegroundWebView();
                    AdWebView background = getBackgroundWebView();

                    foreground.setVisibility(VISIBLE);
                    background.setVisibility(VISIBLE);

                    foreground.setAnimation(foregroundAnimation);
                    background.setAnimation(backgroundAnimation);

                    foregroundAnimation.start();
                    backgroundAnimation.start();

                    List<AdResponse.AdTransition> adTransitions = adResponse.getTransitions();

                    // Advances only when there is more than one transition; with three entries the
                    // sequence is 0, 1, 2, 0.
                    if (adTransitions != null && adTransitions.size() > 1) {
                        adIndex++;
                        if(adIndex >= adTransitions.size()) {
                            adIndex = 0;
                        }
                    }
                }
            }
        });
    }

    /**
     * Example: 30 display seconds give 30000 ms. With preloadMillis 5000, backgroundLoadTask runs
     * at 25000 ms and the swap at 30000 ms. With a preload of 0 or 30000 or more, the swap task
     * loads the ad itself. Nothing is scheduled when the display time is 0 or less.
     */
    private void scheduleRotation() {

        if(adResponse != null && workerHandler != null) {
            final long displayDuration = adResponse.getDisplaySeconds() * 1000L;
            if(displayDuration > 0L) {
                if (swapTask == null) {
                    swapTask = new Runnable() {
                        @Override
                        public void run() {

                            // In immediate mode the next ad is loaded into the background view in
                            // the same task, just before the swap.
                            if(loadImmediately) {
                                loadAdInto(getBackgroundWebView(), false);
                            }

                            if (prepareTransition()) {
                                startTransition();
                            } else {
                                swapForeground();
                            }

                            // Each swap queues the next cycle, so rotation continues until
                            // cancelRotation or release removes the task.
                            scheduleRotation(); // next cycle
                        }
                    };
                } else {
                    workerHandler.removeCallbacks(swapTask); // ディレイするため重複の可能性あり
                }

                // Any pending preload from a previous schedule is removed, so the new timing is
                // not joined by a stale one.
                if(backgroundLoadTask != null) {
                    workerHandler.removeCallbacks(backgroundLoadTask);
                }

                long loadDuration = adResponse.getPreloadMillis();
                if(loadDuration <= 0L) {
                    // 参照設定なしは即時リロード
                    loadImmediately = true;
                } else if(displayDuration <= loadDuration) {
                    // 参照設定が表示時間以下の場合は即時リロード
                    loadImmediately = true;
                } else {
                    loadImmediately = false;
                    if(backgroundLoadTask == null) {
                        backgroundLoadTask = new Runnable() {
                            @Override
                            public void run() {
                                // Skips the load if the banner has been released, since this task
                                // can outlive the WebViews.
                                if(webViews != null && adResponse != null) { // use after release handler
                                    loadAdInto(getBackgroundWebView(), false);
                                }
                            }
                        };
                    }
                    long allowedLoadDuration = displayDuration - loadDuration;
                    postToWorkerDelayed(backgroundLoadTask, allowedLoadDuration);
                }

                // The swap is always queued for the full display time, after the preload when one
                // is set.
                postToWorkerDelayed(swapTask, displayDuration);
            }
        }
    }

    /**
     * Only pending timers are removed; the shown ad stays, and the next scheduleRotation starts a
     * full new cycle from zero.
     */
    private void cancelRotation() {
        if(workerHandler != null) {
            if (backgroundLoadTask != null) {
                workerHandler.removeCallbacks(backgroundLoadTask);
            }
            if (swapTask != null) {
                workerHandler.removeCallbacks(swapTask);
            }
        }
    }
}
