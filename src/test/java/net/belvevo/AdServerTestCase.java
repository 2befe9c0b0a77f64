/*
 * Base class for tests that drive the SDK against a test ad server under Robolectric. Before each
 * test it starts the server and an Activity holding an empty RelativeLayout, and after each test
 * it stops the server. Its helpers run the main looper while background threads work, until a
 * condition, a post or the end of threads. They read the server's requests and impressions and
 * build expected markup with the same template code. Other helpers fake a browser, a lost network
 * and the passage of time.
 */
package net.belvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.belvevo.internal.util.TemplateUtil;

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

    /**
     * Replaced in startServer before every test, so no state carries over from one test to the
     * next.
     */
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
        // The deadline is set once, on entry; a condition that already holds returns at once,
        // without running the looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // The failure message includes the events and impressions gathered so far, to show
                // where the flow stopped.
                fail("timed out; events " + events + ", impressions " + server.impressions);
            }
            // Runs the main-thread tasks posted so far; Thread.yield then gives the server and SDK
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** Runs the main looper until the stand-in server's thread waits for a monitor that the test holds. */
    protected void waitUntilServerIsHeld() {
        // BLOCKED means a thread is waiting to enter a monitor, so the test must already hold that
        // monitor or this times out after ten seconds.
        waitFor(() -> threads("HTTP-Dispatcher").stream().anyMatch(t -> t.getState() == Thread.State.BLOCKED));
    }

    /** Waits until something is posted to the main looper, for ten seconds at most, then runs it. */
    protected static void waitForPost() {
        long deadline = System.currentTimeMillis() + 10000;
        // Ends as soon as the main looper has work or the deadline passes; on timeout it does not
        // fail, and idle simply finds nothing to run.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The live threads of this name. */
    protected static Set<Thread> threads(String name) {
        // getAllStackTraces lists only live threads, so threads that have ended drop out of the
        // result.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name))
                .collect(Collectors.toSet());
    }

    /** Waits until each thread of this name started since the snapshot has ended, then runs what they posted. */
    protected void waitForThreadsToEnd(String name, Set<Thread> before) {
        // before must be taken with threads(name) ahead of the action; the wait ends once no
        // thread outside that snapshot is still alive, and older threads never hold it up.
        waitFor(() -> before.containsAll(threads(name)));
        // A final idle runs what the ended threads posted just before they stopped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitForEvent(String event) {
        waitFor(() -> events.contains(event));
    }

    protected void waitForImpressions(String... impressions) {
        // Waits only for the count, then compares the whole list in order, so an extra or
        // out-of-order impression still fails.
        waitFor(() -> server.impressions.size() >= impressions.length);
        assertEquals(List.of(impressions), server.impressions);
    }

    protected static String loadedHtml(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL last = shadowOf(webView).getLastLoadDataWithBaseURL();
        // Null when the view was never loaded through loadDataWithBaseURL.
        return last == null ? null : last.data;
    }

    /** How many requests the server got for this path. */
    protected int requestCount(String path) {
        // The stream runs under the list's own monitor, so it does not iterate while code that
        // synchronizes on the list changes it.
        synchronized (server.requests) {
            // Matching on path followed by "?" counts only requests for exactly that path that
            // carry a query; for example, "/ad" does not match "/adconfig?...".
            return (int) server.requests.stream().filter(r -> r.startsWith(path + "?")).count();
        }
    }

    /** The markup that the stand-in server's ad N of the frame fills into a template. */
    protected static String adData(String frameId, int n) {
        // Runs the same TemplateUtil.apply on a template that holds only the placeholder, so the
        // expected string is encoded exactly as the loaded page would be.
        return TemplateUtil.apply("%%adData%%", "<a href=\"https://advertiser.example/" + frameId + "/" + n
                + "\">Ad " + n + " of " + frameId + "</a>");
    }

    /** Lets an app resolve VIEW intents of this URL, as a browser would. */
    protected void installBrowserFor(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser.example";
        info.activityInfo.name = "Browser";
        // The resolve info is registered for this exact VIEW intent only, so other URLs still find
        // no handler.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    protected void disconnectNetwork() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, ConnectivityManager reports the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    protected static void advanceClock(long millis) {
        // idleFor moves Robolectric's clock ahead and runs the tasks that fall due, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
