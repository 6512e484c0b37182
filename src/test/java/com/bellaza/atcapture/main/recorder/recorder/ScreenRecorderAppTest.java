/*
 * Makes real screen recordings through ScreenRecorderApp's static start, pause, resume and stop
 * calls, with ffmpeg at FFMPEG, and inspects the saved files with VideoEdit, Ffmpeg and AutoZoom.
 * plan() sets the atcapture.ffmpeg property, skips the whole class when FfmpegRecorder reports it
 * unavailable, grants trial permissions, and picks MP4 export with the editor kept closed;
 * forget() removes those preferences. Each test ends its recording through stop(), which waits up
 * to 60 seconds for the converted file, and deletes that file in a finally block.
 */
package com.bellaza.atcapture.main.recorder.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.recorder.RecorderFrame;
import com.bellaza.atcapture.main.recorder.RecordingEditor;
import com.bellaza.atcapture.main.recorder.RecordingOverlays;
import com.bellaza.atcapture.main.recorder.converter.AutoZoom;
import com.bellaza.atcapture.main.recorder.converter.Ffmpeg;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter;
import com.bellaza.atcapture.main.recorder.converter.VideoEdit;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.github.kwhat.jnativehook.GlobalScreen;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JWindow;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The recorder's front as the recorder bar drives it, under Xvfb with the real ffmpeg. */
class ScreenRecorderAppTest {

    private static final String FFMPEG = "/usr/bin/ffmpeg";

    @BeforeAll
    static void plan() {
        // Set before the availability check, so the check looks at this binary;
        // fallsBackToMonteWithoutFfmpeg changes the property for a while.
        System.setProperty("atcapture.ffmpeg", FFMPEG);
        assumeTrue(FfmpegRecorder.isAvailable(), "needs ffmpeg and an X display");
        SignInManager.UseTrialPermissions(Set.of("removeVideoWatermark", "allowVideoExportFormat"));
        Pref.prefs.put(Pref.SCREEN_RECORDER_EXPORT_TYPE, VideoConverter.Format.MP4.getType());
        Pref.prefs.putBoolean(RecordingEditor.OPEN_PREF, false);
    }

    @AfterAll
    static void forget() {
        Pref.prefs.remove(Pref.SCREEN_RECORDER_EXPORT_TYPE);
        Pref.prefs.remove(RecordingEditor.OPEN_PREF);
        System.setProperty("atcapture.ffmpeg", FFMPEG);
    }

    /** Stops the recording and waits for the saved file; fails on an error. */
    private static File stop() throws Exception {
        CompletableFuture<File> saved = new CompletableFuture<>();
        // Turns conversionCompleted with exit code 0 into the saved file, and any other exit code
        // or onError into a failed future.
        ScreenRecorderApp.stopRecord(new VideoConverter.ConversionListener() {
            public void conversionStarted() {}
            public void converting(String msg) {}
            public void onError() { saved.completeExceptionally(new AssertionError("conversion error")); }
            public void conversionCompleted(int exitCode, String outPath, Exception err) {
                if (exitCode == 0) saved.complete(new File(outPath));
                else saved.completeExceptionally(err);
            }
        });
        // isRecording is checked as soon as stopRecord returns, before the test waits on the
        // conversion.
        assertFalse(ScreenRecorderApp.isRecording());
        return saved.get(60, TimeUnit.SECONDS);
    }

