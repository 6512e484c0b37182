/*
 * Shows a window with a line of text holding an e-mail address and records its region with
 * FfmpegRecorder while a SensitiveWatcher reads the recording. It then checks the area the watcher
 * reports against the text's measured position, and blurs that area into the finished video. The
 * order of calls matters: the recorder starts before the watcher and stops before it, and
 * FfmpegRecorder.finish must join the recorded parts into an MP4 before Redaction.apply edits that
 * file.
 */
package com.bellaza.atcapture.main.recorder.recorder;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.recorder.converter.Redaction;
import com.bellaza.atcapture.main.recorder.converter.VideoEdit;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JWindow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Records a window showing an e-mail address while the watcher reads it, then blurs what it found. */
class SensitiveWatcherTest {

    @TempDir
    Path out;

    @Test
    void findsTheAddressWhileRecordingAndBlursIt() throws Exception {
        // Keeps any ffmpeg path already set and only fills in the default.
        if (System.getProperty("atcapture.ffmpeg") == null) System.setProperty("atcapture.ffmpeg", "/usr/bin/ffmpeg");
        // Uses the OCR path already set in the property, or otherwise the atocr file under the
        // working directory.
        System.setProperty("atcapture.ocr", System.getProperty("atcapture.ocr", new File("stubs/standin/ocr/atocr").getAbsolutePath()));
        SignInManager.UseTrialPermissions(Set.of("removeVideoWatermark", "allowVideoExportFormat"));
        assumeTrue(FfmpegRecorder.isAvailable(), "needs ffmpeg and an X display");

        Rectangle region = new Rectangle(100, 100, 640, 200);
        JWindow window = new JWindow();
        JLabel text = new JLabel("mail jane.doe@example.com", JLabel.CENTER);
        text.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
        Screens.onEdt(() -> {
            window.add(text);
            window.setBounds(region);
            window.setVisible(true);
        });
        // Gives the window half a second to paint before recording starts, so the first frames
        // already show the text.
        Thread.sleep(500); // painted
        // As the program does: the watcher starts once ffmpeg has, and is stopped after it.
        FfmpegRecorder r = new FfmpegRecorder(region, null, null, RecordingQuality.STANDARD);
        r.start();
        SensitiveWatcher w = new SensitiveWatcher(r);
        w.start();
        Thread.sleep(2500);
        List<Path> parts = r.stop();
        List<Redaction.Area> areas = w.stop(1_000_000);
        Screens.onEdt(window::dispose);
        // A null problem means the watcher reported no error while it was reading.
        assertNull(w.problem());

        // The address on the centred line runs from after "mail " to the line's end.
        FontMetrics fm = text.getFontMetrics(text.getFont());
        // The label centres its text, so a line L pixels wide starts at (640 - L) / 2; the address
        // starts after the width of "mail " and ends at (640 + L) / 2.
        int line = fm.stringWidth(text.getText()), from = (640 - line) / 2 + fm.stringWidth("mail "), to = (640 + line) / 2;
        Redaction.Area mail = areas.stream().filter(a -> a.kind.equals("email")).findFirst().orElse(null);
        assertNotNull(mail, "an e-mail area among " + areas.size());
        // Area coordinates are fractions of the region, so multiplying by 640 and 200 turns them
        // into pixels.
        double left = mail.x * 640, right = (mail.x + mail.w) * 640, top = mail.y * 200, bottom = (mail.y + mail.h) * 200;
        // The left edge may start up to 16 pixels before the address, and the right edge may end
        // up to 16 pixels past it.
        assertTrue(left <= from && left > from - 16 && right >= to && right < to + 16, left + "-" + right + " vs " + from + "-" + to);
        // The text is centred at y = 100 in the 200-pixel window, so the box must span 90 to 110
        // and be less than 80 pixels tall.
        assertTrue(top < 90 && bottom > 110 && bottom - top < 80, top + "-" + bottom);
        // The area must start at 0 and end after 2, covering most of the 2.5 s recording.
        assertTrue(mail.start == 0 && mail.end > 2, "seen throughout: " + mail.start + "-" + mail.end);

        File mp4 = out.resolve("rec.mp4").toFile();
        // finish and apply both return null on success.
        assertNull(FfmpegRecorder.finish(parts, mp4));
        assertNull(Redaction.apply(mp4, areas));
        VideoEdit.Info info = VideoEdit.probe(mp4);
        // The redacted video keeps the region's full size and a length over 1.5 s.
        assertTrue(info != null && info.width == 640 && info.height == 200 && info.duration > 1.5, "still the whole video");
    }
}
