/*
 * A WebView that renders one banner ad from HTML built by filling a template with ad or filler
 * data. The constructor sets it up as a transparent, non-scrolling banner that starts hidden and
 * zero-sized. A loadWebView overload then sizes it and loads the HTML. The size is either fixed or
 * scaled to the screen's short side when adjust is set. Link taps leave the WebView: they open in
 * an external activity, notify the listener and set a click flag read by getAndInitClickFlag. Load
 * state and the impression URL are kept for the caller, and clearWebView or destroyWebView resets
 * them.
 */
package net.belvevo.internal.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;

import net.belvevo.internal.common.Constants;
import net.belvevo.internal.model.AdBannerConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.model.Size;
import net.belvevo.internal.util.LayoutUtil;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.internal.util.TemplateUtil;
import net.belvevo.listener.AdBannerListener;
import net.belvevo.util.BelvevoLog;
import net.belvevo.view.AdBanner;

/**
 * 広告を描画するWebViewです。
 */
public class AdBannerWebView extends WebView {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdBannerWebView.class);

    /**
     * 広告ロードの成否
     */
    private boolean mLoaded;

    /**
     * インプレッションを送信するURL
     */
    private URL mImpressionUrl;

    /**
     * 画面幅に合わせて広告サイズを調整するかのフラグです。
     */
    private boolean mAdjust = false;

    /**
     * クリック情報のフラグです。
     */
    private boolean mClicked = false;

    /**
     * Leaves the WebView defaults; the banner setup is done by the four-argument constructor,
     * which calls this first.
     */
    public AdBannerWebView(Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AdBannerWebView(Context context, final AdBanner banner, final AdBannerListener listener, boolean adjust) {
        this(context);
        mAdjust = adjust;
        // Stays zero-sized until getHtml sets real layout params during loadWebView.
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Scripts in the ad HTML can run; LOAD_NO_CACHE fetches resources again on each load
        // instead of taking them from the cache.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Forces software rendering; setLayerType only exists from API 11, hence the version
            // check.
            setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        // Only ACTION_MOVE is consumed, which blocks scrolling; down and up events still reach the
        // WebView, so taps on links keep working.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // スクロールを無効にします
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }

        });
        // Hidden until show() is called.
        setVisibility(View.GONE);
        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL falls back to the WebView's own handling.
                if (url == null) {return false;}
                // URLs containing DO_NOT_CALL_BACK still open, but they do not count as a tap: no
                // onTapAd and no click flag.
                if (!url.contains(Constants.DO_NOT_CALL_BACK)) {
                    // 広告がタップされたことをリスナーに通知します
                    BELVEVO_LOG.d("AdBannerListener#onTapAd(AdBanner banner)");
                    listener.onTapAd(banner);
                    mClicked = true;
                }

                // Activityへと処理を変える
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK is required when starting an activity from a context that is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The activity is started only if something can handle the intent; otherwise the
                // tap is just logged, though onTapAd has already fired.
                if (SystemInfoUtil.isIntentAvailable(view.getContext(), intent)) {
                    view.getContext().startActivity(intent);
                } else {
                    BELVEVO_LOG.d("This intent is not available. URL=" + url);
                }
                // Returns true for every non-null URL, so the WebView itself never navigates away
                // from the banner.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged; mLoaded and the listener are left unchanged.
                super.onReceivedError(view, errorCode, description, failingUrl);
                BELVEVO_LOG.d("errorCode=" + errorCode);
                BELVEVO_LOG.d("description=" + description);
                BELVEVO_LOG.d("failingUrl=" + failingUrl);
            }

        });
    }

    /**
     * WebViewに広告データを読み込みます
     *
     * @param config 広告データの設定情報
     * @param info   広告データ
     */
    public void loadWebView(AdBannerConfig config, AdInfo info) {
        // getHtml also sets the layout params, so the view is sized for this ad before loading
        // starts.
        String htmlData = getHtml(config.template, info.ad.data, config.size);
        // The fixed base URL gives the inline HTML an http origin against which relative URLs
        // resolve.
        this.loadDataWithBaseURL("http://sdk.banner.example/", htmlData, "text/html", "utf-8", null);
        // The impression URL comes from the ad itself; the caller reads it through
        // getImpressionUrl.
        mImpressionUrl = info.ad.impUrl;
        // Set as soon as the HTML is handed over, not when the page finishes, so it means content
        // was supplied rather than rendered.
        mLoaded = true;
        BELVEVO_LOG.d("It loaded the ad data.");
    }

    /**
     * WebViewにフィラーデータ、または空データを読み込みます
     *
     * @param config 広告データの設定情報
     */
    public void loadWebView(AdBannerConfig config) {
        // Without filler nothing is loaded and mLoaded is false, but the no-ad URL is still stored
        // for the caller.
        if (config.hasFiller) {
            String htmlData = getHtml(config.template, config.fillerString, config.size);
            this.loadDataWithBaseURL("http://sdk.banner.example/", htmlData, "text/html", "utf-8", null);
            mImpressionUrl = config.noAdUrl;
            mLoaded = true;
            BELVEVO_LOG.d("It loaded the filler data.");
        } else {
            mImpressionUrl = config.noAdUrl;
            mLoaded = false;
            BELVEVO_LOG.d("It loaded no data.");
        }
    }

    /**
     * 広告データを挿入したHTMLデータを作成します
     *
     * @param template テンプレート
     * @param data     広告データ/フィラーデータ
     * @param size     広告データのサイズ
     * @return data挿入済みのHTML
     */
    private String getHtml(String template, String data, Size size) {

        String html = "";
        // Adjust mode sizes the view from the screen's short side and passes a scale to the
        // template; otherwise the view gets the config's fixed size and the template gets no
        // scale.
        if (mAdjust) {

            // サイズの算出とlayout調整を行う (サイズは画面横幅に合わせる)
            setLayoutParamWithAdjustBannerSize(size);
            // Example: short side 1080 px, banner width 320 and density 3.0 give a scale of 1080 /
            // (320 × 3.0) = 1.125.
            html = TemplateUtil.apply(template, data, getScale(getDisplayShortSide(), size.width));
        } else {

            // WebViewへのレイアウトパラメータ設定
            setLayoutParams(LayoutUtil.getLayoutParams(getContext(), size));

            // 広告データの挿入
            html = TemplateUtil.apply(template, data);
        }
        return html;
    }

    /**
     * Passes the short side and the height-to-width ratio; LayoutUtil turns them into layout
     * params.
     */
    private void setLayoutParamWithAdjustBannerSize(Size size) {

        // 表示サイズに合ったレイアウトにパラメータ変更
        setLayoutParams(LayoutUtil.getAdjustSizeLayoutParams(getDisplayShortSide(), getAspectRatio(size)));
    }

    /**
     * 短い方の辺の長さを取得するメソッド
     */
    @SuppressWarnings("deprecation")
    private int getDisplayShortSide() {

        // Measured in pixels of the default display.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize exists from API 13; earlier versions fall back to the deprecated getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        // Takes the smaller side, so the result is the same in portrait and landscape; 1080×1920
        // gives 1080.
        return size.x > size.y ? size.y : size.x;
    }

    /**
     * Widthを元にアスペクト比を算出する
     */
    private float getAspectRatio(Size size) {
        // Casts before dividing to avoid integer division: a 320×50 banner gives 0.15625, not 0.
        return (float) size.height / size.width;
    }

    /**
     * 倍率の取得メソッド
     *
     * @param displayWidth 表示領域の横幅
     * @param bannerWidth  バナー領域へ挿入する広告サイズの横幅
     * @return 拡大率
     */
    private float getScale(int displayWidth, int bannerWidth) {
        final float density = getResources().getDisplayMetrics().density;
        // Display pixels divided by the banner width times density; a result above 1 enlarges the
        // ad, below 1 shrinks it.
        return displayWidth / (bannerWidth * density);
    }

    /**
     * WebViewを表示します
     */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * WebViewを非表示にします
     */
    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * 広告データのロードの成否
     */
    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * クリックされたかを取得し、フラグを初期化する
     */
    public boolean getAndInitClickFlag() {
        // Read-and-reset: a tap is reported once, and later calls return false until another tap.
        if (mClicked) {
            mClicked = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * インプレッションを送信するURLの取得
     */
    public URL getImpressionUrl() {
        return mImpressionUrl;
    }

    /**
     * WebViewのキャッシュ等のクリア
     */
    public void clearWebView() {
        stopLoading();
        // Loads an empty page so that the previous ad is no longer shown.
        loadData("", "text/html", "utf-8");
        clearHistory();
        // true also deletes the disk cache, not just the memory cache.
        clearCache(true);
        // Resets state, so isLoaded, getImpressionUrl and getAndInitClickFlag start fresh for the
        // next load.
        mLoaded = false;
        mImpressionUrl = null;
        mClicked = false;
    }

    /**
     * WebViewをクリアして破棄します
     */
    public void destroyWebView() {
        clearWebView();
        // With the client removed, later URL loads no longer reach the banner listener.
        setWebViewClient(null);
        // The WebView must not be used after destroy().
        destroy();
    }

}
