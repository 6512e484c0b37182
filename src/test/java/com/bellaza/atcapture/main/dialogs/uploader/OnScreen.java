/*
 * Helpers for window tests in other packages. signIn prepares StandIn's account with plan
 * permissions, and waitFor polls a condition through Screens.until. find and texts walk a window's
 * component tree depth first to locate controls and read what is on screen.
 */
package com.bellaza.atcapture.main.dialogs.uploader;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.utilities.AppConfig;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import standin.api.ApiServer;
import standin.api.StandIn;

/** Signs in to the service stand-in, and waits for and reads what the windows show. */
public final class OnScreen {

    private OnScreen() {
    }

    /** The stand-in's account signed in with these plan permissions granted. */
    public static void signIn(String... permissions) throws Exception {
        StandIn.url();
        // Permissions are granted before sign-in, so the account has them from the start.
        ApiServer.grant(permissions);
        // Sign-in starts on the dashboard the service names.
        AppConfig.refresh();
        // Polls until AppConfig reports StandIn's address as the dashboard; only then does sign-in
        // run.
        waitFor(() -> AppConfig.dashboardUrl().equals(StandIn.url()));
        StandIn.signIn();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Every wait uses the same description in its timeout message.
        Screens.until("the window to show it", done);
    }

    /** The first component of a type in a window that passes the test, or null. */
    public static <T> T find(Container root, Class<T> type, java.util.function.Predicate<T> test) {
        for (Component c : root.getComponents()) {
            // A component is tested before its children, so an outer match wins over one inside
            // it.
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            // A nested hit found by the first call is found again by the second call and returned.
            if (c instanceof Container k && find(k, type, test) != null) return find(k, type, test);
        }
        return null;
    }

    /** Every label and button text in a window, to read what it shows. */
    public static List<String> texts(Container root) {
        List<String> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (c instanceof JLabel l && l.getText() != null) out.add(l.getText());
            if (c instanceof AbstractButton b && b.getText() != null) out.add(b.getText());
            // The recursion reaches nested panels. JLabel and AbstractButton are separate types,
            // so no text is added twice.
            if (c instanceof Container k) out.addAll(texts(k));
        }
        return out;
    }
}
