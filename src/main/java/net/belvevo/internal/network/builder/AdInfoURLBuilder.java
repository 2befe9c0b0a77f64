/*
 * Builds the ad request URL by appending each value through encode, with the two flags sent as 1
 * or 0. The config URL builders reuse encode, so all requests quote values the same way. A
 * character set the platform does not support throws UnsupportedEncodingException, and a bad base
 * URL throws MalformedURLException.
 */
package net.belvevo.internal.network.builder;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import net.belvevo.internal.common.Constants;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.util.SystemInfoUtil;

/**
 * Builds the ad request URL from the frame id, the advertising id, the device's info and the
 * platform info. It reads the user agent from a WebView, so it runs on the main thread.
 */
public class AdInfoURLBuilder {

    public static URL build(Context context, String frameId, AdvertisingId advertisingId,
            boolean sizeAdjust, Platform platform, String platformVersion, String bridgeVersion)
            throws UnsupportedEncodingException, MalformedURLException {
        // Every value except the two flags goes through encode, so a null version or locale gives
        // an empty value rather than the text "null"; for example, limited tracking with
        // sizeAdjust false sends lat=1 and adjust=0.
        return new URL(Constants.AD_URL
                + "?frameid=" + encode(frameId)
                + "&ida=" + encode(advertisingId.getAdvertisingId())
                + "&lat=" + (advertisingId.isLimitAdTrackingEnabled() ? "1" : "0")
                + "&appver=" + encode(SystemInfoUtil.getVersionName(context))
                + "&sdkver=" + encode(SystemInfoUtil.getSDKVersionName())
                + "&model=" + encode(SystemInfoUtil.getModel())
                + "&lang=" + encode(SystemInfoUtil.getLocale())
                + "&ua=" + encode(SystemInfoUtil.getUserAgent(context))
                + "&nw=" + encode(SystemInfoUtil.getNetworkType(context))
                + "&mcc=" + encode(SystemInfoUtil.getMcc(context))
                + "&mnc=" + encode(SystemInfoUtil.getMnc(context))
                + "&adjust=" + (sizeAdjust ? "1" : "0")
                + "&platform=" + encode(platform.name())
                + "&platformver=" + encode(platformVersion)
                + "&bridgever=" + encode(bridgeVersion));
    }

    /**
     * Form encoding, with spaces as %20 rather than "+"; e.g. "a b+c" gives "a%20b%2Bc". A null
     * value, such as a missing version name, gives "".
     */
    static String encode(String value) throws UnsupportedEncodingException {
        if (value == null) {
            return "";
        }
        // URLEncoder writes a space as "+" and a literal "+" as %2B, so replacing "+" afterwards
        // changes only the spaces.
        return URLEncoder.encode(value, Constants.DEFAULT_CHARACTER_CODE).replace("+", "%20");
    }
}
