/*
 * Test helpers that drive the running Swing program as a user would: they find windows and
 * components, click them, answer message boxes and read the clipboard. Everything that touches
 * components runs on the event thread through onEdt, which blocks the test thread until it is
 * done. until() polls from the test thread every 50 ms for up to 20 seconds. AwtReady warms AWT up
 * when the JUnit launcher session opens, and nativeHook skips a test when no global input hook can
 * start.
 */
package com.bellaza.atcapture;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.github.kwhat.jnativehook.GlobalScreen;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Finds and works the program's windows from a test, as a user would. */
public final class Screens {

    private Screens() {
    }

    /**
     * Fails the test through JUnit once 20 seconds pass without the condition holding; the
     * condition runs on the caller's thread, so Swing state should be read through edt().
     */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for a showing component of the type that matches. */
    public static <T extends Component> T await(Class<T> type, Predicate<T> match) {
        AtomicReference<T> found = new AtomicReference<>();
        until(type.getSimpleName(), () -> {
            onEdt(() -> {
                // Windows are searched only until the first match, and found stays set, so the
                // wait ends on the next check.
                for (Window w : Window.getWindows()) if (w.isShowing() && found.get() == null) found.set(search(w, type, match));
            });
            return found.get() != null;
        });
        return found.get();
    }

    public static <T extends Component> T text(Class<T> type, String contains) {
        // Only the text of buttons and labels is compared.
        return await(type, c -> String.valueOf(c instanceof AbstractButton b ? b.getText()
                : c instanceof JLabel l ? l.getText() : null).contains(contains));
    }

    /** Every showing component of the type inside the window, in layout order. */
    public static <T extends Component> java.util.List<T> all(Window w, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        // The walk goes depth first, parents before children, in the order each container lists
        // its children.
        onEdt(() -> collect(w, type, out));
        return out;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, java.util.List<T> out) {
        // Children of a hidden container aren't showing either, so they are visited but never
        // added.
        if (type.isInstance(c) && c.isShowing()) out.add(type.cast(c));
        if (c instanceof Container box) for (Component child : box.getComponents()) collect(child, type, out);
    }

    private static <T extends Component> T search(Component c, Class<T> type, Predicate<T> match) {
        // Returns the first match found depth first, or null when the subtree has none.
        if (type.isInstance(c) && c.isShowing() && match.test(type.cast(c))) return type.cast(c);
        if (c instanceof Container box)
            for (Component child : box.getComponents()) {
                T t = search(child, type, match);
                if (t != null) return t;
            }
        return null;
    }

    /** A button's click, or a mouse click on anything else (links are labels). */
    public static void click(Component c) {
        // The click is posted to the event thread without waiting, so the test has to await its
        // effect.
        SwingUtilities.invokeLater(() -> {
            if (c instanceof AbstractButton b) {
                // doClick presses and releases the button, firing its action listeners.
                b.doClick();
                return;
            }
            // A synthetic left click at (1, 1), handed straight to the listeners rather than the
            // event queue, so mouseClicked handlers such as Ui.link's run.
            MouseEvent e = new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1);
            for (MouseListener l : c.getMouseListeners()) l.mouseClicked(e);
        });
    }

    /** Answers the next message box with the given option (null closes it) and returns its message. */
    public static String answer(Object option) {
        // Takes the first showing option pane, whatever its message.
        JOptionPane pane = await(JOptionPane.class, p -> true);
        String message = String.valueOf(pane.getMessage());
        SwingUtilities.invokeLater(() -> {
            // The value is set before disposing, so the code that showed the box reads this option
            // once the dialog closes.
            pane.setValue(option);
            Window w = SwingUtilities.getWindowAncestor(pane);
            if (w instanceof JDialog d) d.dispose();
        });
        // Waiting for the close keeps the next answer() from finding the same pane.
        until("the message box to close", () -> !pane.isShowing());
        return message;
    }

    /** Closes every message box on screen, as a user clicking them away. */
    public static void dismissMessages() {
        onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && search(d, JOptionPane.class, p -> true) != null) d.dispose();
        });
    }

    /** What the clipboard holds in the flavour, read on the event thread as the program reads it; null when none. */
    public static Object clipboard(DataFlavor flavor) {
        AtomicReference<Object> data = new AtomicReference<>();
        onEdt(() -> {
            try {
                // Any failure, such as an unsupported flavour or a clipboard in use, leaves null.
                data.set(Toolkit.getDefaultToolkit().getSystemClipboard().getData(flavor));
            } catch (Exception e) {
                data.set(null);
            }
        });
        return data.get();
    }

    /**
     * Readies, once on the test's own thread and before any window opens, the AWT classes that the X11 toolkit
     * initialises lazily under its lock: made first on the event thread while a window appears, they deadlock
     * with the toolkit's thread (MouseEvent asks the toolkit for its buttons; the clipboard's data transferer).
     */
    public static final class AwtReady implements LauncherSessionListener {
        @Override
        public void launcherSessionOpened(LauncherSession session) {
            // A headless run opens no windows, so there is nothing to warm up.
            if (GraphicsEnvironment.isHeadless()) return;
            try {
                // Loads MouseEvent so that its static initialisation happens here and not on the
                // event thread.
                Class.forName(MouseEvent.class.getName());
                // Setting the contents once creates the clipboard's data transferer now; it also
                // replaces whatever the clipboard held.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the global input hook that the recorder's overlays listen to, or skips the test where there is none. */
    public static void nativeHook() {
        try {
            GlobalScreen.registerNativeHook();
        } catch (Throwable t) {
            // assumeTrue(false) aborts the test as skipped rather than failed.
            assumeTrue(false, "no global input hook here: " + t);
        }
    }

    /** The condition, read on the event thread as the program reads what it checks. */
    public static BooleanSupplier edt(BooleanSupplier condition) {
        // A one-element array carries the result out of the lambda, which can only capture
        // effectively final variables.
        boolean[] value = new boolean[1];
        return () -> {
            // Each call evaluates the condition afresh on the event thread.
            onEdt(() -> value[0] = condition.getAsBoolean());
            return value[0];
        };
    }

    public static void onEdt(Runnable r) {
        try {
            // Runs inline when already on the event thread, where invokeAndWait would throw an
            // Error.
            if (SwingUtilities.isEventDispatchThread()) r.run();
            else SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            // Failures, including exceptions thrown by r itself, surface as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
