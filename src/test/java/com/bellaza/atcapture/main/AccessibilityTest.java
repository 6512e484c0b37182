/*
 * Checks the accessibility bar end to end. It does not open without its permission, and it opens
 * docked at the right edge once trial permissions allow it. A drag of its handle moves it to the
 * left edge, which is stored in preferences, and it hides while its opacity is zero. Every call
 * that touches the bar runs on the event thread through Screens.onEdt. The @AfterEach stops the
 * bar and empties the trial permissions, so the test starts with no bar and no permissions left
 * over.
 */
package com.bellaza.atcapture.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.main.manager.hint.consts.HintConsts;
import com.bellaza.atcapture.utilities.constants.Pref;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AccessibilityTest {

    @AfterEach
    void stop() {
        // Stopping on the event thread matches how the bar is started, so no Swing state is
        // changed from the test thread.
        Screens.onEdt(Accessibility::stopAccessibilityTool);
        SignInManager.UseTrialPermissions(Set.of());
    }

    @Test
    void theBarNeedsItsPermissionAndDocksAtTheEdgeItIsDraggedTo() {
        hintsSeen();
        // The bar must start on the right edge, because the x check below and the drag both assume
        // it.
        Pref.prefs.putBoolean(Pref.ACS_TOOL_ISLEFT, false);
        Pref.prefs.putBoolean(Pref.ACS_TOOL_ISOPEN, true);
        SignInManager.UseTrialPermissions(Set.of());
        Screens.onEdt(Accessibility::startAccessibilityTool);
        // With an empty permission set, starting the tool leaves no bar at all.
        assertNull(Accessibility.getAccessibilityTool());

        // allowAccessibilityTool lets the bar open and screenRecord enables its record button,
        // while QR codes stay outside the set, which the "not in your plan" tooltip checks.
        SignInManager.UseTrialPermissions(Set.of("allowAccessibilityTool", "screenRecord"));
        Screens.onEdt(Accessibility::startAccessibilityTool);
        Accessibility bar = Accessibility.getAccessibilityTool();
        assertNotNull(bar);
        Screens.until("the bar", bar::isShowing);
        int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
        // Docked right means the bar's left edge is screen width minus bar width, e.g. 1920 − 60 =
        // 1860.
        assertEquals(screenWidth - bar.getWidth(), bar.getX());
        assertTrue(Screens.await(JButton.class, b -> "Record the screen".equals(b.getToolTipText())).isShowing());
        assertNotNull(Screens.await(JButton.class, b -> b.getToolTipText() != null && b.getToolTipText().startsWith("QR codes \u2014 not in your plan")));

        JLabel handle = Screens.await(JLabel.class, l -> "Drag to move, click to fold".equals(l.getToolTipText()));
        Screens.onEdt(() -> {
            long t = System.currentTimeMillis();
            // All three events keep the component point (5, 5) and change only the screen point,
            // from 50 px inside the bar's left edge at y 300 to (40, 200) near the left edge, so
            // only the on-screen position of the drag moves.
            handle.dispatchEvent(new MouseEvent(handle, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 50 + screenWidth - bar.getWidth(), 300, 1, false, MouseEvent.BUTTON1));
            handle.dispatchEvent(new MouseEvent(handle, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 40, 200, 0, false, MouseEvent.NOBUTTON));
            handle.dispatchEvent(new MouseEvent(handle, MouseEvent.MOUSE_RELEASED, t, 0, 5, 5, 40, 200, 1, false, MouseEvent.BUTTON1));
        });
        // Releasing near the left edge docks the bar at x 0 and writes the side to the preference.
        assertTrue(bar.isLeft());
        assertEquals(0, bar.getX());
        assertTrue(Pref.prefs.getBoolean(Pref.ACS_TOOL_ISLEFT, false));

        // Taken off the screen for a capture and brought back.
        Screens.onEdt(() -> bar.setOpacity(0));
        // Zero opacity hides the bar rather than only making it transparent.
        assertFalse(bar.isVisible());
        Screens.onEdt(() -> bar.setOpacity(1));
        assertTrue(bar.isVisible());
    }

    /**
     * Marks every hint key of the bar as true before the bar starts.
     */
    private static void hintsSeen() {
        for (String key : new String[] { HintConsts.ACCESSIBILITY_TOOL, HintConsts.ACSS_TL_SCREENSHOT, HintConsts.ACSS_TL_SCREENRECORD,
                HintConsts.ACSS_TL_SETTINGS })
            Pref.prefs.putBoolean(key, true);
    }
}
