/*
 * Builds the tabbed Swing settings window, where each control's listener writes straight into the
 * shared Pref.prefs store and there is no apply or cancel step. The constructor assembles the tabs
 * from the per-tab builders. Each builder stacks rows on a vertical page using the check, slider,
 * row and colorButton helpers. SignInManager permission checks, made once while the dialog is
 * built, decide which tabs and rows exist. Hotkey fields turn key presses into a stored form
 * through storedKey and show them through convertKey, and the watermark tab redraws a preview
 * after every change it writes.
 */
package com.bellaza.atcapture.main.dialogs;

import com.bellaza.atcapture.main.Accessibility;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.capturer.Canvas;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter.WaterMarkLocation;
import com.bellaza.atcapture.utilities.Startup;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Permission;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.constants.TypeCast;
import com.bellaza.atcapture.views.ATRoundedColorButton;
import com.bellaza.atcapture.views.ui.Ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

/**
 * The settings window: General, Hot Keys, Formats, Custom Watermark and Notifications. Every
 * control writes its preference at once, and the rest of the program reads the preferences on
 * each use, so a change (a new hotkey too) takes effect immediately.
 */
public class SettingsDialog extends JDialog {

	/**
	 * Holds the last dialog built; startSettingsDialog replaces it once it has been disposed.
	 */
	private static SettingsDialog settingsDialogObj;

	/**
	 * Private, so instances come only through startSettingsDialog; permissions are read here, so a
	 * permission change shows only in a newly built dialog.
	 */
	private SettingsDialog() {
		setTitle("Settings");
		setIconImage(Basic.BRAND_LOGO);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JTabbedPane tabs = new JTabbedPane();
		tabs.add("General", scroll(general()));
		tabs.add("Hot Keys", scroll(hotKeys()));
		tabs.add("Formats", scroll(formats()));
		if (SignInManager.hasPermission(Permission.ALLOW_CUSTOM_WATERMARK)) tabs.add("Custom Watermark", scroll(watermark()));
		tabs.add("Notifications", scroll(notifications()));
		setContentPane(tabs);
		// Escape disposes the dialog from any focused control, the same as the close button under
		// DISPOSE_ON_CLOSE.
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setSize(560, 520);
		setLocationRelativeTo(null);
	}

	/** The open settings window, or a new one. */
	public static SettingsDialog startSettingsDialog() {
		// A dialog closed by the window button or Escape is disposed and no longer displayable, so
		// a fresh one is built; an open one is reused rather than duplicated.
		if (settingsDialogObj == null || !settingsDialogObj.isDisplayable()) settingsDialogObj = new SettingsDialog();
		return settingsDialogObj;
	}

