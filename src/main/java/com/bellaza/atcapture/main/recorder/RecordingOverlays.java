package com.bellaza.atcapture.main.recorder;

import com.bellaza.atcapture.main.recorder.recorder.ScreenRecorderApp;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;
import com.github.kwhat.jnativehook.mouse.NativeMouseEvent;
import com.github.kwhat.jnativehook.mouse.NativeMouseListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Live, recording-only presentation overlays — a click-ripple flash on every click and a
 * keyboard-shortcut pill at the bottom of the recorded region.
 *
 * <p>They are small, non-focusable, always-on-top popup windows, driven by JNativeHook global
 * listeners; a failure to register a listener is logged, never thrown.
 */
public final class RecordingOverlays implements NativeMouseListener, NativeKeyListener {

    /**
     * Logical px, the same space as the points produced by logical(), so click positions and this
     * region can be mixed.
     */
    private final Rectangle region;     // logical px
    private final boolean clicks, keys;

    private JWindow keyWindow;
    private KeyPill keyPill;
    private Timer keyHide;

    /**
     * At most one instance listens at a time. start() and stop() are synchronized on the class to
     * keep it that way.
     */
    private static RecordingOverlays active;

    /** Radius of the transparent hole in the click ring (so only the ring draws). */
    static final int HOLE = 16;

    /** What to show while recording. */
    public static final String CLICKS_PREF = "_at_rec_show_clicks";   // default ON
    public static final String KEYS_PREF   = "_at_rec_show_keys";     // default OFF

    private RecordingOverlays(Rectangle region, boolean clicks, boolean keys) {
        this.region = region;
        this.clicks = clicks;
        this.keys = keys;
    }

    public static boolean showClicks() { return Pref.prefs.getBoolean(CLICKS_PREF, true); }
    public static boolean showKeys()   { return Pref.prefs.getBoolean(KEYS_PREF, false); }

    /** Start listening; the key listener is only added when keys are shown. Call when recording begins. */
    public static synchronized void start(Rectangle region) {
        // Unregisters any previous instance first, so a second start() never leaves two sets of
        // listeners attached.
        stop();
        boolean c = showClicks(), k = showKeys();
        active = new RecordingOverlays(region, c, k);
        try {
            GlobalScreen.addNativeMouseListener(active);
            // The prefs are read once here. Changing them mid-recording has no effect until the
            // next start().
            if (k) GlobalScreen.addNativeKeyListener(active);
        } catch (Throwable t) {
            // Never break recording over an overlay.
            SweetAlert.log(new Exception(t));
        }
    }

    /** Stop listening and dispose the pill. Call when recording ends. */
    public static synchronized void stop() {
        if (active == null) return;
        try {
            GlobalScreen.removeNativeMouseListener(active);
            // Removing the key listener is attempted even when it was never added; any failure is
            // ignored.
            GlobalScreen.removeNativeKeyListener(active);
        } catch (Throwable ignore) {}
        RecordingOverlays a = active;
        active = null;
        // active is captured before being nulled. The pill window is created on the EDT, so it is
        // disposed there too.
        SwingUtilities.invokeLater(() -> { if (a.keyWindow != null) a.keyWindow.dispose(); });
    }

    /** Native screen px → logical px. */
    private static Point logical(int px, int py) {
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration();
        // Uses the default screen's scale only. Example: native x 3000 at 150 % scaling → 3000 /
        // 1.5 = 2000 logical.
        double sx = gc.getDefaultTransform().getScaleX();
        double sy = gc.getDefaultTransform().getScaleY();
        return new Point((int) Math.round(px / sx), (int) Math.round(py / sy));
    }

    @Override
    public void nativeMousePressed(NativeMouseEvent e) {
        Point p = logical(e.getX(), e.getY());
        // Clicks on a hidden control are dropped entirely: no log and no ripple.
        if (ControlsCapture.hiddenControlAt(p)) return;          // one of our own hidden controls — not content

        // Log every click outside the hidden controls, whether or not ripples are shown.
        ScreenRecorderApp.logClick(p);

        if (!clicks) return;

        Color col = e.getButton() == NativeMouseEvent.BUTTON2 ? new Color(0xFF7A1A)   // button 2: orange
                                                               : Theme.accent();
        // The native hook calls back off the EDT, so the window work is posted to it.
        SwingUtilities.invokeLater(() -> ripple(p, col));
    }

