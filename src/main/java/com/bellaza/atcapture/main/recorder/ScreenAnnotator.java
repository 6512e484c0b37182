/*
 * Keeps at most one annotator, which lays a transparent, always-on-top frame over a screen
 * rectangle so the user can draw pen, highlighter, arrow, box and text marks on it with the mouse,
 * next to a small tool window. toggle and close post their work to the Swing event thread, so
 * every method here runs on it. Mouse handlers build the current Mark and add it to the live list,
 * and changed() merges damage rectangles into one repaint through a 16 ms single-shot timer. On
 * release, finish either stamps the mark for fading, which a 50 ms timer drives until the mark is
 * removed, or bakes it into a shared bitmap that paintComponent draws beneath the live marks. The
 * Fade button moves marks between these two stores.
 */
package com.bellaza.atcapture.main.recorder;

import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.views.ui.Ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Draws marks (pen, highlighter, arrow, box, text) on a transparent layer
 * over a screen region, with a floating tool strip next to it.
 *
 * <p>Marks can fade away by themselves after a moment; whether they fade is
 * remembered in preferences.
 */
public final class ScreenAnnotator {

	/** The live annotator, or null. */
	private static ScreenAnnotator active;

	/** One drawn item. */
	private static final class Mark {
		/**
		 * Selects the branch in paintMark and the padding in width(); the values used are "pen",
		 * "highlight", "arrow", "box" and "text".
		 */
		String tool;
		Color color;
		/** The stroke for pen/highlighter, two endpoints for arrow/box, the baseline for text. */
		final List<Point> pts = new ArrayList<>();
		/** Path of a freehand stroke, built up while dragging. */
		Path2D path;
		String text;
		/** When the mark was finished, for the fade; 0 while it is not fading. */
		long doneAt = 0;
		/** cached bounds for repaint damage */
		Rectangle bounds;

		/**
		 * Half of this width plus 3 px pads the damage rectangle in area() and mouseDragged. Text
		 * returns 0 because commitText sets its bounds from font metrics.
		 */
		float width() {
			return switch (tool) {
			case "highlight" -> 20;
			case "arrow" -> 30;
			case "text" -> 0;
			default -> 6;
			};
		}

		/**
		 * Returns an empty rectangle before the first point. Otherwise it returns a copy of bounds
		 * grown on every side, so repaints cover the stroke's thickness beyond the point hull.
		 * Example: pen width 6 gives ceil(3)+3 = 6 px of padding, and highlighter width 20 gives
		 * 10+3 = 13 px.
		 */
		Rectangle area() {
			if (bounds == null) return new Rectangle();
			int pad = (int) Math.ceil(width() / 2f) + 3;
			Rectangle r = new Rectangle(bounds);
			r.grow(pad, pad);
			return r;
		}

		/**
		 * Grows bounds to enclose each point added here. Arrow, box and text code also assigns
		 * bounds directly.
		 */
		void add(Point p) {
			pts.add(p);
			if (bounds == null) bounds = new Rectangle(p);
			else bounds.add(p);
		}
	}

	/** Colour swatches offered in the tool strip. */
	private static final Color[] COLORS = {
		new Color(0xFF3B30), new Color(0xFFD60A), new Color(0x34C759),
		new Color(0x2F62F2), new Color(0xFFFFFF), new Color(0x111114) };

	/**
	 * A finished mark stays opaque for FADE_AFTER ms, then its alpha falls linearly to zero over
	 * FADE_FOR ms, after which fadeTick drops it: 1850 ms in all.
	 */
	private static final long FADE_AFTER = 1500;
	private static final long FADE_FOR = 350;
	/**
	 * Preferences key for the fade toggle. It is read once, when the annotator is built, and
	 * written by the Fade button.
	 */
	private static final String FADE_PREF = "_at_annot_fade";
	/** minimum drag distance (px) before a new point is accepted */
	private static final int MIN_STEP = 2;

