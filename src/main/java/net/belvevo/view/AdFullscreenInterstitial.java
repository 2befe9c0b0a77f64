package net.belvevo.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.fullscreen.AdFullscreenInterstitialView;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.listener.AdFullscreenInterstitialListener;
import net.belvevo.util.BelvevoLog;

/**
 * {@link AdFullscreenInterstitial} is for showing Belvevo fullscreen Ad.
 * <p>
 * After create,
 * You must set {@link AdFullscreenInterstitialListener} and call {@link #load()}.
 * After loading and prepare is complete, call {@link #show()}.
 * <br><br>
 *
 * <pre>
 * public class MainActivity extends Activity {
 *
 *     private AdFullscreenInterstitial mAdFullscreenInterstitial;
 *
 *     {@literal @}Override
 *     protected void onCreate(Bundle savedInstanceState) {
 *         super.onCreate(savedInstanceState);
 *         // your layout xml.
 *         setContentView(R.layout.activity_main);
 *
 *         mAdFullscreenInterstitial = new AdFullscreenInterstitial(this, "${frame_id}",
 *                 new AdFullscreenInterstitialListener() {
 *
 *             {@literal @}Override
 *             public void onReceiveAd() {
 *                 if (mAdFullscreenInterstitial.isLoaded()) {
 *                     mAdFullscreenInterstitial.show();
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
 *         mAdFullscreenInterstitial.load();
 *     }
 * }
 * </pre>
 * </p>
 *
 */
public class AdFullscreenInterstitial {

    /**
     * Used when no listener is given, so the view can always call back without null checks. It
     * keeps no state, so one instance is shared.
     */
    private static class EmptyAdFullscreenInterstitialListener extends AdFullscreenInterstitialListener {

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

    private final static BelvevoLog BELVEVO_LOG = new BelvevoLog(AdFullscreenInterstitial.class);

    private static final EmptyAdFullscreenInterstitialListener sEmptyListener = new EmptyAdFullscreenInterstitialListener();

    @NonNull
    private final Context mContext;
    @NonNull
    private final String mFrameId;
    @NonNull
    private final AdFullscreenInterstitialListener mListener;

    // view
    @NonNull
    private AdFullscreenInterstitialView mAdFullscreenInterstitialView;

    // platform info.
    @NonNull
    private Platform mPlatform = Platform.OTHER;
    @NonNull
    private String mPlatformVersion = "";
    @NonNull
    private String mBridgeVersion = "";

    /**
     * {@link AdFullscreenInterstitial} constructor,
     * the listener will be initialized with empty listener.
     *
     * @param context Context
     * @param frameId Frame ID
     * @see #AdFullscreenInterstitial(Context, String, AdFullscreenInterstitialListener)
     */
    public AdFullscreenInterstitial(Context context, String frameId) {
        this(context, frameId, null);
    }

    /**
     * {@link AdFullscreenInterstitial} constructor,
     *
     * @param context  Context
     * @param frameId  Frame ID
     * @param listener AdFullscreenInterstitialListener
     */
    public AdFullscreenInterstitial(Context context, String frameId, AdFullscreenInterstitialListener listener) {
        // set variable.
        mContext = context;
        // Null and empty frame IDs are both stored as "", so mFrameId is never null. An empty ID
        // is still passed on to the view.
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
        mAdFullscreenInterstitialView = new AdFullscreenInterstitialView(mContext, mFrameId, mListener);

        BELVEVO_LOG.d("SDK version=" + SystemInfoUtil.getSDKVersionName() + ", frame id=" + mFrameId);
    }

    /**
     * Load fullscreen ad.
     * load() is necessary before show()
     * <p>
     * If necessary, this Interstitial will delegate callback of result to {@link AdFullscreenInterstitialListener}.
     * </p>
     * <br>
     * This Interstitial will fail to delegate callback with some Exception.
     */
    public void load() {
        BELVEVO_LOG.d("load()");
        // No load starts while an Ad is on screen; the current view is kept and the listener gets
        // AdIllegalStateException.
        if (mAdFullscreenInterstitialView.isShow()) {
            // The ad is showing now.
            BELVEVO_LOG.d("The ad is showing now.");
            BELVEVO_LOG.d("AdFullscreenInterstitialListener#onLoadFailure(AdIllegalStateException e)");
            mListener.onLoadFailure(new AdIllegalStateException("The ad is showing now."));
        } else if (mAdFullscreenInterstitialView.isInit()) {
            // do load.
            mAdFullscreenInterstitialView.setPlatform(mPlatform, mPlatformVersion, mBridgeVersion);
            // Platform info reaches the view only on load, so setPlatform takes effect at the next
            // load().
            mAdFullscreenInterstitialView.load();
        } else {
            // It is already loading/loaded.
            // So we reload here.
            reloadAdFullscreenInterstitialView();
        }
    }

    /**
     * Any view that has left INIT and is not showing is destroyed and replaced. Calling load()
     * again therefore discards a loaded Ad and requests a new one with the same frame ID and
     * listener.
     */
    private void reloadAdFullscreenInterstitialView() {
        mAdFullscreenInterstitialView.destroy();

        mAdFullscreenInterstitialView = new AdFullscreenInterstitialView(mContext, mFrameId, mListener);
        mAdFullscreenInterstitialView.setPlatform(mPlatform, mPlatformVersion, mBridgeVersion);
        mAdFullscreenInterstitialView.load();
    }

    /**
     * Show fullscreen ad.
     *
     * @see #load()
     */
    public void show() {
        BELVEVO_LOG.d("show()");
        // No state check here; a call without a loaded Ad is handled by the view.
        mAdFullscreenInterstitialView.show();
    }

    /**
     * Dismiss fullscreen ad.
     */
    public void dismiss() {
        BELVEVO_LOG.d("dismiss()");
        // The view is destroyed but not replaced here; the next load() replaces it unless it still
        // reports INIT.
        mAdFullscreenInterstitialView.dismissAndDestroy();
    }

    /**
     * Whether InterstitialView is loading now or not.
     *
     * @return If InterstitialView is loading, return true.
     * @see #load()
     */
    public boolean isLoading() {
        return mAdFullscreenInterstitialView.isLoading();
    }

    /**
     * Whether InterstitialView is loaded or not.
     * If loaded, return true.
     *
     * @return If InterstitialView is loaded, return true.
     * @see #load()
     */
    public boolean isLoaded() {
        // These queries describe the current view, which load() may have replaced with a new
        // request.
        return mAdFullscreenInterstitialView.isLoaded();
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
        return mAdFullscreenInterstitialView.isShow();
    }

}
