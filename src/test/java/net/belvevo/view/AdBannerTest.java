package net.belvevo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import net.belvevo.AdServerTestCase;
import net.belvevo.internal.util.TemplateUtil;
import net.belvevo.listener.AdBannerListener;

import org.junit.Test;

public class AdBannerTest extends AdServerTestCase {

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

    private AdBanner load(String frameId) {
        AdBanner banner = new AdBanner(activity, frameId, listener);
        layout.addView(banner);
        banner.load();
        return banner;
    }

    @Test
    public void loadShowsTheAdAtTheConfigSize() {
        AdBanner banner = load("banner-once");
        waitForEvent("receive");
        waitForImpressions("banner-once/0");
        WebView front = (WebView) banner.getChildAt(0);
        assertEquals(View.VISIBLE, front.getVisibility());
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (320 * density), front.getLayoutParams().width);
        assertEquals((int) (50 * density), front.getLayoutParams().height);
        assertTrue(loadedHtml(front).contains(TemplateUtil.apply("%%adData%%",
                "<a href=\"https://advertiser.example/banner-once/0\">Ad 0 of banner-once</a>")));
    }
}
