/*
 * A WebView set up for the interstitial: it fills its parent, has no scrollbars, runs JavaScript,
 * skips the cache and draws transparently on a software layer. Its owner calls clearWebView before
 * each loadWebView, which renders HTML built from the config template, the ad data and the view
 * size, and calls destroyWebView last.
 */
package net.belvevo.internal.fullscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.belvevo.internal.model.AdFullscreenInterstitialConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.model.ViewSize;
import net.belvevo.internal.util.TemplateUtil;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;

public class AdFullscreenInterstitialWebView extends WebView {
    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdFullscreenInterstitialWebView.class);

    /**
     * Constructor to create a WebView which is suitable to contain
     * common HTML based interstitial.
     */
    @SuppressLint("SetJavaScriptEnabled")
    AdFullscreenInterstitialWebView(final Context context) {
        super(context);

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setVerticalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        setBackgroundColor(Color.TRANSPARENT);

        // Set Software Layer to WebView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * It loads the data in HTML to WebView.
     */
    void loadWebView(AdFullscreenInterstitialConfig config, AdInfo info, ViewSize size) throws JSONException {
        // load HTML in WebView
        final String html = TemplateUtil.apply(config.template, info.ad.data, size);
        // The base URL gives the generated HTML an origin, so relative URLs inside it resolve
        // against that address.
        loadDataWithBaseURL("http://sdk.example/", html, "text/html", "utf-8", null);
        BELVEVO_LOG.d("It loaded the ad data.");
    }

    /**
     * To clear WebView
     */
    void clearWebView() {
        // Stops any pending load and replaces the page with an empty document, then drops back
        // history and the cache, including disk files.
        stopLoading();
        loadData("", "text/html", "utf-8");
        clearHistory();
        clearCache(true);
    }

    /**
     * To clear and destroy WebView.
     */
    void destroyWebView() {
        // 清空内数据
        clearWebView();

        // The client is detached before destroy() so that no callbacks reach the owning view while
        // the WebView is torn down.
        setWebViewClient(null);
        destroy();
    }
}
