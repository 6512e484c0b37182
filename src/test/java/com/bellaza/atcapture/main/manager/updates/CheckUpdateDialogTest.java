/*
 * Exercises the update check end to end against files written into StandIn.dir()'s updates folder:
 * offer writes a manifest and an installer there, the dialog is opened on the event thread, and
 * its prompts are answered through Screens. One test accepts a newer offered version and compares
 * the downloaded bytes with the offered ones. The other checks that the release's own version code
 * yields no offer, and that UpdateFiles.fetch rejects an installer changed after the offer was
 * read. withdraw deletes the manifest and any downloaded installer after each test, so one test's
 * offer never reaches the next.
 */
package com.bellaza.atcapture.main.manager.updates;

import com.bellaza.atcapture.dao.UpdateResp;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Basic;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.api.StandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import static com.bellaza.atcapture.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

class CheckUpdateDialogTest {

    /**
     * One installer name is shared by the offered file, the manifest's file field and the download
     * that is checked and cleaned up.
     */
    private static final String INSTALLER = "ATCapture-setup-v2099.1.1.exe";
    private static Path updates;

    @BeforeAll
    static void signedIn() throws Exception {
        StandIn.signIn();
        updates = Files.createDirectories(StandIn.dir().resolve("updates"));
    }

    @AfterEach
    void withdraw() throws IOException {
        Files.deleteIfExists(updates.resolve("manifest.json"));
        Files.deleteIfExists(UpdateFiles.dir().resolve(INSTALLER));
    }

    /**
     * Random is seeded with 7, so every call writes the same 300,000 bytes; the manifest names
     * INSTALLER with the given version_code, and the bytes are returned for comparison.
     */
    private static byte[] offer(String versionCode) throws IOException {
        byte[] installer = new byte[300_000];
        new Random(7).nextBytes(installer);
        Files.write(updates.resolve(INSTALLER), installer);
        Files.writeString(updates.resolve("manifest.json"), "{\"version_code\":\"" + versionCode
                + "\",\"version_name\":\"2099.1.1\",\"platform_type\":\"WINDOWS\",\"file\":\"" + INSTALLER + "\"}");
        return installer;
    }

    @Test
    void downloadsTheOfferedInstaller() throws Exception {
        byte[] installer = offer("20990101");
        onEdt(() -> new CheckUpdateDialog(false));
        // The prompt for the update must name version 2099.1.1 from the manifest.
        assertTrue(answer("Update Now").contains("2099.1.1"));

        Path downloaded = UpdateFiles.dir().resolve(INSTALLER);
        until("the installer to be downloaded", () -> Files.exists(downloaded));
        assertArrayEquals(installer, Files.readAllBytes(downloaded));
        // Running the installer is for Windows only; elsewhere it is reported and nothing exits.
        assertEquals("Unable to run the updated application.", answer(null));
    }

    @Test
    void offersNothingCurrentAndRefusesACorruptedInstaller() throws Exception {
        // Offering the release's own version code must produce no update.
        offer(Basic.RELEASE_VERSION_CODE);
        onEdt(() -> new CheckUpdateDialog(false));
        assertEquals("No updates available!", answer(null));

        offer("20990101");
        // Fetches the offer straight from the check endpoint, with the release's version code and
        // the WINDOWS platform, so UpdateFiles.fetch can be called with it directly.
        RestClient check = new RestClient(API.CHECK_UPDATES_URL, ReqMethod.POST, true);
        check.addParam("version_code", Basic.RELEASE_VERSION_CODE);
        check.addParam("platform_type", "WINDOWS");
        UpdateResp offered = check.executeSync().getInfo(UpdateResp.class);
        // The installer is replaced after the offer was read; fetch must throw an IOException
        // mentioning integrity and leave nothing in the download folder.
        Files.write(updates.resolve(INSTALLER), new byte[]{1, 2, 3});
        IOException refused = assertThrows(IOException.class, () -> UpdateFiles.fetch(offered, null, null));
        assertTrue(refused.getMessage().contains("integrity"));
        assertFalse(Files.exists(UpdateFiles.dir().resolve(INSTALLER)));
    }
}
