/*
 * A WebView that renders a full-screen banner by filling the config template with the ad data to
 * build HTML, and it stays hidden until show() is called. Every navigation the page starts is sent
 * out of the WebView: unless the URL carries the no-callback marker, the listener's onTapAd fires,
 * and the URL is then opened as an ACTION_VIEW intent in a new task if some activity can handle
 * it. Callers load with loadWebView, toggle with show and hide, and tear down with destroyWebView.
 */
package net.belvevo.internal.fullscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.belvevo.internal.common.Constants;
import net.belvevo.internal.model.AdFullscreenBannerConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.model.ViewSize;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.internal.util.TemplateUtil;
import net.belvevo.listener.AdFullscreenBannerListener;
import net.belvevo.util.BelvevoLog;
import net.belvevo.view.AdFullscreenBanner;

import org.json.JSONException;

/**
 * 全画面広告バナーで表示するためのWebView
 */
public class AdFullscreenBannerWebView extends WebView {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdFullscreenBannerWebView.class);

    public AdFullscreenBannerWebView(Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AdFullscreenBannerWebView(Context context, final AdFullscreenBanner fullscreenBanner, final AdFullscreenBannerListener listener) {
        this(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        getSettings().setJavaScriptEnabled(true);       // use Javascript
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        setBackgroundColor(Color.TRANSPARENT);     // 背景色をTransparentに
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes drag moves so the page cannot scroll, while down and up
                // events still reach the WebView and can trigger link navigation.
                return event.getAction() == MotionEvent.ACTION_MOVE;    // ACTION_MOVEだけ無視する
            }
        });

        // 広告が表示されるまで表示しない
        setVisibility(View.GONE);

        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is left to the WebView's default handling.
                if (url == null) {
                    return false;
                }

                if (!url.contains(Constants.DO_NOT_CALL_BACK)) {
                    // MARK: - AdFullscreenBannerのクリックイベント
                    BELVEVO_LOG.d("AdFullscreenBannerListener#onTapAd(AdBanner banner)");
                    listener.onTapAd(fullscreenBanner);
                }

                // FLAG_ACTIVITY_NEW_TASK allows starting the activity from a non-activity context.
                // The method returns true in both branches, so the WebView never loads the link
                // itself.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Checked first because startActivity throws ActivityNotFoundException when no
                // activity matches the intent.
                if (SystemInfoUtil.isIntentAvailable(view.getContext(), intent)) {
                    view.getContext().startActivity(intent);
                } else {
                    BELVEVO_LOG.d("This intent is not available. URL=" + url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged, and the listener is not told.
                super.onReceivedError(view, errorCode, description, failingUrl);
                BELVEVO_LOG.d("errorCode=" + errorCode);
                BELVEVO_LOG.d("description=" + description);
                BELVEVO_LOG.d("failingUrl=" + failingUrl);
            }
        });
    }

    /**
     * Relative paths in the generated HTML resolve against the SDK pseudo-domain base URL.
     * adInfo.ad must be non-null, and a JSONException from the template step propagates to the
     * caller.
     */
    public void loadWebView(AdFullscreenBannerConfig bannerConfig, AdInfo adInfo, ViewSize adViewSize) throws JSONException {
        String html = getHtml(bannerConfig.template, adInfo.ad.data, adViewSize);
        loadDataWithBaseURL(Constants.SDK_BASE_URL, html, "text/html", "utf-8", null);
        BELVEVO_LOG.d("It loaded the ad data.");
    }

    private String getHtml(String template, String rawAdData, ViewSize adViewSize) throws JSONException {
        return TemplateUtil.apply(template, rawAdData, adViewSize);
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    /**
     * Blanks the page with empty HTML and drops the history and the cache, including disk files;
     * the view itself stays usable.
     */
    public void clearWebView() {
        stopLoading();
        loadData("", "text/html", "utf-8");
        clearHistory();
        clearCache(true);
    }

    /**
     * Clears first, then detaches the client so no tap callbacks reach the listener, and finally
     * destroys the view, which must not be used afterwards.
     */
    public void destroyWebView() {
        clearWebView();
        setWebViewClient(null);
        destroy();
    }

}
