package com.bellaza.atcapture.main;

import com.bellaza.atcapture.main.dialogs.forms.LoginDialog;
import com.bellaza.atcapture.main.manager.qrcode.QRCodeDialog;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.Pref;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.api.ApiServer;
import standin.api.StandIn;

import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import static com.bellaza.atcapture.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

/** The program's start as its users start it: one instance, its commands, and the tray. */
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
    void trayMenuOpensAgainAfterEsc() throws Exception {
        // The first-run guide opens shortly after the start and takes the focus: close it first.
        if (!GettingStarted.isDone()) {
            JButton skip = text(JButton.class, "Skip the guide");
            click(skip);
            until("the guide to close", edt(() -> !skip.isShowing()));
        }
        JPopupMenu menu = ATCapture.getAtCaptureObj().getPopupMenu();
        JDialog first = rightClickTray(menu);
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        until("the menu to close and its host to go", edt(() -> !menu.isVisible() && !first.isDisplayable()));

        rightClickTray(menu);
        onEdt(() -> assertTrue(menu.isShowing()));
    }

    /** A right-click on the tray icon, as the tray gives it; returns the menu's host dialog. */
    private static JDialog rightClickTray(JPopupMenu menu) {
        SwingUtilities.invokeLater(() -> {
            MouseEvent e = new MouseEvent(ATCapture.getAtCaptureObj(), MouseEvent.MOUSE_RELEASED,
                    System.currentTimeMillis(), 0, 0, 0, 1, false, MouseEvent.BUTTON3);
            for (MouseListener l : SystemTray.getSystemTray().getTrayIcons()[0].getMouseListeners()) l.mouseReleased(e);
        });
        until("the tray menu", edt(menu::isShowing));
        JDialog[] host = new JDialog[1];
        onEdt(() -> host[0] = (JDialog) menu.getInvoker());
        until("the menu's host to take the focus", edt(host[0]::isFocused));
        return host[0];
    }

    /** The condition, read on the event thread. */
    private static BooleanSupplier edt(BooleanSupplier condition) {
        boolean[] value = new boolean[1];
        return () -> {
            onEdt(() -> value[0] = condition.getAsBoolean());
            return value[0];
        };
    }

    @Test
    @Order(5)
    void errorsAfterTheLogCommandReachALogFile() throws Exception {
        SweetAlert.removeExceptionLog();
        ATCapture.startUniqueInstance(CommandLine.encode(new String[]{"log"}));
        assertTrue(SweetAlert.shouldPrintLog());

        String error = "logged after the log command " + System.nanoTime();
        SweetAlert.log(new IllegalStateException(error));
        Path logs = Path.of(System.getProperty("user.home"), "Documents", "ATCapture", "LOGS");
        try (Stream<Path> files = Files.list(logs)) {
            assertTrue(files.filter(f -> f.toString().endsWith(".log"))
                    .anyMatch(f -> read(f).contains(error)));
        }
    }

    private static String read(Path f) {
        try {
            return Files.readString(f);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
