/*
 * Drives StudioEditor on the Swing event thread against short clips that ffmpeg generates. The
 * recording helper builds 2 seconds of picture with a tone of a chosen length, and every test sets
 * the ffmpeg property through it. The first test waits for a frame thumbnail and checks the
 * open-editor count. The second counts ffmpeg runs through a logging script to show that frame
 * loading stops. The third exports and uploads through the dialogs and reads the stored capture
 * back. One-element arrays carry values out of event-thread lambdas.
 */
package com.bellaza.atcapture.main.recorder.studio;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.enums.UploadSourceType;
import com.bellaza.atcapture.interfaces.UploadListener;
import com.bellaza.atcapture.main.dialogs.uploader.OnScreen;
import com.bellaza.atcapture.main.dialogs.uploader.UploadTypeChooserDialog;
import com.bellaza.atcapture.main.dialogs.uploader.UploaderDialog;
import com.bellaza.atcapture.main.recorder.converter.VideoEdit;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.dao.UploadDao;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import standin.api.StandIn;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class StudioEditorTest {

    @TempDir
    Path dir;

    /** 2 s of picture and {@code soundSeconds} of sound. */
    private File recording(int soundSeconds) throws Exception {
        // Set on every call, because the script test points this property elsewhere and restores
        // it only in its finally block.
        System.setProperty("atcapture.ffmpeg", "/usr/bin/ffmpeg");
        File video = dir.resolve("rec.mp4").toFile();
        // The clip has 2 s of 320x240 test pattern at 30 frames a second and a sine tone of
        // soundSeconds. With 4 the sound runs 2 s past the last frame.
        assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc2=size=320x240:rate=30:duration=2",
                "-f", "lavfi", "-i", "sine=duration=" + soundSeconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", video.getPath()).start().waitFor());
        return video;
    }

    @Test
    void opensARecordingAndShowsItsFrames() throws Exception {
        File video = recording(2);
        VideoEdit.Info info = VideoEdit.probe(video);
        StudioEditor[] editor = new StudioEditor[1];
        // invokeAndWait blocks until the editor is built and shown, so anyOpen() on the next line
        // sees it.
        SwingUtilities.invokeAndWait(() -> {
            editor[0] = new StudioEditor(video, info, null);
            editor[0].setVisible(true);
        });
        assertTrue(StudioEditor.anyOpen());
        BufferedImage[] thumb = new BufferedImage[1];
        // Polls up to 100 times, 100 ms apart, for about 10 s in all. thumb(1.0) stays null until
        // the frame at 1 s has loaded.
        for (int i = 0; i < 100 && thumb[0] == null; i++) {
            SwingUtilities.invokeAndWait(() -> thumb[0] = editor[0].thumb(1.0));
            Thread.sleep(100);
        }
        assertNotNull(thumb[0]);
        SwingUtilities.invokeAndWait(() -> editor[0].dispose());
        // An empty task runs after any events that dispose queued, so anyOpen() is read only after
        // they have been handled.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(StudioEditor.anyOpen());
    }

    /** An untrimmed video, and one whose sound outlasts its picture so the last frames can't be grabbed. */
    @ParameterizedTest
    @ValueSource(ints = {2, 4})
    void theFrameLoaderComesToRest(int soundSeconds) throws Exception {
        File video = recording(soundSeconds);
        // ffmpeg through a script that notes each run, so the frame requests can be counted
        Path runs = dir.resolve("runs"), ffmpeg = dir.resolve("ffmpeg");
        // Each run adds one line to the runs file and then hands every argument on to the system
        // ffmpeg, so the line count equals the number of ffmpeg runs.
        Files.writeString(ffmpeg, "#!/bin/sh\necho >> " + runs + "\nexec /usr/bin/ffmpeg \"$@\"\n");
        assertTrue(ffmpeg.toFile().setExecutable(true));
        System.setProperty("atcapture.ffmpeg", ffmpeg.toString());
        StudioEditor[] editor = new StudioEditor[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                editor[0] = new StudioEditor(video, VideoEdit.probe(video), null);
                editor[0].setVisible(true);
            });
            // Passes once the count holds still over a full second. before is -1 while no run has
            // happened, so at least one frame request is needed before the check can pass. A read
            // error counts as not yet.
            Screens.until("the frame requests to stop within a second", () -> {
                try {
                    long before = Files.exists(runs) ? Files.readAllLines(runs).size() : -1;
                    Thread.sleep(1000);
                    return before > 0 && before == Files.readAllLines(runs).size();
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            // Restored before dispose, so later tests never run the script from the temporary
            // folder.
            System.setProperty("atcapture.ffmpeg", "/usr/bin/ffmpeg");
            SwingUtilities.invokeAndWait(() -> editor[0].dispose());
        }
    }

    @Test
    void anUploadThroughTheDialogKeepsTheStudiosDescription() throws Exception {
        OnScreen.signIn("uploadScreenRecordVideos");
        // Removing this preference lets the upload-type chooser appear, and the test waits for
        // that chooser below.
        Pref.prefs.remove(Pref.DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG);
        File video = recording(2);
        EditProject.Summary summary = new EditProject.Summary();
        summary.title = "Signal test";
        summary.text = "A test pattern with a steady tone.";
        // The summary saved with the captions is what the uploaded capture must carry as its
        // description.
        Captions.save(video, List.of(new EditProject.Caption(0, 1, "beep")), "en", summary);
        CompletableFuture<String> link = new CompletableFuture<>();
        // The third argument receives the exported file and opens the uploader. Its listener
        // completes the future with the uploaded URL.
        SwingUtilities.invokeAndWait(() -> new StudioEditor(video, VideoEdit.probe(video), file ->
                new UploaderDialog(new UploadDao(file, UploadDao.UploadType.VIDEO), UploadSourceType.SYSTEM)
                        .addUploadListener(new UploadListener() {
                            @Override public void fileUploaded(String fileUrl, String fileName) { link.complete(fileUrl); }
                        })).setVisible(true));
        // The button reads either "Upload" or "Export & upload", so both labels are accepted.
        Screens.click(Screens.await(JButton.class, b -> List.of("Upload", "Export & upload").contains(b.getText())));
        Screens.answer("Export & upload");
        UploadTypeChooserDialog chooser = Screens.await(UploadTypeChooserDialog.class, c -> true);
        Screens.click(OnScreen.find(chooser, JButton.class, b -> "Upload".equals(b.getText())));
        // Fails with a timeout if no URL arrives within 30 s.
        assertNotNull(link.get(30, TimeUnit.SECONDS));
        // Reads the first entry of captures.json, so the check holds only while the file has this
        // one capture.
        var stored = JsonParser.parseString(Files.readString(StandIn.dir().resolve("captures.json"))).getAsJsonObject();
        assertEquals("A test pattern with a steady tone.",
                stored.entrySet().iterator().next().getValue().getAsJsonObject().get("description").getAsString());
        // Closes any uploader dialogs left open so they don't reach later tests.
        Screens.onEdt(() -> { for (Window w : Window.getWindows()) if (w instanceof UploaderDialog) w.dispose(); });
    }
}
