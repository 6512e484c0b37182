/*
 * Shows the colours read from a captured screen area in a window with three tabs: main colour
 * groups, the full palette with a code search, and detected gradients. The constructor builds the
 * interface with the tabs and the bulk-copy button disabled, then starts a background analysis;
 * when it finishes, fill stores the result and populates every tab. The lists hold integer indices
 * rather than colours, and colourOf and the renderers resolve them against the shared result and
 * main fields. Changing the group count re-runs only the grouping on the stored colours and
 * counts, without reading the image again. Clicks copy a code in the current format, right-clicks
 * offer alternatives, and the footer button builds a copy menu for the selected tab.
 */
package com.bellaza.atcapture.main.colors;

import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.views.ui.Ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** The result window: swatches you can copy, a gradient list, and every gradient as copy-ready CSS. */
public final class PaletteDialog extends JFrame {

    /** The group sizes the dropdown offers. */
    private static final int[] COUNTS = {4, 6, 8, 10, 12, 16, 24, 32};

    /** Remembers how many colours the user asked for. */
    private static final String COUNT_PREF = "_at_palette_count";


    // MARK: - Data

    private final BufferedImage area;
    /**
     * Null until the first analysis completes; regroup, filter and the swatch renderer all check
     * it before reading colours or counts.
     */
    private PaletteExtractor.Result result;


    // MARK: - Interface

    private final JLabel summary = Ui.caption("Finding the colours…");
    /**
     * The tab order fixed in the constructor (main, all, gradients) is relied on by the setTitleAt
     * calls and by copyAllMenu, which address tabs by index 0, 1 and 2.
     */
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * The items are upper-case names so that header can select the saved format with
     * ColorMath.Format.name().
     */
    private final JComboBox<String> format = new JComboBox<>(new String[]{"HEX", "RGB", "HSL", "CMYK"});
    private final JComboBox<String> count = new JComboBox<>();
    private final JButton copyAll = Ui.secondary("Copy all ▾");

    /**
     * Holds positions in the main list, not colours, so a regroup only needs a new model of
     * 0..size-1.
     */
    private final JList<Integer> mainList = new JList<>();
    /**
     * Holds positions in result.allColours(), so filtering swaps in a new index model without
     * copying colour values.
     */
    private final JList<Integer> allList = new JList<>();
    private final JList<PaletteExtractor.Gradient> gradientList = new JList<>();
    private final JTextField search = new JTextField();

    /** The groups behind the Main colours tab. */
    private List<PaletteExtractor.Swatch> main = List.of();

    /** The filtered palette indices shown in the All colours tab. */
    private int[] shown = new int[0];


    // MARK: - Lifecycle

    /** Analyses {@code area} and shows the palette. */
    public static PaletteDialog open(BufferedImage area) {
        // The constructor has already started the background analysis, so this returns while the
        // tabs are still disabled.
        PaletteDialog dialog = new PaletteDialog(area);
        dialog.setVisible(true);
        dialog.toFront();
        return dialog;
    }

