/*
 * Reads device, app and network facts from Android system services and returns them as plain
 * strings, for example as request parameters. The methods are stateless and independent.
 * getNetworkType maps connectivity onto a small fixed set of labels that isNetworkAvailable builds
 * on. getMcc and getMnc split the same operator string.
 */
package net.belvevo.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.List;
import java.util.Locale;

import net.belvevo.util.BelvevoLog;

public class SystemInfoUtil {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(SystemInfoUtil.class);

    private static final String NETWORK_OFF = "OFF";
    private static final String NETWORK_WIFI = "WiFi";
    private static final String NETWORK_LTE = "LTE";
    private static final String NETWORK_3G = "3G";
    private static final String NETWORK_WAN = "WAN";

    public static String getVersionName(Context context) {

        PackageManager pm = context.getPackageManager();
        // Stays "" when the package lookup fails, so callers get an empty string instead of an
        // exception.
        String versionName = "";

        try {

            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {

            BELVEVO_LOG.e("app package name not found.", e);
        }

        return versionName;
    }

    public static String getSDKVersionName() {

        return "4.5.1";
    }

    public static String getLocale() {

        // Joins language and country with a hyphen, e.g. "ja-JP". A locale without a country
        // yields a trailing hyphen, as in "ja-".
        return Locale.getDefault().getLanguage() + "-" +
                Locale.getDefault().getCountry();
    }

    public static String getModel() {

        return Build.MODEL;
    }

    public static String getUserAgent(Context context) {

        // A WebView has to be created on the main thread, which is why NativeAdClient.init calls
        // this there. The view is destroyed right after its default user agent string is read.
        WebView webview = new WebView(context);
        String result = webview.getSettings().getUserAgentString();
        webview.destroy();

        return result;
    }

    public static String getNetworkType(Context context) {

        ConnectivityManager manager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = manager.getActiveNetworkInfo();

        // No active network, or one that is not connected, maps to "OFF", the only value
        // isNetworkAvailable treats as offline.
        if (info == null || !info.isConnected()) {

            return NETWORK_OFF;

        } else {
            switch (info.getType()) {

                case ConnectivityManager.TYPE_WIFI :
                    return NETWORK_WIFI;

                // Mobile connection types are told apart only by subtype. LTE reports "LTE", and
                // every other subtype, older or newer, reports "3G".
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:

                    switch (info.getSubtype()) {

                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return NETWORK_LTE;

                        default :
                            return NETWORK_3G;
                    }

                // Any other connected type, such as Ethernet or Bluetooth, reports "WAN".
                default :
                    return NETWORK_WAN;
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {

        return !getNetworkType(context).equals(NETWORK_OFF);
    }

    public static String getMcc(Context context) {

        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // The operator string is the MCC followed by the MNC. For example, "12345" gives MCC "123"
        // here and MNC "45" in getMnc; a string shorter than three characters gives "".
        String networkOperator = telephonyManager.getNetworkOperator();

        if (!networkOperator.isEmpty() && networkOperator.length() >= 3) {

            return networkOperator.substring(0, 3);

        } else {

            return "";
        }
    }

    public static String getMnc(Context context) {

        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperator = telephonyManager.getNetworkOperator();

        if (!networkOperator.isEmpty() && networkOperator.length() >= 3) {

            // Returns everything after the first three characters, so an operator string of
            // exactly three characters gives "".
            return networkOperator.substring(3);

        } else {

            return "";
        }
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {

        final PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, 0);

        // True when at least one activity resolves for the intent.
        return !list.isEmpty();
    }
}
