/*
 * Parses the interstitial config JSON. It needs both a portrait and a landscape size, plus the
 * template, display rate and no-ad URL; any missing key throws JSONException.
 */
package net.belvevo.internal.model;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interstitial frame's config, with a size for each orientation.
 */
public class AdInterstitialConfig {

    public final String template;
    public final Orientation portrait;
    public final Orientation landscape;
    /**
     * The share of show() calls that really show the ad, from 0 to 1.
     */
    public final double displayRate;
    public final URL noAdUrl;

    public AdInterstitialConfig(JSONObject json) throws JSONException {
        this.template = json.getString("template");
        this.portrait = new Orientation(json.getJSONObject("portrait"));
        this.landscape = new Orientation(json.getJSONObject("landscape"));
        // Read with no range check, so a value outside 0 to 1 is kept as sent.
        this.displayRate = json.getDouble("display_rate");
        this.noAdUrl = AdInfo.getUrl(json, "no_ad_url");
    }

    public static class Orientation {

        public final Size size;

        /**
         * Private, so an Orientation is only built from this config's "portrait" or "landscape"
         * object.
         */
        private Orientation(JSONObject json) throws JSONException {
            this.size = new Size(json.getJSONObject("size"));
        }
    }
}
