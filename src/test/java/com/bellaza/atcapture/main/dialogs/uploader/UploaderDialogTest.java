/*
 * Drives the upload window against a running service and checks what the service stored. Each test
 * sets upload preferences and may merge settings into the config.json under StandIn.dir() with
 * config(). It then opens an UploaderDialog through upload(), waits on the future its listener
 * completes, and reads the result back through the my-captures API with capture() or captures().
 * saveConfig runs before every test and plainSettings after it, so config.json, the upload
 * preferences and all open windows go back to how the run found them. Tests that need the type
 * chooser leave DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG unset and find that window with chooser().
 */
package com.bellaza.atcapture.main.dialogs.uploader;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.dao.DD;
import com.bellaza.atcapture.enums.UploadSourceType;
import com.bellaza.atcapture.interfaces.UploadListener;
import com.bellaza.atcapture.main.manager.uploads.UploadQueue;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.syswatcher.Watcher;
import com.bellaza.atcapture.utilities.PlanLimits;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.dao.Resp;
import com.bellaza.atcapture.utilities.dao.UploadDao;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.api.StandIn;

import static org.junit.jupiter.api.Assertions.*;

class UploaderDialogTest {

    /**
     * Runs once, before any test of the class; the names passed match what the tests use:
     * screenshot and recording uploads, short URLs and groups.
     */
    @BeforeAll
    static void signIn() throws Exception {
        OnScreen.signIn("uploadScreenshot", "uploadScreenRecordVideos", "createShortUrl", "createGroup", "uploadByGroups");
    }

    /**
     * The text of config.json as it was before the current test, or null when the file did not
     * exist; plainSettings restores from it and config() builds on it.
     */
    private static String savedConfig;

    @BeforeEach
    void saveConfig() throws Exception {
        Path file = StandIn.dir().resolve("config.json");
        savedConfig = Files.exists(file) ? Files.readString(file) : null;
    }

    @AfterEach
    void plainSettings() throws Exception {
        Path file = StandIn.dir().resolve("config.json");
        // Restores the file's absence as well as its content: a file that one test created is
        // deleted, so the next test does not inherit it.
        if (savedConfig != null) Files.writeString(file, savedConfig);
        else Files.deleteIfExists(file);
        // Clears every upload preference a test here may set, so a skipped chooser or a saved
        // group does not carry into the next test.
        Pref.prefs.remove(Pref.DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG);
        Pref.prefs.remove(Pref.AUTO_COPY_UPLOAD_PREF);
        Pref.prefs.remove(Pref.UPLOAD_GROUP_NAME_PREF);
        Pref.prefs.remove(Pref.UPLOAD_GROUP_ID_PREF);
        Pref.prefs.remove(Pref.UPLOAD_DESCRIPTION_PREF);
        // Leftover upload, chooser and group windows are disposed on the event thread, so
        // chooser() and the window scans in later tests do not find windows from an earlier test.
        for (Window w : Window.getWindows()) SwingUtilities.invokeAndWait(w::dispose);
    }

