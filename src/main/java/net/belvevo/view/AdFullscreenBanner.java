package net.belvevo.view;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.AdOutOfStockException;
import net.belvevo.exception.DisplaySizeTooSmallException;
import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.HttpStatusException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.exception.ParentNotFoundException;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.fullscreen.AdFullscreenBannerClient;
import net.belvevo.internal.fullscreen.AdFullscreenBannerWebView;
import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.model.ViewSize;
import net.belvevo.internal.network.builder.AdFullscreenBannerConfigURLBuilder;
import net.belvevo.internal.network.builder.AdInfoURLBuilder;
import net.belvevo.internal.util.AdvertisingIdFetcher;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.listener.AdFullscreenBannerListener;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;

/**
 * {@link AdFullscreenBanner} is for showing Belvevo fullscreen Ad.
 * <br>
 * This is an Ad fullscreen Layout. It extends {@link RelativeLayout}.
 * <br>
 * <p>
 * After create,
 * You must set {@link AdFullscreenBannerListener}, {@link RelativeLayout.LayoutParams} and call {@link #load()}.
 * <br><br>
 * <pre>
 * public class MainActivity extends Activity {
 *
 *     private AdFullscreenBanner mAdFullscreenBanner;
 *
 *     {@literal @}Override
 *     protected void onCreate(Bundle savedInstanceState) {
 *         super.onCreate(savedInstanceState);
 *         setContentView(R.layout.activity_main);
 *         mAdFullscreenBanner = new AdFullscreenBanner(this, "${frame_id}", new AdFullscreenBannerListener() {
 *
 *             {@literal @}Override
 *             public void onFailure(AdFullscreenBanner fullscreenBanner, Exception e) {
 *
 *             }
 *
 *             {@literal @}Override
 *             public void onReceiveAd(AdFullscreenBanner fullscreenBanner) {
 *
 *             }
 *
 *             {@literal @}Override
 *             public void onTapAd(AdFullscreenBanner fullscreenBanner) {
 *
 *             }
 *         });
 *         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
 *                 RelativeLayout.LayoutParams.MATCH_PARENT,
 *                 RelativeLayout.LayoutParams.MATCH_PARENT
 *         );
 *         mAdFullscreenBanner.setLayoutParams(params);
 *         RelativeLayout mainRelativeLayout = findViewById(R.id.main_relative_layout);
 *         mainRelativeLayout.addView(mAdFullscreenBanner);
 *         mAdFullscreenBanner.load();
 *     }
 *
 * }
 * </pre>
 * </p>
 *
 */
public class AdFullscreenBanner extends RelativeLayout {

    /**
     * INIT lasts until init() has built the client and web view. LOAD means a result may arrive,
     * VIEW means an Ad is shown, BACKGROUND means the banner is hidden, and DESTROY is final. Only
     * LOAD and VIEW let a received result be shown.
     */
    private enum Status {
        INIT, LOAD, VIEW, BACKGROUND, DESTROY
    }

    /**
     * Used when no listener is given, so callbacks never need a null check. It keeps no state, so
     * one shared instance serves every banner.
     */
    private static class EmptyAdFullscreenBannerListener extends AdFullscreenBannerListener {

        @Override
        public void onReceiveAd(AdFullscreenBanner fullscreenBanner) {
            // do nothing.
        }

        @Override
        public void onTapAd(AdFullscreenBanner fullscreenBanner) {
            // do nothing.
        }

        @Override
        public void onFailure(AdFullscreenBanner fullscreenBanner, Exception e) {
            // do nothing.
        }

    }

    private final static BelvevoLog BELVEVO_LOG = new BelvevoLog(AdFullscreenBanner.class);

    private static final EmptyAdFullscreenBannerListener sEmptyListener = new EmptyAdFullscreenBannerListener();

    /**
     * new Handler() binds to the Looper of the thread running the constructor, so the banner must
     * be built on a thread that has one.
     */
    @NonNull
    private final Handler mUiHandler;
    private final String mFrameId;

    @NonNull
    private AdFullscreenBannerListener mListener;
    private AdFullscreenBannerWebView mWebView;
    private AdFullscreenBannerClient mClient;

    // platform info.
    @NonNull
    private Platform mPlatform = Platform.OTHER;
    @NonNull
    private String mPlatformVersion = "";
    @NonNull
    private String mBridgeVersion = "";

