/*
 * Checks AppConfig against a config.json written into StandIn's folder. A notice is handed out
 * once by takeNewNotice and not again when the same config is refreshed, and a configured refresh
 * of 0 minutes reads back as 1. The links test expects every URL to be built from the service
 * address. The AfterAll hook deletes the file and refreshes so later tests see the default config.
 */
package com.bellaza.atcapture.utilities;

import com.bellaza.atcapture.main.ATCapture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.api.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.bellaza.atcapture.Screens.until;
import static org.junit.jupiter.api.Assertions.*;

class AppConfigTest {

    private static Path config() {
        return StandIn.dir().resolve("config.json");
    }

    @AfterAll
    static void plainConfig() throws Exception {
        Files.deleteIfExists(config());
        AppConfig.refresh();
    }

    @Test
    void usageRowAndANoticeShownOnce() throws Exception {
        StandIn.signIn();
        ATCapture.refreshUsage();
        until("the plan usage", () -> "Free".equals(ATCapture.planName()));

        // nanoTime makes the text unique, so a notice already taken in an earlier run can't hide
        // this one.
        String notice = "Maintenance tonight " + System.nanoTime();
        Files.writeString(config(), "{\"notice\":\"" + notice + "\",\"profile_refresh_minutes\":0}");
        AppConfig.refresh();
        String[] taken = new String[1];
        // The lambda stores what it takes, because the poll itself consumes the notice.
        until("the notice", () -> (taken[0] = AppConfig.takeNewNotice()) != null);
        assertEquals(notice, taken[0]);
        assertNull(AppConfig.takeNewNotice());
        AppConfig.refresh();
        Thread.sleep(500);
        // The same notice after another refresh is still not handed out again.
        assertNull(AppConfig.takeNewNotice());
        assertEquals(1, AppConfig.profileRefreshMinutes());
    }

    @Test
    void linksComeFromTheServiceConfiguration() {
        String base = StandIn.url();
        assertEquals(base, AppConfig.dashboardUrl());
        // The slash in the capture id is percent-encoded as %2F.
        assertEquals(base + "/dashboard/captures/cap%2F1", AppConfig.captureUrl("cap/1"));
        assertTrue(AppConfig.billingUrl().startsWith(base));
        assertTrue(AppConfig.linkBaseUrl().startsWith(base));
    }
}
