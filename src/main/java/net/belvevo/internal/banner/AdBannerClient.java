/*
 * Fetches a banner's config and ad data over HTTP and reports the outcome to a listener on the
 * main thread. Each load and each impression send is queued on one private background thread, so
 * requests run one at a time in the order they were made. A load uses the cached config or fetches
 * it, then fetches the ad data, and posts one of onSuccess, onSuccessNoAd or onFailure. destroy()
 * must be the last call: it stops the thread and drops pending work and callbacks.
 */
package net.belvevo.internal.banner;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.URL;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.internal.model.AdBannerConfig;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.network.HttpClient;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdBannerの広告データを取得するクライアントです。
 */
public class AdBannerClient {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdBannerClient.class);
    private final URL mConfigUrl;
    private final URL mInfoUrl;
    private final OnFetchListener mListener;
    private final HandlerThread mConnectionHandlerThread;
    private final Handler mConnectionHandler;
    private final Handler mUiHandler;
    /**
     * Set by destroy() and read on the main thread in dispatchMessage, where it drops callbacks
     * that arrive late.
     */
    private boolean mDestroyed;

    /**
     * 設定情報を保持しておきます。
     */
    private AdBannerConfig mConfigCache;

    public AdBannerClient(URL configUrl, URL infoUrl, OnFetchListener listener) {
        mConfigUrl = configUrl;
        mInfoUrl = infoUrl;
        mListener = listener;
        // getLooper() waits until the started thread has a looper, so start() must come before the
        // handler is built.
        mConnectionHandlerThread = new HandlerThread("connection");
        mConnectionHandlerThread.start();
        mConnectionHandler = new Handler(mConnectionHandlerThread.getLooper());
        // Bound to the main looper, so every listener callback runs on the UI thread.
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
     * AdBannerの広告データを取得します。
     */
    public void load() {
        // The default path reuses a cached config when one exists, so only the ad data is
        // requested again.
        load(true);
    }

    /**
     * AdBannerの広告データを取得します。
     *
     * @param useCache コンフィグのキャッシュを利用するか
     */
    public void load(final boolean useCache) {
        // All network work runs on the connection thread, and mConfigCache is read and written
        // only inside this runnable, so it needs no locking.
        mConnectionHandler.post(new Runnable() {

            @Override
            public void run() {
                // Final so that the callbacks posted below can capture it.
                final AdBannerConfig config;

                // 設定情報の取得
                if (useCache && mConfigCache != null) {
                    // キャッシュから取得
                    config = mConfigCache;
                } else {
                    // サーバーから設定情報の取得
                    try {
                        config = loadConfig();
                        BELVEVO_LOG.d("Load AdBanner config. URL=" + mConfigUrl.toString());
                        // The cache is replaced only after a successful parse; a failed fetch
                        // leaves any earlier cache in place for a later load(true).
                        mConfigCache = config;
                    } catch (final IOException | JSONException | HttpStatusException e) {
                        BELVEVO_LOG.d( "Load failure of the AdBanner config. URL=" + mConfigUrl.toString(), e);
                        // A config failure ends the load: no ad request is made and the listener
                        // gets onFailure.
                        mUiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                mListener.onFailure(e);
                            }

                        });
                        return;
                    }
                }

                // 広告データの取得
                final AdInfo info;
                try {
                    info = loadInfo();
                    BELVEVO_LOG.d("Load ads. URL=" + mInfoUrl.toString());
                } catch (final IOException | JSONException | HttpStatusException e) {
                    BELVEVO_LOG.d("Load failure of the AdBanner ads. URL=" + mInfoUrl.toString(), e);
                    // An ad data failure is still reported as a success with the config, paired
                    // with an empty AdInfo, so the caller keeps the config (for example to show
                    // filler).
                    mUiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mListener.onSuccessNoAd(new AdBannerResult(config, AdInfo.getEmpty()), e);
                        }
                    });
                    return;
                }

                // 正常系処理
                mUiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Reached only when both the config and the ad data were obtained.
                        mListener.onSuccess(new AdBannerResult(config, info));
                    }

                });
            }

        });
    }

    /**
     * 設定情報を取得して、JSONパースする
     *
     * @return 設定情報のデータクラス
     * @throws IOException         レスポンスを取得する中でエラーが発生した場合
     * @throws JSONException       JSONのパースでエラーが発生した場合
     * @throws HttpStatusException Status Codeに異常が発生した場合
     */
    private AdBannerConfig loadConfig() throws IOException, JSONException, HttpStatusException {
        // The response is parsed with JSONObject; malformed JSON raises JSONException, which
        // load() handles like an I/O or status failure.
        return new AdBannerConfig(new JSONObject(HttpClient.get(mConfigUrl)));
    }

    /**
     * 広告データを取得して、JSONパースする
     *
     * @return 広告データのデータクラス
     * @throws IOException         レスポンスを取得する中でエラーが発生した場合
     * @throws JSONException       JSONのパースでエラーが発生した場合
     * @throws HttpStatusException Status Codeに異常が発生した場合
     */
    private AdInfo loadInfo() throws IOException, JSONException, HttpStatusException {
        // Same fetch-and-parse as loadConfig, against the ad data URL.
        return new AdInfo(new JSONObject(HttpClient.get(mInfoUrl)));
    }

    /**
     * 引数のURLにアクセスしてインプレッションを送信します
     *
     * @param url インプレッションを送信するURL
     */
    public void sendImpression(final URL url) {
        // A null URL is logged and skipped instead of being queued.
        if (url == null) {
            BELVEVO_LOG.d("URL is null");
            return;
        }
        // Queued on the same thread as loads, so the impression goes out after any load queued
        // before it.
        mConnectionHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    HttpClient.touch(url);
                    BELVEVO_LOG.d("Send AdBanner impression. URL=" + url);
                } catch (final IOException | HttpStatusException e) {
                    // Failures are only logged; the listener is not told and nothing retries.
                    BELVEVO_LOG.d("It failed to send impressions. URL=" + url, e);
                }
            }

        });
    }

    /**
     * Destroy the thread
     */
    public void destroy() {
        // The flag is set first so that a callback already queued on the main thread, or posted by
        // a request still running, is dropped.
        mDestroyed = true;
        mUiHandler.removeCallbacksAndMessages(null);
        // Drops queued loads and impressions that have not started; one already running finishes.
        mConnectionHandler.removeCallbacksAndMessages(null);
        // quit() stops the looper after the current message, and the thread is not restarted, so
        // this client cannot be reused afterwards.
        mConnectionHandlerThread.quit();
    }

    /**
     * 広告データ取得時のコールバック
     */
    public interface OnFetchListener {

        /**
         * 広告データの取得成功
         *
         * @param result 広告データ保持クラス
         */
        public void onSuccess(@NonNull AdBannerResult result);

        /**
         * 広告データの取得成功
         *
         * @param result 広告データ保持クラス
         * @param e      例外情報
         */
        public void onSuccessNoAd(@NonNull AdBannerResult result, @NonNull Exception e);

        /**
         * 広告データの取得失敗
         */
        public void onFailure(@NonNull Exception e);

    }

    /**
     * ロードした広告データを保持するクラス
     */
    public static class AdBannerResult {

        /**
         * 広告データの設定
         */
        private final AdBannerConfig config;

        /**
         * 広告データ
         */
        private final AdInfo info;

        /**
         * Immutable pair handed to the listener; on onSuccessNoAd, info is AdInfo.getEmpty().
         */
        public AdBannerResult(AdBannerConfig config, AdInfo info) {
            this.config = config;
            this.info = info;
        }

        public AdBannerConfig getConfig() {
            return config;
        }

        public AdInfo getInfo() {
            return info;
        }

    }
}