    /** What one upload window reported to its listener: the link, or "canceled". */
    private static CompletableFuture<String> upload(UploadDao dao) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // The dialog is built and its listener added in one event-thread task, so no report can
        // arrive before the listener is in place. Uploads complete the future with the file or
        // short URL, and both cancel paths complete it with "canceled". A CompletableFuture keeps
        // only its first completion, so any later report is ignored.
        SwingUtilities.invokeAndWait(() -> new UploaderDialog(dao, UploadSourceType.SYSTEM).addUploadListener(new UploadListener() {
            @Override public void fileUploaded(String fileUrl, String fileName) { result.complete(fileUrl); }
            @Override public void shortURLCreated(String newURL) { result.complete(newURL); }
            @Override public void uploadCanceled(UploadDao bean) { result.complete("canceled"); }
            @Override public void shortURLCanceled(UploadDao bean) { result.complete("canceled"); }
        }));
        return result;
    }

    /** Service settings on top of those the run started with. */
    private static void config(String json) throws Exception {
        // Keys from json replace the same keys of the saved file and the other keys stay, so saved
        // {"a":1} plus {"chunked":false} gives {"a":1,"chunked":false}. The base is always
        // savedConfig, not the current file, so a second call in the same test drops what the
        // first call added.
        JsonObject config = savedConfig != null ? JsonParser.parseString(savedConfig).getAsJsonObject() : new JsonObject();
        JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(e -> config.add(e.getKey(), e.getValue()));
        Files.writeString(StandIn.dir().resolve("config.json"), config.toString());
    }

    private static JsonObject capture(String shortUrl) throws Exception {
        // Searches only the first page of up to 500 captures, matching on short_url; null comes
        // back when no capture on that page has the link.
        for (var e : new RestClient(API.API_URL + "my-captures?per_page=500", ReqMethod.GET, true).executeSync().getList())
            if (shortUrl.equals(e.getAsJsonObject().get("short_url").getAsString())) return e.getAsJsonObject();
        return null;
    }

    private static int captures() throws Exception {
        Resp r = new RestClient(API.API_URL + "my-captures", ReqMethod.GET, true).executeSync();
        // Uses the service's total rather than the size of one page, so comparing the value before
        // and after shows whether any capture was created.
        return r.getInfo().getAsJsonObject().get("total").getAsInt();
    }

    private static BufferedImage noise(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // The fixed seed gives the same pixels on every run. Random pixels barely compress, which
        // lets noise(800) exceed the 1 MB image cap in sizeCapsStopUploadsBeforeSending.
        Random random = new Random(7);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, random.nextInt());
        return image;
    }

    private static File video(int bytes) throws Exception {
        byte[] data = new byte[bytes];
        // Seeding with the length gives the same bytes for each size on every run. The result is
        // random data in a file named .mp4, which is enough for an upload and a byte-for-byte
        // comparison.
        new Random(bytes).nextBytes(data);
        Path file = Files.createTempFile("recording-", ".mp4");
        Files.write(file, data);
        return file.toFile();
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    void uploadsAScreenshotAndCopiesItsLink() throws Exception {
        Pref.prefs.putBoolean(Pref.DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG, true);
        Pref.prefs.putBoolean(Pref.AUTO_COPY_UPLOAD_PREF, true);
        String link = upload(new UploadDao(noise(40), UploadDao.UploadType.IMAGE)).get(20, TimeUnit.SECONDS);

        assertTrue(link.startsWith(StandIn.url() + "/s/"), link);
        assertEquals("image", capture(link).get("kind").getAsString());
        // Polled, because the clipboard may be written after the listener has already reported the
        // link.
        OnScreen.waitFor(() -> link.equals(Screens.clipboard(DataFlavor.stringFlavor)));
    }

    @Test
    void uploadsARecording() throws Exception {
        Pref.prefs.putBoolean(Pref.DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG, true);
        File recording = video(5000);
        String link = upload(new UploadDao(recording, UploadDao.UploadType.VIDEO)).get(20, TimeUnit.SECONDS);

        JsonObject stored = capture(link);
        assertEquals("video", stored.get("kind").getAsString());
        // The file behind file_url must match the 5000 local bytes exactly.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), download(stored.get("file_url").getAsString()));
    }

    @Test
    void recordingsResumeAfterALostChunkAndFallBackWithoutChunks() throws Exception {
        Pref.prefs.putBoolean(Pref.DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG, true);

        // The answer to one chunk is lost: the resent chunk gets 409 with the service's offset.
        config("{\"chunk_size\":1024,\"lose_chunk_reply\":true}");
        // At 1024 bytes a chunk, a 3000-byte file needs more than two chunks, so one reply can be
        // lost and a later chunk resumed.
        File resumed = video(3000);
        String link = upload(new UploadDao(resumed, UploadDao.UploadType.VIDEO)).get(30, TimeUnit.SECONDS);
        assertArrayEquals(Files.readAllBytes(resumed.toPath()), download(capture(link).get("file_url").getAsString()));

        // A service without the chunked API (404) gets one plain upload.
        config("{\"chunked\":false}");
        // This config() call starts again from savedConfig, so chunk_size and lose_chunk_reply
        // from the first part no longer apply.
        File plain = video(2000);
        link = upload(new UploadDao(plain, UploadDao.UploadType.VIDEO)).get(20, TimeUnit.SECONDS);
        assertArrayEquals(Files.readAllBytes(plain.toPath()), download(capture(link).get("file_url").getAsString()));
    }

    @Test
    void shortensALink() throws Exception {
        Pref.prefs.putBoolean(Pref.DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG, true);
        String link = upload(new UploadDao("https://example.org/a/long/page?x=1", UploadDao.UploadType.URL)).get(20, TimeUnit.SECONDS);

        HttpURLConnection open = (HttpURLConnection) new URL(link).openConnection();
        // Redirects are not followed, so the check sees the short link's own 302 and its Location
        // header rather than the long page.
        open.setInstanceFollowRedirects(false);
        assertEquals(302, open.getResponseCode());
        assertEquals("https://example.org/a/long/page?x=1", open.getHeaderField("Location"));
    }

    @Test
    void theUploadWindowSendsItsChoicesOrCancels() throws Exception {
        // A new group made with the + button's dialog, then chosen in the upload window.
        CompletableFuture<Boolean> created = new CompletableFuture<>();
        SwingUtilities.invokeAndWait(() -> {
            // The group dialog is filled in and applied in one event-thread task; the future
            // records whether it then reported created or canceled.
            GroupCreationDialog groups = GroupCreationDialog.startGroupCreationDialog(null, false, new GroupCreationDialog.GroupCreationListener() {
                @Override public void created() { created.complete(true); }
                @Override public void canceled() { created.complete(false); }
            });
            groups.getInputField().setText("Checkout team");
            groups.getIsActiveCheckBox().setSelected(true);
            groups.getApply().doClick();
        });
        assertTrue(created.get(20, TimeUnit.SECONDS));
        // Looks up the new group's id by name, so it can be compared with the chooser's selection
        // and with the stored capture's workspace_id.
        DD group = new RestClient(API.LOAD_GROUPS_DROPDOWN, ReqMethod.GET, true).executeSync().getList(DD.class).stream()
                .filter(d -> d.getName().equals("Checkout team")).findFirst().orElseThrow();
        Pref.prefs.put(Pref.UPLOAD_GROUP_NAME_PREF, "Checkout team");

        // DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG is not set here, so this upload waits in the
        // chooser until Upload is pressed.
        CompletableFuture<String> link = upload(new UploadDao(noise(30), UploadDao.UploadType.IMAGE));
        UploadTypeChooserDialog chooser = chooser();
        SwingUtilities.invokeAndWait(() -> chooser.setTitleText("Checkout button misaligned"));
        // The two combo boxes are told apart by the groups renderer and by the access box's
        // accessible name, not by their position.
        JComboBox<?> groups = OnScreen.find(chooser, JComboBox.class, c -> c.getRenderer() instanceof UploadTypeChooserDialog.GroupNameRendering);
        OnScreen.waitFor(() -> groups.getSelectedItem() instanceof DD d && group.getId().equals(d.getId()));
        JComboBox<?> access = OnScreen.find(chooser, JComboBox.class, c -> "Who can open the link".equals(c.getAccessibleContext().getAccessibleName()));
        OnScreen.waitFor(access::isShowing);
        // Choosing Password, typing the password and pressing Upload run in that order in one
        // event-thread task, so the click sends both choices.
        SwingUtilities.invokeAndWait(() -> {
            access.setSelectedItem("Password");
            OnScreen.find(chooser, JPasswordField.class, f -> true).setText("s3cret");
            OnScreen.find(chooser, JButton.class, b -> "Upload".equals(b.getText())).doClick();
        });
        JsonObject stored = capture(link.get(20, TimeUnit.SECONDS));
        assertEquals("Checkout button misaligned", stored.get("title").getAsString());
        assertEquals(group.getId(), stored.get("workspace_id").getAsString());
        assertEquals("password", stored.getAsJsonObject("link_access").get("mode").getAsString());
        // After the upload, the uploader window itself must show that the link is password
        // protected.
        OnScreen.waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof UploaderDialog d && d.isVisible()
                && OnScreen.texts(d).stream().anyMatch(t -> t.contains("Password protected"))));

        // Counted before the two cancels, so an unchanged total at the end shows that neither
        // cancel sent anything.
        int before = captures();
        CompletableFuture<String> canceled = upload(new UploadDao("https://example.org/", UploadDao.UploadType.URL));
        UploadTypeChooserDialog second = chooser();
        // closeDialog is the chooser's own way out, and it must report "canceled" just as the
        // title-bar close does.
        SwingUtilities.invokeAndWait(second::closeDialog);
        assertEquals("canceled", canceled.get(20, TimeUnit.SECONDS));
        // The title bar's close cancels too.
        CompletableFuture<String> closed = upload(new UploadDao("https://example.org/", UploadDao.UploadType.URL));
        UploadTypeChooserDialog third = chooser();
        SwingUtilities.invokeAndWait(() -> third.dispatchEvent(new WindowEvent(third, WindowEvent.WINDOW_CLOSING)));
        assertEquals("canceled", closed.get(20, TimeUnit.SECONDS));
        assertEquals(before, captures());
    }

    @Test
    void aGroupMadeFromTheChooserIsListedAtOnce() throws Exception {
        // The nanoTime suffix keeps the name from matching a group left by an earlier run, so
        // finding it in the list proves this group arrived.
        String name = "Design team " + System.nanoTime();
        upload(new UploadDao(noise(30), UploadDao.UploadType.IMAGE));
        UploadTypeChooserDialog chooser = chooser();
        JComboBox<?> groups = OnScreen.find(chooser, JComboBox.class, c -> c.getRenderer() instanceof UploadTypeChooserDialog.GroupNameRendering);
        // Waits for the chooser's glass pane to hide, which the test treats as the groups having
        // loaded, before pressing Create Workspace.
        Screens.until("the groups to load", Screens.edt(() -> !chooser.getGlassPane().isVisible()));
        Screens.click(Screens.await(JButton.class, b -> "Create Workspace".equals(b.getAccessibleContext().getAccessibleName())));
        GroupCreationDialog dialog = Screens.await(GroupCreationDialog.class, d -> true);
        Screens.onEdt(() -> {
            dialog.getInputField().setText(name);
            dialog.getIsActiveCheckBox().setSelected(true);
            dialog.getApply().doClick();
        });
        Screens.until("the new group in the list", Screens.edt(() -> {
            for (int i = 0; i < groups.getItemCount(); i++) if (((DD) groups.getItemAt(i)).getName().equals(name)) return true;
            return false;
        }));
        // A form left with Cancel is not shown again: the next "Create Workspace" opens a fresh one.
        JButton create = Screens.await(JButton.class, b -> "Create Workspace".equals(b.getAccessibleContext().getAccessibleName()));
        Screens.click(create);
        // Must be a new dialog instance, not the one already applied above.
        GroupCreationDialog drafted = Screens.await(GroupCreationDialog.class, d -> d != dialog);
        Screens.onEdt(() -> drafted.getInputField().setText("Draft"));
        Screens.click(drafted.getCancel());
        Screens.click(create);
        GroupCreationDialog again = Screens.await(GroupCreationDialog.class, d -> d != dialog && d != drafted);
        // An empty field shows that the canceled draft was not reused; this third dialog is a
        // different instance from both earlier ones.
        assertEquals("", again.getInputField().getText());
        Screens.onEdt(again::closeDialog);
    }

    private static UploadTypeChooserDialog chooser() throws Exception {
        // A one-slot array lets the polling lambda hand the window back. When several choosers are
        // visible, the last one in Window.getWindows() order is kept.
        UploadTypeChooserDialog[] found = {null};
        OnScreen.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof UploadTypeChooserDialog c && c.isVisible()) found[0] = c;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    void sizeCapsStopUploadsBeforeSending() throws Exception {
        Pref.prefs.putBoolean(Pref.DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG, true);
        // Sets both caps to 1 MB; the wait ends once PlanLimits reports 1,048,576 bytes for both.
        config("{\"image_mb\":1,\"video_mb\":1}");
        PlanLimits.refresh();
        OnScreen.waitFor(() -> PlanLimits.imageMaxBytes() == 1024 * 1024 && PlanLimits.videoMaxBytes() == 1024 * 1024);
        int before = captures();

        // Both of these uploads must be refused: an 800 by 800 noise image (1,920,000 bytes of raw
        // pixels) and a video of 1,048,577 bytes, one byte over the cap. The wait needs exactly
        // two windows showing the too-big message.
        upload(new UploadDao(noise(800), UploadDao.UploadType.IMAGE));
        upload(new UploadDao(video(1024 * 1024 + 1), UploadDao.UploadType.VIDEO));
        OnScreen.waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof UploaderDialog d && d.isVisible()
                && OnScreen.texts(d).stream().anyMatch(t -> t.contains("too big (max 1 MB)"))).count() == 2);
        // Just under the cap still goes.
        String link = upload(new UploadDao(video(1024 * 1024), UploadDao.UploadType.VIDEO)).get(20, TimeUnit.SECONDS);
        assertNotNull(capture(link));
        assertEquals(before + 1, captures());

        // Restoring the settings inside the test lets PlanLimits reload the real caps now. Waiting
        // for the image cap to move off 1 MB keeps the test cap from leaking into later tests.
        plainSettings();
        PlanLimits.refresh();
        OnScreen.waitFor(() -> PlanLimits.imageMaxBytes() != 1024 * 1024);
    }

    @Test
    void offlineUploadsWaitInTheQueueAndGoOutOnceOnline() throws Exception {
        Pref.prefs.putBoolean(Pref.DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG, true);
        String home = System.getProperty("user.home");
        String probe = System.getProperty(Watcher.PROBE_PROPERTY);
        Path queueHome = Files.createTempDirectory("queue-home-");
        int closed;
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so a
        // probe to that port fails and Watcher reports no connection.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try {
            // user.home points at a fresh temp folder, so the kept screenshot checked below lands
            // there.
            System.setProperty("user.home", queueHome.toString());
            System.setProperty(Watcher.PROBE_PROPERTY, "127.0.0.1:" + closed);
            OnScreen.waitFor(() -> !Watcher.isInternetAvailable());
            int before = captures();

            upload(new UploadDao(noise(20), UploadDao.UploadType.IMAGE));
            upload(new UploadDao("https://example.org/offline", UploadDao.UploadType.URL));
            OnScreen.waitFor(() -> UploadQueue.pendingCount() == 2);
            // Nothing goes out while offline.
            UploadQueue.drain();
            assertEquals(2, UploadQueue.pendingCount());
            assertEquals(before, captures());
            // An older item whose saved details were cut short is dropped, and its screenshot kept.
            Path broken = Files.createDirectories(UploadQueue.dir().resolve("0-broken"));
            Files.write(broken.resolve("image.png"), new byte[]{1});
            Files.writeString(broken.resolve("meta.json"), "{\"kind\":\"ima");

            System.setProperty(Watcher.PROBE_PROPERTY, probe);
            OnScreen.waitFor(Watcher::isInternetAvailable);
            // With the probe back on its original address, one drain sends both good items and
            // drops the broken one; its image is kept as screenshot-0-broken.png under the temp
            // home's Pictures/ATCapture.
            UploadQueue.drain();
            assertEquals(0, UploadQueue.pendingCount());
            assertEquals(before + 2, captures());
            assertTrue(Files.isRegularFile(queueHome.resolve("Pictures/ATCapture/screenshot-0-broken.png")));
        } finally {
            // Both properties are restored even when an assertion fails, so later tests probe the
            // real address and use the real home.
            System.setProperty("user.home", home);
            System.setProperty(Watcher.PROBE_PROPERTY, probe);
        }
    }
}
