/*
 * Runs a floating, undecorated control bar for screen recording, with a see-through border window
 * around the captured region and an optional strip of webcam controls. One instance lives at a
 * time in recorderFrameObj: launchApp creates it, and hideRecorderFrameWithPipLine disposes it and
 * clears it. Pressing Record shows a three-second countdown and then starts ScreenRecorderApp on a
 * SwingWorker. A one-second StopWatch tick then drives the clock in the title and status pill,
 * blinks the border and enforces the plan's time limit. Stopping closes the bar, converts the
 * video, and passes the file to the editor or to an upload prompt. Choosing a region or window
 * relaunches the frame through static pending fields, and a chosen window's bounds are polled so
 * the capture follows it.
 */
package com.bellaza.atcapture.main.recorder;

import com.bellaza.atcapture.enums.DialogType;
import com.bellaza.atcapture.enums.UploadSourceType;
import com.bellaza.atcapture.interfaces.ColorChangeListener;
import com.bellaza.atcapture.interfaces.Pipeline;
import com.bellaza.atcapture.interfaces.UploadListener;
import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.capturer.Canvas;
import com.bellaza.atcapture.main.capturer.Drawer;
import com.bellaza.atcapture.main.capturer.ScreenCapture;
import com.bellaza.atcapture.main.dialogs.uploader.UploaderDialog;
import com.bellaza.atcapture.main.manager.notification.dao.NotificationDao;
import com.bellaza.atcapture.main.manager.notification.event.NotificationEvent;
import com.bellaza.atcapture.main.manager.notification.event.NotificationListener;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter;
import com.bellaza.atcapture.main.recorder.graphboard.GraphBoard;
import com.bellaza.atcapture.main.recorder.recorder.FfmpegRecorder;
import com.bellaza.atcapture.main.recorder.recorder.ScreenRecorderApp;
import com.bellaza.atcapture.main.recorder.webcamrecorder.CountDownScreen;
import com.bellaza.atcapture.main.recorder.webcamrecorder.WebcamBackground;
import com.bellaza.atcapture.main.recorder.webcamrecorder.WebcamRecorder;
import com.bellaza.atcapture.utilities.AppConfig;
import com.bellaza.atcapture.utilities.LayoutBuilder;
import com.bellaza.atcapture.utilities.PlanLimits;
import com.bellaza.atcapture.utilities.StopWatch;
import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.constants.TypeCast;
import com.bellaza.atcapture.utilities.dao.UploadDao;
import com.bellaza.atcapture.utilities.ocr.WindowsOcr;
import com.bellaza.atcapture.utilities.win.WinNative;
import com.bellaza.atcapture.views.ATRoundedColorButton;
import com.bellaza.atcapture.views.ATRoundedPanel;
import com.bellaza.atcapture.views.ATSeparator;
import com.bellaza.atcapture.views.ATToolbar;
import com.bellaza.atcapture.views.ATTransparentPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.log4j.config.PropertyPrinter;

/**
 * Lombok's class-level annotation generates a getter for each instance field except start, which
 * opts out below; the static recorderFrameObj gets its own static getter from its field-level
 * annotation.
 */
@Getter
public class RecorderFrame extends JFrame {
    /**
     * Base of the idle title, with getSizeString appended, so an idle bar reads like "Record Video
     * - 1280 X 720".
     */
    private final String START = "Record Video";
    /**
     * Pixels the highlighter window extends past the region on every side; the outline is painted
     * inside that margin.
     */
    private final int borderWeight = 3;
    private ATTransparentPanel atTransparentPanel;
    private ATToolbar atToolbar;
    private ToolButton stop;
    @Getter(AccessLevel.NONE)
    private ToolButton start;
    private ToolButton mic, sound, webcam, region, pause, more, draw;
    /**
     * Set when Draw is clicked while a recording is still starting; done() opens drawing once
     * recording runs and then clears it.
     */
    private boolean drawRequested;
    /**
     * Both switches are read from preferences once, when the frame is built, and are persisted
     * again whenever they are toggled.
     */
    private boolean micOn = Pref.IsMicOn();
    private boolean webcamOn = Pref.IsWebcamOn();
    // The captured region; updated when a recorded window moves or resizes.
    private Rectangle selectedRegion = null;
    /**
     * The one live recorder bar, or null while none is open; launchApp creates it and
     * hideRecorderFrameWithPipLine clears it.
     */
    @Getter
    private static RecorderFrame recorderFrameObj;

    // Whether ATCapture's own controls appear in the recording; off by default.
    public static final String SHOW_CONTROLS_PREF = "_at_rec_show_controls";

    /**
     * Hand-off across a relaunch: relaunch stores the chosen window here, and the next constructor
     * takes it and resets it to 0 and null, so it is used only once.
     */
    private static long pendingWindow;
    private static String pendingWindowTitle = null;
    /**
     * Native handle of the window being recorded, or 0 when recording an area or the whole screen;
     * followWindow and startScreenRecorder act only when it is non-zero.
     */
    private long recordedWindow;
    private String recordedWindowTitle;
    /**
     * Poll timer for the recorded window; windowSeen holds the bounds from the previous poll, so a
     * move is applied only after two polls agree.
     */
    private Timer windowFollower;
    private Rectangle windowSeen;

    /**
     * Elapsed recording time split into clock fields, plus a 0/1 phase flipped every tick to make
     * the border blink; stopRecording resets the three counters to zero.
     */
    private int hourCounter = 0, minuteCounter = 0, secondCounter = 0, borderBlinkCode = 0;

    /**
     * Separate always-on-top window that holds regionHighlighter and draws the outline around the
     * capture.
     */
    private JWindow window;
    /**
     * A non-null, running stopwatch is how this frame tells that its own recording is in progress;
     * the close and stop paths check it together with ScreenRecorderApp.isRecording().
     */
    private StopWatch stopWatch;
    private javax.swing.Timer counterWatch;

    /**
     * Webcam controls built by InitWebCamToolUI and handled by IconBtn.actionPerformed.
     */
    private IconBtn mirrorCamBtn, zoomInBtn, zoomOutBtn, toggleCircleViewBtn, profileShieldView, toggleBorderBtn;
    private ATTransparentPanel toolPanel, zoomPanel, borderPanel;
    private ATRoundedPanel controlPanel;
    private JSlider zoomSlider, borderSizeSlider;
    private ATRoundedColorButton borderColorBtn;
    /**
     * Transparent inset, in pixels, around the toolbar and webcam strip inside the undecorated
     * frame.
     */
    private final int frameMargin = 8;
    private JPanel regionHighlighter;
    /** True while the controls disappear because the recording just finished. */
    private boolean finishingRecording;
    /** The FFmpeg recorder warming up behind the countdown. */
    private java.util.concurrent.CompletableFuture<Void> warmUp;

    /**
     * Copies the given region so later changes to selectedRegion do not touch the caller's
     * rectangle, and widens it to at least 50 x 50: a 30 x 200 selection becomes 50 x 200. A null
     * region means the whole screen from the origin.
     */
    private RecorderFrame(Rectangle selectedRegionObj) {
        setUndecorated(true);
        setBackground(new Color(0, 0, 0, 0));
        getRootPane().setBackground(getBackground());
        if (selectedRegionObj == null) {
            this.selectedRegion = new Rectangle(0, 0, Basic.getScreenSize().width, Basic.getScreenSize().height);
        } else {
            this.selectedRegion = new Rectangle(selectedRegionObj);
            // Keep the region at least 50 x 50.
            this.selectedRegion.width = Math.max(this.selectedRegion.width, 50);
            this.selectedRegion.height = Math.max(this.selectedRegion.height, 50);
        }
        // Take over the window chosen before the relaunch, if any.
        recordedWindow = pendingWindow;
        recordedWindowTitle = pendingWindowTitle;
        pendingWindow = 0;
        pendingWindowTitle = null;
        constructView();
        if (recordedWindow != 0) {
            followWindow();
        }
    }

    /**
     * When a bar already exists, the given region is ignored and the existing bar is simply shown
     * again and brought to the front.
     */
    public static void launchApp(Rectangle selectedRegionObj) {
        if (RecorderFrame.recorderFrameObj == null) {
            RecorderFrame.recorderFrameObj = new RecorderFrame(selectedRegionObj);
        } else {
            RecorderFrame.recorderFrameObj.setVisible(true);
            RecorderFrame.recorderFrameObj.toFront();
        }
    }

