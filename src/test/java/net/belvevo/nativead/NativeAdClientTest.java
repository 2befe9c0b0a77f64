/*
 * Drives NativeAdClient against the test ad server and checks what reaches a NativeAdListener. The
 * anonymous listener appends each delivered ad to ads and a short tag to the shared events list
 * ("load", "none" or "failure" plus the exception class). Tests wait on those tags, then read ads,
 * server.requests or server.impressions. They cover a full load with its impression, each failure
 * path, and that reloading and destroying leave no api threads behind.
 */
package net.belvevo.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.belvevo.AdServerTestCase;

import org.junit.Test;

public class NativeAdClientTest extends AdServerTestCase {

    /**
     * Ads in delivery order, so index 0 is the first load's ad and the reload test can count
     * deliveries.
     */
    private final List<NativeAd> ads = new ArrayList<>();

    private final NativeAdListener listener = new NativeAdListener() {
        @Override
        public void onLoadAd(NativeAd ad) {
            ads.add(ad);
            events.add("load");
        }

        @Override
        public void onNotExistAd() {
            events.add("none");
        }

        @Override
        public void onFailure(Exception e) {
            events.add("failure " + e.getClass().getSimpleName());
        }
    };

    @Test
    public void loadDeliversTheAdAsSentAndSendsItsImpression() {
        new NativeAdClient(activity, "native", listener).load();
        waitForEvent("load");
        waitForImpressions("native/0");
        NativeAd ad = ads.get(0);
        // All fields are compared in one list, so a mismatch shows the whole ad; the impression
        // URL names frame native and ad 0, the first ad handed out for that frame.
        assertEquals(List.of("ok", "image", "https://cdn.advertiser.example/0.png", "300", "250", "Title 0",
                        "Body text 0", "Product 0", "Advertiser 0", "Open", "https://advertiser.example/native/0",
                        "https://sh.adnetwork.example/imp?frame=native&ad=0"),
                List.of(ad.status, ad.type, ad.imageSrc, ad.width, ad.height, ad.title, ad.bodyText, ad.productName,
                        ad.advertiserName, ad.linkButtonText, ad.landingUrl, ad.impUrl.toString()));
        String request = server.requests.get(0);
        // The pattern fixes the parameter order, expects ida empty and lat 0, and leaves the user
        // agent and the locale open.
        assertTrue(request, request.matches("/ga/native/v1\\?frameid=native&ida=&lat=0&ua=[^&]+&lang=[a-z]+-[A-Z]*"));
    }

    @Test
    public void missingAdsAndFailuresAreReported() {
        new NativeAdClient(activity, "native-no-ad", listener).load();
        waitForEvent("none");
        new NativeAdClient(activity, "native-broken", listener).load();
        waitForEvent("failure AdNetworkApiException");
        // An empty frame id fails before load returns, so its event is already the third entry
        // without any wait.
        new NativeAdClient(activity, "", listener).load();
        assertEquals("failure FrameIdNotFoundException", events.get(2));
        // With the network off, the failure also arrives before load returns.
        disconnectNetwork();
        new NativeAdClient(activity, "native", listener).load();
        assertEquals("failure NetworkNotFoundException", events.get(3));

        NativeAdClient client = new NativeAdClient(activity, "native", listener);
        client.destroy();
        // A destroyed client refuses load by throwing instead of calling onFailure.
        assertThrows(IllegalStateException.class, client::load);
    }

    @Test
    public void reloadAndDestroyReleaseTheirRequests() {
        Set<Thread> before = threads("api");
        NativeAdClient client = new NativeAdClient(activity, "native", listener);
        client.load();
        waitForEvent("load");
        client.load();
        waitFor(() -> ads.size() == 2);
        // Holding the server's lock keeps the third load's request from finishing, so destroy runs
        // while it is in flight; the final size of two shows its ad never arrives.
        synchronized (server) {
            client.load();
            waitUntilServerIsHeld();
            client.destroy();
        }
        // Every api thread started since the snapshot must end, so destroy has to release the
        // stalled request's thread.
        waitForThreadsToEnd("api", before);
        assertEquals(2, ads.size());
        client.destroy();
    }
}