    @Test
    void recordsPausesResumesAndSavesMp4() throws Exception {
        // Records a 320 by 240 area at the screen origin.
        ScreenRecorderApp.startRecord(new Rectangle(0, 0, 320, 240), false, false, "Video_recorder");
        assertTrue(ScreenRecorderApp.isRecording());
        assertTrue(ScreenRecorderApp.canPause());
        Thread.sleep(1000);
        // Logs one click while recording, which AutoZoom.load must find again in the saved file.
        ScreenRecorderApp.logClick(new Point(80, 60));
        ScreenRecorderApp.pause();
        assertTrue(ScreenRecorderApp.isPaused());
        Thread.sleep(700);
        ScreenRecorderApp.resume();
        Thread.sleep(800);
        File mp4 = stop();
        try {
            assertTrue(mp4.getName().endsWith(".mp4"));
            VideoEdit.Info info = VideoEdit.probe(mp4);
            assertEquals(320, info.width);
            assertEquals(240, info.height);
            // About 1.0 s before the pause plus 0.8 s after it is expected, with the 0.7 s pause
            // left out; the bounds leave slack for start and stop delays.
            assertTrue(info.duration > 1.4 && info.duration < 2.6, "the pause is left out: " + info.duration);
            assertEquals(1, AutoZoom.load(mp4).size(), "the click is kept for auto zoom");
        } finally {
            AutoZoom.forget(mp4);
            mp4.delete();
        }
    }

    /** The picture under the recorded area: red, green, yellow and blue quarters. */
    private static final Color[] QUARTERS = {Color.RED, new Color(0, 160, 0), Color.YELLOW, Color.BLUE};

    /**
     * Sums the absolute channel differences and accepts anything under 90, so a colour shifted by
     * compression, for example (230, 20, 10) against red, with a sum of 55, still counts.
     */
    private static boolean near(Color want, int rgb) {
        Color c = new Color(rgb);
        return Math.abs(c.getRed() - want.getRed()) + Math.abs(c.getGreen() - want.getGreen())
                + Math.abs(c.getBlue() - want.getBlue()) < 90;
    }

