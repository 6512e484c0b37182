/*
 * Drives real mouse and keyboard input with Robot while RecordingOverlays runs over a 600×400
 * region, with the native hook registered and the keys preference on. It then watches for JWindow
 * overlays. A click must bring a ripple, a plain letter must bring no key pill, and Ctrl+S must
 * bring one. The finally block stops the overlays, clears the preference and unregisters the hook,
 * whichever assertion fails.
 */
package com.bellaza.atcapture.main.recorder;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.github.kwhat.jnativehook.GlobalScreen;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.JWindow;

import org.junit.jupiter.api.Test;

class RecordingOverlaysTest {

    /**
     * Returns true as soon as a showing JWindow matches, and false after about two seconds of
     * polling (40 × 50 ms).
     */
    private static boolean shows(Predicate<Window> which) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            if (Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JWindow && w.isShowing() && which.test(w))) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    void ripplesClicksAndShowsShortcutsButNotTyping() throws Exception {
        Screens.nativeHook();
        Pref.prefs.putBoolean(RecordingOverlays.KEYS_PREF, true);
        Rectangle region = new Rectangle(0, 0, 600, 400);
        Robot robot = new Robot();
        try {
            RecordingOverlays.start(region);
            robot.mouseMove(200, 150);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            // A 72×72 window centred on the click: 200 − 36 = 164 and 150 − 36 = 114.
            assertTrue(shows(w -> w.getBounds().equals(new Rectangle(164, 114, 72, 72))), "a ripple around the click");

            robot.keyPress(KeyEvent.VK_A);
            robot.keyRelease(KeyEvent.VK_A);
            // A pill is recognised as a window below y 300, the lower part of the 400-high region,
            // that is wider than a ripple; a plain key must not produce one within the two-second
            // wait.
            assertTrue(!shows(w -> w.getY() > 300 && w.getWidth() > 72), "plain typing is never shown");
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.keyPress(KeyEvent.VK_S);
            robot.keyRelease(KeyEvent.VK_S);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            assertTrue(shows(w -> w.getY() > 300 && w.getWidth() > 72), "the shortcut pill above the region's bottom");
        } finally {
            RecordingOverlays.stop();
            Pref.prefs.remove(RecordingOverlays.KEYS_PREF);
            GlobalScreen.unregisterNativeHook();
        }
    }
}
