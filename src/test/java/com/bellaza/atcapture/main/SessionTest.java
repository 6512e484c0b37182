/*
 * Runs the sign-in lifecycle in a fixed order against the REST service that StandIn.url() points
 * to. A token revoked on the server ends the session, a browser-based sign-in from the sign-in
 * window restores it, and signing out makes the server reject the token. The tests share the
 * running session and preferences, so @TestMethodOrder with @Order is required. meStatus asks the
 * profile endpoint with an explicit token, so a token the program has already forgotten can still
 * be checked.
 */
package com.bellaza.atcapture.main;

import com.bellaza.atcapture.dao.MeDao;
import com.bellaza.atcapture.main.dialogs.forms.LoginDialog;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Pref;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.api.StandIn;

import java.awt.datatransfer.DataFlavor;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;

import static com.bellaza.atcapture.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionTest {

    @BeforeAll
    static void service() {
        StandIn.url();
        SignInManager.ClearSession();
    }

    /**
     * Sends the given token rather than the stored one and returns only the HTTP code, where 401
     * means the server no longer accepts it.
     */
    private static int meStatus(String token) throws Exception {
        RestClient me = new RestClient(API.ME_CALL_URL, ReqMethod.GET);
        me.addHeader("Authorization", "Bearer " + token);
        return me.executeSync().getHttpCode();
    }

    @Test
    @Order(1)
    void unauthorizedAnswerEndsTheSession() throws Exception {
        StandIn.signIn();
        // Read before revoking, because once the session ends the preference is null (checked
        // below).
        String token = Pref.prefs.get(Pref.AUTH_TOKEN_PREF, null);
        ATCapture.revokeTokenOnServer();
        // Polls until the server refuses the token; any exception counts as "not yet".
        until("the token to be revoked", () -> {
            try { return meStatus(token) == 401; } catch (Exception e) { return false; }
        });

        // The refresh makes the program meet the 401 itself, which triggers its end-of-session
        // handling: the message, the cleared token and the fallback permissions.
        ATCapture.refreshProfileNow();
        assertEquals("Your session has ended. Please sign in again.", answer(null));
        assertFalse(SignInManager.isLoggedIn());
        assertNull(Pref.prefs.get(Pref.AUTH_TOKEN_PREF, null));
        // Signed out, the permissions fall back to exactly these two.
        assertEquals(Set.of("saveScreenshot", "downloadScreenshot"), SignInManager.getPermissions());
        until("the sign-in window", () -> LoginDialog.getLoginDialogObj() != null);
    }

    @Test
    @Order(2)
    void signsInThroughTheBrowser() throws Exception {
        onEdt(() -> LoginDialog.startLoginDialog().setVisible(true));
        for (String words : new String[]{"never sees your password", "screen recordings with annotations"}) {
            JLabel line = text(JLabel.class, words);
            // Each line is checked on the event thread: its preferred width must fit inside its
            // laid-out width.
            onEdt(() -> assertTrue(line.getPreferredSize().width <= line.getWidth(), words + " is cut off at its column's edge"));
        }
        click(text(JButton.class, "Continue with browser"));
        click(text(JLabel.class, "Copy sign-in link"));
        // One-element array so the polling lambda can hand the clipboard text back out.
        String[] link = new String[1];
        until("the sign-in link on the clipboard", () -> (link[0] = String.valueOf(clipboard(DataFlavor.stringFlavor))).contains("/app/authorize?"));
        assertEquals(200, StandIn.browse(link[0]));

        until("the profile to be stored", SignInManager::isLoggedIn);
        // The profile is fetched straight from the service and compared with what the program
        // stored.
        MeDao me = new RestClient(API.ME_CALL_URL, ReqMethod.GET, true).executeSync().getInfo(MeDao.class);
        assertEquals(me.getId(), SignInManager.getSignUserId());
        assertEquals(me.getName(), SignInManager.getSignUserName());
        // Message dialogs are dismissed on every poll before checking that the sign-in window is
        // gone.
        until("the sign-in window to close", () -> {
            dismissMessages();
            return LoginDialog.getLoginDialogObj() == null;
        });
    }

    @Test
    @Order(3)
    void signsOut() throws Exception {
        // Signs in first when run alone or after a failed earlier test.
        if (!SignInManager.isLoggedIn()) StandIn.signIn();
        // The token is captured before logout clears it, so the server's rejection can be checked
        // afterwards.
        String token = Pref.prefs.get(Pref.AUTH_TOKEN_PREF, null);
        ATCapture.revokeTokenOnServer();
        assertTrue(SignInManager.Logout(SignInManager.getSignUserId()));
        assertFalse(SignInManager.isLoggedIn());
        until("the service to forget the token", () -> {
            try { return meStatus(token) == 401; } catch (Exception e) { return false; }
        });
    }
}
