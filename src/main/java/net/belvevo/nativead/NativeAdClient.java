/*
 * Loads one native ad per load call through two stages. load checks the frame ID and the network,
 * then AdvertisingIdFetcher looks up the advertising ID in the background. Its callback runs on
 * the main thread, stores the ID and calls init, which builds the request URL and starts a
 * NativeApiClient. That client runs the HTTP request on its own HandlerThread and posts onLoadAd,
 * onNotExistAd or onFailure back to the main thread. It then sends the impression from the
 * background thread. destroy tears both stages down and leaves the instance unusable.
 */
package net.belvevo.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.HttpStatusException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.internal.common.Constants;
import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.network.HttpClient;
import net.belvevo.internal.util.AdvertisingIdFetcher;
import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ネイティブ広告を読み出すためのAPIクライアントです.
 */
public class NativeAdClient {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(NativeAdClient.class);

    private final Context mContext;
    private final String mFrameId;
    private final NativeAdListener mListener;

    /**
     * Set to null by destroy; load checks it to detect a destroyed client.
     */
    private AdvertisingIdFetcher mFetcher;
    /**
     * Starts as AdvertisingId.getEmpty() and is replaced by each fetch result before init builds
     * the URL.
     */
    private AdvertisingId mAdvertisingId;

    /**
     * Null until the first fetch completes, then replaced on every init.
     */
    private NativeApiClient mNativeApiClient;

    /**
     * コンストラクタ.
     * <p/>
     * レポートページからゲットできるフレームIDと広告読み出し成功/失敗を通知するリスナーを指定します.<br/>
     * 予期せぬフレームIDを指定しないように定数として定義することなどをお勧めします.<br/>
     * <br/>
     * これにより広告の読み出し準備が完了します.<br/>
     *
     * @param frameId  発行されたAPI用IDを指定します.<br/>
     *                 予期せぬフレームIDを指定しないように定数として定義することなどをお勧めします.
     * @param listener ネイティブ広告イベントを受け取るリスナーを指定します.
     */
    public NativeAdClient(Context context, @NonNull String frameId,
                          @NonNull NativeAdListener listener) {

        mContext = context;
        mFrameId = frameId;
        mListener = listener;
        mAdvertisingId = AdvertisingId.getEmpty();
        mFetcher = new AdvertisingIdFetcher();
    }

    /**
     * 広告の読み出しを行います.
     * 広告の読み出しが成功したかは{@link NativeAdListener#onLoadAd(NativeAd)}上のイベントで確認します.
     */
    public void load() {

        // Calling load after destroy throws rather than silently doing nothing.
        if (mFetcher == null) {

            throw new IllegalStateException("NativeAdClient already destroyed.");
        }

        // Validation failures reach the listener synchronously on the caller's thread. Request
        // failures arrive later, posted to the main thread.
        if (validateOnLoad()) {

            mFetcher.fetch(mContext, new AdvertisingIdFetcherCallback(this));
        }
    }

    private boolean validateOnLoad() {

        // A null listener throws instead of being reported, since there would be nothing to report
        // to.
        if (mListener == null) {

            throw new IllegalArgumentException("NativeAdListener is null.");
        }

        // A null or empty frame ID fails with FrameIdNotFoundException, and no advertising ID
        // fetch is started.
        if (TextUtils.isEmpty(mFrameId)) {

            BELVEVO_LOG.d("NativeAdClient#onFailure(FrameIdNotFoundException e)");
            mListener.onFailure(new FrameIdNotFoundException());
            return false;
        }

        // Offline here means getNetworkType returned "OFF".
        if (!SystemInfoUtil.isNetworkAvailable(mContext)) {

            BELVEVO_LOG.d("NativeAdClient#onFailure(NetworkNotFoundException e)");
            mListener.onFailure(new NetworkNotFoundException());
            return false;
        }

        return true;
    }

    /**
     * このインスタンスを破棄し、実行中のリクエストをキャンセルします.
     */
    public void destroy() {

        // A second call finds the fetcher released already and does nothing.
        if (mFetcher == null) {

            return;
        }

        // Destroying the API client first stops its pending main-thread posts from reaching the
        // listener.
        if (mNativeApiClient != null) {

            mNativeApiClient.destroy();
            mNativeApiClient = null;
        }

        // Cancels a pending fetch, so its callback, and with it init, never runs.
        mFetcher.onDestroy();
        mFetcher = null;
    }

    private void setAdvertisingId(AdvertisingId id) {

        mAdvertisingId = id;
    }

    /**
     * Runs on the main thread from the fetch callback, which the WebView user agent lookup needs.
     * Each call starts a new request thread and releases the one that an earlier call started.
     */
    private void init() {

        if (mNativeApiClient != null) {

            mNativeApiClient.destroy();
        }

        try {

            // The user agent and locale are read at request time, so each load reflects current
            // settings.
            mNativeApiClient = new NativeApiClient(
                    this,
                    new NativeApiURLBuilder(
                            mFrameId,
                            mAdvertisingId,
                            SystemInfoUtil.getUserAgent(mContext),
                            SystemInfoUtil.getLocale())
                            .build(),
                    mListener);

            mNativeApiClient.load();

        } catch (MalformedURLException | UnsupportedEncodingException e) {

            BELVEVO_LOG.d("NativeAdListener#onFailure(Exception e)", e);
            // A URL-building failure is reported as AdNetworkApiException on the main thread,
            // because init runs there.
            mListener.onFailure(new AdNetworkApiException(e));

        }
    }

    /**
     * Encodes each query value once at construction, so build only has to concatenate them.
     */
    private class NativeApiURLBuilder {

