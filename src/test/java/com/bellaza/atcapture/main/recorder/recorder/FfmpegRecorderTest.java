/*
 * Tests FfmpegRecorder with a real ffmpeg process. Pausing, moving the region and switching audio
 * split a recording into parts, and clicks are kept relative to the region. finish joins the parts
 * into one file of the chosen format, and an unsaved session folder is offered for recovery, even
 * after the recording program is killed. finish returns null on success and a message otherwise,
 * which is why success is asserted with assertNull.
 */
package com.bellaza.atcapture.main.recorder.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.recorder.converter.Ffmpeg;
import com.bellaza.atcapture.main.recorder.converter.VideoEdit;
import com.bellaza.atcapture.utilities.constants.Pref;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Records the Xvfb screen with the real ffmpeg; each recording lasts one or two seconds. */
class FfmpegRecorderTest {

    /**
     * JUnit's per-test temporary folder receives the finished files.
     */
    @TempDir
    Path out;

    @BeforeAll
    static void ffmpeg() {
        // A value already given on the command line is kept.
        if (System.getProperty("atcapture.ffmpeg") == null) System.setProperty("atcapture.ffmpeg", "/usr/bin/ffmpeg");
        // Behind the plan check: a plan that removes the watermark and allows every export format.
        SignInManager.UseTrialPermissions(Set.of("removeVideoWatermark", "allowVideoExportFormat"));
        // The whole class is skipped, not failed, when ffmpeg or an X display is missing.
        assumeTrue(FfmpegRecorder.isAvailable(), "needs ffmpeg and an X display");
    }

    private static FfmpegRecorder recorder(Rectangle r) {
        // No mic and no system sound at standard quality, so these recordings are video only.
        return new FfmpegRecorder(r, null, null, RecordingQuality.STANDARD);
    }

    private static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    @Test
    void videoTimeLeavesPausesOutAndKeepsClicksInTheRegion() throws Exception {
        FfmpegRecorder r = recorder(new Rectangle(10, 10, 320, 240));
        r.start();
        sleep(1000);
        // In region (10,10,320,240), the click at (170,130) becomes ((170 − 10)/320, (130 −
        // 10)/240) = (0.5, 0.5); the one at (900,900) lies outside and must be dropped.
        r.click(new Point(170, 130));
        r.click(new Point(900, 900)); // outside the region
        r.pause();
        assertTrue(r.isPaused());
        assertTrue(r.videoTime() < 0, "nothing is captured while paused");
        // Although (20,20) is inside the region, this click comes while paused and is not kept,
        // which leaves one click in all.
        r.click(new Point(20, 20));
        sleep(800);
        r.resume();
        double resumedAt = r.videoTime();
        // About one second was recorded before the pause; the 800 ms pause must not count, so
        // after resuming the time lies between 0.9 and 1.5.
        assertTrue(resumedAt > 0.9 && resumedAt < 1.5, "the pause is left out: " + resumedAt);
        List<Path> parts = r.stop();
        // One part before the pause and one after.
        assertEquals(2, parts.size());
        assertEquals(1, r.clicks().size());
        assertEquals(0.5, r.clicks().get(0).x, 0.01);
        assertEquals(0.5, r.clicks().get(0).y, 0.01);
        // The click's time is in video seconds, about one second in, within 0.3.
        assertEquals(r.clicks().get(0).t, 1.0, 0.3);
        assertNull(FfmpegRecorder.finish(parts, out.resolve("rec.mp4").toFile()));
    }

    @Test
    void joinsUnlikePartsAndEachFormat() throws Exception {
        FfmpegRecorder r = recorder(new Rectangle(0, 0, 320, 240));
        r.start();
        sleep(900);
        // Moving the region ends the current part and starts another at the new place and size.
        r.moveTo(new Rectangle(100, 100, 200, 300));
        assertEquals(new Rectangle(100, 100, 200, 300), r.region());
        sleep(900);
        List<Path> parts = r.stop();
        assertEquals(2, parts.size());

        File mkv = out.resolve("moved.mkv").toFile();
        assertNull(FfmpegRecorder.finish(parts, mkv));
        VideoEdit.Info info = VideoEdit.probe(mkv);
        // The joined file keeps the first part's 320×240 although the second is 200×300, and its
        // duration must cover both parts of about 0.9 s.
        assertEquals(320, info.width, "every part is fitted to the first one's size");
        assertEquals(240, info.height);
        assertTrue(info.duration > 1.3 && info.duration < 2.6, "both parts are kept: " + info.duration);

        // Each container is recorded and finished on its own, and must hold more than 0.3 s of the
        // 0.7 s recorded.
        for (String ext : List.of("mov", "webm", "avi")) {
            FfmpegRecorder again = recorder(new Rectangle(0, 0, 160, 120));
            again.start();
            sleep(700);
            File f = out.resolve("clip." + ext).toFile();
            assertNull(FfmpegRecorder.finish(again.stop(), f), ext);
            assertTrue(Ffmpeg.duration(f) > 0.3, ext);
        }
    }