	/**
	 * Copied so later changes to the caller's rectangle do not move the strip placement.
	 */
	private final Rectangle region;
	private final JFrame layer;
	private final JWindow strip;
	/**
	 * Marks painted one by one on every frame, in list order, so later marks lie on top. With
	 * fading on, fadeTick removes expired ones; with it off, bake moves finished ones to baked.
	 */
	private final List<Mark> marks = new ArrayList<>();
	/**
	 * The mark under the mouse between press and release, or null. It is also in marks, and the
	 * Fade button skips it.
	 */
	private Mark current;
	/** true while drawing is on */
	private boolean drawing = false;
	private boolean fade = Pref.prefs.getBoolean(FADE_PREF, true);
	private String tool = "pen";
	/**
	 * Colour given to marks and notes started from now on.
	 */
	private Color color = COLORS[0];
	private final Timer fadeTimer;
	/**
	 * Inline editor for a note. It is non-null only between startText and either commitText or
	 * Esc.
	 */
	private JTextField textField;

	/**
	 * Run after every drawing switch, on or off, and after close. It may be null.
	 */
	private final Runnable onModeChange;

	private ScreenAnnotator(Rectangle region, Runnable onModeChange) {
		this.region = new Rectangle(region);
		this.onModeChange = onModeChange;

		// A transparent background plus a non-opaque surface that clears itself to alpha 0 lets
		// the screen show through everywhere no mark is drawn.
		layer = new JFrame();
		layer.setUndecorated(true);
		layer.setType(Window.Type.UTILITY);
		layer.setAlwaysOnTop(true);
		layer.setBackground(new Color(0, 0, 0, 0));
		layer.getRootPane().setBackground(layer.getBackground());
		layer.setFocusableWindowState(false); // takes focus only while drawing or typing a note
		Surface surface = new Surface();
		layer.setContentPane(surface);
		layer.setBounds(region);

		// The strip is owned by the layer and packed to its preferred size. It is shown only while
		// drawing is on.
		strip = new JWindow(layer);
		strip.setAlwaysOnTop(true);
		strip.setContentPane(toolStrip());
		strip.pack();

		// Paired with the unregister call in close.
		ControlsCapture.register(layer);

		// Created stopped; finish and the Fade button start it.
		fadeTimer = new Timer(50, e -> fadeTick());
		// Single-shot: it takes whatever damage changed() has gathered and repaints only that
		// area, so a burst of drag events within 16 ms costs one repaint.
		repaintTimer = new Timer(16, e -> {
			Rectangle d = pendingDamage;
			pendingDamage = null;
			if (d != null) ((JComponent) layer.getContentPane()).repaint(d);
		});
		repaintTimer.setRepeats(false);
		// Visible at once, but input is ignored until toggle calls setDrawing(true).
		layer.setVisible(true);
	}

	public static boolean isDrawing() {
		// False when no annotator exists.
		return active != null && active.drawing;
	}

	/** Creates the annotator on first use and switches drawing on or off. */
	public static void toggle(Rectangle region, Runnable onModeChange) {
		// Only the first call uses region and onModeChange, to build the annotator; later calls
		// ignore both and just flip drawing. The first toggle therefore always turns drawing on.
		SwingUtilities.invokeLater(() -> {
			if (active == null) active = new ScreenAnnotator(region, onModeChange);
			active.setDrawing(!active.drawing);
		});
	}

	/** Tears the layer down and notifies the mode listener. */
	public static void close() {
		// Does nothing when no annotator exists. active is cleared before the callback runs, so
		// isDrawing() already reports false inside it and the next toggle builds a fresh
		// annotator.
		SwingUtilities.invokeLater(() -> {
			if (active == null) return;
			active.fadeTimer.stop();
			active.repaintTimer.stop();
			active.bakedImage = null;
			ControlsCapture.unregister(active.layer);
			active.layer.dispose();
			active.strip.dispose();
			Runnable cb = active.onModeChange;
			active = null;
			if (cb != null) cb.run();
		});
	}

	// --- mode -------------------------------------------------------------------------------

