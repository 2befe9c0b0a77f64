/*
 * Checks that BelvevoLog.show and hide switch the SDK's log lines, using an AdBanner load with an
 * empty frame id, which fails with FrameIdNotFoundException and logs under the SDK tag for
 * AdBanner.
 */
package net.belvevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.belvevo.AdServerTestCase;
import net.belvevo.view.AdBanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BelvevoLogTest extends AdServerTestCase {

    @Test
    public void showAndHideSwitchTheSdksLogLines() {
        String tag = "BelvevoAdNetworkSDK:" + AdBanner.class.getName();
        new AdBanner(activity, "", null).load();
        assertTrue(ShadowLog.getLogsForTag(tag).isEmpty());

        BelvevoLog.show();
        new AdBanner(activity, "", null).load();
        int lines = ShadowLog.getLogsForTag(tag).size();
        assertTrue(ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains("FrameIdNotFoundException")));

        BelvevoLog.hide();
        new AdBanner(activity, "", null).load();
        // After hide the count stays at the number taken while shown, so that load wrote no new
        // line.
        assertEquals(lines, ShadowLog.getLogsForTag(tag).size());
    }
}
