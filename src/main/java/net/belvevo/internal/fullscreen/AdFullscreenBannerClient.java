/*
 * Fetches a full-screen banner ad in two sequential HTTP steps on a dedicated background
 * HandlerThread, first a JSON config and then JSON ad info, and reports the outcome to
 * OnFetchListener on the main thread. A config failure ends in onFailure. An info failure after a
 * good config gives onSuccessNoAd with the config and an empty AdInfo. Success on both gives
 * onSuccess. Impression pings share the same background thread, so they queue behind loads already
 * posted. destroy() is meant to be the last call: it quits the thread and drops pending and later
 * main-thread callbacks.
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
import net.belvevo.internal.model.AdFullscreenBannerConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.network.HttpClient;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AdFullscreenBannerClient {
    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdFullscreenBannerClient.class);
    private final URL mConfigUrl;
    private final URL mInfoUrl;
    private final OnFetchListener mListener;
    private final Handler mUiHandler;
    /**
     * Set by destroy() and checked each time a main-thread message is dispatched, so listener
     * callbacks stop once the client is destroyed.
     */
    private boolean mDestroyed;
    private final Handler mConnectionHandler;
    private final HandlerThread mConnectionHandlerThread;

    public AdFullscreenBannerClient(URL configUrl, URL infoUrl, OnFetchListener listener) {
        mConfigUrl = configUrl;
        mInfoUrl = infoUrl;
        mListener = listener;

        // One thread per client runs every network call in post order, so a load's config request
        // always completes before its info request and before impressions posted after it.
        mConnectionHandlerThread = new HandlerThread("connection");
        mConnectionHandlerThread.start();
        mConnectionHandler = new Handler(mConnectionHandlerThread.getLooper());
        // Binding to the main looper makes every listener method run on the main thread, whichever
        // thread called load().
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
     * Returns immediately. The listener later receives one of onSuccess, onSuccessNoAd or
     * onFailure for this call, unless destroy() runs first.
     */
    public void load() {
        mConnectionHandler.post(new Runnable() {
            @Override
            public void run() {
                // Declared final outside the try block so the runnables posted below can capture
                // it.
                final AdFullscreenBannerConfig config;
                try {
                    config = loadConfig();
                    BELVEVO_LOG.d("Load AdFullscreenBanner config. URL=" + mConfigUrl.toString());
                } catch (IOException | JSONException | HttpStatusException e) {
                    BELVEVO_LOG.d("Load failure of the AdFullscreenBanner config. URL=" + mConfigUrl.toString(), e);
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onFailure(e);
                        }
                    });
                    return;
                }
                // Info is fetched only after the config succeeded. A failure here still hands over
                // the loaded config with AdInfo.getEmpty(), so the caller gets an empty-ad result
                // rather than a plain failure.
                final AdInfo info;
                try {
                    info = loadInfo();
                    BELVEVO_LOG.d("Load ads. URL=" + mInfoUrl.toString());
                } catch (IOException | JSONException | HttpStatusException e) {
                    BELVEVO_LOG.d("Load failure of the AdFullscreenBanner ads. URL=" + mInfoUrl.toString(), e);
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onSuccessNoAd(new AdFullscreenBannerResult(config, AdInfo.getEmpty()), e);
                        }
                    });
                    return;
                }
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onSuccess(new AdFullscreenBannerResult(config, info));
                    }
                });
            }
        });
    }

    /**
     * Blocking request on the connection thread. A body that is not a JSON object raises
     * JSONException, which load() turns into onFailure.
     */
    private AdFullscreenBannerConfig loadConfig() throws IOException, JSONException, HttpStatusException {
        return new AdFullscreenBannerConfig(new JSONObject(HttpClient.get(mConfigUrl)));
    }

    private AdInfo loadInfo() throws IOException, JSONException, HttpStatusException {
        return new AdInfo(new JSONObject(HttpClient.get(mInfoUrl)));
    }

    /**
     * A null URL is logged and ignored. Otherwise the request runs on the connection thread after
     * any queued load, and failures are only logged, with no listener call.
     */
    public void sendImpression(final URL url) {
        if (url == null) {
            BELVEVO_LOG.d("URL is null");
            return;
        }
        mConnectionHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient.touch(url);
                    BELVEVO_LOG.d("Send AdFullscreenBanner impression. URL=" + url);
                } catch (IOException | HttpStatusException e) {
                    BELVEVO_LOG.d("It failed to send impressions. URL=" + url, e);
                }
            }
        });
    }

    /**
     * The flag is set first so that a post made by a request still running is dropped in
     * dispatchMessage. Queued UI callbacks and network tasks that have not started are then
     * removed, and the looper quits after its current task.
     */
    public void destroy() {
        mDestroyed = true;
        mUiHandler.removeCallbacksAndMessages(null);
        mConnectionHandler.removeCallbacksAndMessages(null);
        mConnectionHandlerThread.quit();
    }

    /**
     * 広告情報を取得した際のコールバックリスナー
     */
    public interface OnFetchListener {
        void onSuccess(@NonNull AdFullscreenBannerResult result);

        void onSuccessNoAd(@NonNull AdFullscreenBannerResult result, @NonNull Exception exception);

        void onFailure(@NonNull Exception exception);
    }

    /**
     * Pairs the config and ad info for the listener. In the no-ad case, info is AdInfo.getEmpty().
     */
    public static class AdFullscreenBannerResult {
        private final AdFullscreenBannerConfig config;
        private final AdInfo info;

        AdFullscreenBannerResult(AdFullscreenBannerConfig config, AdInfo info) {
            this.config = config;
            this.info = info;
        }

        public AdFullscreenBannerConfig getConfig() {
            return config;
        }

        public AdInfo getInfo() {
            return info;
        }
    }
}