	private void setDrawing(boolean on) {
		// Saves any open note as a mark before focus and cursor change.
		commitText();
		drawing = on;
		// The layer can take focus only while drawing, so it stays out of the keyboard's way
		// otherwise. typing() widens this while a note is open.
		layer.setFocusableWindowState(on);
		// A null cursor falls back to the parent's cursor.
		layer.getContentPane().setCursor(on
				? Cursor.getPredefinedCursor("text".equals(tool) ? Cursor.TEXT_CURSOR : Cursor.CROSSHAIR_CURSOR)
				: null);
		layer.repaint();
		if (on) {
			// The strip is placed again on every switch-on, so it follows the current screen
			// bounds.
			placeStrip();
			strip.setVisible(true);
			layer.toFront();
			strip.toFront();
		} else {
			strip.setVisible(false);
		}
		// Notified for both directions of the switch.
		if (onModeChange != null) onModeChange.run();
	}

	/** A tab above the region, or just inside it when there is no room. */
	private void placeStrip() {
		Dimension s = strip.getPreferredSize();
		GraphicsConfiguration gc = layer.getGraphicsConfiguration();
		// Falls back to the region itself when the layer has no graphics configuration.
		Rectangle screen = region.getBounds();
		if (gc != null) screen = gc.getBounds();

		// Centred over the region. Example: region x=100, width=800 and strip width 600 give x =
		// 100 + 100 = 200; the result is then kept at or right of the screen's left edge.
		int x = region.x + (region.width - s.width) / 2;
		int y = region.y - s.height - 8;
		// Example: region.y=0 with a 40 px strip gives y=-48, above the screen top of 0, so the
		// strip moves to y=8, inside the region.
		if (y < screen.y) y = region.y + 8; // no room above: tuck inside
		strip.setBounds(Math.max(screen.x, x), y, s.width, s.height);
	}

	// --- panel ------------------------------------------------------------------------------

