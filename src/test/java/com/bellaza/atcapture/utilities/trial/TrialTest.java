package com.bellaza.atcapture.utilities.trial;

import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.dialogs.forms.LoginDialog;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.api.StandIn;

import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.JLabel;

import static com.bellaza.atcapture.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

class TrialTest {

    private static Field cached;

    /** The device queries are Windows-only; elsewhere this PC is given two identifier hashes. */
    @BeforeAll
    static void identifiedPc() throws Exception {
        StandIn.url();
        cached = DeviceId.class.getDeclaredField("cached");
        cached.setAccessible(true);
        cached.set(null, Map.of("machine_hash", DeviceId.sha256("machine"), "board_hash", DeviceId.sha256("board")));
    }

    @AfterAll
    static void forget() throws Exception {
        cached.set(null, null);
    }

    @Test
    void refusedTrialIsShownAndLeavesNoPass() {
        SignInManager.ClearSession();
        onEdt(() -> LoginDialog.startLoginDialog().setVisible(true));
        click(text(JLabel.class, "Try it free for 30 days"));

        text(JLabel.class, "Free trials aren’t offered here");
        assertFalse(Trial.hasPass());
        assertFalse(Trial.state().active());
        assertFalse(Trial.inTrialMode());
        assertFalse(SignInManager.hasPermission("screenRecord"));
        onEdt(() -> LoginDialog.getLoginDialogObj().setVisible(false));
    }
}
