/*
 * Shows one balloon at a time beside a component or a screen point, and chains each hint to its
 * next one. showHint builds and places the balloon, and its button marks the hint's prefsKey as
 * seen before calling showHint again with the next hint. When a newer hint replaces an open
 * balloon, the covered hint goes on a stack and is shown again once a chain runs out. All state is
 * static, so every caller shares the one balloon.
 */
package com.bellaza.atcapture.main.manager.hint;

import com.bellaza.atcapture.main.manager.hint.dao.Hint;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.views.ui.Ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * One-time hint balloons. A hint shows once per user: its prefsKey is marked in {@link #prefs}
 * when it is dismissed, and its nextHint follows. The position says on which side of the owner
 * (or of the custom point) the balloon sits: SwingConstants TOP, LEFT, BOTTOM or RIGHT.
 */
public class HintManager {

	/** Where shown hints are marked, under their prefsKey. */
	public static final Preferences prefs = Pref.prefs;

	/**
	 * The open balloon, or null; a new hint disposes it before opening its own.
	 */
	private static JWindow showing;
	/** The hint in the balloon, and the hints a newer one covered: still due, they follow it. */
	private static Hint showingHint;
	/**
	 * Covered hints, last covered on top; one is popped each time a chain ends with a null next
	 * hint.
	 */
	private static final Deque<Hint> due = new ArrayDeque<>();

	/** Shows the hint unless it was shown before, in which case its next hint is tried. */
	public static void showHint(Hint hint) {
		// A chain's end is where covered hints come back: each is shown again, or skipped if it
		// has been seen since.
		if (hint == null) {
			if (!due.isEmpty()) showHint(due.pop());
			return;
		}
		// A hint without prefsKey is never recorded, so it shows every time it is asked for.
		if (hint.getPrefsKey() != null && prefs.getBoolean(hint.getPrefsKey(), false)) {
			showHint(hint.getNextHint());
			return;
		}
		// The listener runs first so the position it returns decides the placement below.
		if (hint.getOnShowListener() != null) hint.setPosition(hint.getOnShowListener().onBeforeShow());
		Point anchor;
		Dimension ownerSize;
		if (hint.getOwner() != null) {
			// An owner that isn't on screen gives no location, so nothing is shown and the chain
			// stops here.
			if (!hint.getOwner().isShowing()) return;
			anchor = hint.getOwner().getLocationOnScreen();
			ownerSize = hint.getOwner().getSize();
		} else if (hint.getCustomLocation() != null) {
			anchor = hint.getCustomLocation();
			// A zero size makes the centring and side offsets below measure from the point itself.
			ownerSize = new Dimension();
		} else {
			return;
		}
		if (showing != null) {
			showing.dispose();
			// Only reached when the new hint will really show, so a hint that returned early never
			// covers one.
			due.push(showingHint);
		}

		JWindow balloon = new JWindow();
		balloon.setAlwaysOnTop(true);
		JPanel body = new JPanel(new BorderLayout(0, 8));
		body.setBackground(Theme.surface());
		body.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.accent(), 1), Ui.pad(10, 14, 10, 14)));
		if (hint.getHeading() != null) body.add(Ui.heading(hint.getHeading(), 14), BorderLayout.NORTH);
		body.add(new JLabel(Ui.html(hint.getMessage(), 240)), BorderLayout.CENTER);
		JButton ok = Ui.primary(hint.getNextHint() != null ? "Next" : "Got it");
		ok.addActionListener(e -> {
			if (hint.getPrefsKey() != null) prefs.putBoolean(hint.getPrefsKey(), true);
			balloon.dispose();
			// A newer balloon may already have replaced this one; then showing must keep pointing
			// at the newer one.
			if (showing == balloon) showing = null;
			showHint(hint.getNextHint());
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttons.setOpaque(false);
		buttons.add(ok);
		body.add(buttons, BorderLayout.SOUTH);
		balloon.setContentPane(body);
		balloon.pack();

		Dimension size = balloon.getSize();
		int gap = 8;
		// Both axes start centred on the owner, and the switch then moves one of them to the
		// chosen side. Example: owner at (100,200) sized 80x30 with a 200x60 balloon and TOP gives
		// x = 100 + (80-200)/2 = 40 and y = 200 - 60 - 8 = 132.
		int x = anchor.x + (ownerSize.width - size.width) / 2;
		int y = anchor.y + (ownerSize.height - size.height) / 2;
		switch (hint.getPosition()) {
			case SwingConstants.TOP -> y = anchor.y - size.height - gap;
			case SwingConstants.LEFT -> x = anchor.x - size.width - gap;
			case SwingConstants.RIGHT -> x = anchor.x + ownerSize.width + gap;
			// Any value other than TOP, LEFT or RIGHT places the balloon below.
			default -> y = anchor.y + ownerSize.height + gap;
		}
		// The screen is chosen from the owner's centre, so on several monitors the balloon stays
		// on its owner's screen.
		Rectangle screen = screenAt(new Point(anchor.x + ownerSize.width / 2, anchor.y + ownerSize.height / 2));
		// Clamping keeps the balloon whole on that screen, the top-left corner winning when the
		// balloon is larger than the screen.
		x = Math.max(screen.x, Math.min(x, screen.x + screen.width - size.width));
		y = Math.max(screen.y, Math.min(y, screen.y + screen.height - size.height));
		balloon.setLocation(x, y);
		balloon.setVisible(true);
		showing = balloon;
		showingHint = hint;
	}

	/** The bounds of the screen that holds the point, or the primary screen if none does. */
	private static Rectangle screenAt(Point p) {
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			Rectangle bounds = device.getDefaultConfiguration().getBounds();
			if (bounds.contains(p)) return bounds;
		}
		return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
	}
}
