package com.bellaza.atcapture.utilities.ocr;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WindowsOcrTest {

    private static final String HELPER = System.getProperty("atcapture.ocr",
            new File("stubs/standin/ocr/atocr").getAbsolutePath());

    @TempDir
    File dir;

    @AfterEach
    void restoreHelper() {
        System.setProperty("atcapture.ocr", HELPER);
    }

    @Test
    void readsLinesOfWordsWithTheirBoxes() throws Exception {
        System.setProperty("atcapture.ocr", HELPER);
        BufferedImage image = new BufferedImage(600, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 160);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 30));
        g.drawString("Quarterly report", 40, 50);
        g.drawString("Open the folder", 300, 130);
        g.dispose();

        WindowsOcr.Result r = WindowsOcr.recognize(image);
        assertEquals("Quarterly report\nOpen the folder", r.text());
        Rectangle open = r.lines.get(1).words.get(0).box;
        // "Open" is drawn from x 300 on a 130 px baseline, 30 px type.
        assertTrue(Math.abs(open.x - 300) <= 4 && open.y > 100 && open.y + open.height <= 140, open.toString());
    }

    @Test
    void aMissingOrFailingReaderIsReported() throws Exception {
        System.setProperty("atcapture.ocr", new File(dir, "none").getPath());
        assertFalse(WindowsOcr.isSupported());
        assertEquals("Reading text in pictures needs Windows 10 or later.",
                assertThrows(WindowsOcr.OcrException.class, WindowsOcr.Session::new).getMessage());

        File failing = new File(dir, "failing");
        Files.writeString(failing.toPath(), "#!/bin/sh\necho 'No text recognition language is installed.'\n");
        failing.setExecutable(true);
        System.setProperty("atcapture.ocr", failing.getPath());
        assertTrue(WindowsOcr.isSupported());
        assertEquals("No text recognition language is installed.",
                assertThrows(WindowsOcr.OcrException.class, WindowsOcr.Session::new).getMessage());
    }
}
