package com.bellaza.atcapture.utilities.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.jna.Native;

import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WinNativeTest {

    @Test
    void readsWindowBoundsAndLeavesOurOwnOutOfTheList() throws Exception {
        assumeTrue(WinNative.available(), "needs a display");
        JFrame[] f = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            f[0] = new JFrame("atc-window-test");
            f[0].setUndecorated(true);
            f[0].setBounds(120, 80, 300, 200);
            f[0].setVisible(true);
        });
        try {
            Thread.sleep(500);
            long id = Native.getWindowID(f[0]);
            assertEquals(new Rectangle(120, 80, 300, 200), WinNative.logicalBounds(id));
            assertTrue(WinNative.windows().stream().noneMatch(w -> w.hwnd == id), "our own windows aren't offered");
            WinNative.bringToFront(id);
            WinNative.setTopMost(id, true);
            assertNull(WinNative.logicalBounds(123456789L), "a window that isn't there");
        } finally {
            SwingUtilities.invokeAndWait(f[0]::dispose);
        }
    }
}
