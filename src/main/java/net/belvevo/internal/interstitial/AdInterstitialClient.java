/*
 * Fetches an interstitial ad's config and ad info over HTTP on a private background thread and
 * hands the outcome to a listener on the main thread. load posts one task to the connection
 * thread; it reuses the cached config or downloads it, then downloads the ad info, and posts
 * exactly one of onSuccess, onFailureNoAd (config but no ad) or onFailure (no config) to the UI
 * handler. sendImpression queues a request on the same thread, so it runs after any load queued
 * before it. destroy flags the client, clears both queues and quits the thread, and the client is
 * not usable after that.
 */
package net.belvevo.internal.interstitial;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.URL;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.internal.model.AdInfo;
import net.belvevo.internal.model.AdInterstitialConfig;
import net.belvevo.internal.network.HttpClient;
import net.belvevo.util.BelvevoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInterstitialClient {

  private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(AdInterstitialClient.class);

  private final URL mConfigUrl;
  private final URL mInfoUrl;

  private final OnFetchListener mListener;

  private final HandlerThread mConnectionHandlerThread;
  private final Handler mConnectionHandler;
  private final Handler mUiHandler;
  /**
   * Set by destroy() and read in mUiHandler.dispatchMessage on the main thread.
   */
  private boolean mDestroyed;

  /**
   * Read and written only inside the load task, so it is only touched on the connection thread.
   */
  private AdInterstitialConfig mConfigCache;

  /**
   * The connection thread starts here, so every instance owns a live thread until destroy() quits
   * it.
   */
  AdInterstitialClient(final URL configUrl, final URL infoUrl, final OnFetchListener listener) {
    mConfigUrl = configUrl;
    mInfoUrl = infoUrl;

    mListener = listener;

    // One thread runs the load and impression tasks in the order they were posted, never two at
    // once.
    mConnectionHandlerThread = new HandlerThread("connection");
    mConnectionHandlerThread.start();
    mConnectionHandler = new Handler(mConnectionHandlerThread.getLooper());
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

  void load() {
    load(true);
  }

  /**
   * With useCache false the config is downloaded again. For example, a first load fetches config
   * and info, and a second load(true) fetches only the info.
   */
  void load(final boolean useCache) {
    mConnectionHandler.post(new Runnable() {
      @Override
      public void run() {
        final AdInterstitialConfig config;
        if (useCache && mConfigCache != null) {
          config = mConfigCache;
        } else {
          try {
            config = loadConfig();
            BELVEVO_LOG.d("Load AdInterstitial config. URL=" + mConfigUrl.toString());
            // Cached only after a successful parse, so a failed refetch keeps the previous config.
            mConfigCache = config;
          } catch (final IOException | JSONException | HttpStatusException e) {
            BELVEVO_LOG.d("Load failure of the AdInterstitial config. URL=" + mConfigUrl.toString(), e);
            mUiHandler.post(new Runnable() {
              @Override
              public void run() {
                mListener.onFailure(e);
              }
            });
            // The info request is skipped when there is no config.
            return;
          }
        }
        final AdInfo info;
        try {
          info = loadInfo();
          BELVEVO_LOG.d("Load ads. URL=" + mInfoUrl.toString());
        } catch (final IOException | JSONException | HttpStatusException e) {
          BELVEVO_LOG.d("Load failure of the AdInterstitial ads. URL=" + mInfoUrl.toString(), e);
          mUiHandler.post(new Runnable() {
            @Override
            public void run() {
              // The config is known here, so the result still carries it, paired with
              // AdInfo.getEmpty(), for the listener to use.
              mListener.onFailureNoAd(new AdInterstitialResult(config, AdInfo.getEmpty()), e);
            }
          });
          return;
        }
        mUiHandler.post(new Runnable() {
          @Override
          public void run() {
            mListener.onSuccess(new AdInterstitialResult(config, info));
          }
        });
      }
    });
  }

  private AdInterstitialConfig loadConfig() throws IOException, JSONException, HttpStatusException {
    // HttpClient.get returns the response body, parsed as a JSON object. Network, JSON and status
    // errors all reach load's catch blocks.
    return new AdInterstitialConfig(new JSONObject(HttpClient.get(mConfigUrl)));
  }

  private AdInfo loadInfo() throws IOException, JSONException, HttpStatusException {
    return new AdInfo(new JSONObject(HttpClient.get(mInfoUrl)));
  }

  /**
   * Null URLs are logged and ignored. Send failures are only logged, and the listener is never
   * told.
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
          BELVEVO_LOG.d("Send AdInterstitial impression. URL=" + url);
        } catch (final IOException | HttpStatusException e) {
          BELVEVO_LOG.d("It failed to send impressions. URL=" + url, e);
        }
      }
    });
  }

  /**
   * A request already running on the connection thread is not interrupted, but a callback it posts
   * afterwards is dropped by mUiHandler and never reaches the listener.
   */
  void destroy() {
    // The flag is set first so that a callback posted by a task already running is dropped on
    // arrival.
    mDestroyed = true;
    mUiHandler.removeCallbacksAndMessages(null);
    // Removes load and impression tasks that have not started. A running one finishes.
    mConnectionHandler.removeCallbacksAndMessages(null);
    mConnectionHandlerThread.quit();
  }

  /**
   * Pairs the config with the ad info, which is the empty AdInfo when the info request failed.
   */
  static class AdInterstitialResult {
    private final AdInterstitialConfig config;
    private final AdInfo info;

    AdInterstitialResult(final AdInterstitialConfig config, final AdInfo info) {
      this.config = config;
      this.info = info;
    }

    public AdInterstitialConfig getConfig() {
      return config;
    }

    public AdInfo getInfo() {
      return info;
    }
  }

  /**
   * Called on the main thread, once per load, unless the client was destroyed first.
   */
  public interface OnFetchListener {
    void onSuccess(@NonNull AdInterstitialResult result);

    void onFailureNoAd(@NonNull AdInterstitialResult result, @NonNull Exception e);

    void onFailure(@NonNull Exception e);
  }
}
