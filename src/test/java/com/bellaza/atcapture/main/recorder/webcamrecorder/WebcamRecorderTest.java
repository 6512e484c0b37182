/*
 * Checks the webcam bubble against PictureCameraDriver. With no picture set, startRecorder must
 * not open a bubble. With a drawn face picture, the bubble must open and keep showing the
 * picture's center while its corners still show the screen behind it. The driver is set again
 * after the property changes so it reads the new value. A Robot samples the screen at the bubble's
 * bounds.
 */
package com.bellaza.atcapture.main.recorder.webcamrecorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.utilities.Theme;
import com.github.sarxos.webcam.Webcam;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.camera.PictureCameraDriver;

class WebcamRecorderTest {

    private static boolean bubbleShowing() {
        return Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof WebcamRecorder && w.isShowing());
    }

    @Test
    void bubbleShowsTheCameraAndNeedsOne(@TempDir Path dir) throws Exception {
        Theme.install(); // the program's look and feel, as at its start
        // Without the picture property the driver offers no camera, which is the case the first
        // assertion covers.
        System.clearProperty(PictureCameraDriver.PICTURE);
        Webcam.setDriver(new PictureCameraDriver());
        WebcamRecorder.startRecorder();
        assertFalse(WebcamRecorder.isOpen(), "no camera, no bubble");

        BufferedImage face = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = face.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.ORANGE);
        g.fillOval(200, 100, 240, 320);
        g.dispose();
        File picture = dir.resolve("face.png").toFile();
        ImageIO.write(face, "png", picture);
        System.setProperty(PictureCameraDriver.PICTURE, picture.getPath());
        Webcam.setDriver(new PictureCameraDriver());
        try {
            WebcamRecorder.startRecorder();
            assertTrue(WebcamRecorder.isOpen());
            Rectangle at = new Rectangle();
            // Window bounds are read on the event thread and copied into a Rectangle the test
            // thread can read.
            Screens.onEdt(() -> at.setBounds(Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof WebcamRecorder).findFirst().orElseThrow().getBounds()));
            Robot robot = new Robot();
            // Sampled before the wait below, as the reference for the bubble's top-left corner.
            int under = robot.getPixelColor(at.x + 3, at.y + 3).getRGB();
            // Waits up to 6 s for the bubble to show.
            for (int i = 0; i < 60 && !bubbleShowing(); i++) Thread.sleep(100);
            assertTrue(bubbleShowing(), "the bubble is on screen");
            // The picture shows steadily in the bubble's circle, and the screen stays in its corners.
            Thread.sleep(500);
            // Five grabs 200 ms apart show the result stays the same. The center must be the
            // orange of the oval, and the corner must keep the color sampled earlier.
            for (int i = 0; i < 5; i++) {
                BufferedImage grab = robot.createScreenCapture(at);
                assertEquals(Color.ORANGE.getRGB(), grab.getRGB(at.width / 2, at.height / 2), "grab " + i);
                assertEquals(under, grab.getRGB(3, 3), "grab " + i);
                Thread.sleep(200);
            }
        } finally {
            // Runs even when an assertion fails, so the bubble and the property don't reach later
            // tests.
            WebcamRecorder.stopRecording();
            System.clearProperty(PictureCameraDriver.PICTURE);
        }
        assertFalse(WebcamRecorder.isOpen());
    }
}
