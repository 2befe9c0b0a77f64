/*
 * Fetches the Google Play advertising ID and limit-ad-tracking flag off the main thread, then
 * hands the result to a Callback on the main thread. fetch cancels any earlier FetchTask before
 * starting a new one, so only the latest task can report. onDestroy drops the task's context and
 * cancels it. Lookup failures become AdvertisingId.getEmpty() rather than errors, so the callback
 * receives either the fetched ID or that empty value.
 */
package net.belvevo.internal.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.util.BelvevoLog;

public class AdvertisingIdFetcher {

    private FetchTask mTask;

    public void fetch(Context context, Callback callback) {

        // Cancelling first means a second fetch that arrives while one is pending replaces it. The
        // earlier callback is not invoked, because a cancelled AsyncTask skips onPostExecute.
        onDestroy();

        mTask = new FetchTask(context, callback);

        // On these versions a plain execute runs tasks one at a time on a shared serial executor.
        // The thread pool keeps this lookup from queuing behind the app's other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            mTask.execute();
        }
    }

    public void onDestroy() {

        if (mTask != null) {

            // Clearing the context releases the task's reference to it before the cancel.
            mTask.setContext(null);
            mTask.cancel(true);
            mTask = null;
        }
    }

    private static class FetchTask extends AsyncTask<Void, Void, AdvertisingId> {

        private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(FetchTask.class);

        private Context mContext;
        private Callback mCallback;

        public FetchTask(Context context, Callback callback) {

            mContext = context;
            mCallback = callback;
        }

        public void setContext(Context context) {

            mContext = context;
        }

        @Override
        protected AdvertisingId doInBackground(Void... params) {

            try {

                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);

                return new AdvertisingId(info.getId(), info.isLimitAdTrackingEnabled());

            } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NullPointerException e) {

                // Each of the listed failures, including a NullPointerException, is logged at
                // debug level and yields the empty ID instead of propagating.
                BELVEVO_LOG.d(e);
                return AdvertisingId.getEmpty();
            }
        }

        @Override
        protected void onPostExecute(AdvertisingId advertisingId) {

            // Runs on the main thread, and only if the task was not cancelled.
            mCallback.onAdvertisingIdFetched(advertisingId);
        }
    }

    public interface Callback {

        void onAdvertisingIdFetched(@NonNull AdvertisingId id);
    }
}
