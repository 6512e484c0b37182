/*
 * Runs WebcamBackground.renderOnce on a drawn frame, a light oval on a dark background, and checks
 * that pixels inside the oval keep their color while those outside become the requested solid
 * green. It first asserts that PortraitMatting can load.
 */
package com.bellaza.atcapture.main.recorder.webcamrecorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellaza.atcapture.utilities.ai.PortraitMatting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class WebcamBackgroundTest {

    @Test
    void replacesTheBackgroundAroundThePerson() throws Exception {
        assertTrue(PortraitMatting.isAvailable(), "the bundled model loads");
        BufferedImage frame = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(30, 30, 30));
        g.fillRect(0, 0, 640, 360);
        g.setColor(new Color(235, 220, 200));
        // The oval spans x 220 to 420 and y 60 to 360.
        g.fillOval(220, 60, 200, 300);
        g.dispose();

        BufferedImage out = WebcamBackground.renderOnce(frame, "color:#00FF00");
        // (320, 200) is near the oval's center. The mask drops the alpha byte so only RGB is
        // compared.
        assertEquals(frame.getRGB(320, 200) & 0xFFFFFF, out.getRGB(320, 200) & 0xFFFFFF, "the person stays");
        // (20, 20) is well outside the oval, so it must be exactly 0x00FF00.
        assertEquals(0x00FF00, out.getRGB(20, 20) & 0xFFFFFF, "the room is replaced");
    }
}
