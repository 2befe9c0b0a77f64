/*
 * Parses the banner config JSON. Every key except filler_string is required, so a missing or
 * mistyped key throws JSONException and no partial config is built.
 */
package net.belvevo.internal.model;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The banner frame's config.
 */
public class AdBannerConfig {

    public final String template;
    public final Size size;
    public final Refresh refresh;
    public final boolean hasFiller;
    /**
     * Shown in the template when there is no ad; absent when hasFiller is false.
     */
    public final String fillerString;
    public final URL noAdUrl;

    public AdBannerConfig(JSONObject json) throws JSONException {
        this.template = json.getString("template");
        this.size = new Size(json.getJSONObject("size"));
        this.refresh = new Refresh(json.getJSONObject("refresh"));
        this.hasFiller = json.getBoolean("has_filler");
        // optString turns a missing filler_string into "" instead of an exception, so a config
        // with hasFiller false needs no such key.
        this.fillerString = json.optString("filler_string", "");
        this.noAdUrl = AdInfo.getUrl(json, "no_ad_url");
    }

    public static class Refresh {

        public final boolean isEnabled;
        /**
         * A time in milliseconds, read with getLong so that values beyond the int range still fit.
         */
        public final long intervalMillis;

        /**
         * Private, so a Refresh is only made from the "refresh" object of a banner config.
         */
        private Refresh(JSONObject json) throws JSONException {
            this.isEnabled = json.getBoolean("is_enabled");
            this.intervalMillis = json.getLong("interval_millis");
        }
    }
}