	private JComponent toolStrip() {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		p.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Theme.lineStrong()),
				BorderFactory.createEmptyBorder(6, 8, 6, 8)));

		ButtonGroup tools = new ButtonGroup();
		// Each entry is a tool id and the label used for the tooltip and accessible name.
		String[][] defs = {{"pen", "Pen"}, {"highlight", "Highlighter"},
			{"arrow", "Arrow"}, {"box", "Box"}, {"text", "Text"}};
		for (String[] d : defs) {
			// Starts selected only for the tool already chosen, "pen" at first.
			JToggleButton b = new JToggleButton(icon(d[0]), d[0].equals(tool));
			b.setToolTipText(d[1]);
			b.getAccessibleContext().setAccessibleName(d[1]);
			b.putClientProperty("JButton.buttonType", "toolBarButton");
			b.setFocusable(false);
			// Any open note is committed before the tool changes, so switching tools never
			// discards typed text.
			b.addActionListener(e -> {
				commitText();
				tool = d[0];
				layer.getContentPane().setCursor(Cursor.getPredefinedCursor(
						"text".equals(tool) ? Cursor.TEXT_CURSOR : Cursor.CROSSHAIR_CURSOR));
			});
			tools.add(b);
			p.add(b);
		}
		p.add(sep());

		// One group, so exactly one swatch is selected; the selected icon draws the thicker accent
		// ring.
		ButtonGroup colors = new ButtonGroup();
		for (Color c : COLORS) {
			JToggleButton b = new JToggleButton();
			b.setSelected(c.equals(color));
			b.setIcon(swatch(c, false));
			b.setSelectedIcon(swatch(c, true));
			b.putClientProperty("JButton.buttonType", "toolBarButton");
			b.setToolTipText("Colour");
			b.setFocusable(false);
			// Affects only marks started later; an open note keeps the foreground set in
			// startText.
			b.addActionListener(e -> color = c);
			colors.add(b);
			p.add(b);
		}
		p.add(sep());

		JToggleButton fadeButton = new JToggleButton("Fade", fade);
		fadeButton.setToolTipText("Marks disappear by themselves after a moment (on by default)");
		fadeButton.setFocusable(false);
		fadeButton.addActionListener(e -> {
			fade = fadeButton.isSelected();
			Pref.prefs.putBoolean(FADE_PREF, fade);
			long now = System.currentTimeMillis();
			if (fade) {
				// every finished mark, baked ones included, starts fading from now
				marks.addAll(0, baked);
				baked.clear();
				bakedImage = null;
				// The mark being dragged is skipped; finish stamps it on release.
				for (Mark m : marks) if (m.doneAt == 0 && m != current) m.doneAt = now;
				fadeTimer.start();
			} else {
				// Zeroing doneAt makes half-faded marks paint at full alpha again. Each finished
				// mark is then baked, iterating a copy because bake removes from marks. If the
				// surface has no size yet, bake leaves the mark live.
				for (Mark m : marks) m.doneAt = 0;
				fadeTimer.stop();
				// finished marks go into the baked bitmap
				for (Mark m : new ArrayList<>(marks)) if (m != current) bake(m);
			}
			layer.repaint();
		});

		JButton undo = new JButton("Undo");
		undo.setFocusable(false);
		undo.setToolTipText("Undo the last mark (Ctrl+Z)");
		undo.addActionListener(e -> undoLast());

		JButton clear = new JButton("Clear");
		clear.setFocusable(false);
		clear.setToolTipText("Remove every mark");
		// Empties both stores and drops the bitmap, so the next paint shows no finished marks.
		clear.addActionListener(e -> {
			marks.clear();
			baked.clear();
			bakedImage = null;
			layer.repaint();
		});

		JButton done = Ui.primary("Done");
		done.setFont(Theme.font(13f, Font.BOLD));
		// Appends a margin to whatever FlatLaf style string the button already carries.
		done.putClientProperty("FlatLaf.style",
				done.getClientProperty("FlatLaf.style") + "; margin: 4,12,4,12");
		done.setToolTipText("Stop drawing (F11 or Esc) — your marks stay until you clear them");
		done.setFocusable(false);
		// Only switches drawing off; the marks stay on screen.
		done.addActionListener(e -> setDrawing(false));

		p.add(fadeButton);
		p.add(undo);
		p.add(clear);
		p.add(done);
		return p;
	}

	private static JComponent sep() {
		JSeparator s = new JSeparator(SwingConstants.VERTICAL);
		// The fixed 8x24 size gives the separator a height under FlowLayout, which uses preferred
		// sizes.
		s.setPreferredSize(new Dimension(8, 24));
		return s;
	}

	/**
	 * A 16 px filled circle inside an 18 px ring, in a 20 px icon. The selected ring is the accent
	 * colour at 2.5 px; otherwise it is grey at 1 px.
	 */
	private static Icon swatch(Color c, boolean on) {
		return new Icon() {
			public void paintIcon(Component cmp, Graphics g, int x, int y) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(c);
				g2.fillOval(x + 2, y + 2, 16, 16);
				g2.setColor(on ? Theme.accent() : new Color(0x9A9AA2));
				g2.setStroke(new BasicStroke(on ? 2.5f : 1f));
				g2.drawOval(x + 1, y + 1, 18, 18);
				g2.dispose();
			}
			public int getIconWidth() { return 20; }
			public int getIconHeight() { return 20; }
		};
	}

	/**
	 * Glyphs are drawn in 20x20 local coordinates after the translate. Any id other than the four
	 * named ones gets the text "I".
	 */
	private static Icon icon(String tool) {
		return new Icon() {
			public void paintIcon(Component cmp, Graphics g, int x, int y) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.translate(x, y);
				g2.setColor(Theme.fg());
				g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				switch (tool) {
				case "pen" -> {
					Path2D path = new Path2D.Double();
					path.moveTo(3, 16);
					path.curveTo(6, 8, 10, 16, 13, 9);
					path.curveTo(14.5, 6, 16, 5, 17, 4);
					g2.draw(path);
				}
				case "highlight" -> {
					g2.setColor(new Color(0xFFD60A));
					g2.fillRoundRect(2, 11, 16, 5, 2, 2);
					g2.setColor(Theme.fg());
					g2.draw(new Line2D.Double(6, 8, 14, 3));
					g2.draw(new Line2D.Double(9, 10, 17, 5));
				}
				case "arrow" -> {
					g2.draw(new Line2D.Double(3, 17, 16, 4));
					g2.draw(new Line2D.Double(16, 4, 9.5, 5));
					g2.draw(new Line2D.Double(16, 4, 15, 10.5));
				}
				case "box" -> g2.draw(new RoundRectangle2D.Double(3, 5, 14, 11, 3, 3));
				default -> { // text: an "I"
					g2.draw(new Line2D.Double(4, 4, 16, 4));
					g2.draw(new Line2D.Double(10, 4, 10, 17));
				}
				}
				g2.dispose();
			}
			public int getIconWidth() { return 20; }
			public int getIconHeight() { return 20; }
		};
	}

	// --- text entry -------------------------------------------------------------------------

	private void startText(Point at) {
		// Only one note is open at a time: an earlier one is committed first.
		commitText();
		Surface surface = (Surface) layer.getContentPane();
		textField = new JTextField(18);
		textField.setFont(Theme.font(22f, Font.BOLD));
		// The note keeps the colour current at this moment; commitText reads it back from the
		// field.
		textField.setForeground(color);
		textField.setBackground(new Color(0x141418));
		textField.setCaretColor(Color.WHITE);
		textField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Theme.accent(), 2),
				BorderFactory.createEmptyBorder(2, 6, 2, 6)));
		Dimension ps = textField.getPreferredSize();
		// The field is centred vertically on the click, its top clamped at 0, and it is at least
		// 220 px wide. Example: a click at y=10 with a 40 px field gives y = max(0, 10-20) = 0.
		textField.setBounds(at.x, Math.max(0, at.y - ps.height / 2),
				Math.max(220, ps.width), ps.height);
		// The null layout keeps setBounds in effect for the field.
		surface.setLayout(null);
		surface.add(textField);

		textField.addActionListener(e -> commitText());
		// Enter fires the action listener and commits; Esc removes the field without creating a
		// mark.
		textField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					surface.remove(textField);
					textField = null;
					typing(false);
					surface.repaint();
				}
			}
		});
		// The layer is made focusable first. Focus is then asked of the window and the field, and
		// asked again after pending events if the field still lacks it.
		typing(true);
		layer.toFront();
		layer.requestFocus();
		textField.requestFocusInWindow();
		SwingUtilities.invokeLater(() -> {
			if (textField != null && !textField.isFocusOwner()) textField.requestFocus();
		});
		surface.revalidate();
		surface.repaint();
	}

	private void commitText() {
		// Returns at once when no note is open.
		if (textField == null) return;
		Surface surface = (Surface) layer.getContentPane();
		String text = textField.getText();
		// Empty or whitespace-only text creates no mark, but the field is still removed.
		if (text != null && !text.isBlank()) {
			Mark m = new Mark();
			m.tool = "text";
			m.color = textField.getForeground();
			m.text = text;
			// baseline of the text, near the bottom of the field
			m.add(new Point(textField.getX() + 6, textField.getY() + textField.getHeight() - 8));
			// Uses the 26 pt bold font and the same pill geometry as paintMark, not the 22 pt
			// field font, so the bounds match what is painted.
			FontMetrics fm = surface.getFontMetrics(Theme.font(26f, Font.BOLD));
			m.bounds = new Rectangle(m.pts.get(0).x - 8,
					m.pts.get(0).y - fm.getAscent() - 4,
					fm.stringWidth(text) + 16, fm.getHeight() + 6);
			marks.add(m);
			finish(m);
		}
		surface.remove(textField);
		textField = null;
		typing(false);
		surface.repaint();
	}

	/** The layer can take keyboard focus only while drawing is on or a note is being typed. */
	private void typing(boolean on) {
		// Drawing keeps the layer focusable after a note closes.
		layer.setFocusableWindowState(on || drawing);
	}

	// --- fading -----------------------------------------------------------------------------

	private void finish(Mark m) {
		// Fade on: stamp the finish time and make sure the timer runs. Fade off: move the mark
		// straight into the bitmap.
		if (fade) {
			m.doneAt = System.currentTimeMillis();
			if (!fadeTimer.isRunning()) fadeTimer.start();
		} else {
			bake(m);
		}
	}

	/**
	 * Move a finished mark out of the live list into the baked bitmap, so it
	 * no longer has to be drawn on its own.
	 */
	private void bake(Mark m) {
		Surface surface = (Surface) layer.getContentPane();
		if (bakedImage == null) {
			// With no size yet there is nothing to draw into, so the mark stays in marks
			// unchanged.
			if (surface.getWidth() <= 0 || surface.getHeight() <= 0) return;
			bakedImage = new BufferedImage(surface.getWidth(), surface.getHeight(),
					BufferedImage.TYPE_INT_ARGB_PRE);
			// A new bitmap is first refilled with every mark already baked, in order, before the
			// new one is added on top.
			for (Mark old : baked) surface.drawInto(bakedImage, old);
		}
		// Removing before adding keeps each mark in exactly one of the two lists.
		marks.remove(m);
		baked.add(m);
		surface.drawInto(bakedImage, m);
	}

	/**
	 * Undoes the newest live mark first and falls back to the newest baked one. Dropping the
	 * bitmap makes paintComponent rebuild it from the remaining baked marks. Only the removed
	 * mark's area is repainted.
	 */
	private void undoLast() {
		if (!marks.isEmpty()) {
			Mark m = marks.remove(marks.size() - 1);
			((JComponent) layer.getContentPane()).repaint(m.area());
		} else if (!baked.isEmpty()) {
			Mark m = baked.remove(baked.size() - 1);
			bakedImage = null;
			((JComponent) layer.getContentPane()).repaint(m.area());
		}
	}

	private void fadeTick() {
		// Stops itself once fading is switched off.
		if (!fade) { fadeTimer.stop(); return; }
		long now = System.currentTimeMillis();
		Rectangle damage = null;
		boolean anyAlive = false;
		// Iterates a copy because expired marks are removed inside the loop. Unstamped marks
		// (doneAt 0) are ignored.
		for (Mark m : new ArrayList<>(marks)) {
			if (m.doneAt == 0) continue;
			long age = now - m.doneAt;
			// Marks past FADE_AFTER add their area to the damage, so each tick repaints them at
			// lower alpha. Past 1850 ms they are removed, and that damage clears their last
			// pixels.
			if (age > FADE_AFTER) {
				damage = damage == null ? m.area() : damage.union(m.area());
				if (age > FADE_AFTER + FADE_FOR) marks.remove(m);
			} else {
				anyAlive = true;
			}
		}
		// The timer stops only on a tick with no damage and no stamped marks left, which is one
		// tick after the last removal.
		if (damage != null) ((JComponent) layer.getContentPane()).repaint(damage);
		else if (!anyAlive && marks.stream().noneMatch(m -> m.doneAt > 0)) fadeTimer.stop();
	}

	/**
	 * Union of the areas changed since the last repaint, or null when none.
	 */
	private Rectangle pendingDamage;
	private final Timer repaintTimer;
	/** Finished marks drawn once into a shared bitmap while fading is off. */
	private final List<Mark> baked = new ArrayList<>();
	/**
	 * Null means paintComponent must rebuild it from baked before drawing.
	 */
	private BufferedImage bakedImage;

	/** Collect damage and repaint it in one go when the repaint timer fires. */
	private void changed(Rectangle d) {
		// Copies d on the first call, so the caller's rectangle never becomes the stored one.
		pendingDamage = pendingDamage == null ? new Rectangle(d) : pendingDamage.union(d);
		// A running timer is not restarted, so the repaint comes 16 ms after the first change in a
		// burst and is not pushed back by later ones.
		if (!repaintTimer.isRunning()) repaintTimer.start();
	}

	// --- drawing surface --------------------------------------------------------------------

	private final class Surface extends JComponent {
		Surface() {
			setOpaque(false);
			// Set outright, so the focus policy takes the surface as the layer's focus owner and
			// the key bindings below fire.
			setFocusable(true);
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// Ignores input while drawing is off and any button but the left.
					if (!drawing || !SwingUtilities.isLeftMouseButton(e)) return;
					if ("text".equals(tool)) {
						startText(e.getPoint());
						return;
					}
					commitText();
					current = new Mark();
					current.tool = tool;
					current.color = color;
					Point p = e.getPoint();
					current.add(p);
					// Freehand tools extend a path as the mouse moves. Arrow and box add the press
					// point twice, so pts has exactly two entries and index 1 is the live
					// endpoint.
					if ("pen".equals(tool) || "highlight".equals(tool)) {
						current.path = new Path2D.Float();
						current.path.moveTo(e.getX(), e.getY());
					} else {
						current.add(p); // second endpoint, kept live while dragging
					}
					// Added at once so the mark paints while it is being dragged.
					marks.add(current);
					changed(current.area());
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					// current is null when the press was ignored or opened a note.
					if (current == null) return;
					Point p = e.getPoint();
					if (current.path != null) {
						Point last = current.pts.get(current.pts.size() - 1);
						// skip near-duplicates so a slow drag stays cheap
						if (Math.abs(p.x - last.x) < MIN_STEP && Math.abs(p.y - last.y) < MIN_STEP) return;
						// Example: last (10,10) and new (11,12) give dx=1 and dy=2. dy is not
						// below MIN_STEP, so the point is accepted.
						current.path.lineTo(p.x, p.y);
						current.add(p);
						// Damage covers only the new segment, padded by half the stroke width plus
						// 3 px.
						Rectangle d = new Rectangle(last); d.add(p);
						int pad = (int) Math.ceil(current.width() / 2f) + 3;
						d.grow(pad, pad);
						changed(d);
					} else {
						// The old area is taken before the update, so the union also repaints
						// where the previous endpoint was.
						Rectangle d = current.area();
						current.pts.set(1, p);
						// Bounds are rebuilt from both endpoints, not grown, so they can shrink as
						// the drag moves back.
						current.bounds = new Rectangle(current.pts.get(0));
						current.bounds.add(p);
						changed(d.union(current.area()));
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					if (current == null) return;
					Mark m = current;
					// current is cleared before finish, so the finished mark is no longer treated
					// as the one being dragged.
					current = null;
					changed(m.area());
					finish(m);
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);

			// Esc ends drawing unless a note is being typed; Ctrl+Z undoes the last mark
			getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "done");
			// Fires only while the surface has focus. It does nothing while a note is open; the
			// field's own Esc handler discards the note.
			getActionMap().put("done", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (textField == null) setDrawing(false);
				}
			});
			getInputMap(WHEN_FOCUSED).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undo");
			getActionMap().put("undo", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					undoLast();
				}
			});
		}

		/** Render one finished mark into a cached bitmap (no fading math). */
		void drawInto(BufferedImage img, Mark m) {
			// Paints at full opacity, with no fade alpha applied.
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			paintMark(g, m);
			g.dispose();
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			// The Clear composite wipes earlier pixels to transparent, since the layer and surface
			// are not opaque.
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.setComposite(AlphaComposite.SrcOver);
			if (drawing) {
				// a nearly invisible fill over the whole layer, plus an accent frame
				g2.setColor(new Color(0, 0, 0, 1));
				g2.fillRect(0, 0, getWidth(), getHeight());

				g2.setColor(Theme.withAlpha(Theme.accent(), 200));
				g2.setStroke(new BasicStroke(3f));
				// A 3 px frame inset from the edges, shown only while drawing.
				g2.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
			}

			// finished marks come from the baked bitmap, rebuilt when missing or resized
			if (!baked.isEmpty()) {
				// Rebuilt when missing or when the surface size changed. Math.max(1, ...) avoids a
				// zero-size BufferedImage, which its constructor rejects.
				if (bakedImage == null || bakedImage.getWidth() != getWidth() || bakedImage.getHeight() != getHeight()) {
					bakedImage = new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_INT_ARGB_PRE);
					for (Mark m : baked) drawInto(bakedImage, m);
				}
				g2.drawImage(bakedImage, 0, 0, null);
			}

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Rectangle clip = g2.getClipBounds();
			long now = System.currentTimeMillis();
			for (Mark m : new ArrayList<>(marks)) {
				// Skips marks outside the repaint clip; marks without bounds are always painted.
				if (clip != null && m.bounds != null && !clip.intersects(m.area())) continue;
				float alpha = 1f;
				if (m.doneAt > 0 && fade) {
					long age = now - m.doneAt;
					// Example: age 1675 ms gives 1 - 175/350 = 0.5 alpha, and age 1850 ms or more
					// gives 0.
					if (age > FADE_AFTER) alpha = Math.max(0, 1f - (age - FADE_AFTER) / (float) FADE_FOR);
				}
				// Fully faded marks wait for fadeTick to remove them.
				if (alpha <= 0) continue;
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				paintMark(g2, m);
			}
			g2.dispose();
		}

		private void paintMark(Graphics2D g2, Mark m) {
			List<Point> p = m.pts;
			switch (m.tool) {
			case "pen", "highlight" -> {
				// A press without a drag leaves one point, so it is painted as a dot: radius 10
				// for the highlighter, 3 for the pen.
				if (p.size() < 2) { // a click without a drag is a dot
					Point pt = p.get(0);
					int r = "highlight".equals(m.tool) ? 10 : 3;
					g2.setColor("highlight".equals(m.tool) ? Theme.withAlpha(m.color, 110) : m.color);
					g2.fillOval(pt.x - r, pt.y - r, r * 2, r * 2);
					return;
				}
				Path2D path = m.path;
				// Without a stored path, a polyline is rebuilt from the points.
				if (path == null) {
					path = new Path2D.Float();
					path.moveTo(p.get(0).x, p.get(0).y);
					for (int i = 1; i < p.size(); i++) path.lineTo(p.get(i).x, p.get(i).y);
				}
				if ("highlight".equals(m.tool)) {
					// Alpha 110 with a 20 px square-capped stroke lets content show through the
					// highlighter.
					g2.setColor(Theme.withAlpha(m.color, 110));
					g2.setStroke(new BasicStroke(20f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND));
				} else {
					g2.setColor(m.color);
					g2.setStroke(new BasicStroke(4.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				}
				g2.draw(path);
			}
			case "arrow" -> {
				Point a = p.get(0), b = p.get(1);
				double angle = Math.atan2(b.y - a.y, b.x - a.x);
				double len = a.distance(b);
				// Arrows shorter than 3 px are not drawn.
				if (len < 3) return;
				g2.setColor(m.color);
				g2.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				// The head is 45% of the length, capped at 26 px; e.g. length 40 gives 18. The
				// shaft stops 0.6 of the head short of the tip, 10.8 px here, so its round cap
				// stays inside the filled head.
				double head = Math.min(26, len * 0.45);
				g2.draw(new Line2D.Double(a.x, a.y,
						b.x - Math.cos(angle) * head * 0.6, b.y - Math.sin(angle) * head * 0.6));
				Path2D arrow = new Path2D.Double();
				arrow.moveTo(b.x, b.y);
				// The two barbs sit 0.45 rad either side of the reversed shaft direction, one head
				// length back from the tip.
				arrow.lineTo(b.x - Math.cos(angle - 0.45) * head, b.y - Math.sin(angle - 0.45) * head);
				arrow.lineTo(b.x - Math.cos(angle + 0.45) * head, b.y - Math.sin(angle + 0.45) * head);
				arrow.closePath();
				g2.fill(arrow);
			}
			case "box" -> {
				Point a = p.get(0), b = p.get(1);
				g2.setColor(m.color);
				g2.setStroke(new BasicStroke(4.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				// min and abs normalise the corners, so a box can be dragged in any direction.
				g2.draw(new RoundRectangle2D.Double(Math.min(a.x, b.x), Math.min(a.y, b.y),
						Math.abs(a.x - b.x), Math.abs(a.y - b.y), 12, 12));
			}
			case "text" -> {
				Point at = p.get(0);
				g2.setFont(Theme.font(26f, Font.BOLD));
				FontMetrics fm = g2.getFontMetrics();
				int w = fm.stringWidth(m.text);
				// a dark pill behind the text
				g2.setColor(new Color(0, 0, 0, 170));
				// The pill matches the bounds computed in commitText: 8 px left, 4 px above the
				// ascent, and 16 and 6 px wider and taller than the text.
				g2.fillRoundRect(at.x - 8, at.y - fm.getAscent() - 4, w + 16, fm.getHeight() + 6, 10, 10);
				g2.setColor(m.color);
				g2.drawString(m.text, at.x, at.y);
			}
			// Unknown tools draw nothing.
			default -> { }
			}
		}
	}
}
