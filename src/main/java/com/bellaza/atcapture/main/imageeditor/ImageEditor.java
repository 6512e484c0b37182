/*
 * Edits one raster picture in a Swing window: the picture is copied into an ARGB buffer, and every
 * edit is held in an ImageDoc that can be serialised to JSON, covering annotations, rotation and
 * flips, crop, adjustments, background style and export settings. ImageRender turns the oriented
 * picture and the document into a composite, which the inner Stage canvas draws under a zoom and
 * pan transform (zoom, ox, oy). Mouse presses and drags on the Stage create, move or resize items,
 * or edit a crop box that reaches the document only when it is applied. Each change first pushes a
 * JSON snapshot onto the undo stack, then calls changed() to recompose, repaint and rebuild the
 * inspector section through showTab. The finished picture goes out through finished() to a file,
 * the clipboard, an upload, the Windows Share window, or Windows OCR.
 */
package com.bellaza.atcapture.main.imageeditor;

import com.bellaza.atcapture.enums.UploadSourceType;
import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.capturer.Canvas;
import com.bellaza.atcapture.main.capturer.ScreenCapture;
import com.bellaza.atcapture.main.dialogs.TextResultDialog;
import com.bellaza.atcapture.main.dialogs.uploader.UploaderDialog;
import com.bellaza.atcapture.main.recorder.studio.EditRender;
import com.bellaza.atcapture.utilities.EditorAccess;
import com.bellaza.atcapture.utilities.NativeShare;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.UnsavedChanges;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.dao.UploadDao;
import com.bellaza.atcapture.utilities.ocr.SensitiveData;
import com.bellaza.atcapture.utilities.ocr.WindowsOcr;
import com.bellaza.atcapture.utilities.offline.ActivityJournal;
import com.bellaza.atcapture.views.ui.Ui;
import com.formdev.flatlaf.FlatClientProperties;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

/**
 * The ATCapture image editor: crop, annotate and retouch a capture, a pasted screenshot or a picture
 * from disk.
 *
 * <p>The document is an {@link ImageDoc}, drawn by {@link ImageRender} both for the canvas and for the
 * exported file. Every change goes through one snapshot-based undo journal.
 */
public class ImageEditor extends JFrame {

    /** Dark stage behind the picture. */
    private static final Color STAGE = new Color(0x1B1B1F);

    /**
     * FlatLaf style string shared by the tool-rail toggles, the guide button and the segmented
     * choices. Callers append extra "key: value" pairs after a semicolon, such as a margin, a
     * background or a border width.
     */
    private static final String TOGGLE =
        "selectedBackground: $Button.default.background; selectedForeground: #ffffff;"
            + " background: $Panel.background; borderWidth: 0; focusWidth: 1; innerFocusWidth: 0;"
            + " arc: 10";

    /** Palette for new annotations. */
    private static final String[] COLORS = {
        "#FF3B30", "#FF9500", "#FFCC00", "#34C759", "#00C7BE",
        "#2F62F2", "#AF52DE", "#FF2D55", "#FFFFFF", "#111114"};

    // -- document ----------------------------------------------------------

    private BufferedImage original;
    /**
     * Shown in the window title and used as the base of the suggested save name. It is "Capture"
     * when load() gets a null file name, and "Pasted picture" for pasted or dropped content.
     */
    private String name;
    /**
     * File the picture was read from, or null for captures and pasted pictures. It sets the file
     * chooser's starting folder and triggers the "Replace the original" prompt in saveAs. It also
     * picks the upload source type and feeds the unsaved-changes rule.
     */
    private File source;
    private ImageDoc doc = new ImageDoc();
    /**
     * Bitmaps for "image" items, keyed by the random UUID stored in item.imageId. Only the id is
     * in the JSON, so undo snapshots stay small. Deleting an item leaves its bitmap here, so an
     * undo that brings the id back still finds the picture.
     */
    private final Map<String, BufferedImage> images = new HashMap<>();
    /**
     * Both stacks hold whole-document JSON strings, with the newest at the head. changing() caps
     * undo at 150 entries by dropping the oldest from the tail. Every new edit clears redo.
     */
    private final Deque<String> undo = new ArrayDeque<>();
    private final Deque<String> redo = new ArrayDeque<>();

    // -- editing state -----------------------------------------------------

    private String tool = "select";
    /**
     * The selection is kept as an id, not an object reference, because undo, redo and drag replace
     * or rebuild the document objects. selected() looks the id up again on each call.
     */
    private String selectedId;

    /** Defaults for new annotations; selecting one and editing the inspector syncs both. */
    private final ImageDoc.Item template = new ImageDoc.Item("rect");

    /** Oriented (rotate/flip/adjust) copy of the original — what crop coordinates index into. */
    private BufferedImage orientedCache;
    /**
     * Cache key made of rotation, flips and the adjustment key. Setting it to null forces the next
     * oriented() call to render again. Sliders, turn() and flip() do this after changing the
     * document in place.
     */
    private String orientedKey;
    /**
     * The working frame: {@code original} + annotations + adjustments, fully rendered. Crop shows it
     * whole (so you can see what you cropped out), the canvas shows the cropped region.
     */
    private BufferedImage composite;

    // -- crop mode ---------------------------------------------------------

    private boolean cropping = false;
    /**
     * Live crop box while in crop mode. It is copied into doc.crop only by applyCrop; cancelCrop
     * discards it.
     */
    private double[] cropSel;       // oriented-image space: x, y, w, h
    /**
     * Width divided by height of a locked crop shape, for example 1.7778 for 16:9 or 0.5625 for
     * 9:16.
     */
    private double cropAspect = 0;  // 0 = free

    // -- view (zoom/pan) ---------------------------------------------------

    private double zoom = 1, ox = 0, oy = 0;
    /**
     * False whenever the shown rectangle has changed (new picture, crop applied or cancelled,
     * rotation). paintComponent and the resize listener then call fit() before drawing.
     */
    private boolean fitted = false;
    /** The user has zoomed/panned, so resizes must not re-fit. */
    private boolean ownView = false;

    // -- widgets -----------------------------------------------------------

    private final Stage stage = new Stage();
    /**
     * One panel whose content showTab() replaces on every rebuild. Its scroll pane is moved into
     * whichever section tab is selected.
     */
    private final JPanel inspector = new WidthTracking();
    /**
     * Insertion order keeps the rail order. Tools hidden for lack of permission have no entry
     * here, and the letter shortcuts check containsKey so those shortcuts do nothing.
     */
    private final Map<String, JToggleButton> toolButtons = new LinkedHashMap<>();
    private final JLabel status = new JLabel(" ");
    private final JLabel zoomLabel = new JLabel("100%");
    private final JButton undoBtn, redoBtn, upload, save, copy;
    /**
     * Id of the section shown now: "edit", "adjust", "style" or "export". showTab compares against
     * it to decide whether to keep the scroll position.
     */
    private String tab = "edit";
    private JTabbedPane sections;
    private final List<String> sectionNames = new ArrayList<>();
    /**
     * The scroll pane around the inspector. showTab moves this one component between the four tab
     * slots.
     */
    private JComponent inspectorView;
    /** JSON snapshot of the last saved/exported state – decides whether closing needs a Save prompt. */
    private String cleanState;
    /** The inline text editor currently on top of the canvas, if any. */
    private JTextArea textEditor;
    /**
     * Id of the text item under the inline editor, or null. recompose() passes it so the item's
     * drawn copy is left out, and paintSelection skips its outline.
     */
    private String editingId;
    /**
     * Set after copy, save or upload, and when an empty editor takes a pasted or dropped picture.
     * While source is null and this is false, hasUnsavedChanges() reports true even with no edits.
     */
    private boolean kept;

    /** Opens an editor window for a capture or a pasted/loaded picture and brings it to focus. */
    public static void open(BufferedImage image, String fileName, File source) {
        // The editor opens only when this access check passes; otherwise nothing happens and no
        // window is built.
        if (!EditorAccess.checkImage())
            return;
        // Construction and loading run on the event dispatch thread, so open() can be called from
        // any thread.
        SwingUtilities.invokeLater(() -> {
            ImageEditor editor = new ImageEditor();
            if (image != null)
                editor.load(image, fileName, source);
            // A picture wider than 960 or taller than 700 opens maximised. For example, 1920×1080
            // opens maximised, while 800×600 keeps the constructor's 1360×880 size. An empty
            // editor never maximises here.
            if (image != null && (image.getWidth() > 960 || image.getHeight() > 700))
                editor.setExtendedState(JFrame.MAXIMIZED_BOTH);
            editor.setVisible(true);
            editor.toFront();
        });
    }

