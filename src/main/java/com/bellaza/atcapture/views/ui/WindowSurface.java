/*
 * Content pane for an undecorated, transparent window. It stays non-opaque and paints its own
 * rounded fill and outline in paintComponent, while a one-pixel empty border keeps the children
 * off that outline. draggable() hands the surface and the window to WindowDragger and returns the
 * surface for chaining.
 */
package com.bellaza.atcapture.views.ui;

import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.WindowDragger;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The rounded, themed content pane of an undecorated (transparent) window.
 */
public class WindowSurface extends JPanel {
	private static final long serialVersionUID = 1L;

	public WindowSurface(LayoutManager layout) {
		super(layout);
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
	}

	/** Lets the user move {@code window} by dragging the surface; returns this surface. */
	public WindowSurface draggable(Window window) {
		WindowDragger.attach(this, window, null);
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// drawRoundRect takes the arc's diameter, so twice RADIUS_LG gives corners of that radius.
		int arc = Theme.RADIUS_LG * 2;
		g2.setColor(Theme.surface());
		// Width and height less 1 keep the outline drawn next inside the component.
		g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
		g2.setColor(Theme.line());
		g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
		g2.dispose();
	}
}