    @NonNull
    private Status mStatus;

    @NonNull
    private AdvertisingId mAdvertisingId;
    private AdvertisingIdFetcher mFetcher;

    /**
     * {@link AdFullscreenBanner} constructor,
     * It read the frame_id from xml and starts loading.
     * You must specified the frame_id.
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public AdFullscreenBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute may be missing, which gives null; load() then reports
        // FrameIdNotFoundException.
        mFrameId = getFrameId(attrs);
        mUiHandler = new Handler();
        mStatus = Status.INIT;
        mListener = sEmptyListener;
        setAdvertisingId(AdvertisingId.getEmpty());
        mFetcher = new AdvertisingIdFetcher();
        BELVEVO_LOG.d("SDK version=" + SystemInfoUtil.getSDKVersionName() + ", frame id=" + mFrameId);
        // Loading starts at once, and XML cannot supply a listener, so failures found here reach
        // only the empty listener.
        load();
    }

    /**
     * {@link AdFullscreenBanner} constructor,
     * the listener will be initialized with empty listener.
     *
     * @param context Context
     * @param frameId Frame ID
     */
    public AdFullscreenBanner(Context context, String frameId) {
        this(context, frameId, null);
    }

    /**
     * {@link AdFullscreenBanner} constructor.
     *
     * @param context  Context
     * @param frameId  Frame ID
     * @param listener AdFullscreenBannerListener
     */
    public AdFullscreenBanner(Context context, String frameId, AdFullscreenBannerListener listener) {
        super(context);
        mFrameId = frameId;
        mUiHandler = new Handler();
        mStatus = Status.INIT;
        if (listener == null) {
            mListener = sEmptyListener;
        } else {
            mListener = listener;
        }
        setAdvertisingId(AdvertisingId.getEmpty());
        mFetcher = new AdvertisingIdFetcher();
        // Fills the parent by default. The Ad is still rejected later if the measured size is
        // under half the display in either direction.
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        BELVEVO_LOG.d("SDK version=" + SystemInfoUtil.getSDKVersionName() + ", frame id=" + mFrameId);
    }

    private String getFrameId(AttributeSet attrs) {
        // Reads the unprefixed frame_id attribute and returns null when it is absent.
        return attrs.getAttributeValue(null, "frame_id");
    }

    private void setAdvertisingId(@NonNull AdvertisingId advertisingId) {
        mAdvertisingId = advertisingId;
    }

    /**
     * Loads the Ad. Does nothing if loading has already started.
     * <p>
     * The frame ID and the network are checked first, then the advertising ID
     * is fetched and the Ad is requested.
     * </p>
     * <br>
     * When the Ad is received, this View must have a parent and be at least half
     * the display size, otherwise {@link AdFullscreenBannerListener} receives
     * {@link ParentNotFoundException} or {@link DisplaySizeTooSmallException}.
     * <br>
     * This View will fail to delegate callback with
     * {@link FrameIdNotFoundException}, {@link NetworkNotFoundException}
     *
     * @see #getFrameId(AttributeSet)
     */
    public void load() {
        BELVEVO_LOG.d("load()");
        // Status leaves INIT only in init(), so once init() has run, or after destroy(), later
        // calls stop here.
        if (mStatus != Status.INIT) {
            BELVEVO_LOG.d("This banner is already loading.");
            return;
        }
        if (validateOnLoad()) {
            // The callback runs init(), which needs the fetched ID to build the info URL.
            mFetcher.fetch(getContext(), new AdvertisingIdFetcherCallback(this));
        }
    }

