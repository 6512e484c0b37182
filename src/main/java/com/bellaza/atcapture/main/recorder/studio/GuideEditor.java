/*
 * Shows a modeless dialog where guide steps (a picture file, a time, text and a click point stored
 * as 0..1 fractions) are laid out as cards. The cards can be edited, reordered, removed and, when
 * a frame source is given, added from a recording. Each change to the list ends in rebuild, which
 * recreates every card from the steps list and resets the footer buttons. The editor keeps its own
 * list, but the Step objects are shared with the caller and edited in place. Saving writes an HTML
 * page plus a pictures folder on a worker thread. Uploading gathers choices in a chooser dialog,
 * posts the steps, and then sets uploaded, which locks editing.
 */
package com.bellaza.atcapture.main.recorder.studio;

import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.main.dialogs.uploader.LinkChoicePanel;
import com.bellaza.atcapture.main.dialogs.uploader.SendToPanel;
import com.bellaza.atcapture.main.dialogs.uploader.TagsPanel;
import com.bellaza.atcapture.main.dialogs.uploader.UploadTypeChooserDialog;
import com.bellaza.atcapture.main.recorder.converter.Ffmpeg;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.dao.Resp;
import com.bellaza.atcapture.views.ui.Ui;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The guide editor: the ordered steps with their pictures, editable text, a click marker the user
 * can place, and the actions to save it on this PC or upload it.
 *
 * <p>Editing and saving work on local files; only uploading goes to the server.</p>
 */
public final class GuideEditor extends JDialog {

    /**
     * Reaches the open recording for the "Add step" action: it tells where the playhead is and
     * gives the frame at a moment. The frame call blocks, so it runs off the EDT.
     */
    public interface Frames {
        /**
         * Time of the editor's playhead, in the same units as Step.at; send uploads that value as
         * at_seconds, and it is used to sort a new step among the others.
         */
        double playhead();
        /**
         * Returns an image file for the moment given; thumb later reads it with ImageIO and
         * writeWebPage copies it into the pictures folder.
         */
        File frame(double at) throws Exception;
    }

    /**
     * Reordering, removing and adding act only on this list, and the index each card captures is a
     * position in it.
     */
    private final List<GuideMaker.Step> steps;       // the editor's own copy of the steps
    private final String sourceCode;
    /**
     * When null, rebuild never shows the add-step row.
     */
    private final Frames frames;

