/*
 * Starts every ad type the SDK offers from one screen and prints each callback. onCreate builds a
 * fullscreen banner, an interstitial, a fullscreen interstitial and a native ad client, gives each
 * a listener that logs to standard output, and calls load() on each. The banner is added to the
 * layout as a child view. The two interstitials show themselves from their own onReceiveAd once
 * they report loaded. The native ad is only printed field by field and gets no view. onDestroy
 * releases the banner and the native client.
 */
package net.belvevo.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import net.belvevo.nativead.NativeAd;
import net.belvevo.nativead.NativeAdClient;
import net.belvevo.nativead.NativeAdListener;
import net.belvevo.listener.AdFullscreenBannerListener;
import net.belvevo.listener.AdFullscreenInterstitialListener;
import net.belvevo.listener.AdInterstitialListener;
import net.belvevo.view.AdFullscreenBanner;
import net.belvevo.view.AdFullscreenInterstitial;
import net.belvevo.view.AdInterstitial;

/**
 * The example app: the layout declares a banner, and this creates the other ads as the SDK's
 * Javadoc shows, printing each callback.
 */
public class MainActivity extends Activity {

    /**
     * Held in fields so the anonymous listeners and onDestroy can reach the same objects that
     * onCreate built.
     */
    private AdFullscreenBanner mAdFullscreenBanner;
    private AdInterstitial mAdInterstitial;
    private AdFullscreenInterstitial mAdFullscreenInterstitial;
    private NativeAdClient mNativeAdClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below, which would return null for main_relative_layout if
        // the layout were not set yet.
        setContentView(R.layout.activity_main);

        // "fs-banner" and the other strings passed below are frame ids; each one goes into that ad
        // type's config and ad request URLs.
        mAdFullscreenBanner = new AdFullscreenBanner(this, "fs-banner", new AdFullscreenBannerListener() {
            @Override
            public void onReceiveAd(AdFullscreenBanner fullscreenBanner) {
                System.out.println("AdFullscreenBanner: onReceiveAd");
            }

            @Override
            public void onTapAd(AdFullscreenBanner fullscreenBanner) {
                System.out.println("AdFullscreenBanner: onTapAd");
            }

            @Override
            public void onFailure(AdFullscreenBanner fullscreenBanner, Exception e) {
                System.out.println("AdFullscreenBanner: onFailure " + e);
            }
        });
        // MATCH_PARENT in both directions makes the banner fill the whole relative layout instead
        // of wrapping its content.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mAdFullscreenBanner.setLayoutParams(params);
        RelativeLayout mainRelativeLayout = findViewById(R.id.main_relative_layout);
        // The banner is attached before load() is called, so whatever it shows is already part of
        // the visible layout.
        mainRelativeLayout.addView(mAdFullscreenBanner);
        mAdFullscreenBanner.load();

        // The listener reads the mAdInterstitial field, not a local variable, so it relies on the
        // field being assigned here before load() is called at the end of this block.
        mAdInterstitial = new AdInterstitial(this, "interstitial", new AdInterstitialListener() {
            @Override
            public void onReceiveAd() {
                System.out.println("AdInterstitial: onReceiveAd");
                // show() is called only when isLoaded() confirms the ad is ready, so a receive
                // callback alone never triggers a show.
                if (mAdInterstitial.isLoaded()) {
                    mAdInterstitial.show();
                }
            }

            @Override
            public void onShowAd() {
                System.out.println("AdInterstitial: onShowAd");
            }

            // Printed like the other callbacks; the config's displayRate field gives the share of
            // show() calls that really show the ad.
            @Override
            public void onCancelDisplayRate() {
                System.out.println("AdInterstitial: onCancelDisplayRate");
            }

            @Override
            public void onTapAd() {
                System.out.println("AdInterstitial: onTapAd");
            }

            @Override
            public void onCloseAd() {
                System.out.println("AdInterstitial: onCloseAd");
            }

            @Override
            public void onLoadFailure(Exception e) {
                System.out.println("AdInterstitial: onLoadFailure " + e);
            }

            @Override
            public void onShowFailure(Exception e) {
                System.out.println("AdInterstitial: onShowFailure " + e);
            }
        });
        // Called after the assignment above, so mAdInterstitial is not null when the listener's
        // onReceiveAd runs.
        mAdInterstitial.load();

        // Same pattern as the interstitial above: the listener reads the field, and load() runs
        // only after the field is set.
        mAdFullscreenInterstitial = new AdFullscreenInterstitial(this, "fs-interstitial",
                new AdFullscreenInterstitialListener() {
                    @Override
                    public void onReceiveAd() {
                        System.out.println("AdFullscreenInterstitial: onReceiveAd");
                        if (mAdFullscreenInterstitial.isLoaded()) {
                            mAdFullscreenInterstitial.show();
                        }
                    }

                    @Override
                    public void onShowAd() {
                        System.out.println("AdFullscreenInterstitial: onShowAd");
                    }

                    @Override
                    public void onCancelDisplayRate() {
                        System.out.println("AdFullscreenInterstitial: onCancelDisplayRate");
                    }

                    @Override
                    public void onTapAd() {
                        System.out.println("AdFullscreenInterstitial: onTapAd");
                    }

                    @Override
                    public void onCloseAd() {
                        System.out.println("AdFullscreenInterstitial: onCloseAd");
                    }

                    @Override
                    public void onLoadFailure(Exception e) {
                        System.out.println("AdFullscreenInterstitial: onLoadFailure " + e);
                    }

                    @Override
                    public void onShowFailure(Exception e) {
                        System.out.println("AdFullscreenInterstitial: onShowFailure " + e);
                    }
                });
        mAdFullscreenInterstitial.load();

        // The native client delivers data rather than a view: onLoadAd gets a NativeAd,
        // onNotExistAd means no ad, and onFailure carries the error.
        mNativeAdClient = new NativeAdClient(this, "native", new NativeAdListener() {
            @Override
            public void onLoadAd(NativeAd ad) {
                // Prints the NativeAd's public fields in one line, including the image size as
                // width x height.
                System.out.println("NativeAdClient: onLoadAd title=" + ad.title + ", body=" + ad.bodyText
                        + ", product=" + ad.productName + ", advertiser=" + ad.advertiserName
                        + ", image=" + ad.imageSrc + " (" + ad.width + "x" + ad.height + ", " + ad.type + ")"
                        + ", link=" + ad.linkButtonText + " " + ad.landingUrl + ", status=" + ad.status);
            }

            @Override
            public void onNotExistAd() {
                System.out.println("NativeAdClient: onNotExistAd");
            }

            @Override
            public void onFailure(Exception e) {
                System.out.println("NativeAdClient: onFailure " + e);
            }
        });
        mNativeAdClient.load();
    }

    /**
     * Only the banner and the native client are released here, and both are released before
     * super.onDestroy().
     */
    @Override
    protected void onDestroy() {
        mAdFullscreenBanner.destroy();
        mNativeAdClient.destroy();
        super.onDestroy();
    }
}
