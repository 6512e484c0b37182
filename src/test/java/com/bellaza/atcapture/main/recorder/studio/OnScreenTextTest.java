/*
 * Checks the text the program reads off recorded screens. The email test draws an address onto a
 * still picture, turns it into a 2-second video with ffmpeg and expects SensitiveScan.scan to
 * return one area covering the whole clip. The guide test draws two labels and expects
 * GuideMaker.sentence to name the label under each click, or to fall back to a plain sentence when
 * nothing is under the click. A shared OCR session serves all three clicks and is closed by
 * try-with-resources. Both tests need the ffmpeg and OCR paths that tools() sets first.
 */
package com.bellaza.atcapture.main.recorder.studio;

import com.bellaza.atcapture.main.recorder.converter.AutoZoom;
import com.bellaza.atcapture.main.recorder.converter.Redaction;
import com.bellaza.atcapture.utilities.ocr.WindowsOcr;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Text read off recorded screens: sensitive info found by SensitiveScan, and guide step sentences. */
class OnScreenTextTest {

    @TempDir
    File dir;

    @BeforeAll
    static void tools() {
        // Always points at the system ffmpeg. The OCR path is set only when none is given, so a
        // value passed on the command line wins over the path under the stubs folder, which is
        // resolved against the working directory.
        System.setProperty("atcapture.ffmpeg", "/usr/bin/ffmpeg");
        if (System.getProperty("atcapture.ocr") == null)
            System.setProperty("atcapture.ocr", new File("stubs/standin/ocr/atocr").getAbsolutePath());
    }

    /** A white 640 x 360 picture with each text drawn at its baseline point. */
    private static BufferedImage picture(Object... textXY) {
        // The size matches the 640 and 360 that the tests pass to scan and divide their click
        // points by, so areas and clicks are fractions of this frame.
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 360);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 26));
        // The arguments come in triples of text, x and baseline y, so ("Save changes", 100, 100)
        // draws that text from x 100 on baseline 100. A triple out of order fails its cast.
        for (int k = 0; k < textXY.length; k += 3) g.drawString((String) textXY[k], (int) textXY[k + 1], (int) textXY[k + 2]);
        g.dispose();
        return image;
    }

    @Test
    void findsTheAddressThroughoutTheRecording() throws Exception {
        File still = new File(dir, "still.png");
        ImageIO.write(picture("Mail ann.lee@example.org now", 40, 200), "png", still);
        File video = new File(dir, "rec.mp4");
        // Loops the still for 2 s at 5 frames a second, which gives ten identical frames. Exit
        // code 0 shows the video was written.
        assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-loglevel", "error", "-y", "-loop", "1", "-i", still.getPath(),
                "-t", "2", "-r", "5", "-c:v", "libx264", "-pix_fmt", "yuv420p", video.getPath()).start().waitFor());

        // 640 and 360 repeat the frame size, and 2.0 is the clip length set by -t 2.
        List<Redaction.Area> areas = SensitiveScan.scan(video, 640, 360, 2.0, null, null);
        assertEquals(1, areas.size());
        Redaction.Area a = areas.get(0);
        assertEquals("email", a.kind);
        assertEquals(0.0, a.start);
        // The address is on every frame, so the area spans the whole clip from 0 to 2 seconds.
        assertEquals(2.0, a.end);
        // The address starts about 100 px in and sits just above the 200 px baseline.
        assertTrue(a.x > 80 / 640.0 && a.x < 120 / 640.0, "x " + a.x);
        // The bounds are fractions of the height: 165/360 ≈ 0.458 and 190/360 ≈ 0.528, which puts
        // the area's y above the baseline at 200/360 ≈ 0.556.
        assertTrue(a.y > 165 / 360.0 && a.y < 190 / 360.0, "y " + a.y);
    }

    @Test
    void guideStepNamesTheClickedWords() throws Exception {
        BufferedImage screen = picture("Save changes", 100, 100, "Cancel", 480, 100);
        try (WindowsOcr.Session ocr = new WindowsOcr.Session()) {
            // The point (150, 90) is 10 px above the baseline of "Save changes", which is drawn
            // from x 100. The words come back wrapped in curly quotes.
            assertEquals("Click \u201cSave changes\u201d.",
                    GuideMaker.sentence(screen, new AutoZoom.Click(1, 150 / 640.0, 90 / 360.0), ocr, null));
            // A non-null last argument is added on its own line after the click sentence.
            assertEquals("Click \u201cCancel\u201d.\nThen confirm.",
                    GuideMaker.sentence(screen, new AutoZoom.Click(1, 520 / 640.0, 95 / 360.0), ocr, "Then confirm."));
            // The point (300, 320) is below both labels, where there are no words, so the sentence
            // has no quoted text.
            assertEquals("Click here.",
                    GuideMaker.sentence(screen, new AutoZoom.Click(1, 300 / 640.0, 320 / 360.0), ocr, null));
        }
    }
}