    @Override public void nativeMouseClicked(NativeMouseEvent e) {}   // ripple fires on press
    @Override public void nativeMouseReleased(NativeMouseEvent e) {}

    // ── Click ripple: a hollow ring that expands + fades; the centre stays clear so the cursor stays crisp

    private static void ripple(Point center, Color col) {
        final int size = 72;
        JWindow w = new JWindow();
        w.setType(Window.Type.POPUP);                  // skip the taskbar / no focus steal
        w.setFocusableWindowState(false);
        w.setAlwaysOnTop(true);
        w.setBackground(new Color(0, 0, 0, 0));         // fully transparent window bg
        w.getRootPane().setBackground(w.getBackground());   // not the look and feel's opaque one

        final float[] t = {0f};                         // 0 = start (small + opaque) → 1 = end (big + faded)
        JComponent ring = rippleRing(size, col, t);
        ring.setOpaque(false);
        w.setContentPane(ring);
        // A 72 px window centred on the click: its top-left corner is center − 36 on each axis.
        w.setBounds(center.x - size / 2, center.y - size / 2, size, size);
        w.setVisible(true);

        final long t0 = System.currentTimeMillis();
        Timer anim = new Timer(16, null);                // ~60fps
        anim.addActionListener(ev -> {
            // t climbs from 0 to 1 over 450 ms. Clamping makes the last frame exactly 1, which is
            // the only point where the timer stops and the window is disposed.
            t[0] = Math.min(1f, (System.currentTimeMillis() - t0) / 450f);   // ~450 ms
            ring.repaint();
            if (t[0] >= 1f) { anim.stop(); w.dispose(); }
        });
        anim.start();
    }

