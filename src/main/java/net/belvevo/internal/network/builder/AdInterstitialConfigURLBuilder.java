/*
 * Appends the frame id, run through AdInfoURLBuilder.encode, to the interstitial config URL, so
 * null becomes an empty value and spaces become %20.
 */
package net.belvevo.internal.network.builder;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import net.belvevo.internal.common.Constants;

/**
 * Builds the URL of the AdInterstitial frame's config.
 */
public class AdInterstitialConfigURLBuilder {

    public static URL build(String frameId) throws UnsupportedEncodingException, MalformedURLException {
        return new URL(Constants.INTERSTITIAL_CONFIG_URL + "?frameid=" + AdInfoURLBuilder.encode(frameId));
    }
}
