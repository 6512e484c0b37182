/*
 * One overlay exists at a time, held in a static field that dispose clears. OpenScreenshot freezes
 * the screen, and OpenEditScreenshot builds a dimmed backdrop around a picture. Both pass a
 * device-pixel image to the constructor, which keeps a logical-size copy for display. BoardMouse
 * turns presses and drags into area selection, drawing, grabbing or inline text according to
 * currentTool, with shapes and redo as the undo stack, and placeBars keeps the two bars beside the
 * selection. Finishing actions go through finish, which checks the permission, composes, crops and
 * watermarks through composeSelection, then closes the overlay.
 */
package com.bellaza.atcapture.main.capturer;

import com.bellaza.atcapture.enums.TLOCATOR;
import com.bellaza.atcapture.enums.UploadSourceType;
import com.bellaza.atcapture.interfaces.UploadListener;
import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.TrialOffer;
import com.bellaza.atcapture.main.dialogs.MoreToolsDialog;
import com.bellaza.atcapture.main.dialogs.SettingsDialog;
import com.bellaza.atcapture.main.dialogs.uploader.UploaderDialog;
import com.bellaza.atcapture.main.manager.notification.NotificationManager;
import com.bellaza.atcapture.main.manager.notification.dao.NotificationDao;
import com.bellaza.atcapture.main.manager.notification.event.NotificationEvent;
import com.bellaza.atcapture.main.manager.notification.event.NotificationListener;
import com.bellaza.atcapture.main.popups.SettingsPopup;
import com.bellaza.atcapture.main.popups.Share;
import com.bellaza.atcapture.main.popups.ToolsSettingsPopup.ToolFlag;
import com.bellaza.atcapture.main.recorder.graphboard.GraphBoard;
import com.bellaza.atcapture.utilities.Emoji;
import com.bellaza.atcapture.utilities.IconUtil;
import com.bellaza.atcapture.utilities.LangUtil;
import com.bellaza.atcapture.utilities.NativeShare;
import com.bellaza.atcapture.utilities.QRUtil;
import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.SysFileUtil;
import com.bellaza.atcapture.utilities.ToolsUtil;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Permission;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.constants.TypeCast;
import com.bellaza.atcapture.utilities.dao.MouseDao;
import com.bellaza.atcapture.utilities.dao.UploadDao;
import com.bellaza.atcapture.views.ATToolHandlerBar;
import com.dormevel.LiveCursorUtil;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.Getter;
import lombok.Setter;

/**
 * The capture overlay: the frozen screen over the whole display, where an area is dragged,
 * marked up with the tools of {@link Tools} and finished with copy, save, print, share or upload.
 * Geometry is kept in logical screen pixels and scaled to device pixels on export.
 */
public class ScreenCapture extends JDialog {

	/**
	 * The open overlay or null; OpenScreenshot reuses it, OpenEditScreenshot closes it and builds
	 * a new one, and dispose clears it only while it still points at the disposed instance.
	 */
	private static ScreenCapture screenCaptureObj;

	/* Tool settings, seeded from the preferences the popups write. */
	@Getter @Setter private Color currentPaintColor = Pref.GetDefToolColor();
	@Getter @Setter private Color currentMarkerColor = Pref.GetToolMarkerColor();
	@Getter @Setter private float currentPaintThinness = Pref.GetDefToolWeight();
	@Getter @Setter private Color drawerColor = Pref.GetDrawerColor();
	@Getter @Setter private Color drawerBackgroundColor = Pref.GetDrawerBGColor();
	@Getter @Setter private Font defaultFont = Pref.GetDefFont();
	@Setter private Color defaultFontColor = Pref.GetDefFontColor();
	@Setter private Color defaultFontBackgroundColor = Pref.GetDefFontBGColor();
	/** Keeps the overlay from taking the focus back while a colour picker is open. */
	@Setter private boolean hasChildFocus = false;
	/** Set by the selected-area hotkey: the first selection is copied at once. */
	@Setter private boolean shortcutSelectedAreaCapture = false;

	/**
	 * composeSelection redraws the shapes onto a copy of this image, so exports keep device
	 * resolution although editing happens on viewImage.
	 */
	private final BufferedImage screenImage; // device pixels
	private final BufferedImage viewImage;   // logical pixels, what the overlay shows
	private final Board board = new Board();
	private final ATToolHandlerBar toolBar;
	private final ATToolHandlerBar actionBar;
	private final ButtonGroup toolGroup = new ButtonGroup();

	/**
	 * The chosen area in logical pixels, or null before one is drawn; while it is null every press
	 * starts a new area and the bars stay hidden.
	 */
	private Rectangle selection;
	private Tool currentTool = Tools.AREASELECTION;
	private final ArrayList<Shape> shapes = new ArrayList<>();
	private final ArrayList<Shape> redo = new ArrayList<>();
	/**
	 * drawing lives only between a press and its release; grabbed is the shape picked with the
	 * grab tool, kept until another tool is chosen or a later press hits nothing.
	 */
	private Shape drawing, grabbed;
	/**
	 * Index of the handle hit by the press, or -1 to move the whole grabbed shape.
	 */
	private int grabHandle = -1;
	/**
	 * press is non-null only while a drag is in progress and doubles as the fixed anchor for area
	 * drags; last is the previous pointer position, used for move deltas and the pen cursor.
	 */
	private Point press, last;
	private int selectionMode; // 0 new, 1 move, 2..5 corner resize
	private boolean selecting;
	/**
	 * Next number for the counter tool; undo doesn't roll it back, only clearing all layers resets
	 * it to 1.
	 */
	private int counter = 1;
	/**
	 * Either a FlatSVGIcon from the emoji popup or a BufferedImage from pickPhoto; startShape
	 * passes it on as the shape's image.
	 */
	private Object pendingImage;
	/**
	 * The inline text box being typed in, or null; commitText turns it into a shape.
	 */
	private JTextArea textEditor;