	/** A stored key ("ctrl alt Q", "shift alt pressed C") as shown to people: "Ctrl + Alt + Q". */
	public static String convertKey(String key) {
		// Unset keys give an empty string, so their fields appear blank.
		if (key == null || key.isBlank()) return "";
		StringBuilder sb = new StringBuilder();
		// Splits on runs of whitespace, e.g. "shift alt pressed C" gives shift, alt, pressed, C,
		// which becomes "Shift + Alt + C"; longer names are title-cased, so "SPACE" shows as
		// "Space".
		for (String part : key.trim().split("\\s+")) {
			// Lowercasing lets the "altGraph" word that KeyStroke writes match the "altgraph"
			// case.
			String p = switch (part.toLowerCase(Locale.ROOT)) {
				// Event-type words map to null and are skipped below, so they add neither text nor
				// a separator.
				case "pressed", "released", "typed" -> null;
				case "ctrl", "control" -> "Ctrl";
				case "alt" -> "Alt";
				case "altgraph" -> "AltGr";
				case "shift" -> "Shift";
				case "meta" -> "Meta";
				case "printscreen" -> "PrtSc";
				default -> part.length() == 1 ? part.toUpperCase(Locale.ROOT)
						: part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1).toLowerCase(Locale.ROOT);
			};
			if (p == null) continue;
			if (sb.length() > 0) sb.append(" + ");
			sb.append(p);
		}
		return sb.toString();
	}

	/** The key pressed with at least one modifier in stored form ("shift alt C"), or null. */
	static String storedKey(KeyEvent e) {
		int code = e.getKeyCode();
		// Returns null while only a modifier is down, since pressing Ctrl first fires its own
		// event, and for undefined codes or a key without modifiers, so a bare key never becomes a
		// hotkey.
		if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT || code == KeyEvent.VK_META
				|| code == KeyEvent.VK_ALT_GRAPH || code == KeyEvent.VK_UNDEFINED || e.getModifiersEx() == 0) {
			return null;
		}
		// KeyStroke.toString gives modifiers, then "pressed", then the key name, e.g. "ctrl alt
		// pressed Q"; dropping "pressed " stores "ctrl alt Q".
		return KeyStroke.getKeyStroke(code, e.getModifiersEx()).toString().replace("pressed ", "");
	}

	// ------------------------------------------------------------------ tabs

	private JPanel general() {
		JPanel p = page();
		// The startup option appears only where Startup reports it can work.
		if (Startup.isAvailable()) {
			JCheckBox start = new JCheckBox("Start ATCapture with the system", Startup.isEnabled());
			start.addActionListener(e -> {
				// When Startup.setEnabled returns false, the box is flipped back so it keeps
				// showing the real state.
				if (!Startup.setEnabled(start.isSelected())) start.setSelected(!start.isSelected());
			});
			p.add(start);
		}
		if (SignInManager.hasPermission(Permission.ALLOW_ACCESSIBILITY_TOOL)) {
			// Defaults to shown, and the bar is started or stopped at once to match.
			check(p, "Show the floating bar", Pref.ENABLE_ACCESSIBILITY_PREF, true, on -> {
				if (on) Accessibility.startAccessibilityTool();
				else Accessibility.stopAccessibilityTool();
			});
		}
		check(p, "Copy the link when an upload finishes", Pref.AUTO_COPY_UPLOAD_PREF, false, null);
		// The stored flag is the inverse of the box: ticked means
		// DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG is false.
		JCheckBox ask = new JCheckBox("Show the upload window before uploading", !Pref.CanDontShowUploadTypeChooserDialog());
		ask.addActionListener(e -> Pref.prefs.putBoolean(Pref.DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG, !ask.isSelected()));
		p.add(ask);
		check(p, "Copy a selected area at once", Pref.INSTANT_COPY_SELECTION_PREF, false, null);
		check(p, "Remember the last selected area", Pref.KEEP_AREA_SELECTION_PREF, false, null);
		check(p, "Show the mouse pointer in screenshots", Pref.CAPTURE_CURSOR_PREF, false, null);
		JPanel cursorRow = row();
		check(cursorRow, "Colour the pointer", Pref.USE_CUSTOM_CAPTURE_CURSOR_COLOR_PREF, false, null);
		// The colour is saved whenever it is picked, whether or not the colouring box is ticked.
		cursorRow.add(colorButton(Pref.CUSTOM_CAPTURE_CURSOR_COLOR_PREF, Pref.GetCursorColor()));
		p.add(cursorRow);
		if (SignInManager.hasPermission(Permission.SCREEN_RECORD)) {
			check(p, "Delete a recording after it is uploaded", Pref.DELETE_SCREEN_RECORDED_FILE_AFTER_UPLOAD, false, null);
		}
		return p;
	}

	private JPanel hotKeys() {
		JPanel p = page();
		p.add(Ui.caption("Click a box and press the new keys, with Ctrl, Alt or Shift."));
		p.add(Box.createVerticalStrut(8));
		hotKey(p, "Open screen capture", Pref.GENERAL_KEY_PREF, Pref.IsGeneralKeyEnabled(), Pref.GENERAL_INPUT_KEY_PREF, Pref.GetInstantCaptureKey());
		hotKey(p, "Copy the whole screen", Pref.INSTANT_COPY_KEY_PREF, Pref.IsCopyScreenshotKeyEnabled(), Pref.INSTANT_COPY_INPUT_KEY_PREF, Pref.GetInstantCopyScreenshotKey());
		hotKey(p, "Save the whole screen", Pref.INSTANT_SAVE_KEY_PREF, Pref.IsSaveScreenshotKeyEnabled(), Pref.INSTANT_SAVE_INPUT_KEY_PREF, Pref.GetInstantSaveScreenshotKey());
		if (SignInManager.hasPermission(Permission.ALLOW_INSTANT_COPY_SELECTED_AREA))
			hotKey(p, "Copy a selected area", null, true, Pref.INSTANT_COPY_SELECTED_AREA_INPUT_KEY_PREF, Pref.GetInstantCopySelectedAreaKey());
		if (SignInManager.hasPermission(Permission.UPLOAD_SCREENSHOT))
			hotKey(p, "Upload the whole screen", Pref.INSTANT_UPLOAD_KEY_PREF, Pref.IsScreenshotUploadKeyEnabled(), Pref.INSTANT_UPLOAD_INPUT_KEY_PREF, Pref.GetInstantUploadScreenshotKey());
		if (SignInManager.hasPermission(Permission.CREATE_SHORT_URL))
			hotKey(p, "Shorten a link", Pref.INSTANT_SHORT_URL_KEY_PREF, Pref.IsShortuKeyEnabled(), Pref.INSTANT_SHORT_URL_INPUT_KEY_PREF, Pref.GetInstantShortuKey());
		if (SignInManager.hasPermission(Permission.SCREEN_RECORD))
			hotKey(p, "Record the screen", Pref.INSTANT_SCREEN_RECORD_KEY_PREF, Pref.IsInstantRecordKeyEnabled(), Pref.INSTANT_SCREEN_RECORD_INPUT_KEY_PREF, Pref.GetInstantRecordKey());
		return p;
	}

	private void hotKey(JPanel p, String label, String enabledKey, boolean enabled, String inputKey, String current) {
		JPanel r = row();
		JCheckBox on = new JCheckBox(label, enabled);
		// A disabled checkbox cannot be clicked, so the listener below only runs for rows that
		// have an enabledKey.
		on.setEnabled(enabledKey != null);
		on.setPreferredSize(new Dimension(230, on.getPreferredSize().height));
		on.addActionListener(e -> Pref.prefs.putBoolean(enabledKey, on.isSelected()));
		JTextField field = new JTextField(convertKey(current), 14);
		// Not editable, so typed characters never enter the text, yet the field still takes focus
		// and receives key presses.
		field.setEditable(false);
		field.getAccessibleContext().setAccessibleName(label);
		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				String key = storedKey(e);
				// Consumed whether or not the press is kept, so it is not processed further.
				e.consume();
				if (key == null) return;
				// The stored form is saved and the display form shown, e.g. Ctrl+Alt+Q saves "ctrl
				// alt Q" and shows "Ctrl + Alt + Q".
				Pref.prefs.put(inputKey, key);
				field.setText(convertKey(key));
			}
		});
		r.add(on);
		r.add(field);
		p.add(r);
	}

	private JPanel formats() {
		JPanel p = page();
		JPanel r = row();
		r.add(new JLabel("Picture format"));
		JComboBox<String> format = new JComboBox<>(new String[] { "png", "jpg" });
		format.setSelectedItem(Pref.GetScreenshotFormat());
		// The listener is added after the initial selection, so opening the tab writes nothing
		// back.
		format.addActionListener(e -> Pref.prefs.put(Pref.IMAGE_FORMAT_PREF, (String) format.getSelectedItem()));
		r.add(format);
		p.add(r);
		p.add(new JLabel("Picture quality"));
		// The slider writes only when a drag ends, not at every step.
		p.add(slider(1, 100, Pref.GetScreenshotQuality(), v -> Pref.prefs.putInt(Pref.IMAGE_QUALITY_PREF, v)));
		if (SignInManager.hasPermission("allowVideoExportFormat")) {
			JPanel v = row();
			v.add(new JLabel("Recording format"));
			JComboBox<String> video = new JComboBox<>(VideoConverter.Format.getFormatArrayList().toArray(new String[0]));
			// The selection is matched by the type string, the same string written on change.
			video.setSelectedItem(Pref.ScreenRecorderExportType().getType());
			video.addActionListener(e -> Pref.prefs.put(Pref.SCREEN_RECORDER_EXPORT_TYPE, (String) video.getSelectedItem()));
			v.add(video);
			p.add(v);
		}
		return p;
	}

	private JPanel watermark() {
		JPanel p = page();
		JLabel preview = new JLabel();
		// Draws a 320×180 light-grey sample and passes it to Canvas.addWaterMarkToImage. The
		// sample is the only argument, so each control that changes a watermark setting writes its
		// preference first and then calls this to redraw.
		Runnable refresh = () -> {
			BufferedImage sample = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = sample.createGraphics();
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(0, 0, 320, 180);
			g.dispose();
			preview.setIcon(new ImageIcon(Canvas.addWaterMarkToImage(sample)));
		};
		if (SignInManager.remoteWatermarkActive()) p.add(Ui.caption("Your workspace's watermark is used."));
		// Only the screenshot toggle redraws, because the preview is a still picture.
		check(p, "Use it on screenshots", Pref.ENABLE_SCREEN_CAPTURE_CUSTOM_WATERMARK, false, on -> refresh.run());
		check(p, "Use it on recordings", Pref.ENABLE_SCREEN_RECORDER_CUSTOM_WATERMARK, false, null);
		JPanel fileRow = row();
		JTextField path = new JTextField(Pref.GetCustomWatermarkFileLocation(), 22);
		path.setEditable(false);
		JButton browse = Ui.secondary("Choose…");
		browse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			// Cancelling the chooser leaves the stored path and preview unchanged.
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				Pref.prefs.put(Pref.CUSTOM_WATERMARK_FILE_LOCATION, chooser.getSelectedFile().getAbsolutePath());
				// The field is refilled from Pref after saving, so it shows what was actually
				// stored.
				path.setText(Pref.GetCustomWatermarkFileLocation());
				refresh.run();
			}
		});
		fileRow.add(path);
		fileRow.add(browse);
		p.add(fileRow);
		JPanel placeRow = row();
		placeRow.add(new JLabel("Place"));
		JComboBox<WaterMarkLocation> place = new JComboBox<>(WaterMarkLocation.values());
		place.setSelectedItem(Pref.GetCustomWatermarkLocationOnScreen());
		place.addActionListener(e -> {
			// Stores the location's getLocation() value, not the enum constant itself.
			Pref.prefs.put(Pref.CUSTOM_WATERMARK_LOCATION_ON_SCREEN, ((WaterMarkLocation) place.getSelectedItem()).getLocation());
			refresh.run();
		});
		placeRow.add(place);
		p.add(placeRow);
		p.add(new JLabel("Opacity"));
		// Opacity is kept as a fraction and shown as a percent: 0.35 shows as 35, and setting 35
		// stores 0.35.
		p.add(slider(0, 100, (int) Math.round(Pref.GetDefaultWatermarkOpacity() * 100), v -> {
			Pref.prefs.putDouble(Pref.CUSTOM_WATERMARK_OPACITY, v / 100.0);
			refresh.run();
		}));
		JPanel sizeRow = row();
		check(sizeRow, "Size", Pref.ENABLE_CUSTOM_WATERMARK_SIZE, false, on -> refresh.run());
		Dimension size = Pref.GetDefaultWatermarkSize();
		JSpinner w = new JSpinner(new SpinnerNumberModel(size.width, 1, 4000, 1));
		JSpinner h = new JSpinner(new SpinnerNumberModel(size.height, 1, 4000, 1));
		// One listener serves both spinners and always saves width and height together, so
		// changing either writes the whole Dimension through TypeCast.DTS.
		javax.swing.event.ChangeListener sized = e -> {
			Pref.prefs.put(Pref.CUSTOM_WATERMARK_SIZE, TypeCast.DTS(new Dimension((Integer) w.getValue(), (Integer) h.getValue())));
			refresh.run();
		};
		w.addChangeListener(sized);
		h.addChangeListener(sized);
		sizeRow.add(w);
		sizeRow.add(new JLabel("×"));
		sizeRow.add(h);
		p.add(sizeRow);
		p.add(Box.createVerticalStrut(8));
		p.add(preview);
		// Draws the first preview once every control is in place.
		refresh.run();
		return p;
	}

	private JPanel notifications() {
		JPanel p = page();
		// Every notification option defaults to on when it has never been stored.
		check(p, "Show notifications", Pref.SHOW_NOTIFICATIONS_PREF, true, null);
		check(p, "Keep them in the notification list", Pref.ENABLE_ATNOTIFICATION_PREF, true, null);
		check(p, "Sound when one arrives", Pref.ENABLE_NOTIFICATION_RECEIVED_TUNE_PREF, true, null);
		check(p, "Sound when one is hidden", Pref.ENABLE_NOTIFICATION_HIDE_TUNE_PREF, true, null);
		check(p, "Sound when one is closed", Pref.ENABLE_NOTIFICATION_CLOSE_TUNE_PREF, true, null);
		check(p, "Tell me when my links are viewed", Pref.NOTIFY_LINK_VIEWS_PREF, true, null);
		return p;
	}

	// ------------------------------------------------------------------ helpers

	private static JPanel page() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
		return p;
	}

	private static JPanel row() {
		JPanel r = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
		r.setAlignmentX(LEFT_ALIGNMENT);
		return r;
	}

	/**
	 * The page sits at NORTH so it keeps its preferred height at the top of the scroll area
	 * instead of stretching to fill it.
	 */
	private static JScrollPane scroll(JPanel page) {
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(page, BorderLayout.NORTH);
		JScrollPane s = new JScrollPane(holder);
		s.setBorder(null);
		return s;
	}

	private static void check(JPanel p, String label, String key, boolean def, Consumer<Boolean> after) {
		// The box starts from the stored value, or def when none is stored.
		JCheckBox box = new JCheckBox(label, Pref.prefs.getBoolean(key, def));
		box.setAlignmentX(LEFT_ALIGNMENT);
		box.addActionListener(e -> {
			Pref.prefs.putBoolean(key, box.isSelected());
			// after runs only after the preference is written, so callbacks such as the watermark
			// refresh see the new value.
			if (after != null) after.accept(box.isSelected());
		});
		p.add(box);
	}

	private static JSlider slider(int min, int max, int value, Consumer<Integer> onSet) {
		// The start value is clamped because JSlider rejects one outside min..max; a stored
		// quality of 150 becomes 100.
		JSlider s = new JSlider(min, max, Math.max(min, Math.min(max, value)));
		s.setAlignmentX(LEFT_ALIGNMENT);
		// Integer division sets the tick spacing: 1..100 gives 99/4 = 24, and 0..100 gives 25.
		s.setMajorTickSpacing((max - min) / 4);
		s.setPaintTicks(true);
		s.setPaintLabels(true);
		s.addChangeListener(e -> {
			if (!s.getValueIsAdjusting()) onSet.accept(s.getValue());
		});
		return s;
	}

	private static ATRoundedColorButton colorButton(String key, Color current) {
		ATRoundedColorButton b = new ATRoundedColorButton(current, new Dimension(25, 25));
		// Every colour picked is saved at once as the string made by TypeCast.CTS.
		b.addColorChangeListener(c -> Pref.prefs.put(key, TypeCast.CTS(c)));
		return b;
	}
}
