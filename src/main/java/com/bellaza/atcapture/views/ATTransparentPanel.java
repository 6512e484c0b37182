/*
 * A non-opaque JPanel, so what lies behind it shows through; its optional margin is stored as an
 * empty border that pads the content.
 */
package com.bellaza.atcapture.views;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * @desc  A panel that paints no background of its own, with an optional empty margin around its content.
 */
public class ATTransparentPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public ATTransparentPanel() {
		setOpaque(false);
	}

	public ATTransparentPanel(Insets margin) {
		// The no-argument constructor runs first so that a panel built with a margin is non-opaque
		// too.
		this();
		setMargin(margin);
	}

	/**
	 * The margin is kept as an empty border; null clears it.
	 */
	public void setMargin(Insets margin) {
		setBorder(margin == null ? null : BorderFactory.createEmptyBorder(margin.top, margin.left, margin.bottom, margin.right));
	}
}
