/*
 * Paints a fixed-size round avatar. The constructor computes the initials once and pins the
 * component to a size-by-size square. paintComponent either clips a scaled picture to the circle,
 * or fills the circle with the accent tint and centres the initials on it. setImage can swap the
 * picture at any time and repaints.
 */
package com.bellaza.atcapture.views.ui;

import com.bellaza.atcapture.utilities.BaseUtil;
import com.bellaza.atcapture.utilities.Theme;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * A round profile picture; shows the name's initials until a picture is set.
 */
public class Avatar extends JComponent {
	private static final long serialVersionUID = 1L;
	private final String initials;
	private final int size;
	private BufferedImage image;

	public Avatar(String name, int size) {
		this.initials = BaseUtil.GetInitials(name);
		this.size = size;
		Dimension d = new Dimension(size, size);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Drawing happens on a copy of the Graphics, so the hints and the circular clip don't leak
		// into later painting; the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// The diameter is the smaller of size and the current bounds, and the circle is centred;
		// e.g. size 40 in a 60×40 area gives d 40 at x 10, y 0.
		int d = Math.min(size, Math.min(getWidth(), getHeight()));
		int x = (getWidth() - d) / 2, y = (getHeight() - d) / 2;
		Ellipse2D circle = new Ellipse2D.Float(x, y, d, d);
		if (image != null) {
			// Cover: the shorter side fills the circle and the longer one is cropped evenly.
			double scale = (double) d / Math.min(image.getWidth(), image.getHeight());
			// For a 200×100 picture and d 40, scale is 0.4, giving 80×40 drawn at x - 20, so 20
			// pixels are cropped from each side.
			int w = (int) Math.round(image.getWidth() * scale), h = (int) Math.round(image.getHeight() * scale);
			g2.clip(circle);
			g2.drawImage(image, x + (d - w) / 2, y + (d - h) / 2, w, h, null);
		} else {
			g2.setColor(Theme.accentSoft());
			g2.fill(circle);
			g2.setColor(Theme.accentInk());
			g2.setFont(Theme.font(d * 0.38f, java.awt.Font.BOLD));
			FontMetrics fm = g2.getFontMetrics();
			// The baseline is found by centring the font's full height in the circle and then
			// adding the ascent.
			g2.drawString(initials, x + (d - fm.stringWidth(initials)) / 2, y + (d - fm.getHeight()) / 2 + fm.getAscent());
		}
		g2.dispose();
	}
}
