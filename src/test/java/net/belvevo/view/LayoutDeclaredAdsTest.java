/*
 * Inflates the example app's layouts into the base test's layout, finds each declared ad view, and
 * checks its first WebView's visibility and HTML, and for the banner its width. The test itself
 * never calls load().
 */
package net.belvevo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;
import android.webkit.WebView;

import net.belvevo.AdServerTestCase;
import net.belvevo.example.R;

import org.junit.Test;

/**
 * Ads that a layout declares load by themselves when it is inflated.
 */
public class LayoutDeclaredAdsTest extends AdServerTestCase {

    @Test
    public void declaredBannerLoadsAtTheAdjustedSize() {
        // activity_main declares the banner with id ad_banner; its width must equal the screen's
        // short side, as in the size-adjust banner test.
        activity.getLayoutInflater().inflate(R.layout.activity_main, layout);
        AdBanner banner = activity.findViewById(R.id.ad_banner);
        waitForImpressions("banner/0");
        WebView front = (WebView) banner.getChildAt(0);
        assertEquals(View.VISIBLE, front.getVisibility());
        assertTrue(loadedHtml(front).contains(adData("banner", 0)));
        Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(display);
        assertEquals(Math.min(display.x, display.y), front.getLayoutParams().width);
    }

    @Test
    public void declaredFullscreenBannerLoadsItsAd() {
        // With attachToRoot false, inflate returns the banner itself rather than layout, so it can
        // be cast; adding it afterwards gives it its parent.
        AdFullscreenBanner banner = (AdFullscreenBanner) activity.getLayoutInflater()
                .inflate(R.layout.test_fullscreen_banner, layout, false);
        layout.addView(banner);
        waitForImpressions("fs-banner/0");
        WebView webView = (WebView) banner.getChildAt(0);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(loadedHtml(webView).contains(adData("fs-banner", 0)));
    }
}
