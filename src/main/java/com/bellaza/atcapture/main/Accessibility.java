/*
 * A single static instance is created by startAccessibilityTool and removed by
 * stopAccessibilityTool, and permissionsChanged rebuilds it through both. The constructor reads
 * the saved edge, builds the buttons and their chained hints, then calls layoutBar. Every later
 * fold or drag calls layoutBar again to refill the content pane and place the window. The handle's
 * mouse listener shares the dragging, grab and left fields with layoutBar. The edge, the open
 * state and the vertical offset live in Pref.prefs, so the bar reopens where it was left.
 */
package com.bellaza.atcapture.main;

import com.bellaza.atcapture.main.manager.hint.HintManager;
import com.bellaza.atcapture.main.manager.hint.consts.HintConsts;
import com.bellaza.atcapture.main.manager.hint.dao.Hint;
import com.bellaza.atcapture.main.manager.notification.NotificationManager;
import com.bellaza.atcapture.main.manager.qrcode.QRCodeDialog;
import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Permission;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.views.ATAccessibilityToolPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import lombok.Getter;

/**
 * The floating tool bar docked at the left or right screen edge: a handle that is dragged up,
 * down or across (it snaps to the nearer edge) and clicked to fold the bar, and one button per
 * main feature. Features the plan lacks are greyed and open the plans. It needs the
 * allowAccessibilityTool permission.
 */
public class Accessibility extends JWindow {

	/**
	 * The one bar on screen, or null; start creates it only while this is null and stop disposes
	 * and clears it, so at most one exists.
	 */
	private static Accessibility accessibilityTool;

	/**
	 * Set by the first drag event after a press; mouseReleased reads it to tell a drag (dock and
	 * save the position) from a plain click (fold or unfold).
	 */
	@Getter private boolean dragging = false;
	/**
	 * True when docked at the left edge; read from preferences once, recomputed after each drag
	 * and used by layoutBar for the x position and by hintSide.
	 */
	@Getter private boolean left;
	private final JLabel dragger = new JLabel();
	private final List<JButton> buttons = new ArrayList<>();
	/**
	 * Head of the hint chain built in buildButtons; shown once, 1.5 s after the bar opens.
	 */
	private Hint firstHint;
	/**
	 * Press point in the handle's own coordinates; each drag event places the window at the
	 * pointer's screen position minus this offset.
	 */
	private Point grab;

