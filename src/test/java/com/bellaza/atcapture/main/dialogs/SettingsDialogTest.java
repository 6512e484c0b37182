/*
 * Changes the screen-capture hotkey on the Hot Keys tab, checks what Pref stores and what the
 * field shows, and checks how stored KeyStroke text is turned into readable labels. press sends
 * synthetic key presses straight to the field on the event thread. close removes both hotkey prefs
 * so no change outlives a test.
 */
package com.bellaza.atcapture.main.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.utilities.constants.Pref;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SettingsDialogTest {

    @AfterEach
    void close() {
        Screens.onEdt(() -> SettingsDialog.startSettingsDialog().dispose());
        Pref.prefs.remove(Pref.GENERAL_INPUT_KEY_PREF);
        Pref.prefs.remove(Pref.GENERAL_KEY_PREF);
    }

    private static void press(JTextField field, int modifiers, int key) {
        // dispatchEvent delivers the KEY_PRESSED event directly to the field, so the field needs
        // no focus.
        Screens.onEdt(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED)));
    }

    @Test
    void aChangedHotKeyIsStoredWhereTheHotKeysAreRead() {
        SignInManager.UseTrialPermissions(Set.of());
        // With no stored key, the field shows the default Alt + Shift + C.
        Pref.prefs.remove(Pref.GENERAL_INPUT_KEY_PREF);
        Screens.onEdt(() -> SettingsDialog.startSettingsDialog().setVisible(true));
        JTabbedPane tabs = Screens.await(JTabbedPane.class, t -> t.indexOfTab("Hot Keys") >= 0);
        Screens.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Hot Keys")));
        // The field is found by its accessible name rather than by position among the tab's
        // fields.
        JTextField field = Screens.await(JTextField.class, f -> "Open screen capture".equals(f.getAccessibleContext().getAccessibleName()));
        assertEquals("Alt + Shift + C", field.getText());

        press(field, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_K);
        // The stored text must parse back through KeyStroke.getKeyStroke into the same chord; here
        // it is "shift ctrl K".
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
                KeyStroke.getKeyStroke(Pref.GetInstantCaptureKey()));
        assertEquals("Shift + Ctrl + K", field.getText());

        // A modifier on its own, or a key without one, is not a hotkey.
        press(field, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL);
        press(field, 0, KeyEvent.VK_J);
        // The stored value is still the Ctrl + Shift + K set before, so both presses were ignored.
        assertEquals("shift ctrl K", Pref.GetInstantCaptureKey());

        JCheckBox enabled = Screens.await(JCheckBox.class, b -> "Open screen capture".equals(b.getText()));
        Screens.onEdt(enabled::doClick);
        // Clicking the checkbox of the same name turns this hotkey off in Pref.
        assertFalse(Pref.IsGeneralKeyEnabled());
    }

    @Test
    void storedKeysAreShownReadably() {
        assertEquals("Ctrl + Alt + Q", SettingsDialog.convertKey("ctrl alt Q"));
        // "pressed" is dropped, and each modifier is capitalised and joined with " + ".
        assertEquals("Shift + Alt + F5", SettingsDialog.convertKey("shift alt pressed F5"));
        assertEquals("PrtSc", SettingsDialog.convertKey("PRINTSCREEN"));
        // null yields an empty string.
        assertEquals("", SettingsDialog.convertKey(null));
    }
}
