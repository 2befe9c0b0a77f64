/*
 * Exercises AdFullscreenBanner with the same recording listener pattern as the banner tests, but
 * its single WebView gets its size from the banner's measured size, not from a config. Tests check
 * the size passed into the ad HTML, tap handling, each load failure in turn, and that a hidden
 * banner drops its result. They also check that destroy during the request, or before it starts,
 * ends the load without callbacks.
 */
package net.belvevo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Set;

import net.belvevo.AdServerTestCase;
import net.belvevo.internal.model.ViewSize;
import net.belvevo.internal.util.TemplateUtil;
import net.belvevo.listener.AdFullscreenBannerListener;

import org.junit.Test;

public class AdFullscreenBannerTest extends AdServerTestCase {

    private final AdFullscreenBannerListener listener = new AdFullscreenBannerListener() {
        @Override
        public void onReceiveAd(AdFullscreenBanner banner) {
            events.add("receive");
        }

        @Override
        public void onTapAd(AdFullscreenBanner banner) {
            events.add("tap");
        }

        @Override
        public void onFailure(AdFullscreenBanner banner, Exception e) {
            events.add("failure " + e.getClass().getSimpleName());
        }
    };

    private AdFullscreenBanner load(String frameId) {
        AdFullscreenBanner banner = new AdFullscreenBanner(activity, frameId, listener);
        layout.addView(banner);
        banner.load();
        return banner;
    }

    @Test
    public void loadShowsTheAdAtTheMeasuredSize() throws Exception {
        AdFullscreenBanner banner = load("fs-banner");
        waitForEvent("receive");
        waitForImpressions("fs-banner/0");
        WebView webView = (WebView) banner.getChildAt(0);
        assertEquals(View.VISIBLE, webView.getVisibility());
        float density = activity.getResources().getDisplayMetrics().density;
        // The ad HTML gets the view size in dp: measured pixels divided by density and truncated,
        // so 1080 by 1920 pixels at density 3 become 360 by 640.
        ViewSize size = new ViewSize((int) (banner.getMeasuredWidth() / density),
                (int) (banner.getMeasuredHeight() / density));
        String html = loadedHtml(webView);
        assertTrue(html.contains(adData("fs-banner", 0)));
        assertTrue(html.contains(TemplateUtil.apply("%%adViewSize%%", "", size)));
    }

    @Test
    public void tapOpensTheLink() {
        AdFullscreenBanner banner = load("fs-banner");
        waitForEvent("receive");
        WebView webView = (WebView) banner.getChildAt(0);
        String link = "https://advertiser.example/fs-banner/0";
        installBrowserFor(link);
        // A counted link reports a tap and opens in the browser.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(List.of("receive", "tap"), events);
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());

        // A link with belvevo_dncb=1 still opens in the browser but reports no tap.
        String uncounted = "https://advertiser.example/?belvevo_dncb=1";
        installBrowserFor(uncounted);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, uncounted);
        assertEquals(List.of("receive", "tap"), events);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(uncounted, started.getDataString());
    }

    @Test
    public void loadFailuresAreReported() {
        // Without an ad this frame fails with AdOutOfStockException, not AdNetworkApiException as
        // AdBanner does, and it still sends its noad impression.
        load("fs-banner-no-ad");
        waitForEvent("failure AdOutOfStockException");
        waitForImpressions("fs-banner-no-ad/noad");

        load("unknown-frame");
        waitForEvent("failure AdNetworkApiException");

        new AdFullscreenBanner(activity, "fs-banner", listener).load();
        waitForEvent("failure ParentNotFoundException");

        // Layout params of 10 by 10 pixels leave too little room for the ad.
        AdFullscreenBanner small = new AdFullscreenBanner(activity, "fs-banner", listener);
        small.setLayoutParams(new RelativeLayout.LayoutParams(10, 10));
        layout.addView(small);
        small.load();
        waitForEvent("failure DisplaySizeTooSmallException");

        events.clear();
        // The empty frame id and the missing network both fail before load returns, so events
        // holds both right after the second load.
        load("");
        assertEquals(List.of("failure FrameIdNotFoundException"), events);
        disconnectNetwork();
        load("fs-banner");
        assertEquals(List.of("failure FrameIdNotFoundException", "failure NetworkNotFoundException"), events);
    }

    @Test
    public void hiddenBannerDropsItsResultAndDestroyEndsIt() {
        AdFullscreenBanner banner = load("fs-banner");
        waitFor(() -> banner.getChildCount() == 1);
        // Hiding the banner after its WebView exists but before the response arrives: the request
        // still completes, yet no callback, impression or HTML follows.
        banner.setVisibility(View.GONE);
        waitFor(() -> requestCount("/ga") == 1);
        waitForPost();
        assertTrue(events.isEmpty());
        assertTrue(server.impressions.isEmpty());
        assertNull(loadedHtml((WebView) banner.getChildAt(0)));

        banner.setVisibility(View.VISIBLE);
        // After destroy, load sends no request and calls nothing, even once the main looper is
        // idle; a second destroy does not throw.
        banner.destroy();
        banner.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, requestCount("/ga"));
        assertTrue(events.isEmpty());
        banner.destroy();
    }

    @Test
    public void destroyDuringTheRequestOrBeforeTheIdArrivesEndsTheLoad() {
        Set<Thread> before = threads("connection");
        AdFullscreenBanner banner = load("fs-banner");
        // Holding the server's lock stalls the request, so destroy runs while a connection thread
        // waits on it; that thread must then end and no callback may arrive.
        synchronized (server) {
            waitUntilServerIsHeld();
            banner.destroy();
        }
        waitForThreadsToEnd("connection", before);
        assertTrue(events.isEmpty());

        // Destroyed straight after load, the banner gets no child, and the count of /ga/fpb
        // requests for the whole test stays at one.
        AdFullscreenBanner early = load("fs-banner");
        early.destroy();
        waitForPost();
        assertEquals(0, early.getChildCount());
        assertEquals(1, requestCount("/ga/fpb"));
    }
}
