/*
 * Exercises AdBanner against the test ad server inside the base test's activity and layout. The
 * helper load() attaches each banner before loading, because a banner without a parent fails with
 * ParentNotFoundException. A banner holds two WebView children that take turns: one shows the
 * current ad while the other preloads the next one, hidden. Tests read their loaded HTML,
 * visibility and layout size, and drive refresh, mediation, taps and destroy through the simulated
 * clock, window visibility dispatches and the server's request and impression logs.
 */
package net.belvevo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import net.belvevo.AdServerTestCase;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.util.TemplateUtil;
import net.belvevo.listener.AdBannerListener;

import org.junit.Test;

public class AdBannerTest extends AdServerTestCase {

    /**
     * Each callback adds a short tag to events, so tests compare whole sequences; a failure adds
     * the exception's simple class name.
     */
    private final AdBannerListener listener = new AdBannerListener() {
        @Override
        public void onReceiveAd(AdBanner banner) {
            events.add("receive");
        }

        @Override
        public void onTapAd(AdBanner banner) {
            events.add("tap");
        }

        @Override
        public void onFailure(AdBanner banner, Exception e) {
            events.add("failure " + e.getClass().getSimpleName());
        }

        @Override
        public void onBackApplication(AdBanner banner) {
            events.add("back");
        }
    };

    /**
     * Adds the banner to layout before load; without this step load reports
     * ParentNotFoundException, as loadChecksReportTheirExceptions shows.
     */
    private AdBanner load(String frameId) {
        AdBanner banner = new AdBanner(activity, frameId, listener);
        layout.addView(banner);
        banner.load();
        return banner;
    }

    private static WebView webView(AdBanner banner, int index) {
        return (WebView) banner.getChildAt(index);
    }

    @Test
    public void loadShowsTheAdAtTheConfigSize() {
        AdBanner banner = load("banner-once");
        waitForEvent("receive");
        waitForImpressions("banner-once/0");
        WebView front = webView(banner, 0);
        assertEquals(View.VISIBLE, front.getVisibility());
        float density = activity.getResources().getDisplayMetrics().density;
        // Frame banner-once is expected at 320 by 50 dp, turned into pixels with the screen
        // density and truncated; at density 2 that is 640 by 100.
        assertEquals((int) (320 * density), front.getLayoutParams().width);
        assertEquals((int) (50 * density), front.getLayoutParams().height);
        assertTrue(loadedHtml(front).contains(adData("banner-once", 0)));
    }

    @Test
    public void refreshFlipsToThePreloadedAdUntilHidden() {
        AdBanner banner = load("banner");
        waitForImpressions("banner/0");
        WebView front = webView(banner, 0);
        WebView back = webView(banner, 1);
        // Before any refresh, the second WebView already holds ad 1 while it stays GONE.
        waitFor(() -> loadedHtml(back) != null && loadedHtml(back).contains(adData("banner", 1)));
        assertEquals(View.GONE, back.getVisibility());

        // After 30 seconds of clock the banner flips: the preloaded view becomes visible and sends
        // its impression, and the old front starts preloading ad 2.
        advanceClock(30000);
        waitForImpressions("banner/0", "banner/1");
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.GONE, front.getVisibility());
        waitFor(() -> loadedHtml(front).contains(adData("banner", 2)));

        // While the banner is hidden, a further minute brings no refresh: impressions stay at two
        // and ad requests stay at three, one each for ads 0, 1 and 2.
        banner.setVisibility(View.GONE);
        advanceClock(60000);
        assertEquals(2, server.impressions.size());
        assertEquals(3, requestCount("/ga"));