    @Test
    void theChosenWatermarkIsBurnedIn() throws Exception {
        BufferedImage mark = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = mark.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        File png = out.resolve("mark.png").toFile();
        ImageIO.write(mark, "png", png);
        // The custom watermark needs the allowCustomWatermark permission as well as the enabling
        // preference, the file path and full opacity.
        SignInManager.UseTrialPermissions(Set.of("removeVideoWatermark", "allowVideoExportFormat", "allowCustomWatermark"));
        Pref.prefs.putBoolean(Pref.ENABLE_SCREEN_RECORDER_CUSTOM_WATERMARK, true);
        Pref.prefs.put(Pref.CUSTOM_WATERMARK_FILE_LOCATION, png.getPath());
        Pref.prefs.putDouble(Pref.CUSTOM_WATERMARK_OPACITY, 1.0);
        try {
            FfmpegRecorder r = recorder(new Rectangle(0, 0, 320, 240));
            r.start();
            sleep(700);
            File mp4 = out.resolve("marked.mp4").toFile();
            assertNull(FfmpegRecorder.finish(r.stop(), mp4));
            // The Xvfb screen is black; the mark is white.
            BufferedImage frame = Ffmpeg.frame(mp4, 0.2, 320);
            int brightest = 0;
            for (int y = 0; y < frame.getHeight(); y++) {
                // The low byte of each RGB value, the blue channel, is compared; white pixels
                // reach 255.
                for (int x = 0; x < frame.getWidth(); x++) brightest = Math.max(brightest, frame.getRGB(x, y) & 0xFF);
            }
            assertTrue(brightest > 200, "watermark visible: " + brightest);
        } finally {
            // Preferences and permissions go back to what ffmpeg() set, so later tests record
            // without the mark.
            Pref.prefs.remove(Pref.ENABLE_SCREEN_RECORDER_CUSTOM_WATERMARK);
            Pref.prefs.remove(Pref.CUSTOM_WATERMARK_FILE_LOCATION);
            Pref.prefs.remove(Pref.CUSTOM_WATERMARK_OPACITY);
            SignInManager.UseTrialPermissions(Set.of("removeVideoWatermark", "allowVideoExportFormat"));
        }
    }

    @Test
    void unfinishedSessionsAreOfferedForRecovery() throws Exception {
        FfmpegRecorder r = recorder(new Rectangle(0, 0, 160, 120));
        r.start();
        sleep(700);
        r.pause();
        // Taken while the recorder is paused but not stopped, so the live session must not be
        // listed.
        List<Path> whileLive = FfmpegRecorder.recoverable();
        List<Path> parts = r.stop();
        // The session folder is the parent of the part files.
        Path dir = parts.get(0).getParent();
        assertFalse(whileLive.contains(dir), "not while it is recording");
        // Stopped but never saved, as after a crash in between.
        assertTrue(FfmpegRecorder.recoverable().contains(dir));
        // parts(dir) must rebuild exactly the list stop returned, in the same order.
        assertEquals(parts, FfmpegRecorder.parts(dir));

        // A part name that stop never produced gives the message instead of null.
        assertEquals("Nothing was recorded.", FfmpegRecorder.finish(List.of(dir.resolve("part-999.ts")), out.resolve("x.mp4").toFile()));
        assertNull(FfmpegRecorder.finish(FfmpegRecorder.parts(dir), out.resolve("recovered.mp4").toFile()));
        // A successful finish removes the folder from the recoverable list.
        assertFalse(FfmpegRecorder.recoverable().contains(dir));
    }

