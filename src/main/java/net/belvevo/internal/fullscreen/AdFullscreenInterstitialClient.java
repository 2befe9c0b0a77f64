/*
 * Loads a full-screen interstitial ad as two JSON requests on its own HandlerThread, config first
 * and then ad info, and delivers the result to OnFetchListener on the main looper. The
 * constructor, load, sendImpression and destroy are package-private, so only code in this package
 * drives it. A config failure gives onFailure. An info failure after a good config gives
 * onFailureNoAd with the config plus an empty AdInfo. Otherwise the result is onSuccess. No
 * callback is dispatched after destroy().
 */
package net.belvevo.internal.fullscreen;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.URL;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.internal.model.AdFullscreenInterstitialConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.network.HttpClient;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AdFullscreenInterstitialClient {
    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdFullscreenInterstitialClient.class);
    private final URL mConfigUrl;
    private final URL mInfoUrl;
    private final OnFetchListener mListener;
    private final Handler mUiHandler;
    /**
     * Written by destroy() and read in dispatchMessage, so callbacks are dropped once the client
     * is destroyed.
     */
    private boolean mDestroyed;
    private final Handler mConnectionHandler;
    private final HandlerThread mConnectionHandlerThread;

    AdFullscreenInterstitialClient(URL configUrl, URL infoUrl, OnFetchListener listener) {
        mConfigUrl = configUrl;
        mInfoUrl = infoUrl;
        mListener = listener;

        // Each client owns one network thread. Posted tasks run one at a time in order, so
        // impressions posted after load() wait for it to finish.
        mConnectionHandlerThread = new HandlerThread("connection");
        mConnectionHandlerThread.start();
        mConnectionHandler = new Handler(mConnectionHandlerThread.getLooper());
        // Posting through this handler moves each listener call onto the main thread.
        mUiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                // A request running at destroy() posts afterwards; that post is dropped here.
                if (!mDestroyed) {
                    super.dispatchMessage(msg);
                }
            }
        };
    }

    /**
     * Non-blocking. For example, if the config request succeeds but the info request returns an
     * HTTP error status, the listener gets onFailureNoAd carrying the parsed config and an empty
     * AdInfo.
     */
    void load() {
        mConnectionHandler.post(new Runnable() {
            @Override
            public void run() {
                // Kept final and outside the try block so the posted result runnables can capture
                // it.
                final AdFullscreenInterstitialConfig config;
                try {
                    config = loadConfig();
                    BELVEVO_LOG.d("Load AdFullscreenInterstitial config. URL=" + mConfigUrl.toString());
                } catch (IOException | JSONException | HttpStatusException e) {
                    BELVEVO_LOG.d("Load failure of the AdFullscreenInterstitial config. URL=" + mConfigUrl.toString(), e);
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onFailure(e);
                        }
                    });
                    return;
                }
                // Reached only when the config loaded. A failure here is reported as a no-ad
                // outcome that still carries the config, not as onFailure.
                final AdInfo info;
                try {
                    info = loadInfo();
                    BELVEVO_LOG.d("Load ads. URL=" + mInfoUrl.toString());
                } catch (IOException | JSONException | HttpStatusException e) {
                    BELVEVO_LOG.d("Load failure of the AdFullscreenInterstitial ads. URL=" + mInfoUrl.toString(), e);
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onFailureNoAd(new AdFullscreenInterstitialResult(config, AdInfo.getEmpty()), e);
                        }
                    });
                    return;
                }
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onSuccess(new AdFullscreenInterstitialResult(config, info));
                    }
                });
            }
        });
    }

    /**
     * Synchronous request run on the connection thread. A non-JSON-object body throws
     * JSONException and load() reports it through onFailure.
     */
    private AdFullscreenInterstitialConfig loadConfig() throws IOException, JSONException, HttpStatusException {
        return new AdFullscreenInterstitialConfig(new JSONObject(HttpClient.get(mConfigUrl)));
    }

    private AdInfo loadInfo() throws IOException, JSONException, HttpStatusException {
        return new AdInfo(new JSONObject(HttpClient.get(mInfoUrl)));
    }

    /**
     * A null URL is logged and skipped. Otherwise the request is queued on the connection thread
     * behind pending loads, and errors are logged without telling the listener.
     */
    void sendImpression(final URL url) {
        if (url == null) {
            BELVEVO_LOG.d("URL is null");
            return;
        }
        mConnectionHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient.touch(url);
                    BELVEVO_LOG.d("Send AdFullscreenInterstitial impression. URL=" + url);
                } catch (IOException | HttpStatusException e) {
                    BELVEVO_LOG.d("It failed to send impressions. URL=" + url, e);
                }
            }
        });
    }

    /**
     * Setting the flag before clearing queues also covers a request already running, whose later
     * post is discarded in dispatchMessage. Unstarted network tasks are removed, and the thread
     * quits after its current task.
     */
    void destroy() {
        mDestroyed = true;
        mUiHandler.removeCallbacksAndMessages(null);
        mConnectionHandler.removeCallbacksAndMessages(null);
        mConnectionHandlerThread.quit();
    }

    /**
     * 広告情報を取得した際のコールバックリスナー
     */
    public interface OnFetchListener {
        void onSuccess(@NonNull AdFullscreenInterstitialResult result);

        void onFailureNoAd(@NonNull AdFullscreenInterstitialResult result, @NonNull Exception exception);

        void onFailure(@NonNull Exception exception);
    }

    /**
     * Package-private result holding the config and ad info. In the onFailureNoAd case, info is
     * AdInfo.getEmpty().
     */
    static class AdFullscreenInterstitialResult {
        private final AdFullscreenInterstitialConfig config;
        private final AdInfo info;

        AdFullscreenInterstitialResult(AdFullscreenInterstitialConfig config, AdInfo info) {
            this.config = config;
            this.info = info;
        }

        public AdFullscreenInterstitialConfig getConfig() {
            return config;
        }

        public AdInfo getInfo() {
            return info;
        }
    }
}
