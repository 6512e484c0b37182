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

import java.awt.SystemTray;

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
}
