/*
 * Parses the fullscreen interstitial config JSON: the template, the display rate and the no-ad
 * URL, all of them required.
 */
package net.belvevo.internal.model;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fullscreen interstitial frame's config.
 */
public class AdFullscreenInterstitialConfig {

    public final String template;
    /**
     * The share of show() calls that really show the ad, from 0 to 1.
     */
    public final double displayRate;
    public final URL noAdUrl;

    public AdFullscreenInterstitialConfig(JSONObject json) throws JSONException {
        this.template = json.getString("template");
        // getDouble does not check the 0 to 1 range, so a value outside it is kept exactly as
        // sent.
        this.displayRate = json.getDouble("display_rate");
        this.noAdUrl = AdInfo.getUrl(json, "no_ad_url");
    }
}
