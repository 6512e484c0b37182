/*
 * Drives the program's start as its users meet it, in a fixed order that shares one running
 * instance, its session and its preferences. A signed-out start keeps its command for later. A
 * second start hands its own arguments to the first. A signed-in start shows the tray and offers
 * the kept command. Protocol links run commands named by PCL_CODE. The tray menu reopens after Esc
 * and stays out of the screenshot it starts, the instant-save hotkey writes into a fresh home, and
 * the log command sends errors to a file. Later tests depend on state left by earlier ones: order
 * 2 needs the command kept by order 1, and orders 4 to 7 need the tray icon and running instance
 * from order 2.
 */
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

import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import static com.bellaza.atcapture.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

/** The program's start as its users start it: one instance, its commands, the tray and its hotkeys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    /**
     * Stored encoded, so it is compared as the exact string the pending-arguments preference
     * holds.
     */
    private static final String PENDING = CommandLine.encode(new String[]{"qr-manager"});

    @Test
    @Order(1)
    void signedOutStartKeepsItsCommandAndASecondStartHandsItsOwnToTheFirst() {
        StandIn.url();
        SignInManager.ClearSession();
        // Signed out, the start opens the sign-in window and stores its command instead of running
        // it.
        ATCapture.startUniqueInstance(PENDING);
        until("the sign-in window", () -> LoginDialog.getLoginDialogObj() != null
                && LoginDialog.getLoginDialogObj().isShowing());
        assertEquals(PENDING, Pref.GetDefPendingArgsBeforeLogin());

        // The second start finds the first running and passes its arguments on.
        ATCapture.startUniqueInstance(CommandLine.encode(new String[]{"--qr", "hello"}));
        // answer(null) returns the message text; the signed-out permissions lack QR codes, so the
        // forwarded --qr command is refused.
        assertEquals("Your plan doesn’t include QR codes.", answer(null));
    }

    @Test
    @Order(2)
    void signedInStartShowsTheTrayAndOffersTheKeptCommand() throws Exception {
        StandIn.signIn();
        // The grant only reaches the program after a profile refresh, so the test waits until the
        // permission is seen.
        ApiServer.grant("allowQRCodeManager", "allowCreateQRCode");
        ATCapture.refreshProfileNow();
        until("the new permissions", () -> SignInManager.hasPermission("allowQRCodeManager"));
        // Queued without waiting, because the start raises a question that this thread must answer
        // next.
        SwingUtilities.invokeLater(ATCapture::startSignedIn);

        assertEquals("Do you want to continue the pending process?", answer("Yes, Proceed"));
        until("the QR manager", () -> QRCodeDialog.getQRCodeDialog() != null
                && QRCodeDialog.getQRCodeDialog().isShowing());
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
        // Proceeding resets the kept command to its default, so a later start will not offer it
        // again.
        assertEquals(Pref.PENDING_DEF_STRING, Pref.GetDefPendingArgsBeforeLogin());
    }

    @Test
    @Order(3)
    void protocolLinkRunsTheCommandNamedByItsCode() throws Exception {
        // Logging is switched off first, so only the log link can switch it back on.
        SweetAlert.setExceptionLog(false);
        ATCapture.ProtocolCmd("atcapture://run?PCL_CODE=log", false);
        assertTrue(SweetAlert.shouldPrintLog());

        // The command is in PCL_CODE and its value in p.
        Thread link = new Thread(() -> {
            try {
                ATCapture.ProtocolCmd("atcapture://run?PCL_CODE=upload&p=https%3A%2F%2Fexample.com%2Fa.png", false);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        });
        link.setDaemon(true);
        link.start();
        // Only the start is checked, so any text after the sentence does not matter.
        assertTrue(answer(null).startsWith("File upload via URL is not supported yet."));
    }

    @Test
    @Order(4)
    void trayMenuOpensAgainAfterEsc() throws Exception {
        // The first-run guide opens shortly after the start and takes the focus: close it first.
        if (!GettingStarted.isDone()) {
            JButton skip = text(JButton.class, "Skip the guide");
            click(skip);
            // edt(...) makes each poll check the button on the event thread.
            until("the guide to close", edt(() -> !skip.isShowing()));
        }
        JPopupMenu menu = ATCapture.getAtCaptureObj().getPopupMenu();
        JDialog first = rightClickTray(menu);
        Robot robot = new Robot();
        // A real key press through Robot, so Esc goes to whichever window holds the focus, here
        // the menu's host.
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        // Closing must both hide the menu and dispose its host dialog, or the next right-click
        // would meet a stale host.
        until("the menu to close and its host to go", edt(() -> !menu.isVisible() && !first.isDisplayable()));

        // The second opening is the point of the test; its returned host is not needed.
        rightClickTray(menu);
        onEdt(() -> assertTrue(menu.isShowing()));
    }

    /** A right-click on the tray icon, as the tray gives it; returns the menu's host dialog. */
    private static JDialog rightClickTray(JPopupMenu menu) {
        // A window that closes hands the focus back to the one used before it; the menu opens after that.
        until("the focus to come back", edt(() -> {
            Window focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            return focused != null && focused.isShowing();
        }));
        // Builds a right-button release with the program object as source and hands it to every
        // listener of the first tray icon, as the tray does; order 2 checked there is only one
        // icon.
        SwingUtilities.invokeLater(() -> {
            MouseEvent e = new MouseEvent(ATCapture.getAtCaptureObj(), MouseEvent.MOUSE_RELEASED,
                    System.currentTimeMillis(), 0, 0, 0, 1, false, MouseEvent.BUTTON3);
            for (MouseListener l : SystemTray.getSystemTray().getTrayIcons()[0].getMouseListeners()) l.mouseReleased(e);
        });
        until("the tray menu", edt(menu::isShowing));
        JDialog[] host = new JDialog[1];
        // The menu's invoker is its host dialog; the cast fails if the menu is hosted some other
        // way.
        onEdt(() -> host[0] = (JDialog) menu.getInvoker());
        // Waiting for the focus ensures a later Esc goes to this dialog.
        until("the menu's host to take the focus", edt(host[0]::isFocused));
        return host[0];
    }

    @Test
    @Order(5)
    void theTrayMenuIsNotInTheScreenshotItTakes() throws Exception {
        // Copying needs this permission, and it only takes effect after the refresh below.
        ApiServer.grant("copyScreenshot");
        ATCapture.refreshProfileNow();
        until("the copy permission", () -> SignInManager.hasPermission("copyScreenshot"));
        ATCapture program = ATCapture.getAtCaptureObj();
        onEdt(() -> {
            // Closes the QR manager and the menu so the reference screen shows neither of them.
            if (QRCodeDialog.getQRCodeDialog() != null) QRCodeDialog.getQRCodeDialog().dispose();
            program.getPopupMenu().setVisible(false);
        });
        // The screen before the menu opens, compared pixel by pixel with the capture.
        BufferedImage before = ScreenCapture.captureWMScreen();

        rightClickTray(program.getPopupMenu());
        JMenuItem take = text(JMenuItem.class, "Take a screenshot");
        Rectangle menu = new Rectangle();
        // The menu's screen bounds are taken before the click, because clicking the item hides it.
        onEdt(() -> menu.setBounds(new Rectangle(program.getPopupMenu().getLocationOnScreen(), program.getPopupMenu().getSize())));
        click(take);
        until("the screenshot", ScreenCapture::isOpen);
        // Queued without waiting, because the copy raises a message that answer must read next;
        // the actions are called with a null event.
        SwingUtilities.invokeLater(() -> {
            var keys = ScreenCapture.getScreenCaptureObj().getRootPane().getActionMap();
            keys.get(Basic.SHORT_SELECTFULL).actionPerformed(null);
            keys.get(Basic.SHORT_COPY).actionPerformed(null);
        });
        assertEquals(Pref.CopyScreenshotMessage(), answer(null));

        BufferedImage shot = (BufferedImage) clipboard(DataFlavor.imageFlavor);
        int changed = 0;
        // Both images are indexed with the menu's screen coordinates, so the full-screen capture
        // and the reference line up pixel for pixel.
        for (int x = menu.x; x < menu.x + menu.width; x++)
            for (int y = menu.y; y < menu.y + menu.height; y++)
                if (shot.getRGB(x, y) != before.getRGB(x, y)) changed++;
        // Fewer than one pixel in twenty may differ, e.g. a 200×300 menu allows at most 2,999
        // changed pixels.
        assertTrue(changed < menu.width * menu.height / 20, "the screen where the menu was is as it was: " + changed + " pixels changed");
    }

    @Test
    @Order(6)
    void theInstantSaveHotkeySavesIntoAHomeWithoutDownloads() throws Exception {
        // A fresh temporary home has no Downloads folder, so the save must create it.
        File home = Files.createTempDirectory("home").toFile();
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            Pref.prefs.putBoolean(Pref.SHOW_NOTIFICATIONS_PREF, true);
            // A key press of S with the left Alt and left Shift masks, i.e. Alt+Shift+S.
            NativeKeyEvent altShiftS = new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED,
                    NativeKeyEvent.ALT_L_MASK | NativeKeyEvent.SHIFT_L_MASK, 0, NativeKeyEvent.VC_S, NativeKeyEvent.CHAR_UNDEFINED);
            // Queued without waiting, so this thread can answer the message the save shows.
            SwingUtilities.invokeLater(() -> ATCapture.getAtCaptureObj().nativeKeyPressed(altShiftS));
            // The message is a question; NO_OPTION declines it and the text is kept for the
            // file-name check.
            String message = answer(JOptionPane.NO_OPTION);
            // listFiles returns null if Downloads was never created, which fails the length check.
            File[] saved = new File(home, "Downloads").listFiles();
            assertEquals(1, saved.length);
            assertTrue(message.contains(saved[0].getName()));
            assertNotNull(ImageIO.read(saved[0]));
        } finally {
            // The real home is restored even when an assertion fails, since later tests read
            // user.home.
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    @Order(7)
    void errorsAfterTheLogCommandReachALogFile() throws Exception {
        // Starts from no exception log, so only the log command can turn printing on.
        SweetAlert.removeExceptionLog();
        ATCapture.startUniqueInstance(CommandLine.encode(new String[]{"log"}));
        assertTrue(SweetAlert.shouldPrintLog());

        // nanoTime makes the message unique, so an older log file cannot match it.
        String error = "logged after the log command " + System.nanoTime();
        SweetAlert.log(new IllegalStateException(error));
        Path logs = Path.of(System.getProperty("user.home"), "Documents", "ATCapture", "LOGS");
        // Try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(logs)) {
            assertTrue(files.filter(f -> f.toString().endsWith(".log"))
                    .anyMatch(f -> read(f).contains(error)));
        }
    }

    /**
     * Wraps the checked I/O exception so the method can be used inside a stream lambda.
     */
    private static String read(Path f) {
        try {
            return Files.readString(f);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