    private boolean validateOnLoad() {
        // Null and empty frame IDs both fail here, before any fetch starts.
        if (TextUtils.isEmpty(mFrameId)) {
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, FrameIdNotFoundException e)");
            mListener.onFailure(this, new FrameIdNotFoundException());
            return false;
        }
        if (!SystemInfoUtil.isNetworkAvailable(getContext())) {
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, NetworkNotFoundException e)");
            mListener.onFailure(this, new NetworkNotFoundException());
            return false;
        }
        return true;
    }

    private void init() {
        // If building a URL throws, mStatus stays INIT, so load() can be called again.
        try {
            initClient();
            initWebView();

            // Must be LOAD before the request, or loadAd would drop the result.
            mStatus = Status.LOAD;
            mClient.load();
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, Exception e)", e);
            mListener.onFailure(this, new AdNetworkApiException(e));
        }
    }

    private void initClient() throws UnsupportedEncodingException, MalformedURLException {
        final URL configUrl = AdFullscreenBannerConfigURLBuilder.build(mFrameId);
        final URL infoUrl = AdInfoURLBuilder.build(getContext(), mFrameId, mAdvertisingId,
                false, mPlatform, mPlatformVersion, mBridgeVersion);
        // The fetch listener keeps mListener as it is at this moment.
        mClient = new AdFullscreenBannerClient(configUrl, infoUrl, new AdFullscreenBannerClientOnFetchListener(this,
                mListener));
    }

    private void initWebView() {
        // Drops any earlier web view so the new one is the only child.
        removeAllViews();
        mWebView = new AdFullscreenBannerWebView(getContext(), this, mListener);
        addView(mWebView);
    }

    private void loadAd(@NonNull AdFullscreenBannerClient.AdFullscreenBannerResult result) throws JSONException {
        if (validateOnLoadAd(result)) {
            // A result that arrives in INIT or BACKGROUND is dropped without any callback.
            switch (mStatus) {
                case LOAD:
                case VIEW:
                    mStatus = Status.VIEW;

                    // Clears the earlier content, so a further result in VIEW replaces the Ad on
                    // screen.
                    mWebView.clearWebView();
                    mWebView.loadWebView(result.getConfig(), result.getInfo(), getViewSize());
                    mWebView.show();

                    // The impression goes out only after the Ad is shown, and before onReceiveAd.
                    sendImpression(result.getInfo().ad.impUrl);
                    BELVEVO_LOG.d("AdFullscreenBannerListener#onReceiveAd(AdFullscreenBanner fullscreenBanner)");
                    mListener.onReceiveAd(this);
                    break;
                default:
                    break;
            }
        }
    }

    private void sendImpression(URL url) {
        mClient.sendImpression(url);
    }

    private boolean validateOnLoadAd(AdFullscreenBannerClient.AdFullscreenBannerResult result) {
        // Checked when the result arrives, not in load(), so the banner may be added to a parent
        // after load() is called.
        if (getParent() == null) {
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, ParentNotFoundException e)");
            mListener.onFailure(this, new ParentNotFoundException());
            return false;
        }

        if (isInvalidDisplaySize(getContext())) {
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdBanner banner, DisplaySizeTooSmallException e)");
            mListener.onFailure(this, new DisplaySizeTooSmallException());
            return false;
        }
        return true;
    }

    private boolean isInvalidDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // True when either measured side is under half the display. Example: on a 1080x1920
        // display the view needs at least 540x960 px; 1081 wide also needs only 540 because of
        // integer division. An unmeasured view has size 0 and fails.
        return display.getWidth() / 2 > getMeasuredWidth() || display.getHeight() / 2 > getMeasuredHeight();
    }

    private ViewSize getViewSize() {
        // Converts measured pixels to dp, truncating. Example: 1080x1794 px at density 3.0 gives
        // 360x598; 1081 px also gives 360.
        return new ViewSize((int) (getMeasuredWidth() / getResources().getDisplayMetrics().density),
                (int) (getMeasuredHeight() / getResources().getDisplayMetrics().density));
    }

    /**
     * Set your platform info, to use Mediation SDK.
     * If you don't use Mediation SDK, set {@link net.belvevo.internal.common.Platform#OTHER}.
     *
     * @param platform        {@link Platform} (null: {@link Platform#OTHER})
     * @param platformVersion Platform version (null: empty string)
     * @param bridgeVersion   Bridge SDK version (null: empty string)
     */
    public void setPlatform(Platform platform, String platformVersion, String bridgeVersion) {
        // These values are read only in initClient, so they count only if set before init() runs.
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

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Window visibility and the view's own visibility drive the same pause and resume.
        switch (visibility) {
            case VISIBLE:
                resume();
                break;
            case INVISIBLE:
            case GONE:
                pause();
                break;
            default:
                // no case.
                break;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        switch (visibility) {
            case VISIBLE:
                resume();
                break;
            case INVISIBLE:
            case GONE:
                pause();
                break;
            default:
                // no case.
                break;
        }
    }

    private void resume() {
        BELVEVO_LOG.d("resume()");
        // Only BACKGROUND goes back to LOAD, so visibility never moves the banner out of INIT and
        // never starts a load.
        if (mStatus == Status.BACKGROUND) {
            mStatus = Status.LOAD;
        }
    }

    private void pause() {
        BELVEVO_LOG.d("pause()");
        // INIT is skipped so that hiding the banner before loading does not block a later load(),
        // and DESTROY so that it stays final. Anything still queued on mUiHandler is cleared.
        if (mStatus != Status.INIT && mStatus != Status.DESTROY) {
            mStatus = Status.BACKGROUND;
            mUiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Releases the fetcher, the client and the web view of this View
     * if loading has started, or cancels the advertising ID fetch before that.
     * Calling {@link #load()} or this method after destroying does nothing.
     */
    public void destroy() {
        // In INIT only the advertising ID fetch may be running. In LOAD, VIEW and BACKGROUND,
        // init() has succeeded, so the fetcher, client and web view all exist.
        if (mStatus == Status.INIT) {
            mFetcher.onDestroy();
        } else if (mStatus != Status.DESTROY) {
            BELVEVO_LOG.d("destroy()");
            mFetcher.onDestroy();
            mFetcher = null;
            mClient.destroy();
            mClient = null;
            mUiHandler.removeCallbacksAndMessages(null);
            mWebView.destroyWebView();
            mWebView = null;
        }
        mStatus = Status.DESTROY;
    }

    private class AdvertisingIdFetcherCallback implements AdvertisingIdFetcher.Callback {

        @NonNull
        private final AdFullscreenBanner mAdFullscreenBanner;

        AdvertisingIdFetcherCallback(@NonNull AdFullscreenBanner fullscreenBanner) {
            mAdFullscreenBanner = fullscreenBanner;
        }

        @Override
        public void onAdvertisingIdFetched(@NonNull AdvertisingId advertisingId) {
            // The ID must be stored before init(), which reads it for the info URL.
            mAdFullscreenBanner.setAdvertisingId(advertisingId);
            mAdFullscreenBanner.init();
        }

    }

    private class AdFullscreenBannerClientOnFetchListener implements AdFullscreenBannerClient.OnFetchListener {

        @NonNull
        private final AdFullscreenBanner mAdFullscreenBanner;
        @NonNull
        private final AdFullscreenBannerListener mAdFullscreenBannerListener;

        AdFullscreenBannerClientOnFetchListener(@NonNull AdFullscreenBanner fullscreenBanner,
                                                @NonNull AdFullscreenBannerListener listener) {
            mAdFullscreenBanner = fullscreenBanner;
            mAdFullscreenBannerListener = listener;
        }

        @Override
        public void onSuccess(@NonNull AdFullscreenBannerClient.AdFullscreenBannerResult result) {
            try {
                // A JSONException raised while showing the result is reported as
                // AdIllegalStateException.
                mAdFullscreenBanner.loadAd(result);
            } catch (JSONException e) {
                BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, Exception e)", e);
                mAdFullscreenBannerListener.onFailure(mAdFullscreenBanner, new AdIllegalStateException(e));
            }
        }

        @Override
        public void onSuccessNoAd(@NonNull AdFullscreenBannerClient.AdFullscreenBannerResult result, @NonNull Exception e) {
            // The no-Ad URL from the config is sent before the listener hears of the failure.
            mAdFullscreenBanner.sendImpression(result.getConfig().noAdUrl);
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, Exception e)", e);
            // HTTP 204 means no Ad is in stock and maps to AdOutOfStockException. Every other
            // cause becomes AdNetworkApiException.
            if (e instanceof HttpStatusException && ((HttpStatusException) e).code == HttpURLConnection.HTTP_NO_CONTENT) {
                mAdFullscreenBannerListener.onFailure(mAdFullscreenBanner, new AdOutOfStockException(e));
            } else {
                mAdFullscreenBannerListener.onFailure(mAdFullscreenBanner, new AdNetworkApiException(e));
            }
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            BELVEVO_LOG.d("AdFullscreenBannerListener#onFailure(AdFullscreenBanner fullscreenBanner, Exception e)", e);
            mAdFullscreenBannerListener.onFailure(mAdFullscreenBanner, new AdNetworkApiException(e));
        }

    }

}