    private PaletteDialog(BufferedImage area) {
        super("Colour palette — ATCapture");
        this.area = area;

        // Disposing rather than hiding means each palette is a throwaway window; "Pick another
        // area" relies on this too.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        if (Basic.BRAND_LOGO != null) setIconImage(Basic.BRAND_LOGO);

        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(Ui.pad(16, 18, 14, 18));
        content.add(header(), BorderLayout.NORTH);
        content.add(tabs, BorderLayout.CENTER);
        content.add(footer(), BorderLayout.SOUTH);
        setContentPane(content);

        mainList.setCellRenderer(new SwatchRenderer(true));
        allList.setCellRenderer(new SwatchRenderer(false));
        allList.setFixedCellHeight(44);
        // A prototype lets the list size its rows from one rendered cell instead of measuring
        // every palette entry; with no result yet the renderer returns itself unchanged.
        allList.setPrototypeCellValue(0);
        mainList.setFixedCellHeight(52);
        gradientList.setCellRenderer(new GradientRenderer());
        gradientList.setFixedCellHeight(64);

        for (JList<?> list : List.of(mainList, allList, gradientList)) {
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // One listener factory serves all three lists; it tells them apart by identity inside
            // the handler.
            list.addMouseListener(clicks(list));
        }

        JPanel allPanel = new JPanel(new BorderLayout(0, 8));
        allPanel.setOpaque(false);
        search.putClientProperty("JTextField.placeholderText", "Search a code — e.g. F8F6 or 255,");
        search.putClientProperty("JTextField.showClearButton", true);
        // Every edit to the search text re-filters immediately; filter returns early while no
        // result exists, so typing during analysis is harmless.
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { filter(); }
            public void removeUpdate(DocumentEvent e) { filter(); }
            public void changedUpdate(DocumentEvent e) { filter(); }
        });
        allPanel.add(search, BorderLayout.NORTH);
        allPanel.add(new JScrollPane(allList), BorderLayout.CENTER);

        tabs.addTab("Main colours", new JScrollPane(mainList));
        tabs.addTab("All colours", allPanel);
        tabs.addTab("Gradients", new JScrollPane(gradientList));
        // Disabled tabs stop switching to lists that have no model yet; fill enables them.
        tabs.setEnabled(false);       // until the analysis finishes

        setSize(620, 720);
        setMinimumSize(new Dimension(520, 520));
        setLocationRelativeTo(null);

        // Called last so that every component the worker's done callback touches already exists.
        analyse();
    }

    /** A thumbnail of the captured area, the summary, and the format choice. */
    private JComponent header() {
        JPanel head = new JPanel(new BorderLayout(14, 0));
        head.setOpaque(false);

        // The thumbnail is built once from the captured image; the tooltip reports the full-size
        // dimensions, not the thumbnail's.
        JLabel thumb = new JLabel(new ImageIcon(thumbnail(area, 180, 110)));
        thumb.setBorder(BorderFactory.createLineBorder(Theme.line()));
        thumb.setToolTipText("The captured area (" + area.getWidth() + " × " + area.getHeight() + " px)");
        head.add(thumb, BorderLayout.WEST);

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JLabel title = Ui.title("Colour palette");
        title.setAlignmentX(LEFT_ALIGNMENT);
        summary.setAlignmentX(LEFT_ALIGNMENT);
        text.add(title);
        text.add(Box.createVerticalStrut(4));
        text.add(summary);
        text.add(Box.createVerticalStrut(10));

        JPanel formatRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        formatRow.setOpaque(false);
        formatRow.setAlignmentX(LEFT_ALIGNMENT);
        formatRow.add(new JLabel("Copy as"));
        // Selecting the stored format before the listener is attached means the initial selection
        // neither rewrites the preference nor triggers a repaint.
        format.setSelectedItem(ColorTools.format().name());
        // Stores the choice and repaints both swatch lists, whose renderers ask
        // ColorTools.format() for every row they draw; the gradient list shows CSS only, so it is
        // left alone.
        format.addActionListener(e -> {
            Pref.prefs.put("_at_color_format", String.valueOf(format.getSelectedItem()));
            mainList.repaint();
            allList.repaint();
        });
        formatRow.add(format);

        formatRow.add(Box.createHorizontalStrut(8));
        formatRow.add(new JLabel("Main colours"));
        // The stored count is applied before the action listener exists, so restoring it does not
        // start a regroup; the index check falls back to "10" when nothing ended up selected.
        int saved = Pref.prefs.getInt(COUNT_PREF, 10);
        for (int n : COUNTS) count.addItem(String.valueOf(n));
        count.setSelectedItem(String.valueOf(saved));
        if (count.getSelectedIndex() < 0) count.setSelectedItem("10");
        count.setToolTipText("How many main colours to group the picture into");
        // Saves the new count and re-groups; regroup returns without work if the first analysis
        // has not finished.
        count.addActionListener(e -> {
            Pref.prefs.putInt(COUNT_PREF, wanted());
            regroup();
        });
        formatRow.add(count);
        text.add(formatRow);
        head.add(text, BorderLayout.CENTER);
        return head;
    }

    private JComponent footer() {
        JPanel foot = new JPanel(new BorderLayout(0, 8));
        foot.setOpaque(false);

        foot.add(Ui.caption("Click a colour to copy it · right-click for other formats"), BorderLayout.NORTH);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        JButton another = Ui.secondary("Pick another area");
        // This window is disposed before a new pick starts, so only one palette window from this
        // path stays open.
        another.addActionListener(e -> {
            dispose();
            ColorTools.openPalette();
        });
        // Disabled until fill, because copyAllMenu reads result without a null check.
        copyAll.setEnabled(false);
        // The menu is rebuilt on every press, so it reflects the tab, the filter and the format at
        // that moment; it opens just below the button.
        copyAll.addActionListener(e -> copyAllMenu().show(copyAll, 0, copyAll.getHeight()));
        buttons.add(another);
        buttons.add(copyAll);
        foot.add(buttons, BorderLayout.SOUTH);
        return foot;
    }

    /** The group count the dropdown asks for. */
    private int wanted() {
        // Any failure, including a null selection that becomes the text "null", yields the default
        // of 10 groups.
        try {
            return Integer.parseInt(String.valueOf(count.getSelectedItem()));
        } catch (Exception ignored) {
            return 10;
        }
    }


    // MARK: - Work

    /** Runs the analysis off the UI thread. */
    private void analyse() {
        // Read on the event thread before the worker starts, because Swing components must not be
        // queried from the background thread.
        int k = wanted();
        new SwingWorker<PaletteExtractor.Result, Void>() {
            protected PaletteExtractor.Result doInBackground() {
                return PaletteExtractor.analyze(area, k);
            }

            // Runs on the event thread; get() rethrows any failure from the analysis, in which
            // case the summary shows the error text and the tabs and copy button stay disabled.
            protected void done() {
                try {
                    fill(get());
                } catch (Exception e) {
                    SweetAlert.log(e);
                    summary.setText("The colours couldn’t be read from this area.");
                }
            }
        }.execute();
    }

    /** Re-groups the already-read colours into a new number of groups. */
    private void regroup() {
        // Without a completed analysis there are no colours or counts to regroup.
        if (result == null) return;
        int k = wanted();
        // Computed as long so large captures cannot overflow: 50,000 × 50,000 is 2.5 billion,
        // beyond the int range.
        long total = (long) result.width() * result.height();
        new SwingWorker<List<PaletteExtractor.Swatch>, Void>() {
            protected List<PaletteExtractor.Swatch> doInBackground() {
                return PaletteExtractor.mainColours(
                        result.allColours(), result.allCounts(), total, k);
            }

            // A failed regroup is swallowed, leaving the previous main groups on screen.
            protected void done() {
                try {
                    main = get();
                    fillMain();
                } catch (Exception ignored) {
                }
            }
        }.execute();
    }

    /** Puts the analysis into the tabs. */
    private void fill(PaletteExtractor.Result result) {
        this.result = result;
        this.main = result.main();

        // For example 12345 colours, 1 gradient and an 800 × 600 capture give "12,345 distinct
        // colours · 1 gradient · 800 × 600 px"; Locale.ROOT keeps the comma grouping independent
        // of the user's locale.
        summary.setText(String.format(Locale.ROOT, "%,d distinct colours · %d gradient%s · %d × %d px",
                result.distinct(), result.gradients().size(),
                result.gradients().size() == 1 ? "" : "s", result.width(), result.height()));

        fillMain();
        // Builds the All colours model for the first time; the search may already hold text typed
        // during the analysis, which is applied here.
        filter();

        DefaultListModel<PaletteExtractor.Gradient> model = new DefaultListModel<>();
        result.gradients().forEach(model::addElement);
        gradientList.setModel(model);
        // The count is appended to the third tab title, e.g. "Gradients (3)".
        tabs.setTitleAt(2, "Gradients (" + result.gradients().size() + ")");

        tabs.setEnabled(true);
        copyAll.setEnabled(true);
    }

    /** Fills the Main colours tab from {@link #main}. */
    private void fillMain() {
        // A fresh model of indices 0..size-1; the renderer reads each row's swatch from main, so
        // main must be replaced before this runs.
        DefaultListModel<Integer> model = new DefaultListModel<>();
        for (int i = 0; i < main.size(); i++) model.addElement(i);
        mainList.setModel(model);
        tabs.setTitleAt(0, "Main colours (" + main.size() + ")");
    }

    /** Filters All colours by the typed code. */
    private void filter() {
        if (result == null) return;

        // Normalises the query so " #f8 f6 " becomes "F8F6"; spaces are removed from the query
        // only, so RGB text is matched in its compact "r,g,b" form.
        String query = search.getText().trim().toUpperCase(Locale.ROOT)
                .replace("#", "").replace(" ", "");
        int[] all = result.allColours();

        if (query.isEmpty()) {
            shown = new int[all.length];
            for (int i = 0; i < all.length; i++) shown[i] = i;
        } else {
            // Sized for the worst case of every colour matching, then trimmed to the n hits by
            // copyOf.
            int[] hits = new int[all.length];
            int n = 0;
            for (int i = 0; i < all.length; i++) {
                int colour = all[i];
                // A colour matches on its hex code or on its RGB text: "255," matches any colour
                // whose "r,g,b" text contains it, such as 255,248,246 or 10,255,3.
                boolean hit = ColorMath.hex(colour).contains(query)
                        || (ColorMath.r(colour) + "," + ColorMath.g(colour) + "," + ColorMath.b(colour)).contains(query);
                if (hit) hits[n++] = i;
            }
            shown = Arrays.copyOf(hits, n);
        }

        // The model captures this array rather than the field, so later filters build a new model
        // instead of changing the one already installed.
        final int[] indices = shown;
        allList.setModel(new AbstractListModel<>() {
            public int getSize() {
                return indices.length;
            }

            public Integer getElementAt(int i) {
                return indices[i];
            }
        });
        tabs.setTitleAt(1, String.format(Locale.ROOT, "All colours (%,d)",
                query.isEmpty() ? all.length : indices.length));
    }

    /** The colour behind one row. */
    private int colourOf(JList<?> list, int row) {
        // The row's element is an index; for the main list it selects a swatch in main, for any
        // other list a position in result.allColours().
        int index = (Integer) list.getModel().getElementAt(row);
        return list == mainList
                ? main.get(index).rgb()
                : result.allColours()[index];
    }

    /** Click copies; right-click offers the formats. */
    private MouseAdapter clicks(JList<?> l) {
        return new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                // locationToIndex returns the nearest row even for clicks below the last one, so
                // the cell-bounds check ignores clicks on empty space.
                int row = l.locationToIndex(e.getPoint());
                if (row < 0 || !l.getCellBounds(row, row).contains(e.getPoint())) return;
                // Selecting on release gives visual feedback for the row being copied, for both
                // left and right clicks.
                l.setSelectedIndex(row);

                if (l == gradientList) {
                    PaletteExtractor.Gradient g = gradientList.getModel().getElementAt(row);
                    if (SwingUtilities.isRightMouseButton(e)) {
                        JPopupMenu menu = new JPopupMenu();
                        menu.add(item("Copy CSS", g.css()));
                        StringBuilder stops = new StringBuilder();
                        // Joins the stop codes with ", ", adding no separator before the first
                        // one.
                        for (int c : g.stops()) stops.append(stops.length() == 0 ? "" : ", ").append(ColorMath.hex(c));
                        // The menu label shows the joined codes so the user sees what will be
                        // copied.
                        menu.add(item("Copy the colours (" + stops + ")", stops.toString()));
                        menu.show(l, e.getX(), e.getY());
                    } else {
                        copied(g.css());
                    }
                    return;
                }

                int colour = colourOf(l, row);
                if (SwingUtilities.isRightMouseButton(e)) {
                    JPopupMenu menu = new JPopupMenu();
                    // One entry per ColorMath.Format constant, each labelled with the formatted
                    // value it copies.
                    for (ColorMath.Format f : ColorMath.Format.values()) {
                        menu.add(item("Copy " + ColorMath.format(colour, f), ColorMath.format(colour, f)));
                    }
                    menu.show(l, e.getX(), e.getY());
                } else {
                    // A plain click copies in the current "Copy as" choice.
                    copied(ColorMath.format(colour, ColorTools.format()));
                }
            }
        };
    }

    /**
     * Builds a menu entry that copies the given value and confirms it.
     */
    private JMenuItem item(String label, String value) {
        JMenuItem item = new JMenuItem(label);
        item.addActionListener(e -> copied(value));
        return item;
    }

    /** Copies and confirms briefly. */
    private void copied(String value) {
        ColorTools.copy(value);
        // Long values are cut for the toast only; the clipboard gets the full text. A 61-character
        // value shows its first 57 characters plus "…", while 60 or fewer are shown whole.
        SweetAlert.show("Copied "
                + (value.length() > 60 ? value.substring(0, 57) + "…" : value), SweetAlert.DONE);
    }

    /** Everything in the current tab, as one block. */
    private JPopupMenu copyAllMenu() {
        JPopupMenu menu = new JPopupMenu();
        int tab = tabs.getSelectedIndex();

        // Tab 2 is Gradients; its menu offers the CSS lines joined by newlines, or a :root block
        // with --gradient-1, --gradient-2 and so on.
        if (tab == 2) {
            StringBuilder css = new StringBuilder();
            for (PaletteExtractor.Gradient g : result.gradients()) css.append(g.css()).append('\n');
            menu.add(item("Copy every gradient as CSS", css.toString().trim()));

            StringBuilder vars = new StringBuilder(":root {\n");
            for (int i = 0; i < result.gradients().size(); i++) {
                vars.append("  --gradient-").append(i + 1).append(": ")
                        .append(result.gradients().get(i).css()).append(";\n");
            }
            menu.add(item("Copy as CSS variables", vars.append('}').toString()));
            return menu;
        }

        // The picture's colours: the main set or the whole palette.
        List<Integer> colours = new ArrayList<>();
        List<Double> shares = new ArrayList<>();
        // Used to turn raw pixel counts of All-colours entries into fractions of the whole
        // capture; long avoids width × height overflow.
        long total = (long) result.width() * result.height();
        if (tab == 0) {
            for (PaletteExtractor.Swatch s : main) {
                colours.add(s.rgb());
                shares.add(s.share());
            }
        } else {
            // Iterates the filtered indices, so with a search active only the matching colours are
            // exported.
            for (int i : shown) {
                colours.add(result.allColours()[i]);
                shares.add((double) result.allCounts()[i] / total);
            }
        }
        ColorMath.Format format = ColorTools.format();
        // The label names the set, e.g. "1,204 colours" for a filtered All colours tab.
        String which = tab == 0 ? "the main colours" : String.format(Locale.ROOT, "%,d colours", colours.size());

        // Each code per line.
        StringBuilder plain = new StringBuilder();

        // CSS variables.
        StringBuilder css = new StringBuilder(":root {\n");

        // A Tailwind colours block.
        StringBuilder tailwind = new StringBuilder("colors: {\n");

        // JSON with the share.
        StringBuilder json = new StringBuilder("[\n");

        // One pass fills all four formats so their numbering stays aligned: the third colour is
        // --color-3 in CSS and 'color-3' in Tailwind.
        for (int i = 0; i < colours.size(); i++) {
            int c = colours.get(i);
            plain.append(ColorMath.format(c, format)).append('\n');
            css.append("  --color-").append(i + 1).append(": ").append(ColorMath.hex(c)).append(";\n");
            tailwind.append("  'color-").append(i + 1).append("': '").append(ColorMath.hex(c)).append("',\n");
            // share is a fraction written as a percentage with four decimals, so 0.25 appears as
            // 25.0000; the last object omits the trailing comma to keep the JSON valid.
            json.append(String.format(Locale.ROOT,
                    "  {\"hex\": \"%s\", \"rgb\": \"%s\", \"hsl\": \"%s\", \"share\": %.4f}%s\n",
                    ColorMath.hex(c), ColorMath.rgb(c), ColorMath.hsl(c),
                    shares.get(i) * 100.0, i == colours.size() - 1 ? "" : ","));
        }

        // trim drops the final newline so the pasted block ends on the last code.
        menu.add(item("Copy " + which + " (" + format.label + ", one per line)",
                plain.toString().trim()));
        menu.add(item("Copy as CSS variables", css.append('}').toString()));
        menu.add(item("Copy as a Tailwind config", tailwind.append('}').toString()));
        menu.add(item("Copy as JSON", json.append(']').toString()));
        return menu;
    }

    /** A small thumbnail of the captured area. */
    private static BufferedImage thumbnail(BufferedImage source, int maxW, int maxH) {
        // Scales down only, never up: a 1800 × 550 source with a 180 × 110 box gives min(1, 0.1,
        // 0.2) = 0.1 and a 180 × 55 thumbnail, while a 100 × 50 source stays at scale 1.
        double scale = Math.min(1, Math.min(maxW / (double) source.getWidth(), maxH / (double) source.getHeight()));
        // Clamps to at least one pixel, since very thin areas such as 2000 × 1 would otherwise
        // round to a zero height that BufferedImage rejects.
        int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
        // An RGB image with no alpha channel; bilinear interpolation smooths the downscale.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        return out;
    }


    // MARK: - Renderers

    /** A swatch, its code and its share. */
    private final class SwatchRenderer extends JPanel implements ListCellRenderer<Integer> {
        /**
         * Chooses between the main-group layout (larger chip, share from the swatch) and the
         * palette layout (share computed from counts).
         */
        private final boolean isMain;
        /**
         * Set by getListCellRendererComponent just before the list paints this stamp; the chip's
         * paintComponent reads it, so one panel serves every row.
         */
        private int colour;
        private final JLabel code = new JLabel();
        private final JLabel detail = new JLabel();
        private final JLabel share = new JLabel();

        SwatchRenderer(boolean isMain) {
            super(new BorderLayout(12, 0));
            this.isMain = isMain;
            setBorder(Ui.pad(6, 10, 6, 12));

            JPanel chip = new JPanel() {
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(new Color(colour));
                    // Width and height minus one keep the outline stroke inside the chip's bounds;
                    // 8 is the corner arc.
                    g2.fill(new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 8, 8));
                    g2.setColor(Theme.lineStrong());
                    g2.draw(new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 8, 8));
                    g2.dispose();
                }
            };
            chip.setOpaque(false);
            chip.setPreferredSize(new Dimension(isMain ? 40 : 30, isMain ? 40 : 30));
            add(chip, BorderLayout.WEST);

            JPanel mid = new JPanel(new GridLayout(2, 1));
            mid.setOpaque(false);
            code.setFont(Theme.font(13.5f, Font.BOLD));
            detail.setFont(Theme.font(11.5f));
            detail.setForeground(Theme.placeholder());
            mid.add(code);
            mid.add(detail);
            add(mid, BorderLayout.CENTER);

            share.setFont(Theme.font(12f));
            share.setForeground(Theme.placeholder());
            add(share, BorderLayout.EAST);
        }

        public Component getListCellRendererComponent(JList<? extends Integer> list, Integer value,
                                                      int index, boolean selected, boolean focus) {
            // Before the analysis lands, for example while the prototype cell is measured, the
            // panel is returned without data.
            if (result == null || value == null) return this;
            double fraction;
            if (isMain) {
                PaletteExtractor.Swatch swatch = main.get(value);
                colour = swatch.rgb();
                fraction = swatch.share();
            } else {
                colour = result.allColours()[value];
                // The row's share of every pixel in the capture, computed in double so the product
                // cannot overflow.
                fraction = (double) result.allCounts()[value]
                        / ((double) result.width() * result.height());
            }

            code.setText(ColorMath.format(colour, ColorTools.format()));
            code.setForeground(selected ? list.getSelectionForeground() : Theme.fg());
            // The detail line avoids repeating the main code: it shows RGB when the main code is
            // hex, and hex otherwise.
            detail.setText(ColorMath.name(colour) + "  ·  "
                    + (ColorTools.format() == ColorMath.Format.HEX ? ColorMath.rgb(colour) : ColorMath.hex(colour)));

            long pixels = isMain ? main.get(value).pixels() : result.allCounts()[value];
            // Shares below 0.1% would print as 0.0%, so the pixel count is shown instead: 12
            // pixels of a 1,000,000-pixel capture show "12 px", while 5,000 show "0.5%".
            share.setText(fraction >= 0.001
                    ? String.format(Locale.ROOT, "%.1f%%", fraction * 100)
                    : String.format(Locale.ROOT, "%,d px", pixels));

            // Opaque with the list's colours so a selected row is highlighted, since the panel is
            // reused for every row.
            setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            setOpaque(true);
            setToolTipText("Click to copy " + ColorMath.format(colour, ColorTools.format()));
            return this;
        }
    }

    /** A gradient: its stops laid out along the measured direction. */
    private static final class GradientRenderer extends JPanel implements ListCellRenderer<PaletteExtractor.Gradient> {
        /**
         * The gradient of the row being painted, set by getListCellRendererComponent and read by
         * the bar's paintComponent.
         */
        private PaletteExtractor.Gradient g;
        private final JLabel css = new JLabel();

        GradientRenderer() {
            super(new BorderLayout(12, 0));
            setBorder(Ui.pad(8, 10, 8, 12));

            JPanel bar = new JPanel() {
                protected void paintComponent(Graphics graphics) {
                    if (g == null) return;
                    Graphics2D g2 = (Graphics2D) graphics.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    int[] stops = g.stops();
                    float[] fractions = new float[stops.length];
                    Color[] colours = new Color[stops.length];
                    for (int i = 0; i < stops.length; i++) {
                        // Stops are spread evenly along the bar: three stops fall at 0, 0.5 and 1.
                        fractions[i] = i / (float) (stops.length - 1);
                        colours[i] = new Color(stops[i]);
                    }
                    // A direction containing "bottom" paints from top to bottom; any other
                    // direction paints left to right across the bar's width.
                    boolean vertical = g.direction().contains("bottom");
                    LinearGradientPaint paint = new LinearGradientPaint(
                            0, 0, vertical ? 0 : getWidth(), vertical ? getHeight() : 0,
                            fractions, colours);
                    g2.setPaint(paint);
                    g2.fill(new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 8, 8));
                    g2.setColor(Theme.lineStrong());
                    g2.draw(new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 8, 8));
                    g2.dispose();
                }
            };
            bar.setOpaque(false);
            bar.setPreferredSize(new Dimension(120, 46));
            add(bar, BorderLayout.WEST);

            css.setFont(Theme.font(12f));
            add(css, BorderLayout.CENTER);
        }

        public Component getListCellRendererComponent(JList<? extends PaletteExtractor.Gradient> list,
                                                      PaletteExtractor.Gradient gradient, int index,
                                                      boolean selected, boolean focus) {
            this.g = gradient;
            // An HTML label shows the CSS on the first line and, in grey, the direction and the
            // gradient's length in pixels beneath it.
            css.setText("<html>" + gradient.css() + "<br><span style='color:gray'>"
                    + (gradient.direction().contains("bottom") ? "Top to bottom" : "Left to right")
                    + " · " + gradient.length() + " px</span></html>");
            css.setForeground(selected ? list.getSelectionForeground() : Theme.fg());
            setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            // Opaque so the selection background fills the whole reused row.
            setOpaque(true);
            setToolTipText("Click to copy the CSS");
            return this;
        }
    }
}