	private Accessibility() {
		setAlwaysOnTop(true);
		setType(Type.UTILITY);
		left = Pref.prefs.getBoolean(Pref.ACS_TOOL_ISLEFT, false);
		// Without per-pixel translucency the window keeps its default opaque background instead of
		// the transparent one.
		if (getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
			setBackground(Basic.TRANSPARENT);
		}
		ATAccessibilityToolPane pane = new ATAccessibilityToolPane(this);
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		pane.setBorder(BorderFactory.createEmptyBorder(30, 4, 30, 4));
		setContentPane(pane);

		// The handle needs its icon before layoutBar packs the window, or the packed size would
		// not include it.
		validateDraggerIcon(ATCapture.isDarkTheme());
		dragger.setAlignmentX(Component.CENTER_ALIGNMENT);
		dragger.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		dragger.setToolTipText("Drag to move, click to fold");
		MouseAdapter drag = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				grab = e.getPoint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				dragging = true;
				Point at = e.getLocationOnScreen();
				setLocation(at.x - grab.x, at.y - grab.y);
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (dragging) {
					dragging = false;
					Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
					// The bar's centre is compared with the screen's centre: on a 1920 px screen a
					// 40 px bar at x 900 has its centre at 920, below 960, so it docks left.
					left = getX() + getWidth() / 2 < screen.width / 2;
					Pref.prefs.putBoolean(Pref.ACS_TOOL_ISLEFT, left);
					Pref.prefs.putInt(Pref.ACS_TOOL_FROM_TOP, getY());
				} else {
					// A click without a drag flips the open flag, which defaults to true, so the
					// first click folds the bar.
					Pref.prefs.putBoolean(Pref.ACS_TOOL_ISOPEN, !Pref.prefs.getBoolean(Pref.ACS_TOOL_ISOPEN, true));
				}
				// Runs after both cases so the bar snaps to the chosen edge or shows the new
				// folded state.
				layoutBar();
			}
		};
		dragger.addMouseListener(drag);
		dragger.addMouseMotionListener(drag);
		// Buttons must exist before layoutBar, which adds them to the content pane when the bar is
		// open.
		buildButtons();
		layoutBar();
	}

	// ------------------------------------------------------------------ life cycle

	/** Shows the bar when the plan allows it, with its one-time hints. */
	public static void startAccessibilityTool() {
		// A second call while the bar exists, or a plan without the permission, does nothing.
		if (accessibilityTool != null || !SignInManager.hasPermission(Permission.ALLOW_ACCESSIBILITY_TOOL)) return;
		accessibilityTool = new Accessibility();
		accessibilityTool.setVisible(true);
		// One-shot Swing timer; the null check covers the bar being stopped during the 1500 ms
		// wait.
		Timer t = new Timer(1500, e -> {
			if (accessibilityTool != null) HintManager.showHint(accessibilityTool.firstHint);
		});
		t.setRepeats(false);
		t.start();
	}

	public static void stopAccessibilityTool() {
		if (accessibilityTool != null) {
			accessibilityTool.dispose();
			accessibilityTool = null;
		}
	}

	public static Accessibility getAccessibilityTool() {
		return accessibilityTool;
	}

	/** Rebuilds the bar for new permissions: removed when the plan no longer has it. */
	public static void permissionsChanged() {
		stopAccessibilityTool();
		// The stop always runs so the buttons are rebuilt for the new permissions; the start is
		// skipped when the bar is switched off in the preferences, and startAccessibilityTool
		// itself refuses a plan without the permission.
		if (Pref.GetAccessibilityEnabled()) startAccessibilityTool();
	}

	/** 0 takes the bar off the screen (so it isn't captured), anything above brings it back. */
	public void setOpacity(int opacity) {
		if (opacity > 0) {
			setVisible(true);
			return;
		}
		setVisible(false);
		// sync flushes pending drawing before the pause; the 80 ms wait runs on the caller's
		// thread, so the method returns only after it.
		Toolkit.getDefaultToolkit().sync();
		try {
			Thread.sleep(80); // let the screen repaint under it before a capture
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The handle icon for the dark or the light theme. */
	public void validateDraggerIcon(boolean dark) {
		dragger.setIcon(new SvgIcon(dark ? "Assets/Icons/draggableIcon-dark.svg" : "Assets/Icons/draggableIcon-light.svg", 24, 24, false));
		repaint();
	}

	// ------------------------------------------------------------------ content

	private void buildButtons() {
		List<Hint> hints = new ArrayList<>();
		add("Assets/Icons/capture.svg", "Screenshot", null, () -> ATCapture.getAtCaptureObj().openScreenCapture(), HintConsts.ACSS_TL_SCREENSHOT, hints);
		add("Assets/Icons/video-recorder.svg", "Record the screen", Permission.SCREEN_RECORD, () -> ATCapture.getAtCaptureObj().openVideoRecorder(), HintConsts.ACSS_TL_SCREENRECORD, hints);
		add("Assets/brand-shortu.svg", "Short link", Permission.CREATE_SHORT_URL, () -> ATCapture.getAtCaptureObj().openShortU(), HintConsts.ACSS_TL_SHORTU, hints);
		add("Assets/Icons/qrmanager.svg", "QR codes", Permission.ALLOW_QRMANAGER, QRCodeDialog::startQRCodeDialog, HintConsts.ACSS_TL_QRMANAGER, hints);
		add("Assets/Icons/upload_imgfile.svg", "Upload a file", Permission.EXTERNAL_FILE_UPLOAD, () -> ATCapture.getAtCaptureObj().openFileChooserToUploadFile(), HintConsts.ACSS_TL_UPLAODFILE, hints);
		add("Assets/Icons/dashboard.svg", "Dashboard", Permission.ALLOW_DASHBOARD, () -> ATCapture.getAtCaptureObj().openDashboard(), HintConsts.ACSS_TL_DASHBOARD, hints);
		add("Assets/Icons/notification.svg", "Notifications", Permission.ALLOW_NOTIFICATION_MANAGER, NotificationManager::toggleNotificationManagerView, HintConsts.ACSS_TL_NOTIFICATION, hints);
		add("Assets/Icons/setting_panel.svg", "Settings", null, () -> ATCapture.getAtCaptureObj().openSettings(), HintConsts.ACSS_TL_SETTINGS, hints);
		// The hints chain from the handle down the buttons.
		Hint next = null;
		// Walks the list backwards so each new Hint can point at the one built for the button
		// below it: for hints A, B, C this builds C (next null), then B to C, then A to B, and
		// firstHint points to A.
		for (int i = hints.size() - 1; i >= 0; i--) {
			Hint h = hints.get(i);
			next = new Hint(h.getHeading(), h.getMessage(), h.getOwner(), h.getPosition(), h.getPrefsKey(), next, this::hintSide);
		}
		firstHint = new Hint("Accessibility Tool", "Your main tools, one click away. Drag the handle to move the bar; click it to fold the bar.",
				dragger, SwingConstants.LEFT, HintConsts.ACCESSIBILITY_TOOL, next, this::hintSide);
	}

	private int hintSide() {
		// Asked each time a hint is shown, so the side follows the edge the bar is docked at then:
		// hints open to the right of a bar on the left.
		return left ? SwingConstants.RIGHT : SwingConstants.LEFT;
	}

	private void add(String icon, String title, String permission, Runnable action, String hintKey, List<Hint> hints) {
		// A null permission marks a feature every plan has, such as Screenshot and Settings.
		boolean allowed = permission == null || SignInManager.hasPermission(permission);
		JButton b = new JButton(allowed ? new SvgIcon(icon, 22, 22) : new SvgIcon(icon, 22, 22, Color.GRAY));
		b.setToolTipText(allowed ? title : title + " \u2014 not in your plan");
		b.setAlignmentX(Component.CENTER_ALIGNMENT);
		b.setFocusable(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		// Greyed buttons stay clickable and open billing; any exception from the action or the
		// billing call is logged, not rethrown.
		b.addActionListener(e -> {
			try {
				if (allowed) action.run();
				else TrialOffer.openBilling();
			} catch (Exception ex) {
				SweetAlert.log(ex);
			}
		});
		buttons.add(b);
		// Only allowed buttons add a hint, so greyed features are left out of the chain.
		if (allowed) hints.add(new Hint(title, title + " is here.", b, SwingConstants.LEFT, hintKey, null));
	}

	/** Lays the bar out open or folded and docks it at its edge. */
	private void layoutBar() {
		// The content is rebuilt from scratch each time, so folding just leaves out the buttons
		// and pack shrinks the window to the handle.
		getContentPane().removeAll();
		getContentPane().add(dragger);
		if (Pref.prefs.getBoolean(Pref.ACS_TOOL_ISOPEN, true)) {
			for (JButton b : buttons) getContentPane().add(b);
		}
		pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int y = Pref.prefs.getInt(Pref.ACS_TOOL_FROM_TOP, screen.height / 3);
		// The saved offset, or a third of the screen height by default, is clamped so the whole
		// bar stays visible: with a 1080 px screen and a 400 px bar, a saved 900 becomes 680.
		y = Math.max(0, Math.min(y, screen.height - getHeight()));
		// Docks flush against the edge: x 0 on the left, screen width minus the bar width on the
		// right.
		setLocation(left ? 0 : screen.width - getWidth(), y);
		repaint();
	}
}