    @Test
    void recordsTheScreenUnderTheAreaWithTheOverlaysSeeThrough() throws Exception {
        Screens.nativeHook();
        Theme.install(); // the program's look and feel, as at its start
        Rectangle area = new Rectangle(200, 150, 320, 240);
        JWindow picture = new JWindow();
        File mp4 = null;
        // Without a compositing manager X11 shows a see-through window black: one runs for this test.
        Process compositor;
        try {
            compositor = new ProcessBuilder("xcompmgr").start();
        } catch (java.io.IOException e) {
            compositor = null;
            assumeTrue(false, "needs a compositing manager: " + e);
        }
        try {
            Screens.onEdt(() -> {
                picture.setContentPane(new JComponent() {
                    @Override
                    protected void paintComponent(Graphics g) {
                        for (int i = 0; i < 4; i++) {
                            g.setColor(QUARTERS[i]);
                            // Each quarter is 160 by 120, filling the 320 by 240 area exactly.
                            g.fillRect(i % 2 * 160, i / 2 * 120, 160, 120);
                        }
                    }
                });
                picture.setBounds(area);
                picture.setVisible(true);
                RecorderFrame.launchApp(area);
            });
            // The highlighter is the area grown by 3 pixels on every side: (200 - 3, 150 - 3) with
            // a size of 320 + 6 by 240 + 6. The window scan runs on the event thread, and an
            // AtomicBoolean carries its result out.
            Screens.until("the highlighter around the area", () -> {
                AtomicBoolean up = new AtomicBoolean();
                Screens.onEdt(() -> up.set(Arrays.stream(Window.getWindows())
                        .anyMatch(w -> w.isShowing() && w.getBounds().equals(new Rectangle(197, 147, 326, 246)))));
                return up.get();
            });
            Robot robot = new Robot();
            // Screen point (300, 200) is (100, 50) inside the area, in the red top-left quarter,
            // and it must read red through the highlighter.
            Screens.until("the picture under the see-through highlighter", () -> near(QUARTERS[0], robot.getPixelColor(300, 200).getRGB()));

            ScreenRecorderApp.startRecord(area, false, false, "Video_recorder");
            RecordingOverlays.start(area);
            Thread.sleep(700);
            // Screen (280, 330) is (80, 180) inside the area, in the yellow bottom-left quarter.
            // The pointer then moves well away from the area.
            robot.mouseMove(280, 330);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseMove(5, 5);
            Thread.sleep(1000);
            RecordingOverlays.stop();
            mp4 = stop();

            BufferedImage frame = Ffmpeg.frame(mp4, 0.3, 320);
            for (int i = 0; i < 4; i++) {
                // Samples each quarter at a point inside it; for example, quarter 3 is read at
                // (240, 160) of a frame scaled to width 320.
                int rgb = frame.getRGB(i % 2 * 160 + 80, i / 2 * 120 + 40);
                assertTrue(near(QUARTERS[i], rgb), "the screen under the highlighter, quarter " + i + ": " + new Color(rgb));
            }
            // The ripple around the click at (80, 180) of the area: a ring on the picture, no box around it.
            double clicked = AutoZoom.load(mp4).get(0).t;
            boolean ring = false;
            // Checks frames every 0.09 s for 0.45 s after the logged click time. The four corners
            // sit 33 pixels from the click on each axis and must stay yellow, so no box is drawn
            // around the ripple.
            for (double t = clicked; t < clicked + 0.45; t += 0.09) {
                BufferedImage f = Ffmpeg.frame(mp4, t, 320);
                for (int[] corner : new int[][] {{47, 147}, {113, 147}, {47, 213}, {113, 213}}) {
                    assertTrue(near(Color.YELLOW, f.getRGB(corner[0], corner[1])), "no box around the ripple at " + t);
                }
                for (int y = 150; y < 210 && !ring; y++) {
                    for (int x = 50; x < 110; x++) {
                        Color c = new Color(f.getRGB(x, y));
                        // Yellow has high red and low blue, so a pixel with red under 150 and blue
                        // over 120 inside the 60 by 60 square around the click can only come from
                        // the ripple; once one is found, the row scan stops.
                        if (c.getRed() < 150 && c.getBlue() > 120) ring = true;
                    }
                }
            }
            assertTrue(ring, "the ripple's ring is recorded");
        } finally {
            // Cleanup stops the compositor, the overlays and the native hook, then disposes the
            // picture and hides any recorder frame still showing.
            compositor.destroy();
            RecordingOverlays.stop();
            GlobalScreen.unregisterNativeHook();
            Screens.onEdt(() -> {
                picture.dispose();
                for (Window w : Window.getWindows()) if (w instanceof RecorderFrame r && r.isShowing()) r.hideRecorderFrame();
            });
            if (mp4 != null) {
                AutoZoom.forget(mp4);
                mp4.delete();
            }
        }
    }

    @Test
    void fallsBackToMonteWithoutFfmpeg() throws Exception {
        System.setProperty("atcapture.ffmpeg", "/nonexistent/ffmpeg");
        // A start that fails leaves no recording behind, so the next start goes ahead.
        assertThrows(Exception.class, () -> ScreenRecorderApp.startRecord(new Rectangle(0, 0, 0, 0), false, false, "Video_recorder"));
        assertFalse(ScreenRecorderApp.isRecording());
        ScreenRecorderApp.startRecord(new Rectangle(0, 0, 320, 240), true, false, "Video_recorder");
        // Merging the capture with the microphone takes ffmpeg again.
        System.setProperty("atcapture.ffmpeg", FFMPEG);
        assertFalse(ScreenRecorderApp.canPause(), "only the ffmpeg recorder pauses");
        // Monte keeps only frames that change: the pointer moves.
        java.awt.Robot robot = new java.awt.Robot();
        // Thirty pointer moves, 50 ms apart, give about 1.5 s of changing frames, enough for a
        // duration over 0.5 s.
        for (int i = 0; i < 30; i++) {
            robot.mouseMove(20 + i * 8, 20 + i * 5);
            Thread.sleep(50);
        }
        File out = stop();
        try {
            assertTrue(out.isFile() && out.length() > 0);
            assertTrue(Ffmpeg.duration(out) > 0.5, "duration " + Ffmpeg.duration(out));
        } finally {
            out.delete();
        }
    }
}
