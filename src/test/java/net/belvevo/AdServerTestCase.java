package net.belvevo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import adserver.AdServer;

/**
 * Runs each test in an Activity, as an app does, against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTestCase {

    protected AdServer server;
    protected Activity activity;
    protected RelativeLayout layout;
    /** What the listeners under test were told, in order. */
    protected final List<String> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = AdServer.start();
        activity = Robolectric.setupActivity(Activity.class);
        layout = new RelativeLayout(activity);
        activity.setContentView(layout);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; events " + events + ", impressions " + server.impressions);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    protected void waitForEvent(String event) {
        waitFor(() -> events.contains(event));
    }

    protected void waitForImpressions(String... impressions) {
        waitFor(() -> server.impressions.size() >= impressions.length);
        org.junit.Assert.assertEquals(List.of(impressions), server.impressions);
    }

    protected static String loadedHtml(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL last = shadowOf(webView).getLastLoadDataWithBaseURL();
        return last == null ? null : last.data;
    }
}
