/*
 * Shows a full-screen HTML interstitial ad as an overlay added directly to the WindowManager,
 * tracked by a status of INIT, LOADING, LOADED, SHOW, FAILURE or DESTROY. load() checks the frame
 * id and network, then fetches an advertising id asynchronously; its callback runs init(), which
 * builds the client URLs, the layout and the WebView and starts the client fetch. The fetch
 * listener either stores the display rate and fills the WebView, or stores a cause exception and
 * sets FAILURE. show() checks the status and draws against the display rate before attaching the
 * view and sending the impression. Close requests, opened links, hidden windows and destroy() all
 * end in dismiss() and destroy(), which detach the window and release the client, fetcher and
 * WebView.
 */
package net.belvevo.internal.fullscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.AdOutOfStockException;
import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.HttpStatusException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.internal.common.Constants;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.model.ViewSize;
import net.belvevo.internal.network.builder.AdFullscreenInterstitialConfigURLBuilder;
import net.belvevo.internal.network.builder.AdInfoURLBuilder;
import net.belvevo.internal.util.AdvertisingIdFetcher;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.listener.AdFullscreenInterstitialListener;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;

/**
 * The only constructor takes a frame id and a listener, so the view cannot be inflated from XML;
 * the lint warning about that is suppressed.
 */
