/*
 * Checks that a chain of hints shows one step at a time, records each step as seen in
 * HintManager.prefs under its key, and shows nothing once every step is recorded. Whether a hint
 * is up is judged by the label text of the visible windows.
 */
package com.bellaza.atcapture.main.manager.hint;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.main.manager.hint.dao.Hint;

import java.awt.Point;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

class HintManagerTest {

    private static boolean showing(String message) {
        // True when any visible window's labels contain the message.
        return Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && text(w).contains(message));
    }

    /**
     * Joins the text of every JLabel under c, depth first and with no separator between labels.
     */
    private static String text(java.awt.Container c) {
        StringBuilder sb = new StringBuilder();
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JLabel l) sb.append(l.getText());
            if (child instanceof java.awt.Container box) sb.append(text(box));
        }
        return sb.toString();
    }

    @Test
    void aHintShowsOnceAndLeadsToTheNextOne() {
        // Clears both seen-flags so the chain starts unseen, even after an earlier run.
        HintManager.prefs.remove("test.hint.first");
        HintManager.prefs.remove("test.hint.second");
        Hint second = new Hint("Second step", new Point(300, 300), SwingConstants.BOTTOM, "test.hint.second", null);
        // The last argument links first to second, which is how Next leads from one hint to the
        // other.
        Hint first = new Hint("First", "First step", new Point(300, 300), SwingConstants.TOP, "test.hint.first", second);

        Screens.onEdt(() -> HintManager.showHint(first));
        Screens.until("the first hint", () -> showing("First step"));
        Screens.click(Screens.text(JButton.class, "Next"));
        Screens.until("the second hint", () -> showing("Second step") && !showing("First step"));
        assertTrue(HintManager.prefs.getBoolean("test.hint.first", false));
        Screens.click(Screens.text(JButton.class, "Got it"));
        Screens.until("the hints to close", () -> !showing("Second step"));
        assertTrue(HintManager.prefs.getBoolean("test.hint.second", false));

        // Both were shown: nothing comes up again.
        Screens.onEdt(() -> HintManager.showHint(first));
        // This empty task runs only after event-thread work queued before it, so anything showHint
        // posted has finished before the check below.
        Screens.onEdt(() -> { });
        assertFalse(showing("First step") || showing("Second step"));
    }
}
