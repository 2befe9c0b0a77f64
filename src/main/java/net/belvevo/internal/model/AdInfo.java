/*
 * Holds one ad server response. The JSON constructor requires an "ad" object with data and
 * imp_url. getEmpty makes the no-ad value, and isEmpty treats a null AdInfo the same as one
 * without an ad.
 */
package net.belvevo.internal.model;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad as the ad server sends it: {"ad": {"data": "...", "imp_url": "..."}}.
 */
public class AdInfo {

    /**
     * null when there is no ad.
     */
    public final Ad ad;

    private AdInfo(Ad ad) {
        this.ad = ad;
    }

    public AdInfo(JSONObject json) throws JSONException {
        // A response that lacks "ad" throws JSONException; a no-ad AdInfo comes only from
        // getEmpty.
        this(new Ad(json.getJSONObject("ad")));
    }

    public static AdInfo getEmpty() {
        return new AdInfo((Ad) null);
    }

    public static boolean isEmpty(AdInfo info) {
        // Safe to call with null, so callers can test a result that was never set.
        return info == null || info.ad == null;
    }

    /**
     * A malformed URL is rethrown as JSONException, so callers deal with one exception type.
     */
    static URL getUrl(JSONObject json, String key) throws JSONException {
        try {
            return new URL(json.getString(key));
        } catch (MalformedURLException e) {
            // Only the message is kept, and the MalformedURLException cause is not attached to the
            // new exception.
            throw new JSONException(e.getMessage());
        }
    }

    public static class Ad {

        /**
         * The ad's markup, put into the config's template.
         */
        public final String data;
        /**
         * Sent when the ad is shown.
         */
        public final URL impUrl;

        private Ad(JSONObject json) throws JSONException {
            this.data = json.getString("data");
            // A malformed imp_url makes the whole ad fail to parse, not just this field.
            this.impUrl = getUrl(json, "imp_url");
        }
    }
}
