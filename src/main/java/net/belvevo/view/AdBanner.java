/*
 * A RelativeLayout that fetches banner ads and shows them in two stacked AdBannerWebViews. load(),
 * which the XML constructor also calls, checks the frame id and the network and then fetches an
 * advertising ID. The fetch callback runs init(), which builds the AdBannerClient and both web
 * views; each client result is then routed to loadAd or loadAdapterAd. The Status field gates
 * every step: INIT before init(), LOAD while waiting for an ad to show, VIEW once shown,
 * BACKGROUND while hidden, and DESTROY at the end. When refresh is enabled, the front view shows
 * one ad while the next one loads into the back view, and a delayed handler task swaps the two
 * views.
 */
package net.belvevo.view;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.DisplaySizeTooSmallException;
import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.exception.ParentNotFoundException;
import net.belvevo.internal.banner.AdBannerClient;
import net.belvevo.internal.banner.AdBannerWebView;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.model.Size;
import net.belvevo.internal.network.builder.AdBannerConfigURLBuilder;
import net.belvevo.internal.network.builder.AdInfoURLBuilder;
import net.belvevo.internal.util.AdvertisingIdFetcher;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.listener.AdBannerListener;
import net.belvevo.util.BelvevoLog;

public class AdBanner extends RelativeLayout {
    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdBanner.class);
    /**
     * Shared no-op listener used when none is given, so callbacks can be made without null checks.
     */
    private static final EmptyAdBannerListener sEmptyListener = new EmptyAdBannerListener();

    private final String mFrameId;
    private final Handler mUiHandler;

    private AdBannerClient mClient;
    private AdBannerWebView mFrontWebView;
    private AdBannerWebView mBackgroundWebView;
    private AdBannerListener mListener;
    /**
     * Holds the empty ID until the fetch callback replaces it, and is read only when init() builds
     * the ad info URL.
     */
    private AdvertisingId mAdvertisingId;
    private AdvertisingIdFetcher mFetcher;
    private boolean mSizeAdjust = false;

    /**
     * Moves INIT→LOAD in init(), LOAD→VIEW on the first shown ad, LOAD/VIEW→BACKGROUND in pause(),
     * BACKGROUND→LOAD in resume(), and any started state→DESTROY in destroy().
     */
    private Status mStatus;

    /**
     * These defaults go into the ad info URL only when init() runs, so setPlatform must be called
     * before the advertising ID fetch completes. useAdapter(), however, reads mPlatform whenever
     * it is called.
     */
    private Platform mPlatform = Platform.OTHER;
    private String mPlatformVersion = "";
    private String mBridgeVersion = "";

    /**
     * Stays 0x0 until the first result arrives, so getWidthInDp and getHeightInDp return 0 before
     * then.
     */
    private Size mSize = new Size(0, 0);

    private enum Status {
        INIT, LOAD, VIEW, BACKGROUND, DESTROY
    }

    public AdBanner(Context context, String frameId) {
        this(context, frameId, null);
    }

    public AdBanner(Context context, String frameId, AdBannerListener listener) {
        this(context, frameId, listener, false);
    }

    public AdBanner(Context context, String frameId, boolean sizeAdjust) {
        this(context, frameId, null, sizeAdjust);
    }

    public AdBanner(Context context, String frameId, AdBannerListener listener,
            boolean sizeAdjust) {
        super(context);
        mFrameId = frameId;
        // new Handler() binds to the looper of the constructing thread, so refresh tasks run on
        // that thread.
        mUiHandler = new Handler();
        mStatus = Status.INIT;
        mListener = (listener == null) ? sEmptyListener : listener;
        setAdvertisingId(AdvertisingId.getEmpty());
        mFetcher = new AdvertisingIdFetcher();
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        mSizeAdjust = sizeAdjust;
        BELVEVO_LOG.d("SDK version=" + SystemInfoUtil.getSDKVersionName() + ", frame id=" + mFrameId);
    }

    // constructor for xml
    public AdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both attributes are read with a null namespace, so the layout XML must name them plainly
        // as frame_id and size_adjust.
        mFrameId = getFrameId(attrs);
        mSizeAdjust = getSizeAdjust(attrs);
        mUiHandler = new Handler();
        mStatus = Status.INIT;
        // This constructor takes no listener, so failures reported during the load() below reach
        // only the empty listener.
        mListener = sEmptyListener;
        setAdvertisingId(AdvertisingId.getEmpty());
        mFetcher = new AdvertisingIdFetcher();
        BELVEVO_LOG.d("SDK version=" + SystemInfoUtil.getSDKVersionName() + ", frame id=" + mFrameId);
        load();
    }

    private String getFrameId(AttributeSet attrs) {
        return attrs.getAttributeValue(null, "frame_id");
    }

    private boolean getSizeAdjust(AttributeSet attrs) {
        return attrs.getAttributeBooleanValue(null, "size_adjust", false);
    }

    private void setAdvertisingId(AdvertisingId advertisingId) {
        mAdvertisingId = advertisingId;
    }

    public void load() {
        BELVEVO_LOG.d("load()");
        // This check also makes load() a no-op after destroy() or once init() has moved the banner
        // to LOAD.
        if (mStatus != Status.INIT) {
            BELVEVO_LOG.d("This banner is already loading.");
            return;
        }
        if (validateOnLoad()) {
            // The fetched ID reaches init() through AdvertisingIdFetcherCallback.
            mFetcher.fetch(getContext(), new AdvertisingIdFetcherCallback(this));
        }
    }

    private boolean validateOnLoad() {
        // TextUtils.isEmpty treats null and "" alike. Only the first failing check is reported,
        // and the frame id is checked before the network.
        if (TextUtils.isEmpty(mFrameId)) {
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, FrameIdNotFoundException e)");
            mListener.onFailure(this, new FrameIdNotFoundException());
            return false;
        }
        if (!SystemInfoUtil.isNetworkAvailable(getContext())) {
            BELVEVO_LOG.d(
                    "AdBannerListener#onFailure(AdBanner banner, NetworkNotFoundException e)");
            mListener.onFailure(this, new NetworkNotFoundException());
            return false;
        }
        return true;
    }

    private void init() {
        // If URL building throws, the status stays INIT and no web views exist, so destroy() only
        // cancels the fetcher.
        try {
            initClient();
            initWebView();
            // The status becomes LOAD before mClient.load() so that the first result takes the
            // LOAD branch in loadAd.
            mStatus = Status.LOAD;
            mClient.load();
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
            mListener.onFailure(this, new AdNetworkApiException(e));
        }
    }

    private void initClient() throws UnsupportedEncodingException, MalformedURLException {
        URL configUrl = AdBannerConfigURLBuilder.build(mFrameId);
        URL infoUrl = AdInfoURLBuilder.build(getContext(), mFrameId,
                mAdvertisingId, mSizeAdjust, mPlatform, mPlatformVersion, mBridgeVersion);
        mClient = new AdBannerClient(configUrl, infoUrl,
                new AdBannerClientOnFetchListener(this, mListener));
    }

    private void initWebView() {
        // Clears any previous children before adding the front and back views; show() and hide()
        // decide which view is seen.
        removeAllViews();
        mFrontWebView = new AdBannerWebView(getContext(), this, mListener, mSizeAdjust);
        addView(mFrontWebView);
        mBackgroundWebView = new AdBannerWebView(getContext(), this, mListener, mSizeAdjust);
        addView(mBackgroundWebView);
    }

    private void loadAd(AdBannerClient.AdBannerResult result) {
        try {
            if (validateOnLoadAd(result)) {
                // Results that arrive in INIT, BACKGROUND or DESTROY fall to default and are
                // ignored.
                switch (mStatus) {
                    case LOAD:
                        mStatus = Status.VIEW;
                        mFrontWebView.clearWebView();
                        loadWebView(mFrontWebView, result);
                        if (mFrontWebView.isLoaded()) {
                            mFrontWebView.show();
                        } else {
                            mFrontWebView.hide();
                        }
                        // Send impression.
                        mClient.sendImpression(mFrontWebView.getImpressionUrl());
                        // With refresh enabled, the next ad is requested at once; it arrives in
                        // VIEW and loads into the back view. With refresh off, the first ad stays.
                        if (result.getConfig().refresh.isEnabled) {
                            mClient.load();
                        }
                        break;
                    case VIEW:
                        mBackgroundWebView.clearWebView();
                        loadWebView(mBackgroundWebView, result);
                        if (result.getConfig().refresh.isEnabled) {
                            // For example, with intervalMillis 30000 the ad now loading in the
                            // back view is swapped in 30 s after this result.
                            scheduleRefreshTask(result.getConfig().refresh.intervalMillis);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (RuntimeException e) {
            // Any runtime error in the steps above is wrapped and reported, and the status may
            // already have become VIEW.
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, AdIllegalStateException e)");
            mListener.onFailure(this, new AdIllegalStateException(e));
        }
    }

    private boolean validateOnLoadAd(AdBannerClient.AdBannerResult result) {
        // Only non-adapter banners must be attached to a parent when a result arrives. A failure
        // here leaves the status unchanged.
        if (!useAdapter() && getParent() == null) {
            BELVEVO_LOG.d(
                    "AdBannerListener#onFailure(AdBanner banner, ParentNotFoundException e)");
            mListener.onFailure(this, new ParentNotFoundException());
            return false;
        }
        if (isInvalidDisplaySize(getContext(), result)) {
            BELVEVO_LOG.d(
                    "AdBannerListener#onFailure(AdBanner banner, DisplaySizeTooSmallException e)");
            mListener.onFailure(this, new DisplaySizeTooSmallException());
            return false;
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private boolean isInvalidDisplaySize(@NonNull Context context,
            @NonNull AdBannerClient.AdBannerResult result) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        float density = context.getResources().getDisplayMetrics().density;
        // The display is measured in pixels and the ad size is in dp, so the ad size is scaled by
        // density. For example, at density 2.0 a 320x50 dp ad needs 640x100 px, so a display 600
        // px wide fails.
        return display.getWidth() < result.getConfig().size.width * density
                || display.getHeight() < result.getConfig().size.height * density;
    }

    private void loadWebView(AdBannerWebView webView, AdBannerClient.AdBannerResult result) {
        // Updated even when the info is empty, so the dp getters report the configured size.
        mSize = result.getConfig().size;
        // onReceiveAd fires only when ad info is present; otherwise the view loads from the config
        // alone.
        if (!AdInfo.isEmpty(result.getInfo())) {
            webView.loadWebView(result.getConfig(), result.getInfo());
            BELVEVO_LOG.d("AdBannerListener#onReceiveAd(AdBanner banner)");
            mListener.onReceiveAd(this);
        } else {
            webView.loadWebView(result.getConfig());
        }
    }

    private void scheduleRefreshTask(long intervalMillis) {
        Runnable flipTask = new Runnable() {
            @Override
            public void run() {
                // The task is skipped if the banner left VIEW before the delay ended.
                if (mStatus == Status.VIEW) {
                    flipWebView();
                    // The next result fills the new back view through loadAd's VIEW branch, which
                    // schedules the next flip and keeps the cycle going.
                    mClient.load();
                }
            }
        };
        mUiHandler.postDelayed(flipTask, intervalMillis);
    }

    private void flipWebView() {
        BELVEVO_LOG.d("This banner has been refreshed.");
        mFrontWebView.hide();
        // The impression below is sent even when the back view has not loaded.
        if (mBackgroundWebView.isLoaded()) {
            mBackgroundWebView.show();
        } else {
            mBackgroundWebView.hide();
        }
        // Send impression.
        mClient.sendImpression(mBackgroundWebView.getImpressionUrl());
        // After the swap, mFrontWebView is the visible view and the old front becomes the next
        // background target.
        changeWebViewReferences();
    }

    private void changeWebViewReferences() {
        AdBannerWebView temp = mFrontWebView;
        mFrontWebView = mBackgroundWebView;
        mBackgroundWebView = temp;
    }

    private void loadAdapterAd(AdBannerClient.AdBannerResult result) {
        if (validateOnLoadAd(result)) {
            // Only the first result in LOAD is handled; no refresh is scheduled on this path.
            switch (mStatus) {
                case LOAD:
                    mStatus = Status.VIEW;
                    mFrontWebView.clearWebView();
                    if (AdInfo.isEmpty(result.getInfo())) {
                        mFrontWebView.hide();
                        // Send impression.
                        mClient.sendImpression(result.getConfig().noAdUrl);
                    } else {
                        loadWebView(mFrontWebView, result);
                        mFrontWebView.show();
                        // Send impression.
                        mClient.sendImpression(mFrontWebView.getImpressionUrl());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private boolean useAdapter() {
        return mPlatform == Platform.ADMOB || mPlatform == Platform.MOPUB;
    }

    public void setPlatform(
            Platform platform, String platformVersion, String bridgeVersion) {
        // Null values fall back to OTHER and "", the same defaults the fields start with.
        if (platform == null) {
            mPlatform = Platform.OTHER;
        } else {
            mPlatform = platform;
        }
        if (platformVersion == null) {
            mPlatformVersion = "";
        } else {
            mPlatformVersion = platformVersion;
        }
        if (bridgeVersion == null) {
            mBridgeVersion = "";
        } else {
            mBridgeVersion = bridgeVersion;
        }
    }

    public int getWidthInDp() {
        return mSize.width;  // [dp]
    }

    public int getHeightInDp() {
        return mSize.height;  // [dp]
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // On becoming visible, a return from a clicked ad is reported first. Adapter platforms
        // then go from BACKGROUND straight back to VIEW without reloading, while others resume
        // through resume().
        switch (visibility) {
            case View.VISIBLE:
                // resumeFromAd runs first because it needs the status to still be BACKGROUND.
                resumeFromAd();
                if (useAdapter()) {
                    if (mStatus == Status.BACKGROUND) {
                        mStatus = Status.VIEW;
                    }
                } else {
                    resume();
                }
                break;
            case View.INVISIBLE:
            case View.GONE:
                pause();
                break;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Unlike onWindowVisibilityChanged, this calls resume() for adapter platforms too, which
        // reloads through the LOAD branch.
        switch (visibility) {
            case View.VISIBLE:
                resume();
                break;
            case View.INVISIBLE:
            case View.GONE:
                pause();
                break;
        }
    }

    private void resumeFromAd() {
        // onBackApplication fires only on a return from BACKGROUND, and only when the front view's
        // click flag is set.
        if (mStatus == Status.BACKGROUND && mFrontWebView.getAndInitClickFlag()) {
            BELVEVO_LOG.d("AdBannerListener#onBackApplication(AdBanner banner)");
            mListener.onBackApplication(this);
        }
    }

    private void resume() {
        BELVEVO_LOG.d("resume()");
        if (mStatus == Status.BACKGROUND) {
            // Back in LOAD, the next result is treated like a first ad and is shown in the front
            // view.
            mStatus = Status.LOAD;
            mClient.load(false);
        }
    }

    private void pause() {
        BELVEVO_LOG.d("pause()");
        // Pausing is a no-op in INIT, BACKGROUND and DESTROY. Removing all handler callbacks
        // cancels a pending flip.
        if (mStatus == Status.LOAD || mStatus == Status.VIEW) {
            mStatus = Status.BACKGROUND;
            mUiHandler.removeCallbacksAndMessages(null);
        }
    }

    public void destroy() {
        // In INIT the client and web views do not exist yet, so only a pending advertising ID
        // fetch is cancelled, which keeps its callback from running init() later.
        if (mStatus == Status.INIT) {
            mStatus = Status.DESTROY;
            mFetcher.onDestroy();
        } else if (mStatus == Status.LOAD || mStatus == Status.VIEW
                || mStatus == Status.BACKGROUND) {
            mStatus = Status.DESTROY;
            BELVEVO_LOG.d("destroy()");
            mFetcher.onDestroy();
            mFetcher = null;
            mClient.destroy();
            mClient = null;
            // Pending flips are cancelled before the web views are destroyed, so none of them can
            // run on a destroyed view.
            mUiHandler.removeCallbacksAndMessages(null);
            mFrontWebView.destroyWebView();
            mFrontWebView = null;
            mBackgroundWebView.destroyWebView();
            mBackgroundWebView = null;
        }
    }

    private static class EmptyAdBannerListener extends AdBannerListener {
        @Override
        public void onReceiveAd(AdBanner banner) {
        }

        @Override
        public void onTapAd(AdBanner banner) {
        }

        @Override
        public void onFailure(AdBanner banner, Exception e) {
        }

        @Override
        public void onBackApplication(AdBanner banner) {
        }
    }

    /**
     * Holds the banner and the listener captured when init() runs, and decides between the adapter
     * and standard paths on each call.
     */
    private class AdBannerClientOnFetchListener implements AdBannerClient.OnFetchListener {
        private final AdBanner mAdBanner;
        private final AdBannerListener mAdBannerListener;

        public AdBannerClientOnFetchListener(AdBanner adBanner, AdBannerListener listener) {
            mAdBanner = adBanner;
            mAdBannerListener = listener;
        }

        @Override
        public void onSuccess(@NonNull AdBannerClient.AdBannerResult result) {
            if (mAdBanner.useAdapter()) {
                mAdBanner.loadAdapterAd(result);
            } else {
                mAdBanner.loadAd(result);
            }
        }

        @Override
        public void onSuccessNoAd(@NonNull AdBannerClient.AdBannerResult result,
                @NonNull Exception e) {
            // A no-ad result is reported as a failure but still loaded, so the adapter path can
            // send noAdUrl and the standard path can load the config alone.
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
            mAdBannerListener.onFailure(mAdBanner, new AdNetworkApiException(e));
            if (mAdBanner.useAdapter()) {
                mAdBanner.loadAdapterAd(result);
            } else {
                mAdBanner.loadAd(result);
            }
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            BELVEVO_LOG.d("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
            // Only a report is made, and no refresh task is scheduled, so refreshing resumes only
            // after a pause and a resume.
            mAdBannerListener.onFailure(mAdBanner, new AdNetworkApiException(e));
        }
    }

    private class AdvertisingIdFetcherCallback implements AdvertisingIdFetcher.Callback {
        private final AdBanner mAdBanner;

        public AdvertisingIdFetcherCallback(AdBanner adBanner) {
            mAdBanner = adBanner;
        }

        @Override
        public void onAdvertisingIdFetched(@NonNull AdvertisingId advertisingId) {
            // The ID is stored before init() because initClient builds the ad info URL from it.
            mAdBanner.setAdvertisingId(advertisingId);
            mAdBanner.init();
        }
    }
}