        // Showing the banner again starts over with a second /ga/b request and leads to a third
        // impression.
        banner.setVisibility(View.VISIBLE);
        waitFor(() -> requestCount("/ga/b") == 2 && server.impressions.size() == 3);
    }

    @Test
    public void noAdShowsTheFillerOnlyWhenTheConfigHasOne() {
        // For a frame without ads the banner reports AdNetworkApiException, yet it still sends a
        // noad impression and shows the filler text in its front view.
        AdBanner banner = load("banner-no-ad");
        waitForImpressions("banner-no-ad/noad");
        assertEquals("failure AdNetworkApiException", events.get(0));
        assertEquals(View.VISIBLE, webView(banner, 0).getVisibility());
        assertTrue(loadedHtml(webView(banner, 0)).contains(TemplateUtil.apply("%%adData%%", "No ad now")));

        events.clear();
        server.impressions.clear();
        // With no filler, the front view stays GONE and loads no HTML, though the noad impression
        // is still sent.
        AdBanner bare = load("banner-no-filler");
        waitForImpressions("banner-no-filler/noad");
        assertEquals("failure AdNetworkApiException", events.get(0));
        assertEquals(View.GONE, webView(bare, 0).getVisibility());
        assertNull(loadedHtml(webView(bare, 0)));
    }

    @Test
    public void sizeAdjustFollowsTheScreensShortSide() {
        // This constructor's true argument is what puts adjust=1 in the ad request, checked at the
        // end; no listener is attached here.
        AdBanner banner = new AdBanner(activity, "banner-once", true);
        layout.addView(banner);
        banner.load();
        waitForImpressions("banner-once/0");
        Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(display);
        int shortSide = Math.min(display.x, display.y);
        WebView front = webView(banner, 0);
        // Adjusted, the width is the screen's short side and the height keeps the 320:50 ratio; a
        // 1080-pixel short side gives 1080 by 168 (168.75 truncated).
        assertEquals(shortSide, front.getLayoutParams().width);
        assertEquals((int) (shortSide * (50f / 320f)), front.getLayoutParams().height);
        // The HTML gets the ratio of the short side to the 320 dp width in pixels; 1080 pixels at
        // density 3 gives 1080 / 960 = 1.125.
        float scale = shortSide / (320 * activity.getResources().getDisplayMetrics().density);
        assertTrue(loadedHtml(front).contains(TemplateUtil.apply("%%adScale%%", "", scale)));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/ga?") && r.contains("&adjust=1&")));
    }

    @Test
    public void mediationShowsOneAdWithoutRefresh() {
        AdBanner banner = new AdBanner(activity, "banner", listener);
        // With a mediation platform set the banner shows one ad and never refreshes: a minute
        // later there is still one /ga request and a single receive.
        banner.setPlatform(Platform.ADMOB, "x", "y");
        layout.addView(banner);
        banner.load();
        waitForImpressions("banner/0");
        advanceClock(60000);
        assertEquals(1, requestCount("/ga"));
        assertEquals(List.of("receive"), events);
        // The platform, its version and the bridge version come last in the query.
        assertTrue(server.requests.stream().anyMatch(r -> r.endsWith("&platform=ADMOB&platformver=x&bridgever=y")));

        AdBanner empty = new AdBanner(activity, "banner-no-ad", listener);
        empty.setPlatform(Platform.ADMOB, "x", "y");
        layout.addView(empty);
        empty.load();
        waitForImpressions("banner/0", "banner-no-ad/noad");
        // Under mediation, a frame without ads leaves the front view GONE.
        assertEquals(View.GONE, webView(empty, 0).getVisibility());

        AdBanner shownWhileLoading = new AdBanner(activity, "banner-once", listener);
        shownWhileLoading.setPlatform(Platform.ADMOB, "x", "y");
        layout.addView(shownWhileLoading);
        shownWhileLoading.load();
        // Once both WebViews exist, a window visibility change is dispatched while the ad may
        // still be loading; banner-once's impression must still arrive.
        waitFor(() -> shownWhileLoading.getChildCount() == 2);
        layout.dispatchWindowVisibilityChanged(View.VISIBLE);
        waitForImpressions("banner/0", "banner-no-ad/noad", "banner-once/0");
        // Visibility changes dispatched after destroy must not throw.
        shownWhileLoading.destroy();
        layout.dispatchWindowVisibilityChanged(View.VISIBLE);
        layout.dispatchWindowVisibilityChanged(View.GONE);
        layout.dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    @Test
    public void tapOpensTheLinkAndReportsTheReturnOnce() {
        AdBanner banner = load("banner-once");
        waitForEvent("receive");
        WebView front = webView(banner, 0);
        String link = "https://advertiser.example/banner-once/0";
        installBrowserFor(link);
        // Returning true keeps the WebView from navigating; instead the banner reports a tap and
        // starts a VIEW intent for the link.
        assertTrue(shadowOf(front).getWebViewClient().shouldOverrideUrlLoading(front, link));
        assertEquals(List.of("receive", "tap"), events);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());

        // A link carrying belvevo_dncb=1 adds no tap event.
        shadowOf(front).getWebViewClient().shouldOverrideUrlLoading(front, "https://advertiser.example/?belvevo_dncb=1");
        assertEquals(List.of("receive", "tap"), events);

        // Only the first return to visibility after the tap reports back; the second hide and show
        // add nothing.
        layout.dispatchWindowVisibilityChanged(View.GONE);
        layout.dispatchWindowVisibilityChanged(View.VISIBLE);
        layout.dispatchWindowVisibilityChanged(View.GONE);
        layout.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals(List.of("receive", "tap", "back"), events);
    }

    @Test
    public void loadChecksReportTheirExceptions() {
        // An empty frame id fails before load returns, so no wait is needed.
        load("");
        assertEquals(List.of("failure FrameIdNotFoundException"), events);

        // This banner is never added to layout, so it has no parent.
        new AdBanner(activity, "banner-once", listener).load();
        waitForEvent("failure ParentNotFoundException");

        load("banner-huge");
        waitForEvent("failure DisplaySizeTooSmallException");

        // A frame the server does not know fails with AdNetworkApiException and never reports
        // receive.
        load("unknown-frame");
        waitForEvent("failure AdNetworkApiException");
        assertFalse(events.contains("receive"));

        events.clear();
        int requests = server.requests.size();
        // Without a network the failure comes before load returns and no request reaches the
        // server.
        disconnectNetwork();
        load("banner-once");
        assertEquals(List.of("failure NetworkNotFoundException"), events);
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void destroyStopsFurtherCallbacks() {
        AdBanner banner = load("banner");
        // The two receives are for the shown ad and the preloaded one, both before destroy.
        waitFor(() -> events.size() == 2);
        banner.destroy();
        // After destroy, a minute of clock brings no refresh, no further callback and no second
        // impression.
        advanceClock(60000);
        assertEquals(List.of("receive", "receive"), events);
        assertEquals(1, server.impressions.size());

        // Destroyed right after load, before the posted work runs, the banner never gets a child.
        AdBanner early = load("banner-once");
        early.destroy();
        waitForPost();
        assertEquals(0, early.getChildCount());
    }
}
