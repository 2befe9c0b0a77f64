/*
 * Parses the fullscreen banner config JSON. Both keys are required, and a no_ad_url that is
 * malformed is thrown as JSONException.
 */
package net.belvevo.internal.model;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fullscreen banner frame's config.
 */
public class AdFullscreenBannerConfig {

    public final String template;
    public final URL noAdUrl;

    public AdFullscreenBannerConfig(JSONObject json) throws JSONException {
        this.template = json.getString("template");
        this.noAdUrl = AdInfo.getUrl(json, "no_ad_url");
    }
}
