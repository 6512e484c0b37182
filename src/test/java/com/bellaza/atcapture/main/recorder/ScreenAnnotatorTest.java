/*
 * Tests ScreenAnnotator's drawing layer over a 400 by 300 region. toggle opens a JFrame with
 * exactly the region's bounds, and synthetic mouse events draw a horizontal stroke on its content
 * pane. Painting that pane into an ARGB image lets the test read the alpha at points on and off
 * the stroke. Real key presses from Robot then undo the stroke and end drawing, and close()
 * disposes the layer. The "_at_annot_fade" preference is off for the run and removed afterwards.
 */
package com.bellaza.atcapture.main.recorder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.utilities.constants.Pref;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ScreenAnnotatorTest {

    /**
     * Dispatches straight to the component on the calling thread, with the left-button mask set so
     * drags count as left-button drags; the callers run it inside invokeAndWait.
     */
    private static void mouse(Component c, int id, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    @Test
    void drawsOverTheRecordedAreaUntilClosed() throws Exception {
        Pref.prefs.putBoolean("_at_annot_fade", false);
        Rectangle region = new Rectangle(50, 50, 400, 300);
        AtomicInteger modeChanges = new AtomicInteger();
        try {
            ScreenAnnotator.toggle(region, modeChanges::incrementAndGet);
            // An empty event-thread task lets the work that toggle queued finish before the
            // checks.
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(ScreenAnnotator.isDrawing());
            JFrame layer = (JFrame) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof JFrame && w.isShowing() && w.getBounds().equals(region))
                    .findFirst().orElseThrow();
            BufferedImage shot = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
            SwingUtilities.invokeAndWait(() -> {
                Component surface = layer.getContentPane();
                // The press is at x 40, then drags run from 50 to 300 in steps of 10 along y 150,
                // so the point (200, 150) lies on the stroke.
                mouse(surface, MouseEvent.MOUSE_PRESSED, 40, 150);
                for (int x = 50; x <= 300; x += 10) mouse(surface, MouseEvent.MOUSE_DRAGGED, x, 150);
                mouse(surface, MouseEvent.MOUSE_RELEASED, 300, 150);
                Graphics2D g = shot.createGraphics();
                surface.paint(g);
                g.dispose();
            });
            // >>> 24 keeps the alpha byte. The stroke point must be at least partly opaque, while
            // (200, 40), 110 pixels above the stroke, must stay below 16 out of 255.
            assertTrue(shot.getRGB(200, 150) >>> 24 > 0, "the pen stroke is on the layer");
            assertTrue(shot.getRGB(200, 40) >>> 24 < 16, "the rest stays see-through");

            // While drawing, Ctrl+Z takes the stroke back and Esc ends drawing.
            Screens.until("the layer's focus", Screens.edt(() -> layer.getContentPane().isFocusOwner()));
            Robot robot = new Robot();
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.keyPress(KeyEvent.VK_Z);
            robot.keyRelease(KeyEvent.VK_Z);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            robot.keyPress(KeyEvent.VK_ESCAPE);
            robot.keyRelease(KeyEvent.VK_ESCAPE);
            Screens.until("drawing to end", Screens.edt(() -> !ScreenAnnotator.isDrawing()));
            BufferedImage after = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
            SwingUtilities.invokeAndWait(() -> {
                Graphics2D g = after.createGraphics();
                layer.getContentPane().paint(g);
                g.dispose();
            });
            assertTrue(after.getRGB(200, 150) >>> 24 < 16, "the stroke is undone");

            ScreenAnnotator.close();
            SwingUtilities.invokeAndWait(() -> { });
            assertFalse(ScreenAnnotator.isDrawing());
            assertFalse(layer.isDisplayable());
            // The callback passed to toggle must have run at least once over the test.
            assertTrue(modeChanges.get() >= 1);
        } finally {
            Pref.prefs.remove("_at_annot_fade");
        }
    }
}
