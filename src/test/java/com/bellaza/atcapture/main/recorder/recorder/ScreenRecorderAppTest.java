package com.bellaza.atcapture.main.recorder.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.recorder.RecordingEditor;
import com.bellaza.atcapture.main.recorder.converter.AutoZoom;
import com.bellaza.atcapture.main.recorder.converter.Ffmpeg;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter;
import com.bellaza.atcapture.main.recorder.converter.VideoEdit;
import com.bellaza.atcapture.utilities.constants.Pref;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The recorder's front as the recorder bar drives it, under Xvfb with the real ffmpeg. */
class ScreenRecorderAppTest {

    private static final String FFMPEG = "/usr/bin/ffmpeg";

    @BeforeAll
    static void plan() {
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
        ScreenRecorderApp.stopRecord(new VideoConverter.ConversionListener() {
            public void conversionStarted() {}
            public void converting(String msg) {}
            public void onError() { saved.completeExceptionally(new AssertionError("conversion error")); }
            public void conversionCompleted(int exitCode, String outPath, Exception err) {
                if (exitCode == 0) saved.complete(new File(outPath));
                else saved.completeExceptionally(err);
            }
        });
        assertFalse(ScreenRecorderApp.isRecording());
        return saved.get(60, TimeUnit.SECONDS);
    }

    @Test
    void recordsPausesResumesAndSavesMp4() throws Exception {
        ScreenRecorderApp.startRecord(new Rectangle(0, 0, 320, 240), false, false, "Video_recorder");
        assertTrue(ScreenRecorderApp.isRecording());
        assertTrue(ScreenRecorderApp.canPause());
        Thread.sleep(1000);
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
            assertTrue(info.duration > 1.4 && info.duration < 2.6, "the pause is left out: " + info.duration);
            assertEquals(1, AutoZoom.load(mp4).size(), "the click is kept for auto zoom");
        } finally {
            AutoZoom.forget(mp4);
            mp4.delete();
        }
    }

    @Test
    void fallsBackToMonteWithoutFfmpeg() throws Exception {
        System.setProperty("atcapture.ffmpeg", "/nonexistent/ffmpeg");
        ScreenRecorderApp.startRecord(new Rectangle(0, 0, 320, 240), true, false, "Video_recorder");
        // Merging the capture with the microphone takes ffmpeg again.
        System.setProperty("atcapture.ffmpeg", FFMPEG);
        assertFalse(ScreenRecorderApp.canPause(), "only the ffmpeg recorder pauses");
        // Monte keeps only frames that change: the pointer moves.
        java.awt.Robot robot = new java.awt.Robot();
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
