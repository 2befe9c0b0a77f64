/*
 * Runs each shared interstitial behavior twice under a parameterized runner, once for
 * AdInterstitial with frame "interstitial" and once for AdFullscreenInterstitial with frame
 * "fs-interstitial". The private Interstitial interface and create() wrap either class so every
 * test calls one API. The listener records each callback in events, adding the exception class and
 * message for failures. A shown ad lives in an overlay added to the activity's window manager and
 * read back through Robolectric's shadow. Suffixes such as "-rate0" and "-no-ad" pick other server
 * frames.
 */
package net.belvevo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.belvevo.AdServerTestCase;
import net.belvevo.internal.common.Platform;
import net.belvevo.internal.fullscreen.AdFullscreenInterstitialView;
import net.belvevo.internal.interstitial.AdInterstitialView;
import net.belvevo.internal.model.ViewSize;
import net.belvevo.internal.util.TemplateUtil;
import net.belvevo.listener.AdInterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The jobs that AdInterstitial and AdFullscreenInterstitial share, run through each.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class InterstitialTest extends AdServerTestCase {

    /**
     * Each row holds the base frame, a Platform under which a rate-0 frame still shows, and the
     * exception class expected when the frame has no ad; name {0} labels each run by its frame.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> kinds() {
        return Arrays.asList(new Object[][] {
                {"interstitial", Platform.ADMOB, "AdNetworkApiException"},
                {"fs-interstitial", Platform.MOPUB, "AdOutOfStockException"}});
    }

    private final String frame;
    /**
     * Set by displayRateCancelsTheShowUnlessMediated so the show goes ahead despite a rate of 0.
     */
    private final Platform alwaysShows;
    private final String noAdException;

    public InterstitialTest(String frame, Platform alwaysShows, String noAdException) {
        this.frame = frame;
        this.alwaysShows = alwaysShows;
        this.noAdException = noAdException;
    }

    /** What both classes offer an app. */
    private interface Interstitial {
        void load();

        void show();

        void dismiss();

        boolean isLoading();

        boolean isLoaded();

        boolean isShowing();

        void setPlatform(Platform platform, String platformVersion, String bridgeVersion);
    }

    private final AdInterstitialListener listener = new AdInterstitialListener() {
        @Override
        public void onReceiveAd() {
            events.add("receive");
        }

        @Override
        public void onShowAd() {
            events.add("show");
        }

        @Override
        public void onCancelDisplayRate() {
            events.add("cancel");
        }

        @Override
        public void onTapAd() {
            events.add("tap");
        }

        @Override
        public void onCloseAd() {
            events.add("close");
        }

        @Override
        public void onLoadFailure(Exception e) {
            events.add("load failure " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        @Override
        public void onShowFailure(Exception e) {
            events.add("show failure " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    };

    /**
     * Picks the class by the run's frame parameter, not by frameId, so derived ids such as
     * interstitial-huge or unknown-frame still use the run's class.
     */
    private Interstitial create(String frameId) {
        if (frame.equals("interstitial")) {
            final AdInterstitial ad = new AdInterstitial(activity, frameId, listener);
            return new Interstitial() {
                public void load() { ad.load(); }
                public void show() { ad.show(); }
                public void dismiss() { ad.dismiss(); }
                public boolean isLoading() { return ad.isLoading(); }
                public boolean isLoaded() { return ad.isLoaded(); }
                public boolean isShowing() { return ad.isShowing(); }
                public void setPlatform(Platform p, String v, String b) { ad.setPlatform(p, v, b); }
            };
        }
        final AdFullscreenInterstitial ad = new AdFullscreenInterstitial(activity, frameId, listener);
        return new Interstitial() {
            public void load() { ad.load(); }
            public void show() { ad.show(); }
            public void dismiss() { ad.dismiss(); }
            public boolean isLoading() { return ad.isLoading(); }
            public boolean isLoaded() { return ad.isLoaded(); }
            public boolean isShowing() { return ad.isShowing(); }
            public void setPlatform(Platform p, String v, String b) { ad.setPlatform(p, v, b); }
        };
    }

    /**
     * Returns only after "receive" has been recorded.
     */
    private Interstitial loaded(String frameId) {
        Interstitial ad = create(frameId);
        ad.load();
        waitForEvent("receive");
        return ad;
    }

    /** Shows the ad and lets the main looper attach its window, as it does before a user acts. */
    private WebView show(Interstitial ad) {
        ad.show();
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) overlay().getChildAt(0);
    }

    private List<View> windowViews() {
        // Robolectric's shadow lists the views added to the window manager in the order they were
        // added, which overlay() relies on.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    /** The window added last, which is the overlay while an ad shows. */
    private ViewGroup overlay() {
        List<View> views = windowViews();
        return (ViewGroup) views.get(views.size() - 1);
    }

    @Test
    public void showAddsTheOverlayWithTheAd() throws Exception {
        Interstitial ad = loaded(frame);
        assertTrue(ad.isLoaded());
        // show() calls onShowAd before it returns, so receive and show are recorded before the
        // impression is awaited.
        ad.show();
        assertTrue(ad.isShowing());
        assertEquals(List.of("receive", "show"), events);
        waitForImpressions(frame + "/0");

        ViewGroup overlay = overlay();
        // Matched by name suffix so the same check passes for AdInterstitialView and
        // AdFullscreenInterstitialView.
        assertTrue(overlay.getClass().getSimpleName().endsWith("InterstitialView"));
        WebView webView = (WebView) overlay.getChildAt(0);
        String html = loadedHtml(webView);
        assertTrue(html.contains(adData(frame, 0)));
        if (frame.equals("interstitial")) {
            float density = activity.getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            // The AdInterstitial ad is 300 by 250 dp turned into pixels and centered in the
            // overlay.
            assertEquals((int) (300 * density), params.width);
            assertEquals((int) (250 * density), params.height);
            assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_IN_PARENT));
        } else {
            // The fullscreen ad gets the display size in dp less the part above the visible
            // frame's top: 1080 by 1920 pixels at density 3 with a top of 72 give 360 by 616.
            Display display = activity.getWindowManager().getDefaultDisplay();
            Rect frameRect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frameRect);
            float density = activity.getResources().getDisplayMetrics().density;
            ViewSize size = new ViewSize((int) (display.getWidth() / density),
                    (int) ((display.getHeight() - frameRect.top) / density));
            assertTrue(html.contains(TemplateUtil.apply("%%adViewSize%%", "", size)));
        }
    }

    @Test
    public void displayRateCancelsTheShowUnlessMediated() {
        // With a rate-0 frame, show reports cancel instead of show, and the ad stays loaded.
        Interstitial ad = loaded(frame + "-rate0");
        ad.show();
        assertEquals(List.of("receive", "cancel"), events);
        assertTrue(ad.isLoaded());

        events.clear();
        Interstitial mediated = create(frame + "-rate0");
        // Setting the run's platform makes the same rate-0 frame show.
        mediated.setPlatform(alwaysShows, "1", "2");
        mediated.load();
        waitForEvent("receive");
        mediated.show();
        assertEquals(List.of("receive", "show"), events);
    }

    @Test
    public void closeLinkTapAndDismissEachCloseTheAd() {
        Interstitial ad = loaded(frame);
        WebView webView = show(ad);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "zucksadclose://"));
        assertEquals(List.of("receive", "show", "close"), events);
        assertFalse(ad.isShowing());
        ad.show();
        assertEquals("show failure AdIllegalStateException: The ad is destroyed. Please load again.", events.get(3));

        events.clear();
        // Reloading the same object fetches the frame's next ad, 1, whose link is the one tapped
        // below.
        ad.load();
        waitForEvent("receive");
        webView = show(ad);
        String link = "https://advertiser.example/" + frame + "/1";
        installBrowserFor(link);
        // An ad link reports a tap, opens the browser and then closes the ad.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(List.of("receive", "show", "tap", "close"), events);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());

        events.clear();
        ad.load();
        waitForEvent("receive");
        webView = show(ad);
        String uncounted = "https://advertiser.example/?belvevo_dncb=1";
        installBrowserFor(uncounted);
        // A belvevo_dncb=1 link closes the ad without a tap event.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, uncounted);
        assertEquals(List.of("receive", "show", "close"), events);

        events.clear();
        ad.load();
        waitForEvent("receive");
        show(ad);
        // dismiss closes a showing ad the same way and ends with onCloseAd.
        ad.dismiss();
        assertEquals(List.of("receive", "show", "close"), events);
        assertFalse(ad.isShowing());

        events.clear();
        ad.load();
        waitForEvent("receive");
        show(ad);
        ViewGroup overlay = overlay();
        // Destroying the overlay view directly must take it out of the window manager.
        if (overlay instanceof AdInterstitialView) {
            ((AdInterstitialView) overlay).destroy();
        } else {
            ((AdFullscreenInterstitialView) overlay).destroy();
        }
        assertFalse(windowViews().contains(overlay));
    }

    @Test
    public void dismissDuringTheRequestOrBeforeTheIdArrivesEndsTheLoad() {
        Set<Thread> before = threads("connection");
        Interstitial ad = create("unknown-frame");
        // The server appends every request to the synchronized server.requests list, so holding
        // that list's lock stalls the first request; the unknown frame means even a late answer
        // could only be a failure.
        synchronized (server.requests) {
            ad.load();
            waitUntilServerIsHeld();
            ad.dismiss();
        }
        waitForThreadsToEnd("connection", before);
        // After dismiss during loading, no load callback arrives and show fails as destroyed.
        ad.show();
        assertEquals(List.of("show failure AdIllegalStateException: The ad is destroyed. Please load again."), events);

        Interstitial early = create(frame);
        // Dismissed straight after load, before the posted work runs, the ad must stop loading.
        early.load();
        early.dismiss();
        waitForPost();
        assertFalse(early.isLoading());
    }

    @Test
    public void showAndLoadInTheWrongStateFail() {
        Interstitial ad = create(frame);
        // Show before any load fails as not loaded.
        ad.show();
        assertEquals("show failure AdIllegalStateException: The ad is not loaded. Please load again.", events.get(0));
        ad.load();
        waitFor(ad::isLoading);
        // Show while loading fails with its own message.
        ad.show();
        assertEquals("show failure AdIllegalStateException: The ad is loading.", events.get(1));
        waitForEvent("receive");
        // Loading an ad that is already loaded makes a second request and a second receive,
        // bringing events to four.
        ad.load();
        waitFor(() -> events.size() == 4);
        assertEquals(2, requestCount("/ga"));
        ad.show();
        waitForImpressions(frame + "/1");
        // Entry 4 is onShowAd from the show above, so the load-while-showing failure is the sixth
        // entry and comes before load returns.
        ad.load();
        assertEquals("load failure AdIllegalStateException: The ad is showing now.", events.get(5));
    }

    @Test
    public void loadFailuresAreReportedAndKeptForShow() {
        // An empty frame id fails before load returns, with the message shown.
        create("").load();
        assertEquals("load failure FrameIdNotFoundException: Frame id not found.", events.get(0));

        events.clear();
        Interstitial empty = create(frame + "-no-ad");
        empty.load();
        waitFor(() -> events.size() == 1);
        // The no-ad failure class depends on the run, and show on the same object then fails with
        // that class too.
        assertTrue(events.get(0).startsWith("load failure " + noAdException));
        waitForImpressions(frame + "-no-ad/noad");
        empty.show();
        assertTrue(events.get(1).startsWith("show failure " + noAdException));

        events.clear();
        create("unknown-frame").load();
        waitFor(() -> events.size() == 1);
        assertTrue(events.get(0).startsWith("load failure AdNetworkApiException"));

        // Only the AdInterstitial run checks an oversized frame.
        if (frame.equals("interstitial")) {
            events.clear();
            create("interstitial-huge").load();
            waitFor(() -> events.size() == 1);
            assertTrue(events.get(0).startsWith("load failure DisplaySizeTooSmallException"));
        }

        events.clear();
        // Without a network, load fails before it returns.
        disconnectNetwork();
        create(frame).load();
        assertTrue(events.get(0).startsWith("load failure NetworkNotFoundException"));
    }
}
