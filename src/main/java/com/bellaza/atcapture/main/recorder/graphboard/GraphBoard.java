/*
 * Shows a frozen screenshot in an undecorated, always-on-top, full-screen dialog and lets the user
 * pick a screen region to pass to RecorderFrame. The constructor captures the screen and builds a
 * layered pane, with the painted screenshot underneath and two floating bars above. It then
 * restores any saved region and registers the keyboard shortcuts. The region lives in
 * finalCaptureSize, and painting, hit-testing, bar placement and persistence all read it. A press
 * either starts drawing a new rectangle (isDragging, through MouseDao) or grabs a handle or the
 * inside of the existing one (isMoving); drags update the region, and releases check its minimum
 * size, fall back if it is too small, then reposition the bars and save. hideEditor is the common
 * exit used by Escape, Ctrl+Alt+Q, the cancel button, window closing and focus loss.
 */
package com.bellaza.atcapture.main.recorder.graphboard;

import com.bellaza.atcapture.main.Accessibility;
import com.bellaza.atcapture.main.capturer.Canvas;
import com.bellaza.atcapture.main.capturer.RobotCapture;
import com.bellaza.atcapture.main.capturer.Tool;
import com.bellaza.atcapture.main.capturer.Tools;
import com.bellaza.atcapture.main.dialogs.SettingsDialog;
import com.bellaza.atcapture.main.recorder.RecorderFrame;
import com.bellaza.atcapture.utilities.Diagnostics;
import com.bellaza.atcapture.utilities.LangUtil;
import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.ToolsUtil;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.constants.TypeCast;
import com.bellaza.atcapture.utilities.dao.MouseDao;
import com.bellaza.atcapture.views.ATSeparator;
import com.bellaza.atcapture.views.ATToolbar;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lombok.Getter;

/**
 * Full-screen region picker. Mouse coordinates and finalCaptureSize are in graphCanvas pixels.
 * graphCanvas fills canvasParent, which sits at the origin of a dialog placed at 0,0 and sized to
 * the screen. validateFinalSize converts to the MODE resolution only for the minimum-size check.
 */
public class GraphBoard extends JDialog {
    /**
     * Most recently started board; set by startGraphBoard and cleared by hideEditor.
     */
    private static GraphBoard graphBoardObj = null;
    /**
     * Every JToolButton adds itself here in its constructor, so validateIcon can reset the
     * highlight on all of them.
     */
    @Getter
    private final HashSet<JToolButton> toolButtons = new HashSet<>();
    /**
     * Minimum region size taken from preferences; validateFinalSize compares it with the region's
     * size after scaling by getResolutionPointSize.
     */
    @Getter
    private final Dimension MFS = TypeCast.STD(Pref.GetDefAreaSelected());
    /**
     * Pixels the region shifts per arrow key press.
     */
    @Getter
    private final int arrowFunSize = 3;
    @Getter
    private GraphCanvas graphCanvas;
    /**
     * Panel that paints the screenshot and the dimmed surround; it holds graphCanvas, which
     * receives the mouse events.
     */
    @Getter
    private JPanel canvasParent;
    /**
     * Tool strip placed beside the region by showToolsPanelAtLocation at MX, MY.
     */
    @Getter
    private ATToolbar toolbar;
    /**
     * Holds the confirm and cancel buttons, placed by showToolsPanelAtLocation at X, Y.
     */
    @Getter
    private ATToolbar controlbar;
    @Getter
    private JLayeredPane toolLayeredPane;
    /**
     * Clicked by clearSelection when set, so the area tool is reselected through
     * ToolSelectListener.
     */
    @Getter
    private JToolButton areaSelectionButton;
    @Getter
    private JFlatButton confirmAreaRegionButton;
    @Getter
    private JFlatButton cancelAreaRegionSelectionButton;
    /**
     * Screenshot taken once in init; null if the capture failed, in which case no image or dimming
     * is painted.
     */
    @Getter
    private BufferedImage screenImage;
    /**
     * Current region in canvas pixels, or null when there is none. It is painted undimmed, drives
     * bar placement, and is what confirm passes on and storeKeepedArea saves.
     */
    @Getter
    private Rectangle finalCaptureSize;
    /**
     * tempHistoryfinalCaptureSize is the region to fall back to when a press-drag-release ends
     * below the minimum size; tempFinalCaptureSize is the region remembered while a double-click
     * has expanded the selection to the full screen.
     */
    @Getter
    private Rectangle tempHistoryfinalCaptureSize, tempFinalCaptureSize;
    /**
     * Kept so hideEditor can unregister exactly the dispatcher instance that was added.
     */
    @Getter
    private RegisteryKey registeryKey;
    /**
     * Most mouse and key handling acts only while this is the area-selection tool.
     */
    @Getter
    private Tool currentTool = Tools.AREASELECTION;
    /**
     * True between a press that starts drawing a new rectangle and its release.
     */
    @Getter
    private boolean isDragging;
    /**
     * True between a press on a handle or inside the region and its release; set only by
     * validateMoving when isClick is true.
     */
    @Getter
    private boolean isMoving = false;
    /**
     * Press, drag and release points plus the rectangle being drawn; null outside a draw.
     */
    @Getter
    private MouseDao mData;
    /**
     * Press point of the current move or resize. Each drag event computes the new region from this
     * point and movingTempSize, not from the previous event, so the result depends only on the
     * total pointer travel.
     */
    @Getter
    private Point movingStartPoint;
    /**
     * Cursor constant from the last hit-test; besides setting the cursor, it selects the branch in
     * modifyFinalSelectedAreaSize.
     */
    @Getter
    private int movingCursor = 0;
    /**
     * Copy of the region taken at the press; null when no move or resize is in progress.
     */
    @Getter
    private Rectangle movingTempSize;
    /**
     * Last pointer position seen by the motion listener.
     */
    @Getter
    private Point normalCursorPoss = new Point(0, 0);
    /**
     * When true, losing window focus does not close the board.
     */
    @Getter
    private boolean hasChildFocus = false;

