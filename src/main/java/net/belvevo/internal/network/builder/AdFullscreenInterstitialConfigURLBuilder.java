/*
 * Appends the encoded frame id to the fullscreen interstitial config URL; encode turns a null id
 * into an empty value and spaces into %20, never "+".
 */
package net.belvevo.internal.network.builder;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import net.belvevo.internal.common.Constants;

/**
 * Builds the URL of the AdFullscreenInterstitial frame's config.
 */
public class AdFullscreenInterstitialConfigURLBuilder {

    public static URL build(String frameId) throws UnsupportedEncodingException, MalformedURLException {
        return new URL(Constants.FULLSCREEN_INTERSTITIAL_CONFIG_URL + "?frameid=" + AdInfoURLBuilder.encode(frameId));
    }
}