        private final String frameIdEncoded;
        private final String advertisingIdEncoded;
        private final String latEncoded;
        private final String userAgentEncoded;
        private final String langEncoded;

        private NativeApiURLBuilder(String frameId, AdvertisingId advertisingId,
                                    String userAgent, String lang)
                throws UnsupportedEncodingException {

            // URLEncoder does form encoding, which turns spaces into "+"; replacing those with
            // "%20" gives percent encoding. A literal "+" is unaffected because it was already
            // encoded as "%2B". For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
            this.frameIdEncoded =
                    URLEncoder.encode(frameId, Constants.DEFAULT_CHARACTER_CODE).replace("+", "%20");

            this.advertisingIdEncoded =
                    URLEncoder.encode(advertisingId.getAdvertisingId(), Constants.DEFAULT_CHARACTER_CODE).replace("+", "%20");

            // The limit-ad-tracking flag is sent as "1" when enabled and "0" otherwise.
            this.latEncoded =
                    advertisingId.isLimitAdTrackingEnabled() ? "1" : "0";

            this.userAgentEncoded =
                    URLEncoder.encode(userAgent, Constants.DEFAULT_CHARACTER_CODE).replace("+", "%20");

            this.langEncoded =
                    URLEncoder.encode(lang, Constants.DEFAULT_CHARACTER_CODE).replace("+", "%20");
        }

        /**
         * The values are already encoded, so they are appended in a fixed order without further
         * escaping.
         */
        private URL build() throws MalformedURLException {

            return new URL("https://api.adnetwork.example/ga/native/v1"
                    + "?frameid=" + this.frameIdEncoded
                    + "&ida=" + this.advertisingIdEncoded
                    + "&lat=" + this.latEncoded
                    + "&ua=" + this.userAgentEncoded
                    + "&lang=" + this.langEncoded);
        }
    }

    /**
     * Owns one HandlerThread that does the network work and a main-looper Handler that delivers
     * every listener call.
     */
    private class NativeApiClient {

        private final NativeAdClient mClient;
        private final URL mURL;
        private final NativeAdListener mListener;
        private final HandlerThread mConnectionHandlerThread;
        private final Handler mConnectionHandler;
        private final Handler mUiHandler;
        /**
         * Written by destroy and read in the UI handler's dispatchMessage.
         */
        private boolean mDestroyed;

        private NativeApiClient(NativeAdClient client, URL url, NativeAdListener listener) {

            mClient = client;
            mURL = url;
            mListener = listener;
            mConnectionHandlerThread = new HandlerThread("api");
            mConnectionHandlerThread.start();
            mConnectionHandler = new Handler(mConnectionHandlerThread.getLooper());
            // Bound to the main looper, so listener callbacks run on the main thread whatever
            // thread the request ran on.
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

        private void load() {

            // Posted rather than run directly, so the network call never blocks the main thread.
            mConnectionHandler.post(new Runnable() {

                @Override
                public void run() {

                    try {

                        // The body is parsed before any callback, so a malformed body or a missing
                        // field takes the failure path and onLoadAd is never posted for it.
                        JSONObject responseJson = new JSONObject(HttpClient.get(mURL));
                        BELVEVO_LOG.d("Load native ad. URL=" + mURL);

                        final NativeAd nativeAd = new NativeAd(responseJson);

                        mUiHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                mListener.onLoadAd(nativeAd);
                            }
                        });

                        // Runs on the connection thread after onLoadAd is posted, so the listener
                        // may have the ad before the impression is sent. Impression errors are
                        // only logged and never reach the listener.
                        sendImpression(nativeAd.impUrl);

                    } catch (IOException | JSONException | HttpStatusException e) {

                        // HTTP 204 means the server had no ad for this request and is reported as
                        // onNotExistAd. The return skips the generic failure post.
                        if (e instanceof HttpStatusException
                                && ((HttpStatusException) e).code == HttpURLConnection.HTTP_NO_CONTENT) {

                            BELVEVO_LOG.d("Load failure of the native ad. URL=" + mURL, e);

                            mUiHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    mListener.onNotExistAd();
                                }
                            });

                            return;
                        }

                        BELVEVO_LOG.d("Load failure of the native ad. URL=" + mURL, e);

                        mUiHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                // The multi-catch parameter is implicitly final, which lets this
                                // runnable capture it and wrap it in AdNetworkApiException.
                                mListener.onFailure(new AdNetworkApiException(e));
                            }
                        });
                    }
                }
            });
        }

        private void sendImpression(URL impressionURL) {

            try {

                HttpClient.touch(impressionURL);
                BELVEVO_LOG.d("Send native ad impression. URL=" + impressionURL);

            } catch (IOException | HttpStatusException e) {

                BELVEVO_LOG.d("It failed to send native ad impressions. URL=" + impressionURL, e);
            }
        }

        private void destroy() {

            // The flag is set first, then queued work is dropped on both handlers. quit ends the
            // looper after the current message, so a request already running finishes but its
            // posts are discarded.
            mDestroyed = true;
            mUiHandler.removeCallbacksAndMessages(null);
            mConnectionHandler.removeCallbacksAndMessages(null);
            mConnectionHandlerThread.quit();
        }
    }

    /**
     * One callback is created per load call; a fetch that finishes uncancelled always continues
     * into init with its result.
     */
    private class AdvertisingIdFetcherCallback implements AdvertisingIdFetcher.Callback {

        private final NativeAdClient mClient;

        private AdvertisingIdFetcherCallback(NativeAdClient client) {

            mClient = client;
        }

        @Override
        public void onAdvertisingIdFetched(@NonNull AdvertisingId id) {

            // Stored before init, because init reads mAdvertisingId to build the URL.
            mClient.setAdvertisingId(id);
            mClient.init();
        }
    }
}