    static JComponent rippleRing(int size, Color col, float[] t) {
        JComponent c = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // r grows from 20 to 34, so the 68 px diameter still fits inside the 72 px window.
                // alpha fades from 220 to 0.
                float cx = size / 2f, r = 20 + t[0] * 14, alpha = 220 * (1f - t[0]);
                // Outer halo (low alpha) out to the ring's edge…
                Area ring = new Area(new Ellipse2D.Float(cx - r, cx - r, 2 * r, 2 * r));
                // …with the centre punched out so it's a ring, not a dot obscuring the cursor.
                ring.subtract(new Area(new Ellipse2D.Float(cx - HOLE - 1, cx - HOLE - 1,
                        2 * HOLE + 2, 2 * HOLE + 2)));
                // The halo uses a third of the stroke alpha, e.g. 73 when the stroke is at 220.
                g2.setColor(new Color(col.getRed(), col.getGreen(), col.getBlue(), Math.max(0, (int) (alpha / 3))));
                g2.fill(ring);
                // Crisp ring stroke.
                g2.setStroke(new BasicStroke(3f));
                g2.setColor(new Color(col.getRed(), col.getGreen(), col.getBlue(), Math.max(0, (int) alpha)));
                g2.draw(new Ellipse2D.Float(cx - r, cx - r, 2 * r, 2 * r));
                g2.dispose();
            }
        };
        c.setOpaque(false);
        return c;
    }

    // ── Keyboard pill: combos as they happen, auto-hiding

    @Override public void nativeKeyReleased(NativeKeyEvent e) {}
    @Override public void nativeKeyTyped(NativeKeyEvent e) {}

    // Modifier keys alone never produce a pill — wait for the key they're modifying.
    private static final Set<Integer> MODIFIERS = Set.of(
            NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_SHIFT, NativeKeyEvent.VC_ALT,
            NativeKeyEvent.VC_META);

    // Keys shown even without Ctrl/Alt/Win — command keys, never the typed alphabet.
    private static final Set<Integer> SPECIAL = Set.of(
            NativeKeyEvent.VC_ENTER, NativeKeyEvent.VC_ESCAPE, NativeKeyEvent.VC_TAB,
            NativeKeyEvent.VC_BACKSPACE, NativeKeyEvent.VC_DELETE,
            NativeKeyEvent.VC_UP, NativeKeyEvent.VC_DOWN, NativeKeyEvent.VC_LEFT, NativeKeyEvent.VC_RIGHT,
            NativeKeyEvent.VC_HOME, NativeKeyEvent.VC_END,
            NativeKeyEvent.VC_PAGE_UP, NativeKeyEvent.VC_PAGE_DOWN,
            // F1–F12
            NativeKeyEvent.VC_F1, NativeKeyEvent.VC_F2, NativeKeyEvent.VC_F3, NativeKeyEvent.VC_F4,
            NativeKeyEvent.VC_F5, NativeKeyEvent.VC_F6, NativeKeyEvent.VC_F7, NativeKeyEvent.VC_F8,
            NativeKeyEvent.VC_F9, NativeKeyEvent.VC_F10, NativeKeyEvent.VC_F11, NativeKeyEvent.VC_F12);

    /**
     * Pill label for a key event; null when the event should NOT be shown — modifier-only
     * presses, and any key that isn't a shortcut combo or special key (ordinary typing). The gate
     * is the ctrl/alt/meta requirement: a bare printable key never appears, bare or shifted.
     */
    static String describe(int vc, int mods) {
        if (MODIFIERS.contains(vc)) return null;
        boolean ctrl  = (mods & (NativeKeyEvent.CTRL_L_MASK  | NativeKeyEvent.CTRL_R_MASK))  != 0;
        boolean alt   = (mods & (NativeKeyEvent.ALT_L_MASK   | NativeKeyEvent.ALT_R_MASK))   != 0;
        boolean meta  = (mods & (NativeKeyEvent.META_L_MASK  | NativeKeyEvent.META_R_MASK))  != 0;
        boolean shift = (mods & (NativeKeyEvent.SHIFT_L_MASK | NativeKeyEvent.SHIFT_R_MASK)) != 0;
        // Shift alone does not qualify: Shift+A returns null, while Shift+Enter is shown because
        // Enter is special.
        if (!ctrl && !alt && !meta && !SPECIAL.contains(vc)) return null;   // plain typing — invisible
        // The modifier order is fixed (Ctrl, Win, Alt, Shift) whatever order they were pressed in,
        // giving e.g. "Ctrl + Shift + <key>".
        List<String> parts = new ArrayList<>();
        if (ctrl)  parts.add("Ctrl");
        if (meta)  parts.add("Win");
        if (alt)   parts.add("Alt");
        if (shift) parts.add("Shift");
        String name = NativeKeyEvent.getKeyText(vc);
        // Arrows become symbols only when getKeyText returns exactly these words; any other text
        // passes through unchanged.
        name = switch (name) { case "Up" -> "↑"; case "Down" -> "↓"; case "Left" -> "←"; case "Right" -> "→"; default -> name; };
        parts.add(name);
        return String.join(" + ", parts);
    }

    @Override public void nativeKeyPressed(NativeKeyEvent e) {
        if (!keys) return;
        String combo = describe(e.getKeyCode(), e.getModifiers());
        if (combo != null) SwingUtilities.invokeLater(() -> showKey(combo));
    }

    private void showKey(String text) {
        // Created lazily, once, and reused for every shortcut. It is only touched on the EDT.
        if (keyWindow == null) {
            keyWindow = new JWindow();
            keyWindow.setType(Window.Type.POPUP);
            keyWindow.setFocusableWindowState(false);
            keyWindow.setAlwaysOnTop(true);
            keyWindow.setBackground(new Color(0, 0, 0, 0));
            keyWindow.getRootPane().setBackground(keyWindow.getBackground());
            keyPill = new KeyPill();
            keyWindow.setContentPane(keyPill);
        }
        keyPill.setText(text);
        Dimension ps = keyPill.getPreferredSize();
        // Centred just above the bottom edge of the recorded region, with a small margin.
        int x = region.x + (region.width - ps.width) / 2;
        int y = region.y + region.height - ps.height - 36;
        keyWindow.setBounds(x, y, ps.width, ps.height);
        keyWindow.setVisible(true);
        // Each new shortcut restarts the 1.4 s countdown. The window is hidden, not disposed, so
        // it can be reused.
        if (keyHide != null) keyHide.stop();
        keyHide = new Timer(1400, ev -> keyWindow.setVisible(false));   // stays ~1.4 s after each shortcut
        keyHide.setRepeats(false);
        keyHide.start();
    }

    /** Rounded dark pill with big legible key text. */
    private static class KeyPill extends JLabel {
        KeyPill() {
            setFont(Theme.font(22f, Font.BOLD));
            setForeground(Color.WHITE);
            setHorizontalAlignment(SwingConstants.CENTER);
            setBorder(BorderFactory.createEmptyBorder(10, 22, 10, 22));
            setOpaque(false);
        }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(new Color(22, 22, 24, 0xD7));
            // An arc equal to the height gives fully rounded ends. The background is painted
            // before super so the text lands on top.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
            g2.dispose();
            super.paintComponent(g);
        }
    }
}
