package net.belvevo.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.interstitial.AdInterstitialView;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.listener.AdInterstitialListener;
import net.belvevo.util.BelvevoLog;

/**
 * {@link AdInterstitial} is for showing Belvevo interstitial Ad.
 * <p>
 * After create,
 * You must set {@link AdInterstitialListener} and call {@link #load()}.
 * After loading and prepare is complete, call {@link #show()}.
 * <br><br>
 *
 * <pre>
 * public class MainActivity extends Activity {
 *
 *     private AdInterstitial mAdInterstitial;
 *
 *     {@literal @}Override
 *     protected void onCreate(Bundle savedInstanceState) {
 *         super.onCreate(savedInstanceState);
 *         // your layout xml.
 *         setContentView(R.layout.activity_main);
 *
 *         mAdInterstitial = new AdInterstitial(this, "${frame_id}", new AdInterstitialListener() {
 *
 *             {@literal @}Override
 *             public void onReceiveAd() {
 *                 if (mAdInterstitial.isLoaded()) {
 *                     mAdInterstitial.show();
 *                 }
 *             }
 *
 *             {@literal @}Override
 *             public void onShowAd() {
 *
 *             }
 *
 *             {@literal @}Override
 *             public void onCancelDisplayRate() {
 *
 *             }
 *
 *             {@literal @}Override
 *             public void onTapAd() {
 *
 *             }
 *
 *             {@literal @}Override
 *             public void onCloseAd() {
 *
 *             }
 *
 *             {@literal @}Override
 *             public void onLoadFailure(Exception e) {
 *                 // exception info
 *                 e.printStackTrace();
 *             }
 *
 *             {@literal @}Override
 *             public void onShowFailure(Exception e) {
 *                 // exception info
 *                 e.printStackTrace();
 *             }
 *         });
 *
 *         // set platform info.
 *         // If you use Mediation SDK, set the Mediation type and each sdk version.
 *         // If you use Original SDK, set nothing.
 *
 *         // you have to load before show()
 *         mAdInterstitial.load();
 *     }
 * }
 * </pre>
 * </p>
 *
 */
public class AdInterstitial {

    /**
     * Used when no listener is given, so the view can always call back without null checks. It
     * keeps no state, so one instance is shared.
     */
    private static class EmptyAdInterstitialListener extends AdInterstitialListener {

        @Override
        public void onReceiveAd() {
            // do nothing.
        }

        @Override
        public void onShowAd() {
            // do nothing.
        }

        @Override
        public void onCancelDisplayRate() {
            // do nothing.
        }

        @Override
        public void onTapAd() {
            // do nothing.
        }

        @Override
        public void onCloseAd() {
            // do nothing.
        }

        @Override
        public void onLoadFailure(Exception e) {
            // do nothing.
        }

        @Override
        public void onShowFailure(Exception e) {
            // do nothing.
        }

    }

    private final static BelvevoLog BELVEVO_LOG = new BelvevoLog(AdInterstitial.class);

    private static final EmptyAdInterstitialListener sEmptyListener = new EmptyAdInterstitialListener();

    @NonNull
    private final Context mContext;
    @NonNull
    private final String mFrameId;
    @NonNull
    private final AdInterstitialListener mListener;

    // view
    @NonNull
    private AdInterstitialView mAdInterstitialView;

    // platform info.
    @NonNull
    private Platform mPlatform = Platform.OTHER;
    @NonNull
    private String mPlatformVersion = "";
    @NonNull
    private String mBridgeVersion = "";

    /**
     * {@link AdInterstitial} constructor,
     * the listener will be initialized with empty listener.
     *
     * @param context Context
     * @param frameId Frame ID
     * @see #AdInterstitial(Context, String, AdInterstitialListener)
     */
    public AdInterstitial(Context context, String frameId) {
        this(context, frameId, null);
    }