    /** Opens a picture file for editing. */
    public static void openFile(File file) {
        // ImageIO.read returns null for a format it cannot decode. That case and any read error
        // end in the same alert, and no window opens.
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null)
                throw new Exception("not a picture");
            open(image, file.getName(), file);
        } catch (Exception e) {
            SweetAlert.showAlert("This file can\u2019t be opened as a picture (PNG, JPG, BMP or GIF).");
        }
    }

    /** Opens the editor empty, to paste or open a picture. */
    public static void openEmpty() {
        open(null, null, null);
    }

    /**
     * Replaces the whole editing state with a new picture: document, undo and redo history,
     * selection and view fit. cleanState is taken last, from the new empty document, so the fresh
     * picture compares as unchanged.
     */
    private void load(BufferedImage image, String fileName, File source) {
        // Copy into an ARGB buffer so every later step works on one pixel format.
        BufferedImage flat = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = flat.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        this.original = flat;
        this.name = fileName == null ? "Capture" : fileName;
        this.source = source;
        this.doc = new ImageDoc();
        this.kept = false;
        this.undo.clear();
        this.redo.clear();
        this.selectedId = null;
        // Cleared so the next paint fits the new picture into the stage.
        this.fitted = false;
        setTitle("ATCapture Image Editor — " + name);
        recompose();
        updateButtons();
        showTab("edit");
        stage.repaint();
        cleanState = doc.json();
    }

    /** Records a completed edit of a loaded picture; skipped when nothing changed. */
    private void edited(String source) {
        // Returns early only when there are no annotations and the JSON equals the last clean
        // state. A rotation alone still differs from cleanState and is recorded with "edits" set
        // to 0.
        if (doc == null || (doc.items.isEmpty() && cleanState != null && cleanState.equals(doc.json())))
            return;
        ActivityJournal.record("image_edited",
            Map.of("source", source, "edits", doc.items.size(),
                "width", original.getWidth(), "height", original.getHeight()));
    }

    /** True when there is a picture whose edits have not left this window (saved/uploaded/copied). */
    private boolean hasUnsavedChanges() {
        // No picture means nothing to lose, so closing an empty editor never asks.
        if (original == null)
            return false;
        if (source == null && !kept)
            return true;                     // never saved or uploaded anywhere
        // Otherwise the document counts as unsaved when its JSON differs from the snapshot taken
        // at load, save or upload. Copying sets kept but leaves cleanState alone, so edits copied
        // to the clipboard still count as unsaved.
        return cleanState != null && !cleanState.equals(doc.json());
    }

    /** Closes the window, asking first about unsaved changes. */
    private void requestClose() {
        // With Save, the window closes only if saveAs() wrote a file; a cancelled chooser or
        // failed write keeps it open. Discard falls through to dispose, and any other answer
        // returns without closing.
        if (hasUnsavedChanges())
            switch (UnsavedChanges.ask(this, "This picture", "Save…")) {
                case SAVE -> {
                    if (!saveAs())
                        return;
                }
                case DISCARD -> {
                }
                default -> {
                    return;
                }
            }
        dispose();
    }

    // -- construction ------------------------------------------------------

    private ImageEditor() {
        // The close button does nothing by itself; windowClosing routes it through requestClose()
        // so the unsaved-changes prompt can stop it.
        super("ATCapture Image Editor");
        setIconImage(Basic.BRAND_LOGO);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                requestClose();
            }
        });
        // New annotations start with the first palette colour. newItem compares template.color
        // with COLORS[0] to tell this untouched default from a chosen colour.
        template.color = COLORS[0];

        // Header.
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.line()), Ui.pad(10, 16, 10, 16)));
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        left.setOpaque(false);
        JLabel title = new JLabel("Image editor");
        title.setFont(Theme.heading(16f));
        left.add(title);
        JButton openBtn = Ui.compact(Ui.ghost("Open…"));
        openBtn.setToolTipText("Open a picture (Ctrl+O)");
        openBtn.addActionListener(e -> chooseFile());
        left.add(openBtn);
        header.add(left, BorderLayout.WEST);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        undoBtn = icon("Undo (Ctrl+Z)", g -> Icons.undo(g, true));
        undoBtn.addActionListener(e -> undo());
        redoBtn = icon("Redo (Ctrl+Y)", g -> Icons.undo(g, false));
        redoBtn.addActionListener(e -> redo());
        status.setFont(Theme.font(12.5f));
        status.setForeground(Theme.fg2());
        status.setHorizontalAlignment(SwingConstants.RIGHT);
        status.setPreferredSize(new Dimension(360, 20));
        copy = Ui.compact(Ui.secondary("Copy"));
        copy.setToolTipText("Copy the picture (Ctrl+Shift+C)");
        copy.addActionListener(e -> copyImage());
        save = Ui.compact(Ui.secondary("Save…"));
        save.setToolTipText("Save as PNG or JPG (Ctrl+S)");
        save.addActionListener(e -> saveAs());
        upload = Ui.compact(Ui.primary("Upload & share"));
        upload.addActionListener(e -> uploadImage());
        right.add(status);
        right.add(undoBtn);
        right.add(redoBtn);
        right.add(copy);
        right.add(save);
        // The upload button is always built, because updateButtons() enables and disables it, but
        // it is only placed in the header with this permission.
        if (SignInManager.hasPermission("uploadScreenshot"))
            right.add(upload);
        header.add(right, BorderLayout.EAST);

        // Tool rail.
        JPanel rail = new JPanel(new GridLayout(0, 1, 0, 4));
        rail.setBorder(Ui.pad(10, 8, 10, 8));
        ButtonGroup group = new ButtonGroup();
        // Tool ids must match the keys used by setTool, newItem, title() and the letter bindings
        // in keys(). The Select tooltip mentions moving only when moving is allowed.
        addTool(rail, group, "select", canMove() ? "Select & move (V)" : "Select (V)", Icons::select);
        addTool(rail, group, "crop", "Crop (C)", Icons::crop);
        addTool(rail, group, "arrow", "Arrow (A)", Icons::arrow);
        addTool(rail, group, "line", "Line (L)", Icons::line);
        addTool(rail, group, "rect", "Rectangle (R)", Icons::rect);
        addTool(rail, group, "ellipse", "Ellipse (O)", Icons::ellipse);
        addTool(rail, group, "highlight", "Highlighter (H)", Icons::highlight);
        addTool(rail, group, "pen", "Pen (P)", Icons::pen);
        addTool(rail, group, "text", "Text (T)", Icons::text);
        // Permission-gated tools get no button and no toolButtons entry, so their shortcuts and
        // rail entries are absent together.
        if (SignInManager.hasPermission("allowDigitsMarker"))
            addTool(rail, group, "step", "Numbered step (N)", Icons::step);
        if (SignInManager.hasPermission("allowBlurContent"))
            addTool(rail, group, "blur", "Blur / pixelate (B)", Icons::blur);
        addTool(rail, group, "spotlight", "Spotlight (S)", Icons::spotlight);
        addTool(rail, group, "magnify", "Magnifier (M)", Icons::magnify);
        addTool(rail, group, "measure", "Measure (U)", Icons::measure);
        addTool(rail, group, "stamp", "Stamp: done, wrong, careful… (K)", Icons::stamp);
        addTool(rail, group, "picker", "Pick a colour from the picture (D)", Icons::pipette);
        if (SignInManager.hasPermission("allowPatchImage"))
            addTool(rail, group, "image", "Insert a picture (I)", Icons::picture);
        JPanel railWrap = new JPanel(new BorderLayout());
        railWrap.add(rail, BorderLayout.NORTH);
        // The guide button reuses the toggle style but is a plain button, so it never joins the
        // tool group.
        JButton guide = new JButton(Icons.icon(Icons::help, 22));
        guide.putClientProperty(FlatClientProperties.STYLE, TOGGLE + "; margin: 8,8,8,8");
        guide.setToolTipText("Guide & shortcuts (F1)");
        guide.getAccessibleContext().setAccessibleName("Guide and shortcuts");
        guide.addActionListener(e -> ImageGuide.show(this));
        JPanel guideWrap = new JPanel(new BorderLayout());
        guideWrap.setBorder(Ui.pad(0, 8, 10, 8));
        guideWrap.add(guide, BorderLayout.CENTER);
        railWrap.add(guideWrap, BorderLayout.SOUTH);
        railWrap.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.line()));

        // Inspector: four sections sharing one scrolling panel.
        JPanel side = new JPanel(new BorderLayout());
        side.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.line()));
        side.setPreferredSize(new Dimension(330, 100));

        inspector.setBorder(Ui.pad(12, 16, 16, 16));
        // Horizontal scrolling is off, and WidthTracking tracks the viewport width, so inspector
        // rows wrap to the side panel's width.
        JScrollPane scroll = new JScrollPane(inspector, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getVerticalScrollBar().setUnitIncrement(18);
        inspectorView = scroll;

        sections = new JTabbedPane(JTabbedPane.TOP);
        sections.putClientProperty(FlatClientProperties.STYLE,
            "tabAreaAlignment: fill; tabWidthMode: equal; tabHeight: 38; showContentSeparator: true;"
                + " selectedBackground: " + Theme.hexAlpha(Theme.accentSoft()) + ";"
                + " selectedForeground: " + Theme.hex(Theme.accentInk()) + ";"
                + " underlineColor: " + Theme.hex(Theme.accent()));
        sections.setFont(Theme.font(12.5f, Font.BOLD));
        // Each tab holds an empty BorderLayout slot. The shared scroll pane sits in only one slot
        // at a time, and showTab moves it there.
        for (String[] s : new String[][] {{"edit", "Edit"}, {"adjust", "Adjust"}, {"style", "Style"}, {"export", "Export"}}) {
            sections.addTab(s[1], new JPanel(new BorderLayout()));
            sectionNames.add(s[0]);
        }
        // showTab is called only when the chosen tab differs from tab. That stops the loop that
        // would start when showTab itself calls setSelectedIndex.
        sections.addChangeListener(e -> {
            int i = sections.getSelectedIndex();
            if (i >= 0 && !sectionNames.get(i).equals(tab))
                showTab(sectionNames.get(i));
        });
        side.add(sections, BorderLayout.CENTER);

        // Footer: tips and zoom controls.
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.line()), Ui.pad(4, 12, 4, 12)));
        footer.add(Ui.caption("Shortcuts and tips: press F1, or the i button at the bottom left"), BorderLayout.WEST);
        JPanel zoomBox = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        zoomBox.setOpaque(false);
        JButton zOut = Ui.ghost("\u2212");
        // Each step multiplies or divides by 1.25 around the stage centre, for example 100% to
        // 125% to 156%. zoomAt clamps the result.
        zOut.addActionListener(e -> zoomAt(zoom / 1.25, null));
        JButton zIn = Ui.ghost("+");
        zIn.addActionListener(e -> zoomAt(zoom * 1.25, null));
        JButton fit = Ui.ghost("Fit");
        fit.addActionListener(e -> fit());
        JButton hundred = Ui.ghost("100%");
        hundred.addActionListener(e -> zoomAt(1.0, null));
        zoomLabel.setFont(Theme.font(12f, Font.BOLD));
        zoomBox.add(zOut);
        zoomBox.add(zoomLabel);
        zoomBox.add(zIn);
        zoomBox.add(fit);
        zoomBox.add(hundred);
        footer.add(zoomBox, BorderLayout.EAST);

        JPanel content = new JPanel(new BorderLayout());
        content.add(header, BorderLayout.NORTH);
        content.add(railWrap, BorderLayout.WEST);
        content.add(stage, BorderLayout.CENTER);
        content.add(side, BorderLayout.EAST);
        content.add(footer, BorderLayout.SOUTH);
        setContentPane(content);

        // Key bindings go on the root pane once the content is built; the drop target is attached
        // to the stage.
        keys();
        dropTarget();
        setSize(1360, 880);
        setMinimumSize(new Dimension(1000, 640));
        setLocationRelativeTo(null);
        // This first showTab places the scroll pane into the Edit slot and fills it. Before this,
        // no tab holds the inspector.
        showTab("edit");
        updateButtons();
    }

    // -- chrome ------------------------------------------------------------

    private void addTool(JPanel rail, ButtonGroup group, String id, String tip, Icons.Painter painter) {
        // Only the Select button starts pressed, matching the initial tool value.
        JToggleButton b = new JToggleButton(Icons.icon(painter, 22), "select".equals(id));
        b.putClientProperty(FlatClientProperties.STYLE, TOGGLE + "; margin: 8,8,8,8");
        b.setToolTipText(tip);
        b.getAccessibleContext().setAccessibleName(tip);
        b.addActionListener(e -> setTool(id));
        group.add(b);
        toolButtons.put(id, b);
        rail.add(b);
    }

    private static JButton icon(String tip, Icons.Painter painter) {
        JButton b = new JButton(Icons.icon(painter, 18));
        b.putClientProperty(FlatClientProperties.BUTTON_TYPE, FlatClientProperties.BUTTON_TYPE_BORDERLESS);
        b.setToolTipText(tip);
        b.getAccessibleContext().setAccessibleName(tip);
        return b;
    }

    /**
     * Returns null when nothing is selected or when the selected id no longer exists in the
     * current document.
     */
    private ImageDoc.Item selected() {
        return selectedId == null ? null : doc.find(selectedId);
    }

    /** Snapshots the document for undo. Call before every mutation. */
    private void changing() {
        // Must run before the mutation so the pushed JSON is the state undo returns to. Once the
        // stack exceeds 150, removeLast drops the oldest entry, so the 151st edit forgets the
        // first.
        undo.push(doc.json());
        if (undo.size() > 150)
            undo.removeLast();
        redo.clear();
        updateButtons();
    }

    /** Refreshes the canvas, the inspector and the buttons after a change. */
    private void changed(boolean rebuildInspector) {
        // recompose comes before repaint so the canvas draws the new composite. Callers pass false
        // when the inspector must keep its live widgets, such as during a drag.
        recompose();
        stage.repaint();
        updateButtons();
        if (rebuildInspector)
            showTab(tab);
    }

    /** Snapshots the document, applies the mutation, then refreshes. */
    private void edit(Runnable mutation) {
        // The order matters: snapshot, then change, then refresh. The inspector is always rebuilt
        // so its widgets show the new values.
        changing();
        mutation.run();
        changed(true);
    }

    private void undo() {
        // An open text edit is committed first, so its typed text is part of the current state
        // pushed onto redo.
        commitText();
        if (undo.isEmpty())
            return;
        redo.push(doc.json());
        // fromJson builds new item objects, so any held item references go stale; that is why the
        // selection is kept as an id.
        doc = ImageDoc.fromJson(undo.pop());
        afterHistory();
    }

    private void redo() {
        commitText();
        if (redo.isEmpty())
            return;
        undo.push(doc.json());
        doc = ImageDoc.fromJson(redo.pop());
        afterHistory();
    }

    private void afterHistory() {
        // The selection is dropped when the restored document no longer has that id. Crop mode
        // ends because cropSel may not match the restored document.
        if (selectedId != null && doc.find(selectedId) == null)
            selectedId = null;
        cropping = false;
        changed(true);
    }

    /** The original, rotated/flipped/adjusted but not yet cropped or annotated. Cached. */
    private BufferedImage oriented() {
        // The key joins rotation, both flips and the adjustment key with "|". A null adjust gives
        // an empty tail. An unchanged key reuses the cached image.
        String key = doc.rot + "|" + doc.flipH + "|" + doc.flipV + "|" + (doc.adjust == null ? "" : doc.adjust.key());
        if (orientedCache == null || !key.equals(orientedKey)) {
            orientedCache = ImageRender.oriented(original, doc);
            orientedKey = key;
        }
        return orientedCache;
    }

    /** Rebuilds the whole-frame composite (oriented picture + annotations). */
    private void recompose() {
        if (original == null) {
            composite = null;
            return;
        }
        // The live text editor shows the text itself, so its plain drawn copy stays off the picture.
        composite = ImageRender.composite(oriented(), doc, images, editingId);
    }

    /** The rectangle the user is editing: the whole composite in crop mode, the crop region otherwise. */
    private Rectangle2D view() {
        // Item coordinates, handles and crop values are all in oriented-image space. This
        // rectangle is the part mapped onto the canvas: the whole oriented picture in crop mode or
        // with no crop, otherwise the crop box.
        BufferedImage src = oriented();
        if (cropping || doc.crop == null)
            return new Rectangle2D.Double(0, 0, src.getWidth(), src.getHeight());
        return new Rectangle2D.Double(doc.crop[0], doc.crop[1], doc.crop[2], doc.crop[3]);
    }

    /**
     * The status reads the view size, so a crop shows its own size. For example: "1200 × 800  ·  3
     * annotations", with "annotation" singular for one item.
     */
    private void updateButtons() {
        boolean has = original != null;
        undoBtn.setEnabled(!undo.isEmpty());
        redoBtn.setEnabled(!redo.isEmpty());
        upload.setEnabled(has);
        save.setEnabled(has);
        copy.setEnabled(has);
        if (has) {
            Rectangle2D v = view();
            status.setText((int) v.getWidth() + " \u00d7 " + (int) v.getHeight()
                + (doc.items.isEmpty() ? "" : "  \u00b7  " + doc.items.size()
                    + " annotation" + (doc.items.size() == 1 ? "" : "s")));
        } else {
            status.setText(" ");
        }
    }

    private static boolean canMove() {
        return SignInManager.hasPermission("allowMoveShapes");
    }

    // -- tools -------------------------------------------------------------

    private void setTool(String id) {
        // A text edit in progress is committed before any tool change.
        commitText();
        if ("image".equals(id)) {          // one-shot action, not a persistent mode
            insertPictureFromFile();
            id = "select";
        }
        // Crop starts only when a picture is loaded. Choosing any other tool while cropping leaves
        // crop mode without applying the box.
        if ("crop".equals(id) && original != null) {
            startCrop();
        } else if (cropping) {
            cropping = false;
        }
        tool = id;
        JToggleButton b = toolButtons.get(id);
        if (b != null && !b.isSelected())
            b.setSelected(true);
        // Choosing a drawing tool clears the selection, so inspector changes then go only to the
        // template for new items.
        if (!"select".equals(id))
            selectedId = null;
        stage.setCursor(Cursor.getPredefinedCursor("select".equals(id)
            ? Cursor.DEFAULT_CURSOR : Cursor.CROSSHAIR_CURSOR));
        showTab("edit");
        stage.repaint();
    }

    // -- view --------------------------------------------------------------

    private void fit() {
        // Leaves 30 px of margin on each side and never zooms above 100%. Example: stage 1000×700
        // and view 2000×1000 give min(940/2000, 640/1000) = 0.47. Then ox = (1000 − 940)/2 = 30
        // and oy = (700 − 470)/2 = 115, which centres the picture.
        if (original == null || stage.getWidth() <= 0)
            return;
        Rectangle2D v = view();
        double z = Math.min(1.0, Math.min((stage.getWidth() - 60) / v.getWidth(),
            (stage.getHeight() - 60) / v.getHeight()));
        zoom = z;
        ox = (stage.getWidth() - v.getWidth() * zoom) / 2;
        oy = (stage.getHeight() - v.getHeight() * zoom) / 2;
        fitted = true;
        ownView = false;
        zoomLabel.setText(Math.round(zoom * 100) + "%");
        stage.repaint();
        positionTextEditor();
    }

    private void zoomAt(double to, Point anchor) {
        // Zoom is clamped to 5%–800%, and ownView stops later window resizes from re-fitting.
        // Example: zoom 1, ox 100, anchor x 300 gives image x 200. At zoom 2, ox becomes 300 − 400
        // = −100, so image x 200 stays under the pointer.
        double z = Math.max(0.05, Math.min(8.0, to));
        ownView = true;
        Point a = anchor != null ? anchor : new Point(stage.getWidth() / 2, stage.getHeight() / 2);
        // Keep the image point under the anchor fixed.
        double ix = (a.x - ox) / zoom, iy = (a.y - oy) / zoom;
        zoom = z;
        ox = a.x - ix * zoom;
        oy = a.y - iy * zoom;
        zoomLabel.setText(Math.round(zoom * 100) + "%");
        stage.repaint();
        positionTextEditor();
    }

    /**
     * Inverse of toScreen. Adding the view origin yields oriented-image coordinates even when
     * cropped. Example: zoom 0.5, ox 20, crop x 100: screen x 120 maps to (100/0.5) + 100 = 300.
     */
    private Point2D toImage(Point p) {
        Rectangle2D v = view();
        return new Point2D.Double((p.x - ox) / zoom + v.getX(), (p.y - oy) / zoom + v.getY());
    }

    private Point2D toScreen(double x, double y) {
        Rectangle2D v = view();
        return new Point2D.Double(ox + (x - v.getX()) * zoom, oy + (y - v.getY()) * zoom);
    }

    // -- crop --------------------------------------------------------------

    private void startCrop() {
        // The box starts from the current crop, or the whole oriented picture if there is none.
        // With cropping set, view() now spans the whole picture, so fit() runs after the current
        // event and fitted is cleared for the next paint.
        commitText();
        cropping = true;
        BufferedImage o = oriented();
        cropSel = doc.crop != null ? doc.crop.clone()
            : new double[]{0, 0, o.getWidth(), o.getHeight()};
        fitted = false;
        SwingUtilities.invokeLater(this::fit);
    }

    private void applyCrop() {
        if (!cropping)
            return;
        BufferedImage o = oriented();
        double[] s = cropSel;
        // A box within a pixel of the top-left corner and within 2 px of the full size counts as
        // the whole picture, and the crop is removed. Example for 1000×800: {0.4, 0.2, 999, 799}
        // gives null.
        boolean whole = s[0] < 1 && s[1] < 1 && s[2] > o.getWidth() - 2 && s[3] > o.getHeight() - 2;
        // Stored values are rounded to whole pixels, and width and height are at least 8.
        edit(() -> doc.crop = whole ? null
            : new double[]{Math.round(s[0]), Math.round(s[1]), Math.max(8, Math.round(s[2])), Math.max(8, Math.round(s[3]))});
        // edit() has already rebuilt the inspector while crop mode was on, so the showTab below
        // rebuilds it again in the normal Edit layout.
        cropping = false;
        tool = "select";
        toolButtons.get("select").setSelected(true);
        fitted = false;
        SwingUtilities.invokeLater(this::fit);
        showTab("edit");
    }

    private void cancelCrop() {
        // Nothing in the document changes and no undo entry is added; the live box is simply left
        // behind.
        cropping = false;
        tool = "select";
        toolButtons.get("select").setSelected(true);
        fitted = false;
        SwingUtilities.invokeLater(this::fit);
        showTab("edit");
    }

    // -- inline text editing ----------------------------------------------

    private void editText(ImageDoc.Item item) {
        // Any other open text edit is committed first. editingId is set before recompose so the
        // composite leaves out this item's drawn text while the live text area shows it.
        commitText();
        editingId = item.id;
        recompose();   // the composite underneath must not show the text twice
        textEditor = new JTextArea(item.text);
        textEditor.setOpaque(false);
        textEditor.setBackground(new Color(0, 0, 0, 0));
        textEditor.setBorder(BorderFactory.createDashedBorder(Theme.accent(), 1.5f, 4, 3, false));
        // The text takes the item's colour at full opacity. The caret is white on light colours
        // and black otherwise, according to ImageRender.isLight.
        textEditor.setForeground(ImageRender.color(item.color, 1.0));
        textEditor.setCaretColor(ImageRender.isLight(item.color) ? Color.WHITE : Color.BLACK);
        textEditor.getDocument().addDocumentListener(new DocumentListener() {
            // Each keystroke writes the text straight into the item, without an undo snapshot, and
            // measures it again so the box grows. The text area then moves with it.
            void ch() {
                ImageDoc.Item it = doc.find(editingId);
                if (it == null)
                    return;
                it.text = textEditor.getText();
                ImageRender.measure(it);
                positionTextEditor();
                stage.repaint();
            }
            public void insertUpdate(DocumentEvent e) { ch(); }
            public void removeUpdate(DocumentEvent e) { ch(); }
            public void changedUpdate(DocumentEvent e) { ch(); }
        });
        textEditor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Escape or Ctrl+Enter ends the edit. The event is consumed so the window-level
                // Escape and Enter bindings do not run for the same key.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE
                    || (e.getKeyCode() == KeyEvent.VK_ENTER && e.isControlDown())) {
                    e.consume();
                    commitText();
                    stage.requestFocusInWindow();
                }
            }
        });
        textEditor.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Losing focus to the inspector (size/font sliders, ...) must not end the edit.
                if (e.getOppositeComponent() != null
                    && SwingUtilities.isDescendingFrom(e.getOppositeComponent(), inspector))
                    return;
                // Deferred so the commit runs after the focus change has finished. commitText
                // returns at once if the edit already ended.
                SwingUtilities.invokeLater(ImageEditor.this::commitText);
            }
        });
        // The stage has no layout manager, so positionTextEditor's setBounds places the text area
        // directly over the item.
        stage.add(textEditor);
        positionTextEditor();
        textEditor.requestFocusInWindow();
        textEditor.selectAll();
        stage.repaint();
    }

    /** Fixes the floating editor's bounds + font to the zoom and measured text of its annotation. */
    private void positionTextEditor() {
        if (textEditor == null)
            return;
        ImageDoc.Item it = doc.find(editingId);
        if (it == null)
            return;
        // Inset is 0.42 × font size in image pixels unless the background is "none". Example: a 20
        // px font gives 8.4 px. The font is scaled by zoom, so 20 at 150% becomes 30.
        double pad = "none".equals(it.textBg) ? 0 : it.fontSize * 0.42;
        Point2D tl = toScreen(it.left() + pad, it.top() + pad);
        textEditor.setFont(ImageRender.font(it).deriveFont((float) (it.fontSize * zoom)));
        Dimension pref = textEditor.getPreferredSize();
        // The bounds start 3 px up and left to clear the dashed border. The width is at least 40
        // px, with 16 px spare for the caret.
        textEditor.setBounds((int) tl.getX() - 3, (int) tl.getY() - 3,
            Math.max(40, pref.width + 16), pref.height + 6);
    }

    /** Ends the inline text editing, dropping an empty annotation. */
    private void commitText() {
        // Both fields are cleared before anything else, so a second call, such as the deferred one
        // from focusLost, returns at once.
        if (textEditor == null)
            return;
        JTextArea area = textEditor;
        textEditor = null;
        String id = editingId;
        editingId = null;
        stage.remove(area);
        ImageDoc.Item it = doc.find(id);
        // An item whose text is null or only whitespace is removed, so a text box clicked and left
        // empty leaves nothing on the picture.
        if (it != null && (it.text == null || it.text.isBlank()))
            doc.items.remove(it);
        if (selectedId != null && doc.find(selectedId) == null)
            selectedId = null;
        // editingId is null again, so recompose draws the text into the composite; the inspector
        // rebuild shows the item's controls.
        changed(true);
    }

    // =======================================================================
    // The stage: canvas + annotation interaction
    // =======================================================================

    private final class Stage extends JComponent {

        private int mode = 0;        // 0 none, 1 draw, 2 move, 3 resize, 4 pan, 5 crop
        /**
         * Index into the array from handles() or cropHandles(): 0 top-left, 1 top-middle, 2
         * top-right, 3 right-middle, 4 bottom-right, 5 bottom-middle, 6 bottom-left, 7
         * left-middle. −1 means none, and 99 means a new crop box is being drawn.
         */
        private int handle = -1;
        /**
         * Image-space point of the press. Drags measure dx and dy from it, and a null value makes
         * drag() do nothing.
         */
        private Point2D start;
        private Point panFrom;
        private double panOx, panOy;
        /**
         * Document JSON taken at press for a move or resize. Every drag event rebuilds the item's
         * new position from the original item in it, and it is the entry undoPushed() adds.
         */
        private String origJson;
        private boolean spaceDown = false;
        /**
         * Copy of the crop box at press, so moving or resizing is computed from the start of the
         * drag, not step by step.
         */
        private double[] cropStart;

        /**
         * Absolute layout lets the inline text area be placed with setBounds. The component is
         * focusable so the space-bar pan listener gets key events.
         */
        Stage() {
            setLayout(null);
            setOpaque(true);
            setFocusable(true);

            MouseAdapter ma = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    requestFocusInWindow();
                    if (original == null) {
                        // Empty editor: the canvas itself is how you open a picture.
                        chooseFile();
                        return;
                    }
                    press(e);
                }
                @Override
                public void mouseDragged(MouseEvent e) { drag(e); }
                @Override
                public void mouseReleased(MouseEvent e) { release(e); }
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double-click in the Select tool on text opens the inline editor; on a step
                    // it asks for a number. Cancelling the dialog, or typing a non-number, ends in
                    // the caught exception and leaves the step unchanged. Negative numbers become
                    // 0.
                    if (e.getClickCount() == 2 && "select".equals(tool)) {
                        ImageDoc.Item hit = itemAt(toImage(e.getPoint()));
                        if (hit != null && "text".equals(hit.type))
                            editText(hit);
                        else if (hit != null && "step".equals(hit.type)) {
                            String v = JOptionPane.showInputDialog(ImageEditor.this, "Step number",
                                String.valueOf(hit.number));
                            try {
                                int n = Integer.parseInt(v.trim());
                                edit(() -> hit.number = Math.max(0, n));
                            } catch (Exception ignored) { }
                        }
                    }
                }
                @Override
                public void mouseMoved(MouseEvent e) { cursorFor(e.getPoint()); }
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    if (original == null)
                        return;
                    // Ctrl zooms toward the pointer by 1.15 per notch; rotation −1 at 100% gives
                    // 115%. Shift pans sideways and a plain wheel pans vertically, 40 px per
                    // notch. Any wheel action marks the view as the user's own.
                    if (e.isControlDown())
                        zoomAt(zoom * (e.getWheelRotation() < 0 ? 1.15 : 1 / 1.15), e.getPoint());
                    else if (e.isShiftDown()) {
                        ownView = true;
                        ox -= e.getWheelRotation() * 40;
                        repaint();
                        positionTextEditor();
                    } else {
                        ownView = true;
                        oy -= e.getWheelRotation() * 40;
                        repaint();
                        positionTextEditor();
                    }
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
            addMouseWheelListener(ma);

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // Re-fits unless a fit has already happened and the user has since zoomed or
                    // panned. A view the user set is kept through window resizes.
                    if (!fitted || !ownView)
                        fit();
                }
            });

            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Holding space makes the next press pan (mode 4) whatever the tool; cursorFor
                    // leaves the move cursor alone while it is held.
                    if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                        spaceDown = true;
                        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    }
                }
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                        spaceDown = false;
                        setCursor(Cursor.getDefaultCursor());
                    }
                }
            });
        }

        // -- hit testing --------------------------------------------------

        private ImageDoc.Item itemAt(Point2D pt) {
            // The tolerance is 6 screen pixels turned into image pixels, so 3 at zoom 2. The
            // search runs from the end of the list, which is drawn last, so the topmost item wins.
            double tol = 6.0 / zoom;
            for (int i = doc.items.size() - 1; i >= 0; i--)
                if (ImageRender.hit(doc.items.get(i), pt.getX(), pt.getY(), tol))
                    return doc.items.get(i);
            return null;
        }

        /**
         * Lines get only their two endpoints. Pen strokes and badges get none, so they can be
         * moved but not resized. Boxes get eight handles in the order listed at the handle field.
         */
        private double[][] handles(ImageDoc.Item it) {
            if (it.isLine())
                return new double[][]{{it.x1, it.y1}, {it.x2, it.y2}};
            if ("pen".equals(it.type) || it.isBadge())
                return new double[0][];
            double x = it.left(), y = it.top(), rx = x + it.w(), ry = y + it.h();
            double mx = (x + rx) / 2, my = (y + ry) / 2;
            return new double[][]{{x, y}, {mx, y}, {rx, y}, {rx, my}, {rx, ry}, {mx, ry}, {x, ry}, {x, my}};
        }

        /**
         * Hit area is a 14×14 screen-pixel square around each handle. Where handles overlap, the
         * lowest index wins.
         */
        private int handleAt(Point p, double[][] hs) {
            for (int i = 0; i < hs.length; i++) {
                Point2D s = toScreen(hs[i][0], hs[i][1]);
                if (Math.abs(s.getX() - p.x) <= 7 && Math.abs(s.getY() - p.y) <= 7)
                    return i;
            }
            return -1;
        }

        private double[][] cropHandles() {
            double x = cropSel[0], y = cropSel[1], rx = cropSel[0] + cropSel[2], ry = cropSel[1] + cropSel[3];
            double mx = (x + rx) / 2, my = (y + ry) / 2;
            return new double[][]{{x, y}, {mx, y}, {rx, y}, {rx, my}, {rx, ry}, {mx, ry}, {x, ry}, {x, my}};
        }

        // -- cursor -------------------------------------------------------

        private void cursorFor(Point p) {
            // Cursor rules mirror press(): an empty editor invites a click, and crop mode shows
            // resize, move or crosshair. A drawing tool shows a crosshair, or a text cursor for
            // Text. In Select, the cursor shows whether a handle or an item is under the pointer.
            if (original == null) {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                return;
            }
            if (spaceDown)
                return;
            if (cropping) {
                int h = handleAt(p, cropHandles());
                Point2D pt = toImage(p);
                setCursor(Cursor.getPredefinedCursor(h >= 0 ? resizeCursor(h)
                    : (new Rectangle2D.Double(cropSel[0], cropSel[1], cropSel[2], cropSel[3]).contains(pt)
                        ? Cursor.MOVE_CURSOR : Cursor.CROSSHAIR_CURSOR)));
                return;
            }
            if (!"select".equals(tool)) {
                setCursor(Cursor.getPredefinedCursor("text".equals(tool) ? Cursor.TEXT_CURSOR : Cursor.CROSSHAIR_CURSOR));
                return;
            }
            ImageDoc.Item sel = selected();
            if (sel != null) {
                int h = handleAt(p, handles(sel));
                if (h >= 0) {
                    setCursor(Cursor.getPredefinedCursor(sel.isLine() ? Cursor.CROSSHAIR_CURSOR : resizeCursor(h)));
                    return;
                }
            }
            setCursor(Cursor.getPredefinedCursor(itemAt(toImage(p)) != null ? Cursor.MOVE_CURSOR : Cursor.DEFAULT_CURSOR));
        }

        /**
         * Opposite handles share a cursor, for example top-left and bottom-right. Side handles 3
         * and 7 fall to the default horizontal resize cursor.
         */
        private int resizeCursor(int h) {
            return switch (h) {
                case 0, 4 -> Cursor.NW_RESIZE_CURSOR;
                case 1, 5 -> Cursor.N_RESIZE_CURSOR;
                case 2, 6 -> Cursor.NE_RESIZE_CURSOR;
                default -> Cursor.E_RESIZE_CURSOR;
            };
        }

        // -- interaction --------------------------------------------------

        private void press(MouseEvent e) {
            // The order decides what a press does: panning first, then crop editing, then
            // selection, the colour picker, and finally creating a new item with the current tool.
            Point2D pt = toImage(e.getPoint());
            start = pt;
            if (spaceDown || SwingUtilities.isMiddleMouseButton(e)) {
                mode = 4;
                panFrom = e.getPoint();
                panOx = ox;
                panOy = oy;
                return;
            }
            if (cropping) {
                handle = handleAt(e.getPoint(), cropHandles());
                cropStart = cropSel.clone();
                mode = 5;
                // A press outside the box and off its handles starts a new 1×1 box at the pointer.
                // dragCrop then stretches it from start.
                if (handle < 0 && !new Rectangle2D.Double(cropSel[0], cropSel[1], cropSel[2], cropSel[3]).contains(pt)) {
                    handle = 99;      // draw a fresh selection
                    cropSel = new double[]{pt.getX(), pt.getY(), 1, 1};
                }
                return;
            }
            commitText();
            if ("select".equals(tool)) {
                ImageDoc.Item sel = selected();
                // Without the move permission, handles and move mode are never entered, so a click
                // only selects.
                if (sel != null && canMove()) {
                    handle = handleAt(e.getPoint(), handles(sel));
                    if (handle >= 0) {
                        mode = 3;
                        origJson = doc.json();
                        return;
                    }
                }
                ImageDoc.Item hit = itemAt(pt);
                selectedId = hit == null ? null : hit.id;
                if (hit != null && canMove()) {
                    mode = 2;
                    origJson = doc.json();
                }
                showTab("edit");
                repaint();
                return;
            }
            if ("picker".equals(tool)) {
                pickColour(pt);
                mode = 0;
                return;
            }
            // newItem returns null for select or crop tools and when no picture is loaded; then
            // the press does nothing.
            ImageDoc.Item created = newItem(tool, pt);
            if (created == null)
                return;
            // The snapshot is taken before the add, so one undo removes the new item. Selecting it
            // lets drag() grow it in mode 1.
            changing();
            doc.items.add(created);
            selectedId = created.id;
            mode = 1;
            // Text goes straight into the inline editor. setTool("select") runs first so the rail
            // shows Select, and the selection is set again before editing.
            if ("text".equals(tool)) {
                mode = 0;
                setTool("select");
                selectedId = created.id;
                recompose();
                editText(created);
            } else if ("step".equals(tool)) {
                mode = 0;
                doc.nextStep = created.number + 1;
                changed(true);
            } else if ("stamp".equals(tool)) {
                mode = 0;
                changed(true);   // one click places it; stay in the tool for the next stamp
            } else {
                recompose();
                repaint();
            }
        }

        private void drag(MouseEvent e) {
            if (mode == 0 || start == null)
                return;
            Point2D pt = toImage(e.getPoint());
            // Offsets are in image pixels from the press point. Moves and resizes apply them to
            // the item as it was at the press.
            double dx = pt.getX() - start.getX(), dy = pt.getY() - start.getY();

            // Panning uses screen pixels, so a 50 px mouse move shifts the picture 50 px at any
            // zoom.
            if (mode == 4) {
                ownView = true;
                ox = panOx + (e.getX() - panFrom.x);
                oy = panOy + (e.getY() - panFrom.y);
                repaint();
                positionTextEditor();
                return;
            }
            if (mode == 5) {
                dragCrop(pt, dx, dy, e.isShiftDown());
                repaint();
                return;
            }
            ImageDoc.Item item = selected();
            if (item == null)
                return;
            if (mode == 2) {
                // The document JSON is parsed again on every drag event, and positions are set
                // from the original. Example: original x1 50 and dx +12 give x1 62 however many
                // events came before. Pen points move with the same offset.
                if (!undoPushed())
                    return;
                ImageDoc.Item o = ImageDoc.fromJson(origJson).find(item.id);
                item.x1 = o.x1 + dx;
                item.y1 = o.y1 + dy;
                item.x2 = o.x2 + dx;
                item.y2 = o.y2 + dy;
                for (int i = 0; i < item.points.size(); i++) {
                    item.points.get(i)[0] = o.points.get(i)[0] + dx;
                    item.points.get(i)[1] = o.points.get(i)[1] + dy;
                }
            } else if (mode == 3) {
                if (!undoPushed())
                    return;
                resize(item, ImageDoc.fromJson(origJson).find(item.id), handle, pt, e.isShiftDown());
            } else if (mode == 1) {
                if ("pen".equals(item.type)) {
                    // A point is added only when it lies at least 2 screen pixels from the
                    // previous one; at zoom 0.5 that is 4 image pixels. x2 and y2 always follow
                    // the pointer.
                    double[] last = item.points.get(item.points.size() - 1);
                    if (Math.hypot(pt.getX() - last[0], pt.getY() - last[1]) * zoom >= 2)
                        item.points.add(new double[]{pt.getX(), pt.getY()});
                    item.x2 = pt.getX();
                    item.y2 = pt.getY();
                } else {
                    double ex = pt.getX(), ey = pt.getY();
                    // Shift snaps lines to 45° steps and boxes to squares; the magnifier is always square.
                    if (e.isShiftDown() || "magnify".equals(item.type)) {
                        if (item.isLine()) {
                            // The angle is rounded to the nearest 45° and the length is kept.
                            // Example: from (0,0) to (100,30) the angle is 16.7°, which rounds to
                            // 0°. The length 104.4 gives an end at (104.4, 0).
                            double ang = Math.round(Math.atan2(ey - item.y1, ex - item.x1) / (Math.PI / 4)) * (Math.PI / 4);
                            double len = Math.hypot(ex - item.x1, ey - item.y1);
                            ex = item.x1 + Math.cos(ang) * len;
                            ey = item.y1 + Math.sin(ang) * len;
                        } else {
                            // The side is the larger of the two distances, and each sign is kept.
                            // Example: from (0,0) to (40,−90) the end becomes (90,−90).
                            double s = Math.max(Math.abs(ex - item.x1), Math.abs(ey - item.y1));
                            ex = item.x1 + Math.signum(ex - item.x1) * s;
                            ey = item.y1 + Math.signum(ey - item.y1) * s;
                        }
                    }
                    item.x2 = ex;
                    item.y2 = ey;
                }
            }
            recompose();
            repaint();
        }

        /**
         * Becomes true once this press's snapshot is on the undo stack, so a press without a drag
         * adds no history entry.
         */
        private boolean pushed = false;

        /**
         * Pushes the press-time JSON and clears redo only once per gesture. This push does not go
         * through changing(), so the 150-entry cap is not applied here.
         */
        private boolean undoPushed() {
            if (!pushed) {
                undo.push(origJson);
                redo.clear();
                pushed = true;
            }
            return true;
        }

        private void release(MouseEvent e) {
            if (mode == 1) {
                ImageDoc.Item it = selected();
                // A click without a drag places a default-sized annotation instead of an invisible
                // zero-area one.
                if (it != null && !"pen".equals(it.type)
                    && Math.hypot(it.x2 - it.x1, it.y2 - it.y1) * zoom < 4) {
                    // Default size is 120 screen pixels turned into image pixels, for example 240
                    // at zoom 0.5. Lines rise by 0.35 of that length, highlights are 0.3 of it
                    // high, and other boxes 0.6 of it high. The magnifier is a 160-pixel square
                    // centred on the click.
                    double d = 120 / zoom;
                    if ("magnify".equals(it.type)) {
                        double h = 160 / zoom;        // the lens is centred on the click
                        double cx = it.x1, cy = it.y1;
                        it.x1 = cx - h / 2;
                        it.y1 = cy - h / 2;
                        it.x2 = cx + h / 2;
                        it.y2 = cy + h / 2;
                    } else if (it.isLine()) {
                        it.x2 = it.x1 + d;
                        it.y2 = it.y1 - d * 0.35;
                    } else {
                        it.x2 = it.x1 + d;
                        it.y2 = it.y1 + ("highlight".equals(it.type) ? d * 0.3 : d * 0.6);
                    }
                }
                // A pen click with no movement has only one point and is removed. The snapshot
                // pushed at press stays on the undo stack.
                if (it != null && "pen".equals(it.type) && it.points.size() < 2)
                    doc.items.remove(it);
                changed(true);
            } else if (mode == 2 || mode == 3) {
                changed(true);
            }
            // The gesture state is reset whatever the mode, so the next press starts clean and may
            // push a fresh snapshot.
            pushed = false;
            mode = 0;
            handle = -1;
            start = null;
            updateButtons();
        }

        private void dragCrop(Point2D pt, double dx, double dy, boolean shift) {
            BufferedImage o = oriented();
            double W = o.getWidth(), H = o.getHeight();
            double x1 = cropStart[0], y1 = cropStart[1], x2 = cropStart[0] + cropStart[2], y2 = cropStart[1] + cropStart[3];
            // Handle 99 draws from the press point to the pointer in any direction, with the
            // corners sorted by min and max.
            if (handle == 99) {
                x1 = Math.min(start.getX(), pt.getX());
                y1 = Math.min(start.getY(), pt.getY());
                x2 = Math.max(start.getX(), pt.getX());
                y2 = Math.max(start.getY(), pt.getY());
            } else if (handle < 0) {
                double w = x2 - x1, h = y2 - y1;
                x1 = Math.max(0, Math.min(W - w, x1 + dx));
                y1 = Math.max(0, Math.min(H - h, y1 + dy));
                x2 = x1 + w;
                y2 = y1 + h;
            } else {
                // Corner and side handles move only their own edges. The edges may cross; the
                // sorting below puts them back in order.
                if (handle == 0 || handle == 6 || handle == 7) x1 += dx;
                if (handle == 2 || handle == 3 || handle == 4) x2 += dx;
                if (handle == 0 || handle == 1 || handle == 2) y1 += dy;
                if (handle == 4 || handle == 5 || handle == 6) y2 += dy;
            }
            x1 = Math.max(0, Math.min(x1, W));
            x2 = Math.max(0, Math.min(x2, W));
            y1 = Math.max(0, Math.min(y1, H));
            y2 = Math.max(0, Math.min(y2, H));
            // Each side is at least 8 px. With a locked ratio or Shift, the longer side is cut.
            // Example at 1.7778: w 400 and h 400 give w/h = 1, which is not above 1.7778, so h
            // becomes 225.
            double w = Math.max(8, Math.abs(x2 - x1)), h = Math.max(8, Math.abs(y2 - y1));
            double ratio = shift ? 1 : cropAspect;
            if (ratio > 0) {
                if (w / h > ratio)
                    w = h * ratio;
                else
                    h = w / ratio;
            }
            // The origin is the smaller corner, and width and height are clipped so the box cannot
            // run past the right or bottom edge.
            cropSel = new double[]{Math.min(x1, x2), Math.min(y1, y2),
                Math.min(w, W - Math.min(x1, x2)), Math.min(h, H - Math.min(y1, y2))};
        }

        /**
         * Every branch starts from orig, the item as it was at press, so repeated drag events do
         * not add up.
         */
        private void resize(ImageDoc.Item item, ImageDoc.Item orig, int h, Point2D pt, boolean shift) {
            if ("text".equals(item.type)) {
                double L = orig.left(), T = orig.top(), R = L + orig.w(), B = T + orig.h();
                // Text has no free box: dragging a handle scales the font size, keeping the opposite side in place.
                double f;
                // Side handles scale by width and the others by height, with the pointer's
                // distance from the fixed side at least 8. Example: width 200, font 20, right
                // handle dragged to L + 300 gives factor 1.5 and font 30. The size is clamped to
                // 8–400.
                if (h == 3 || h == 7)
                    f = Math.max(8, h == 3 ? pt.getX() - L : R - pt.getX()) / Math.max(1, orig.w());
                else
                    f = Math.max(8, h == 4 || h == 5 || h == 6 ? pt.getY() - T : B - pt.getY()) / Math.max(1, orig.h());
                item.fontSize = (float) Math.max(8, Math.min(400, orig.fontSize * f));
                item.x2 = L; item.x1 = L; item.y2 = T; item.y1 = T;   // measure from the anchor
                ImageRender.measure(item);
                double w = item.w(), ht = item.h();                   // restore the anchor pinning
                double nL = (h == 0 || h == 6 || h == 7) ? R - w : L;
                double nT = (h == 0 || h == 1 || h == 2) ? B - ht : T;
                item.x1 = nL; item.y1 = nT; item.x2 = nL + w; item.y2 = nT + ht;
                return;
            }
            // For lines, handle 0 moves the start point and handle 1 moves the end point.
            if (item.isLine()) {
                if (h == 0) { item.x1 = pt.getX(); item.y1 = pt.getY(); }
                else { item.x2 = pt.getX(); item.y2 = pt.getY(); }
                return;
            }
            double L = orig.left(), T = orig.top(), R = L + orig.w(), B = T + orig.h();
            if (h == 0 || h == 6 || h == 7) L = pt.getX();
            if (h == 2 || h == 3 || h == 4) R = pt.getX();
            if (h == 0 || h == 1 || h == 2) T = pt.getY();
            if (h == 4 || h == 5 || h == 6) B = pt.getY();
            // Aspect is kept only on corner handles (0, 2, 4, 6), with Shift or always for
            // inserted pictures. Example: original 200×100 (ratio 2), bottom-right dragged to
            // 300×100 gives w/ht = 3 > 2, so w becomes 200.
            if ((shift || "image".equals(item.type)) && h % 2 == 0 && orig.w() > 0 && orig.h() > 0) {
                double ratio = orig.w() / orig.h();     // keep aspect, anchored on the opposite corner
                double w = Math.abs(R - L), ht = Math.abs(B - T);
                if (w / ht > ratio) w = ht * ratio; else ht = w / ratio;
                if (h == 0 || h == 6) L = R - w; else R = L + w;
                if (h == 0 || h == 2) T = B - ht; else B = T + ht;
            }
            // Coordinates are sorted so x1 ≤ x2 and y1 ≤ y2 even after a handle is dragged past
            // its opposite edge.
            item.x1 = Math.min(L, R);
            item.x2 = Math.max(L, R);
            item.y1 = Math.min(T, B);
            item.y2 = Math.max(T, B);
        }

        // -- drag & drop --------------------------------------------------

        void dropImage(BufferedImage image) {
            // A picture dropped on the stage is handled like one inserted from a file: it becomes
            // the document or a new image item.
            insertPicture(image);
        }

        // -- painting -----------------------------------------------------

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            ImageRender.hints(g);
            g.setColor(STAGE);
            g.fillRect(0, 0, getWidth(), getHeight());

            if (original == null) {
                empty(g);
                g.dispose();
                return;
            }
            // Runs before the view and its size are read below, so the first paint after a load or
            // crop uses the fitted transform.
            if (!fitted)
                fit();          // settles the transform before any hit test or draw below
            Rectangle2D v = view();
            int sw = (int) Math.round(v.getWidth() * zoom);
            int sh = (int) Math.round(v.getHeight() * zoom);

            // Backdrop under the picture, visible through transparent areas.
            g.setColor(new Color(0x2A2A30));
            g.fillRect((int) ox, (int) oy, sw, sh);

            // At 200% and above, nearest-neighbour drawing shows sharp pixels for precise work;
            // below that, bilinear smooths the scaled picture.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                zoom >= 2 ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                    : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // In crop mode the whole composite is drawn so the area outside the box stays visible;
            // otherwise only the cropped part fills the view.
            g.drawImage(cropping ? composite : ImageRender.cropped(composite, doc),
                (int) Math.round(ox), (int) Math.round(oy), sw, sh, null);

            if (cropping)
                paintCrop(g);
            else
                paintSelection(g);
            g.dispose();
        }

        /**
         * Draws a 520×240 dashed card centred in the stage with two centred lines of text. The
         * canvas click and drop handlers act on the whole stage, not only the card.
         */
        private void empty(Graphics2D g) {
            int w = getWidth(), h = getHeight();
            RoundRectangle2D card = new RoundRectangle2D.Double(w / 2.0 - 260, h / 2.0 - 120, 520, 240, 24, 24);
            g.setColor(new Color(255, 255, 255, 14));
            g.fill(card);
            g.setColor(new Color(255, 255, 255, 70));
            g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[]{8, 6}, 0));
            g.draw(card);
            g.setColor(Color.WHITE);
            g.setFont(Theme.heading(20f));
            String a = "Open a picture to edit";
            g.drawString(a, (w - g.getFontMetrics().stringWidth(a)) / 2, h / 2 - 10);
            g.setFont(Theme.font(13.5f));
            g.setColor(new Color(255, 255, 255, 190));
            String b = "Click here, drop a file, or press Ctrl+V to paste a screenshot";
            g.drawString(b, (w - g.getFontMetrics().stringWidth(b)) / 2, h / 2 + 22);
        }

        private void paintSelection(Graphics2D g) {
            ImageDoc.Item item = selected();
            // No selection outline while the item is being text-edited: the text editor's own dashed border is the only indicator then.
            if (item == null || item.id.equals(editingId))
                return;
            // The dashed box is drawn 3 screen pixels outside the item's rendered bounds and left
            // out for lines. The handle dots are 12 px across and centred on the handle points.
            Rectangle2D b = ImageRender.bounds(item);
            Point2D tl = toScreen(b.getX(), b.getY());
            Point2D br = toScreen(b.getMaxX(), b.getMaxY());
            g.setColor(Theme.accent());
            g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{5, 4}, 0));
            if (!item.isLine())
                g.draw(new Rectangle2D.Double(tl.getX() - 3, tl.getY() - 3,
                    br.getX() - tl.getX() + 6, br.getY() - tl.getY() + 6));

            g.setStroke(new BasicStroke(1.5f));
            for (double[] hnd : handles(item)) {
                Point2D p = toScreen(hnd[0], hnd[1]);
                Ellipse2D dot = new Ellipse2D.Double(p.getX() - 6, p.getY() - 6, 12, 12);
                g.setColor(Color.WHITE);
                g.fill(dot);
                g.setColor(Theme.accent());
                g.draw(dot);
            }
        }

        /**
         * The shade covers the picture area minus the selection at alpha 160. Rule-of-thirds lines
         * split the box into nine parts, and the readout shows the rounded box size at the bottom
         * centre.
         */
        private void paintCrop(Graphics2D g) {
            Point2D tl = toScreen(cropSel[0], cropSel[1]);
            Point2D br = toScreen(cropSel[0] + cropSel[2], cropSel[1] + cropSel[3]);
            Rectangle2D sel = new Rectangle2D.Double(tl.getX(), tl.getY(),
                br.getX() - tl.getX(), br.getY() - tl.getY());
            Rectangle2D screen = view();
            Area shade = new Area(new Rectangle2D.Double(ox, oy, screen.getWidth() * zoom, screen.getHeight() * zoom));
            shade.subtract(new Area(sel));
            g.setColor(new Color(0, 0, 0, 160));
            g.fill(shade);

            // Rule of thirds.
            g.setColor(new Color(255, 255, 255, 80));
            g.setStroke(new BasicStroke(1));
            for (int i = 1; i < 3; i++) {
                g.draw(new Line2D.Double(sel.getX() + sel.getWidth() * i / 3, sel.getY(),
                    sel.getX() + sel.getWidth() * i / 3, sel.getMaxY()));
                g.draw(new Line2D.Double(sel.getX(), sel.getY() + sel.getHeight() * i / 3,
                    sel.getMaxX(), sel.getY() + sel.getHeight() * i / 3));
            }
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(2));
            g.draw(sel);
            for (double[] hnd : cropHandles()) {
                Point2D p = toScreen(hnd[0], hnd[1]);
                g.fill(new RoundRectangle2D.Double(p.getX() - 6, p.getY() - 6, 12, 12, 4, 4));
            }

            // Readout.
            String label = Math.round(cropSel[2]) + " \u00d7 " + Math.round(cropSel[3])
                + "   \u00b7   Enter to apply, Esc to cancel";
            g.setFont(Theme.font(12f, Font.BOLD));
            int tw = g.getFontMetrics().stringWidth(label) + 20;
            g.setColor(new Color(0, 0, 0, 200));
            g.fill(new RoundRectangle2D.Double((getWidth() - tw) / 2.0, getHeight() - 42, tw, 26, 13, 13));
            g.setColor(Color.WHITE);
            g.drawString(label, (getWidth() - tw) / 2 + 10, getHeight() - 24);
        }
    }

    // =======================================================================
    // New annotations, the inspector, and the sections
    // =======================================================================

    private ImageDoc.Item newItem(String type, Point2D p) {
        // Every new item copies the template's style fields, then starts as a zero-size item at
        // the click point; the type-specific steps below adjust it.
        if (original == null || "select".equals(type) || "crop".equals(type))
            return null;
        ImageDoc.Item it = new ImageDoc.Item(type);
        it.color = template.color;
        it.width = template.width;
        it.opacity = template.opacity;
        it.shadow = template.shadow;
        it.filled = template.filled;
        it.fontSize = template.fontSize;
        it.bold = template.bold;
        it.textBg = template.textBg;
        it.blurMode = template.blurMode;
        it.blur = template.blur;
        it.x1 = it.x2 = p.getX();
        it.y1 = it.y2 = p.getY();
        switch (type) {
            // The palette default, and one particular palette entry, are swapped for a fixed
            // highlighter colour; any other chosen colour is kept.
            case "highlight" -> it.color = "#FFCC00".equals(template.color) || template.color.equals(COLORS[0])
                ? "#FFE000" : template.color;
            case "pen" -> it.points.add(new double[]{p.getX(), p.getY()});
            case "text" -> {
                it.text = "";
                ImageRender.measure(it);
            }
            case "step" -> {
                // Steps take the document's next number and are at least 18 in size. They are
                // measured at once because their box comes from the text.
                it.number = doc.nextStep;
                it.fontSize = Math.max(18f, template.fontSize);
                ImageRender.measure(it);
            }
            case "stamp" -> {
                it.symbol = template.symbol;
                it.fontSize = Math.max(18f, template.fontSize);
                // The symbol decides the colour only while the template still has the palette
                // default; a colour chosen by the user is kept.
                if (COLORS[0].equalsIgnoreCase(template.color))
                    it.color = stampColour(it.symbol);  // only the untouched default follows the symbol
                ImageRender.measure(it);
            }
            case "measure" -> {
                if (COLORS[0].equalsIgnoreCase(template.color))
                    it.color = "#2F62F2";   // blue instead of the red default
            }
            case "spotlight" -> it.radius = 14;
            case "magnify" -> {
                it.zoom = template.zoom;
                if ("#FF3B30".equals(template.color))
                    it.color = "#FFFFFF";   // white frame instead of the red default
            }
            default -> {
            }
        }
        // Stroke widths and stamp sizes grow with pictures larger than 1600 px.
        double scale = Math.max(1, Math.max(oriented().getWidth(), oriented().getHeight()) / 1600.0);
        if (!"text".equals(type) && !"step".equals(type) && !"stamp".equals(type))
            it.width = (float) (template.width * scale);
        // Stamps also scale their size, collapse to the click point and are measured again, so a
        // single click places a stamp of fitting size.
        if ("stamp".equals(type)) {
            it.fontSize = (float) (it.fontSize * scale);
            it.x2 = it.x1;
            it.y2 = it.y1;
            ImageRender.measure(it);
        }
        return it;
    }

    /** Supporting colour for each stamp mark, so a tick is green and a cross is red by default. */
    private static String stampColour(String symbol) {
        // A null symbol counts as "check"; any unknown symbol also gets the default colour.
        return switch (symbol == null ? "check" : symbol) {
            case "cross" -> "#FF3B30";
            case "warn" -> "#FF9500";
            case "question" -> "#2F62F2";
            case "star" -> "#FFCC00";
            default -> "#34C759";
        };
    }

    /** Takes the colour of the picture under the clicked point and arms it as the default. */
    private void pickColour(Point2D p) {
        // Samples the oriented picture, so annotations are never picked up but rotation and
        // adjustments are. Coordinates are floored to whole pixels, and a point outside the
        // picture only sets a status message.
        BufferedImage o = oriented();   // image coordinates index into it
        int x = (int) Math.floor(p.getX()), y = (int) Math.floor(p.getY());
        if (o == null || x < 0 || y < 0 || x >= o.getWidth() || y >= o.getHeight()) {
            status.setText("Click on the picture to take a colour from it.");
            return;
        }
        int rgb = o.getRGB(x, y);
        // Alpha is dropped: only red, green and blue go into the #RRGGBB code. A clipboard failure
        // is ignored, and the colour is still set.
        String hex = String.format("#%02X%02X%02X", (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        template.color = hex;
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(hex), null);
        } catch (Exception ignored) { }
        setTool("select");
        status.setText("Colour " + hex + " \u2014 new annotations use it, and it\u2019s copied.");
    }

    /**
     * Sets the crop box around what is in the picture, leaving out empty edges. The box stays
     * adjustable, so it is a starting point rather than a commitment.
     */
    private void trimEdges() {
        // Only cropSel changes; the document is untouched until Apply crop. A null result from
        // contentBounds leaves the box as it was.
        BufferedImage o = oriented();      // the image crop coordinates index
        if (o == null)
            return;
        int[] b = ImageRender.contentBounds(o, 10);
        if (b == null) {
            status.setText("There are no empty edges to trim.");
            return;
        }
        // The four values from contentBounds are used as x, y, width and height. Any locked shape
        // is cleared so the trimmed box keeps its own proportions.
        cropSel = new double[]{b[0], b[1], b[2], b[3]};
        cropAspect = 0;
        stage.repaint();
        showTab("edit");
        status.setText("Trimmed to " + b[2] + " \u00d7 " + b[3] + " \u2014 adjust the box if you like, then Apply crop.");
    }

    /** Lets the user choose a picture file and opens it. */
    private void chooseFile() {
        // Starts in the picture's own folder when it has a source file, otherwise in the Pictures
        // folder under the home directory.
        JFileChooser chooser = new JFileChooser(source != null ? source.getParentFile()
            : new File(System.getProperty("user.home"), "Pictures"));
        chooser.setDialogTitle("Open a picture");
        chooser.setFileFilter(new FileNameExtensionFilter(
            "Pictures (PNG, JPG, BMP, GIF)", "png", "jpg", "jpeg", "bmp", "gif"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        openInto(chooser.getSelectedFile());
    }

    /**
     * Opens a picture file: in a fresh window when this one has edits at stake, replacing the document
     * otherwise.
     */
    private void openInto(File file) {
        // Undo history, annotations or unsaved changes send the file to a new window; otherwise it
        // replaces this window's empty or untouched picture. A read failure or an unknown format
        // shows the alert and changes nothing.
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null)
                throw new Exception("not a picture");
            // Any undo history, annotation or unsaved picture counts as work at stake, and the file
            // then opens in a new window instead of replacing this one.
            if (original != null && (!undo.isEmpty() || !doc.items.isEmpty() || hasUnsavedChanges()))
                ImageEditor.open(image, file.getName(), file);
            else
                load(image, file.getName(), file);
        } catch (Exception e) {
            SweetAlert.showAlert("This file can\u2019t be opened as a picture (PNG, JPG, BMP or GIF).");
        }
    }

    /** Adds a picture file onto the current capture (the Insert picture tool). */
    private void insertPictureFromFile() {
        // With no picture loaded, the Insert tool opens a picture as the document instead.
        if (original == null) {            // nothing open yet: open it instead
            chooseFile();
            return;
        }
        JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.home"), "Pictures"));
        chooser.setDialogTitle("Insert a picture");
        chooser.setFileFilter(new FileNameExtensionFilter(
            "Pictures (PNG, JPG, BMP, GIF)", "png", "jpg", "jpeg", "bmp", "gif"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try {
            BufferedImage image = ImageIO.read(chooser.getSelectedFile());
            if (image != null)
                insertPicture(image);
        } catch (Exception e) {
            SweetAlert.showAlert("That picture couldn\u2019t be read.");
        }
    }

    /**
     * Inserts a picture into the capture, scaled to a sensible size at the centre of the current view.
     * In an empty editor it instead becomes the document to edit.
     */
    private void insertPicture(BufferedImage image) {
        // In an empty editor the picture becomes the document, not an item, and no permission is
        // checked on this path.
        if (original == null) {
            load(image, "Pasted picture", null);
            // Pasted/dropped content has no file to protect: closing the editor must not prompt to save it.
            kept = true;
            return;
        }
        if (!SignInManager.hasPermission("allowPatchImage")) {
            JOptionPane.showMessageDialog(this,
                "Adding a picture onto your capture comes with the Team plan.", "Image editor",
                JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The bitmap is stored under a new UUID, and only that id goes into the item and its undo
        // snapshots.
        String imageId = UUID.randomUUID().toString();
        images.put(imageId, image);
        Rectangle2D v = view();
        // The scale keeps the picture within half the view on each side and never enlarges it.
        // Example: view 1600×900 and image 2000×500 give min(0.4, 0.9) = 0.4, so 800×200 is
        // centred in the view.
        double fit = Math.min(1.0, Math.min(v.getWidth() * 0.5 / image.getWidth(),
            v.getHeight() * 0.5 / image.getHeight()));
        double w = image.getWidth() * fit, h = image.getHeight() * fit;
        ImageDoc.Item it = new ImageDoc.Item("image");
        it.imageId = imageId;
        it.radius = 8;
        it.x1 = v.getCenterX() - w / 2;
        it.y1 = v.getCenterY() - h / 2;
        it.x2 = it.x1 + w;
        it.y2 = it.y1 + h;
        // The add goes through edit() for one undo step. Selecting it afterwards and switching to
        // Select makes it ready to move or resize.
        edit(() -> doc.items.add(it));
        selectedId = it.id;
        setTool("select");
    }

    /**
     * Image data wins over files. It is copied into ARGB and inserted, or loaded when the editor
     * is empty. For a file list only the first file is opened through openInto; any other content
     * only changes the status.
     */
    private void paste() {
        try {
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (t != null && t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                Image img = (Image) t.getTransferData(DataFlavor.imageFlavor);
                BufferedImage buf = new BufferedImage(img.getWidth(null), img.getHeight(null),
                    BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = buf.createGraphics();
                g.drawImage(img, 0, 0, null);
                g.dispose();
                insertPicture(buf);
            } else if (t != null && t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                @SuppressWarnings("unchecked")
                List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                if (!files.isEmpty())
                    openInto(files.get(0));
            } else {
                status.setText("There\u2019s no picture on the clipboard.");
            }
        } catch (UnsupportedFlavorException | IOException fail) {
            status.setText("The clipboard couldn\u2019t be read.");
        }
    }

    /**
     * The drop is accepted as a copy before its data is read. Any failure, including an unreadable
     * file, reports the drop as not completed.
     */
    private void dropTarget() {
        new DropTarget(stage, new DropTargetAdapter() {
            @Override
            @SuppressWarnings("unchecked")
            public void drop(DropTargetDropEvent e) {
                try {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    Transferable t = e.getTransferable();
                    if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                        if (files.isEmpty())
                            return;
                        // Empty editor: the dropped file BECOMES the document to edit.
                        // Otherwise it is added onto the current picture.
                        if (original == null)
                            openInto(files.get(0));
                        else {
                            BufferedImage image = ImageIO.read(files.get(0));
                            if (image != null)
                                insertPicture(image);
                        }
                    } else if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                        Image img = (Image) t.getTransferData(DataFlavor.imageFlavor);
                        BufferedImage buf = new BufferedImage(img.getWidth(null), img.getHeight(null),
                            BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g = buf.createGraphics();
                        g.drawImage(img, 0, 0, null);
                        g.dispose();
                        insertPicture(buf);
                    }
                    e.dropComplete(true);
                } catch (Exception fail) {
                    e.dropComplete(false);
                }
            }
        });
    }

    // =======================================================================
    // Output
    // =======================================================================

    /** The picture as exported: the rendered output, on white for JPG, with the watermark. */
    private BufferedImage finished() {
        // Any text edit is committed so typed text is included. JPG output is RGB without alpha,
        // so it is first filled white; transparent areas become white rather than black.
        commitText();
        BufferedImage out = ImageRender.output(original, doc, images);
        BufferedImage flat = new BufferedImage(out.getWidth(), out.getHeight(),
            "png".equals(doc.format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = flat.createGraphics();
        if (!"png".equals(doc.format)) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, flat.getWidth(), flat.getHeight());
        }
        g.drawImage(out, 0, 0, null);
        g.dispose();
        return Canvas.addWaterMarkToImage(flat);
    }

    /** Hands the finished picture to the Windows Share window. See {@link NativeShare}. */
    private void shareNative() {
        // A trailing extension of letters and digits is stripped for the shared name, so
        // "shot.png" becomes "shot". The callback clears the status on success.
        if (original == null)
            return;
        try {
            status.setText("Opening Share\u2026");
            NativeShare.shareImage(finished(),
                name == null ? "Picture" : name.replaceAll("\\.[A-Za-z0-9]+$", ""),
                ok -> status.setText(ok ? " " : "Windows couldn\u2019t open its Share window."));
        } catch (Exception e) {
            SweetAlert.log(e);
        }
    }

    /**
     * Copying marks the picture as kept but leaves cleanState as it was, so later closing still
     * compares against the last save or upload.
     */
    private void copyImage() {
        if (original == null)
            return;
        try {
            ATCapture.copyBufferedImage("Copied", "The edited picture is on the clipboard.", finished());
            kept = true;
            status.setText("Copied to the clipboard.");
        } catch (Exception e) {
            SweetAlert.log(e);
            status.setText("It couldn\u2019t be copied.");
        }
    }

    /** Saves to a user-chosen file (PNG/JPG); returns whether the picture was written. */
    private boolean saveAs() {
        // Suggests the name without its extension plus "-edited" and the current format's
        // extension, so "photo.jpg" with PNG format suggests "photo-edited.png".
        if (original == null)
            return false;
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String ext = "jpg".equals(doc.format) ? ".jpg" : ".png";
        JFileChooser chooser = new JFileChooser(source != null ? source.getParentFile()
            : new File(System.getProperty("user.home"), "Pictures"));
        chooser.setDialogTitle("Save picture");
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), base + "-edited" + ext));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return false;
        File target = chooser.getSelectedFile();
        String tn = target.getName().toLowerCase(Locale.ROOT);
        // A .jpg, .jpeg or .png ending switches the document format to match. Any other name gets
        // the current extension added, so "notes" becomes "notes.png".
        if (tn.endsWith(".jpg") || tn.endsWith(".jpeg"))
            doc.format = "jpg";
        else if (tn.endsWith(".png"))
            doc.format = "png";
        else
            target = new File(target.getParentFile(), target.getName() + ext);
        // Writing over the source file needs an explicit Replace; closing the dialog or choosing
        // Cancel returns false without writing.
        if (source != null && target.getAbsoluteFile().equals(source.getAbsoluteFile())) {
            Object[] ask = {"Replace", "Cancel"};
            if (JOptionPane.showOptionDialog(this, "Replace the original picture with the edited one?",
                "Save picture", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, ask, ask[1]) != 0)
                return false;
        }
        try {
            // Only a successful write updates cleanState and kept and reveals the file in its
            // folder. An exception is logged, shown as an alert, and returns false so requestClose
            // keeps the window.
            write(finished(), target, doc.format, doc.jpgQuality);
            status.setText("Saved " + target.getName());
            edited("save");
            cleanState = doc.json();
            kept = true;
            ScreenCapture.revealFileInFolder(target);
            return true;
        } catch (Exception e) {
            SweetAlert.log(e);
            SweetAlert.showAlert("The picture couldn\u2019t be saved there.");
            return false;
        }
    }

    /**
     * Any format other than "jpg" is written as PNG. For JPG, quality is a percentage clamped to
     * 0.3–1.0: 40 gives 0.4, and 20 gives 0.3.
     */
    static void write(BufferedImage image, File target, String format, int quality) throws Exception {
        if (!"jpg".equals(format)) {
            ImageIO.write(image, "png", target);
            return;
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(0.3f, Math.min(1.0f, quality / 100f)));
        try (ImageOutputStream out = ImageIO.createImageOutputStream(target)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            // The writer is disposed even when writing fails; the output stream is closed by
            // try-with-resources.
            writer.dispose();
        }
    }

    /**
     * The upload dialog gets the finished picture. Once the dialog has been created, the state
     * counts as clean and kept; an exception before that is logged and shown.
     */
    private void uploadImage() {
        if (original == null || !SignInManager.hasPermission("uploadScreenshot"))
            return;
        try {
            BufferedImage base = finished();
            UploadDao dao = new UploadDao(base, UploadDao.UploadType.IMAGE);
            dao.setExternalFile(source != null);
            new UploaderDialog(dao, source != null ? UploadSourceType.EXTERNAL : UploadSourceType.SYSTEM);
            status.setText("Uploading\u2026");
            edited("upload");
            cleanState = doc.json();
            kept = true;
        } catch (Exception e) {
            SweetAlert.log(e);
            SweetAlert.showAlert("The picture couldn\u2019t be uploaded.");
        }
    }

    // -- smart tools (Windows OCR) ----------------------------------------

    private void copyTextFromPicture() {
        // The recognised text is shown in a result dialog, where it can be copied.
        runOcr(result -> {
            TextResultDialog.show(this, result.text());
        });
    }

    /** Covers every e-mail / card / phone / key / password found in the working frame with a blur annotation, undoable and movable. */
    private void hideSensitive() {
        runOcr(result -> {
            List<SensitiveData.Finding> found = SensitiveData.find(result);
            if (found.isEmpty()) {
                status.setText("No e-mail addresses, card or phone numbers, keys or passwords found.");
                return;
            }
            // OCR ran on the cropped frame: shift its boxes into picture coordinates.
            Rectangle2D frame = cropping ? new Rectangle2D.Double() : view();
            // All blur items are added in a single edit(), so one undo removes them all.
            edit(() -> {
                for (SensitiveData.Finding f : found) {
                    ImageDoc.Item blur = new ImageDoc.Item("blur");
                    blur.blurMode = "blur";
                    blur.blur = 14;
                    blur.x1 = frame.getX() + f.box.x;
                    blur.y1 = frame.getY() + f.box.y;
                    blur.x2 = blur.x1 + f.box.width;
                    blur.y2 = blur.y1 + f.box.height;
                    doc.items.add(blur);
                }
            });
            status.setText("Hid " + SensitiveData.summary(found)
                + ". Each one can be moved or removed.");
        });
    }

    /** Runs {@link WindowsOcr} over the working frame on a worker thread and hands the result to {@code then} on the EDT. */
    private void runOcr(Consumer<WindowsOcr.Result> then) {
        // The frame is cut on the event thread before the worker starts, so later edits do not
        // change what OCR reads. The wait cursor and status are reset in done() whatever the
        // outcome.
        if (original == null)
            return;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        status.setText("Reading the text\u2026");
        final BufferedImage img = ImageRender.cropped(composite, doc);
        new SwingWorker<WindowsOcr.Result, Void>() {
            @Override
            protected WindowsOcr.Result doInBackground() throws Exception {
                return WindowsOcr.recognize(img);
            }

            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                status.setText(" ");
                try {
                    then.accept(get());
                } catch (ExecutionException e) {
                    // A failure inside recognize arrives wrapped; its cause message is shown to
                    // the user. Any other exception is only logged.
                    SweetAlert.showAlert(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                } catch (Exception e) {
                    SweetAlert.log(e);
                }
            }
        }.execute();
    }

    // -- keys --------------------------------------------------------------

    private void keys() {
        // Letter shortcuts pick tools only when the tool has a rail button and a picture is
        // loaded. Like the other bindings marked true, they are ignored while a text field, slider
        // or combo box has focus.
        JRootPane root = getRootPane();
        var tools = Map.ofEntries(
            Map.entry(KeyEvent.VK_V, "select"), Map.entry(KeyEvent.VK_C, "crop"),
            Map.entry(KeyEvent.VK_A, "arrow"), Map.entry(KeyEvent.VK_L, "line"),
            Map.entry(KeyEvent.VK_R, "rect"), Map.entry(KeyEvent.VK_O, "ellipse"),
            Map.entry(KeyEvent.VK_H, "highlight"), Map.entry(KeyEvent.VK_P, "pen"),
            Map.entry(KeyEvent.VK_T, "text"), Map.entry(KeyEvent.VK_N, "step"),
            Map.entry(KeyEvent.VK_B, "blur"), Map.entry(KeyEvent.VK_U, "measure"),
            Map.entry(KeyEvent.VK_K, "stamp"), Map.entry(KeyEvent.VK_D, "picker"),
            Map.entry(KeyEvent.VK_S, "spotlight"), Map.entry(KeyEvent.VK_I, "image"),
            Map.entry(KeyEvent.VK_M, "magnify"));
        tools.forEach((code, tool) -> bind(root, KeyStroke.getKeyStroke(code, 0),
            () -> {
                if (toolButtons.containsKey(tool) && original != null)
                    setTool(tool);
            }, true));
        // Delete, Backspace, undo, redo, duplicate and paste are ignored while typing, so these
        // keys keep their normal meaning in text fields.
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), this::deleteSelected, true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), this::deleteSelected, true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), this::undo, true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), this::redo, true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), this::redo, true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK), this::duplicate, true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), this::paste, true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), this::copyImage, false);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), this::saveAs, false);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), this::chooseFile, false);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), () -> ImageGuide.show(this), false);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK), this::fit, false);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK), () -> zoomAt(1.0, null), false);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.CTRL_DOWN_MASK), () -> zoomAt(zoom * 1.25, null), false);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK), () -> zoomAt(zoom / 1.25, null), false);
        // Enter applies the crop box in crop mode; otherwise it opens the inline editor for a
        // selected text item.
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), () -> {
            if (cropping)
                applyCrop();
            else if (selected() != null && "text".equals(selected().type))
                editText(selected());
        }, true);
        // Escape acts in priority order: end the text edit, then cancel crop, then clear the
        // selection, then return to the Select tool. Each press does only the first step that
        // applies.
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), () -> {
            if (textEditor != null)
                commitText();
            else if (cropping)
                cancelCrop();
            else if (selectedId != null) {
                selectedId = null;
                showTab("edit");
                stage.repaint();
            } else if (!"select".equals(tool))
                setTool("select");
        }, false);
        // Arrow keys move the selected item 1 screen pixel, or 10 with Shift; nudge turns these
        // into image pixels.
        for (int[] arrow : new int[][]{{KeyEvent.VK_LEFT, -1, 0}, {KeyEvent.VK_RIGHT, 1, 0},
            {KeyEvent.VK_UP, 0, -1}, {KeyEvent.VK_DOWN, 0, 1}}) {
            bind(root, KeyStroke.getKeyStroke(arrow[0], 0), () -> nudge(arrow[1], arrow[2]), true);
            bind(root, KeyStroke.getKeyStroke(arrow[0], InputEvent.SHIFT_DOWN_MASK), () -> nudge(arrow[1] * 10, arrow[2] * 10), true);
        }
    }

    /**
     * The action name comes from the keystroke's text, so each stroke gets its own entry.
     * WHEN_IN_FOCUSED_WINDOW makes the key work from any focused component in the window.
     */
    private void bind(JRootPane root, KeyStroke stroke, Runnable action, boolean ignoreWhileTyping) {
        String key = "img-" + stroke;
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, key);
        root.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if (ignoreWhileTyping && (focus instanceof JTextComponent || focus instanceof JSlider || focus instanceof JComboBox))
                    return;
                action.run();
            }
        });
    }

    /**
     * Each press is a separate undo step. The distance is divided by zoom, so Shift+Right at zoom
     * 0.5 moves 20 image pixels.
     */
    private void nudge(int dx, int dy) {
        if (!canMove())
            return;
        ImageDoc.Item item = selected();
        if (item == null)
            return;
        edit(() -> item.move(dx / zoom, dy / zoom));
    }

    private void deleteSelected() {
        ImageDoc.Item item = selected();
        if (item == null)
            return;
        edit(() -> doc.items.remove(item));
        selectedId = null;
        showTab("edit");
    }

    /**
     * The copy comes from a JSON round trip, so it shares no objects with the original. It gets a
     * new id and shifts 24 screen pixels down and right. A step takes the next number, and the
     * counter moves on.
     */
    private void duplicate() {
        ImageDoc.Item sel = selected();
        if (sel == null)
            return;
        ImageDoc.Item copy = ImageDoc.fromJson(doc.json()).find(sel.id);
        copy.id = UUID.randomUUID().toString();
        copy.move(24 / zoom, 24 / zoom);
        if ("step".equals(copy.type))
            copy.number = doc.nextStep++;
        edit(() -> doc.items.add(copy));
        selectedId = copy.id;
        showTab("edit");
    }

    // =======================================================================
    // Inspector tabs
    // =======================================================================

    private void showTab(String id) {
        // Keep the scroll position when the current section is rebuilt — but never when the section changes.
        JScrollBar bar = inspectorView instanceof JScrollPane sp
            ? sp.getVerticalScrollBar() : null;
        // The scroll position is kept only when the same section is rebuilt, and it is restored
        // after layout through invokeLater. A new section starts at the top.
        int saved = bar == null || !id.equals(tab) ? 0 : bar.getValue();
        if (bar != null && saved > 0)
            SwingUtilities.invokeLater(() -> bar.setValue(Math.min(saved, bar.getMaximum())));

        tab = id;
        int section = sectionNames.indexOf(id);
        if (section >= 0) {
            if (sections.getSelectedIndex() != section)
                sections.setSelectedIndex(section);
            // Moves the shared scroll pane into the chosen tab's slot; Swing removes it from its
            // previous parent.
            JPanel slot = (JPanel) sections.getComponentAt(section);
            if (inspectorView.getParent() != slot)
                slot.add(inspectorView, BorderLayout.CENTER);
        }
        // With no picture, every section shows the same open and paste prompt instead of its own
        // controls.
        JPanel p = column();
        if (original == null) {
            heading(p, "Image editor", "Open a picture, paste a screenshot (Ctrl+V) or drop a file on the canvas.");
            JButton open = Ui.primary("Open a picture\u2026");
            open.addActionListener(e -> chooseFile());
            JButton pasteBtn = Ui.secondary("Paste from clipboard");
            pasteBtn.addActionListener(e -> paste());
            p.add(row(open));
            p.add(Box.createVerticalStrut(8));
            p.add(row(pasteBtn));
        } else {
            switch (id) {
                case "adjust" -> adjustTab(p);
                case "style" -> styleTab(p);
                case "export" -> exportTab(p);
                default -> editTab(p);
            }
        }
        inspector.removeAll();
        inspector.add(p, BorderLayout.NORTH);
        inspector.revalidate();
        inspector.repaint();
    }

    /** A vertical stack for one section, added to the inspector's top. */
    private static JPanel column() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        return p;
    }

    /**
     * Labels, check boxes and buttons keep their size; other rows may stretch across the width but
     * not grow taller than their preferred height.
     */
    private static JComponent left(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Rows stretch across the width at their preferred height; labels, check boxes and buttons keep their size.
        if (!(c instanceof JLabel) && !(c instanceof JCheckBox) && !(c instanceof JButton))
            c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        return c;
    }

    /** Word-wrapping read-only text for the inspector. */
    private static JComponent wrapped(String text) {
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 14));   // clear of the scrollbar
        area.setFont(Theme.font(12.5f));
        area.setForeground(Theme.fg2());
        area.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A small column count keeps the preferred width low, so wrapping follows the panel width
        // instead of widening it.
        area.setColumns(12);                                             // a stable, narrow request
        area.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return area;
    }

    private static void heading(JPanel p, String title, String subtitle) {
        p.add(left(Ui.heading(title, 16f)));
        if (subtitle != null) {
            p.add(Box.createVerticalStrut(4));
            p.add(wrapped(subtitle));
        }
        p.add(Box.createVerticalStrut(10));
    }

    private static void label(JPanel p, String text) {
        p.add(Box.createVerticalStrut(12));
        JLabel l = new JLabel(text);
        l.setFont(Theme.font(12f, Font.BOLD));
        l.setForeground(Theme.fg2());
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, l.getPreferredSize().height));
        p.add(left(l));
        p.add(Box.createVerticalStrut(6));
    }

    /**
     * Buttons share the row equally. A 7,8,7,8 margin is added to a button's style unless its
     * style already has "margin: 7". All buttons get 13-point text.
     */
    private JPanel row(JComponent... buttons) {
        JPanel row = new JPanel(new GridLayout(1, buttons.length, 6, 0));
        row.setOpaque(false);
        for (JComponent b : buttons) {
            if (b instanceof JButton jb && jb.getClientProperty(FlatClientProperties.STYLE) instanceof String s
                && !s.contains("margin: 7"))
                jb.putClientProperty(FlatClientProperties.STYLE, s + "; margin: 7,8,7,8");
            if (b instanceof JButton jb)
                jb.setFont(jb.getFont().deriveFont(13f));
            row.add(b);
        }
        return (JPanel) left(row);
    }

    /** An N-way segmented choice. */
    private JPanel segmented(String[] texts, String[] values, String current, Consumer<String> onPick) {
        JPanel row = new JPanel(new GridLayout(1, texts.length, 4, 0));
        row.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < texts.length; i++) {
            String value = values[i];
            JToggleButton b = new JToggleButton(texts[i], value.equals(current));
            b.putClientProperty(FlatClientProperties.STYLE, TOGGLE
                + "; margin: 6,2,6,2; background: $Button.background; borderWidth: 1");
            b.setFont(Theme.font(12f, Font.BOLD));
            b.addActionListener(e -> {
                if (!value.equals(current))
                    onPick.accept(value);
            });
            group.add(b);
            row.add(b);
        }
        return (JPanel) left(row);
    }

    /** A slider with a live readout. {@code live} takes one undo snapshot per drag. */
    private JPanel slider(int min, int max, int value, IntFunction<String> format,
            IntConsumer onChange, boolean live) {
        JSlider s = new JSlider(min, max, Math.max(min, Math.min(max, value)));
        JLabel readout = new JLabel(format.apply(s.getValue()));
        readout.setFont(Theme.font(12f, Font.BOLD));
        readout.setPreferredSize(new Dimension(48, 20));
        boolean[] dragging = {false};
        s.addChangeListener(e -> {
            if (live && !dragging[0]) {
                changing();
                dragging[0] = true;
            }
            readout.setText(format.apply(s.getValue()));
            onChange.accept(s.getValue());
            recompose();
            stage.repaint();
            positionTextEditor();
            if (!s.getValueIsAdjusting()) {
                dragging[0] = false;
                updateButtons();
            }
        });
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        row.add(s, BorderLayout.CENTER);
        row.add(readout, BorderLayout.EAST);
        return (JPanel) left(row);
    }

    /**
     * The callback gets the new checked state on each click.
     */
    private JCheckBox check(String text, boolean selected, Consumer<Boolean> onChange) {
        JCheckBox b = new JCheckBox(text, selected);
        b.setFont(Theme.font(13f));
        b.addActionListener(e -> onChange.accept(b.isSelected()));
        return (JCheckBox) left(b);
    }

    /** Applies an inspector change to the live template and, when one is selected, to it. */
    private void look(Consumer<ImageDoc.Item> change) {
        change.accept(template);
        ImageDoc.Item sel = selected();
        if (sel != null) {
            edit(() -> {
                change.accept(sel);
                if ("text".equals(sel.type) || sel.isBadge())
                    ImageRender.measure(sel);
            });
            positionTextEditor();
            if (textEditor != null)
                textEditor.setForeground(ImageRender.color(sel.color, 1));
        } else
            showTab("edit");
    }

    /** The shared colour swatches. */
    private JComponent swatches(String current) {
        // The ten palette colours plus the "…" button fill eleven cells of a 2×6 grid. The current
        // colour, compared ignoring case, gets a thicker accent border.
        JPanel p = new JPanel(new GridLayout(2, 6, 6, 6));
        p.setOpaque(false);
        for (String c : COLORS) {
            JButton b = new JButton();
            b.setPreferredSize(new Dimension(30, 30));
            b.setBackground(Color.decode(c));
            boolean isCurrent = c.equalsIgnoreCase(current);
            b.putClientProperty(FlatClientProperties.STYLE, "arc: 999; borderWidth: " + (isCurrent ? 3 : 1)
                + "; borderColor: " + (isCurrent ? Theme.hex(Theme.accent()) : "#9A9AA2")
                + "; focusWidth: 1");
            b.setToolTipText(c);
            b.getAccessibleContext().setAccessibleName("Colour " + c);
            b.addActionListener(e -> look(it -> it.color = c));
            p.add(b);
        }
        JButton more = new JButton("\u2026");
        more.setToolTipText("Pick any colour");
        more.addActionListener(e -> {
            Color picked = JColorChooser.showDialog(this, "Colour", ImageRender.color(current, 1));
            if (picked != null)
                look(it -> it.color = String.format("#%02X%02X%02X", picked.getRed(),
                    picked.getGreen(), picked.getBlue()));
        });
        p.add(more);
        return left(p);
    }

    /**
     * Unknown types, including "select", fall back to "Select".
     */
    private static String title(String type) {
        return switch (type) {
            case "arrow" -> "Arrow";
            case "line" -> "Line";
            case "rect" -> "Rectangle";
            case "ellipse" -> "Ellipse";
            case "highlight" -> "Highlighter";
            case "pen" -> "Pen";
            case "text" -> "Text";
            case "step" -> "Numbered step";
            case "measure" -> "Measure";
            case "stamp" -> "Stamp";
            case "picker" -> "Pick a colour";
            case "blur" -> "Blur";
            case "spotlight" -> "Spotlight";
            case "magnify" -> "Magnifier";
            case "image" -> "Picture";
            case "crop" -> "Crop";
            default -> "Select";
        };
    }

    // -- Edit ---------------------------------------------------------------

    private void editTab(JPanel p) {
        // In crop mode the section shows only the shape, trim and apply or cancel controls, then
        // returns.
        if (cropping) {
            heading(p, "Crop", "Drag the corners or draw a new box. Shift keeps it square.");
            label(p, "Shape");
            p.add(segmented(new String[]{"Free", "16:9", "4:3", "1:1", "9:16"},
                new String[]{"0", "1.7778", "1.3333", "1", "0.5625"},
                cropAspect == 0 ? "0" : String.format(Locale.ROOT, "%.4f", cropAspect).replaceAll("0+$", "").replaceAll("\\.$", ""),
                v -> {
                    // Picking a shape keeps the box width and sets height = width ÷ ratio. If that
                    // is taller than the picture, the height is capped and the width recomputed.
                    // Example: width 1000 at 16:9 gives height 562.5. The origin then moves back
                    // so the box fits.
                    cropAspect = Double.parseDouble(v);
                    if (cropAspect > 0) {
                        BufferedImage o = oriented();
                        double w = cropSel[2], h = w / cropAspect;
                        if (h > o.getHeight()) {
                            h = o.getHeight();
                            w = h * cropAspect;
                        }
                        cropSel = new double[]{Math.min(cropSel[0], o.getWidth() - w), Math.min(cropSel[1], o.getHeight() - h), w, h};
                    }
                    stage.repaint();
                    showTab("edit");
                }));
            JButton trim = Ui.secondary("Trim empty edges");
            trim.setToolTipText("Sets the box to what is in the picture, leaving out empty edges of one colour");
            trim.addActionListener(e -> trimEdges());
            p.add(Box.createVerticalStrut(10));
            p.add(row(trim));
            JButton apply = Ui.primary("Apply crop");
            apply.addActionListener(e -> applyCrop());
            JButton cancel = Ui.secondary("Cancel");
            cancel.addActionListener(e -> cancelCrop());
            p.add(Box.createVerticalStrut(14));
            p.add(row(apply, cancel));
            return;
        }

        // The controls follow the selected item's type when there is one, otherwise the current
        // tool's type. Values come from the item itself or from the template.
        ImageDoc.Item sel = selected();
        String type = sel != null ? sel.type : (tool);
        ImageDoc.Item style = sel != null ? sel : template;
        boolean newTool = !"select".equals(tool);

        // A selection in the Select tool titles the section with the item's type. A drawing tool
        // titles it with that tool; otherwise it is "Edit".
        heading(p, sel != null && !newTool ? title(type) : ("select".equals(tool) ? "Edit" : title(type)),
            sel != null && !newTool ? "Drag to move \u00b7 handles resize \u00b7 Delete removes"
                + " \u00b7 Ctrl+D duplicates" + ("text".equals(type) ? " \u00b7 double-click edits the text" : "")
                : ("select".equals(tool) ? "Pick a tool on the left, or click an annotation to change it."
                    : "Click or drag on the picture. Shift keeps straight lines and squares."));

        if ("picker".equals(type)) {
            p.add(wrapped("Click anywhere on the picture: that colour becomes the colour of your next"
                + " annotations, and its code (#RRGGBB) is copied."));
            return;
        }

        // Colour swatches are left out for blur, spotlight, inserted pictures and the plain Select
        // view, where no colour applies.
        if (!"blur".equals(type) && !"spotlight".equals(type) && !"image".equals(type) && !"select".equals(type)) {
            label(p, "Colour");
            p.add(swatches(style.color));
        }
        if (Set.of("arrow", "line", "rect", "ellipse", "pen", "measure").contains(type)) {
            label(p, "Thickness");
            // The slider changes template and selection together. It is live only with a
            // selection, so only edits of an existing item add history.
            p.add(slider(1, 30, Math.round(style.width), v -> v + " px",
                v -> {
                    template.width = v;
                    if (sel != null)
                        sel.width = v;
                }, sel != null));
        }
        if (Set.of("rect", "ellipse").contains(type)) {
            p.add(Box.createVerticalStrut(8));
            p.add(check("Filled", style.filled, v -> look(it -> it.filled = v)));
        }
        if (Set.of("rect", "spotlight", "image").contains(type)) {
            label(p, "Rounded corners");
            p.add(slider(0, 60, (int) Math.round(style.radius), v -> "" + v,
                v -> {
                    template.radius = v;
                    if (sel != null)
                        sel.radius = v;
                }, sel != null));
        }
        if ("measure".equals(type)) {
            p.add(Box.createVerticalStrut(8));
            p.add(wrapped(sel != null
                ? "This measures " + ImageRender.measureText(sel) + " in the picture\u2019s own pixels."
                    + " Drag its ends to measure something else; Shift keeps it straight."
                : "Drag between two points: the line shows the distance in the picture\u2019s own pixels."
                    + " Shift keeps it straight."));
        }
        if ("stamp".equals(type)) {
            label(p, "Mark");
            p.add(segmented(new String[]{"Done", "Wrong", "Careful", "Question", "Star"},
                new String[]{"check", "cross", "warn", "question", "star"},
                style.symbol == null ? "check" : style.symbol,
                v -> {
                    template.symbol = v;
                    if (sel != null)
                        edit(() -> {
                            sel.symbol = v;
                            sel.color = stampColour(v);
                        });
                    else
                        showTab("edit");
                }));
        }
        // Text, steps and stamps share a size slider from 10 to 160; a selected item is measured
        // again so its box follows the new size.
        if (Set.of("text", "step", "stamp").contains(type)) {
            label(p, "text".equals(type) ? "Font size" : "Size");
            p.add(slider(10, 160, Math.round(style.fontSize), v -> "" + v,
                v -> {
                    template.fontSize = v;
                    if (sel != null) {
                        sel.fontSize = v;
                        ImageRender.measure(sel);
                    }
                }, sel != null));
        }
        if ("text".equals(type)) {
            label(p, "Background");
            p.add(segmented(new String[]{"Box", "Bubble", "Outline", "None"},
                new String[]{"box", "bubble", "outline", "none"},
                style.textBg, v -> look(it -> it.textBg = v)));
            p.add(Box.createVerticalStrut(8));
            p.add(check("Bold", style.bold, v -> look(it -> it.bold = v)));
            if (sel != null) {
                JButton edit = Ui.secondary("Edit text");
                edit.addActionListener(e -> editText(sel));
                p.add(Box.createVerticalStrut(8));
                p.add(row(edit));
            }
        }
        // The counter applies to steps placed next; resetting it through edit() can be undone and
        // leaves existing numbers alone.
        if ("step".equals(type)) {
            label(p, "Numbering");
            p.add(wrapped("Next step: " + doc.nextStep + " \u00b7 double-click a step to change its number"));
            JButton restart = Ui.secondary("Start again from 1");
            restart.addActionListener(e -> edit(() -> doc.nextStep = 1));
            p.add(Box.createVerticalStrut(6));
            p.add(row(restart));
        }
        if ("magnify".equals(type)) {
            label(p, "Enlarge");
            // The slider works in tenths, so 12–50 gives 1.2× to 5.0×. Example: 25 shows "2.5×"
            // and stores zoom 2.5.
            p.add(slider(12, 50, (int) Math.round(style.zoom * 10), v -> String.format(Locale.ROOT, "%.1f\u00d7", v / 10.0),
                v -> {
                    template.zoom = v / 10.0;
                    if (sel != null) {
                        sel.zoom = v / 10.0;
                    }
                }, sel != null));
            p.add(Box.createVerticalStrut(4));
            p.add(wrapped("Drag it over a detail you want to point out."));
        }
        if ("blur".equals(type)) {
            label(p, "Style");
            p.add(segmented(new String[]{"Pixelate", "Blur"}, new String[]{"pixelate", "blur"},
                style.blurMode, v -> look(it -> it.blurMode = v)));
            label(p, "Strength");
            p.add(slider(4, 40, style.blur, v -> "" + v,
                v -> {
                    template.blur = v;
                    if (sel != null)
                        sel.blur = v;
                }, sel != null));
        }
        // Opacity goes from 10% to 100%, stored as 0.1–1.0. Blur has no opacity, and highlights
        // and spotlights get no shadow option.
        if (!"select".equals(type) && !"blur".equals(type)) {
            label(p, "Opacity");
            p.add(slider(10, 100, (int) Math.round(style.opacity * 100), v -> v + "%",
                v -> {
                    template.opacity = v / 100.0;
                    if (sel != null)
                        sel.opacity = v / 100.0;
                }, sel != null));
            if (!"highlight".equals(type) && !"spotlight".equals(type)) {
                p.add(Box.createVerticalStrut(8));
                p.add(check("Drop shadow", style.shadow, v -> look(it -> it.shadow = v)));
            }
        }

        // Z-order is list order. To front moves the item to the end of the list, which is drawn
        // last, and To back moves it to index 0.
        if (sel != null || newTool) {
            label(p, "Arrange");
            JButton front = Ui.secondary("To front");
            front.addActionListener(e -> edit(() -> {
                doc.items.remove(sel);
                doc.items.add(sel);
            }));
            JButton back = Ui.secondary("To back");
            back.addActionListener(e -> edit(() -> {
                doc.items.remove(sel);
                doc.items.add(0, sel);
            }));
            p.add(row(front, back));
            JButton dup = Ui.secondary("Duplicate");
            dup.addActionListener(e -> duplicate());
            JButton del = Ui.secondary("Delete");
            del.setForeground(Theme.negative());
            del.addActionListener(e -> deleteSelected());
            p.add(Box.createVerticalStrut(6));
            p.add(row(dup, del));
            // The arrange buttons are disabled without a selection, so a drawing tool shows them
            // greyed.
            JButton[] selOnly = {front, back, dup, del};
            for (JButton b : selOnly)
                b.setEnabled(sel != null);
            // A selected annotation in the select tool shows only its own controls.
            if (!newTool)
                return;
        }
        // Picture-wide controls appear only when no item is selected in the Select tool, or when a
        // drawing tool is active.
        label(p, "Picture");
        JButton left = Ui.secondary("Turn left");
        left.addActionListener(e -> turn(3));
        JButton right = Ui.secondary("Turn right");
        right.addActionListener(e -> turn(1));
        p.add(row(left, right));
        JButton flipH = Ui.secondary("Flip horizontal");
        flipH.addActionListener(e -> flip(true));
        JButton flipV = Ui.secondary("Flip vertical");
        flipV.addActionListener(e -> flip(false));
        p.add(Box.createVerticalStrut(6));
        p.add(row(flipH, flipV));
        JButton cropBtn = Ui.secondary(doc.crop == null ? "Crop…" : "Change crop…");
        cropBtn.addActionListener(e -> setTool("crop"));
        JButton uncrop = Ui.secondary("Remove crop");
        uncrop.setEnabled(doc.crop != null);
        // Removing the crop changes the view, so the transform is re-fitted at once.
        uncrop.addActionListener(e -> {
            edit(() -> doc.crop = null);
            fitted = false;
            fit();
        });
        p.add(Box.createVerticalStrut(6));
        p.add(row(cropBtn, uncrop));

        // Smart tools: shown only when Windows OCR is available and a matching permission is granted.
        if (WindowsOcr.isSupported()
            && (SignInManager.hasPermission("copyTextFromImage")
            || SignInManager.hasPermission("hideSensitiveInfo"))) {
            label(p, "Smart tools (on this PC)");
            List<JComponent> buttons = new ArrayList<>();
            if (SignInManager.hasPermission("copyTextFromImage")) {
                JButton copyText = Ui.secondary("Copy text");
                copyText.setToolTipText("Read the text in the picture and copy it");
                copyText.addActionListener(e -> copyTextFromPicture());
                buttons.add(copyText);
            }
            if (SignInManager.hasPermission("hideSensitiveInfo")) {
                JButton hide = Ui.secondary("Hide sensitive info");
                hide.setToolTipText("Pixelate e-mail addresses, card and phone numbers, keys and passwords");
                hide.addActionListener(e -> hideSensitive());
                buttons.add(hide);
            }
            p.add(row(buttons.toArray(new JComponent[0])));
        }
        label(p, "Annotations");
        JButton clear = Ui.secondary("Remove all annotations");
        clear.setEnabled(!doc.items.isEmpty());
        // Clearing goes through edit(), so Ctrl+Z restores the items; the step counter restarts at
        // 1 in the same undo step.
        clear.addActionListener(e -> {
            Object[] ask = {"Remove all", "Cancel"};
            if (JOptionPane.showOptionDialog(this, "Remove all " + doc.items.size()
                + " annotations? (Ctrl+Z brings them back)", "Remove all", JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE, null, ask, ask[1]) == 0)
                edit(() -> {
                    doc.items.clear();
                    doc.nextStep = 1;
                });
        });
        p.add(row(clear));
    }

    /**
     * Turning left is three right turns, all inside one edit(). Each pass nulls the cache key, so
     * the next pass reads the size of the newly rotated picture.
     */
    private void turn(int quarters) {
        edit(() -> {
            for (int i = 0; i < quarters; i++) {
                BufferedImage o = oriented();
                doc.rotateRight(o.getWidth(), o.getHeight());
                orientedKey = null;
            }
        });
        fitted = false;
        fit();
    }

    /**
     * The current oriented size is passed with the flip direction, and the cache key is cleared so
     * the flipped picture is rendered.
     */
    private void flip(boolean horizontal) {
        edit(() -> {
            BufferedImage o = oriented();
            doc.flip(horizontal, o.getWidth(), o.getHeight());
            orientedKey = null;
        });
    }

    // -- Adjust -------------------------------------------------------------

    private void adjustTab(JPanel p) {
        heading(p, "Adjust", "Brightness, colour and filters for the picture itself. Your annotations keep their colours.");
        // A missing adjustment block is created in place, without an undo snapshot, so the sliders
        // have an object to write to.
        if (doc.adjust == null)
            doc.adjust = new ImageDoc.Adjust();
        ImageDoc.Adjust a = doc.adjust;
        label(p, "Filter");
        String[][] filters = ImageRender.FILTERS;
        // FILTERS entries are {value, label} pairs. The first four form one row and the next three
        // a second row; both rows mark the same current filter.
        p.add(segmented(new String[]{filters[0][1], filters[1][1], filters[2][1], filters[3][1]},
            new String[]{filters[0][0], filters[1][0], filters[2][0], filters[3][0]},
            a.filter, v -> edit(() -> a.filter = v)));
        p.add(Box.createVerticalStrut(4));
        p.add(segmented(new String[]{filters[4][1], filters[5][1], filters[6][1]},
            new String[]{filters[4][0], filters[5][0], filters[6][0]},
            a.filter, v -> edit(() -> a.filter = v)));
        label(p, "Brightness");
        p.add(adjustSlider(a.brightness, v -> a.brightness = v));
        label(p, "Contrast");
        p.add(adjustSlider(a.contrast, v -> a.contrast = v));
        label(p, "Saturation");
        p.add(adjustSlider(a.saturation, v -> a.saturation = v));
        label(p, "Warmth");
        p.add(adjustSlider(a.warmth, v -> a.warmth = v));
        label(p, "Vignette");
        // Vignette runs from 0 to 100, and 0 reads "Off". Like the other adjustments, it clears
        // the cache key so the picture is rendered again.
        p.add(slider(0, 100, a.vignette, v -> v == 0 ? "Off" : "" + v,
            v -> {
                a.vignette = v;
                orientedKey = null;
            }, true));
        p.add(Box.createVerticalStrut(8));
        p.add(check("Sharpen (crisper text and edges)", a.sharpen, v -> edit(() -> a.sharpen = v)));
        p.add(Box.createVerticalStrut(12));
        JButton reset = Ui.ghost("Reset adjustments");
        reset.setEnabled(!a.isPlain());
        reset.addActionListener(e -> edit(() -> doc.adjust = new ImageDoc.Adjust()));
        p.add(row(reset));
    }

    /** An adjust slider around 0 (-100..100) that invalidates the cached orientation as it goes. */
    private JPanel adjustSlider(int value, IntConsumer change) {
        // Range is −100 to 100. Positive values show a plus sign, for example "+25". Each change
        // clears the orientation cache because adjustments are baked into the oriented picture.
        return slider(-100, 100, value, v -> (v > 0 ? "+" : "") + v,
            v -> {
                change.accept(v);
                orientedKey = null;
            }, true);
    }

    // -- Style --------------------------------------------------------------

    private void styleTab(JPanel p) {
        // Presets set background, padding and corner radius as fractions, for example 0.08 for 8%,
        // plus shadow and frame, all in one undo step. Plain resets the style to its defaults.
        heading(p, "Beautify", "Put the picture on a background with rounded corners, a soft shadow and"
            + " a window frame \u2014 ready for docs, slides and social posts.");
        label(p, "Presets");
        JButton none = Ui.secondary("Plain");
        none.addActionListener(e -> edit(() -> doc.style = new ImageDoc.Style()));
        JButton showcase = Ui.secondary("Showcase");
        showcase.addActionListener(e -> edit(() -> {
            doc.style.background = "gradient:aurora";
            doc.style.padding = 0.08;
            doc.style.radius = 0.02;
            doc.style.shadow = true;
            doc.style.frame = "none";
        }));
        JButton mac = Ui.secondary("Window");
        mac.addActionListener(e -> edit(() -> {
            doc.style.background = "gradient:blossom";
            doc.style.padding = 0.07;
            doc.style.radius = 0.015;
            doc.style.shadow = true;
            doc.style.frame = "light";
        }));
        p.add(row(none, showcase, mac));

        label(p, "Background");
        JPanel board = new JPanel(new GridLayout(2, 6, 6, 6));
        board.setOpaque(false);
        board.add(bgSwatch("none", null, "None"));
        // A swatch is added for each GRADIENTS entry as {name, start colour, end colour}, then
        // four solid colours. The stored value starts with "gradient:" or "color:".
        for (String[] g : EditRender.GRADIENTS)
            board.add(bgSwatch("gradient:" + g[0], new Color[]{Color.decode(g[1]), Color.decode(g[2])}, g[0]));
        for (String c : new String[]{"#FFFFFF", "#F2F2EF", "#111114", "#2F62F2"})
            board.add(bgSwatch("color:" + c, new Color[]{Color.decode(c), Color.decode(c)}, c));
        JButton pick = new JButton("\u2026");
        pick.setToolTipText("Pick a colour");
        pick.addActionListener(e -> {
            Color picked = JColorChooser.showDialog(this, "Background colour", Color.decode("#2F62F2"));
            if (picked != null)
                edit(() -> doc.style.background = String.format("color:#%02X%02X%02X",
                    picked.getRed(), picked.getGreen(), picked.getBlue()));
        });
        board.add(pick);
        p.add(left(board));

        // Padding, corners, shadow and shape appear only when a background is chosen; the window
        // frame is offered in both cases.
        boolean framed = !"none".equals(doc.style.background);
        label(p, "Window frame");
        p.add(segmented(new String[]{"None", "Light", "Dark"},
            new String[]{"none", "light", "dark"},
            doc.style.frame, v -> edit(() -> doc.style.frame = v)));
        if (framed) {
            label(p, "Padding");
            // Padding is shown in whole percent (0–25) and stored as a fraction, so 8 becomes
            // 0.08. Corners use 0–8 the same way.
            p.add(slider(0, 25, (int) Math.round(doc.style.padding * 100), v -> v + "%",
                v -> doc.style.padding = v / 100.0, true));
            label(p, "Rounded corners");
            p.add(slider(0, 8, (int) Math.round(doc.style.radius * 100), v -> v == 0 ? "Off" : "" + v,
                v -> doc.style.radius = v / 100.0, true));
            p.add(Box.createVerticalStrut(8));
            p.add(check("Soft shadow", doc.style.shadow, v -> edit(() -> doc.style.shadow = v)));
            label(p, "Shape");
            p.add(segmented(new String[]{"Original", "16:9", "1:1", "4:5", "9:16"},
                new String[]{"source", "16:9", "1:1", "4:5", "9:16"},
                doc.style.aspect, v -> edit(() -> doc.style.aspect = v)));
        }
        label(p, "Preview");
        p.add(preview());
    }

    /** The beautified result at a glance. */
    private JComponent preview() {
        // The preview is rendered once per rebuild from the cropped composite, then scaled to fit
        // inside an 8 px margin and centred.
        BufferedImage out = ImageRender.beautify(ImageRender.cropped(composite, doc), doc.style);
        JComponent c = new JComponent() {
            @Override
            protected void paintComponent(Graphics g0) {
                Graphics2D g = (Graphics2D) g0.create();
                ImageRender.hints(g);
                g.setColor(STAGE);
                g.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                double z = Math.min((getWidth() - 16.0) / out.getWidth(), (getHeight() - 16.0) / out.getHeight());
                int w = (int) (out.getWidth() * z), h = (int) (out.getHeight() * z);
                g.drawImage(out, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
                g.dispose();
            }
        };
        c.setPreferredSize(new Dimension(280, 190));
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, 190));
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        return c;
    }

    /**
     * A null gradient draws the "None" tile with a diagonal stroke. The current background gets an
     * accent ring, and a click stores the value through edit().
     */
    private JComponent bgSwatch(String value, Color[] gradient, String tip) {
        boolean current = value.equals(doc.style.background);
        JComponent b = new JComponent() {
            @Override
            protected void paintComponent(Graphics g0) {
                Graphics2D g = (Graphics2D) g0.create();
                ImageRender.hints(g);
                int w = getWidth(), h = getHeight();
                if (gradient == null) {
                    g.setColor(Theme.surface3());
                    g.fillRoundRect(2, 2, w - 4, h - 4, 10, 10);
                    g.setColor(Theme.negative());
                    g.setStroke(new BasicStroke(2));
                    g.drawLine(8, h - 8, w - 8, 8);
                } else {
                    g.setPaint(new GradientPaint(0, 0, gradient[0], w, h, gradient[1]));
                    g.fillRoundRect(2, 2, w - 4, h - 4, 10, 10);
                    g.setColor(new Color(0, 0, 0, 40));
                    g.drawRoundRect(2, 2, w - 5, h - 5, 10, 10);
                }
                if (current) {
                    g.setColor(Theme.accent());
                    g.setStroke(new BasicStroke(2.5f));
                    g.drawRoundRect(1, 1, w - 3, h - 3, 12, 12);
                }
                g.dispose();
            }
        };
        b.setPreferredSize(new Dimension(38, 32));
        b.setToolTipText(tip);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                edit(() -> doc.style.background = value);
            }
        });
        return b;
    }

    // -- Export -------------------------------------------------------------

    private void exportTab(JPanel p) {
        // Format, quality and scale live in the document, so they are part of undo snapshots and
        // of the unsaved-changes comparison.
        heading(p, "Export", "Upload shares a link; Save writes a file; Copy puts it on the clipboard."
            + " The original picture is never changed.");
        label(p, "Format");
        p.add(segmented(new String[]{"PNG", "JPG"}, new String[]{"png", "jpg"},
            doc.format, v -> edit(() -> doc.format = v)));
        p.add(Box.createVerticalStrut(4));
        p.add(wrapped("png".equals(doc.format)
            ? "PNG keeps every pixel sharp and transparent areas \u2014 best for screenshots."
            : "JPG is smaller \u2014 good for photos."));
        if ("jpg".equals(doc.format)) {
            label(p, "Quality");
            // The JPG quality slider is only shown for JPG output; its 40–100 value is passed to
            // write() as a percentage.
            p.add(slider(40, 100, doc.jpgQuality, v -> v + "%", v -> doc.jpgQuality = v, true));
        }
        label(p, "Size");
        p.add(segmented(new String[]{"50%", "100%", "150%", "200%"},
            new String[]{"0.5", "1.0", "1.5", "2.0"},
            String.valueOf(doc.scale), v -> edit(() -> doc.scale = Double.parseDouble(v))));

        // The output size is the beautified frame times the scale. Example: a 1200×800 result at
        // 1.5 gives "1800 × 1200 px".
        BufferedImage out = ImageRender.beautify(ImageRender.cropped(composite, doc), doc.style);
        p.add(Box.createVerticalStrut(6));
        p.add(left(Ui.caption("Output: " + Math.round(out.getWidth() * doc.scale) + " \u00d7 "
            + Math.round(out.getHeight() * doc.scale) + " px")));

        p.add(Box.createVerticalStrut(16));
        JButton copyBtn = Ui.secondary("Copy");
        copyBtn.addActionListener(e -> copyImage());
        JButton saveBtn = Ui.secondary("Save…");
        saveBtn.addActionListener(e -> saveAs());
        p.add(row(copyBtn, saveBtn));
        // The Windows Share window (nearby sharing, Mail, Teams, other apps), where supported.
        if (NativeShare.isSupported()) {
            JButton shareBtn = Ui.secondary("Share\u2026");
            shareBtn.setToolTipText("Windows' Share: nearby sharing, Mail, Teams and your other apps");
            shareBtn.addActionListener(e -> shareNative());
            p.add(Box.createVerticalStrut(8));
            p.add(row(shareBtn));
        }
        if (SignInManager.hasPermission("uploadScreenshot")) {
            JButton uploadBtn = Ui.primary("Upload & share");
            uploadBtn.addActionListener(e -> uploadImage());
            p.add(Box.createVerticalStrut(8));
            p.add(row(uploadBtn));
        }
    }

    /** The inspector tracks the scroll viewport's width (no horizontal scrolling), scrolling only vertically. */
    private static final class WidthTracking extends JPanel implements Scrollable {

        /**
         * A BorderLayout holds one column at the top (NORTH), so short sections do not stretch to
         * the viewport height.
         */
        WidthTracking() {
            super(new BorderLayout());
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 18;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page scroll moves the visible height less 40 px, so part of the previous view
            // stays on screen.
            return visibleRect.height - 40;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

}