    private GraphBoard() {
        setTitle("ATCapture");
        setType(Type.UTILITY);
        setAlwaysOnTop(true);
        setUndecorated(true);
        setPreferredSize(Basic.SCREEN_SIZE);
        setIconImage(Basic.BRAND_LOGO);
        // init must run before loadKeepedArea, which positions the bars and repaints graphCanvas,
        // both created by init.
        init();
        loadKeepedArea();
        // pack sizes the dialog to the preferred screen size, and the fixed top-left location
        // makes canvas pixels coincide with screen pixels.
        pack();
        setLocation(0, 0);
        // The Ctrl+Alt shortcuts go through a KeyboardFocusManager dispatcher, so they work
        // whichever component holds focus.
        registerGlobleKeys();
        // Escape closes the board whenever any component in the window has focus.
        getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                hideEditor();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        addKeyListener(new CanvasKeyListener());
        // Clicking away from the board closes it unless hasChildFocus is set.
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                super.windowLostFocus(e);
                if (!hasChildFocus) {
                    hideEditor();
                }
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                hideEditor();
            }
        });
        // Focus is requested so that CanvasKeyListener, registered on the dialog itself, receives
        // the arrow keys.
        requestFocus();
    }

    /**
     * Creates a new board on each call and replaces the static reference; an earlier board is
     * neither reused nor closed here.
     */
    public static GraphBoard startGraphBoard() {
        graphBoardObj = new GraphBoard();
        graphBoardObj.setVisible(true);
        graphBoardObj.toFront();
        return graphBoardObj;
    }

    /**
     * Takes the screenshot with the accessibility tool fully transparent, so it does not appear in
     * the image. Opacity is restored in finally even when the capture fails. Any Throwable from
     * RobotCapture is recorded and shown as an alert, and the method then returns null.
     */
    public static BufferedImage captureScreen() {
        BufferedImage data = null;
        int width = Basic.MODE.getWidth();
        int height = Basic.MODE.getHeight();
        Accessibility accessibilityTool = Accessibility.getAccessibilityTool();
        try {
            if (accessibilityTool != null) {
                accessibilityTool.setOpacity(0);
            }
        } catch (RuntimeException re) {
            // A failure to change opacity is only logged, so the capture still goes ahead.
            SweetAlert.log(re);
        }
        try {
            data = RobotCapture.screen();
        } catch (Throwable ex) {
            Diagnostics.record(ex);
            Throwable e = ex;
            SweetAlert.showAlert(
                    LangUtil.PluckStr(
                            "MultiResolutionImage is not supported: :param",
                            e.getClass().getName() + ": " + e.getMessage()
                    )
            );

        } finally {
            try {
                if (accessibilityTool != null) {
                    accessibilityTool.setOpacity(1);
                }
            } catch (RuntimeException re) {
                SweetAlert.log(re);
            }
        }
        return data;
    }

    /**
     * Scales the origin and the size separately with getResolutionPointSize; width and height are
     * passed as a point only to reuse the same scaling.
     */
    public static Rectangle getResolutionSize(Rectangle rect) {
        Point p1 = getResolutionPointSize(new Point(rect.x, rect.y));
        Point p2 = getResolutionPointSize(new Point(rect.width, rect.height));
        return new Rectangle(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Converts toolkit screen coordinates to the MODE resolution by multiplying by the MODE size
     * and dividing by the toolkit size in int arithmetic, which drops any fraction. Example: with
     * a MODE width of 1920 and a toolkit width of 1280, x=101 gives 193920/1280 = 151. With equal
     * sizes, points come back unchanged.
     */
    public static Point getResolutionPointSize(Point point) {
        Dimension realScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = Basic.MODE.getWidth();
        int height = Basic.MODE.getHeight();
        int screenWidth = realScreenSize.width;
        int screenHeight = realScreenSize.height;
        int x = Math.round((point.x * width / screenWidth));
        int y = Math.round((point.y * height / screenHeight));
        return new Point(x, y);
    }

    /**
     * Dims everything except the region by filling the whole screen, minus the region's area, with
     * black at alpha 150 of 255. A null region dims the entire screen.
     */
    private static void drawRectOutlinedRect(Graphics2D canvas, Rectangle rect) {
        canvas.setColor(new Color(0, 0, 0, 150));
        Area outline = new Area(new Rectangle(0, 0, Basic.SCREEN_SIZE.width, Basic.SCREEN_SIZE.height));
        if (rect != null) {
            outline.subtract(new Area(rect));
        }
        canvas.fill(outline);
    }

    /**
     * Builds the view stack in the dialog's layered pane: canvasParent on layer 1 and both bars on
     * layer 3, so the bars draw over the screenshot. A JLayeredPane has no layout manager, so each
     * child gets an explicit size here and a location later in showToolsPanelAtLocation.
     */
    public void init() {
        toolLayeredPane = getLayeredPane();
        // The dialog is not visible yet when this runs, so the board itself is not in the
        // screenshot.
        screenImage = captureScreen();
        canvasParent = new JPanel(new GridLayout(1, 1)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D canvas = (Graphics2D) g;
                Canvas.setRenders(canvas);
                if (screenImage != null) {
                    // The image is scaled to the screen size so that it lines up with canvas
                    // coordinates even if its pixel size differs.
                    canvas.drawImage(screenImage, 0, 0, Basic.getScreenSize().width, Basic.getScreenSize().height, null);
                    drawRectOutlinedRect(canvas, finalCaptureSize);
                }
            }
        };
        graphCanvas = new GraphCanvas(this);
        graphCanvas.addMouseListener(new CanvasMouseListener());
        graphCanvas.addMouseMotionListener(new CanvasMouseMotionListener());
        // Non-opaque, so the screenshot painted by canvasParent shows through it.
        graphCanvas.setOpaque(false);
        graphCanvas.setToolTipText("Select Area");
        canvasParent.add(graphCanvas);
        canvasParent.setSize(Basic.SCREEN_SIZE);
        toolbar = new ATToolbar(0, 0);
        toolbar.setOrientation(JToolBar.HORIZONTAL);
        toolbar.setOrientation(JToolBar.HORIZONTAL);
        toolbar.setName("Tools & Shapes");
        // Despite the horizontal orientation, BoxLayout Y_AXIS stacks this bar's children
        // vertically.
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.Y_AXIS));
        toolbar.setFloatable(false);
        toolbar.setRollover(true);
        controlbar = new ATToolbar(ToolsUtil.TOOL_BORDER_RADIUS_SIZE, ToolsUtil.TOOL_BORDER_SIZE);
        controlbar.setBorder(ToolsUtil.TOOL_BOTTOM_PADDING);
        controlbar.setOrientation(JToolBar.HORIZONTAL);
        controlbar.setName("Controls");
        controlbar.setLayout(new BoxLayout(controlbar, BoxLayout.X_AXIS));
        controlbar.setFloatable(false);
        controlbar.setRollover(true);
        //control
        SvgIcon confirmIcon = new SvgIcon("Assets/Icons/check.svg", 20, 20, false);
        confirmIcon.changeColor(Color.decode("#0dab1b"));
        confirmAreaRegionButton = new JFlatButton(confirmIcon, "Confirm Region");
        SvgIcon cancelIcon = new SvgIcon("Assets/Icons/cancel.svg", 20, 20, false);
        cancelIcon.changeColor(Color.RED);
        // The tooltip shows the close shortcut formatted by SettingsDialog.convertKey; JFlatButton
        // then lower-cases everything after the first character.
        cancelAreaRegionSelectionButton = new JFlatButton(cancelIcon,
                LangUtil.PluckStr("Cancel (:param)", SettingsDialog.convertKey("ctrl alt Q")));

        controlbar.add(confirmAreaRegionButton);
        controlbar.add(new ATSeparator(SwingConstants.VERTICAL));
        controlbar.add(cancelAreaRegionSelectionButton);

        // Sizes must be fixed before showToolsPanelAtLocation, which reads the width and height of
        // both bars to place them.
        controlbar.setSize(controlbar.getPreferredSize());
        toolbar.setSize(toolbar.getPreferredSize());
        toolLayeredPane.add(canvasParent, Integer.valueOf(1));
        toolLayeredPane.add(toolbar, Integer.valueOf(3));
        toolLayeredPane.add(controlbar, Integer.valueOf(3));
        // The bars stay hidden until a valid region exists.
        validateToolsView(false);
    }

    /**
     * Clears the static reference, unregisters the global dispatcher and disposes the dialog. The
     * dispatcher is registered with the KeyboardFocusManager rather than the window, so without
     * removal the Ctrl+Alt shortcuts would keep reaching this board after it is gone.
     */
    public void hideEditor() {
        graphBoardObj = null;
        removeGlobleKeys();
        this.dispose();
    }

    private void registerGlobleKeys() {
        registeryKey = new RegisteryKey();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(registeryKey);
    }

    private void removeGlobleKeys() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(registeryKey);
    }

    /**
     * Restores the region saved by storeKeepedArea when the preference allows it. A stored region
     * below the minimum size still lands in finalCaptureSize, but the bars stay hidden.
     */
    private void loadKeepedArea() {
        if (Pref.CanKeepSelectedArea()) {
            String areaData = Pref.GetSelectedArea();
            if (areaData != null) {
                finalCaptureSize = TypeCast.STR(areaData);
                if (validateFinalSize()) {
                    validateToolsView(true);
                    showToolsPanelAtLocation(true, finalCaptureSize);
                    graphCanvas.repaint();
                }
            }
        }
    }

    /**
     * Places the toolbar at MX, MY and the control bar at X, Y around the region. Each LOGIC value
     * is a bar's size plus the 10 px margin, and each test asks whether the region comes within
     * that distance of a screen edge, meaning a bar cannot fit outside on that side. Branches go
     * from most edges near the border to fewest, and the first match wins, so their order matters.
     * HALF only names the branch taken.
     */
    public void showToolsPanelAtLocation(boolean show, Rectangle areaData) {
        int margin = 10;
        int rectW = areaData.width;
        int rectH = areaData.height;
        int rectX = areaData.x;
        int rectY = areaData.y;
        int rectRX = areaData.x + rectW;
        int rectBY = areaData.y + rectH;
        int width = toolbar.getWidth();
        int height = toolbar.getHeight();
        int CWidth = controlbar.getWidth();
        int CHeight = controlbar.getHeight();
        int MX = 0;
        int MY = 0;
        int X = 0;
        int Y = 0;
        int SCREEN_WIDTH = Basic.getScreenSize().width;
        int SCREEN_HEIGHT = Basic.getScreenSize().height;
        int LOGIC_CAPTURE_WIDTH = margin + width;
        int LOGIC_CAPTURE_HEIGHT = margin + height;
        int CLOGIC_CAPTURE_WIDTH = margin + CWidth;
        int CLOGIC_CAPTURE_HEIGHT = margin + CHeight;
        String HALF = "";
        // All four edges are near the border, so both bars go inside the bottom-right corner, with
        // the control bar left of the toolbar. Example on 1920x1080 with a 40x200 toolbar and an
        // 80x30 control bar: the LOGIC values are 50 and 210, the control-bar values 90 and 40,
        // and a full-screen region puts the toolbar at 1870,870 and the control bar at 1780,1040.
        if (rectX < LOGIC_CAPTURE_WIDTH && rectRX > (SCREEN_WIDTH - LOGIC_CAPTURE_WIDTH) && rectY < CLOGIC_CAPTURE_HEIGHT
                && rectBY > (SCREEN_HEIGHT - CLOGIC_CAPTURE_HEIGHT)) {
            MX = rectRX - LOGIC_CAPTURE_WIDTH;
            MY = rectBY - LOGIC_CAPTURE_HEIGHT;
            X = rectRX - (CLOGIC_CAPTURE_WIDTH + LOGIC_CAPTURE_WIDTH);
            Y = rectBY - CLOGIC_CAPTURE_HEIGHT;
            HALF = "Full Screen";
        } else if (rectX < LOGIC_CAPTURE_WIDTH && rectY < CLOGIC_CAPTURE_HEIGHT && rectBY > (SCREEN_HEIGHT - CLOGIC_CAPTURE_HEIGHT)) {
            MX = rectRX + margin;
            MY = rectBY - LOGIC_CAPTURE_HEIGHT;
            if (rectW > CLOGIC_CAPTURE_WIDTH) {
                X = rectRX - CLOGIC_CAPTURE_WIDTH;
                Y = rectBY - CLOGIC_CAPTURE_HEIGHT;
                HALF = "Half-L-Inside";
            } else {
                X = (rectRX) + ((margin + LOGIC_CAPTURE_WIDTH));
                Y = rectBY - CLOGIC_CAPTURE_HEIGHT;
                HALF = "Half-L-Outside";
            }
        } else if (rectRX > (SCREEN_WIDTH - LOGIC_CAPTURE_WIDTH) && rectY < CLOGIC_CAPTURE_HEIGHT && rectBY > (SCREEN_HEIGHT - CLOGIC_CAPTURE_HEIGHT)) {
            MX = rectX - LOGIC_CAPTURE_WIDTH;
            MY = rectBY - LOGIC_CAPTURE_HEIGHT;
            if (rectW > CLOGIC_CAPTURE_WIDTH) {
                X = rectRX - CLOGIC_CAPTURE_WIDTH;
                Y = rectBY - CLOGIC_CAPTURE_HEIGHT;
                HALF = "Half-R-Inside";
            } else {
                X = rectX - (CLOGIC_CAPTURE_WIDTH + LOGIC_CAPTURE_WIDTH);
                Y = rectBY - CLOGIC_CAPTURE_HEIGHT;
                HALF = "Half-R-Outside";
            }
        } else if (rectX < LOGIC_CAPTURE_WIDTH && rectRX > (SCREEN_WIDTH - LOGIC_CAPTURE_WIDTH) && rectY < CLOGIC_CAPTURE_HEIGHT) {
            X = rectRX - CWidth;
            Y = rectBY + margin;
            if (rectH > LOGIC_CAPTURE_HEIGHT) {
                MX = rectRX - LOGIC_CAPTURE_WIDTH;
                MY = rectBY - LOGIC_CAPTURE_HEIGHT;
                HALF = "Half-T-Inside";
            } else {
                MX = rectRX - LOGIC_CAPTURE_WIDTH;
                MY = rectBY + margin + CLOGIC_CAPTURE_HEIGHT;
                HALF = "Half-T-Outside";
            }
        } else if (rectX < LOGIC_CAPTURE_WIDTH && rectRX > (SCREEN_WIDTH - LOGIC_CAPTURE_WIDTH) && rectBY > (SCREEN_HEIGHT - CLOGIC_CAPTURE_HEIGHT)) {
            X = rectRX - CWidth;
            Y = rectY - CLOGIC_CAPTURE_HEIGHT;
            if (rectH > LOGIC_CAPTURE_HEIGHT) {
                MX = rectRX - LOGIC_CAPTURE_WIDTH;
                MY = rectY + margin;
                HALF = "Half-B-Inside";
            } else {
                MX = rectRX - LOGIC_CAPTURE_WIDTH;
                MY = rectY - (LOGIC_CAPTURE_HEIGHT + CLOGIC_CAPTURE_HEIGHT);
                HALF = "Half-B-Outside";
            }
        } else if (rectY < CLOGIC_CAPTURE_HEIGHT && rectBY > (SCREEN_HEIGHT - CLOGIC_CAPTURE_HEIGHT)) {
            MX = rectRX + margin;
            MY = rectBY - LOGIC_CAPTURE_HEIGHT;
            if (rectW > CLOGIC_CAPTURE_WIDTH) {
                X = rectRX - CLOGIC_CAPTURE_WIDTH;
                Y = rectBY - CLOGIC_CAPTURE_HEIGHT;
                HALF = "Vertical-Full-Height-Inside";
            } else if (rectRX < (SCREEN_WIDTH - (LOGIC_CAPTURE_WIDTH + CLOGIC_CAPTURE_WIDTH))) {
                X = rectRX + margin + LOGIC_CAPTURE_WIDTH;
                Y = rectBY - CLOGIC_CAPTURE_HEIGHT;
                HALF = "Vertical-Full-Height-Rightside";
            } else if (rectX > (LOGIC_CAPTURE_WIDTH)) {
                X = rectX - CLOGIC_CAPTURE_WIDTH;
                Y = rectBY - CLOGIC_CAPTURE_HEIGHT;
                HALF = "Vertical-Full-Height-Leftside";
            } else {
                X = rectRX - CLOGIC_CAPTURE_WIDTH;
                Y = rectBY - CLOGIC_CAPTURE_HEIGHT;
                HALF = "Vertical-Full-Height-Finally";
            }
        } else if (rectX < LOGIC_CAPTURE_WIDTH && rectRX > (SCREEN_WIDTH - LOGIC_CAPTURE_WIDTH)) {
            X = rectRX - CLOGIC_CAPTURE_WIDTH;
            Y = rectBY + margin;
            if (rectH > LOGIC_CAPTURE_HEIGHT) {
                MX = rectRX - LOGIC_CAPTURE_WIDTH;
                MY = rectBY - LOGIC_CAPTURE_HEIGHT;
                HALF = "Horizontal-Full-Width-Inside";
            } else if (rectBY < (SCREEN_HEIGHT - (LOGIC_CAPTURE_HEIGHT + CLOGIC_CAPTURE_HEIGHT))) {
                MX = rectRX - LOGIC_CAPTURE_WIDTH;
                MY = (rectBY + CLOGIC_CAPTURE_HEIGHT) + margin;
                HALF = "Horizontal-Full-Width-Bottomside";
            } else if (rectY > (LOGIC_CAPTURE_HEIGHT)) {
                MX = rectRX - LOGIC_CAPTURE_WIDTH;
                MY = rectY - LOGIC_CAPTURE_HEIGHT;
                HALF = "Horizontal-Full-Width-Topside";
            } else {
                MX = rectRX - LOGIC_CAPTURE_WIDTH;
                MY = rectBY - LOGIC_CAPTURE_HEIGHT;
                HALF = "Horizontal-Full-Width-Finally";
            }
        } else if (rectX < LOGIC_CAPTURE_WIDTH && rectY < CLOGIC_CAPTURE_HEIGHT) {
            MX = rectRX + margin;
            MY = margin;
            if (rectW > CLOGIC_CAPTURE_WIDTH) {
                X = rectRX - CLOGIC_CAPTURE_WIDTH;
                Y = rectBY + margin;
                HALF = "Half-NW-bottom";
            } else {
                X = rectRX + margin + LOGIC_CAPTURE_WIDTH;
                Y = margin;
                HALF = "Half-NW-right";
            }
        } else if (rectY < CLOGIC_CAPTURE_HEIGHT && rectRX > (SCREEN_WIDTH - LOGIC_CAPTURE_WIDTH)) {
            MX = rectX - LOGIC_CAPTURE_WIDTH;
            MY = margin;
            if (rectW > CLOGIC_CAPTURE_WIDTH) {
                X = rectRX - CLOGIC_CAPTURE_WIDTH;
                Y = rectBY + margin;
                HALF = "Half-NE-Bottom";
            } else {
                X = rectX - (LOGIC_CAPTURE_WIDTH + CLOGIC_CAPTURE_WIDTH);
                Y = margin;
                HALF = "Half-NE-left";
            }
        } else if (rectRX > (SCREEN_WIDTH - LOGIC_CAPTURE_WIDTH) && rectBY > (SCREEN_HEIGHT - CLOGIC_CAPTURE_HEIGHT)) {
            MX = rectX - LOGIC_CAPTURE_WIDTH;
            MY = rectBY - LOGIC_CAPTURE_HEIGHT;
            if (rectW > CLOGIC_CAPTURE_WIDTH) {
                X = rectRX - CLOGIC_CAPTURE_WIDTH;
                Y = rectY - CLOGIC_CAPTURE_HEIGHT;
                HALF = "Half-SE-Top";
            } else {
                X = rectX - (LOGIC_CAPTURE_WIDTH + CLOGIC_CAPTURE_WIDTH);
                Y = rectBY - CLOGIC_CAPTURE_HEIGHT;
                HALF = "Half-SE-Left";
            }
        } else if (rectX < LOGIC_CAPTURE_WIDTH && rectBY > (SCREEN_HEIGHT - CLOGIC_CAPTURE_HEIGHT)) {
            MX = rectRX + margin;
            MY = rectBY - LOGIC_CAPTURE_HEIGHT;
            if (rectW > CLOGIC_CAPTURE_WIDTH) {
                X = rectRX - CLOGIC_CAPTURE_WIDTH;
                Y = rectY - CLOGIC_CAPTURE_HEIGHT;
                HALF = "Half-SW-Top";
            } else {
                X = (rectRX) + ((margin + LOGIC_CAPTURE_WIDTH));
                Y = rectBY - CLOGIC_CAPTURE_HEIGHT;
                HALF = "Half-SW-Right";
            }
        } else {
            MX = (
                    (rectRX < (SCREEN_WIDTH - LOGIC_CAPTURE_WIDTH))
                            ? ((rectRX + margin))
                            : (rectX - LOGIC_CAPTURE_WIDTH)
            );
            MY = (
                    (rectBY > LOGIC_CAPTURE_HEIGHT)
                            ? ((rectBY - LOGIC_CAPTURE_HEIGHT))
                            : (0)
            );
            X = rectRX - CLOGIC_CAPTURE_WIDTH;
            Y = (
                    (rectBY < (SCREEN_HEIGHT - CLOGIC_CAPTURE_HEIGHT))
                            ? ((rectBY + margin))
                            : (rectY - CLOGIC_CAPTURE_HEIGHT)
            );
            HALF = "Center";
            // The control bar is placed again when its right-aligned spot would start left of the
            // screen, or when the region's right side is near the right edge; these sub-branches
            // compare against the toolbar height.
            if (rectRX < CLOGIC_CAPTURE_WIDTH) {
                if (height > rectBY) {
                    X = rectRX + LOGIC_CAPTURE_WIDTH + margin;
                    Y = height - CLOGIC_CAPTURE_HEIGHT;
                    HALF = "Center-Unallocate-LEFT-RIGHT";
                } else {
                    X = margin;
                    Y = rectBY + margin;
                    HALF = "Center-Unallocate-LEFT-LEFT";
                }
            } else if (rectRX > (SCREEN_WIDTH - LOGIC_CAPTURE_WIDTH)) {
                if (height > rectBY) {
                    X = rectX - (CLOGIC_CAPTURE_WIDTH + LOGIC_CAPTURE_WIDTH);
                    Y = height - CLOGIC_CAPTURE_HEIGHT;
                    HALF = "Center-Unallocate-RIGHT-LEFT";
                } else {
                    X = rectRX - CLOGIC_CAPTURE_WIDTH;
                    Y = rectBY + margin;
                    HALF = "Center-Unallocate-RIGHT-RIGHT";
                }
            }
        }
        // Both bars are moved before visibility is applied, so they appear already in place.
        toolbar.setLocation(MX, MY);
        controlbar.setLocation(X, Y);
        validateToolsView(show);
    }

    public void validateToolsView(boolean show) {
        toolbar.setVisible(show);
        controlbar.setVisible(show);
    }

    /**
     * A null region is never valid. Otherwise the width and height, scaled by
     * getResolutionPointSize, must each be at least MFS, so a 0x0 region fails whenever MFS is
     * positive.
     */
    public boolean validateFinalSize() {
        if (finalCaptureSize != null) {
            Point p = getResolutionPointSize(new Point(finalCaptureSize.width, finalCaptureSize.height));
            return p.x >= MFS.width && p.y >= MFS.height;
        } else {
            return false;
        }
    }

    /**
     * Hit-tests the pointer in this order: 6 px handles centred on the four corners, then on the
     * four edge midpoints, then the interior for moving. Because corners come first, they win over
     * midpoints on a very small region. x ranges include both ends, while y ranges exclude the
     * upper one. For a region at 100,100 sized 200x100, the NW handle covers x 97..103 and y
     * 97..102, and the E handle covers x 297..303 and y 147..152. Without a region nothing
     * changes.
     */
    public void validateMoving(MouseEvent e, boolean isClick) {
        int focusType = 0;
        int focusSize = 6;
        int focusMargin = focusSize / 2;
        int px = e.getX();
        int py = e.getY();
        boolean inMovingArea = false;
        if (finalCaptureSize != null) {
            int rx = ((int) finalCaptureSize.getX());
            int ry = ((int) finalCaptureSize.getY());
            int rw = ((int) finalCaptureSize.getWidth());
            int rh = ((int) finalCaptureSize.getHeight());
            if (px >= (rx - focusMargin) && px <= (rx + focusMargin) && py >= (ry - focusMargin) && py < (ry + focusMargin)) {
                inMovingArea = true;
                focusType = Cursor.NW_RESIZE_CURSOR;
            } else if (px >= (rx + rw - focusMargin) && px <= (rx + rw + focusMargin) && py >= (ry - focusMargin) && py < (ry + focusMargin)) {
                inMovingArea = true;
                focusType = Cursor.NE_RESIZE_CURSOR;
            } else if (px >= (rx + rw - focusMargin) && px <= (rx + rw + focusMargin) && py >= (ry + rh - focusMargin) && py < (ry + rh + focusMargin)) {
                inMovingArea = true;
                focusType = Cursor.SE_RESIZE_CURSOR;
            } else if (px >= (rx - focusMargin) && px <= (rx + focusMargin) && py >= (ry + rh - focusMargin) && py < (ry + rh + focusMargin)) {
                inMovingArea = true;
                focusType = Cursor.SW_RESIZE_CURSOR;
            } else if (px >= (rx + (rw / 2) - focusMargin) && px <= (rx + (rw / 2) + focusMargin) && py >= (ry - focusMargin) && py < (ry + focusMargin)) {
                inMovingArea = true;
                focusType = Cursor.N_RESIZE_CURSOR;
            } else if (px >= (rx + rw - focusMargin) && px <= (rx + rw + focusMargin) && py >= (ry + (rh / 2) - focusMargin) && py < (ry + (rh / 2) + focusMargin)) {
                inMovingArea = true;
                focusType = Cursor.E_RESIZE_CURSOR;
            } else if (px >= (rx + (rw / 2) - focusMargin) && px <= (rx + (rw / 2) + focusMargin) && py >= (ry + rh - focusMargin) && py < (ry + rh + focusMargin)) {
                inMovingArea = true;
                focusType = Cursor.S_RESIZE_CURSOR;
            } else if (px >= (rx - focusMargin) && px <= (rx + focusMargin) && py >= (ry + (rh / 2) - focusMargin) && py < (ry + (rh / 2) + focusMargin)) {
                inMovingArea = true;
                focusType = Cursor.W_RESIZE_CURSOR;
            } else if (px >= (rx) && px <= (rx + rw) && py >= (ry) && py <= (ry + rh)) {
                inMovingArea = true;
                focusType = Cursor.MOVE_CURSOR;
            } else {
                inMovingArea = false;
                focusType = Cursor.DEFAULT_CURSOR;
            }
            // The cursor is updated on every move, but isMoving only on a press, so hovering never
            // starts a move.
            movingCursor = focusType;
            if (isClick) {
                isMoving = inMovingArea;
            }
        }
    }

    /**
     * True only for a point inside the region, edges included; without a region a double-click
     * does nothing.
     */
    public boolean validateDoubleClick(MouseEvent e) {
        boolean isDoubleClick = false;
        int px = e.getX();
        int py = e.getY();
        if (finalCaptureSize != null) {
            int rx = ((int) finalCaptureSize.getX());
            int ry = ((int) finalCaptureSize.getY());
            int rw = ((int) finalCaptureSize.getWidth());
            int rh = ((int) finalCaptureSize.getHeight());
            isDoubleClick = (px >= (rx) && px <= (rx + rw) && py >= (ry) && py <= (ry + rh));
        }
        return isDoubleClick;
    }

    /**
     * Applies a move or resize to finalCaptureSize in place, working from the press point and the
     * region copy made in mousePressed; movingCursor picks the handle. Several resize branches
     * flip the rectangle when the pointer crosses the opposite edge, anchoring it at that old
     * edge. MODE only labels the branch. Nothing happens without a press point.
     */
    public void modifyFinalSelectedAreaSize(MouseEvent e) {
        int currentX = e.getX();
        int currentY = e.getY();
        if (movingStartPoint != null) {
            int pressX = movingStartPoint.x;
            int pressY = movingStartPoint.y;
            int res_rx = ((int) movingTempSize.getX());
            int res_ry = ((int) movingTempSize.getY());
            int res_rw = ((int) movingTempSize.getWidth());
            int res_rh = ((int) movingTempSize.getHeight());
            int SCREEN_WIDTH = Basic.getScreenSize().width;
            int SCREEN_HEIGHT = Basic.getScreenSize().height;
            int x = 0;
            int y = 0;
            int w = 0;
            int h = 0;
            String MODE = "RESIZE:NONE";
            // Move: offsets the copy by the pointer's total travel. Past the left or top edge, the
            // origin is pinned at 0 and the size shrinks by the overshoot. Example: x=50, w=200,
            // press at 300 and pointer at 200 give x=-50, so w becomes 150 and x becomes 0.
            if (movingCursor == Cursor.MOVE_CURSOR) {
                x = res_rx;
                y = res_ry;
                w = res_rw;
                h = res_rh;
                int _cX = Math.abs(currentX - pressX);
                int _cY = Math.abs(currentY - pressY);
                MODE = "Center-Move";
                if (currentX < pressX) {
                    MODE = "Center-Move-Negative-X";
                    x = res_rx - _cX;
                    if (x < 0) {
                        w = res_rw + x;
                        x = 0;
                        MODE = "Center-Move-Negative-X-0";
                    }
                }
                if (currentY < pressY) {
                    MODE = "Center-Move-Negative-Y";
                    y = res_ry - _cY;
                    if (y < 0) {
                        h = res_rh + y;
                        y = 0;
                        MODE = "Center-Move-Negative-Y-0";
                    }
                }
                // Past the right or bottom edge, the size is trimmed so the far edge stays on the
                // screen edge. Example on a 1920-wide screen: x=1700, w=200 and a pointer 100
                // right of the press give x=1800 and w=200-80=120.
                if (currentX > pressX) {
                    MODE = "Center-Move-Possitive-X";
                    x = res_rx + _cX;
                    if ((x + res_rw) > SCREEN_WIDTH) {
                        w = res_rw - ((x + res_rw) - SCREEN_WIDTH);
                        MODE = "Center-Move-Possitive-X-SCRW";
                    }
                }
                if (currentY > pressY) {
                    MODE = "Center-Move-Possitive-Y";
                    y = res_ry + _cY;
                    if ((y + res_rh) > SCREEN_HEIGHT) {
                        h = res_rh - ((y + res_rh) - SCREEN_HEIGHT);
                        MODE = "Center-Move-Possitive-Y-SCRH";
                    }
                }
                finalCaptureSize.setBounds(x, y, w, h);
            } else if (movingCursor == Cursor.NW_RESIZE_CURSOR) {
                w = res_rw;
                h = res_rh;
                x = res_rx;
                y = res_ry;
                MODE = "NW-Move";
                // Negative Resize
                if (currentX < res_rx) {
                    x = currentX + 0;
                    w = res_rw + (res_rx - currentX);
                    MODE = "NW-Move-Negative-X";
                } else// Middle
                if (currentX <= (res_rx + res_rw)) {
                    x = currentX + 0;
                    w = res_rw - (currentX - res_rx);
                    MODE = "NW-Move-Inbetween-X";
                } else// Possitive resize
                if (currentX > (res_rx + res_rw)) {
                    x = res_rx + res_rw;
                    w = Math.abs(currentX - (res_rx + res_rw));
                    MODE = "NW-Move-Possitive-X";
                }
                if (currentY < res_ry) {
                    y = currentY + 0;
                    h = res_rh + (res_ry - currentY);
                    MODE = "NW-Move-Negative-Y";
                } else if (currentY <= (res_ry + res_rh)) {
                    y = currentY + 0;
                    h = res_rh - (currentY - res_ry);
                    MODE = "NW-Move-Inbetween-Y";
                } else if (currentY > (res_ry + res_rh)) {
                    y = res_ry + res_rh;
                    h = Math.abs(currentY - (res_ry + res_rh));
                    MODE = "NW-Move-Possitive-Y";
                }
                finalCaptureSize.setBounds(x, y, w, h);
            } else if (movingCursor == Cursor.NE_RESIZE_CURSOR) {
                w = res_rw;
                h = res_rh;
                x = res_rx;
                y = res_ry;
                MODE = "NE-Move";
                if (currentX > pressX) {
                    w = res_rw + (currentX - pressX);
                    MODE = "NE-Move-Negative-X";
                } else if (currentX < res_rx) {
                    x = currentX + 0;
                    w = res_rx - currentX;
                    MODE = "NE-Move-Inbetween-X";
                } else if (currentX < (res_rx + res_rw)) {
                    w = res_rw - (pressX - currentX);
                    MODE = "NE-Move-Possitive-X";
                }
                if (currentY < res_ry) {
                    y = currentY + 0;
                    h = res_rh + (res_ry - currentY);
                    MODE = "NE-Move-Negative-Y";
                } else if (currentY > (res_ry + res_rh)) {
                    y = res_ry + res_rh;
                    h = currentY - (res_rh + res_ry);
                    MODE = "NE-Move-Inbetween-Y";
                } else if (currentY > res_ry) {
                    y = currentY + 0;
                    h = res_rh - (currentY - pressY);
                    MODE = "NE-Move-Possitive-Y";
                }
                finalCaptureSize.setBounds(x, y, w, h);
            } else if (movingCursor == Cursor.SE_RESIZE_CURSOR) {
                w = res_rw;
                h = res_rh;
                x = res_rx;
                y = res_ry;
                MODE = "SE-Move";
                if (currentX > pressX) {
                    w = (currentX - res_rx);
                    MODE = "SE-Move-Negative-X";
                } else if (currentX < res_rx) {
                    x = currentX + 0;
                    w = res_rx - currentX;
                    MODE = "SE-Move-Inbetween-X";
                } else if (currentX < (res_rx + res_rw)) {
                    w = res_rw - (pressX - currentX);
                    MODE = "SE-Move-Possitive-X";
                }
                if (currentY > pressY) {
                    h = (currentY - res_ry);
                    MODE = "SE-Move-Negative-Y";
                } else if (currentY < res_ry) {
                    y = currentY + 0;
                    h = res_ry - currentY;
                    MODE = "SE-Move-Inbetween-Y";
                } else if (currentY < (res_ry + res_rh)) {
                    h = res_rh - (pressY - currentY);
                    MODE = "SE-Move-Possitive-Y";
                }
                finalCaptureSize.setBounds(x, y, w, h);
            } else if (movingCursor == Cursor.SW_RESIZE_CURSOR) {
                w = res_rw;
                h = res_rh;
                x = res_rx;
                y = res_ry;
                MODE = "SW-Move";
                if (currentX < res_rx) {
                    x = currentX + 0;
                    w = res_rw + (res_rx - currentX);
                    MODE = "SW-Move-Negative-X";
                } else if (currentX <= (res_rx + res_rw)) {
                    x = currentX + 0;
                    w = res_rw - (currentX - res_rx);
                    MODE = "SW-Move-Inbetween-X";
                } else if (currentX > (res_rx + res_rw)) {
                    x = res_rx + res_rw;
                    w = Math.abs(currentX - (res_rx + res_rw));
                    MODE = "SW-Move-Possitive-X";
                }
                if (currentY < res_ry) {
                    y = currentY + 0;
                    h = res_ry - currentY;
                    MODE = "SW-Move-Negative-Y";
                } else if (currentY <= (res_ry + res_rh)) {
                    h = res_rh - ((res_ry + res_rh) - currentY);
                    MODE = "SW-Move-Inbetween-Y";
                } else if (currentY > (res_ry + res_rh)) {
                    h = res_rh + (currentY - (res_ry + res_rh));
                    MODE = "SW-Move-Possitive-Y";
                }
                finalCaptureSize.setBounds(x, y, w, h);
            } else if (movingCursor == Cursor.N_RESIZE_CURSOR) {
                int objH = Math.abs(currentY - res_ry);
                MODE = "N-Move";
                if (currentY < res_ry) {
                    finalCaptureSize.setBounds(res_rx, currentY, res_rw, res_rh + objH);
                    MODE = "N-Move-Negative";
                } else if (currentY < (res_ry + res_rh)) {
                    finalCaptureSize.setBounds(res_rx, currentY, res_rw, res_rh - objH);
                    MODE = "N-Move-Inbetween";
                } else {
                    finalCaptureSize.setBounds(res_rx, res_ry + res_rh, res_rw, Math.abs(currentY - (res_ry + res_rh)));
                    MODE = "N-Move-Possitive";
                }
            } else if (movingCursor == Cursor.E_RESIZE_CURSOR) {
                int objW = Math.abs(currentX - res_rx);
                MODE = "E-Move";
                if (currentX < res_rx) {
                    finalCaptureSize.setBounds(currentX, res_ry, objW, res_rh);
                    MODE = "E-Move-Negative";
                } else {
                    finalCaptureSize.setBounds(res_rx, res_ry, objW, res_rh);
                    MODE = "E-Move-Possitive";
                }
            } else if (movingCursor == Cursor.W_RESIZE_CURSOR) {
                int objW = Math.abs(currentX - res_rx);
                MODE = "W-Move";
                if (currentX < res_rx) {
                    finalCaptureSize.setBounds(
                            currentX,
                            res_ry,
                            res_rw + objW,
                            res_rh
                    );
                    MODE = "W-Move-Negative";
                } else if (currentX < (res_rx + res_rw)) {
                    finalCaptureSize.setBounds(
                            currentX,
                            res_ry,
                            res_rw - objW,
                            res_rh
                    );
                    MODE = "N-Move-Inbetween";
                } else {
                    finalCaptureSize.setBounds(
                            res_rx + res_rw,
                            res_ry,
                            Math.abs(currentX - (res_rx + res_rw)),
                            res_rh
                    );
                    MODE = "N-Move-Possitive";
                }
            } else if (movingCursor == Cursor.S_RESIZE_CURSOR) {
                int objH = Math.abs(currentY - res_ry);
                MODE = "S-Move";
                if (currentY < res_ry) {
                    finalCaptureSize.setBounds(res_rx, currentY, res_rw, objH);
                    MODE = "S-Move-Negative";
                } else {
                    finalCaptureSize.setBounds(res_rx, res_ry, res_rw, objH);
                    MODE = "S-Move-Position";
                }
            }
            // graphCanvas is non-opaque, so Swing also repaints canvasParent beneath it, which
            // redraws the dimming for the new bounds.
            graphCanvas.repaint();
        }
    }

    /**
     * Drops the region and the full-screen toggle memory, hides the bars, and reselects the area
     * tool through its button when one is set.
     */
    private void clearSelection() {
        finalCaptureSize = null;
        tempFinalCaptureSize = null;
        validateToolsView(false);
        graphCanvas.repaint();
        if (areaSelectionButton != null) {
            areaSelectionButton.doClick();
        }
    }

    /**
     * Selects the whole screen for Ctrl+Alt+F; unlike the double-click toggle, it does not
     * remember the previous region in tempFinalCaptureSize.
     */
    private void selectFullScreen() {
        finalCaptureSize = new Rectangle(0, 0, Basic.getScreenSize().width, Basic.getScreenSize().height);
        showToolsPanelAtLocation(true, finalCaptureSize);
        graphCanvas.repaint();
    }

    /**
     * Nudges the region by type pixels (negative for left or up): horizontally when direction is
     * 0, vertically otherwise, clamped so it stays on screen. A region as wide or as tall as the
     * screen is left alone. Example on a 1920-wide screen with w=400: x=1518 plus 3 gives 1521,
     * clamped to 1520. Callers must ensure a region exists; CanvasKeyListener does so through
     * validateFinalSize.
     */
    private void arrowKeyFunction(int type, int direction) {
        int x = ((int) finalCaptureSize.getX());
        int y = ((int) finalCaptureSize.getY());
        int w = ((int) finalCaptureSize.getWidth());
        int h = ((int) finalCaptureSize.getHeight());
        int SCREEN_WIDTH = Basic.getScreenSize().width;
        int SCREEN_HEIGHT = Basic.getScreenSize().height;
        if (w < SCREEN_WIDTH
                && h < SCREEN_HEIGHT
        ) {
            if (direction == 0) {
                if (x >= 0 && h <= SCREEN_WIDTH) {
                    x = (x + type);
                    if (x < 0) {
                        x = 0;
                    } else if (x > (SCREEN_WIDTH - w)) {
                        x = SCREEN_WIDTH - w;
                    }
                }
            } else {
                if (y >= 0 && y <= SCREEN_HEIGHT) {
                    y = (y + type);
                    if (y < 0) {
                        y = 0;
                    } else if (y > (SCREEN_HEIGHT - h)) {
                        y = SCREEN_HEIGHT - h;
                    }
                }
            }
            // A new Rectangle replaces the field, so any other reference to the previous one keeps
            // its old bounds.
            finalCaptureSize = new Rectangle(x, y, w, h);
            graphCanvas.repaint();
        }
    }

    /**
     * Saves the region in the format that loadKeepedArea reads back through TypeCast.STR, only
     * when keeping is enabled and a region exists.
     */
    public void storeKeepedArea() {
        if (Pref.CanKeepSelectedArea()) {
            if (finalCaptureSize != null) {
                Pref.prefs.put(Pref.SELECTED_AREA_PREF, TypeCast.RTS(finalCaptureSize));
            }
        }
    }

    /**
     * Compares the current tool's name with the given one; the handlers use it to gate
     * area-selection input.
     */
    public boolean isExistsTool(String areaSellection) {
        return currentTool.getToolName().equals(areaSellection);
    }

    /**
     * With a region, hands it to RecorderFrame.launchApp and leaves the board untouched here;
     * without one, closes the board.
     */
    private void confirmAreaRegionSelection() {
        if (finalCaptureSize != null) {
            RecorderFrame.launchApp(finalCaptureSize);
        } else {
            hideEditor();
        }
    }

    /**
     * Toolbar button for one Tool. Its isSelected and setSelected use a flag of its own, together
     * with the icon colour, instead of the button model's selection.
     */
    private class JToolButton extends JButton {
        @Getter
        private final Tool tool;
        private boolean isSelected;

        public JToolButton(Tool tool) {
            super(tool.getIcon());
            this.tool = tool;
            String ttp = capitalize(tool.getToolName());
            setOpaque(false);
            setToolTipText(ttp);
            setMargin(new Insets(3, 3, 3, 3));
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            addActionListener(new ToolSelectListener(tool));
            // Registering in the shared set is what lets validateIcon reach every button.
            toolButtons.add(this);
        }

        /**
         * Clears the colour and selected flag of every registered button, this one included, then
         * colours this button's icon with the secondary colour.
         */
        public void validateIcon() {
            for (JToolButton button : toolButtons) {
                button.getTool().getIcon().changeColor(null);
                button.setSelected(false);
            }
            tool.getIcon().changeColor(Basic.SECONDAY_COLOR);
        }

        public boolean isSelected() {
            return this.isSelected;
        }

        /**
         * validateIcon must run before the flag is set, because it clears every flag including
         * this one; this order leaves only this button marked.
         */
        public void setSelected(boolean state) {
            if (state) {
                validateIcon();
            }
            this.isSelected = state;
        }

        /**
         * Upper-cases the first character and lower-cases the rest, so "AREA SELECT" becomes "Area
         * select"; an empty string throws StringIndexOutOfBoundsException.
         */
        public String capitalize(String value) {
            return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
        }
    }

    /**
     * Flat icon button that is its own ActionListener; clicks are routed by comparing the button
     * with the two control-bar fields, so any other instance does nothing on click.
     */
    private class JFlatButton extends JButton implements ActionListener {
        public JFlatButton(SvgIcon icon, String ttp) {
            super(icon);
            ttp = capitalize(ttp);
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            setMargin(new Insets(5, 5, 5, 5));
            setToolTipText(ttp);
            setOpaque(false);
            addActionListener(this);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JFlatButton source = ((JFlatButton) e.getSource());
            if (source == confirmAreaRegionButton) {
                confirmAreaRegionSelection();
            } else if (source == cancelAreaRegionSelectionButton) {
                hideEditor();
            }
        }

        /**
         * Same capitalisation as JToolButton's, so "Confirm Region" becomes "Confirm region".
         */
        public String capitalize(String value) {
            return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
        }
    }

    /**
     * Switches currentTool, then highlights the clicked button. The event source is always a
     * JToolButton, since this listener is attached only in that constructor.
     */
    private class ToolSelectListener implements ActionListener {
        private final Tool tooType;

        public ToolSelectListener(Tool tooType) {
            this.tooType = tooType;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTool = tooType;
            ((JToolButton) e.getSource()).setSelected(true);
        }
    }

    /**
     * KeyboardFocusManager dispatcher, so the shortcuts fire before the focused component sees the
     * key. It always returns false, leaving the event to normal dispatch as well.
     */
    private class RegisteryKey implements KeyEventDispatcher {

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            boolean invalidateCapture = false;
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                // Ctrl+Alt+F selects the full screen, Ctrl+Alt+W clears the region and Ctrl+Alt+Q
                // closes the board; only KEY_PRESSED is checked, so releases and typed events are
                // ignored.
                if (e.getKeyCode() == KeyEvent.VK_F && e.isControlDown() && e.isAltDown()) {
                    selectFullScreen();
                }
                if (e.getKeyCode() == KeyEvent.VK_W && e.isControlDown() && e.isAltDown()) {
                    clearSelection();
                }
                if (e.getKeyCode() == KeyEvent.VK_Q && e.isControlDown() && e.isAltDown()) {
                    hideEditor();
                }
            }
            return invalidateCapture;
        }
    }

    /**
     * Arrow-key nudging of the region while the area tool is active.
     */
    private class CanvasKeyListener implements KeyListener {
        @Override
        public void keyTyped(KeyEvent e) {
        }

        @Override
        public void keyPressed(KeyEvent e) {
            int keyCode = e.getKeyCode();
            // validateFinalSize also guarantees a non-null region for arrowKeyFunction.
            if (validateFinalSize() && isExistsTool(ToolsUtil.TOOL_NAME_AREASELECTION)) {
                boolean isArrowPressed = false;
                if (keyCode == KeyEvent.VK_LEFT) {
                    arrowKeyFunction((0 - arrowFunSize), 0);
                    isArrowPressed = true;
                } else if (keyCode == KeyEvent.VK_RIGHT) {
                    arrowKeyFunction(arrowFunSize, 0);
                    isArrowPressed = true;
                } else if (keyCode == KeyEvent.VK_UP) {
                    arrowKeyFunction((0 - arrowFunSize), 1);
                    isArrowPressed = true;
                } else if (keyCode == KeyEvent.VK_DOWN) {
                    arrowKeyFunction(arrowFunSize, 1);
                    isArrowPressed = true;
                }
                // The bars hide while a key is held, and the moved region is saved on each step.
                if (isArrowPressed) {
                    validateToolsView(false);
                    storeKeepedArea();
                }
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // Runs on any key release, so the bars come back beside the region after nudging.
            if (finalCaptureSize != null) {
                showToolsPanelAtLocation(true, finalCaptureSize);
            }
        }
    }

    private class CanvasMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double-click inside the region toggles full screen. A full-screen region goes back
            // to the remembered one if there is one; any other region is remembered and replaced
            // by the whole screen. Example on 1920x1080: a 400x300 region becomes 1920x1080, and a
            // second double-click restores the 400x300 one.
            if (
                    e.getClickCount() == 2
                            && validateDoubleClick(e)
            ) {
                int rw = ((int) finalCaptureSize.getWidth());
                int rh = ((int) finalCaptureSize.getHeight());
                if (rw == Basic.getScreenSize().width && rh == Basic.getScreenSize().height) {
                    if (tempFinalCaptureSize != null) {
                        finalCaptureSize = tempFinalCaptureSize;
                    }
                } else {
                    tempFinalCaptureSize = finalCaptureSize;
                    finalCaptureSize = new Rectangle(0, 0, Basic.getScreenSize().width, Basic.getScreenSize().height);
                }
                showToolsPanelAtLocation(true, finalCaptureSize);
                graphCanvas.repaint();
            }
        }

        /**
         * Ignores the right button. With the area tool, a hit on a handle or inside the region
         * starts a move or resize. Otherwise a new draw starts from a 1x1 rectangle at the
         * pointer, with the previous region kept as the fallback. The bars hide in both cases.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            if (!SwingUtilities.isRightMouseButton(e)) {
                if (isExistsTool(ToolsUtil.TOOL_NAME_AREASELECTION)) {
                    validateMoving(e, true);
                    graphCanvas.setCursor(new Cursor(movingCursor));
                    movingStartPoint = new Point(e.getPoint());
                    if (isMoving) {
                        // A copy, because modifyFinalSelectedAreaSize changes finalCaptureSize in
                        // place and needs the press-time bounds; it also serves as the fallback if
                        // the result is too small.
                        movingTempSize = new Rectangle(finalCaptureSize);
                        tempHistoryfinalCaptureSize = movingTempSize;
                    }
                    validateToolsView(false);
                }
                if (!isMoving) {
                    // The isDragging check stops a second press during a draw from restarting it.
                    if (!isDragging) {
                        tempHistoryfinalCaptureSize = finalCaptureSize;
                        isDragging = true;
                        int x = e.getX();
                        int y = e.getY();
                        validateToolsView(false);
                        mData = new MouseDao(e.getPoint(), e.getPoint(), e.getPoint(), new Rectangle(x, y, 1, 1));
                    }
                }
            }
        }

        /**
         * Popup-trigger releases are ignored. A move or draw must end with a region that passes
         * validateFinalSize. Otherwise the region falls back to tempHistoryfinalCaptureSize, or to
         * null when there is no fallback. Example: with a 50x50 minimum, a 30x80 result reverts to
         * the region from before the press.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                return;
            }
            if (isMoving) {
                isMoving = false;
                movingStartPoint = null;
                movingTempSize = null;
                if (validateFinalSize()) {
                    validateToolsView(true);
                } else if (!validateFinalSize() && tempHistoryfinalCaptureSize != null) {
                    finalCaptureSize = tempHistoryfinalCaptureSize;
                } else {
                    finalCaptureSize = null;
                }
                // Unlike the draw branch, the move branch repositions the bars and saves even
                // after falling back.
                showToolsPanelAtLocation(true, finalCaptureSize);
                storeKeepedArea();
                // The tooltip asks for a selection only when both sides are zero or less.
                if (finalCaptureSize.width <= 0 && finalCaptureSize.height <= 0) {
                    graphCanvas.setToolTipText("Select Area");
                } else {
                    graphCanvas.setToolTipText("");
                }
            } else if (isDragging) {
                isDragging = false;
                int x = e.getX();
                int y = e.getY();
                mData.setReleasePosition(e.getPoint());
                graphCanvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                if (validateFinalSize()) {
                    validateToolsView(true);
                } else if (!validateFinalSize() && tempHistoryfinalCaptureSize != null) {
                    finalCaptureSize = tempHistoryfinalCaptureSize;
                } else {
                    finalCaptureSize = null;
                }
                // The bars reappear and the region is saved only when the area tool is active and
                // the final region is valid.
                if (isExistsTool(ToolsUtil.TOOL_NAME_AREASELECTION)) {
                    if (validateFinalSize()) {
                        showToolsPanelAtLocation(true, finalCaptureSize);
                        storeKeepedArea();
                    }
                }
            }
            // mData belongs to a single draw and is dropped after every release.
            mData = null;
            graphCanvas.repaint();
        }
    }

    private class CanvasMouseMotionListener extends MouseMotionAdapter {
        @Override
        public void mouseMoved(MouseEvent e) {
            // Hovering updates the cursor from the hit-test without starting a move.
            if (isExistsTool(ToolsUtil.TOOL_NAME_AREASELECTION)) {
                validateMoving(e, false);
                graphCanvas.setCursor(new Cursor(movingCursor));
            }
            normalCursorPoss = e.getPoint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // A move or resize takes precedence over drawing.
            if (isMoving) {
                modifyFinalSelectedAreaSize(e);
            } else if (isDragging) {
                int x = e.getX();
                int y = e.getY();
                if (isExistsTool(ToolsUtil.TOOL_NAME_AREASELECTION)) {
                    graphCanvas.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
                }
                mData.setDraggingPosition(e.getPoint());
                int pressX = mData.getPressPosition().x;
                int pressY = mData.getPressPosition().y;
                int diffX = Math.abs(x - pressX);
                int diffY = Math.abs(y - pressY);
                // resize area rect x,y position
                if (x < pressX && y < pressY) {
                    mData.setAreaLocation(x, y);
                } else if (x < pressX) {
                    mData.setAreaLocation(x, pressY);
                } else if (y < pressY) {
                    mData.setAreaLocation(pressX, y);
                } else {
                    mData.setAreaLocation(pressX, pressY);
                }
                // resize area rect component with width and height
                mData.setAreaSize(diffX, diffY);
                // Only the area tool publishes the drawn rectangle as the region; with another
                // tool, mData changes but finalCaptureSize stays as it was.
                if (isExistsTool(ToolsUtil.TOOL_NAME_AREASELECTION)) {
                    finalCaptureSize = mData.getAreaData();
                }
                graphCanvas.repaint();
            }
            normalCursorPoss = e.getPoint();
        }
    }
}
