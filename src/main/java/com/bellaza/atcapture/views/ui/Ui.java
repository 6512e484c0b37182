/*
 * Builds the dialogs' buttons, labels, borders and icons in one look. Every button factory starts
 * from button(), which sets the font and hand cursor, and then writes a FlatLaf STYLE string.
 * primary and danger set a whole style through face(), and append() then adds the shared margin;
 * compact() later finds that margin by matching its text and replaces it. Labels read their fonts
 * and colours from Theme when they are created. The RoundLine border and the check icon paint
 * themselves with antialiasing on a copy of the Graphics.
 */
package com.bellaza.atcapture.views.ui;

import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.Theme;
import com.formdev.flatlaf.FlatClientProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.border.AbstractBorder;
import javax.swing.border.EmptyBorder;

/**
 * Factories for the buttons, labels and borders shared by the dialogs, styled through FlatLaf client
 * properties so they follow the active theme.
 */
public final class Ui {
	private Ui() {}

	/** The margin of the regular buttons; callers rewrite this exact text in the style string. */
	private static final String MARGIN = "margin: 10,18,10,18";

	// Buttons ------------------------------------------------------------

	public static JButton primary(String text) {
		// face() replaces the whole style, so the margin has to be appended after it and not
		// before.
		JButton button = asPrimary(button(text));
		append(button, MARGIN);
		return button;
	}

	public static JButton secondary(String text) {
		JButton button = button(text);
		// Only the corner arc and the margin are set, so the button keeps the theme's default
		// face.
		button.putClientProperty(FlatClientProperties.STYLE, "arc: " + Theme.RADIUS_MD + "; " + MARGIN);
		return button;
	}

	public static JButton ghost(String text) {
		JButton button = button(text);
		// Borderless with a tighter margin than MARGIN; compact still finds and replaces this
		// margin.
		button.putClientProperty(FlatClientProperties.BUTTON_TYPE, FlatClientProperties.BUTTON_TYPE_BORDERLESS);
		button.putClientProperty(FlatClientProperties.STYLE, "arc: " + Theme.RADIUS_MD + "; margin: 6,10,6,10");
		return button;
	}

	public static JButton danger(String text) {
		JButton button = asDanger(button(text));
		append(button, MARGIN);
		return button;
	}

	/** Shrinks the margin of a button made by one of the factories, for toolbars and dense rows. */
	public static JButton compact(JButton button) {
		Object style = button.getClientProperty(FlatClientProperties.STYLE);
		// A style that is absent or not a String counts as empty, so the result is the margin
		// alone.
		String s = style instanceof String ? ((String) style).replaceAll("margin: [0-9,]+", "") : "";
		// Trace: "arc: R; margin: 10,18,10,18" loses its margin to become "arc: R; ", trailing
		// separators are trimmed to "arc: R", and "; margin: 6,12,6,12" is added.
		button.putClientProperty(FlatClientProperties.STYLE, (s.isBlank() ? "" : s.replaceAll("[; ]+$", "") + "; ") + "margin: 6,12,6,12");
		return button;
	}

	/** Gives a button the filled accent face of the main action. */
	public static <T extends JButton> T asPrimary(T button) {
		return face(button, Theme.accent());
	}

	/** Gives a button the filled face of a destructive action. */
	public static <T extends JButton> T asDanger(T button) {
		return face(button, Theme.negative());
	}

	/** A borderless close (×) button that runs {@code action}; {@code name} is its tooltip and accessible name. */
	public static JButton closeButton(String name, Runnable action) {
		// The close glyph is drawn from an SVG at 15×15 pixels.
		JButton button = new JButton(new SvgIcon("Assets/Icons/close.svg", 15, 15));
		button.putClientProperty(FlatClientProperties.BUTTON_TYPE, FlatClientProperties.BUTTON_TYPE_BORDERLESS);
		// An arc of 999 makes the hover background fully round whatever the button's size.
		button.putClientProperty(FlatClientProperties.STYLE, "arc: 999; margin: 6,6,6,6");
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Not focusable, so clicking it never takes keyboard focus away from a field.
		button.setFocusable(false);
		button.setToolTipText(name);
		button.getAccessibleContext().setAccessibleName(name);
		button.addActionListener(e -> action.run());
		return button;
	}

	private static JButton button(String text) {
		JButton button = new JButton(text);
		button.setFont(Theme.font(13.5f));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		return button;
	}

	private static <T extends JButton> T face(T button, Color background) {
		// Text is always white and the border and focus widths are 0, so the face is a flat fill;
		// hover uses the same colour after Color.darker().
		button.putClientProperty(FlatClientProperties.STYLE, "arc: " + Theme.RADIUS_MD + "; borderWidth: 0; focusWidth: 0; background: "
				+ Theme.hex(background) + "; foreground: #ffffff; hoverBackground: " + Theme.hex(background.darker()));
		// Bold is derived from the current font, so the 13.5 size set by button() is kept.
		button.setFont(button.getFont().deriveFont(Font.BOLD));
		return button;
	}

