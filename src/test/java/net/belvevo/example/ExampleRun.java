/*
 * Collects the output from two places once the ads have run: the WebViews directly inside each
 * child of main_relative_layout, and those inside every window the ads added to the window
 * manager.
 */
package net.belvevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import adserver.AdServer;

/**
 * The example's start: `mvn -q test -Dtest=ExampleRun`. It does the host's part: starts the
 * stand-in ad server, launches MainActivity under Robolectric, runs the main looper until the
 * five ads have sent their impressions (30 seconds at most), and prints what each ad view loaded
 * and the impressions that the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        try {
            // setup() drives MainActivity through its creation steps, so onCreate has started all
            // five loads before the loop below runs.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            long deadline = System.currentTimeMillis() + 30000;
            // Stops after five impressions or at the deadline, with no failure either way, so the
            // output is printed even after a timeout.
            while (server.impressions.size() < 5 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.yield();
            }
            MainActivity activity = controller.get();
            ViewGroup main = activity.findViewById(R.id.main_relative_layout);
            for (int i = 0; i < main.getChildCount(); i++) {
                printWebViews(main.getChildAt(i));
            }
            // Robolectric's window manager shadow keeps every view added as a window, which is
            // where views that sit outside the activity's layout can be found.
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
            for (View window : windows) {
                // The activity's own decor view is skipped, because the layout's children were
                // already printed above.
                if (window != activity.getWindow().getDecorView()) {
                    printWebViews(window);
                }
            }
            System.out.println("Impressions received by the ad server: " + server.impressions);
            // Drives the lifecycle through to destroy, so onDestroy releases the ads before the
            // server stops.
            controller.pause().stop().destroy();
        } finally {
            // Stops the server even when the run throws.
            server.stop();
        }
    }

    private static void printWebViews(View view) {
        // The cast assumes every child or window passed in is a ViewGroup; a plain View would
        // throw ClassCastException.
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Only direct children are checked, so a WebView nested deeper is not printed.
            if (group.getChildAt(i) instanceof WebView) {
                WebView webView = (WebView) group.getChildAt(i);
                ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
                System.out.println(view.getClass().getSimpleName() + " web view " + i
                        + (webView.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)") + " loaded: "
                        + (loaded == null ? "nothing" : loaded.data));
            }
        }
    }
}
