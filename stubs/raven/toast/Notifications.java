/*
 * Stand-in for the toast library's Notifications (no registry serves it): shows a short-lived,
 * undecorated toast window with the message at the chosen place on the screen, then hides it.
 */
package raven.toast;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Each show call opens its own borderless, always-on-top window. The window is placed against the
 * screen's usable area and closed after 3.5 seconds. The library instead draws its toasts over the
 * frame handed to setJFrame. In a headless environment this stub shows nothing.
 */
public class Notifications {

    public enum Type { SUCCESS, INFO, WARNING, ERROR }

    public enum Location { TOP_LEFT, TOP_CENTER, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT }

    private static final int MARGIN = 16;
    private static final int SHOWN_MS = 3500;
    private static Notifications instance;

    public static synchronized Notifications getInstance() {
        if (instance == null) instance = new Notifications();
        return instance;
    }

    public void show(Type type, Location location, String message) {
        if (GraphicsEnvironment.isHeadless()) return;
        SwingUtilities.invokeLater(() -> {
            JWindow window = new JWindow();
            window.setAlwaysOnTop(true);
            window.setFocusableWindowState(false);
            JLabel label = new JLabel("<html>" + message + "</html>");
            Color accent = switch (type) {
                case SUCCESS -> new Color(0x2E7D32);
                case INFO -> new Color(0x1565C0);
                case WARNING -> new Color(0xEF6C00);
                case ERROR -> new Color(0xC62828);
            };
            label.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 4, 0, 0, accent),
                    BorderFactory.createEmptyBorder(10, 12, 10, 14)));
            window.getContentPane().setBackground(UIManager.getColor("Panel.background"));
            window.getContentPane().add(label, BorderLayout.CENTER);
            window.pack();
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            int w = window.getWidth(), h = window.getHeight();
            String name = location.name();
            int x = name.endsWith("LEFT") ? screen.x + MARGIN
                    : name.endsWith("RIGHT") ? screen.x + screen.width - w - MARGIN
                    : screen.x + (screen.width - w) / 2;
            int y = name.startsWith("TOP") ? screen.y + MARGIN : screen.y + screen.height - h - MARGIN;
            window.setLocation(x, y);
            window.setVisible(true);
            Timer timer = new Timer(SHOWN_MS, e -> window.dispose());
            timer.setRepeats(false);
            timer.start();
        });
    }
}
