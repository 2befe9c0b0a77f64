/*
 * Renders one orientation of an interstitial in a WebView. The constructor fixes the orientation
 * and sets up a transparent page with no scroll bars, no cache and JavaScript enabled. loadWebView
 * then sizes and centres the view from the config and loads the template filled with the ad
 * markup. clearWebView empties the view, and destroyWebView clears it, detaches its client and
 * destroys it.
 */
package net.belvevo.internal.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import net.belvevo.internal.common.Constants;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.model.AdInterstitialConfig;
import net.belvevo.internal.model.Size;
import net.belvevo.internal.util.LayoutUtil;
import net.belvevo.internal.util.TemplateUtil;
import net.belvevo.util.BelvevoLog;

/**
 * WebView of one orientation of the interstitial. It takes that orientation's size from the
 * config and is centred in the overlay.
 */
@SuppressLint("ViewConstructor")
public class AdInterstitialWebView extends WebView {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdInterstitialWebView.class);

    /**
     * Configuration.ORIENTATION_PORTRAIT or Configuration.ORIENTATION_LANDSCAPE
     */
    private final int mOrientation;

    @SuppressLint("SetJavaScriptEnabled")
    AdInterstitialWebView(final Context context, final int orientation) {
        super(context);
        mOrientation = orientation;
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each load fetch its resources again instead of reusing cached
        // copies.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A transparent background lets whatever lies behind the WebView show through around the
        // ad's markup.
        setBackgroundColor(Color.TRANSPARENT);
        // setLayerType exists only from API level 11 (HONEYCOMB), so older devices skip the switch
        // to software rendering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * It loads the ad data in the template, at the size of this view's orientation.
     */
    void loadWebView(final AdInterstitialConfig config, final AdInfo info) {
        // Any value other than ORIENTATION_PORTRAIT picks the landscape size, so an undefined
        // orientation falls back to landscape.
        final Size size = (mOrientation == Configuration.ORIENTATION_PORTRAIT)
                ? config.portrait.size : config.landscape.size;
        final RelativeLayout.LayoutParams layoutParams = LayoutUtil.getLayoutParams(getContext(), size);
        // The size comes from LayoutUtil; this rule then centres the view inside its
        // RelativeLayout parent.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);
        // Loading with SDK_BASE_URL as the base lets relative URLs in the markup resolve against
        // it; the null history URL adds no fallback entry.
        loadDataWithBaseURL(Constants.SDK_BASE_URL, TemplateUtil.apply(config.template, info.ad.data),
                "text/html", "utf-8", null);
        BELVEVO_LOG.d("It loaded the ad data.");
    }

    /**
     * Leaves an empty page with no history and no cached files.
     */
    void clearWebView() {
        // Stops any load still running first, so it cannot replace the blank page that is loaded
        // next.
        stopLoading();
        loadData("", "text/html", "utf-8");
        clearHistory();
        // Passing true also removes the cached files on disk, not only those in memory.
        clearCache(true);
    }

    /**
     * The client is detached first, so no URL callbacks reach the interstitial view during
     * destroy().
     */
    void destroyWebView() {
        clearWebView();
        setWebViewClient(null);
        destroy();
    }
}
