/*
 * Full-screen overlay that loads an interstitial ad and shows it in its own window through
 * WindowManager. load checks the frame id and network and fetches the advertising ID; the fetch
 * callback runs init, which builds the request URLs and an AdInterstitialClient, creates a
 * portrait and a landscape web view and starts the client. The client's callbacks move the view
 * from LOADING to LOADED or FAILURE. show checks the status and a random display-rate roll, adds
 * the view to the window, attaches the web view for the current orientation and sends an
 * impression. destroy releases the client and both web views and leaves the status at DESTROY.
 */
package net.belvevo.internal.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.DisplaySizeTooSmallException;
import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.internal.common.Constants;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.model.Size;
import net.belvevo.internal.network.builder.AdInfoURLBuilder;
import net.belvevo.internal.network.builder.AdInterstitialConfigURLBuilder;
import net.belvevo.internal.util.AdvertisingIdFetcher;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.listener.AdInterstitialListener;
import net.belvevo.util.BelvevoLog;

/**
 * The only constructor takes a frame id and listener, so the view is built in code, not inflated
 * from layout XML.
 */
@SuppressLint("ViewConstructor")
public class AdInterstitialView extends RelativeLayout {

  private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdInterstitialView.class);

  /**
   * A null or empty id makes load() report FrameIdNotFoundException.
   */
  private final String mFrameId;

  private AdInterstitialListener mListener;

  private Status mStatus;
  /**
   * Both web views get the same ad, so a rotation while showing only swaps which one is attached.
   */
  private AdInterstitialWebView mPortraitWebView;
  private AdInterstitialWebView mLandscapeWebView;
  /**
   * Empty until the fetch callback replaces it, just before init builds the info URL from it.
   */
  private AdvertisingId mAdvertisingId;
  private AdvertisingIdFetcher mFetcher;

  /**
   * The ad's impUrl after a successful load, or the config's noAdUrl on the no-ad path.
   */
  private URL mImpressionUrl;
  private AdInterstitialClient mClient;
  /**
   * 1.0 until a loaded config supplies its displayRate, which isDisplay compares with
   * Math.random().
   */
  private double mCurrentDisplayRate;
  /**
   * Reported to onShowFailure when show() is called in FAILURE.
   */
  private Exception mCauseException;

  /**
   * These three are read in initClient, so setPlatform affects the info URL only if called before
   * the advertising ID fetch completes.
   */
  private Platform mPlatform = Platform.OTHER;
  private String mPlatformVersion = "";
  private String mBridgeVersion = "";

  public AdInterstitialView(final Context context
      , final String frameId
      , final AdInterstitialListener listener) {
    super(context);
    mFrameId = frameId;
    mListener = listener;
    setStatusInit();
    mCurrentDisplayRate = 1.0;
    setAdvertisingId(AdvertisingId.getEmpty());
    mFetcher = new AdvertisingIdFetcher();
  }

  private void setAdvertisingId(final AdvertisingId advertisingId) {
    mAdvertisingId = advertisingId;
  }

  /**
   * Null arguments fall back to OTHER and empty strings.
   */
  public void setPlatform(final Platform platform, final String platformVersion, final String bridgeVersion) {
    if (platform == null) {
      this.mPlatform = Platform.OTHER;
    } else {
      this.mPlatform = platform;
    }
    if (platformVersion == null) {
      this.mPlatformVersion = "";
    } else {
      this.mPlatformVersion = platformVersion;
    }
    if (bridgeVersion == null) {
      this.mBridgeVersion = "";
    } else {
      this.mBridgeVersion = bridgeVersion;
    }
  }

  /**
   * The status stays INIT here. Loading continues asynchronously in AdvertisingIdFetcherCallback,
   * which calls init.
   */
  public void load() {
    if (!validateOnLoad()) {
      return;
    }
    mFetcher.fetch(getContext(), new AdvertisingIdFetcherCallback(this));
  }

  /**
   * Failures are reported through onLoadFailure, and the status is left as it was.
   */
  private boolean validateOnLoad() {
    BELVEVO_LOG.d("validateOnLoad()");
    if (TextUtils.isEmpty(mFrameId)) {
      BELVEVO_LOG.d("AdInterstitialListener#onLoadFailure(FrameIdNotFoundException e)");
      mListener.onLoadFailure(new FrameIdNotFoundException());
      return false;
    }

    if (!SystemInfoUtil.isNetworkAvailable(getContext())) {
      BELVEVO_LOG.d("AdInterstitialListener#onLoadFailure(NetworkNotFoundException e)");
      mListener.onLoadFailure(new NetworkNotFoundException());
      return false;
    }

    return true;
  }

  /**
   * The web views are created before the client loads, so the fetch callbacks always have views to
   * fill. If the URLs cannot be built, the status is FAILURE and no web views exist.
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
      final URL configUrl = AdInterstitialConfigURLBuilder.build(mFrameId);
      final URL infoUrl = AdInfoURLBuilder.build(getContext(),
          mFrameId, mAdvertisingId, false, mPlatform, mPlatformVersion, mBridgeVersion);

      mClient = new AdInterstitialClient(configUrl, infoUrl, new AdInterstitialClientOnFetchListener(
          this, mListener));
      return true;
    } catch (final MalformedURLException | UnsupportedEncodingException e) {
      setCauseException(new AdNetworkApiException(e));
      setStatusFailure();
      BELVEVO_LOG.d("AdInterstitialListener#onLoadFailure(Exception e)", e);
      mListener.onLoadFailure(new AdNetworkApiException(e));
      return false;
    }
  }

  private void initLayoutParams() {
    // Semi-transparent black backdrop behind the ad, with alpha 170 of 255.
    setBackgroundColor(Color.argb(170, 0, 0, 0));
    final LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    setLayoutParams(layoutParams);
  }

  private void initWebView() {
    // A single client is shared by both web views, so links behave the same in either orientation.
    final WebViewClient webViewClient = new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        if (url == null) {
          return false;
        }

        // Returning true stops the web view from loading the close URL itself.
        if (url.startsWith(Constants.AD_CLOSE_URL)) {
          dismissAndDestroy();
          return true;
        }

        // DO_NOT_CALL_BACK を含む URL はタップとして通知しない
        if (!url.contains(Constants.DO_NOT_CALL_BACK)) {
          BELVEVO_LOG.d("AdInterstitialListener#onTapAd()");
          mListener.onTapAd();
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed to start an activity from a context that may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only when some app can handle the URL: the overlay is removed, then the URL opens
        // outside. Otherwise false lets the web view load it in place.
        if (SystemInfoUtil.isIntentAvailable(view.getContext(), intent)) {
          dismissAndDestroy();
          view.getContext().startActivity(intent);
          return true;
        }
        BELVEVO_LOG.d("This intent is not available. URL=" + url);
        return false;
      }

      @Override
      public void onReceivedError(final WebView view, final int errorCode,
                                  final String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        BELVEVO_LOG.d("errorCode=" + errorCode);
        BELVEVO_LOG.d("description=" + description);
        BELVEVO_LOG.d("failingUrl=" + failingUrl);
      }
    };

    mPortraitWebView = new AdInterstitialWebView(getContext(), Configuration.ORIENTATION_PORTRAIT);
    mPortraitWebView.setWebViewClient(webViewClient);
    mLandscapeWebView = new AdInterstitialWebView(getContext(), Configuration.ORIENTATION_LANDSCAPE);
    mLandscapeWebView.setWebViewClient(webViewClient);
  }

  /**
   * onCloseAd fires only when the view was really removed from its window. Destroying an ad that
   * was never shown reports no close.
   */
  public void dismissAndDestroy() {
    final boolean close = dismiss();
    destroy();
    if (close) {
      BELVEVO_LOG.d("AdInterstitialListener#onCloseAd()");
      mListener.onCloseAd();
    }
  }

  /**
   * If the window cannot be added, the status goes to FAILURE and then destroy() sets DESTROY.
   */
  public void show() {
    if (!validateOnShow()) {
      return;
    }

    try {
      final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

      // Adding the view to the window attaches it, which later lets dismiss() find a parent and
      // window token.
      windowManager.addView(this, getWindowManagerLayoutParams());
      showWebView();
      setStatusShow();
      BELVEVO_LOG.d("AdInterstitialListener#onShowAd()");
      mListener.onShowAd();
      sendImpression();
    } catch (final WindowManager.BadTokenException e) {
      BELVEVO_LOG.d("The view context has already died.", e);
      BELVEVO_LOG.d("AdInterstitialListener#onShowFailure(AdIllegalStateException e)");
      setStatusFailure();
      mListener.onShowFailure(new AdIllegalStateException(e));
      destroy();
    }
  }

  /**
   * Statuses are tested in this order, so the display-rate roll is reached only in LOADED. A
   * cancelled roll leaves LOADED, and a later show() rolls again. FAILURE destroys the view, so
   * the next show() reports "destroyed".
   */
  private boolean validateOnShow() {
    if (!SystemInfoUtil.isNetworkAvailable(getContext())) {
      BELVEVO_LOG.d("AdInterstitialListener#onShowFailure(NetworkNotFoundException e)");
      mListener.onShowFailure(new NetworkNotFoundException());
      return false;
    }

    if (isInit()) {
      BELVEVO_LOG.d("AdInterstitialListener#onShowFailure(AdIllegalStateException e):init");
      mListener.onShowFailure(new AdIllegalStateException("The ad is not loaded. Please load again."));
      return false;
    }

    if (isLoading()) {
      BELVEVO_LOG.d("AdInterstitialListener#onShowFailure(AdIllegalStateException e):loading");
      mListener.onShowFailure(new AdIllegalStateException("The ad is loading."));
      return false;
    }

    if (isFailure()) {
      BELVEVO_LOG.d("AdInterstitialListener#onShowFailure(Exception e):failure", mCauseException);
      mListener.onShowFailure(mCauseException);
      destroy();
      return false;
    }

    if (isDestroy()) {
      BELVEVO_LOG.d("AdInterstitialListener#onShowFailure(AdIllegalStateException e):destroy");
      mListener.onShowFailure(new AdIllegalStateException("The ad is destroyed. Please load again."));
      return false;
    }

    if (isShow()) {
      BELVEVO_LOG.d("AdInterstitialListener#onShowFailure(AdIllegalStateException e):show");
      mListener.onShowFailure(new AdIllegalStateException("The ad is showing now."));
      return false;
    }

    if (!isDisplay()) {
      BELVEVO_LOG.d("AdInterstitialListener#onCancelDisplayRate()");
      mListener.onCancelDisplayRate();
      return false;
    }

    return true;
  }

  /**
   * Math.random() is in [0, 1): a rate of 0.3 passes about 30% of calls, and a rate of 1 or more
   * passes every call. ADMOB always passes.
   */
  private boolean isDisplay() {
    return Math.random() <= mCurrentDisplayRate || mPlatform == Platform.ADMOB;
  }

  /**
   * NOT_TOUCH_MODAL passes touches outside the window to windows behind it. NOT_FOCUSABLE keeps
   * key input with the host. TRANSLUCENT lets the backdrop's alpha show through.
   */
  private WindowManager.LayoutParams getWindowManagerLayoutParams() {
    final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        PixelFormat.TRANSLUCENT);
    layoutParams.gravity = Gravity.CENTER;
    return layoutParams;
  }

  private void showWebView() {
    // Clearing first keeps exactly one web view attached when this runs again on a configuration
    // change.
    removeAllViews();
    if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      addView(mPortraitWebView);
    } else {
      addView(mLandscapeWebView);
    }
  }

  private void sendImpression() {
    mClient.sendImpression(mImpressionUrl);
  }

  /**
   * Returns true only when this call removed the view. dismissAndDestroy uses the result to decide
   * on onCloseAd.
   */
  private boolean dismiss() {
    if (isDestroy()) {
      return false;
    }

    if (getParent() == null || getWindowToken() == null) {
      BELVEVO_LOG.d("View not attached to window manager.");
      return false;
    }
    try {
      final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
      windowManager.removeView(this);
    } catch (final IllegalArgumentException e) {
      BELVEVO_LOG.d("View not attached to window manager.", e);
      return false;
    }
    return true;
  }

  public void destroy() {
    // Before loading starts only the advertising ID fetch can be running: it is cancelled, and the
    // view stays INIT for a later load(). A no-op when already destroyed, so repeated calls are
    // harmless.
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
      // The result is ignored here, so destroy() alone never reports onCloseAd.
      dismiss();
    }
    setStatusDestroy();
    mFetcher.onDestroy();
    mFetcher = null;
    // A URL building failure in initClient leaves FAILURE with no client or web views.
    if (mClient != null) {
      mClient.destroy();
      mClient = null;
    }
    removeAllViews();
    // initWebView creates both views together, so checking the portrait one covers the landscape
    // one too.
    if (mPortraitWebView != null) {
      mPortraitWebView.destroyWebView();
      mPortraitWebView = null;
      mLandscapeWebView.destroyWebView();
      mLandscapeWebView = null;
    }
  }

  public boolean isInit() {
    return mStatus == Status.INIT;
  }

  public boolean isLoading() {
    return mStatus == Status.LOADING;
  }

  public boolean isLoaded() {
    return mStatus == Status.LOADED;
  }

  public boolean isShow() {
    return mStatus == Status.SHOW;
  }

  private boolean isFailure() {
    return mStatus == Status.FAILURE;
  }

  private boolean isDestroy() {
    return mStatus == Status.DESTROY;
  }

  private void setStatusInit() {
    mStatus = Status.INIT;
  }

  private void setStatusLoading() {
    mStatus = Status.LOADING;
  }

  private void setStatusLoaded() {
    mStatus = Status.LOADED;
  }

  private void setStatusShow() {
    mStatus = Status.SHOW;
  }

  private void setStatusFailure() {
    mStatus = Status.FAILURE;
  }

  private void setStatusDestroy() {
    mStatus = Status.DESTROY;
  }

  @Override
  protected void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Attaches the web view that matches the new orientation.
    showWebView();
  }

  @Override
  protected void onWindowVisibilityChanged(final int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // When the host window is hidden, the ad is closed and destroyed. It is not restored when the
    // window becomes visible again.
    switch (visibility) {
      case INVISIBLE:
      case GONE:
        dismissAndDestroy();
        break;
      default:
        break;
    }
  }

  /**
   * In landscape the display sides are swapped, so both checks measure against portrait-oriented
   * pixels. For example, at density 2 a 300x500 portrait size needs at least 600x1000 px. A
   * 500x300 landscape size needs a height of at least 1000 and a width of at least 600.
   */
  private boolean isInvalidDisplaySize(final AdInterstitialClient.AdInterstitialResult result) {
    final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    final float density = getContext().getResources().getDisplayMetrics().density;

    int currentHeight;
    int currentWidth;
    if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      currentHeight = display.getHeight();
      currentWidth = display.getWidth();
    } else {
      currentHeight = display.getWidth();
      currentWidth = display.getHeight();
    }

    final Size pSize = result.getConfig().portrait.size;
    final Size lSize = result.getConfig().landscape.size;

    if (currentWidth < pSize.width * density || currentHeight < pSize.height * density) {
      return true;
    } else if (currentHeight < lSize.width * density || currentWidth < lSize.height * density) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Both orientations are loaded up front, and the ad's impression URL is stored for show().
   */
  private void loadWebView(final AdInterstitialClient.AdInterstitialResult result) {
    mPortraitWebView.clearWebView();
    mPortraitWebView.loadWebView(result.getConfig(), result.getInfo());
    mLandscapeWebView.clearWebView();
    mLandscapeWebView.loadWebView(result.getConfig(), result.getInfo());
    mImpressionUrl = result.getInfo().ad.impUrl;
  }

  /**
   * Reports the no-ad outcome to the config's noAdUrl. The client ignores a null URL.
   */
  private void sendNoAdImpression(final AdInterstitialClient.AdInterstitialResult result) {
    mImpressionUrl = result.getConfig().noAdUrl;
    sendImpression();
  }

  private void setCurrentDisplayRate(final double displayRate) {
    mCurrentDisplayRate = displayRate;
  }


  private void setCauseException(final Exception causeException) {
    mCauseException = causeException;
  }

  private enum Status {
    INIT,
    LOADING,
    LOADED,
    SHOW,
    FAILURE,
    DESTROY
  }

  /**
   * Runs on the main thread through the client's UI handler.
   */
  private class AdInterstitialClientOnFetchListener implements AdInterstitialClient.OnFetchListener {

    private final AdInterstitialView mAdInterstitialView;
    private final AdInterstitialListener mAdInterstitialListener;

    private AdInterstitialClientOnFetchListener(final AdInterstitialView interstitialView,
                                                final AdInterstitialListener listener) {
      this.mAdInterstitialView = interstitialView;
      this.mAdInterstitialListener = listener;
    }

    @Override
    public void onSuccess(@NonNull final AdInterstitialClient.AdInterstitialResult result) {
      // Results are ignored once the view has left LOADING.
      if (!mAdInterstitialView.isLoading()) {
        return;
      }

      // A display too small for either orientation ends in FAILURE before any web view is loaded.
      if (mAdInterstitialView.isInvalidDisplaySize(result)) {
        mAdInterstitialView.setCauseException(new DisplaySizeTooSmallException());
        mAdInterstitialView.setStatusFailure();
        BELVEVO_LOG.d("AdInterstitialListener#onLoadFailure(DisplaySizeTooSmallException e)");
        mAdInterstitialListener.onLoadFailure(new DisplaySizeTooSmallException());
        return;
      }

      // The display rate is stored before LOADED, so any later show() rolls against the config's
      // value.
      mAdInterstitialView.setCurrentDisplayRate(result.getConfig().displayRate);
      mAdInterstitialView.setStatusLoaded();
      mAdInterstitialView.loadWebView(result);
      BELVEVO_LOG.d("AdInterstitialListener#onReceiveAd()");
      mAdInterstitialListener.onReceiveAd();
    }

    @Override
    public void onFailureNoAd(@NonNull final AdInterstitialClient.AdInterstitialResult result, @NonNull final Exception e) {
      if (!mAdInterstitialView.isLoading()) {
        return;
      }
      // The no-ad impression is sent only when the display is large enough for the ad.
      if (mAdInterstitialView.isInvalidDisplaySize(result)) {
        mAdInterstitialView.setCauseException(new DisplaySizeTooSmallException());
        mAdInterstitialView.setStatusFailure();
        BELVEVO_LOG.d("AdInterstitialListener#onLoadFailure(DisplaySizeTooSmallException e)");
        mAdInterstitialListener.onLoadFailure(new DisplaySizeTooSmallException());
      } else {
        mAdInterstitialView.sendNoAdImpression(result);
        mAdInterstitialView.setCauseException(new AdNetworkApiException(e));
        mAdInterstitialView.setStatusFailure();
        BELVEVO_LOG.d("AdInterstitialListener#onLoadFailure(Exception e)", e);
        mAdInterstitialListener.onLoadFailure(new AdNetworkApiException(e));
      }
    }

    @Override
    public void onFailure(@NonNull final Exception e) {
      mAdInterstitialView.setCauseException(new AdNetworkApiException(e));
      mAdInterstitialView.setStatusFailure();
      BELVEVO_LOG.d("AdInterstitialListener#onLoadFailure(Exception e)", e);
      mAdInterstitialListener.onLoadFailure(new AdNetworkApiException(e));
    }
  }

  private class AdvertisingIdFetcherCallback implements AdvertisingIdFetcher.Callback {

    private final AdInterstitialView mAdInterstitialView;

    public AdvertisingIdFetcherCallback(final AdInterstitialView adInterstitialView) {
      this.mAdInterstitialView = adInterstitialView;
    }

    @Override
    public void onAdvertisingIdFetched(@NonNull final AdvertisingId advertisingId) {
      this.mAdInterstitialView.setAdvertisingId(advertisingId);
      this.mAdInterstitialView.init();
    }
  }
}