@SuppressLint("ViewConstructor")
public class AdFullscreenInterstitialView extends RelativeLayout {
    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdFullscreenInterstitialView.class);

    /**
     * Frame id passed to both URL builders; an empty value makes load() fail at once with
     * FrameIdNotFoundException.
     */
    private final String mFrameId;
    private AdFullscreenInterstitialListener mListener;
    /**
     * Single state read by every public entry point and by the fetch listener, which drops results
     * that arrive when the status is no longer LOADING.
     */
    private Status mStatus;
    /**
     * Set on each load failure path; show() later hands this same instance to onShowFailure when
     * the status is FAILURE.
     */
    private Exception mCauseException;
    /**
     * Taken from the ad info after a successful load, or from the config's no-ad URL when the
     * fetch reports no ad, and then sent through the client.
     */
    private URL mImpressionUrl;
    private AdFullscreenInterstitialWebView mWebView;

    /**
     * Chance that show() really displays the ad; it starts at 1.0 so every show passes until a
     * config supplies a rate, e.g. 0.3 lets about 30% of show() calls through.
     */
    private double mCurrentDisplayRate;
    /**
     * Empty until the asynchronous fetch finishes; initClient reads it into the info URL, so it
     * must be set before init() runs.
     */
    private AdvertisingId mAdvertisingId;
    private AdFullscreenInterstitialClient mClient;
    private AdvertisingIdFetcher mFetcher;

    /**
     * Defaults used when setPlatform is never called or gets nulls; all three go into the info
     * URL.
     */
    private Platform mPlatform = Platform.OTHER;
    private String mPlatformVersion = "";
    private String mBridgeVersion = "";

    /**
     * Fallback status bar heights per density bucket, used only when the context is not an
     * Activity; they are subtracted from display pixels.
     */
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

    /**
     * Legal moves: INIT to LOADING in init(), LOADING to LOADED or FAILURE in the fetch listener,
     * LOADED to SHOW in show(), and most states to DESTROY in destroy().
     */
    private enum Status {
        INIT,
        LOADING,
        LOADED,
        SHOW,
        FAILURE,
        DESTROY
    }

    public AdFullscreenInterstitialView(Context context, String frameId, AdFullscreenInterstitialListener listener) {
        super(context);
        mFrameId = frameId;
        mListener = listener;
        // Starting in INIT makes show() before load() report "not loaded", and makes destroy()
        // only cancel the advertising id fetch.
        setStatusInit();

        mCurrentDisplayRate = 1.0;
        setAdvertisingId(AdvertisingId.getEmpty());
        mFetcher = new AdvertisingIdFetcher();
    }

    private void setAdvertisingId(AdvertisingId advertisingId) {
        mAdvertisingId = advertisingId;
    }

    /**
     * Takes effect only if called before init() builds the info URL; each null argument is
     * replaced by its default instead of being stored.
     */
    public void setPlatform(Platform platform, String platformVersion, String bridgeVersion) {
        if (platform == null) {
            mPlatform = Platform.OTHER;
        }
        else {
            mPlatform = platform;
        }

        if (platformVersion == null) {
            mPlatformVersion = "";
        }
        else {
            mPlatformVersion = platformVersion;
        }

        if (bridgeVersion == null) {
            mBridgeVersion = "";
        }
        else {
            mBridgeVersion = bridgeVersion;
        }
    }

    /**
     * A failed check is reported by validateOnLoad itself; on success the status stays INIT until
     * the fetch callback runs init().
     */
    public void load() {
        if (!validateOnLoad()) {
            return;
        }

        mFetcher.fetch(getContext(), new AdvertisingIdFetcherCallback(this));
    }

    /**
     * Bridges the fetcher back to this view: it stores the fetched id first and then starts
     * init(), which reads that id.
     */
    private class AdvertisingIdFetcherCallback implements AdvertisingIdFetcher.Callback {
        private final AdFullscreenInterstitialView mAdFullscreenInterstitialView;

        AdvertisingIdFetcherCallback(AdFullscreenInterstitialView adFullscreenInterstitialView) {
            this.mAdFullscreenInterstitialView = adFullscreenInterstitialView;
        }

        @Override
        public void onAdvertisingIdFetched(@NonNull AdvertisingId advertisingId) {
            mAdFullscreenInterstitialView.setAdvertisingId(advertisingId);
            mAdFullscreenInterstitialView.init();
        }
    }

    /**
     * Reports only the first failing check to onLoadFailure and leaves the status unchanged, so
     * load() can be called again later.
     */
    private boolean validateOnLoad() {
        BELVEVO_LOG.d("validateOnLoad()");
        // check: FrameId
        if (TextUtils.isEmpty(mFrameId)) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(FrameIdNotFoundException e)");
            mListener.onLoadFailure(new FrameIdNotFoundException());
            return false;
        }
        // check: Network
        if (!SystemInfoUtil.isNetworkAvailable(getContext())) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(NetworkNotFoundException e)");
            mListener.onLoadFailure(new NetworkNotFoundException());
            return false;
        }
        return true;
    }

    /**
     * The client is built first because a URL failure must stop before any layout or WebView is
     * created. LOADING is set before mClient.load() so the fetch listener's isLoading() check
     * passes.
     */
    private void init() {
        if (!initClient()) {
            return;
        }
        initLayoutParams();
        initWebView();
        setStatusLoading();
        mClient.load();
    }

    private boolean initClient() {
        try {
            // Either builder may throw; both exceptions are caught below and reported as
            // AdNetworkApiException.
            URL configUrl = AdFullscreenInterstitialConfigURLBuilder.build(mFrameId);
            URL infoUrl = AdInfoURLBuilder.build(getContext(), mFrameId, mAdvertisingId,
                    false, mPlatform, mPlatformVersion, mBridgeVersion);

            mClient = new AdFullscreenInterstitialClient(configUrl, infoUrl,
                    new AdFullscreenInterstitialClientOnFetchListener(this, mListener));
            return true;
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            // The stored cause is replayed by a later show(); the listener gets a separate
            // AdNetworkApiException wrapping the same error.
            setCauseException(new AdNetworkApiException(e));
            setStatusFailure();
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", e);
            mListener.onLoadFailure(new AdNetworkApiException(e));
            return false;
        }
    }

    /**
     * Fills its parent with a black backdrop behind the WebView, whose own background is
     * transparent.
     */
    private void initLayoutParams() {
        setBackgroundColor(Color.BLACK);

        // Define the layout parameters of the full screen container.
        final LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        setLayoutParams(layoutParams);
    }

    /**
     * Builds the WebView but does not attach it; showWebView adds it when the ad is shown or the
     * configuration changes.
     */
    private void initWebView() {
        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (url == null) {
                    return false;
                }
                // Close request from the ad content
                if (url.startsWith(Constants.AD_CLOSE_URL)) {
                    dismissAndDestroy();
                    return true;
                }
                // URLs carrying DO_NOT_CALL_BACK open without an onTapAd callback.
                if (!url.contains(Constants.DO_NOT_CALL_BACK)) {
                    BELVEVO_LOG.d("AdFullscreenInterstitialListener#onTapAd()");
                    mListener.onTapAd();
                }

                // NEW_TASK is needed because the view's context may not be an Activity, and
                // starting an activity from any other context requires it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When no app can handle the URL, the WebView loads it in place, and onTapAd has
                // already been sent.
                if (SystemInfoUtil.isIntentAvailable(view.getContext(), intent)) {
                    // The overlay is removed and released before the external activity starts, so
                    // the ad does not stay above it.
                    dismissAndDestroy();
                    view.getContext().startActivity(intent);
                    return true;
                }
                else {
                    BELVEVO_LOG.d("This intent is not available. URL=" + url);
                    return false;
                }
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // For error log
                BELVEVO_LOG.d("errorCode=" + errorCode);
                BELVEVO_LOG.d("description=" + description);
                BELVEVO_LOG.d("failingUrl=" + failingUrl);
            }
        };
        mWebView = new AdFullscreenInterstitialWebView(getContext());
        mWebView.setWebViewClient(webViewClient);
    }

    /**
     * dismiss() runs before destroy() because destroy() sets DESTROY, after which dismiss()
     * returns false. onCloseAd fires only when the view was really removed from its window, so
     * destroying a view that was never shown stays silent.
     */
    public void dismissAndDestroy() {
        final boolean close = dismiss();
        destroy();
        if (close) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onCloseAd()");
            mListener.onCloseAd();
        }
    }

    /**
     * Every rejection is reported by validateOnShow, so the caller gets exactly one listener
     * callback per show() call.
     */
    public void show() {
        // check:status
        if (!validateOnShow()) {
            return;
        }

        try {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // Adding the view to the window can throw BadTokenException when the activity behind
            // the context is gone; that is caught below.
            windowManager.addView(this, getWindowManagerLayoutParams());

            showWebView();
            // SHOW is set before onShowAd so the listener already sees isShow() as true; the
            // impression follows the callback.
            setStatusShow();

            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowAd()");
            mListener.onShowAd();

            sendImpression();
        } catch (WindowManager.BadTokenException e) {
            BELVEVO_LOG.d("The view context has already died.", e);

            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e)");
            // FAILURE is set before destroy(), which then moves the view on to DESTROY and
            // releases it.
            setStatusFailure();
            mListener.onShowFailure(new AdIllegalStateException(e));
            destroy();
        }
    }

    /**
     * The checks run in order and the first match wins. A FAILURE replay also destroys the view,
     * so a second show() reports "destroyed".
     */
    private boolean validateOnShow() {
        // check: Network
        if (!SystemInfoUtil.isNetworkAvailable(getContext())) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(NetworkNotFoundException e)");
            mListener.onShowFailure(new NetworkNotFoundException());
            return false;
        }

        // check: INIT
        if (isInit()) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):init");
            mListener.onShowFailure(new AdIllegalStateException("The ad is not loaded. Please load again."));
            return false;
        }

        // check: Loading
        if (isLoading()) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):loading");
            mListener.onShowFailure(new AdIllegalStateException("The ad is loading."));
            return false;
        }

        // check: FAILURE
        if (isFailure()) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(Exception e):failure", mCauseException);
            mListener.onShowFailure(mCauseException);
            destroy();
            return false;
        }

        // check: DESTROY
        if (isDestroy()) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):destroy");
            mListener.onShowFailure(new AdIllegalStateException("The ad is destroyed. Please load again."));
            return false;
        }

        // check: SHOW
        if (isShow()) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):show");
            mListener.onShowFailure(new AdIllegalStateException("The ad is showing now."));
            return false;
        }

        // The display-rate draw runs last, so it only happens for a LOADED ad; a losing draw gives
        // onCancelDisplayRate and leaves the ad LOADED for another try.
        if (!isDisplay()) {
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onCancelDisplayRate()");
            mListener.onCancelDisplayRate();
            return false;
        }

        return true;
    }

    /**
     * Math.random() returns a value in [0, 1), so a rate of 1.0 always passes and 0.25 passes
     * about one call in four; one Platform constant skips the draw.
     */
    private boolean isDisplay() {
        // MoPubでメディエーションを行う場合に必ず広告を表示する。
        return Math.random() <= mCurrentDisplayRate || mPlatform == Platform.MOPUB;
    }

    /**
     * The window fills the screen above the app. NOT_FOCUSABLE sends key input to the window
     * behind, and NOT_TOUCH_MODAL with WATCH_OUTSIDE_TOUCH lets touches outside the view's bounds
     * pass through.
     */
    private WindowManager.LayoutParams getWindowManagerLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    private void showWebView() {
        // Clearing first lets repeated calls such as a configuration change re-add the WebView
        // without a second parent, which addView would reject.
        removeAllViews();
        addView(mWebView);
    }

    private void sendImpression() {
        // Sends whatever URL is currently stored, either the ad's impression URL or the no-ad URL.
        mClient.sendImpression(mImpressionUrl);
    }

    /**
     * Returns true only when the view was actually removed from the WindowManager; after DESTROY
     * it does nothing.
     */
    private boolean dismiss() {
        if (isDestroy()) {
            return false;
        }

        // Both a parent and a window token are required, so a view that was never added, or was
        // already removed, is skipped.
        if (getParent() != null && getWindowToken() != null) {
            try {
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(this);
                return true;
            } catch (IllegalArgumentException e) {
                BELVEVO_LOG.d("View not attached to window manager.", e);
                return false;
            }
        } else {
            BELVEVO_LOG.d("View not attached to window manager.");
            return false;
        }
    }

    /**
     * Before init only the advertising id fetch can be running: it is cancelled, and the view
     * stays INIT for a later load(). Repeat calls do nothing, so the fields nulled below are
     * released once.
     */
    public void destroy() {
        if (isInit()) {
            mFetcher.onDestroy();
            return;
        }
        if (isDestroy()) {
            return;
        }
        // Still in its window, as when destroyed while showing: it leaves the window first, so no
        // empty overlay stays on screen.
        if (getParent() != null) {
            dismiss();
        }
        setStatusDestroy();

        mFetcher.onDestroy();
        mFetcher = null;

        // A URL building failure in initClient leaves FAILURE with no client or WebView.
        if (mClient != null) {
            mClient.destroy();
            mClient = null;
        }

        // Adオブジェクトとの関連を削除
        removeAllViews();

        // WebViewの破棄
        if (mWebView != null) {
            mWebView.destroyWebView();
            mWebView = null;
        }
    }

    public boolean isInit() { return mStatus == Status.INIT; }
    public boolean isLoading() {
        return mStatus == Status.LOADING;
    }
    public boolean isLoaded() {
        return mStatus == Status.LOADED;
    }
    public boolean isShow() {
        return mStatus == Status.SHOW;
    }
    private boolean isFailure() { return mStatus == Status.FAILURE; }
    private boolean isDestroy() {
        return mStatus == Status.DESTROY;
    }

    private void setStatusInit() { mStatus = Status.INIT; }
    private void setStatusLoading() { mStatus = Status.LOADING; }
    private void setStatusLoaded() { mStatus = Status.LOADED; }
    private void setStatusShow() { mStatus = Status.SHOW; }
    private void setStatusFailure() { mStatus = Status.FAILURE; }
    private void setStatusDestroy() { mStatus = Status.DESTROY; }

    /**
     * Re-adds the same WebView after a change such as rotation; the loaded page is kept, and the
     * size given to the template is not computed again.
     */
    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showWebView();
    }

    /**
     * Any hidden state, GONE or INVISIBLE, closes and destroys the ad; VISIBLE does nothing.
     */
    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        switch (visibility) {
            case View.GONE:
            case View.INVISIBLE:
                dismissAndDestroy();
                break;
            default:
                break;
        }
    }

    /**
     * Blanks the previous content before loading. If the template throws JSONException, the
     * impression URL line is skipped and the old value remains.
     */
    private void loadWebView(AdFullscreenInterstitialClient.AdFullscreenInterstitialResult result) throws JSONException {
        mWebView.clearWebView();
        mWebView.loadWebView(result.getConfig(), result.getInfo(), getViewSize());
        mImpressionUrl = result.getInfo().ad.impUrl;
    }

    /**
     * Top Status Bar以外の領域を取得する。
     * @return Top Status Bar以外の領域の幅高さ
     */
    private ViewSize getViewSize() {
        // Returns the width and height in dp below the status bar. Example at rotation 0:
        // 1080x1920 px, density 3.0 and a 72 px bar give 1080/3 = 360 by (1920-72)/3 = 616,
        // truncated to int.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        switch (rotation) {
            // At 90 and 270 degrees the display height is used as the width, and the display width
            // minus the bar is used as the height.
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return new ViewSize(
                        (int) (display.getHeight() / getResources().getDisplayMetrics().density),
                        (int) ((display.getWidth() - getStatusBarHeight()) / getResources().getDisplayMetrics().density));
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
            default:
                return new ViewSize(
                        (int) (display.getWidth() / getResources().getDisplayMetrics().density),
                        (int) ((display.getHeight() - getStatusBarHeight()) / getResources().getDisplayMetrics().density));
        }
    }

    /**
     * With an Activity context this returns the top of the window's visible frame in pixels, which
     * is 0 when nothing covers the top. Any other context uses the density table, and densities
     * other than low, medium and high fall back to the medium value of 25.
     */
    private int getStatusBarHeight() {
        if (getContext() instanceof Activity) {
            Rect rect = new Rect();
            Window window = ((Activity)getContext()).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            return rect.top;
        }

        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        int statusBarHeight;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
                break;
            default:
                statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                break;
        }

        return statusBarHeight;
    }

    /**
     * Handles the client's fetch results; both success and the no-ad case return early unless the
     * view is still LOADING.
     */
    private class AdFullscreenInterstitialClientOnFetchListener
            implements AdFullscreenInterstitialClient.OnFetchListener {

        private final AdFullscreenInterstitialView mAdFullscreenInterstitialView;
        private final AdFullscreenInterstitialListener mAdFullscreenInterstitialListener;

        private AdFullscreenInterstitialClientOnFetchListener(AdFullscreenInterstitialView interstitialView, AdFullscreenInterstitialListener listener) {
            mAdFullscreenInterstitialView = interstitialView;
            mAdFullscreenInterstitialListener = listener;
        }

        @Override
        public void onSuccess(@NonNull AdFullscreenInterstitialClient.AdFullscreenInterstitialResult result) {
            // check: status
            if (!mAdFullscreenInterstitialView.isLoading()) {
                return;
            }

            try {
                // The rate and LOADED are set before loadWebView; if the template throws, the
                // status moves to FAILURE and the new rate remains.
                mAdFullscreenInterstitialView.setCurrentDisplayRate(result.getConfig().displayRate);
                mAdFullscreenInterstitialView.setStatusLoaded();
                mAdFullscreenInterstitialView.loadWebView(result);

                BELVEVO_LOG.d("AdFullscreenInterstitialListener#onReceiveAd()");
                mAdFullscreenInterstitialListener.onReceiveAd();
            } catch (JSONException e) {
                mAdFullscreenInterstitialView.setCauseException(new AdNetworkApiException(e));
                mAdFullscreenInterstitialView.setStatusFailure();
                BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", e);
                mAdFullscreenInterstitialListener.onLoadFailure(new AdNetworkApiException(e));
            }
        }

        @Override
        public void onFailureNoAd(@NonNull AdFullscreenInterstitialClient.AdFullscreenInterstitialResult result, @NonNull Exception e) {
            // check: status
            if (!mAdFullscreenInterstitialView.isLoading()) {
                return;
            }

            Exception returnException;
            if (isAdOutOfStock(e)) {
                returnException = new AdOutOfStockException(e);
            } else {
                returnException = new AdNetworkApiException(e);
            }
            mAdFullscreenInterstitialView.sendNoAdImpression(result);
            mAdFullscreenInterstitialView.setCauseException(returnException);
            mAdFullscreenInterstitialView.setStatusFailure();
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", e);
            mAdFullscreenInterstitialListener.onLoadFailure(returnException);
        }

        private boolean isAdOutOfStock(Exception e) {
            // Only HTTP 204 No Content counts as out of stock; every other error becomes
            // AdNetworkApiException.
            return e instanceof HttpStatusException && ((HttpStatusException) e).code == HttpURLConnection.HTTP_NO_CONTENT;
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            // statusは考慮しない。

            mAdFullscreenInterstitialView.setCauseException(new AdNetworkApiException(e));
            // Sets FAILURE whatever the current status. The client delivers nothing after
            // destroy(), so a destroyed view is never revived here.
            mAdFullscreenInterstitialView.setStatusFailure();

            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", e);
            mAdFullscreenInterstitialListener.onLoadFailure(new AdNetworkApiException(e));
        }
    }

    /**
     * Replaces the stored impression URL with the config's no-ad URL before sending it, so a later
     * send would reuse that URL.
     */
    private void sendNoAdImpression(AdFullscreenInterstitialClient.AdFullscreenInterstitialResult result) {
        mImpressionUrl = result.getConfig().noAdUrl;
        sendImpression();
    }

    private void setCurrentDisplayRate(double displayRate) {
        mCurrentDisplayRate = displayRate;
    }

    private void setCauseException(Exception causeException) {
        mCauseException = causeException;
    }
}