    /**
     * InitControlUI has to run first because it creates the buttons that the shortcut listener and
     * validateControls use. validWebCamTool and validWebCamBorderTool need toolPanel and
     * borderPanel, which InitWebCamToolUI creates.
     */
    private void constructView() {
        atTransparentPanel = new ATTransparentPanel(new Insets(frameMargin, frameMargin, frameMargin, frameMargin));
        atTransparentPanel.setLayout(new GridBagLayout());

        InitControlUI();
        InitWebCamToolUI();
        makeAreaHighlighter();
        validWebCamTool();
        validWebCamBorderTool();

        // Closing while recording stops the recording, so ask first.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                if (ScreenRecorderApp.isRecording()
                        && stopWatch != null && stopWatch.isRunning()) {
                    Object[] options = {"Stop and close", "Keep recording"};
                    int option = JOptionPane.showOptionDialog(RecorderFrame.this,
                            "<html><div style='width:280px'><b>Stop the recording?</b><br><br>"
                            + "Closing the recorder stops recording. What you\u2019ve recorded so far is kept.</div></html>",
                            "Recording", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, options, options[1]);
                    if (option != 0) {
                        return;
                    }
                }
                hideRecorderFrame();
            }
        });

        // pack comes before dockToRegion because docking centres the bar using its packed width
        // and height. The frame is made visible before applyControlsVisibility queues the native
        // capture exclusion for it.
        add(atTransparentPanel);
        setTitle(START + getSizeString());
        setIconImage(Basic.BRAND_LOGO);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        pack();
        setResizable(false);
        dockToRegion();
        setVisible(true);
        setAlwaysOnTop(true);
        applyControlsVisibility();

        if (ATCapture.getAtCaptureObj() != null) {
            // Each shortcut clicks the matching toolbar button, so it goes through
            // ToolButton.actionPerformed like a mouse click. A disabled button's model ignores the
            // press, so a shortcut does nothing while its button is greyed out.
            ATCapture.getAtCaptureObj().setRecorderShortcutListener(new RecorderShortcutListener() {
                @Override
                public void shortCutKeyF5Pressed() {
                    start.doClick();
                }

                @Override
                public void shortCutKeyF6Pressed() {
                    stop.doClick();
                }

                @Override
                public void shortCutKeyF7Pressed() {
                    mic.doClick();
                }

                @Override
                public void shortCutKeyF8Pressed() {
                    webcam.doClick();
                }

                @Override
                public void shortCutKeyF9Pressed() {
                    region.doClick();
                }

                @Override
                public void shortCutKeyF10Pressed() {
                    if (pause.isEnabled()) {
                        pause.doClick();
                    }
                }

                @Override
                public void shortCutKeyF11Pressed() {
                    // draw is null-checked because it is created in InitControlUI, and this
                    // listener may fire at any time once registered.
                    if (draw != null && draw.isEnabled()) {
                        draw.doClick();
                    }
                }
            });
        }
    }

    // ===== STATUS & POSITIONING =====

    /** Also shows the title in the status pill. */
    @Override
    public void setTitle(String title) {
        // Mirrors every title into the status pill. statusLabel is an instance field initialised
        // only after the JFrame constructor returns, so a call made before then finds it null and
        // updates only the frame title.
        super.setTitle(title);
        if (statusLabel == null) {
            return;
        }
        String text = title == null ? " " : title;
        statusLabel.setText(text);
        // Clearing the preferred size lets it be measured from the new text. While recording and
        // not paused, the width of the "Paused" prefix is added, so pausing later does not widen
        // the pill or the bar.
        statusLabel.setPreferredSize(null);
        if (ScreenRecorderApp.isRecording() && !text.startsWith("Paused")) {
            // Reserve room for the "Paused" prefix so the bar keeps its width when pausing.
            java.awt.Dimension size = statusLabel.getPreferredSize();
            java.awt.FontMetrics fm = statusLabel.getFontMetrics(statusLabel.getFont());
            size.width += fm.stringWidth("Paused  \u00b7  ");
            statusLabel.setPreferredSize(size);
        }
        // Deferred so that fitWidth measures the frame after the label's new preferred size has
        // reached the layout.
        SwingUtilities.invokeLater(this::fitWidth);
    }

    /** Once the text outgrows the bar, the bar grows to meet it. */
    private void fitWidth() {
        if (!isDisplayable()) {
            return;
        }
        java.awt.Dimension wanted = getPreferredSize();
        if (wanted.width > getWidth()) {
            setSize(wanted.width, getHeight());
            if (!barMoved) {
                dockToRegion();
            } else {
                // Once moved, keep it on the screen it is actually on.
                Rectangle screen = screenOf(getBounds());
                // Clamps x between the monitor's left edge and its right edge minus the frame
                // width, so the wider bar cannot spill off the side it is on.
                setLocation(Math.max(screen.x, Math.min(getX(), screen.x + screen.width - getWidth())), getY());
            }
        }
    }

    /**
     * Places the bar below the region, kept on the same monitor -- above it when there is
     * no room below, or inside the region's bottom edge when neither fits.
     */
    private void dockToRegion() {
        if (barMoved || selectedRegion == null) {
            return;
        }
        // Without a graphics configuration, monitor lookup is skipped and the primary screen size
        // from Basic is used as the bounds.
        Rectangle screen = getGraphicsConfiguration() != null
                ? screenOf(selectedRegion) : new Rectangle(Basic.getScreenSize());
        int w = getWidth(), h = getHeight(), gap = 10;
        int x = selectedRegion.x + (selectedRegion.width - w) / 2;
        int y = selectedRegion.y + selectedRegion.height + gap;
        if (y + h > screen.y + screen.height) {
            // No room below: go above.
            y = selectedRegion.y - h - gap;
        }
        if (y < screen.y) {
            // No room either side: tuck in the bottom of the capture itself.
            y = selectedRegion.y + selectedRegion.height - h - gap * 2;
        }
        setLocation(Math.max(screen.x + 4, Math.min(x, screen.x + screen.width - w - 4)),
                Math.max(screen.y + 4, Math.min(y, screen.y + screen.height - h - 4)));
    }

    /** Usable bounds of the monitor holding the capture's centre. */
    private static Rectangle screenOf(Rectangle capture) {
        java.awt.Point centre = new java.awt.Point(capture.x + capture.width / 2, capture.y + capture.height / 2);
        for (java.awt.GraphicsDevice device : java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            java.awt.GraphicsConfiguration gc = device.getDefaultConfiguration();
            if (gc.getBounds().contains(centre)) {
                Rectangle b = gc.getBounds();
                java.awt.Insets i = java.awt.Toolkit.getDefaultToolkit().getScreenInsets(gc);
                return new Rectangle(b.x + i.left, b.y + i.top,
                        b.width - i.left - i.right, b.height - i.top - i.bottom);
            }
        }
        return java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }

    // ===== CONTROLS VISIBILITY =====

    /** Shows or hides ATCapture's own controls in the recording. */
    private void applyControlsVisibility() {
        boolean show = Pref.prefs.getBoolean(SHOW_CONTROLS_PREF, false);
        // Applied later on the EDT, once the frame is shown.
        SwingUtilities.invokeLater(() -> {
            WinNative.excludeFromCapture(this, !show);
            ControlsCapture.register(this);
            ControlsCapture.applyAll();
        });
    }

    /**
     * Unregisters from ControlsCapture before the native window is released.
     */
    @Override
    public void dispose() {
        ControlsCapture.unregister(this);
        super.dispose();
    }

    /**
     * Becomes true on the first drag and stays true for this frame. From then on dockToRegion
     * leaves the bar where the user put it, and fitWidth only keeps it on its monitor; a
     * relaunched frame starts docked again.
     */
    private boolean barMoved;

    /** No caption bar to grab, so the bar itself drags the frame. */
    private void makeDraggable(java.awt.Component c, boolean whole) {
        java.awt.event.MouseAdapter drag = new java.awt.event.MouseAdapter() {
            private java.awt.Point grab;

            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                grab = e.getPoint();
                SwingUtilities.convertPointToScreen(grab, e.getComponent());
                grab.translate(-getX(), -getY());
            }

            @Override
            public void mouseDragged(java.awt.event.MouseEvent e) {
                // A drag that did not begin with a press on this component has no offset, so it is
                // ignored.
                if (grab == null) {
                    return;
                }
                java.awt.Point at = e.getLocationOnScreen();
                setLocation(at.x - grab.x, at.y - grab.y);
                barMoved = true;
            }
        };
        c.addMouseListener(drag);
        c.addMouseMotionListener(drag);
        c.setCursor(Cursor.getPredefinedCursor(whole ? Cursor.MOVE_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /**
     * Follows the recorded window: its bounds are polled every 400 ms, and once they settle
     * somewhere new, the capture region, highlighter and bar move with it.
     */
    private void followWindow() {
        windowSeen = new Rectangle(selectedRegion);
        windowFollower = new Timer(400, e -> {
            Rectangle now = WinNative.logicalBounds(recordedWindow);
            if (now == null) {
                return;
            }
            if (!now.equals(windowSeen)) {
                windowSeen = now; // still travelling; wait for it to land
                return;
            }
            if (now.equals(selectedRegion)) {
                return;
            }
            selectedRegion = new Rectangle(now);
            validateHighlighter();
            regionHighlighter.repaint();
            dockToRegion();

            // While recording, the capture area and the click overlays are moved to the new
            // bounds, and failures are only logged. When idle, only the size in the title is
            // refreshed.
            if (ScreenRecorderApp.isRecording()) {
                // Move the capture along with the window.
                try {
                    ScreenRecorderApp.moveTo(selectedRegion);
                    RecordingOverlays.start(selectedRegion); // the clicks are drawn where the window really is
                } catch (Exception ex) {
                    SweetAlert.log(ex);
                }
            } else {
                // The size in the title has to catch up too.
                setTitle(START + getSizeString());
            }
        });
        windowFollower.start();
    }

    /**
     * Stops and drops the poll timer. With presentIt set and a window being recorded, it also
     * clears that window's always-on-top flag, which startScreenRecorder set.
     */
    private void stopFollowingWindow(boolean presentIt) {
        if (windowFollower != null) {
            windowFollower.stop();
        }
        windowFollower = null;
        if (presentIt && recordedWindow != 0) {
            // Release the recorded window from always-on-top.
            WinNative.setTopMost(recordedWindow, false);
        }
    }

    // ===== WHAT TO RECORD (area / screen / window) =====

    /** Offers drawing an area, the whole screen, or one open window as the capture region. */
    private void showAreaMenu(Component anchor) {
        JPopupMenu menu = new JPopupMenu();

        JMenuItem draw = new JMenuItem("Draw an area\u2026");
        draw.addActionListener(e -> hideRecorderFrameWithPipLine(GraphBoard::startGraphBoard));

        menu.add(draw);

        JMenuItem screen = new JMenuItem("Whole screen");
        screen.addActionListener(e -> relaunch(null, 0, null));

        menu.add(screen);

        if (WinNative.available()) {
            javax.swing.JMenu windows = new javax.swing.JMenu("A window");
            java.util.List<WinNative.Win> open = WinNative.windows();
            if (open.isEmpty()) {
                JMenuItem none = new JMenuItem("No open windows found");
                none.setEnabled(false);
                windows.add(none);
            }
            for (WinNative.Win win : open) {
                // Titles over 60 characters are cut to 58 plus an ellipsis, so a 75-character
                // title shows as 59 characters.
                String label = win.title.length() > 60 ? win.title.substring(0, 58) + "\u2026" : win.title;
                JMenuItem item = new JMenuItem(label);
                item.setToolTipText("Only this window is recorded. It is kept in front while recording, and followed when you move it.");
                item.addActionListener(e -> {
                    // The window is raised before its bounds are read. Null bounds mean it closed
                    // between building the menu and the click, so nothing is relaunched.
                    WinNative.bringToFront(win.hwnd);
                    Rectangle bounds = WinNative.logicalBounds(win.hwnd);
                    if (bounds == null) {
                        SweetAlert.showAlert("That window isn\u2019t open any more.");
                        return;
                    }
                    relaunch(bounds, win.hwnd, win.title);
                });
                windows.add(item);
            }
            menu.add(windows);
        }

        menu.show(anchor, 0, anchor.getHeight());
    }

    /** Closes the recorder and opens it again on the given region, following the given window if any. */
    private void relaunch(Rectangle region, long hwnd, String title) {
        hideRecorderFrameWithPipLine(() -> {
            pendingWindow = hwnd;
            pendingWindowTitle = title;
            SwingUtilities.invokeLater(() -> launchApp(region));
        });
    }

    /**
     * The highlighter is an always-on-top, non-focusable JWindow, so it does not take focus from
     * the recorder or the recorded window. It paints the outline offset by borderWeight, in the
     * drawer colour from preferences, and in green on the blink phase.
     */
    private void makeAreaHighlighter() {
        window = new JWindow();
        regionHighlighter = new JPanel(new GridLayout(1, 1)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g;
                Canvas.setRenders(g2d);
                // The colour is stored as a string preference, converted back with TypeCast; the
                // drawer colour preference is the fallback.
                Color color = TypeCast.STC(Pref.prefs.get(Pref.DRAWER_COLOR_PREF, TypeCast.CTS(Pref.GetDrawerColor())));
                Drawer.DrawRegionSelectedV3(g2d,
                        new Rectangle(borderWeight, borderWeight, selectedRegion.width, selectedRegion.height),
                        1.5F, 0.0f, borderBlinkCode == 0 ? color : Color.GREEN);
            }
        };
        regionHighlighter.setBackground(Basic.TRANSPARENT);
        regionHighlighter.setOpaque(false);
        window.add(regionHighlighter);
        window.setFocusableWindowState(false);
        window.setAlwaysOnTop(true);
        window.setBackground(Basic.TRANSPARENT);
        // Swing clears a see-through window to its root pane's background, which the look and
        // feel makes opaque; it has to be the window's own.
        window.getRootPane().setBackground(Basic.TRANSPARENT);
        window.pack();
        validateHighlighter();
    }

    /**
     * Example: region (100,100) 800 x 600 gives a window at (97,97) sized 806 x 606. Each call
     * also shows the window.
     */
    private void validateHighlighter() {
        if (window != null) {
            Rectangle rect = new Rectangle();
            rect.x = selectedRegion.x - borderWeight;
            rect.y = selectedRegion.y - borderWeight;
            rect.width = selectedRegion.width + 2 * borderWeight;
            rect.height = selectedRegion.height + 2 * borderWeight;
            window.setBounds(rect);
            window.setVisible(true);
        }
    }

    /**
     * Closes the bar with no follow-up task.
     */
    public void hideRecorderFrame() {
        hideRecorderFrameWithPipLine(null);
    }

    /**
     * Tears down in order: recording, window polling, highlighter, frame, webcam, shortcuts, then
     * the optional task. stopRecording itself calls hideRecorderFrame after stopping the
     * stopwatch, so that nested call sees nothing running and does not recurse. The outer call
     * then finds window and recorderFrameObj already null.
     */
    private void hideRecorderFrameWithPipLine(Pipeline endpoint) {
        boolean isRecording = stopWatch != null && stopWatch.isRunning();
        if (isRecording) {
            stopRecording();
        }
        stopFollowingWindow(true);
        if (window != null) {
            window.dispose();
        }
        if (recorderFrameObj != null) {
            recorderFrameObj.dispose();
        }
        // While a recording is being finished, the webcam is left to the recorder.
        if (webcamOn && !finishingRecording && !isRecording) {
            WebcamRecorder.stopRecording();
        }
        if (ATCapture.getAtCaptureObj() != null) {
            ATCapture.getAtCaptureObj().setRecorderShortcutListener(null);
        }
        // The task runs after disposal but before the statics are cleared, which is why relaunch
        // defers its launchApp call.
        if (endpoint != null) {
            endpoint.doTask();
        }

        window = null;
        recorderFrameObj = null;
    }

    /**
     * Starts or stops the webcam preview and saves the choice under the webcam switch preference.
     */
    private void validateWebcam(boolean isShow) {
        if (isShow) {
            WebcamRecorder.startRecorder();
        } else {
            WebcamRecorder.stopRecording();
        }
        Pref.prefs.putBoolean(Pref.SCREEN_RECORDER_WEBCAM_SWITCH_PREF, isShow);
    }

    /**
     * Refuses to start while a recording is already counting. FFmpeg warm-up runs on the common
     * pool during the countdown, and its future is stored in warmUp for startScreenRecorder to
     * collect.
     */
    private void startRecorder() {
        if (ScreenRecorderApp.isRecording() && stopWatch != null && stopWatch.isRunning()) {
            SweetAlert.show("Recorder is already running.");
            return;
        }
        // Warm FFmpeg up during the countdown.
        warmUp = (FfmpegRecorder.isAvailable()) ? java.util.concurrent.CompletableFuture.runAsync(FfmpegRecorder::warmUp) : null;
        // `startScreenRecorder` runs only when the 3-second countdown ends. `start` is disabled
        // now, so the countdown can't be started twice.
        start.setEnabled(false);
        CountDownScreen.StartCounter(3).addOnEndEventListener(this::startScreenRecorder);
    }

    /**
     * The controls switch to the recording layout before capture actually begins, so Stop, Draw
     * and the live switches are usable while it starts. The mic and sound states are captured now
     * so that changes made during startup can be detected in done().
     */
    private void startScreenRecorder() {
        validateControls(true);
        start.setEnabled(false);
        setTitle("Starting\u2026" + getSizeString());

        // Taken now; toggles changed while starting are applied once recording runs.
        boolean wantMic = micOn, wantSound = soundOn();
        // The warm-up future is moved into a local and the field is cleared, so a later start
        // never waits on an old one.
        java.util.concurrent.CompletableFuture<Void> warm = warmUp;
        warmUp = null;

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Waits up to 10 seconds for warm-up. Any failure or timeout is swallowed and
                // recording starts anyway.
                if (warm != null) {
                    try {
                        warm.get(10, java.util.concurrent.TimeUnit.SECONDS);
                    } catch (Exception ignored) {
                        // Cold start instead.
                    }
                }
                if (recordedWindow != 0) {
                    // Bring the window forward and keep it on top while recording.
                    WinNative.bringToFront(recordedWindow);
                    WinNative.setTopMost(recordedWindow, true);
                    // It may have been moved in the seconds since the menu.
                    Rectangle where = WinNative.logicalBounds(recordedWindow);
                    if (where != null) {
                        // The recording uses the window's current bounds when they can be read,
                        // and otherwise the region saved at launch.
                        selectedRegion = where;
                    }
                }
                ScreenRecorderApp.startRecord(selectedRegion, wantMic, webcamOn, "Video_recorder");
                return null;
            }

            // Runs on the EDT. get() rethrows any exception from the worker, so the counting,
            // overlays and pending drawing start only after ScreenRecorderApp.startRecord
            // succeeded.
            @Override
            protected void done() {
                try {
                    get();
                    beginCounting();
                    RecordingOverlays.start(selectedRegion);
                    if (drawRequested) {
                        drawRequested = false;
                        com.bellaza.atcapture.main.recorder.ScreenAnnotator.toggle(selectedRegion,
                                () -> SwingUtilities.invokeLater(RecorderFrame.this::updateDrawButton));
                    }
                    if (ScreenRecorderApp.isMicMissing()) {
                        // Only a notice; the recording goes on without sound.
                        ATCapture atCaptureObj = ATCapture.getAtCaptureObj();
                        if (atCaptureObj != null) {
                            atCaptureObj.showSweetNotification("Recording without sound",
                                    "No microphone was found. Connect one, or choose it in the recorder\u2019s \u22ef menu.",
                                    NotificationDao.NotifyType.WARNING);
                        }
                    }
                    // Apply toggles changed while the recording was starting.
                    if (micOn != wantMic) {
                        applyMic();
                    }
                    if (soundOn() != wantSound) {
                        applySound();
                    }
                } catch (Exception e) {
                    // get() wraps the worker's exception in an ExecutionException; its cause is
                    // shown when it is an Exception, and otherwise the wrapper is shown.
                    Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                    drawRequested = false;
                    updateDrawButton();
                    setTitle(START + getSizeString());
                    validateControls(false);
                    SweetAlert.show(cause instanceof Exception ccE ? ccE : e, "Unable to start screen recording.", DialogType.DIALOG);
                }
            }
        }.execute();
    }

    /**
     * A limit of 0 or less means no time limit. Each one-second tick either shows the frozen time
     * with a "Paused" prefix, or advances the clock, checks the limit, flips the blink phase and
     * rewrites the title.
     */
    private void beginCounting() {
        int limit = PlanLimits.recordingLimitSeconds();
        try {
            stopWatch = new StopWatch(() -> {
                if (ScreenRecorderApp.isPaused()) {
                    setTitle("Paused  \u00b7  " + String.format("%02d:%02d:%02d", hourCounter, minuteCounter, secondCounter) + getSizeString());
                    return;
                }
                // Carries cascade within one tick: 00:59:59 becomes 00:59:60, then 01:00:00 after
                // the seconds and then the minutes roll over.
                secondCounter++;
                if (secondCounter == 60) {
                    minuteCounter++;
                    secondCounter = 0;
                }
                if (minuteCounter == 60) {
                    hourCounter++;
                    minuteCounter = 0;
                }
                int elapsed = hourCounter * 3600 + minuteCounter * 60 + secondCounter;
                // Example: with a 300-second limit, the tick that reaches 00:05:00 has elapsed =
                // 300, so recording stops and no further title is written.
                if (limit > 0 && elapsed >= limit) {
                    // Plan limit reached: stop and say why.
                    stopRecording();
                    notifyLimitReached(limit);
                    return;
                }
                borderBlinkCode = borderBlinkCode == 0 ? 1 : 0;
                regionHighlighter.repaint();
                String probe = "";
                if (limit > 0) {
                    // Example: limit 300 and 125 seconds elapsed leave 175, shown as "2:55 left".
                    int remaining = limit - elapsed;
                    probe = String.format("  \u00b7  %d:%02d left", remaining / 60, remaining % 60);
                }
                setTitle(String.format("%02d", hourCounter) + ":" + String.format("%02d", minuteCounter) + ":" + String.format("%02d", secondCounter) + probe + getSizeString());
            }, 1000, true);
            stopWatch.start();
        } catch (Exception ex) {
            // If the timer never started it must be sent home,
            // and the user must hear about it.
            if (stopWatch != null && stopWatch.isRunning()) {
                stopWatch.stop();
            }
            setTitle(START + getSizeString());
            validateControls(false);
            SweetAlert.show(ex, "Unable to start screen recording.", DialogType.DIALOG);
        }
    }

    /**
     * Shown later on the EDT and only while the main app object exists; clicking it opens the
     * billing page from AppConfig.
     */
    private void notifyLimitReached(int limit) {
        SwingUtilities.invokeLater(() -> {
            ATCapture atCaptureObj = ATCapture.getAtCaptureObj();
            if (atCaptureObj == null) {
                return;
            }
            atCaptureObj.showSweetNotification("Recording stopped at your plan's limit",
                    "Your plan allows recordings up to " + PlanLimits.durationText(limit) + ". Click to see plans with longer recordings.",
                    new NotificationListener() {
                        @Override
                        public void onNotificationClick(NotificationEvent event, NotificationDao notification) {
                            ATCapture.openURL(AppConfig.billingUrl());
                        }
                    }, NotificationDao.NotifyType.INFO);
        });
    }

    /**
     * The stopwatch is stopped before hideRecorderFrame, so the close path sees no running
     * recording and does not call back in here. finishingRecording is set only around that call
     * and reset in finally, so the webcam stays running while ScreenRecorderApp.stopRecord
     * finishes the file.
     */
    private void stopRecording() {
        if (ScreenRecorderApp.isRecording() && stopWatch != null && stopWatch.isRunning()) {
            com.bellaza.atcapture.main.recorder.RecordingOverlays.stop();
            com.bellaza.atcapture.main.recorder.ScreenAnnotator.close();
            // Pause is reset here because validateControls never changes it.
            if (pause != null) {
                // Reset the pause button.
                pause.setEnabled(false);
                pause.setText("Pause");
            }
            try {
                validateControls(false);
                stopWatch.stop();
                setTitle(START + getSizeString());
                hourCounter = 0;
                minuteCounter = 0;
                secondCounter = 0;
                // Marks this close as part of finishing, so the webcam is left running.
                finishingRecording = true;
                try {
                    hideRecorderFrame();
                } finally {
                    finishingRecording = false;
                }

                ScreenRecorderApp.stopRecord(new VideoConverter.ConversionListener() {
                    @Override
                    public void conversionStarted() {
                    }

                    @Override
                    public void converting(String value) {
                    }

                    @Override
                    public void onError() {
                        SweetAlert.showAlert("Error while processing your video.");
                    }

                    @Override
                    public void conversionCompleted(int exitCode, String exportedFilePath, Exception ex) {
                        if (exitCode == 0) {
                            com.bellaza.atcapture.utilities.offline.ActivityJournal.record("recording_made",
                                    java.util.Map.of("bytes", new java.io.File(exportedFilePath).length(),
                                            "encoder", com.bellaza.atcapture.main.recorder.recorder.HardwareEncoder.lastUsed()));

                            boolean hasUploadPermission = SignInManager.hasPermission("uploadScreenRecordVideos");
                            SwingUtilities.invokeLater(() -> {
                                // Editing comes first when it's on.
                                if (com.bellaza.atcapture.main.recorder.RecordingEditor.opensAfterRecording()) {
                                    com.bellaza.atcapture.main.recorder.RecordingEditor.open(null, new File(exportedFilePath),
                                            hasUploadPermission ? RecorderFrame.this::uploadRecording : null,
                                            () -> askToUpload(exportedFilePath, hasUploadPermission), true);
                                } else {
                                    askToUpload(exportedFilePath, hasUploadPermission);
                                }
                            });
                        } else {
                            // Any non-zero exit code is logged and shown as a processing error.
                            SweetAlert.log(ex);
                            ATCapture.getAtCaptureObj().showSweetNotification(
                                    "Screen Recorder Error",
                                    "Unable to process the recorded video.",
                                    null, null, NotificationDao.NotifyType.ERROR);
                        }
                    }
                });
            } catch (Exception ex) {
                // If stopping fails, the webcam is stopped too when it is still open, and the
                // error is shown.
                setTitle(START + getSizeString());
                if (WebcamRecorder.isOpen()) {
                    WebcamRecorder.stopRecording();
                }
                SweetAlert.show(ex, "Unable to stop screen recording.", DialogType.DIALOG);
            }
        } else {
            // Reached when no counting recording exists, for example after the plan limit has
            // already stopped it.
            SweetAlert.showAlert("Recorder has not started.");
        }
    }

    /**
     * Does nothing without upload permission. In the notification, "yes" is "Open in Explorer" and
     * "no" is "Upload Now". In the dialog, option 0 is "Upload Now", and any other answer,
     * including closing the dialog, reveals the file in its folder.
     */
    private void askToUpload(String exportedFilePath, boolean hasUploadPermission) {
        if (!hasUploadPermission) {
            return;
        }
        if (Pref.CanShowNotification() && Pref.GetATNotificationEnabled()) {
            ATCapture.getAtCaptureObj().showSweetNotification("Confirmation!",
                    "Do you want to upload the recorded video?",
                    "Open in Explorer",
                    "Upload Now",
                    null,
                    null,
                    new NotificationListener() {
                        @Override
                        public void onYesClick(NotificationEvent event, NotificationDao notification) {
                            NotificationListener.super.onYesClick(event, notification);
                            ScreenCapture.revealFileInFolder(new File(exportedFilePath));
                        }

                        @Override
                        public void onNoClick(NotificationEvent event, NotificationDao notification) {
                            NotificationListener.super.onNoClick(event, notification);
                            uploadRecording(new File(exportedFilePath));
                        }
                    }, NotificationDao.NotifyType.ALERT);
        } else {
            JLabel label = new JLabel("Do you want to upload the recorded video?", SwingConstants.CENTER);
            Object[] options = {"Upload Now", "Open in Explorer"};
            int option = JOptionPane.showOptionDialog(this, label, "Confirmation!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            if (option == JOptionPane.YES_OPTION) {
                uploadRecording(new File(exportedFilePath));
            } else {
                ScreenCapture.revealFileInFolder(new File(exportedFilePath));
            }
        }
    }

    /** Offers the recording as an uploadable file (also used when edited). */
    private void uploadRecording(File file) {
        UploadSourceType pickerType = UploadSourceType.SYSTEM;
                        UploaderDialog uploaderDialog = new UploaderDialog(
                                new UploadDao(file, UploadDao.UploadType.VIDEO), pickerType);
                        uploaderDialog.addUploadListener(new UploadListener() {
                            @Override
                            public void uploadCanceled(UploadDao videoUploadDao) {
                                if (Pref.CanShowNotification() && Pref.GetATNotificationEnabled()) {
                                    if (ScreenCapture.CheckAndNotify("External Video Upload Canceled!",
                                            "Click here to re-upload the external video file.", videoUploadDao, pickerType)) {
                                        ATCapture.getAtCaptureObj().showSweetNotification(
                                                "External Video Upload Canceled!",
                                                "Click here to re-upload the external video file.",
                                                new NotificationListener() {
                                                    @Override
                                                    public void onNotificationClick(NotificationEvent event, NotificationDao notification) {
                                                        // Retrying builds a new uploader from the same
                                                        // UploadDao that was cancelled.
                                                        new UploaderDialog(videoUploadDao, pickerType);
                                                    }
                                                }, NotificationDao.NotifyType.WARNING);
                                    }
                                } else {
                                    SweetAlert.show(new Exception("External Video Upload Canceled!"), DialogType.DIALOG);
                                }
                            }
                        });
    }

    /** Runs microphone and sound switches off the EDT, one at a time. */
    private static final java.util.concurrent.ExecutorService AUDIO_SWITCH =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "atc-recorder-audio-switch");
                t.setDaemon(true);
                return t;
            });

    /** Whether the computer's own sound is recorded: on in the preferences and possible on this PC. */
    private static boolean soundOn() {
        return Pref.prefs.getBoolean("_at_recording_system_audio", false)
                && FfmpegRecorder.systemSoundPossible();
    }

    /**
     * The target state is read on the EDT and handed to the worker, so a later toggle cannot
     * change what this switch applies.
     */
    private void applySound() {
        // Switched off the EDT.
        boolean on = soundOn();
        AUDIO_SWITCH.execute(() -> ScreenRecorderApp.setSystemSound(on));
    }

    private void applyMic() {
        // Switched off the EDT; when there is no microphone to record from, the mic is
        // turned back off and the user is told.
        boolean on = micOn;
        AUDIO_SWITCH.execute(() -> {
            boolean still;
            try {
                // setMic returns whether the mic is still on. An exception is logged and counted
                // as still on, so the UI is left unchanged.
                still = ScreenRecorderApp.setMic(on);
            } catch (Exception ex) {
                SweetAlert.log(ex);
                still = true;
            }
            // Only a false result resets the switch, its preference and its icon on the EDT, and
            // tells the user.
            if (!still) {
                final boolean off = false;
                SwingUtilities.invokeLater(() -> {
                    micOn = off;
                    Pref.prefs.putBoolean(Pref.SCREEN_RECORDER_MIC_SWITCH_PREF, off);
                    mic.setIcon(new SvgIcon("Assets/Icons/mic_off.svg", 20, 20));
                    ATCapture atCaptureObj = ATCapture.getAtCaptureObj();
                    if (atCaptureObj != null) {
                        atCaptureObj.showSweetNotification("No microphone found",
                                "Connect one, then switch Mic on again.",
                                NotificationDao.NotifyType.WARNING);
                    }
                });
            }
        });
    }

    /**
     * For recording, Pause is enabled when the recorder can pause or FFmpeg is available, while
     * Mic and Sound need live switching. Area is locked in both cases. Going back to idle
     * re-enables Start, Mic and Area, leaves Pause to stopRecording, and never touches the webcam
     * button.
     */
    private void validateControls(boolean isStart) {
        if (isStart) {
            start.setEnabled(false);
            stop.setEnabled(true);
            if (pause != null) {
                pause.setEnabled(ScreenRecorderApp.canPause() || FfmpegRecorder.isAvailable());
            }
            if (draw != null) {
                draw.setEnabled(true);
            }
            mic.setEnabled(ScreenRecorderApp.canSwitchMicLive());
            if (sound != null) {
                sound.setEnabled(ScreenRecorderApp.canSwitchSoundLive() && FfmpegRecorder.systemSoundPossible());
            }
            region.setEnabled(false);
        } else {
            start.setEnabled(true);
            stop.setEnabled(false);
            if (draw != null) {
                draw.setEnabled(false);
            }
            mic.setEnabled(true);
            if (sound != null) {
                sound.setEnabled(FfmpegRecorder.systemSoundPossible());
            }
            region.setEnabled(true);
        }
    }

    // ===== CONTROL BAR: status pill, primary Record, icon-stack toggles, area, and the More menu =====

    /** The recording-state pill at the left of the bar; custom-painted, see paintComponent. */
    private final JLabel statusLabel = new JLabel(" ") {
        @Override
        protected void paintComponent(Graphics g) {
            // Painting is done on a copy of the graphics, so the antialiasing hint does not reach
            // the text painted by the superclass.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int h = getHeight();
            int pillH = 30;
            int pillY = (h - pillH) / 2;
            g2.setColor(Theme.isDark() ? new Color(255, 255, 255, 18) : new Color(0, 0, 0, 12));
            g2.fillRoundRect(0, pillY, getWidth() - 6, pillH, pillH, pillH);
            // 6-dot drag grip.
            g2.setColor(Theme.placeholder());
            for (int c = 0; c < 2; c++) {
                for (int r = 0; r < 3; r++) {
                    g2.fillOval(10 + c * 5, h / 2 - 6 + r * 5, 2, 2);
                }
            }
            boolean recording = ScreenRecorderApp.isRecording();
            String text = getText() == null ? "" : getText();
            Color dot = !recording ? Theme.placeholder()
                    : (text.startsWith("Paused") ? Theme.warning() : Theme.negative());
            g2.setColor(dot);
            g2.fillOval(25, h / 2 - 4, 8, 8);
            g2.dispose();
            super.paintComponent(g); // text on top of the pill
        }
    };

    /**
     * Builds the toolbar left to right: status, Record/Pause/Stop, the audio and webcam switches,
     * Area/Draw/More, and Close. The status pill drags the bar with a move cursor, and so does any
     * bare toolbar space.
     */
    private void InitControlUI() {
        atToolbar = new ATToolbar(15, 2);
        atToolbar.setMargin(new Insets(7, 7, 7, 7));
        String keyStyle = "<span style='font-weight:bold;color:#f218e9;'>";

        start = new ToolButton(new SvgIcon("Assets/Icons/play.svg", 20, 20), "Record",
                "<html>Start recording - " + keyStyle + "F5 / Ctrl+5</span></html>");
        start.primary = true;
        // primary is set only after construction, so this setEnabled call is what first runs
        // restyle and turns the Record label and icon white.
        start.setEnabled(true);
        stop = new ToolButton(new SvgIcon("Assets/Icons/stop_circle.svg", 20, 20), "Stop",
                "<html>Stop recording - " + keyStyle + "F6 / Ctrl+6</span></html>", Theme.negative());
        stop.setEnabled(false);
        mic = new ToolButton(new SvgIcon(micOn ? "Assets/Icons/mic_on.svg" : "Assets/Icons/mic_off.svg", 20, 20), "Mic",
                "<html>Microphone on / off - " + keyStyle + "F7 / Ctrl+7</span></html>");
        sound = new ToolButton(new SvgIcon(soundOn() ? "Assets/Icons/sound_on.svg" : "Assets/Icons/sound_off.svg", 20, 20), "Sound",
                "<html>Record the computer\u2019s sound too (videos, calls, alerts) \u2014 on / off</html>");
        sound.setEnabled(FfmpegRecorder.systemSoundPossible());
        if (!sound.isEnabled()) {
            sound.setToolTipText("The computer\u2019s sound can\u2019t be recorded on this PC");
        }
        webcam = new ToolButton(new SvgIcon(webcamOn ? "Assets/Icons/webcam_on.svg" : "Assets/Icons/webcam_off.svg", 20, 20), "Webcam",
                "<html>Webcam on / off - " + keyStyle + "F8 / Ctrl+8</span></html>");
        region = new ToolButton(new SvgIcon("Assets/Icons/area-selection.svg", 20, 20), "Area",
                "<html>What to record: draw an area, the whole screen or one window - " + keyStyle + "F9 / Ctrl+9</span></html>");

        pause = new ToolButton(new SvgIcon("Assets/Icons/pause.svg", 20, 20), "Pause",
                "<html>Pause / resume - " + keyStyle + "F10 / Ctrl+0</span></html>");
        pause.setEnabled(false);
        // Sized for the longer of "Resume" and "Pause", so the bar keeps its width.
        pause.setText("Resume");
        Dimension resumeSize = pause.getPreferredSize();
        pause.setText("Pause");
        Dimension pauseSize = pause.getPreferredSize();
        Dimension pauseFixed = new Dimension(Math.max(resumeSize.width, pauseSize.width),
                Math.max(resumeSize.height, pauseSize.height));
        pause.setPreferredSize(pauseFixed);
        pause.setMinimumSize(pauseFixed);
        pause.setMaximumSize(pauseFixed);
        pause.setHorizontalAlignment(SwingConstants.LEFT);

        draw = new ToolButton(new SvgIcon("Assets/Icons/pen.svg", 20, 20), "Draw",
                "<html>Draw on the screen while recording: pen, highlighter, arrow, box, text - " + keyStyle + "F11</span></html>");
        draw.setEnabled(false);
        more = new ToolButton(new SvgIcon("Assets/Icons/setting_panel.svg", 20, 20), null,
                "Quality, microphone, clicks and keys");
        more.getAccessibleContext().setAccessibleName("Recording options");

        statusLabel.setFont(Theme.font(12.5f, Font.BOLD));
        statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 20));
        statusLabel.setToolTipText("Drag to move the recorder");
        makeDraggable(statusLabel, true);
        makeDraggable(atToolbar, false);

        atToolbar.add(statusLabel);
        atToolbar.add(new ATSeparator(1));
        atToolbar.add(start);
        atToolbar.add(pause);
        atToolbar.add(stop);
        atToolbar.add(new ATSeparator(1));
        atToolbar.add(mic);
        atToolbar.add(sound);
        atToolbar.add(webcam);
        atToolbar.add(new ATSeparator(1));
        atToolbar.add(region);
        atToolbar.add(draw);
        atToolbar.add(more);

        ToolButton close = new ToolButton(new SvgIcon("Assets/Icons/close.svg", 20, 20), null, "Close the recorder");
        close.getAccessibleContext().setAccessibleName("Close the recorder");
        // Close sends a window-closing event, so it goes through the same stop-the-recording
        // prompt as any other close.
        close.addActionListener(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
        atToolbar.add(close);

        // Starts the webcam preview now when the saved switch is on.
        validateWebcam(webcamOn);
        LayoutBuilder.flexAppendComp(atTransparentPanel, atToolbar, 0.0, true);
    }

    /** Brand-accent "go" button, red "stop". */
    private class ToolButton extends JButton implements ActionListener {

        /** The accent "go" button fills itself and goes flat when it can't be used. */
        boolean primary;

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The hover pill is at most 34 px high and centred vertically: a 40 px button gets
            // pillH 34 and pillY 3.
            int w = getWidth(), h = getHeight(), pillH = Math.min(h, 34);
            int pillY = Math.max(0, (h - pillH) / 2);
            boolean hover = isEnabled() && getModel().isRollover();
            boolean armed = isEnabled() && getModel().isPressed();

            // An enabled primary button is always filled. Other buttons get a faint pill only on
            // hover, press or selection, and a disabled primary falls into that second case.
            if (primary && isEnabled()) {
                // Darker when pressed, slightly translucent on hover.
                Color fill = Theme.positive();
                g2.setColor(armed ? fill.darker() : hover ? Theme.withAlpha(fill, 235) : fill);
                g2.fillRoundRect(0, pillY, w, pillH, 12, 12);
            } else if (hover || armed || isSelected()) {
                g2.setColor(Theme.isDark() ? new Color(255, 255, 255, armed ? 40 : 24)
                        : new Color(0, 0, 0, armed ? 30 : 16));
                g2.fillRoundRect(0, pillY, w, pillH, 12, 12);
            }
            g2.dispose();
            super.paintComponent(g); // icon + label only -- backgrounds already painted
        }

        @Override
        public void setEnabled(boolean b) {
            super.setEnabled(b);
            setCursor(Cursor.getPredefinedCursor(b ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            restyle();
        }

        private void restyle() {
            if (!primary) {
                return; // only the primary button is restyled
            }
            // The disabled colour comes from the look and feel and may be null, which is why the
            // icon is recoloured only for a non-null colour.
            Color c = isEnabled() ? Color.WHITE : UIManager.getColor("Button.disabledText");
            setForeground(c);
            if (getIcon() instanceof SvgIcon icon && c != null) {
                icon.changeColor(c);
                repaint();
            }
        }

        public ToolButton(SvgIcon icon) {
            this(icon, null, null, null, null);
        }

        public ToolButton(SvgIcon icon, String text) {
            this(icon, text, null, null, null);
        }

        public ToolButton(SvgIcon icon, String text, String tooltip) {
            this(icon, text, tooltip, null, null);
        }

        public ToolButton(SvgIcon icon, String text, Color foregroundColor) {
            this(icon, text, null, null, foregroundColor);
        }

        public ToolButton(SvgIcon icon, String text, String tooltip, Color foregroundColor) {
            this(icon, text, tooltip, null, foregroundColor);
        }

        public ToolButton(SvgIcon icon, Insets margin) {
            this(icon, null, null, margin, null);
        }

        /**
         * A foreground colour also recolours the icon, as for the red Stop. Without explicit
         * margins, icon-only buttons get 8 px padding all round and labelled ones 9 px left and 11
         * px right; with margins given, the border is empty.
         */
        public ToolButton(SvgIcon icon, String text, String tooltip, Insets margin, Color foregroundColor) {
            if (text != null) {
                setText(text);
            }
            if (tooltip != null) {
                setToolTipText(tooltip);
            }
            if (foregroundColor != null) {
                setForeground(foregroundColor);
                if (icon != null) {
                    icon.changeColor(foregroundColor);
                }
            }
            // Transparent button face with a soft hover fill.
            setOpaque(false);
            setContentAreaFilled(false);
            setFocusPainted(false);
            setRolloverEnabled(true);
            setIcon(icon);
            setIconTextGap(7);
            // Labelled buttons get a little more room; icon-only ones stay tight and square.
            setFont(Theme.font(13.5f, Font.BOLD));
            setMargin(margin != null ? margin : new Insets(15, 15, 15, 15));
            setBorder(margin == null
                    ? new javax.swing.border.EmptyBorder(8, text == null ? 8 : 9, 8, text == null ? 8 : 11)
                    : new javax.swing.border.EmptyBorder(0, 0, 0, 0));

            setBackground(Basic.TRANSPARENT);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == webcam) {
                // Toggles the webcam, starts or stops it, saves the switch, shows or hides the
                // webcam strip, and then resyncs the border settings.
                webcamOn = !webcamOn;
                validateWebcam(webcamOn);
                validWebCamTool();
                webcam.setIcon(new SvgIcon(webcamOn ? "Assets/Icons/webcam_on.svg" : "Assets/Icons/webcam_off.svg", 20, 20));
                validWebCamBorderTool();
            }
            if (source == sound) {
                // The new state is the inverse of the effective soundOn, not of the raw
                // preference. A live switch is sent only while recording; otherwise the preference
                // is read when the next recording starts.
                boolean on = !soundOn();
                Pref.prefs.putBoolean("_at_recording_system_audio", on);
                sound.setIcon(new SvgIcon(on ? "Assets/Icons/sound_on.svg" : "Assets/Icons/sound_off.svg", 20, 20));
                if (ScreenRecorderApp.isRecording()) {
                    applySound();
                }
            }
            if (source == mic) {
                micOn = !micOn;
                Pref.prefs.putBoolean(Pref.SCREEN_RECORDER_MIC_SWITCH_PREF, micOn);
                mic.setIcon(new SvgIcon(micOn ? "Assets/Icons/mic_on.svg" : "Assets/Icons/mic_off.svg", 20, 20));
                // Switched live while recording.
                if (ScreenRecorderApp.isRecording()) {
                    applyMic();
                }
            }
            if (source == start) {
                startRecorder();
            }
            if (source == pause) {
                togglePause();
            }
            if (source == more) {
                showOptions(more);
            }
            // While starting, meaning Start is disabled but nothing is recording yet, the click
            // only toggles a request that done() carries out. When idle the Draw button is
            // disabled.
            if (source == draw) {
                if (ScreenRecorderApp.isRecording()) {
                    // Toggles drawing on or off; the button is updated when drawing ends.
                    com.bellaza.atcapture.main.recorder.ScreenAnnotator.toggle(selectedRegion,
                            () -> SwingUtilities.invokeLater(RecorderFrame.this::updateDrawButton));
                } else if (!start.isEnabled()) {
                    // Recording is starting: remember the request and open drawing once it runs.
                    drawRequested = !drawRequested;
                    draw.setSelected(drawRequested);
                    draw.setForeground(drawRequested ? Theme.accent() : UIManager.getColor("Button.foreground"));
                }
            }
            if (source == stop) {
                stopRecording();
            }
            if (source == region) {
                showAreaMenu(region);
            }
        }
    }

    /** Options menu: quality, microphone, computer sound, encoder, controls and overlays. */
    private void showOptions(Component anchor) {
        boolean recording = ScreenRecorderApp.isRecording();
        JPopupMenu menu = new JPopupMenu();

        JMenu quality = new JMenu("Quality: " + com.bellaza.atcapture.main.recorder.recorder.RecordingQuality.current().label);
        javax.swing.ButtonGroup qualities = new javax.swing.ButtonGroup();
        for (com.bellaza.atcapture.main.recorder.recorder.RecordingQuality q : com.bellaza.atcapture.main.recorder.recorder.RecordingQuality.values()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem("<html>" + q.label
                    + " <span style='color:gray'>\u00b7 " + q.detail + (q.allowed() ? "" : " \u00b7 upgrade") + "</span></html>");
            item.setSelected(q == com.bellaza.atcapture.main.recorder.recorder.RecordingQuality.current());
            // A quality is selectable only when the plan allows it and nothing is recording; an
            // upgrade tag marks disallowed ones, and an upgrade link appears when ULTRA is not
            // allowed.
            item.setEnabled(q.allowed() && !recording);
            item.addActionListener(e -> q.choose());
            qualities.add(item);
            quality.add(item);
        }
        if (!com.bellaza.atcapture.main.recorder.recorder.RecordingQuality.ULTRA.allowed()) {
            quality.addSeparator();
            JMenuItem upgrade = new JMenuItem("See plans with higher quality\u2026");
            upgrade.addActionListener(e -> ATCapture.openURL(AppConfig.billingUrl()));
            quality.add(upgrade);
        }
        menu.add(quality);

        if (com.bellaza.atcapture.main.recorder.recorder.FfmpegRecorder.isAvailable()) {
            JMenu micMenu = new JMenu("Microphone");
            javax.swing.ButtonGroup mics = new javax.swing.ButtonGroup();
            String chosen = com.bellaza.atcapture.main.recorder.recorder.FfmpegRecorder.chosenMic();
            boolean any = false;
            // Devices that FfmpegRecorder counts as system audio are left out. Picking a device
            // stores its name as the chosen mic, and an empty list shows a disabled placeholder.
            for (String name : com.bellaza.atcapture.main.recorder.recorder.FfmpegRecorder.audioDevices()) {
                if (com.bellaza.atcapture.main.recorder.recorder.FfmpegRecorder.isSystemAudio(name)) {
                    continue; // that is the sound checkbox below, not a voice source
                }
                any = true;
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(name, name.equals(chosen));
                item.setEnabled(!recording);
                item.addActionListener(e -> Pref.prefs.put("_at_recording_mic", name));
                mics.add(item);
                micMenu.add(item);
            }
            if (!any) {
                JMenuItem none = new JMenuItem("No microphone found");
                none.setEnabled(false);
                micMenu.add(none);
            }
            menu.add(micMenu);

            // The computer's own sound.
            boolean possible = com.bellaza.atcapture.main.recorder.recorder.FfmpegRecorder.systemSoundPossible();
            JCheckBoxMenuItem sys = new JCheckBoxMenuItem(possible
                    ? "Also record computer sound"
                    : "Computer sound (turn on \u201cStereo Mix\u201d in Windows sound settings)",
                    possible && Pref.prefs.getBoolean("_at_recording_system_audio", false));
            sys.setEnabled(possible && (!recording || ScreenRecorderApp.canSwitchSoundLive()));
            sys.addActionListener(e -> {
                Pref.prefs.putBoolean("_at_recording_system_audio", sys.isSelected());
                if (sound != null) {
                    sound.setIcon(new SvgIcon(sys.isSelected() ? "Assets/Icons/sound_on.svg" : "Assets/Icons/sound_off.svg", 20, 20));
                }
                if (ScreenRecorderApp.isRecording()) {
                    applySound();
                }
            });
            menu.add(sys);
        }

        // Hardware encoding, when other settings allow it; changeable only while stopped.
        if (com.bellaza.atcapture.main.recorder.recorder.HardwareEncoder.allowedByOthers()) {
            String found = com.bellaza.atcapture.main.recorder.recorder.HardwareEncoder.found();
            // A null result means detection has not finished; the string "none" means nothing was
            // found; any value the switch does not know is shown as it is. The preference defaults
            // to on.
            String which = (found == null) ? "checking this PC\u2026"
                    : "none".equals(found) ? "not available on this PC"
                    : switch (found) {
                        case "nvidia" -> "NVIDIA";
                        case "intel" -> "Intel";
                        case "amd" -> "AMD";
                        default -> found;
                    };
            JCheckBoxMenuItem hw = new JCheckBoxMenuItem("Use the graphics card (less CPU) \u2014 " + which,
                    Pref.prefs.getBoolean("_at_rec_hw_encoding", true));
            hw.setToolTipText("Encodes the recording on the graphics card when it can, so the PC stays responsive."
                    + " Falls back to the processor automatically.");
            hw.setEnabled(!recording);
            hw.addActionListener(e -> Pref.prefs.putBoolean("_at_rec_hw_encoding", hw.isSelected()));
            menu.add(hw);
        }

        if (WinNative.available()) {
            JCheckBoxMenuItem controls = new JCheckBoxMenuItem("Show ATCapture\u2019s controls in the recording",
                    Pref.prefs.getBoolean(SHOW_CONTROLS_PREF, false));
            controls.setToolTipText("Off: this bar is left out of the video (you still see it)."
                    + " On: it is recorded like everything else on the screen.");
            controls.addActionListener(e -> {
                Pref.prefs.putBoolean(SHOW_CONTROLS_PREF, controls.isSelected());
                applyControlsVisibility();
            });
            menu.add(controls);
        }

        menu.addSeparator();

        JCheckBoxMenuItem cursor = new JCheckBoxMenuItem("Highlight mouse clicks",
                RecordingOverlays.showClicks());
        cursor.addActionListener(e -> {
            Pref.prefs.putBoolean("_at_rec_show_clicks", cursor.isSelected());
            if (ScreenRecorderApp.isRecording()) {
                RecordingOverlays.start(selectedRegion);
            }
        });
        menu.add(cursor);

        JCheckBoxMenuItem keys = new JCheckBoxMenuItem("Show keyboard shortcuts (never typed text)",
                RecordingOverlays.showKeys());
        keys.addActionListener(e -> {
            Pref.prefs.putBoolean("_at_rec_show_keys", keys.isSelected());
            if (ScreenRecorderApp.isRecording()) {
                RecordingOverlays.start(selectedRegion);
            }
        });
        menu.add(keys);

        if (SignInManager.hasPermission("hideSensitiveInfo") && WindowsOcr.isSupported()) {
            menu.addSeparator();
            JCheckBoxMenuItem redact = new JCheckBoxMenuItem("Hide sensitive info automatically",
                    Pref.prefs.getBoolean("_at_rec_hide_sensitive", false));
            redact.setToolTipText("Blurs e-mail addresses, card and phone numbers, keys and passwords that appear while you record. Read on this PC only.");
            // When the plan forces redaction, the item is checked and locked, and its label names
            // the workspace policy.
            if (PlanLimits.forceRedaction()) {
                // The workspace policy forces it on.
                redact.setSelected(true);
                redact.setEnabled(false);
                redact.setText("Hide sensitive info automatically (your workspace\u2019s policy)");
            }
            redact.addActionListener(e -> {
                Pref.prefs.putBoolean("_at_rec_hide_sensitive", redact.isSelected());
                if (ScreenRecorderApp.isRecording()) {
                    // The change takes effect from the next recording.
                    SweetAlert.showAlert(redact.isSelected()
                            ? "This applies from your next recording."
                            : "Your current recording is still checked; this applies from the next one.");
                }
            });
            menu.add(redact);
        }

        menu.show(anchor, 0, anchor.getHeight());
    }

    /**
     * Does nothing unless a recording is running and can be paused. The label and icon swap
     * between Pause and Resume, and the next stopwatch tick shows the "Paused" title and stops the
     * border blinking.
     */
    private void togglePause() {
        if (!ScreenRecorderApp.isRecording() || !ScreenRecorderApp.canPause()) {
            return;
        }
        try {
            if (ScreenRecorderApp.isPaused()) {
                ScreenRecorderApp.resume();
                pause.setText("Pause");
                pause.setIcon(new SvgIcon("Assets/Icons/pause.svg", 20, 20));
            } else {
                ScreenRecorderApp.pause();
                pause.setText("Resume");
                pause.setIcon(new SvgIcon("Assets/Icons/play.svg", 20, 20));
            }
            // Repaint the capture border.
            regionHighlighter.repaint();
        } catch (Exception ex) {
            SweetAlert.show(ex, "Unable to start screen recording.", DialogType.DIALOG);
        }
    }

    /**
     * F10 and F11 have empty defaults, so implementations that handle only F5 to F9 still compile.
     */
    public static interface RecorderShortcutListener {
        void shortCutKeyF5Pressed();

        void shortCutKeyF6Pressed();

        void shortCutKeyF7Pressed();

        void shortCutKeyF8Pressed();

        void shortCutKeyF9Pressed();

        /** Pause / resume. */
        default void shortCutKeyF10Pressed() {
        }

        /** Draw. */
        default void shortCutKeyF11Pressed() {
        }
    }

    /** Shows the draw button as on while drawing. */
    private void updateDrawButton() {
        if (draw == null) {
            return;
        }
        boolean on = com.bellaza.atcapture.main.recorder.ScreenAnnotator.isDrawing();
        draw.setForeground(on ? Theme.accent() : UIManager.getColor("Button.foreground"));
        draw.setSelected(on);
    }

    /** The " - WIDTH X HEIGHT" suffix for the title. */
    private String getSizeString() {
        // The size comes from ScreenCapture.getResolutionSize for the region, not from the
        // region's width and height directly.
        Rectangle size = ScreenCapture.getResolutionSize(selectedRegion);
        return " - " + size.width + " X " + size.height;
    }

    /**
     * These helpers read the preferences on every call, so after a toggle the button gets the icon
     * and tooltip for the newly saved state.
     */
    public static SvgIcon GetViewIcon() {
        return new SvgIcon(Pref.IsWebcamCircleView() ? "Assets/Icons/circle_cam_view.svg" :
                "Assets/Icons/rect_cam_view.svg", 20, 20);
    }

    public static SvgIcon GetBorderIcon() {
        return new SvgIcon(Pref.IsWebcamHasBorder() ? "Assets/Icons/border-on.svg" : "Assets/Icons/border-off.svg", 20, 20);
    }

    public static SvgIcon GetWebCamMirrorIcon() {
        return new SvgIcon(Pref.IsWebcamMirrored() ? "Assets/Icons/webcam_mirror_on.svg" :
                "Assets/Icons/webcam_mirror_off.svg", 20, 20);
    }

    public static String GetBorderTooltip() {
        return Pref.IsWebcamHasBorder() ? "Set Webcam Border" : "Remove Webcam Border";
    }

    public static String GetViewTooltip() {
        return Pref.IsWebcamCircleView() ? "Webcam Circle View" : "Webcam Rectangle View";
    }

    public static String GetProfileShieldTooltip() {
        return Pref.CanProfileShieldView() ? "View Profile" : "Hide Profile";
    }

    public static String GetMirroredTooltip() {
        return Pref.IsWebcamMirrored() ? "Turn On Mirror Webcam" : "Turn Off Mirror Webcam";
    }

    /**
     * Lays out the webcam controls in one rounded row: mirror, zoom out/slider/zoom in, shape,
     * profile shield, border toggle, border colour and size, and background. The row is added
     * below the toolbar and hidden while the webcam is off.
     */
    private void InitWebCamToolUI() {
        // parent wrapper panel
        toolPanel = new ATTransparentPanel();

        // controls panel
        toolPanel.setLayout(new BoxLayout(toolPanel, BoxLayout.X_AXIS));
        controlPanel = new ATRoundedPanel(20, 2);
        controlPanel.setMargin(new Insets(10, 10, 10, 10));
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));

        // webcam control buttons
        mirrorCamBtn = new IconBtn(GetWebCamMirrorIcon(), GetMirroredTooltip());
        mirrorCamBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        zoomInBtn = new IconBtn(new SvgIcon("Assets/Icons/zoom_in.svg", 20, 20), "Zoom In");
        zoomInBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        zoomOutBtn = new IconBtn(new SvgIcon("Assets/Icons/zoom_out.svg", 20, 20), "Zoom Out");
        zoomOutBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        toggleCircleViewBtn = new IconBtn(GetViewIcon(), GetViewTooltip());
        toggleCircleViewBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        profileShieldView = new IconBtn(new SvgIcon("Assets/Icons/profile_shield.svg", 20, 20), GetProfileShieldTooltip());
        profileShieldView.setAlignmentX(Component.CENTER_ALIGNMENT);

        // view / zoom slider
        zoomPanel = new ATTransparentPanel();
        zoomPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        zoomPanel.setLayout(new GridLayout(1, 1));
        // Webcam size runs from 10 to 100 and starts at the saved value; each change saves it,
        // zooms the webcam and re-lays it out.
        zoomSlider = new JSlider(JSlider.HORIZONTAL, 10, 100, Pref.GetWebCamResolution());
        zoomSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int resolutionVal = zoomSlider.getValue();
                Pref.prefs.putInt(Pref.WEBCAM_RESOLUTION, resolutionVal);
                WebcamRecorder.ZoomByPercent(resolutionVal);
                WebcamRecorder.RevalidateWebCam();
            }
        });
        zoomSlider.setToolTipText("Webcam size");
        zoomSlider.getAccessibleContext().setAccessibleName("Webcam size");
        zoomPanel.add(zoomSlider);

        // webcam border
        toggleBorderBtn = new IconBtn(GetBorderIcon(), GetBorderTooltip());
        toggleBorderBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        borderPanel = new ATTransparentPanel();
        borderPanel.setLayout(new GridBagLayout());
        borderColorBtn = new ATRoundedColorButton();
        borderColorBtn.setColor(Pref.GetWebcamBorderColor());
        borderColorBtn.addColorChangeListener(new ColorChangeListener() {
            @Override
            public void onBeforeColorPickerOpen() {

            }

            @Override
            public void onColorPickerCanceled() {

            }

            @Override
            public void onChangeColor(Color newColor) {
                Pref.prefs.put(Pref.WEBCAM_BORDER_COLOR, TypeCast.CTS(newColor));
                WebcamRecorder.SetBorderColor(newColor);
            }
        });
        borderColorBtn.setPreferredSize(new Dimension(30, 30));
        borderColorBtn.setToolTipText("Border colour");
        borderColorBtn.getAccessibleContext().setAccessibleName("Border colour");
        // Border thickness runs from 0 to 100; each change is saved and applied at once.
        borderSizeSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, Pref.GetWebCamBorderSize());
        borderSizeSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int borderSize = borderSizeSlider.getValue();
                Pref.prefs.putInt(Pref.WEBCAM_BORDER_SIZE, borderSize);
                WebcamRecorder.SetBorderSize(borderSize);
                WebcamRecorder.RevalidateWebCam();
            }
        });
        borderSizeSlider.setToolTipText("Border thickness");
        borderSizeSlider.getAccessibleContext().setAccessibleName("Border thickness");
        // The colour button keeps its fixed 30 x 30 size with weight 0, and the slider takes the
        // remaining width with weight 1.
        LayoutBuilder.flexAppendComp(borderPanel, borderColorBtn, 0d, false);
        LayoutBuilder.flexAppendComp(borderPanel, borderSizeSlider, 1d, false);

        controlPanel.add(mirrorCamBtn);
        controlPanel.add(Box.createHorizontalStrut(5));
        controlPanel.add(zoomOutBtn);
        controlPanel.add(zoomPanel);
        controlPanel.add(zoomInBtn);
        controlPanel.add(Box.createHorizontalStrut(5));
        controlPanel.add(toggleCircleViewBtn);
        controlPanel.add(Box.createHorizontalStrut(5));
        controlPanel.add(profileShieldView);
        controlPanel.add(Box.createHorizontalStrut(5));
        controlPanel.add(toggleBorderBtn);
        controlPanel.add(Box.createHorizontalStrut(5));
        controlPanel.add(borderPanel);
        // Background replacement, offered as a menu.
        JButton bg = new JButton(new SvgIcon("Assets/Icons/webcam_background.svg", 20, 20));
        bg.putClientProperty("JButton.buttonType", "borderless");
        bg.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        bg.setOpaque(false);
        bg.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        bg.setAlignmentX(Component.CENTER_ALIGNMENT);
        bg.setToolTipText("Background: blur or replace what\u2019s behind you");
        bg.getAccessibleContext().setAccessibleName("Webcam background");
        bg.addActionListener(e -> webcamBackgroundMenu(bg));

        controlPanel.add(Box.createHorizontalStrut(5));
        controlPanel.add(bg);

        toolPanel.add(Box.createVerticalBox());
        toolPanel.add(controlPanel);
        toolPanel.add(Box.createVerticalBox());
        LayoutBuilder.flexAppendComp(atTransparentPanel, toolPanel, 0.0, true);
    }

    /** A 16 px swatch for a solid colour or gradient background. */
    private static javax.swing.Icon swatchIcon(String key) {
        return new javax.swing.Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                if (key.startsWith("color:")) {
                    g2.setColor(Color.decode(key.substring(6)));
                } else {
                    for (String[] p : WebcamBackground.GRADIENTS) {
                        if (p[0].equals(key.substring(9))) {
                            g2.setPaint(new java.awt.GradientPaint(x, y, Color.decode(p[1]), x + 16, y + 16, Color.decode(p[2])));
                        }
                    }
                }
                g2.fillRoundRect(x, y, 16, 16, 6, 6);
                g2.setColor(new Color(0, 0, 0, 60));
                // The outline is drawn at 15 x 15 so its stroke stays inside the 16 px icon.
                g2.drawRoundRect(x, y, 15, 15, 6, 6);
                g2.dispose();
            }

            @Override
            public int getIconWidth() {
                return 16;
            }

            @Override
            public int getIconHeight() {
                return 16;
            }
        };
    }

    /**
     * Has three states. With the model files missing, it offers a download and reopens the menu
     * once the download succeeds. With files present but unusable, it shows a disabled notice.
     * Otherwise it lists radio choices keyed like WebcamBackground, and the current key is
     * pre-selected.
     */
    private void webcamBackgroundMenu(Component anchor) {
        javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();

        if (!com.bellaza.atcapture.utilities.ai.PortraitMatting.hasFiles()) {
            // The size is the pack's bytes divided by a million and rounded, so 48,600,000 bytes
            // show as 49 MB.
            JMenuItem download = new JMenuItem("Download webcam backgrounds (" + Math.round(com.bellaza.atcapture.utilities.packs.Packs.WEBCAM_AI.bytes() / 1_000_000d) + " MB)\u2026");
            download.addActionListener(e -> {
                if (com.bellaza.atcapture.utilities.packs.Packs.ensure(this, com.bellaza.atcapture.utilities.packs.Packs.WEBCAM_AI)) {
                    SwingUtilities.invokeLater(() -> webcamBackgroundMenu(anchor));
                }
            });
            menu.add(download);
            menu.show(anchor, 0, anchor.getHeight());
            return;
        }
        if (!com.bellaza.atcapture.utilities.ai.PortraitMatting.isAvailable()) {
            // Files present but unusable on this PC.
            JMenuItem none = new JMenuItem("Backgrounds aren\u2019t available on this PC");
            none.setEnabled(false);
            menu.add(none);
            menu.show(anchor, 0, anchor.getHeight());
            return;
        }

        String current = WebcamBackground.current();
        javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
        java.util.function.BiConsumer<String, String> radio = (label, key) -> {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(label, key.equals(current));
            if (key.startsWith("color:") || key.startsWith("gradient:")) {
                item.setIcon(swatchIcon(key));
            }
            item.addActionListener(e -> WebcamBackground.set(key));
            group.add(item);
            menu.add(item);
        };
        radio.accept("No effect", "none");
        radio.accept("Blur background", "blur");
        menu.addSeparator();
        for (String[] preset : WebcamBackground.GRADIENTS) {
            // Preset names are shown with the first letter upper-cased, so a preset named "dusk"
            // shows as "Dusk".
            radio.accept(Character.toUpperCase(preset[0].charAt(0)) + preset[0].substring(1), "gradient:" + preset[0]);
        }
        menu.addSeparator();
        for (String[] solid : new String[][]{
                {"White", "#FFFFFF"}, {"Light grey", "#E9E9E6"}, {"Charcoal", "#1C1C21"},
                {"ATCapture blue", "#2F62F2"}, {"Green screen", "#00B140"}}) {
            radio.accept(solid[0], "color:" + solid[1]);
        }
        menu.addSeparator();
        // A picture key is "image:" followed by an absolute path; the item shows the file name
        // after that 6-character prefix.
        boolean picture = current.startsWith("image:");
        JRadioButtonMenuItem choose = new JRadioButtonMenuItem(picture
                ? "Picture: " + new java.io.File(current.substring(6)).getName() : "Choose a picture\u2026", picture);
        choose.addActionListener(e -> {
            javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
            chooser.setDialogTitle("Webcam background picture");
            chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Pictures (PNG, JPG)", "png", "jpg", "jpeg"));
            if (chooser.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
                WebcamBackground.set("image:" + chooser.getSelectedFile().getAbsolutePath());
            } else if (!picture) {
                // Cancelled: restore the previous background.
                WebcamBackground.set(current);
            }
        });
        group.add(choose);
        menu.add(choose);
        menu.show(anchor, 0, anchor.getHeight());
    }

    /**
     * Shows or hides the webcam strip and repacks the frame so the bar resizes.
     */
    private void validWebCamTool() {
        toolPanel.setVisible(webcamOn);
        reloadFrame();
    }

    /**
     * Pushes the saved mirror, shape, border and colour settings into WebcamRecorder, and shows
     * the border controls only when the webcam and its border are both on.
     */
    private void validWebCamBorderTool() {
        WebcamRecorder.SetMirrorView(Pref.IsWebcamMirrored());
        WebcamRecorder.SetHasCircleView(Pref.IsWebcamCircleView());
        WebcamRecorder.SetHasBorder(Pref.IsWebcamHasBorder());
        WebcamRecorder.SetBorderColor(Pref.GetWebcamBorderColor());
        borderPanel.setVisible(webcamOn && WebcamRecorder.HasBorder());
        reloadFrame();
    }

    /**
     * pack resizes the frame to fit visible content; the bar is not redocked here.
     */
    private void reloadFrame() {
        repaint();
        revalidate();
        pack();
    }

    /**
     * Webcam-strip buttons; as with ToolButton, each is its own listener and one actionPerformed
     * dispatches on the source.
     */
    private class IconBtn extends JButton implements ActionListener {

        public IconBtn(SvgIcon icon, String tooltip) {
            super(icon);
            tooltip = PropertyPrinter.capitalize(tooltip);
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            setMargin(new Insets(5, 5, 5, 5));
            setToolTipText(tooltip);
            setOpaque(false);
            addActionListener(this);
            setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == mirrorCamBtn) {
                WebcamRecorder.ToggleMirrorView();
                Pref.prefs.putBoolean(Pref.WEBCAM_MIRROR_FLIP, WebcamRecorder.IsMirrored());
                mirrorCamBtn.setToolTipText(GetMirroredTooltip());
                mirrorCamBtn.setIcon(GetWebCamMirrorIcon());
            } else if (source == zoomInBtn) {
                // Zoom steps by 1 through the slider, so the slider's listener saves and applies
                // it; setValue clamps at 10 and 100.
                zoomSlider.setValue(zoomSlider.getValue() + 1);
            } else if (source == zoomOutBtn) {
                zoomSlider.setValue(zoomSlider.getValue() - 1);
            } else if (source == toggleCircleViewBtn) {
                WebcamRecorder.ToggleWebCamView();
                // Each toggle first changes WebcamRecorder and then saves its resulting state, so
                // the preference matches what is shown. The profile shield changes only its
                // tooltip, not its icon.
                Pref.prefs.putBoolean(Pref.WEBCAM_VIEW_TYPE, WebcamRecorder.HasRoundedShape());
                toggleCircleViewBtn.setToolTipText(GetViewTooltip());
                toggleCircleViewBtn.setIcon(GetViewIcon());
            } else if (source == toggleBorderBtn) {
                WebcamRecorder.ToggleBorder();
                Pref.prefs.putBoolean(Pref.CAN_SHOW_WEBCAM_BORDER, WebcamRecorder.HasBorder());
                toggleBorderBtn.setToolTipText(GetBorderTooltip());
                toggleBorderBtn.setIcon(GetBorderIcon());
                validWebCamBorderTool();
            } else if (source == profileShieldView) {
                WebcamRecorder.ToggleProfileView();
                Pref.prefs.putBoolean(Pref.CAN_SHOW_PROFILE_SHIELD, WebcamRecorder.CanProfileView());
                profileShieldView.setToolTipText(GetProfileShieldTooltip());
            }
            // Runs after every action, including the zoom steps whose slider listener already
            // revalidated.
            WebcamRecorder.RevalidateWebCam();
        }
    }

    /**
     * Asked before the app exits or restarts. It returns false while recording, after a beep and a
     * notice. During a Studio export it returns true only when "Stop the export" (index 1) is
     * chosen, so closing the dialog keeps the app open.
     */
    public static boolean CanSafeExist() {
        if (ScreenRecorderApp.isRecording()) {
            Toolkit.getDefaultToolkit().beep();
            SweetAlert.showAlert("Screen recording is in progress. Please stop recording before exiting the application.");
            return false;
        }
        if (com.bellaza.atcapture.main.recorder.studio.StudioEditor.exportRunning()) {
            Object[] options = {"Keep exporting", "Stop the export"};
            return JOptionPane.showOptionDialog(null,
                    "A video is being exported in Studio.\nClosing or restarting ATCapture now stops it and the video won't be finished.",
                    "Export in progress", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, options, options[0]) == 1;
        }
        return true;
    }
}