    /** A program that records until it is killed. */
    public static void main(String[] args) throws Exception {
        // Run as a separate JVM by the kill test: it starts recording, prints "recording" and
        // sleeps a minute, so it is still recording when killed.
        System.setProperty("atcapture.ffmpeg", "/usr/bin/ffmpeg");
        recorder(new Rectangle(0, 0, 160, 120)).start();
        System.out.println("recording");
        Thread.sleep(60_000);
    }

    @Test
    void aKilledProgramLeavesNoRecorderAndItsRecordingIsRecovered() throws Exception {
        Path said = out.resolve("program.log");
        // The child JVM uses the same java, user.home, temp folder and class path, so its session
        // folder is where this process looks for recoverable ones; its output goes to program.log.
        Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"), "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"), "-cp", System.getProperty("java.class.path"),
                FfmpegRecorderTest.class.getName()).redirectErrorStream(true).redirectOutput(said.toFile()).start();
        // Waits for "recording" in the log, then lets 1.5 s be recorded.
        Screens.until("the recording to start", () -> read(said).contains("recording"));
        sleep(1500);
        // The program's child processes are collected while it is still alive.
        List<ProcessHandle> recorders = program.descendants().toList();
        // The recorder's command line names the part it writes, in the session folder.
        Path session = recorders.stream().flatMap(h -> h.info().arguments().stream()).flatMap(Arrays::stream)
                .filter(a -> a.endsWith(".ts")).map(a -> Path.of(a).getParent()).findFirst().orElseThrow();
        // destroyForcibly ends the JVM without a normal shutdown; the recorder processes must then
        // stop on their own.
        program.destroyForcibly().waitFor();
        Screens.until("the recorder to stop with the program", () -> recorders.stream().noneMatch(ProcessHandle::isAlive));

        assertTrue(FfmpegRecorder.recoverable().contains(session));
        File mp4 = out.resolve("recovered.mp4").toFile();
        assertNull(FfmpegRecorder.finish(FfmpegRecorder.parts(session), mp4));
        double length = Ffmpeg.duration(mp4);
        // About 1.5 s was recorded before the kill, so anything between 1 and 3 s passes.
        assertTrue(length > 1 && length < 3, "what was recorded before the program died: " + length);
    }

    /**
     * Gives the empty string while the log can't be read yet, so the wait keeps polling.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    void microphoneAndComputerSoundUnderPulseAudio() throws Exception {
        String mic = FfmpegRecorder.chosenMic();
        // Skipped unless a mic is chosen and system sound is possible.
        assumeTrue(mic != null && FfmpegRecorder.systemSoundPossible(), "needs PulseAudio with a sink and a source");
        assertFalse(FfmpegRecorder.isSystemAudio(mic));
        // The system-sound choice follows _at_recording_system_audio: false gives null, true gives
        // a source that isSystemAudio recognises.
        Pref.prefs.putBoolean("_at_recording_system_audio", false);
        assertNull(FfmpegRecorder.chosenSystemAudio(), "off in the settings");
        Pref.prefs.putBoolean("_at_recording_system_audio", true);
        String sound = FfmpegRecorder.chosenSystemAudio();
        Pref.prefs.remove("_at_recording_system_audio");
        assertTrue(FfmpegRecorder.isSystemAudio(sound));

        FfmpegRecorder r = new FfmpegRecorder(new Rectangle(0, 0, 160, 120), mic, sound, RecordingQuality.STANDARD);
        r.start();
        sleep(800);
        // Turning the sound off and then the mic each ends a part, giving three; the first carries
        // audio and the last none.
        r.setSound(false);
        sleep(600);
        assertTrue(r.setMic(false));
        sleep(600);
        List<Path> parts = r.stop();
        assertEquals(3, parts.size(), "each switch starts a part");
        assertTrue(VideoEdit.probe(parts.get(0).toFile()).audio);
        assertFalse(VideoEdit.probe(parts.get(2).toFile()).audio);

        File mp4 = out.resolve("sound.mp4").toFile();
        assertNull(FfmpegRecorder.finish(parts, mp4));
        VideoEdit.Info info = VideoEdit.probe(mp4);
        assertTrue(info.audio, "the silent part gets silence");
        // The duration covers all three parts, about two seconds in total.
        assertTrue(info.duration > 1.5 && info.duration < 2.8, "all three parts: " + info.duration);
    }
}