	private ScreenCapture(BufferedImage screenImage, Rectangle preset) {
		super((Frame) null);
		this.screenImage = screenImage;
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// A 1920x1080 capture on a 1280x720 logical screen (150%) is scaled down for display; when
		// the sizes already match, the same image is shared.
		this.viewImage = screenImage.getWidth() == screen.width && screenImage.getHeight() == screen.height
				? screenImage : scaled(screenImage, screen.width, screen.height);
		setUndecorated(true);
		setAlwaysOnTop(true);
		setTitle("Screen Capture");
		setIconImage(Basic.BRAND_LOGO);
		setBounds(0, 0, screen.width, screen.height);
		// No layout manager, so the bars keep the bounds placeBars gives them.
		board.setLayout(null);
		setContentPane(board);

		toolBar = new ATToolHandlerBar("Tools", this, true);
		toolBar.setToolLayout(BoxLayout.Y_AXIS);
		buildTools();
		actionBar = new ATToolHandlerBar("Actions", this);
		buildActions();
		board.add(toolBar);
		board.add(actionBar);

		// A preset selection (from OpenEditScreenshot) wins over the remembered area.
		if (preset != null) {
			selection = preset;
		} else if (Pref.CanKeepSelectedArea() && Pref.GetSelectedArea() != null) {
			// The saved area is clipped to the current screen, so it stays on screen after a
			// resolution change.
			selection = TypeCast.STR(Pref.GetSelectedArea()).intersection(new Rectangle(screen));
		}
		placeBars();
		registerKeys();

		MouseAdapter mouse = new BoardMouse();
		board.addMouseListener(mouse);
		board.addMouseMotionListener(mouse);
		// getOppositeWindow is null when focus goes to a window outside this Java program, so only
		// then is the overlay pulled to the front again.
		addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowLostFocus(WindowEvent e) {
				// Bring the overlay back unless one of its own popups or a colour picker took over.
				if (!hasChildFocus && e.getOppositeWindow() == null && isDisplayable()) toFront();
			}
		});
	}

	// ------------------------------------------------------------------ opening

	/** Freezes the screen and opens the overlay; an overlay already open is brought forward. */
	public static ScreenCapture OpenScreenshot() {
		// A second request doesn't capture again; it only raises the overlay already open.
		if (screenCaptureObj != null) {
			screenCaptureObj.toFront();
			return screenCaptureObj;
		}
		// Returns null without capturing while a scrolling capture runs, or when the freeze fails.
		if (ScrollCapture.isRunning()) return null;
		BufferedImage frozen = freeze();
		if (frozen == null) return null;
		screenCaptureObj = new ScreenCapture(frozen, null);
		screenCaptureObj.setVisible(true);
		return screenCaptureObj;
	}

	/** Opens a picture file in the overlay, centred on a dimmed screen and already selected. */
	public static void OpenEditScreenshot(File file) {
		try {
			BufferedImage picture = file == null ? null : ImageIO.read(file);
			if (picture == null) {
				SweetAlert.showAlert("The picture couldn't be opened.");
				return;
			}
			// An open overlay is closed first, so its marks are dropped without export.
			if (screenCaptureObj != null) screenCaptureObj.close();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension device = getResolutionSize(new Rectangle(screen)).getSize();
			// fit is at most 1, so pictures are only shrunk: a 3840x1080 picture on a 1920x1080
			// device gets fit 0.5 and is drawn at 1920x540, centred at y 270.
			double fit = Math.min(1.0, Math.min((double) device.width / picture.getWidth(), (double) device.height / picture.getHeight()));
			int w = (int) Math.round(picture.getWidth() * fit), h = (int) Math.round(picture.getHeight() * fit);
			BufferedImage back = new BufferedImage(device.width, device.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = back.createGraphics();
			Canvas.setRenders(g);
			g.setColor(Color.DARK_GRAY);
			g.fillRect(0, 0, device.width, device.height);
			g.drawImage(picture, (device.width - w) / 2, (device.height - h) / 2, w, h, null);
			g.dispose();
			// The selection is the picture's place in logical pixels.
			double sx = (double) screen.width / device.width, sy = (double) screen.height / device.height;
			// The offset is halved with integer division before scaling; with the example above on
			// a 1280x720 logical screen the preset is (0, 180, 1280, 360).
			Rectangle preset = new Rectangle((int) Math.round((device.width - w) / 2 * sx), (int) Math.round((device.height - h) / 2 * sy),
					(int) Math.round(w * sx), (int) Math.round(h * sy));
			screenCaptureObj = new ScreenCapture(back, preset);
			screenCaptureObj.setVisible(true);
		} catch (Exception e) {
			SweetAlert.show(e);
		}
	}

	/** The whole screen with the watermark, for the instant copy / save / upload hotkeys. */
	public static BufferedImage captureWMScreen() {
		return Canvas.addWaterMarkToImage(freeze());
	}

	/** The screen at device resolution (the floating bar hidden), with the pointer when that is on. */
	private static BufferedImage freeze() {
		BufferedImage image = GraphBoard.captureScreen();
		// The pointer is only drawn when the capture succeeded and the preference asks for it.
		if (image != null && Pref.CanCaptureCursorOnScreenshot()) {
			try {
				LiveCursorUtil.LCData cursor = LiveCursorUtil.getLiveCursorData();
				drawCursor(image, cursor.getCursorName(), cursor.getCursorPossition());
			} catch (Throwable noCursor) {
				// Without the native cursor library the screenshot is taken without the pointer.
				SweetAlert.log(new Exception(noCursor));
			}
		}
		return image;
	}

	/** Paints the cursor SVG matching the system cursor's name at a device-pixel position. */
	static void drawCursor(BufferedImage image, String cursorName, Point position) {
		if (position == null) return;
		String path = cursorIcon(cursorName, ATCapture.isDarkTheme());
		// The icon is 24 logical pixels scaled to device pixels, never under 24: at 150% it is 36
		// px.
		int size = Math.max(24, getResolutionPointSize(new Point(24, 24)).x);
		SvgIcon icon = Pref.CanUseColorForCursor() ? new SvgIcon(path, size, size, Pref.GetCursorColor())
				: new SvgIcon(path, size, size, false);
		// Arrow and hand point with their top-left corner; the other cursors are centred.
		boolean corner = path.endsWith("ARROW.svg") || path.endsWith("HAND.svg");
		Graphics2D g = image.createGraphics();
		Canvas.setRenders(g);
		icon.paintIcon(null, g, position.x - (corner ? 0 : size / 2), position.y - (corner ? 0 : size / 2));
		g.dispose();
	}

	/** Maps a system cursor name (Windows or X11 names) to the cursor SVG of {@link IconUtil}. */
	static String cursorIcon(String cursorName, boolean dark) {
		String n = cursorName == null ? "" : cursorName.toLowerCase(Locale.ROOT);
		// Rows are tried in order and the first row with a name contained in the cursor name wins,
		// so left_ptr_watch maps to LOADING before the WAIT row can claim it through watch.
		String[][] table = {
				{ "BAN", "not-allowed", "no-drop", "crossed_circle", "forbidden", "idc_no" },
				{ "LOADING", "progress", "left_ptr_watch", "half-busy", "appstarting" },
				{ "WAIT", "watch", "wait" },
				{ "TEXT", "xterm", "text", "ibeam" },
				{ "HAND", "hand", "pointer" },
				{ "NESW", "nesw", "fd_double", "bottom_left_corner", "top_right_corner", "ne-resize", "sw-resize" },
				{ "NWSE", "nwse", "bd_double", "bottom_right_corner", "top_left_corner", "nw-resize", "se-resize" },
				{ "NS", "v_double", "ns-resize", "row-resize", "sizens", "top_side", "bottom_side", "n-resize", "s-resize" },
				{ "WE", "h_double", "ew-resize", "col-resize", "sizewe", "left_side", "right_side", "e-resize", "w-resize" },
				{ "MOVE", "fleur", "move", "all-scroll", "sizeall" },
				{ "CROSSHAIR", "cross" } };
		// A null name, an unknown name or one that matches nothing falls back to the arrow.
		String name = "ARROW";
		search:
		for (String[] row : table) {
			for (int i = 1; i < row.length; i++) {
				if (n.contains(row[i])) {
					name = row[0];
					break search;
				}
			}
		}
		String arrow = dark ? IconUtil.ICON_CRSR_DARK_ARROW : IconUtil.ICON_CRSR_LIGHT_ARROW;
		// The icon is looked up next to the arrow icon for the theme, by row name, which is why
		// drawCursor can test for names ending in ARROW.svg and HAND.svg.
		return arrow.substring(0, arrow.lastIndexOf('/') + 1) + name + ".svg";
	}

	public static ScreenCapture getScreenCaptureObj() {
		return screenCaptureObj;
	}

	public static boolean isOpen() {
		// Also false for an instance that has been made undisplayable but is still referenced.
		return screenCaptureObj != null && screenCaptureObj.isDisplayable();
	}

	private void close() {
		MoreToolsDialog.closeMoreToolModal();
		dispose();
	}

	/** However the overlay goes (also when the program closes its windows), the next open starts fresh. */
	@Override
	public void dispose() {
		super.dispose();
		// A later overlay may already be stored, so the field is only cleared when it still refers
		// to this one.
		if (screenCaptureObj == this) screenCaptureObj = null;
	}

	// ------------------------------------------------------------------ scaling

	/** Logical to device pixels; see {@link GraphBoard#getResolutionSize(Rectangle)}. */
	public static Rectangle getResolutionSize(Rectangle rectangle) {
		return GraphBoard.getResolutionSize(rectangle);
	}

	public static Point getResolutionPointSize(Point point) {
		return GraphBoard.getResolutionPointSize(point);
	}

	/**
	 * Always produces an opaque RGB image at the requested size, whatever the source type.
	 */
	private static BufferedImage scaled(BufferedImage image, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		Canvas.setRenders(g);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	/**
	 * The area between two drag points, whichever way it was dragged, kept on the screen. A drag
	 * under 5 px either way is a click and gives null.
	 */
	static Rectangle selectionBetween(Point a, Point b, Dimension screen) {
		// Normalises any drag direction: points (100, 50) and (40, 200) give (40, 50, 60, 150).
		Rectangle r = new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
		r = r.intersection(new Rectangle(screen));
		// An area clipped away by the screen ends up empty, so it also falls under the 5 px rule
		// and gives null.
		return r.width < 5 || r.height < 5 ? null : r;
	}

	// ------------------------------------------------------------------ tool settings

	public Color getDeafultFontColor() {
		return defaultFontColor;
	}

	public Color getDeafultFontBackgroundColor() {
		return defaultFontBackgroundColor;
	}

	/** Which quick-settings panel fits the current tool. */
	public ToolFlag getValidateCurrentToolSettingFlag() {
		if (currentTool == null) return ToolFlag.TOOL_UNKNOWN;
		String n = currentTool.getToolName();
		if (n.equals(ToolsUtil.TOOL_NAME_AREASELECTION) || n.equals(ToolsUtil.TOOL_NAME_GRABSHAPE)) return ToolFlag.TOOL_DRAG;
		if (n.equals(ToolsUtil.TOOL_NAME_MARKER)) return ToolFlag.TOOL_MARKER;
		if (n.equals(ToolsUtil.TOOL_NAME_TEXT) || n.equals(ToolsUtil.TOOL_NAME_COUNTER)) return ToolFlag.TOOL_TEXT;
		if (n.equals(ToolsUtil.TOOL_NAME_EMOJIS)) return ToolFlag.TOOL_EMOJIS;
		// Every other tool (shapes, pen, blur, photos and the rest) gets the shape settings.
		return ToolFlag.TOOL_SHAPE;
	}

	/** An emoji picked in a popup: the next drag places it. */
	public void setEmojiIcon(Emoji emoji) {
		// Stored before selectTool runs, because selectTool keeps pendingImage for the emoji tool
		// only when it already holds a FlatSVGIcon.
		pendingImage = new FlatSVGIcon(IconUtil.ICON_EMOJIS_PATH + emoji.getFilename());
		if (currentTool != Tools.EMOJIS) selectTool(Tools.EMOJIS);
		// Gives the overlay the keyboard back from the emoji popup so its key bindings work again.
		requestFocus();
	}

	// ------------------------------------------------------------------ bars

	private void buildTools() {
		// Area selection is always first and is the initially selected button, as currentTool
		// starts on it.
		List<Tool> tools = new ArrayList<>(List.of(Tools.AREASELECTION));
		if (SignInManager.hasPermission(Permission.ALLOW_MOVE_SHAPES)) tools.add(Tools.GRABSHAPE);
		tools.addAll(List.of(Tools.RECTANGLE, Tools.CIRCLE, Tools.TRIANGLE, Tools.PENTAGON, Tools.HEXAGON, Tools.STAR,
				Tools.CROSS, Tools.ARROW, Tools.LINE, Tools.PEN, Tools.MARKER, Tools.TEXT));
		if (SignInManager.hasPermission(Permission.ALLOW_BLUR_CONTENT)) tools.add(Tools.BLUR);
		if (SignInManager.hasPermission(Permission.ALLOW_EMOJIS)) tools.add(Tools.EMOJIS);
		List<Tool> more = new ArrayList<>();
		if (SignInManager.hasPermission(Permission.ALLOW_DIGIT_MARKER)) more.add(Tools.COUNTER);
		if (SignInManager.hasPermission(Permission.ALLOW_IMAGE_PATCH)) more.add(Tools.ADDPHOTOS);
		for (Tool tool : tools) {
			JToggleButton button = toolButton(tool);
			toolGroup.add(button);
			button.setSelected(tool == currentTool);
			toolBar.addTool(button);
		}
		if (!more.isEmpty()) {
			// Secondary tools sit in the More Tools popup.
			JButton moreButton = button("Assets/Icons/moreTools.svg", "More Tools", null);
			// The popup gets new buttons on every click; they aren't added to toolGroup, so the
			// highlighting loop in selectTool doesn't reach them.
			moreButton.addActionListener(e -> {
				HashSet<Component> set = new HashSet<>();
				for (Tool tool : more) set.add(toolButton(tool));
				MoreToolsDialog dialog = MoreToolsDialog.startMoreToolsDialog(set);
				Point at = moreButton.getLocationOnScreen();
				dialog.setLocation(at.x + moreButton.getWidth() + 8, at.y);
				dialog.setVisible(true);
			});
			toolBar.addTool(moreButton);
		}
		toolBar.addTool(button("Assets/Icons/undo.svg", "Undo", Basic.SHORT_UNDO, this::undo));
		toolBar.addTool(button("Assets/Icons/redo.svg", "Redo", Basic.SHORT_REDO, this::redoLast));
		toolBar.addTool(button("Assets/Icons/setting_panel.svg", "Tool Settings", Basic.SHORT_SETTING, this::openSettingsPopup));
	}

	private void buildActions() {
		actionBar.addTool(button("Assets/Icons/scroll_capture.svg", "Scrolling Screenshot", null, this::scrollCapture));
		actionBar.addTool(button("Assets/Icons/copy-image.svg", "Copy", Basic.SHORT_COPY, this::copy));
		actionBar.addTool(button("Assets/Icons/save.svg", "Save", Basic.SHORT_SAVE, this::save));
		actionBar.addTool(button("Assets/Icons/download.svg", "Download", Basic.SHORT_DOWNLOAD, this::download));
		actionBar.addTool(button("Assets/Icons/print.svg", "Print", Basic.SHORT_PRINT, this::print));
		actionBar.addTool(button("Assets/Icons/share.svg", "Share", null, this::share));
		actionBar.addTool(button("Assets/Icons/cloud_upload.svg", "Upload", Basic.SHORT_UPLOAD, this::upload));
		// The tooltip shows Escape, the same key registerKeys binds to close.
		actionBar.addTool(button("Assets/Icons/close.svg", "Cancel", "ESCAPE", this::close));
	}

	private JToggleButton toolButton(Tool tool) {
		JToggleButton b = new JToggleButton(tool.getIcon());
		b.setToolTipText(tool.getToolTipText());
		b.setFocusable(false);
		b.setBorder(ToolsUtil.TOOL_PADDING);
		b.addActionListener(e -> {
			selectTool(tool);
			// Picking a secondary tool also closes the More Tools popup.
			if (tool.isMoreTool()) MoreToolsDialog.closeMoreToolModal();
		});
		return b;
	}

	private JButton button(String icon, String title, String key, Runnable action) {
		JButton b = button(icon, title, key);
		b.addActionListener(e -> action.run());
		return b;
	}

	private JButton button(String icon, String title, String key) {
		JButton b = new JButton(new SvgIcon(icon, ToolsUtil.TOOL_ICON_SIZE, ToolsUtil.TOOL_ICON_SIZE));
		// The shortcut, when there is one, appears in the tooltip in the form
		// SettingsDialog.convertKey gives.
		b.setToolTipText(key == null ? title : title + " (" + SettingsDialog.convertKey(key) + ")");
		b.setFocusable(false);
		b.setBorder(ToolsUtil.TOOL_PADDING);
		return b;
	}

	private void selectTool(Tool tool) {
		// An open text box is turned into a shape before the tool changes, so the typed text isn't
		// lost.
		commitText();
		// Choosing add-photo opens a file chooser; cancelling or an unreadable file keeps the
		// previous tool.
		if (tool == Tools.ADDPHOTOS && !pickPhoto()) return;
		// pendingImage survives only for add-photo (just loaded) and for the emoji tool holding an
		// emoji icon; any other tool drops it.
		if (tool != Tools.ADDPHOTOS && !(tool == Tools.EMOJIS && pendingImage instanceof FlatSVGIcon)) pendingImage = null;
		currentTool = tool;
		for (var e = toolGroup.getElements(); e.hasMoreElements();) {
			AbstractButton b = e.nextElement();
			// Buttons are matched to the tool by tooltip text, since the buttons don't keep their
			// Tool.
			b.setSelected(tool.getToolTipText().equals(b.getToolTipText()));
		}
		// Switching tools drops the grabbed shape and its handles.
		if (grabbed != null) grabbed.setSelected(false);
		grabbed = null;
		toolBar.validateToolSettings();
		// Picking the emoji tool with nothing chosen opens the settings popup when the plan lacks
		// the shortcut-panel permission.
		if (tool == Tools.EMOJIS && pendingImage == null && !SignInManager.hasPermission(Permission.ALLOW_SHORTCUT_SETTING_PANEL))
			openSettingsPopup();
		board.setCursor(tool.getCursor());
		placeBars();
	}

	private boolean pickPhoto() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Pictures", "png", "jpg", "jpeg", "gif", "bmp"));
		try {
			if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return false;
			pendingImage = ImageIO.read(chooser.getSelectedFile());
			return pendingImage != null;
		} catch (Exception e) {
			SweetAlert.log(e);
			return false;
		}
	}

	private void openSettingsPopup() {
		SettingsPopup popup = SettingsPopup.startSettingsPopup();
		// With the tool bar hidden, the popup is placed relative to the overlay's centre instead.
		Point at = toolBar.isVisible() ? toolBar.getLocationOnScreen() : new Point(getWidth() / 2, getHeight() / 2);
		// The popup goes left of the tool bar, 8 px away, but never past the left screen edge.
		popup.setLocation(Math.max(0, at.x - popup.getWidth() - 8), at.y);
		popup.setVisible(true);
	}

	/** Puts the tool bar beside the selection and the action bar under it, or inside when there is no room. */
	private void placeBars() {
		// Both bars hide while a press is in progress and whenever there is no selection.
		boolean show = selection != null && press == null;
		toolBar.setVisible(show);
		actionBar.setVisible(show);
		if (!show) return;
		int gap = 8, w = getWidth(), h = getHeight();
		Dimension t = toolBar.getPreferredSize(), a = actionBar.getPreferredSize();
		Rectangle s = selection;
		int tx;
		// Tries right of the selection, then left, then inside its right edge: on a 1280 px
		// screen, a selection at x 1000, 250 wide, and a 48 px bar don't fit on the right (1306),
		// so the bar goes to 944.
		if (s.x + s.width + gap + t.width <= w) {
			tx = s.x + s.width + gap;
			toolBar.setTlocator(TLOCATOR.VFHR);
		} else if (s.x - gap - t.width >= 0) {
			tx = s.x - gap - t.width;
			toolBar.setTlocator(TLOCATOR.VFHL);
		} else {
			tx = s.x + s.width - gap - t.width;
			toolBar.setTlocator(TLOCATOR.VFHI);
		}
		// The tool bar's top follows the selection top but is kept inside the screen.
		int ty = Math.max(0, Math.min(s.y, h - t.height));
		// The action bar lines up with the selection's right edge, clamped so it stays within the
		// screen.
		int ax = Math.max(0, Math.min(s.x + s.width - a.width, w - a.width)), ay;
		// Same order vertically: below the selection, then above, then inside its bottom edge.
		if (s.y + s.height + gap + a.height <= h) {
			ay = s.y + s.height + gap;
			actionBar.setTlocator(TLOCATOR.VFWB);
		} else if (s.y - gap - a.height >= 0) {
			ay = s.y - gap - a.height;
			actionBar.setTlocator(TLOCATOR.VFWT);
		} else {
			ay = s.y + s.height - gap - a.height;
			actionBar.setTlocator(TLOCATOR.VFWI);
		}
		toolBar.validateToolSettingLocation();
		toolBar.setBounds(Math.max(0, tx), ty, t.width, t.height);
		actionBar.setBounds(ax, Math.max(0, ay), a.width, a.height);
		board.revalidate();
		board.repaint();
	}

	private void registerKeys() {
		bind("ESCAPE", this::close);
		// Escape and the configurable cancel key both close the overlay.
		bind(Basic.SHORT_CANCEL, this::close);
		bind(Basic.SHORT_UNDO, this::undo);
		// Ctrl+Z always undoes, besides whatever the configured undo key is.
		bind("ctrl Z", this::undo);
		bind(Basic.SHORT_REDO, this::redoLast);
		bind(Basic.SHORT_COPY, this::copy);
		bind(Basic.SHORT_SAVE, this::save);
		bind(Basic.SHORT_DOWNLOAD, this::download);
		bind(Basic.SHORT_UPLOAD, this::upload);
		bind(Basic.SHORT_PRINT, this::print);
		bind(Basic.SHORT_SETTING, this::openSettingsPopup);
		bind(Basic.SHORT_SELECTFULL, () -> setSelection(new Rectangle(0, 0, getWidth(), getHeight())));
		bind(Basic.SHORT_CLEARSELECTION, () -> setSelection(null));
		// Clears all shapes and the redo list and resets the counter, so this can't be undone.
		bind(Basic.SHORT_CLEAR_LAYERS, () -> {
			shapes.clear();
			redo.clear();
			counter = 1;
			board.repaint();
		});
		// A focused text box handles its own arrow keys first, so these window-wide bindings only
		// nudge while no text box has the focus.
		bind("LEFT", () -> nudge(-1, 0));
		bind("RIGHT", () -> nudge(1, 0));
		bind("UP", () -> nudge(0, -1));
		bind("DOWN", () -> nudge(0, 1));
	}

	private void bind(String key, Runnable action) {
		// The key string is both the input-map value and the action name, so binding the same
		// string again replaces the earlier action.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key), key);
		getRootPane().getActionMap().put(key, new AbstractAction() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				action.run();
			}
		});
	}

	private void nudge(int dx, int dy) {
		if (selection == null) return;
		Rectangle moved = new Rectangle(selection);
		moved.translate(dx, dy);
		// A 1 px move is dropped when it would push the area past the window's edge.
		if (new Rectangle(getSize()).contains(moved)) setSelection(moved);
	}

	private void setSelection(Rectangle r) {
		selection = r;
		// Only a non-null area is saved, so clearing the selection keeps the last saved area for
		// the next overlay.
		if (r != null && Pref.CanKeepSelectedArea()) Pref.prefs.put(Pref.SELECTED_AREA_PREF, TypeCast.RTS(r));
		placeBars();
	}

	// ------------------------------------------------------------------ drawing

	private void undo() {
		// An open text box is committed first, so an undo right after typing removes that new
		// text.
		commitText();
		if (shapes.isEmpty()) return;
		// Shapes move between the two lists; addShape empties redo, so a new shape ends any redo
		// chain.
		redo.add(shapes.remove(shapes.size() - 1));
		board.repaint();
	}

	private void redoLast() {
		if (redo.isEmpty()) return;
		shapes.add(redo.remove(redo.size() - 1));
		board.repaint();
	}

	private Shape startShape(Point p) {
		String n = currentTool.getToolName();
		// Pen and marker start a point list; the marker takes its own colour, the pen the paint
		// colour.
		if (n.equals(ToolsUtil.TOOL_NAME_PEN) || n.equals(ToolsUtil.TOOL_NAME_MARKER)) {
			ArrayList<Point> points = new ArrayList<>(List.of(new Point(p)));
			Color c = n.equals(ToolsUtil.TOOL_NAME_MARKER) ? currentMarkerColor : currentPaintColor;
			return new Shape(currentTool, points, c, currentPaintThinness);
		}
		MouseDao data = new MouseDao();
		data.setPressPosition(new Point(p));
		data.setReleasePosition(new Point(p));
		data.setAreaData(new Rectangle(p.x, p.y, 0, 0));
		if (n.equals(ToolsUtil.TOOL_NAME_EMOJIS) || n.equals(ToolsUtil.TOOL_NAME_ADDPHOTOS)) {
			// Returns null when no emoji or picture is pending, so the press draws nothing.
			return pendingImage == null ? null : new Shape(currentTool, pendingImage, data);
		}
		// Blur starts with no picture; dragShape supplies the pixelated picture as the area grows.
		if (n.equals(ToolsUtil.TOOL_NAME_BLUR)) return new Shape(currentTool, (Object) null, data);
		return new Shape(currentTool, data, currentPaintColor, currentPaintThinness);
	}

	private void dragShape(Shape shape, Point p) {
		// Stroke shapes grow by one point per event; other shapes get their rectangle recomputed
		// from the press point, whatever the drag direction.
		if (shape.getLineList() != null && !shape.getLineList().isEmpty() && currentTool.isTool()) {
			shape.getLineList().add(new Point(p));
			return;
		}
		MouseDao data = shape.getMData();
		data.setReleasePosition(new Point(p));
		Point a = data.getPressPosition();
		data.setAreaData(new Rectangle(Math.min(a.x, p.x), Math.min(a.y, p.y), Math.abs(a.x - p.x), Math.abs(a.y - p.y)));
		if (ToolsUtil.TOOL_NAME_BLUR.equals(currentTool.getToolName()) && data.isAreaSizeValid()) {
			// A new pixel image sized to the area is made on every drag event once the area is
			// large enough.
			shape.setSelectedImg(Drawer.drawPixelImage(data.getAreaData().width, data.getAreaData().height, BufferedImage.TYPE_INT_ARGB));
		}
	}

	private void addCounter(Point p) {
		// Post-increment: the first counter shows 1 and the field moves on to 2.
		String message = String.valueOf(counter++);
		Graphics2D g = (Graphics2D) viewImage.getGraphics();
		var metrics = g.getFontMetrics(defaultFont);
		g.dispose();
		int padding = 8;
		// The badge is a square of the larger of text width and line height plus 8 px on each
		// side: a 14 px wide, 17 px high number gives 33 px, centred on the click.
		int d = Math.max(metrics.stringWidth(message), metrics.getHeight()) + padding * 2;
		Text text = new Text(new Rectangle(p.x - d / 2, p.y - d / 2, d, d), defaultFont, currentPaintColor, defaultFontColor, message, padding, padding);
		addShape(new Shape(Tools.COUNTER, text, currentPaintColor, currentPaintThinness));
	}

	private void addShape(Shape shape) {
		shapes.add(shape);
		redo.clear();
		board.repaint();
	}

	/** Opens an inline text box at the point; it becomes a text shape when focus leaves it. */
	private void startText(Point p) {
		JTextArea area = new JTextArea();
		area.setFont(defaultFont);
		area.setForeground(defaultFontColor);
		area.setCaretColor(defaultFontColor);
		area.setBackground(defaultFontBackgroundColor);
		// A fully transparent background makes the box non-opaque, so the screenshot shows through
		// behind the text.
		area.setOpaque(defaultFontBackgroundColor.getAlpha() > 0);
		area.setBorder(null);
		area.setLocation(p);
		area.setSize(Math.max(20, area.getPreferredSize().width), area.getPreferredSize().height);
		area.getDocument().addDocumentListener(new DocumentListener() {
			// The resize is deferred so the preferred size already reflects the edited text; the
			// extra 4 px keeps the caret visible.
			private void grow() {
				SwingUtilities.invokeLater(() -> area.setSize(Math.max(20, area.getPreferredSize().width + 4), area.getPreferredSize().height));
			}

			public void insertUpdate(DocumentEvent e) { grow(); }

			public void removeUpdate(DocumentEvent e) { grow(); }

			public void changedUpdate(DocumentEvent e) { grow(); }
		});
		// Escape and Ctrl+Enter commit the text from inside the box, where the window-wide Escape
		// binding isn't reached.
		area.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "commitText");
		area.getInputMap().put(KeyStroke.getKeyStroke("ctrl ENTER"), "commitText");
		area.getActionMap().put("commitText", new AbstractAction() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				commitText();
			}
		});
		board.add(area);
		textEditor = area;
		area.requestFocusInWindow();
	}

	private void commitText() {
		JTextArea area = textEditor;
		if (area == null) return;
		// The field is cleared before anything else, so a nested call sees null and returns
		// instead of committing twice.
		textEditor = null;
		board.remove(area);
		// Blank text adds no shape; the box is simply removed.
		if (!area.getText().isBlank()) {
			// The caret is made transparent so it isn't painted into the picture of the text.
			area.setCaretColor(Basic.TRANSPARENT);
			area.setSize(area.getPreferredSize());
			BufferedImage img = new BufferedImage(Math.max(1, area.getWidth()), Math.max(1, area.getHeight()), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			Canvas.setRenders(g);
			area.paint(g);
			g.dispose();
			// The text becomes a picture at the box position; the text, font and colours are kept
			// with it through setTextSource.
			Shape shape = new Shape(Tools.TEXT, img, area.getLocation());
			shape.setTextSource(area.getText(), area.getFont(), area.getForeground(), area.getBackground(), 0, 0);
			addShape(shape);
		}
		board.repaint();
		requestFocus();
	}

	// ------------------------------------------------------------------ finishing

	/** The selection with its shapes at device resolution, watermarked; null without a selection. */
	BufferedImage composeSelection() {
		commitText();
		if (selection == null) return null;
		// Shapes are drawn on a copy so the frozen screen itself stays untouched for further
		// edits.
		BufferedImage full = new BufferedImage(screenImage.getWidth(), screenImage.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = full.createGraphics();
		g.drawImage(screenImage, 0, 0, null);
		Canvas.setRenders(g);
		for (Shape shape : shapes) {
			// Each shape is drawn without its selection mark and with HD turned off, then put back
			// selected as before and with HD on.
			boolean selected = shape.isSelected();
			shape.setSelected(false);
			shape.setHDShape(false);
			shape.draw((Graphics2D) g.create());
			shape.setHDShape(true);
			shape.setSelected(selected);
		}
		g.dispose();
		// The logical selection is mapped to device pixels and clipped to the image; an empty
		// result gives null.
		Rectangle area = getResolutionSize(selection).intersection(new Rectangle(full.getWidth(), full.getHeight()));
		if (area.isEmpty()) return null;
		BufferedImage out = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D og = out.createGraphics();
		// getSubimage shares the full image's pixels, so the crop is copied into its own image
		// before watermarking.
		og.drawImage(full.getSubimage(area.x, area.y, area.width, area.height), 0, 0, null);
		og.dispose();
		return Canvas.addWaterMarkToImage(out);
	}

	/** Composes the picture and closes the overlay when the permission is granted. */
	private BufferedImage finish(String permission, String title) {
		// The permission is checked before composing, so a refused action leaves the overlay and
		// its marks as they were.
		if (!SignInManager.hasPermission(permission)) {
			SweetAlert.showAlert(LangUtil.PluckStr("You don't have access to :param.", title));
			return null;
		}
		BufferedImage image = composeSelection();
		if (image == null) {
			SweetAlert.showAlert("Select an area first.");
			return null;
		}
		// The overlay closes only after a picture was composed, so a missing selection leaves it
		// open for another try.
		close();
		return image;
	}

	private void copy() {
		BufferedImage image = finish(Permission.COPY_SCREENSHOT, "Copy Screenshot");
		if (image != null) ATCapture.copyBufferedImage("Copy Screenshot", Pref.CopyScreenshotMessage(), image);
	}

	private void save() {
		BufferedImage image = finish(Permission.SAVE_SCREENSHOT, "Save Screenshot");
		if (image == null) return;
		// The notification is only posted when a file comes back from the save.
		File file = QRUtil.saveScreenshot(image, null);
		if (file != null) notifySaved("Save Screenshot", Pref.SaveScreenshotMessage(file), file, image);
	}

	private void download() {
		BufferedImage image = finish(Permission.DOWNLOAD_SCREENSHOT, "Download Screenshot");
		if (image == null) return;
		try {
			// The file name is a timestamp string plus the configured format, which is also the
			// ImageIO format name.
			File file = new File(SysFileUtil.DIR_DOWNLOADS, TypeCast.dateToString() + "." + Pref.GetScreenshotFormat());
			file.getParentFile().mkdirs();
			ImageIO.write(image, Pref.GetScreenshotFormat(), file);
			notifySaved("Download Screenshot", Pref.DownloadScreenshotMessage(file), file, image);
		} catch (Exception e) {
			SweetAlert.show(e);
		}
	}

	private static void notifySaved(String title, String message, File file, BufferedImage image) {
		// Posts a clickable notification that reveals the file, or lets the helper ask with a
		// dialog instead.
		if (CheckAndNotifyForRevealInExplorer(title, message, file)) {
			ATCapture.getAtCaptureObj().showSweetNotification(title, message, image, new NotificationListener() {
				@Override
				public void onNotificationClick(NotificationEvent evt, NotificationDao dao) {
					revealFileInFolder(file);
				}
			}, NotificationDao.NotifyType.DONE);
		}
	}

	private void print() {
		BufferedImage image = finish(Permission.PRINT_SCREENSHOT, "Print Screenshot");
		if (image != null && QRUtil.printBufferedImage(image)) SweetAlert.show(Pref.PrintScreenshotMessage(), SweetAlert.DONE);
	}

	private void upload() {
		BufferedImage image = finish(Permission.UPLOAD_SCREENSHOT, "Upload Screenshot");
		if (image != null) uploadImage(image, null);
	}

	private static UploaderDialog uploadImage(BufferedImage image, UploadListener extra) {
		UploadSourceType type = UploadSourceType.SYSTEM;
		UploaderDialog dialog = new UploaderDialog(new UploadDao(image, UploadDao.UploadType.IMAGE), type);
		dialog.addUploadListener(new UploadListener() {
			@Override
			public void uploadCanceled(UploadDao data) {
				// A cancelled upload offers a fresh UploaderDialog with the same data, either from
				// a notification click or from the helper's dialog.
				if (CheckAndNotify("Upload Canceled!", "Click here to re-upload the screenshot", data, type)) {
					ATCapture.getAtCaptureObj().showSweetNotification("Upload Canceled!", "Click here to re-upload the screenshot", image, new NotificationListener() {
						@Override
						public void onNotificationClick(NotificationEvent evt, NotificationDao dao) {
							new UploaderDialog(data, type);
						}
					}, NotificationDao.NotifyType.WARNING);
				}
			}
		});
		// A caller's listener is added after the cancel listener, on the same dialog.
		if (extra != null) dialog.addUploadListener(extra);
		return dialog;
	}

	/** The system share window where there is one; otherwise the web share menu for an uploaded link. */
	private void share() {
		// Checked here as well so the web path, which composes only later, refuses at once.
		if (!SignInManager.hasPermission(Permission.SHARE_SCREENSHOT)) {
			SweetAlert.showAlert(LangUtil.PluckStr("You don't have access to :param.", "Share Screenshot"));
			return;
		}
		if (NativeShare.isSupported()) {
			// On the native path the overlay closes as soon as the picture is composed, before the
			// share window reports back.
			BufferedImage image = finish(Permission.SHARE_SCREENSHOT, "Share Screenshot");
			if (image != null) NativeShare.shareImage(image, "Screenshot", ok -> {
				if (!ok) SweetAlert.showAlert("The share window couldn't be opened.");
			});
			return;
		}
		// Without native sharing, the Share popup opens on the board and the overlay stays open
		// until an upload-share is chosen.
		Share share = new Share(board);
		share.addUploadShareListener(e -> {
			// Composes under the upload permission, since this path uploads the picture before
			// sharing its link.
			BufferedImage image = finish(Permission.UPLOAD_SCREENSHOT, "Upload Screenshot");
			if (image == null) return;
			uploadImage(image, new UploadListener() {
				@Override
				public void fileUploaded(String fileUrl, String fileName) {
					// Once uploaded, the link is given to the popup and the original share event
					// is replayed with it.
					share.setUrlPath(fileUrl);
					share.setImageUrlPath(fileUrl);
					share.doShareEvent(e);
				}
			});
		});
	}

	private void scrollCapture() {
		if (selection == null) {
			SweetAlert.showAlert("Select an area first.");
			return;
		}
		// TrialOffer may refuse scrolling capture for this plan, and then the overlay stays open.
		if (!TrialOffer.checkScrolling(this)) return;
		// A copy of the area is taken while the selection is still at hand, before the overlay
		// closes.
		Rectangle area = new Rectangle(selection);
		close();
		// Give the overlay time to leave the screen before the first frame is grabbed.
		javax.swing.Timer t = new javax.swing.Timer(300, e -> ScrollCapture.start(area));
		t.setRepeats(false);
		t.start();
	}

	/**
	 * True when the caller should post its clickable notification. Without the notification list
	 * the cancelled upload is offered again in a plain question instead.
	 */
	public static boolean CheckAndNotify(String title, String message, UploadDao data, UploadSourceType sourceType) {
		// Null data or notifications switched off give false without asking anything.
		if (data == null || !Pref.CanShowNotification()) return false;
		if (canPostNotification()) return true;
		// The dialog's Yes opens a new uploader for the same data; either way false stops the
		// caller from also posting a notification.
		if (JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			new UploaderDialog(data, sourceType);
		}
		return false;
	}

	/** As {@link #CheckAndNotify}, offering to show the saved file instead. */
	public static boolean CheckAndNotifyForRevealInExplorer(String title, String message, File file) {
		if (file == null || !Pref.CanShowNotification()) return false;
		if (canPostNotification()) return true;
		if (JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			revealFileInFolder(file);
		}
		return false;
	}

	/**
	 * True only when the app object exists, its notifications are on and the notification manager
	 * is running.
	 */
	private static boolean canPostNotification() {
		return ATCapture.getAtCaptureObj() != null && Pref.GetATNotificationEnabled()
				&& NotificationManager.getNotificationManagerObj() != null;
	}

	/** Shows the file selected in the system's file manager (its folder where selecting isn't possible). */
	public static void revealFileInFolder(File file) {
		if (file == null) return;
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		// A directory is opened as is; for a file its parent folder is the fallback target.
		File folder = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
		try {
			if (os.contains("win")) {
				// Windows and macOS each have a command that opens the folder with the file
				// selected.
				new ProcessBuilder("explorer.exe", "/select,", file.getAbsolutePath()).start();
			} else if (os.contains("mac")) {
				new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
			} else {
				// The freedesktop file-manager call selects the file; without a file manager that
				// answers it, the folder is opened. Waiting for the answer stays off the caller's thread.
				new Thread(() -> {
					try {
						Process show = new ProcessBuilder("dbus-send", "--session", "--print-reply", "--reply-timeout=3000",
								"--dest=org.freedesktop.FileManager1", "/org/freedesktop/FileManager1", "org.freedesktop.FileManager1.ShowItems",
								"array:string:" + file.getAbsoluteFile().toURI(), "string:").redirectErrorStream(true).start();
						// A non-zero exit from dbus-send, such as no answering service or the 3 s
						// reply timeout, leads to opening the folder with xdg-open.
						if (show.waitFor() != 0) new ProcessBuilder("xdg-open", folder.getAbsolutePath()).start();
					} catch (Exception e) {
						openFolder(folder);
					}
				}, "atc-reveal-file").start();
			}
		} catch (Exception e) {
			// Any failure to start a process falls back to opening the folder through Desktop;
			// that failure is only logged.
			openFolder(folder);
		}
	}

	private static void openFolder(File folder) {
		try {
			Desktop.getDesktop().open(folder);
		} catch (Exception e) {
			SweetAlert.log(e);
		}
	}

	// ------------------------------------------------------------------ the overlay

	private class Board extends JPanel {
		Board() {
			// The board starts with the area-selection cursor because that is the starting tool.
			setCursor(Tools.AREASELECTION.getCursor());
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			// Works on a copy with its own clip, so the settings here don't leak into Swing's
			// Graphics.
			g2.setClip(0, 0, getWidth(), getHeight());
			Canvas.setRenders(g2);
			g2.drawImage(viewImage, 0, 0, null);
			g2.setColor(Basic.DRAWER_PARENT_FILL_COLOR);
			// The frozen view is dimmed across the whole board before the selection is drawn.
			g2.fillRect(0, 0, getWidth(), getHeight());
			if (selection != null && !selection.isEmpty()) {
				// Drawer is given the view image and the selection to draw that area over the
				// dimmed backdrop.
				Drawer.drawDrawerRectWithImg(g2, selection, viewImage, 0f);
				Graphics2D sg = (Graphics2D) g2.create();
				// Shapes, the shape in progress and the grab handles are clipped to the selection,
				// so nothing shows outside it.
				sg.clip(selection);
				// Each shape draws on its own Graphics copy, so transforms or strokes one sets
				// don't reach the next.
				for (Shape shape : shapes) shape.draw((Graphics2D) sg.create());
				if (drawing != null) drawing.draw((Graphics2D) sg.create());
				if (grabbed != null) grabbed.paintHandles(sg);
				// Pen and marker show their cursor icon at the last pointer position.
				if (last != null && (currentTool == Tools.PEN || currentTool == Tools.MARKER)) Drawer.validateCursorIcon(sg, last, currentTool);
				sg.dispose();
			}
			g2.dispose();
		}
	}

	private class BoardMouse extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			// Only the left button starts anything; other buttons are ignored.
			if (!SwingUtilities.isLeftMouseButton(e)) return;
			// A press anywhere first commits an open text box.
			commitText();
			Point p = e.getPoint();
			press = p;
			last = p;
			// Any tool press without a selection draws the area first; with one, only the area
			// tool edits it.
			selecting = currentTool == Tools.AREASELECTION || selection == null;
			if (selecting) {
				selectionMode = selectionMode(p);
				placeBars();
			} else if (currentTool == Tools.GRABSHAPE) {
				// A handle of the grabbed shape within 8 px wins; otherwise the topmost shape
				// under the point is picked, or none.
				grabHandle = grabbed == null ? -1 : grabbed.handleAt(p, 8);
				if (grabHandle < 0) {
					if (grabbed != null) grabbed.setSelected(false);
					grabbed = null;
					// The list is searched from the end, so the most recently added shape on top
					// is grabbed first.
					for (int i = shapes.size() - 1; i >= 0 && grabbed == null; i--) {
						if (shapes.get(i).contains(p)) grabbed = shapes.get(i);
					}
					if (grabbed != null) grabbed.setSelected(true);
				} else {
					grabbed.beginResize();
				}
			} else if (currentTool == Tools.TEXT) {
				// Text and counter act on the press alone; clearing press makes the drag and
				// release handlers ignore this gesture.
				press = null;
				startText(p);
			} else if (currentTool == Tools.COUNTER) {
				press = null;
				addCounter(p);
			} else {
				drawing = startShape(p);
			}
			board.repaint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// Presses that started no drag (text, counter or non-left buttons) are ignored here.
			if (press == null) return;
			Point p = e.getPoint();
			if (selecting) {
				dragSelection(p);
			} else if (currentTool == Tools.GRABSHAPE && grabbed != null) {
				// Moving uses the step since the last event, so the shape follows the pointer
				// without drifting.
				if (grabHandle >= 0) grabbed.resizeTo(grabHandle, p);
				else grabbed.movePosition(p.x - last.x, p.y - last.y);
			} else if (drawing != null) {
				dragShape(drawing, p);
			}
			last = p;
			board.repaint();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (press == null) return;
			Point p = e.getPoint();
			// A resize by handle ends on release, and endResize comes before any new shape is
			// handled.
			if (currentTool == Tools.GRABSHAPE && grabbed != null && grabHandle >= 0) grabbed.endResize();
			if (drawing != null) {
				dragShape(drawing, p);
				boolean stroke = drawing.getLineList() != null && drawing.getLineList().size() > 1 && currentTool.isTool();
				// A shape is kept if it is a stroke of two or more points, has a valid area, or at
				// least moved from its press point; a bare click is dropped.
				if (stroke || drawing.getMData().isAreaSizeValid() || !drawing.getMData().getPressPosition().equals(drawing.getMData().getReleasePosition())) addShape(drawing);
				drawing = null;
			} else if (selecting) {
				dragSelection(p);
			}
			press = null;
			// Called even when unchanged: it saves the area and shows the bars again now that
			// press is null.
			setSelection(selection);
			// With the selected-area hotkey or instant copy on, the new area is copied at once,
			// and copy closes the overlay when it succeeds.
			if (selecting && selection != null && (shortcutSelectedAreaCapture || Pref.InstantCopySelectedArea())) {
				copy();
			}
			selecting = false;
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			last = e.getPoint();
			if (currentTool == Tools.PEN || currentTool == Tools.MARKER) board.repaint();
		}

		/** 0 draws a new area, 1 moves it, 2..5 drag the corner TL, TR, BL, BR. */
		private int selectionMode(Point p) {
			// Corners are checked in order TL, TR, BL, BR; a hit within 8 px resizes, a point
			// inside moves, anything else draws anew.
			if (selection == null) return 0;
			Rectangle s = selection;
			Point[] corners = { new Point(s.x, s.y), new Point(s.x + s.width, s.y), new Point(s.x, s.y + s.height),
					new Point(s.x + s.width, s.y + s.height) };
			// Index 3 - i is the opposite corner: for a selection (100, 100, 200, 100), a press
			// near (300, 200) anchors at (100, 100), and dragging to (350, 260) gives (100, 100,
			// 250, 160).
			for (int i = 0; i < 4; i++) {
				if (corners[i].distance(p) <= 8) {
					// Anchor the drag on the opposite corner.
					Point opposite = corners[3 - i];
					press = opposite;
					return 2 + i;
				}
			}
			return s.contains(p) ? 1 : 0;
		}

		private void dragSelection(Point p) {
			if (selectionMode == 1 && selection != null) {
				Rectangle moved = new Rectangle(selection);
				moved.translate(p.x - last.x, p.y - last.y);
				// A moved area is clamped to stay fully inside the overlay.
				moved.x = Math.max(0, Math.min(moved.x, getWidth() - moved.width));
				moved.y = Math.max(0, Math.min(moved.y, getHeight() - moved.height));
				selection = moved;
			} else {
				Rectangle r = selectionBetween(press, p, getSize());
				// In new-area mode a drag under 5 px clears the selection (a click clears it);
				// when resizing, the previous area is kept instead.
				if (r != null || selectionMode == 0) selection = r;
			}
		}
	}
}