	private static void append(JButton button, String style) {
		// This is string concatenation onto the current style, where an absent style would give
		// the text "null", so it is called only after face() has set a style.
		button.putClientProperty(FlatClientProperties.STYLE, button.getClientProperty(FlatClientProperties.STYLE) + "; " + style);
	}

	// Labels -------------------------------------------------------------

	public static JLabel heading(String text, float size) {
		JLabel label = new JLabel(text);
		label.setFont(Theme.heading(size));
		label.setForeground(Theme.fg());
		return label;
	}

	public static JLabel heading(String text, int size) {
		return heading(text, (float) size);
	}

	/** The large title at the top of a form. */
	public static JLabel title(String text) {
		return heading(text, 22f);
	}

	public static JLabel caption(String text) {
		JLabel label = new JLabel(text);
		label.setFont(Theme.font(12.5f));
		label.setForeground(Theme.fg2());
		return label;
	}

	/** Body text wrapped at {@code width} pixels. */
	public static JLabel body(String text, int width) {
		// Wrapping comes from html(), which gives the label a fixed-width div.
		JLabel label = new JLabel(html(text, width));
		label.setFont(Theme.font(13.5f));
		label.setForeground(Theme.fg2());
		return label;
	}

	/** A small rounded tag. */
	public static JLabel pill(String text, Color foreground, Color background) {
		JLabel label = new JLabel(text) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				// The pill's background is painted first on a copy of the Graphics;
				// super.paintComponent then draws the text over it on the original.
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(background);
				// An arc equal to the height gives semicircular ends whatever the length of the
				// text.
				g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
				g2.dispose();
				super.paintComponent(g);
			}
		};
		label.setFont(Theme.font(11.5f, Font.BOLD));
		label.setForeground(foreground);
		// The side padding keeps the text clear of the rounded ends.
		label.setBorder(pad(2, 9, 2, 9));
		return label;
	}

	/** Accent text that runs {@code action} when clicked. */
	public static JLabel link(String text, Runnable action) {
		JLabel label = new JLabel(text);
		label.setFont(Theme.font(13f));
		label.setForeground(Theme.accent());
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The action runs from mouseClicked, which AWT fires after a press and release at the same
		// point.
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				action.run();
			}
		});
		return label;
	}

	/** Html label text that wraps at {@code width} pixels. */
	public static String html(String text, int width) {
		// The text goes in as it is, so any html in it is rendered as markup.
		return "<html><div width='" + width + "'>" + text + "</div></html>";
	}

	// Borders and marks --------------------------------------------------

	public static EmptyBorder pad(int top, int left, int bottom, int right) {
		return new EmptyBorder(top, left, bottom, right);
	}

	/** A thin horizontal line. */
	public static JComponent rule() {
		JSeparator rule = new JSeparator();
		rule.setForeground(Theme.line());
		return rule;
	}

	/** A check mark of the given colour in a {@code size} square. */
	public static Icon check(Color color, int size) {
		return new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// Translating to (x, y) lets the path below use coordinates inside the icon's own
				// square.
				g2.translate(x, y);
				g2.setColor(color);
				// The stroke grows with the size but is never under 1.5; e.g. size 18 gives 2.
				g2.setStroke(new BasicStroke(Math.max(1.5f, size / 9f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				Path2D mark = new Path2D.Float();
				// The tick runs from (0.2, 0.52) down to (0.42, 0.72) and up to (0.8, 0.3) of the
				// square; at size 20 that is (4, 10.4), (8.4, 14.4) and (16, 6).
				mark.moveTo(size * 0.2, size * 0.52);
				mark.lineTo(size * 0.42, size * 0.72);
				mark.lineTo(size * 0.8, size * 0.3);
				g2.draw(mark);
				g2.dispose();
			}

			@Override
			public int getIconWidth() {
				return size;
			}

			@Override
			public int getIconHeight() {
				return size;
			}
		};
	}

	/** A one-pixel rounded outline in the theme's line colour. */
	public static class RoundLine extends AbstractBorder {
		private static final long serialVersionUID = 1L;
		private final int radius;

		public RoundLine(int radius) {
			this.radius = radius;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(Theme.lineStrong());
			// Width and height less 1 keep the stroke's right and bottom pixels inside the
			// border's area.
			g2.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
			g2.dispose();
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			// One-pixel insets match the one-pixel line, so the content is laid out inside the
			// outline and doesn't cover it.
			insets.set(1, 1, 1, 1);
			return insets;
		}
	}
}
