package com.bellaza.atcapture.main.recorder.studio;

import com.bellaza.atcapture.main.recorder.converter.VideoEdit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.SwingUtilities;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class StudioEditorTest {

    @TempDir
    Path dir;

    @Test
    void opensARecordingAndShowsItsFrames() throws Exception {
        System.setProperty("atcapture.ffmpeg", "/usr/bin/ffmpeg");
        File video = dir.resolve("rec.mp4").toFile();
        assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc2=size=320x240:rate=30:duration=2",
                "-f", "lavfi", "-i", "sine=duration=2", "-shortest",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", video.getPath()).start().waitFor());
        VideoEdit.Info info = VideoEdit.probe(video);
        StudioEditor[] editor = new StudioEditor[1];
        SwingUtilities.invokeAndWait(() -> {
            editor[0] = new StudioEditor(video, info, null);
            editor[0].setVisible(true);
        });
        assertTrue(StudioEditor.anyOpen());
        BufferedImage[] thumb = new BufferedImage[1];
        for (int i = 0; i < 100 && thumb[0] == null; i++) {
            SwingUtilities.invokeAndWait(() -> thumb[0] = editor[0].thumb(1.0));
            Thread.sleep(100);
        }
        assertNotNull(thumb[0]);
        SwingUtilities.invokeAndWait(() -> editor[0].dispose());
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(StudioEditor.anyOpen());
    }
}