    private final JTextField title = new JTextField();
    private final JPanel list = new JPanel();
    private final JLabel status = new JLabel(" ");
    private final JButton upload = Ui.primary("Upload…");
    private final JButton preview = Ui.secondary("Preview");
    private final JButton saveLocal = Ui.secondary("Save as web page…");
    /**
     * Footer button row; after a successful upload its buttons are replaced with link actions.
     */
    private final JPanel done = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));

    /** Set once the guide is uploaded; editing is locked from then on. */
    private boolean uploaded;

    /** No frame source: the guide opens without the "add step" row. */
    public GuideEditor(Window owner, String guideTitle, List<GuideMaker.Step> steps, String sourceCode) {
        // Same as the full constructor with no frame source.
        this(owner, guideTitle, steps, sourceCode, null);
    }

    public GuideEditor(Window owner, String guideTitle, List<GuideMaker.Step> steps,
            String sourceCode, Frames frames) {
        // Modeless, so the owner window stays usable (for example to move the playhead) while the
        // guide is open.
        super(owner, "Step-by-step guide", Dialog.ModalityType.MODELESS);
        // A new list: moves and removals here do not change the caller's list, though both lists
        // hold the same Step objects.
        this.steps = new ArrayList<>(steps);
        this.sourceCode = sourceCode;
        this.frames = frames;

        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setBorder(BorderFactory.createEmptyBorder(16, 18, 14, 18));

        JPanel top = new JPanel(new BorderLayout(0, 6));
        JLabel l = new JLabel("Title");
        l.setFont(Theme.font(12, Font.BOLD));
        title.setText(guideTitle);
        title.setFont(Theme.font(15, Font.BOLD));
        top.add(l, BorderLayout.NORTH);
        top.add(title, BorderLayout.CENTER);
        JLabel hint = new JLabel("<html>Saved on this PC until you upload it. Check each sentence — say what to do in a few words. Click a picture to move its mark; right-click to remove the mark.</html>");
        hint.setFont(Theme.font(12));
        hint.setForeground(Theme.fg2());
        top.add(hint, BorderLayout.SOUTH);
        root.add(top, BorderLayout.NORTH);

        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        // Horizontal scrolling is off, so cards take the viewport width and the text areas wrap
        // instead of widening.
        JScrollPane scroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // One wheel or arrow step scrolls 24 pixels instead of the default, which is much slower.
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        scroll.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Theme.line()));
        root.add(scroll, BorderLayout.CENTER);

        JPanel foot = new JPanel(new BorderLayout(12, 0));
        status.setFont(Theme.font(12.5f));
        status.setForeground(Theme.fg2());
        foot.add(status, BorderLayout.CENTER);
        JButton close = Ui.secondary("Close");
        close.addActionListener(e -> dispose());
        preview.setToolTipText("See the guide as its readers will");
        // The preview gets the live steps list, so it shows the current order and the text typed
        // so far.
        preview.addActionListener(e ->
                new GuidePreview(this, title.getText().trim(), this.steps).setVisible(true));
        saveLocal.setToolTipText("A copy on this PC: one web page with its pictures, to open in any browser");
        saveLocal.addActionListener(e -> saveAsWebPage());
        upload.setToolTipText("Choose the group, tags, who can open it and where else to send it — then it gets its link");
        upload.addActionListener(e -> upload());
        done.setOpaque(false);
        done.add(close);
        done.add(saveLocal);
        done.add(preview);
        done.add(upload);
        foot.add(done, BorderLayout.EAST);
        root.add(foot, BorderLayout.SOUTH);

        setContentPane(root);
        // Builds the cards and sets the button states before the window is sized, so the first
        // layout already has content.
        rebuild();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Escape closes the dialog from anywhere in it, the same as the Close button.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Caps the size at 860 by 840 while leaving 40 pixels of each work-area dimension free; a
        // 1366 by 728 work area gives 860 by 688.
        Rectangle workArea = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        setSize(Math.min(860, workArea.width - 40), Math.min(840, workArea.height - 40));
        setLocationRelativeTo(owner);
    }

    /** Rebuilds the column of step cards from the steps. */
    private void rebuild() {
        // Drops all old cards, because their captured indices are stale after any change to the
        // list.
        list.removeAll();
        for (int i = 0; i < steps.size(); i++) {
            list.add(card(i));
        }
        // The add row appears only when a frame source exists and the guide is not yet uploaded.
        if (frames != null && !uploaded) {
            list.add(addRow());
        }
        // Glue takes the spare height, so a short list stays at the top instead of spreading out.
        list.add(Box.createVerticalGlue());
        list.revalidate();
        list.repaint();

        // Preview and save need at least one step; upload also needs the guide not yet uploaded.
        boolean anything = !steps.isEmpty();
        upload.setEnabled(anything && !uploaded);
        preview.setEnabled(anything);
        saveLocal.setEnabled(anything);
    }

    /**
     * The row that adds a step while the recording is open: it takes the frame under the editor's
     * playhead and slots it into the list by its time, so a step can start as "the moment I mean"
     * and be moved from there. The frame is fetched off the EDT.
     */
    private JComponent addRow() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 12));
        JButton add = Ui.secondary("Add a step from the video");
        add.setToolTipText("Move the playhead in the editor to the moment you want, then add it here");
        JLabel caption = Ui.caption("Uses the frame the editor’s playhead is on. A guide can have up to 50 steps.");
        // Each rebuild recreates this button, so once the list reaches 50 steps it comes back
        // disabled.
        add.setEnabled(steps.size() < 50);
        add.addActionListener(e -> {
            // Disabled while the frame is fetched so a second click can't start another worker;
            // the rebuild in done makes a fresh button.
            add.setEnabled(false);
            status.setText("Adding a step…");
            // The playhead is read on the EDT before the worker starts, so the step's time is the
            // moment showing when the user clicked.
            final double at = frames.playhead();
            new SwingWorker<File, Void>() {
                @Override protected File doInBackground() throws Exception {
                    return frames.frame(at);
                }
                @Override protected void done() {
                    try {
                        GuideMaker.Step step = new GuideMaker.Step();
                        step.image = get();   // a frame taken locally: no mark, no words yet
                        step.at = at;
                        step.clickX = -1;
                        step.clickY = -1;
                        step.text = "";

                        // Finds the first step whose time is after the new one. Equal times go
                        // after existing steps: with times 2, 5, 5, 9 and a new step at 5,
                        // insertAt is 3.
                        int insertAt = 0;
                        while (insertAt < steps.size() && steps.get(insertAt).at <= at) {
                            insertAt++;
                        }
                        steps.add(insertAt, step);

                        status.setText("Step " + (insertAt + 1)
                                + " added — write what to do, and click the picture to mark the spot.");
                    } catch (Exception ex) {
                        // get wraps a worker failure in another exception; showing the cause's
                        // message gives the user the real reason.
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        status.setText("The step couldn’t be added: " + cause.getMessage());
                    }
                    // Runs on success and on failure, so the add button is always rebuilt and
                    // re-enabled.
                    rebuild();
                }
            }.execute();
        });
        row.add(add);
        row.add(caption);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        return row;
    }

    /**
     * Builds one step card: a clickable thumbnail on the left, and on the right the step number,
     * its text and the move and remove buttons, all bound to index i and to Step s.
     */
    private JComponent card(int i) {
        GuideMaker.Step s = steps.get(i);

        JPanel card = new JPanel(new BorderLayout(14, 0));
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.line()),
                BorderFactory.createEmptyBorder(14, 2, 14, 2)));

        // Thumbnails are 320 pixels wide; the mouse handler turns clicks into fractions of that
        // icon size.
        JLabel pic = new JLabel(new ImageIcon(thumb(s, 320)));
        pic.setVerticalAlignment(SwingConstants.TOP);
        pic.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        pic.setToolTipText("Click to mark the spot · right-click to remove the mark");
        pic.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Checked when the click happens, so cards built before the upload also stop
                // accepting marks once it finishes.
                if (uploaded) {
                    return;   // the guide is out: it can no longer be edited
                }
                Icon icon = pic.getIcon();
                // With the icon at the top, a label taller than it has empty space below; clicks
                // past the icon's width or height are ignored.
                if (icon == null || e.getX() > icon.getIconWidth() || e.getY() > icon.getIconHeight()) {
                    return;  // only the picture is a target, not the strip beside it
                }
                if (SwingUtilities.isRightMouseButton(e)) {
                    s.clickX = -1;
                    s.clickY = -1;
                } else {
                    // Turns the pixel into a 0..1 fraction of the icon and clamps it. Clicking
                    // (160, 90) on a 320 by 180 icon stores (0.5, 0.5).
                    s.clickX = Math.max(0, Math.min(1, e.getX() / (double) icon.getIconWidth()));
                    s.clickY = Math.max(0, Math.min(1, e.getY() / (double) icon.getIconHeight()));
                }
                // Redraws only this card's icon instead of calling rebuild, which keeps the scroll
                // position and the text focus.
                pic.setIcon(new ImageIcon(thumb(s, 320)));
            }
        });
        card.add(pic, BorderLayout.WEST);

        JPanel side = new JPanel(new BorderLayout(0, 8));
        // The time is shown only when it is above zero; a step at exactly 0 shows just its number.
        JLabel num = new JLabel("Step " + (i + 1)
                + (s.at > 0 ? "   ·   " + Ffmpeg.clock(s.at) : ""));
        num.setFont(Theme.font(12.5f, Font.BOLD));
        side.add(num, BorderLayout.NORTH);

        JTextArea text = new JTextArea(s.text, 4, 20);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(Theme.font(13.5f));
        text.setEditable(!uploaded);
        text.getAccessibleContext().setAccessibleName("What to do in step " + (i + 1));
        // Copies the full text into the shared Step on each change and does not rebuild, so typing
        // keeps focus and the caret.
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { s.text = text.getText(); }
            @Override public void removeUpdate(DocumentEvent e) { s.text = text.getText(); }
            @Override public void changedUpdate(DocumentEvent e) { s.text = text.getText(); }
        });
        side.add(new JScrollPane(text), BorderLayout.CENTER);

        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JButton up = Ui.ghost("Move up");
        JButton down = Ui.ghost("Move down");
        JButton remove = Ui.ghost("Remove");
        // Up is disabled on the first card and down on the last, so the index shifts below always
        // stay within the list.
        up.setEnabled(i > 0 && !uploaded);
        down.setEnabled(i < steps.size() - 1 && !uploaded);
        remove.setEnabled(!uploaded);
        // Remove-then-insert moves the step by one place: with i = 2, up removes index 2 and puts
        // it back at 1. Each action rebuilds, so the captured i always matches the card's current
        // position.
        up.addActionListener(e -> { steps.add(i - 1, steps.remove(i)); rebuild(); });
        down.addActionListener(e -> { steps.add(i + 1, steps.remove(i)); rebuild(); });
        remove.addActionListener(e -> { steps.remove(i); rebuild(); });
        tools.add(up);
        tools.add(down);
        tools.add(remove);
        side.add(tools, BorderLayout.SOUTH);

        card.add(side, BorderLayout.CENTER);
        card.setAlignmentX(LEFT_ALIGNMENT);
        // Capping the height at the preferred height stops BoxLayout from stretching cards to fill
        // the viewport.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, card.getPreferredSize().height));
        return card;
    }

    /** A copy of the frame scaled to the given width, with the click mark drawn on it. */
    static BufferedImage thumb(GuideMaker.Step s, int width) {
        try {
            // Reads the full image from disk on each call; thumbnails are not cached.
            BufferedImage full = ImageIO.read(s.image);
            // Keeps the aspect ratio by multiplying before dividing: 1920 by 1080 at width 320
            // gives 180. The result is at least 1 even for very wide images.
            int height = Math.max(1, full.getHeight() * width / full.getWidth());
            BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(full, 0, 0, width, height, null);

            if (marked(s)) {
                // Ring radius is width/46 but never below 11; at width 320 that gives 11, and at
                // 920 it gives 20.
                double r = Math.max(11.0, width / 46.0);
                // Turns the stored fractions back into pixels of this thumbnail, so the mark stays
                // in place at any width.
                double cx = s.clickX * width;
                double cy = s.clickY * height;
                Color c = Theme.accent();
                // A halo with alpha 56 of 255 and 1.5 times the ring's radius, drawn under the
                // solid ring.
                g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 56));
                g.fill(new Ellipse2D.Double(cx - r * 1.5, cy - r * 1.5, r * 3.0, r * 3.0));
                // Line width is r/4.5 but at least 2.5; for r = 11 that is 2.44, so 2.5 is used.
                g.setStroke(new BasicStroke((float) Math.max(2.5, r / 4.5)));
                g.setColor(c);
                g.draw(new Ellipse2D.Double(cx - r, cy - r, r * 2.0, r * 2.0));
            }
            g.dispose();
            return out;
        } catch (Exception e) {
            // Any failure, such as an unreadable file (ImageIO.read returns null when no reader
            // fits, which throws on getHeight), gives a blank 16:9 image; 320 wide gives 180 high.
            return new BufferedImage(width, width * 9 / 16, BufferedImage.TYPE_INT_RGB);
        }
    }

    /**
     * A negative coordinate means "no mark": both the right-click and a newly added step set -1.
     */
    static boolean marked(GuideMaker.Step s) {
        return s.clickX >= 0 && s.clickY >= 0;
    }

    /** @return the title, or {@code null} (with a message shown) when the guide can't be saved yet. */
    private String checked() {
        // The title is trimmed, so a title of only spaces counts as empty.
        String title = this.title.getText().trim();
        if (title.isEmpty()) {
            status.setText("Give the guide a title.");
            // Sends focus to the title field so the user can type the missing title at once.
            this.title.requestFocus();
            return null;
        }
        if (steps.isEmpty()) {
            status.setText("A guide needs at least one step.");
            return null;
        }
        return title;
    }

    // --- save on this PC -----------------------------------------------------------------------

    private void saveAsWebPage() {
        String title = checked();
        if (title == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save the guide as a web page");
        // Turns each run of characters Windows forbids in file names into a space; "Log in: step
        // 1/2" becomes "Log in  step 1 2". If nothing is left, the name "Guide" is used.
        String suggested = title.replaceAll("[\\\\/:*?\"<>|]+", " ").trim();
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(),
                (suggested.isEmpty() ? "Guide" : suggested) + ".html"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File html = chooser.getSelectedFile();
        // The check ignores case, so "guide.HTML" is kept as it is; other names get ".html" added.
        if (!html.getName().toLowerCase(Locale.ROOT).endsWith(".html")) {
            html = new File(html.getParentFile(), html.getName() + ".html");
        }
        final File target = html;
        // A snapshot of the order at the moment of saving; the worker is not affected if steps are
        // moved or removed while it runs.
        final List<GuideMaker.Step> copy = new ArrayList<>(steps);

        status.setText("Saving…");
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                writeWebPage(target, title, copy);
                return null;
            }
            @Override protected void done() {
                try {
                    get();
                    status.setText("Saved: " + target.getAbsolutePath());
                } catch (Exception e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    status.setText("It couldn’t be saved: " + cause.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Ampersand is replaced first so the entities added later are not escaped again. Null becomes
     * an empty string.
     */
    private static String esc(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Writes the guide as {@code name.html} plus a sibling {@code name pictures} folder — the two
     * together are a page that opens in any browser. The HTML references its pictures with relative
     * paths, so the pair moves as a unit; loose HTML would show nothing but broken images.
     */
    static void writeWebPage(File html, String title, List<GuideMaker.Step> steps) throws Exception {
        // Removes a trailing .html in any case, so "Guide.html" gets the folder "Guide pictures"
        // beside it.
        String base = html.getName().replaceAll("(?i)\\.html$", "");
        File folder = new File(html.getParentFile(), base + " pictures");
        // An existing folder is reused; pictures with the same names in it are overwritten below.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new Exception("The folder for the pictures couldn’t be made.");
        }

        StringBuilder page = new StringBuilder();
        page.append("<!doctype html>\n<html lang=\"en\"><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n")
                .append("<title>").append(esc(title)).append("</title>\n<style>")
                .append("body{font:16px/1.6 system-ui,Segoe UI,sans-serif;color:#14131a;background:#f5f4f9;margin:0}")
                .append("main{max-width:900px;margin:0 auto;padding:32px 20px 64px}")
                .append("h1{font-size:32px;line-height:1.2;margin:8px 0 4px}.meta{color:#706d80;font-size:13px}")
                .append("ol{list-style:none;padding:0;margin:36px 0 0}li{margin:0 0 44px;break-inside:avoid}")
                .append(".t{display:flex;gap:14px;align-items:flex-start}")
                .append(".n{flex:none;width:32px;height:32px;border-radius:50%;background:#653df5;color:#fff;")
                .append("font-weight:600;font-size:14px;display:grid;place-items:center}")
                .append(".t p{margin:3px 0 0;white-space:pre-line}")
                .append("figure{position:relative;margin:14px 0 0;border:1px solid #e7e5ef;border-radius:14px;")
                .append("overflow:hidden;background:#fff}figure img{display:block;width:100%}")
                .append(".c{position:absolute;width:40px;height:40px;margin:-20px 0 0 -20px;")
                .append("border:3px solid #653df5;border-radius:50%;box-shadow:0 0 0 6px rgba(101,61,245,.22)}")
                .append("footer{color:#706d80;font-size:12.5px;text-align:center;margin-top:40px}")
                .append("@media print{body{background:#fff}}")
                .append("</style></head><body><main>\n")
                .append("<p class=\"meta\">").append(steps.size())
                .append(steps.size() == 1 ? " step" : " steps").append("</p>\n")
                .append("<h1>").append(esc(title)).append("</h1>\n<ol>\n");

        for (int i = 0; i < steps.size(); i++) {
            GuideMaker.Step s = steps.get(i);
            // Zero-padded names such as step-001.png keep the pictures in step order when sorted
            // by name.
            String name = String.format(Locale.ROOT, "step-%03d.png", i + 1);
            Files.copy(s.image.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);

            // A step with no text, or only spaces, gets "Step n" as its caption and alt text.
            String caption = s.text == null || s.text.isBlank() ? "Step " + (i + 1) : s.text.trim();
            // URLEncoder writes spaces as "+", which a browser would read literally in a path, so
            // they become %20: "Guide pictures" turns into "Guide%20pictures/step-001.png".
            page.append("<li><div class=\"t\"><span class=\"n\">").append(i + 1).append("</span><p>")
                    .append(esc(caption)).append("</p></div>\n")
                    .append("<figure><img src=\"").append(esc(URLEncoder
                            .encode(folder.getName(), StandardCharsets.UTF_8)
                            .replace("+", "%20"))).append("/").append(name)
                    .append("\" alt=\"").append(esc(caption)).append("\">");
            if (marked(s)) {
                // The ring is placed by percentages of the figure, matching the 0..1 fractions;
                // Locale.ROOT forces a decimal point, so 0.5 always becomes left:50.00%.
                page.append("<span class=\"c\" style=\"left:")
                        .append(String.format(Locale.ROOT, "%.2f", s.clickX * 100))
                        .append("%;top:")
                        .append(String.format(Locale.ROOT, "%.2f", s.clickY * 100))
                        .append("%\"></span>");
            }
            page.append("</figure></li>\n");
        }

        page.append("</ol>\n<footer>Made with ATCapture</footer>\n</main></body></html>\n");
        // The page is written only after every picture is copied, so a failed copy leaves no HTML
        // pointing at missing images.
        Files.writeString(html.toPath(), page.toString(), StandardCharsets.UTF_8);
    }

    // --- upload to ATCapture -------------------------------------------------------------------

    private void upload() {
        String title = checked();
        if (title == null) {
            return;
        }

        // One chooser for the whole upload — group, description, tags, who-can-open, and the other
        // places to send it — confirmed once.
        final String[] finalWorkspaceID = {null};
        // One-element arrays let the anonymous listener store its results, because locals captured
        // by it must be effectively final.
        final String[] finalDescription = {null};
        final String[] finalTags = {null};
        final String[] finalTitle = {title};
        final LinkChoicePanel.Choice[] finalAccess = {null};
        final boolean[] ok = {false};

        UploadTypeChooserDialog chooser = new UploadTypeChooserDialog(this, true);
        chooser.setLinkKind("recording");
        chooser.setHeading("Upload guide", "Choose where it goes and who can open the link. "
                + "It counts towards your plan’s uploads like any capture.");
        // The checked title starts in the chooser; a non-blank title entered there replaces it.
        chooser.setTitleText(title);
        chooser.addTypeChooseListener(new UploadTypeChooserDialog.UploadTypeChooseListener() {
            @Override
            public boolean onTypeChoose(String workspaceID, String mediaType, String description) {
                finalWorkspaceID[0] = workspaceID;
                finalDescription[0] = description;
                finalTags[0] = TagsPanel.takeChosen();
                ok[0] = true;
                return true;
            }

            @Override
            public boolean onTypeChoose(String workspaceID, String mediaType, String description,
                    String chosenTitle, LinkChoicePanel.Choice access) {
                finalAccess[0] = access;
                // A blank title from the chooser keeps the title that passed checked.
                if (chosenTitle != null && !chosenTitle.isBlank()) {
                    finalTitle[0] = chosenTitle.trim();
                }
                // The five-argument callback stores the title and access and then calls the
                // three-argument one, so both callbacks set ok.
                return onTypeChoose(workspaceID, mediaType, description);
            }

            @Override public void onTypeChooseCanceled() { }
        });
        chooser.setVisible(true);
        // Results are read only after setVisible returns; if neither callback ran (cancel or
        // close), ok is false and nothing is sent.
        if (!ok[0]) {
            return;
        }

        // The title field shows the title that will be uploaded.
        this.title.setText(finalTitle[0]);
        send(finalTitle[0], finalWorkspaceID[0], finalDescription[0], finalTags[0],
                finalAccess[0], SendToPanel.takeTargets());
    }

    private void send(String title, String workspaceID, String description,
                      String tags, LinkChoicePanel.Choice access, Map<String, String> targets) {
        // Disabled so the upload can't be started twice; it is turned back on only when the
        // attempt fails.
        upload.setEnabled(false);
        status.setText("Uploading " + steps.size() + (steps.size() == 1 ? " step…" : " steps…"));
        // A snapshot so the JSON and the image parameters use one order, even if the list changes
        // during the upload.
        final List<GuideMaker.Step> send = new ArrayList<>(steps);

        new SwingWorker<Resp, Void>() {
            @Override protected Resp doInBackground() throws Exception {
                JsonArray out = new JsonArray();
                for (GuideMaker.Step s : send) {
                    JsonObject step = new JsonObject();
                    step.addProperty("text", s.text == null ? "" : s.text.trim());
                    if (marked(s)) {
                        // Rounds to four decimals: 0.123456 becomes 0.1235. Unmarked steps send no
                        // click fields at all.
                        step.addProperty("click_x", Math.round(s.clickX * 10000) / 10000.0);
                        step.addProperty("click_y", Math.round(s.clickY * 10000) / 10000.0);
                    }
                    // Rounds the time to two decimals: 12.3456 becomes 12.35.
                    step.addProperty("at_seconds", Math.round(s.at * 100) / 100.0);
                    out.add(step);
                }

                RestClient client = new RestClient(API.GUIDES_URL, ReqMethod.POST, true, true);
                client.addParam("title", title);
                client.addParam("steps", out.toString());
                // Each optional field is sent only when it has a value; the access fields are sent
                // only for a non-default choice.
                if (sourceCode != null) {
                    client.addParam("source", sourceCode);
                }
                if (workspaceID != null && !workspaceID.isBlank()) {
                    client.addParam("workspace_id", workspaceID);
                }
                if (description != null && !description.isBlank()) {
                    client.addParam("description", description);
                }
                if (tags != null && !tags.isBlank()) {
                    client.addParam("tags", tags);
                }
                if (access != null && !access.isDefault()) {
                    if (access.mode != null) {
                        client.addParam("access_mode", access.mode);
                    }
                    if (access.password != null) {
                        client.addParam("access_password", access.password);
                    }
                    if (access.days != null) {
                        client.addParam("expires_in_days", access.days);
                    }
                }
                // The configurable delivery-target list.
                String sendTo = Pref.prefs.get("_at_upload_send_to", "");
                if (!sendTo.isBlank()) {
                    client.addParam("send_to", sendTo);
                }
                if (targets != null) {
                    targets.forEach((k, v) -> client.addParam(k, v));
                }
                for (int i = 0; i < send.size(); i++) {
                    // images_0, images_1 and so on follow the order of the steps JSON, which is
                    // how each picture is paired with its step.
                    client.addParam("images_" + i, send.get(i).image);
                }
                // Blocks until the server answers, which is fine here because doInBackground runs
                // off the EDT.
                return client.executeSync();
            }

            @Override protected void done() {
                Resp r;
                try {
                    r = get();
                } catch (Exception e) {
                    // Any exception from the worker gets this message; the steps are not changed,
                    // so the user can retry.
                    status.setText("ATCapture couldn’t be reached. Check your connection and "
                            + "try again — the guide is still here.");
                    upload.setEnabled(true);
                    return;
                }
                // Success needs an OK status and an object in the info field; anything else goes
                // to the failure branch.
                if (r != null && r.isStatusOk() && r.getInfo() != null && r.getInfo().isJsonObject()) {
                    JsonObject info = r.getInfo().getAsJsonObject();
                    JsonElement link = info.get("url");
                    // A missing "url" leaves url null; the copy and open buttons still get created
                    // with it.
                    String url = link == null ? null : link.getAsString();
                    // Say plainly who can open it, from the access mode the server reports.
                    String mode = info.has("link_access") && info.get("link_access").isJsonObject()
                            && info.getAsJsonObject("link_access").has("mode")
                            ? info.getAsJsonObject("link_access").get("mode").getAsString() : "public";
                    String reach = "password".equals(mode) ? "people with the password can follow it"
                            : "login".equals(mode) ? "people who sign in can follow it"
                            : "anyone with the link can follow it";
                    status.setText("Uploaded — " + reach + ".");
                    // Set before rebuild so the new cards are read-only, the add row is dropped
                    // and upload stays disabled.
                    uploaded = true;
                    rebuild();   // locks the editing now that it is uploaded

                    // The footer is rebuilt without the upload and preview buttons; the save
                    // button is added back so a local copy can still be made.
                    done.removeAll();
                    JButton copy = Ui.secondary("Copy link");
                    JButton open = Ui.primary("Open");
                    copy.addActionListener(e -> {
                        Toolkit.getDefaultToolkit().getSystemClipboard()
                                .setContents(new StringSelection(url), null);
                        status.setText("Link copied: " + url);
                    });
                    open.addActionListener(e -> ATCapture.openURL(url));
                    JButton closeDone = Ui.secondary("Close");
                    closeDone.addActionListener(e -> dispose());
                    done.add(closeDone);
                    done.add(saveLocal);
                    done.add(copy);
                    done.add(open);
                    done.revalidate();
                    done.repaint();
                } else {
                    // The server says no; the guide is untouched, so let the user try again.
                    status.setText(r != null && r.getMessage() != null ? r.getMessage()
                            : "The guide couldn’t be uploaded.");
                    // The server refused, so the upload button is turned back on for another try.
                    upload.setEnabled(true);
                }
            }
        }.execute();
    }
}
