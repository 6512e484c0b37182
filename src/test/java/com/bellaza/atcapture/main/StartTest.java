package com.bellaza.atcapture.main;

import com.bellaza.atcapture.main.capturer.ScreenCapture;
import com.bellaza.atcapture.main.dialogs.forms.LoginDialog;
import com.bellaza.atcapture.main.manager.qrcode.QRCodeDialog;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.api.ApiServer;
import standin.api.StandIn;

import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static com.bellaza.atcapture.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

/** The program's start as its users start it: one instance, its commands, the tray and its hotkeys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    private static final String PENDING = CommandLine.encode(new String[]{"qr-manager"});

    @Test
    @Order(1)
    void signedOutStartKeepsItsCommandAndASecondStartHandsItsOwnToTheFirst() {
        StandIn.url();
        SignInManager.ClearSession();
        ATCapture.startUniqueInstance(PENDING);
        until("the sign-in window", () -> LoginDialog.getLoginDialogObj() != null
                && LoginDialog.getLoginDialogObj().isShowing());
        assertEquals(PENDING, Pref.GetDefPendingArgsBeforeLogin());

        // The second start finds the first running and passes its arguments on.
        ATCapture.startUniqueInstance(CommandLine.encode(new String[]{"--qr", "hello"}));
        assertEquals("Your plan doesn’t include QR codes.", answer(null));
    }

    @Test
    @Order(2)
    void signedInStartShowsTheTrayAndOffersTheKeptCommand() throws Exception {
        StandIn.signIn();
        ApiServer.grant("allowQRCodeManager", "allowCreateQRCode");
        ATCapture.refreshProfileNow();
        until("the new permissions", () -> SignInManager.hasPermission("allowQRCodeManager"));
        SwingUtilities.invokeLater(ATCapture::startSignedIn);

        assertEquals("Do you want to continue the pending process?", answer("Yes, Proceed"));
        until("the QR manager", () -> QRCodeDialog.getQRCodeDialog() != null
                && QRCodeDialog.getQRCodeDialog().isShowing());
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
        assertEquals(Pref.PENDING_DEF_STRING, Pref.GetDefPendingArgsBeforeLogin());
    }

    @Test
    @Order(3)
    void protocolLinkRunsTheCommandNamedByItsCode() throws Exception {
        SweetAlert.setExceptionLog(false);
        ATCapture.ProtocolCmd("atcapture://run?PCL_CODE=log", false);
        assertTrue(SweetAlert.shouldPrintLog());

        // The command is in PCL_CODE and its value in p.
        Thread link = new Thread(() -> {
            try {
                ATCapture.ProtocolCmd("atcapture://run?PCL_CODE=upload&p=https%3A%2F%2Fexample.com%2Fa.png", false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        link.setDaemon(true);
        link.start();
        assertTrue(answer(null).startsWith("File upload via URL is not supported yet."));
    }

    @Test
    @Order(4)
    void theTrayMenuIsNotInTheScreenshotItTakes() throws Exception {
        ApiServer.grant("copyScreenshot");
        ATCapture.refreshProfileNow();
        until("the copy permission", () -> SignInManager.hasPermission("copyScreenshot"));
        onEdt(() -> {
            if (QRCodeDialog.getQRCodeDialog() != null) QRCodeDialog.getQRCodeDialog().dispose();
        });
        BufferedImage before = ScreenCapture.captureWMScreen();

        ATCapture program = ATCapture.getAtCaptureObj();
        onEdt(() -> {
            MouseEvent right = new MouseEvent(new JLabel(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 0, 0, 1, true, MouseEvent.BUTTON3);
            try {
                for (MouseListener l : program.getTrayIcon().getMouseListeners()) l.mouseReleased(right);
            } catch (UnsupportedOperationException noWindowOpacity) {
                // Without a window manager the menu's see-through host can't be made; the menu shows on its own.
                program.getPopupMenu().show(null, 100, 100);
            }
        });
        JMenuItem take = text(JMenuItem.class, "Take a screenshot");
        Rectangle menu = new Rectangle();
        onEdt(() -> menu.setBounds(new Rectangle(program.getPopupMenu().getLocationOnScreen(), program.getPopupMenu().getSize())));
        click(take);
        until("the screenshot", ScreenCapture::isOpen);
        SwingUtilities.invokeLater(() -> {
            var keys = ScreenCapture.getScreenCaptureObj().getRootPane().getActionMap();
            keys.get(Basic.SHORT_SELECTFULL).actionPerformed(null);
            keys.get(Basic.SHORT_COPY).actionPerformed(null);
        });
        assertEquals(Pref.CopyScreenshotMessage(), answer(null));

        BufferedImage[] shot = new BufferedImage[1];
        onEdt(() -> {
            try {
                shot[0] = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        int changed = 0;
        for (int x = menu.x; x < menu.x + menu.width; x++)
            for (int y = menu.y; y < menu.y + menu.height; y++)
                if (shot[0].getRGB(x, y) != before.getRGB(x, y)) changed++;
        assertTrue(changed < menu.width * menu.height / 20, "the screen where the menu was is as it was: " + changed + " pixels changed");
    }

    @Test
    @Order(5)
    void theInstantSaveHotkeySavesIntoAHomeWithoutDownloads() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            Pref.prefs.putBoolean(Pref.SHOW_NOTIFICATIONS_PREF, true);
            NativeKeyEvent altShiftS = new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED,
                    NativeKeyEvent.ALT_L_MASK | NativeKeyEvent.SHIFT_L_MASK, 0, NativeKeyEvent.VC_S, NativeKeyEvent.CHAR_UNDEFINED);
            SwingUtilities.invokeLater(() -> ATCapture.getAtCaptureObj().nativeKeyPressed(altShiftS));
            String message = answer(JOptionPane.NO_OPTION);
            File[] saved = new File(home, "Downloads").listFiles();
            assertEquals(1, saved.length);
            assertTrue(message.contains(saved[0].getName()));
            assertNotNull(ImageIO.read(saved[0]));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
