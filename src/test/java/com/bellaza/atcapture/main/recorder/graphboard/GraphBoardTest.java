/*
 * Opens the graph board with PictureCameraDriver as the webcam driver and drags out a capture area
 * on its canvas with synthetic mouse events. It then paints the canvas into an 800×600 image, all
 * in one event-thread task. The area must match the drag, have a border drawn around it and stay
 * clear inside. The confirm button must open a showing RecorderFrame whose title mentions the
 * area's width. The recorder frame and the board's editor are both hidden before the test ends.
 */
package com.bellaza.atcapture.main.recorder.graphboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellaza.atcapture.main.recorder.RecorderFrame;
import com.github.sarxos.webcam.Webcam;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import standin.camera.PictureCameraDriver;

class GraphBoardTest {

    private static void mouse(GraphCanvas c, int id, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    @Test
    void drawnAreaIsShownAndOpensTheRecorderOnIt() throws Exception {
        Webcam.setDriver(new PictureCameraDriver()); // no picture: no camera
        // A one-element array lets the event-thread lambda hand the board back to the test thread.
        GraphBoard[] board = new GraphBoard[1];
        BufferedImage shot = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
        SwingUtilities.invokeAndWait(() -> {
            board[0] = GraphBoard.startGraphBoard();
            GraphCanvas c = board[0].getGraphCanvas();
            mouse(c, MouseEvent.MOUSE_PRESSED, 100, 120);
            mouse(c, MouseEvent.MOUSE_DRAGGED, 400, 320);
            mouse(c, MouseEvent.MOUSE_RELEASED, 400, 320);
            Graphics2D g = shot.createGraphics();
            g.setClip(0, 0, 800, 600);
            c.paint(g);
            g.dispose();
        });
        try {
            // A press at (100,120) and a release at (400,320) give width 400 − 100 = 300 and
            // height 320 − 120 = 200.
            assertEquals(new Rectangle(100, 120, 300, 200), board[0].getFinalCaptureSize());
            // Column x 99, just left of the area, must hold a non-transparent pixel somewhere
            // along the area's height, while (180,160) inside must have alpha 0.
            assertTrue(java.util.stream.IntStream.range(120, 320).anyMatch(y -> shot.getRGB(99, y) >>> 24 != 0),
                    "the border is drawn around the area");
            assertEquals(0, shot.getRGB(180, 160) >>> 24, "the area itself stays clear");

            Object confirm = board[0].getConfirmAreaRegionButton();
            SwingUtilities.invokeAndWait(((javax.swing.AbstractButton) confirm)::doClick);
            Frame recorder = Arrays.stream(Frame.getFrames()).filter(f -> f instanceof RecorderFrame && f.isShowing())
                    .findFirst().orElseThrow();
            // The width, 300, is expected in the title; the title itself is the failure message.
            assertTrue(recorder.getTitle().contains("300"), recorder.getTitle());
            SwingUtilities.invokeAndWait(((RecorderFrame) recorder)::hideRecorderFrame);
        } finally {
            SwingUtilities.invokeAndWait(board[0]::hideEditor);
        }
    }
}