    /**
     * {@link AdInterstitial} constructor,
     *
     * @param context  Context
     * @param frameId  Frame ID
     * @param listener AdInterstitialListener
     */
    public AdInterstitial(Context context, String frameId, AdInterstitialListener listener) {
        // set variable.
        mContext = context;
        // Null and empty frame IDs are both stored as "", so mFrameId is never null.
        if (!TextUtils.isEmpty(frameId)) {
            mFrameId = frameId;
        } else {
            mFrameId = "";
        }
        if (listener != null) {
            mListener = listener;
        } else {
            mListener = sEmptyListener;
        }

        // The view is created at once, so the state queries always have a view to ask.
        mAdInterstitialView = new AdInterstitialView(mContext, mFrameId, mListener);

        BELVEVO_LOG.d("SDK version=" + SystemInfoUtil.getSDKVersionName() + ", frame id=" + mFrameId);
    }

    /**
     * Load interstitial ad.
     * load() is necessary before show()
     * <p>
     * If necessary, this Interstitial will delegate callback of result to {@link AdInterstitialListener}.
     * </p>
     * <br>
     * This Interstitial will fail to delegate callback with some Exception.
     */
    public void load() {
        BELVEVO_LOG.d("load()");
        // No load starts while an Ad is on screen; the current view is kept and the listener gets
        // AdIllegalStateException.
        if (mAdInterstitialView.isShow()) {
            // The ad is showing now.
            BELVEVO_LOG.d("The ad is showing now.");
            BELVEVO_LOG.d("AdInterstitialListener#onLoadFailure(AdIllegalStateException e)");
            mListener.onLoadFailure(new AdIllegalStateException("The ad is showing now."));
        } else if (mAdInterstitialView.isInit()) {
            // do load.
            mAdInterstitialView.setPlatform(mPlatform, mPlatformVersion, mBridgeVersion);
            // Platform info reaches the view only on load, so setPlatform takes effect at the next
            // load().
            mAdInterstitialView.load();
        } else {
            // It is already loading/loaded.
            // So we reload here.
            reloadAdInterstitialView();
        }
    }

    /**
     * Any view that has left INIT and is not showing is destroyed and replaced. Calling load()
     * again therefore discards a loaded Ad and requests a new one.
     */
    private void reloadAdInterstitialView() {
        mAdInterstitialView.destroy();

        mAdInterstitialView = new AdInterstitialView(mContext, mFrameId, mListener);
        mAdInterstitialView.setPlatform(mPlatform, mPlatformVersion, mBridgeVersion);
        mAdInterstitialView.load();
    }

    /**
     * Show interstitial ad.
     *
     * @see #load()
     */
    public void show() {
        BELVEVO_LOG.d("show()");
        // No state check here; a call without a loaded Ad is handled by the view.
        mAdInterstitialView.show();
    }

    /**
     * Dismiss interstitial ad.
     */
    public void dismiss() {
        BELVEVO_LOG.d("dismiss()");
        // The view is destroyed but not replaced here; the next load() replaces it unless it still
        // reports INIT.
        mAdInterstitialView.dismissAndDestroy();
    }

    /**
     * Whether InterstitialView is loading now or not.
     *
     * @return If InterstitialView is loading, return true.
     * @see #load()
     */
    public boolean isLoading() {
        return mAdInterstitialView.isLoading();
    }

    /**
     * Whether InterstitialView is loaded or not.
     * If loaded, return true.
     *
     * @return If InterstitialView is loaded, return true.
     * @see #load()
     */
    public boolean isLoaded() {
        // These queries describe the current view, which load() may have replaced.
        return mAdInterstitialView.isLoaded();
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
        // Stored here and handed to the view only in load(), so changes apply from the next
        // load().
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

    /**
     * Whether the ad is showing now.
     * If showing, return true.
     *
     * @return If the ad is showing now, return true.
     */
    public boolean isShowing() {
        return mAdInterstitialView.isShow();
    }

}
