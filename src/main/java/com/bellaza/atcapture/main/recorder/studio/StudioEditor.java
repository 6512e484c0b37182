/*
 * Runs the recording editor window. Inspector controls change one live EditProject through edit(),
 * which pushes a JSON snapshot for undo, applies the change, then calls changed() to save
 * captions, schedule a preview refresh and rebuild the shown tab. refreshNow publishes a copy of
 * the project and its layout in volatile fields that StudioPlayer reads on its own thread; frames
 * and positions come back to the Stage and Timeline through invokeLater. Slow jobs run in
 * SwingWorkers whose done() applies their results on the event thread. A static set of open
 * editors answers whether any editor is open or exporting.
 */
package com.bellaza.atcapture.main.recorder.studio;
import com.bellaza.atcapture.main.recorder.converter.AutoZoom;
import com.bellaza.atcapture.main.recorder.converter.Ffmpeg;
import com.bellaza.atcapture.main.recorder.converter.VideoEdit;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.UnsavedChanges;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.views.ui.Ui;
import com.google.gson.Gson;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.util.function.Consumer;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import com.bellaza.atcapture.main.recorder.converter.Redaction;
import com.bellaza.atcapture.utilities.ocr.WindowsOcr;
import java.util.Comparator;
import java.util.Locale;
import javax.swing.JColorChooser;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import com.bellaza.atcapture.utilities.PlanLimits;
import com.bellaza.atcapture.utilities.ai.RecordingSummary;
import com.bellaza.atcapture.utilities.ai.Transcriber;
import com.bellaza.atcapture.utilities.packs.Packs;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import javax.swing.JTextField;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import com.bellaza.atcapture.main.capturer.ScreenCapture;
import com.bellaza.atcapture.utilities.NativeShare;
import com.bellaza.atcapture.utilities.offline.ActivityJournal;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.function.DoubleConsumer;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import com.bellaza.atcapture.utilities.dao.UploadMeta;
import java.awt.Frame;
import java.nio.file.StandardCopyOption;
import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Area;
import javax.swing.Icon;
import javax.swing.Scrollable;
import javax.swing.UIManager;
import javax.swing.plaf.LayerUI;

/**
 * ATCapture Studio: the recording editor.
 * Layout: picture and timeline in the centre, the inspector with its sections on the right.
 */
public class StudioEditor extends JFrame implements Timeline.Host {

    /**
     * One shared Gson parses undo and redo snapshots back into an EditProject and turns the
     * captions and summary into the stamp that saveCaptions compares.
     */
    private static final Gson GSON = new Gson();
    private static final Color STAGE = new Color(0x0E0E11); // video backdrop
    /** FlatLaf style for toggle controls: picked ones take the default-button colour, unpicked ones the
     * plain panel background, with rounded corners. */
    private static final String TOGGLE = "selectedBackground: $Button.default.background; selectedForeground: #ffffff; "
            + "background: $Panel.background; borderWidth: 0; focusWidth: 1; innerFocusWidth: 0; arc: 10";
    /**
     * refreshNow scales the preview canvas down to fit inside 960 x 540 and never scales it up, so
     * a large or tall export layout still previews at a bounded size.
     */
    private static final int PREVIEW_MAX_W = 960;
    private static final int PREVIEW_MAX_H = 540;

    /**
     * The recording that every preview, thumbnail grab, caption job, scan and export reads;
     * renders write to other files, chosen in doUpload, saveCopy, shareVideo and saveSound.
     */
    private final File video;
    /**
     * Probed details of the recording: duration is the source length used by EditProject.of and
     * isEdited, width and height appear in the header and export lists, and the audio flag gates
     * the sound controls.
     */
    private final VideoEdit.Info info;
    private final List<AutoZoom.Click> clicks;            // may be empty
    private final java.util.function.Consumer<File> onUpload; // null when there is no upload path

    /**
     * The live project that all inspector controls change. Undo, redo and Start over replace it
     * with a new object, which is why tabs are rebuilt after each of them: lambdas built for a tab
     * keep the parts of the object that was current when the tab was made.
     */
    private EditProject project;

    /**
     * Both stacks hold project.json() snapshots, newest at the head; changing() pushes the state
     * before an edit, keeps at most 200 entries by dropping the oldest, and clears redo.
     */
    private final Deque<String> undo = new ArrayDeque<>();
    private final Deque<String> redo = new ArrayDeque<>();

    /** Position on the timeline, in seconds. */
    private double playhead = 0;
    /** The item the inspector is showing, such as a blur item. */
    private Object selected;
    /**
     * The key of the inspector section on show, one of the keys in tabDefs; showTab keeps it and
     * the tabbed pane's selection in step.
     */
    private String tab = "edit";

    /**
     * Stage tools: CROP lets the crop box be drawn on the unstyled frame, BLUR edits the selected
     * blur item's box, and with NONE a click on the stage toggles playback. showTab drops a mode
     * when its tab is left.
     */
    private enum Mode { NONE, CROP, BLUR }
    private Mode mode = Mode.NONE;
    /**
     * True while an export, a guide, a sound save or a recording update runs. It disables undo,
     * redo, save and upload, blocks new exports and frame grabs, and makes requestClose ask before
     * stopping the job.
     */
    private boolean busy = false;
    /**
     * Set once the window has closed, and during the delay before deleteRecording deletes the
     * file; the thumbnail loader and Stage.setFrame do nothing while it is set, and refreshEditor
     * checks it after its dialog.
     */
    private boolean closed = false;
    /** Set while a control is being dragged; playback pauses until the adjustment is done. */
    private boolean sliding = false;      // true while a slider is being dragged
    /**
     * requestClose compares it with project.json() to find unsaved edits; saveCopy and doUpload
     * move it forward once a save or upload succeeds.
     */
    private String cleanState;             // project JSON with no unsaved edits
    private boolean freshRecording;        // a new recording: closing offers to delete it
    private boolean playedToEnd;          // last playback reached the end, so a replay starts over
    private boolean savedCopy;            // a copy was saved in this session
    /**
     * The render or sound job in progress, or null. The Cancel button, exportRunning and
     * requestClose read it; render and saveSound set it before their work starts and clear it in
     * done().
     */
    private EditRender.Job exporting;
    /** The project and layout the preview renders from: a snapshot, because preview rendering runs off
     *  the EDT and must not read the live project while it is being edited. */
    private volatile EditProject previewProject;
    /**
     * The layout of the frame the stage is showing; the stage maps blur boxes through it so
     * an overlay lines up with the rendered image. Null until a layout is available.
     */
    private volatile EditRender.Layout previewLayout;
    /**
     * The preview player; its source reads only the volatile snapshot fields, and its frame,
     * position and stop callbacks hand work back to the event thread.
     */
    private StudioPlayer player;

    private final Stage stage = new Stage();
    /**
     * Assigned in the constructor after the player is built; the player's callbacks touch it only
     * from inside invokeLater.
     */
    private Timeline timeline;
    /** Scroll pane around the timeline. */
    private final JScrollPane timelineScroll;

    /**
     * A scrollable column that tracks the viewport width and scrolls vertically —
     * the inspector reflows instead of squeezing or overflowing.
     */
    private static final class WidthTracking extends JPanel implements Scrollable {
        /**
         * BorderLayout, so showTab can put each freshly built page at NORTH and keep it at its
         * preferred height.
         */
        WidthTracking() {
            super(new BorderLayout());
        }

        /**
         * The viewport's preferred size is the content's preferred size; the sidebar's fixed width
         * and the frame size decide the real viewport.
         */
        @Override public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        /**
         * Each arrow click or wheel unit scrolls 18 px, the same increment the constructor sets on
         * the scroll bar.
         */
        @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 18;
        }

        /**
         * A page scroll keeps 40 px of the old view on screen: a 600 px tall viewport moves by 560
         * px.
         */
        @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return visibleRect.height - 40;
        }

        /**
         * Returning true makes the panel exactly as wide as the viewport, so wrapped text areas
         * reflow to the sidebar width and no horizontal scrolling appears.
         */
        @Override public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        /**
         * Returning false lets the panel grow taller than the viewport, so long sections scroll
         * vertically instead of being squeezed.
         */
        @Override public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * The body that showTab clears and refills with a freshly built page on every call; it sits
     * inside inspectorScroll, which the lock layer wraps.
     */
    private final JPanel inspector = new WidthTracking();
    /** The inspector sections. */
    private JTabbedPane sections;
    /** Category names in tab order. */
    private final List<String> sectionNames = new ArrayList<>();
    /** The single instance of the inspector body, re-parented into whichever tab is showing. */
    private JComponent inspectorView;          // the inspector wrapped in its lock layer
    /** Locks the inspector while a preview is being prepared. */
    private final InspectorLock inspectorLock = new InspectorLock();
    /**
     * focusPlay hands keyboard focus back here after edits, so Space and the arrow keys, which
     * skip sliders, combo boxes and text fields, keep driving playback.
     */
    private final JButton play = new JButton();
    /**
     * Built in the constructor; updateButtons sets their enabled state and the upload label.
     */
    private final JButton undoBtn, redoBtn, upload, save;
    /**
     * Shows playhead and total length; updateTime fixes its size so the transport does not shift
     * while the numbers change.
     */
    private final JLabel time = new JLabel(" ");
    /**
     * Messages for the person; two text listeners set the full text as a tooltip, restart the
     * six-second clear timer and update the status row's visibility.
     */
    private final JLabel status = new JLabel(" ");
    /**
     * Export and guide progress in percent; setBusy resets it to 0 and shows it only while busy.
     */
    private final JProgressBar progress = new JProgressBar(0, 100);
    /**
     * setBusy shows it only while busy with an export job set; it cancels that job rather than
     * closing the window.
     */
    private final JButton cancelExport = Ui.compact(Ui.secondary("Cancel"));
    /**
     * Holds status, progress and cancelExport below the header; updateStatusRow hides it when
     * there is nothing to show.
     */
    private final JPanel statusRow = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 0));
    /**
     * Written on the render worker thread when encoding starts and read on the event thread by the
     * progress callback to estimate the time left.
     */
    private long exportStarted;
    /** The label of the current export step. */
    private volatile String stepLabel = "";

    /** The status row is shown only while busy or while there is a message, so it takes no space
     * otherwise. */
    private void updateStatusRow() {
        // A blank text, such as the single space used to clear messages, counts as nothing to
        // show.
        boolean shown = busy || (status.getText() != null && !status.getText().isBlank());
        // Visibility changes only when it differs, and the parent is revalidated so the header
        // stack gives the row's space back or takes it.
        if (statusRow.isVisible() != shown) {
            statusRow.setVisible(shown);
            statusRow.getParent().revalidate();
        }
    }

    /**
     * Loaded timeline frames keyed by half-second slot (slot 20 is 10.0 s). Being sorted lets
     * thumb() find the nearest loaded neighbour and lets loadNextThumb evict from whichever end is
     * farther away.
     */
    private final TreeMap<Integer, BufferedImage> thumbs = new TreeMap<>();
    /**
     * Slots that are queued or whose grab failed; thumb() queues a slot only when adding it here
     * succeeds, so a pending slot is never queued twice.
     */
    private final Set<Integer> thumbsWanted = new HashSet<>();
    /** When each key frame was last requested, so a frame is not requested again on every redraw. */
    private final Map<Integer, Long> thumbAsked = new HashMap<>();
    /** Slots waiting to load, newest first. */
    private final Deque<Integer> thumbQueue = new ArrayDeque<>();
    /**
     * At most 300 frames stay cached; each frame loaded past that evicts one from the far end of
     * the sorted map.
     */
    private static final int THUMBS_KEPT = 300;
    /** How long a key frame may stay un-loaded before it counts as lost. */
    private static final long THUMB_STALE_MS = 1200;
    /**
     * One daemon thread, so frames are grabbed one at a time and the thread does not keep the
     * process alive; windowClosed shuts it down.
     */
    private final ExecutorService thumbLoader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "atc-studio-thumbs"); t.setDaemon(true); return t;
    });

    /**
     * The pending one-shot refresh; scheduleRefresh stops and replaces it, so a burst of changes
     * ends in a single refreshNow.
     */
    private Timer refreshTimer;

    /** The editors currently open. */
    private static final Set<StudioEditor> OPEN = ConcurrentHashMap.newKeySet();
    /**
     * Holds at most one deferred task (see whenAllClosed); the windowClosed handler of the last
     * editor copies, clears and runs it.
     */
    private static final List<Runnable> AFTER_ALL_CLOSED = new CopyOnWriteArrayList<>();

    /**
     * An editor counts as open from the first line of its constructor until its windowClosed
     * handler runs.
     */
    public static boolean anyOpen() { return !OPEN.isEmpty(); }

    /** True while any open editor is exporting. */
    public static boolean exportRunning() {
        // exporting is set by render and saveSound and cleared in their done(), so a guide being
        // made does not count here.
        for (StudioEditor e : OPEN) if (e.exporting != null) return true;
        return false;
    }

    /** Runs the task now if no editor is open, otherwise on the EDT once the last one closes.
     *  Only one task waits at a time. */
    public static void whenAllClosed(Runnable r) {
        // With no editor open the task runs at once on the caller's thread. While one task already
        // waits, a second call is dropped, not queued.
        if (OPEN.isEmpty()) r.run();
        else if (AFTER_ALL_CLOSED.isEmpty()) AFTER_ALL_CLOSED.add(r);
    }

    public StudioEditor(File video, VideoEdit.Info info, java.util.function.Consumer<File> onUpload) {
        // showProgressOutside puts progress text in front of this title during exports and
        // restores this form afterwards.
        super("ATCapture Studio — " + video.getName());
        // Registered before any other work, so anyOpen and whenAllClosed already see this editor
        // during the rest of construction.
        OPEN.add(this);

        this.video = video;
        this.info = info;
        this.onUpload = onUpload;
        // Clicks recorded with this video; an empty list turns the Zoom tab into a notice,
        // switches auto-zoom off below, and sends makeGuide to its fallback.
        clicks = AutoZoom.load(video);
        BrandStamp.prefetch(); // ready before the first preview

        // A fresh project spanning the whole source: earlier cuts and styles are not restored
        // here, only the captions below.
        project = EditProject.of(info.duration);
        // Restore the captions saved with this video.
        Captions.Stored stored = Captions.load(video);
        // Captions, their language and the summary are copied only when stored lines exist;
        // otherwise the fresh project keeps its own caption defaults.
        if (!stored.lines.isEmpty()) {
            project.captions = stored.lines;
            project.captionStyle.language = stored.language;
            project.summary = stored.summary;
        }
        // Auto-zoom follows the clicks, only where there are clicks and the preference allows it.
        project.zoom = !clicks.isEmpty() && Pref.prefs.getBoolean("_at_auto_zoom", true);
        setIconImage(Basic.BRAND_LOGO);
        // Closing goes through requestClose, which may ask first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // The player asks this source for work starting at an output time; the three callbacks
        // after it report frames, positions and the end of playback.
        player = new StudioPlayer(new StudioPlayer.Source() {
            // Builds a new job over the snapshot on each call, so each call uses whatever snapshot
            // refreshNow last published.
            public List<String> video(double from, boolean fast) {
                // The snapshot, not the live project: this runs off the EDT.
                return EditRender.previewVideo(new EditRender.Job(video, info, previewProject, clicks),
                        previewLayout, from, fast);
            }
            // Uses the same snapshot as the picture, so sound and picture are prepared from one
            // version of the edits.
            public List<String> audio(double from) {
                return EditRender.previewAudio(new EditRender.Job(video, info, previewProject, clicks), from);
            }
            /** The canvas size, from the same snapshot the render uses. */
            public int width() { return previewLayout.canvasW; }
            // Together with width(), the size the player works at; refreshNow sets previewLayout
            // before it asks the player to play or show a still.
            public int height() { return previewLayout.canvasH; }
        }, frame -> {
            // Fitted on the player's thread, not in paint().
            BufferedImage fitted = stage.fit(frame);
            // setFrame touches Swing state, so it runs on the event thread; the scaled copy made
            // here lets paint draw the frame at 1:1.
            SwingUtilities.invokeLater(() -> stage.setFrame(frame, fitted));
        }, at -> {
            // at is output time; the update runs on the event thread because it moves the playhead
            // and repaints Swing components.
            SwingUtilities.invokeLater(() -> {
                playhead = at;
                timeline.repaint();
                // Keep the playhead in view while playing.
                if (player != null && player.isPlaying()) timeline.followPlayhead();
                updateTime();
            });
        }, () -> {
            // The end-of-playback callback also runs on the event thread; it refreshes the play
            // button whether or not the end was reached.
            SwingUtilities.invokeLater(() -> {
                // Stopping within a second of the end counts as reaching it.
                if (playhead >= project.duration() - 1.0) {
                    // With a 60 s edit, stopping at 59.3 s counts as the end: the playhead snaps
                    // to 60 and the next play starts from 0 (see togglePlay).
                    playedToEnd = true;
                    playhead = project.duration();
                    timeline.repaint();
                    updateTime();
                }
                updatePlay();
            });
        });

        // Header
        JPanel header = new JPanel(new BorderLayout(12, 0));
        // A one-pixel line under the header, then inner padding.
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.line()), Ui.pad(10, 16, 10, 16)));
        JLabel name = new JLabel("Studio");
        name.setFont(Theme.heading(16f));
        // The file details may shrink so the buttons stay visible; the tooltip keeps the full text.
        JLabel file = Ui.caption(video.getName() + "  ·  " + Ffmpeg.clock(info.duration) + "  ·  " + info.width + " × " + info.height);
        file.setToolTipText(file.getText());
        // A 40 px minimum lets the centre of the BorderLayout give way first when the window
        // narrows.
        file.setMinimumSize(new Dimension(40, 16));
        header.add(name, BorderLayout.WEST);
        header.add(file, BorderLayout.CENTER);

        // Right-aligned actions with 8 px gaps; onUpload decides whether the Upload button joins
        // them.
        JPanel acts = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
        acts.setOpaque(false);
        // Drawn glyphs rather than text; iconButton also uses the tooltip as the accessible name.
        undoBtn = iconButton("Undo (Ctrl+Z)", g -> arrow(g, true));
        undoBtn.addActionListener(e -> undo());
        redoBtn = iconButton("Redo (Ctrl+Y)", g -> arrow(g, false));
        redoBtn.addActionListener(e -> redo());
        progress.setPreferredSize(new Dimension(140, 8));
        progress.setVisible(false);
        status.setFont(Theme.font(12.5f));
        status.setForeground(Theme.fg2());
        status.setHorizontalAlignment(SwingConstants.LEFT);
        // Messages clear themselves after six seconds, unless something is busy.
        Timer forgetTimer = new Timer(6000, e -> { if (!busy) status.setText(" "); });
        // One-shot: each restart pushes the clear back to six seconds after the latest message.
        forgetTimer.setRepeats(false);
        // The tooltip carries the whole message, which may be clipped in the row; a blank message
        // removes the tooltip.
        status.addPropertyChangeListener("text", e2 -> {
            status.setToolTipText(status.getText().isBlank() ? null : status.getText());
            forgetTimer.restart();
        });

        // Three 3 px dots spaced 6 px apart, vertically centred in the 18 px icon box.
        JButton more = iconButton("More actions", g -> {
            g.fillOval(2, 8, 3, 3); g.fillOval(8, 8, 3, 3); g.fillOval(14, 8, 3, 3);
        });
        more.addActionListener(e -> moreMenu(more));
        // Without an upload path, saving is the main action.
        save = Ui.compact(onUpload == null ? Ui.primary("Save video…") : Ui.secondary("Save a copy…"));
        // No callback: after a save from the header the window stays open.
        save.addActionListener(e -> saveCopy(null));
        // Built even without an upload path, so updateButtons can set its label and state; it is
        // added to the header only when onUpload exists.
        upload = Ui.compact(Ui.primary("Upload"));
        upload.addActionListener(e -> doUpload());
        // Runs makeGuide, the same action the Export tab and the More menu offer.
        JButton toGuide = Ui.compact(Ui.secondary("Create guide"));
        toGuide.setToolTipText("Turn this recording into a step-by-step guide: it is made on this PC, you preview and edit it, then upload it");
        toGuide.addActionListener(e -> makeGuide());
        // The status row sits below the header and is hidden while there is nothing to show.
        statusRow.setOpaque(false);
        statusRow.setBorder(Ui.pad(0, 16, 8, 16));
        statusRow.add(status);
        statusRow.add(progress);
        statusRow.setVisible(false);
        // Runs on a later event-thread turn after each text change, so the row appears when a
        // message arrives and hides once it is cleared.
        status.addPropertyChangeListener("text", e -> SwingUtilities.invokeLater(this::updateStatusRow));
        // Shown only while exporting.
        cancelExport.setVisible(false);
        // Only a running job can be cancelled; the worker's done() then deletes the partial file
        // and reports. The button stays disabled until render enables it for the next export.
        cancelExport.addActionListener(e -> {
            EditRender.Job j = exporting;
            if (j == null) return;
            j.cancel();
            status.setText("Cancelling…");
            cancelExport.setEnabled(false);
        });
        statusRow.add(cancelExport);

        // An arc with a gap at the top and a small arrowhead.
        JButton refresh = iconButton("Refresh the editor (your edits are kept)", g -> {
            g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawArc(3, 3, 13, 13, 60, 280);
            g.fillPolygon(new int[]{12, 17, 12}, new int[]{0, 3, 7}, 3);
        });
        // The tooltip is long, so a shorter accessible name replaces the one iconButton gave it.
        refresh.getAccessibleContext().setAccessibleName("Refresh the editor");
        refresh.addActionListener(e -> refreshEditor());
        // Header buttons never take keyboard focus, so a click leaves focus where it was and the
        // key bindings that skip fields keep working.
        for (JButton b : new JButton[]{undoBtn, redoBtn, refresh, toGuide, more, save, upload}) {
            b.setFocusable(false);
        }
        acts.add(undoBtn);
        acts.add(redoBtn);
        acts.add(refresh);
        acts.add(toGuide);
        acts.add(more);
        acts.add(save);
        // Without an upload callback there is no Upload button, and Save is the primary action.
        if (onUpload != null) acts.add(upload);
        header.add(acts, BorderLayout.EAST);

        // Centre: stage + timeline
        JPanel center = new JPanel(new BorderLayout());
        center.add(stage, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.line()));
        // transport() runs before the timeline exists; its buttons reach timeline only when
        // clicked.
        bottom.add(transport(), BorderLayout.NORTH);
        // This editor is the timeline's Host: the timeline reads the project, playhead and
        // thumbnails and reports selection and edits back through the Host methods.
        timeline = new Timeline(this);
        // Scrolls sideways when the timeline is wider than the view; refitted whenever the view is resized.
        timelineScroll = new JScrollPane(timeline, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Each resize of the viewport refits the timeline to the new width; windowOpened does the
        // first fill once the real width is known.
        timelineScroll.getViewport().addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentResized(java.awt.event.ComponentEvent e) {
                timeline.refit(timelineScroll.getViewport().getWidth());
            }
        });
        timelineScroll.setBorder(Ui.pad(0, 0, 6, 0));
        timelineScroll.getViewport().setBackground(Theme.surface());
        // 200 px tall by default; the stage above takes the rest of the centre.
        timelineScroll.setPreferredSize(new Dimension(800, 200));
        bottom.add(timelineScroll, BorderLayout.CENTER);
        center.add(bottom, BorderLayout.SOUTH);

        // Sidebar
        JPanel side = new JPanel(new BorderLayout());
        side.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.line()));
        // In the EAST slot of the root BorderLayout only the 410 px width counts; the height
        // follows the window.
        side.setPreferredSize(new Dimension(410, 100));
        inspector.setBorder(Ui.pad(14, 16, 14, 16));
        // Never horizontal: WidthTracking follows the viewport width instead.
        JScrollPane inspectorScroll = new JScrollPane(inspector, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        inspectorScroll.setBorder(BorderFactory.createEmptyBorder());
        inspectorScroll.getVerticalScrollBar().setUnitIncrement(18);
        // Wrapped in a JLayer so the inspector can be locked as a whole.
        inspectorView = new JLayer<>(inspectorScroll, inspectorLock);
        // Icon-only tabs down the left side; each tab's name is its tooltip.
        sections = new JTabbedPane(JTabbedPane.LEFT, JTabbedPane.SCROLL_TAB_LAYOUT);
        // FlatLaf style string for the tab strip, with the theme's accent colours turned into hex
        // text.
        sections.putClientProperty("FlatLaf.style",
                "tabInsets: 9,10,9,10; tabHeight: 42; tabSelectionHeight: 3; "
                + "showContentSeparator: true; selectedBackground: " + Theme.hexAlpha(Theme.accentSoft())
                + "; underlineColor: " + Theme.hex(Theme.accent()));
        // Key and title pairs in tab order; the keys fill sectionNames and drive the switch in
        // showTab, the titles become tooltips and accessible names.
        String[][] tabDefs = {{"edit", "Edit"}, {"look", "Look"}, {"style", "Style"}, {"zoom", "Zoom"},
                {"text", "Text"}, {"captions", "Captions"}, {"blur", "Blur"}, {"audio", "Audio"}, {"export", "Export"}};
        for (String[] d : tabDefs) {
            // Each page starts as an empty BorderLayout panel; showTab moves the one shared
            // inspector view into whichever page is selected.
            sections.addTab(null, StudioIcons.icon(StudioIcons.forTab(d[0]), 22, null), new JPanel(new BorderLayout()), d[1]);
            // The tabs have no title, so each gets an accessible name.
            int i = sections.getTabCount() - 1;
            sections.getAccessibleContext().getAccessibleChild(i).getAccessibleContext().setAccessibleName(d[1]);
            // Added in the same order as the tabs, so an index from the tabbed pane maps straight
            // to a key here.
            sectionNames.add(d[0]);
        }
        // showTab sets tab before it selects a tab, so the change event that selection fires finds
        // the key equal to tab and does not call showTab again.
        sections.addChangeListener(e -> { int i = sections.getSelectedIndex(); if (i >= 0 && !sectionNames.get(i).equals(tab)) showTab(sectionNames.get(i)); });
        side.add(sections, BorderLayout.CENTER);

        // Header and status row stacked at the top, stage and timeline in the centre, the
        // inspector sidebar on the right.
        JPanel root = new JPanel(new BorderLayout());
        JPanel headerStack = new JPanel(new BorderLayout());
        headerStack.add(header, BorderLayout.NORTH);
        headerStack.add(statusRow, BorderLayout.SOUTH);
        root.add(headerStack, BorderLayout.NORTH);
        root.add(center, BorderLayout.CENTER);
        root.add(side, BorderLayout.EAST);
        setContentPane(root);

        keys();

        addWindowListener(new WindowAdapter() {
            // The viewport has its real width only once the window is shown, so the first timeline
            // fill waits until now.
            @Override public void windowOpened(WindowEvent e) {
                // Fill the strip now that the viewport has its real width.
                timeline.fill(timelineScroll.getViewport().getWidth());
                play.requestFocusInWindow();
                // Only recordings with sound are warmed up.
                if (info.audio) player.warmUp();
            }
            // Reached because the default close operation does nothing; requestClose decides
            // whether dispose() is called.
            @Override public void windowClosing(WindowEvent e) { requestClose(); }
            // Runs after dispose(): the player and the thumbnail thread stop, and the editor
            // leaves the open set.
            @Override public void windowClosed(WindowEvent e) {
                closed = true;
                player.close();
                // shutdownNow interrupts a running task and drops queued ones; loadNextThumb also
                // returns early once closed is set.
                thumbLoader.shutdownNow();
                OPEN.remove(StudioEditor.this);
                // Only the last editor to close runs the deferred task.
                if (OPEN.isEmpty() && !AFTER_ALL_CLOSED.isEmpty()) {
                    // Snapshot and clear before running, so the callbacks can't disturb the list.
                    java.util.List<Runnable> run = new java.util.ArrayList<>(AFTER_ALL_CLOSED);
                    AFTER_ALL_CLOSED.clear();
                    // Runs on a later event-thread turn, after this close has finished.
                    SwingUtilities.invokeLater(() -> run.forEach(Runnable::run));
                }
            }
        });

        setSize(1320, 860);
        setMinimumSize(new Dimension(1040, 700));
        setLocationRelativeTo(null);
        // Builds the first inspector page, sets button states and starts the first preview before
        // the project is stamped clean below.
        showTab(tab);
        updateButtons();
        refreshNow();
        // The project as opened counts as clean.
        cleanState = project.json();
    }

    /** Every close goes through here: a running export, a fresh recording and unsaved edits each get
     * their own confirmation. */
    private void requestClose() {
        // While busy, the close either stops the job along with the window or is called off; no
        // save is offered.
        if (busy) {
            if (!UnsavedChanges.confirmDiscard(this,
                    "The video is still being exported. Closing stops it and the file won’t be finished.",
                    "Stop and close")) return;
            // Only render and saveSound set exporting, so only their jobs are cancelled here; the
            // window is disposed either way.
            EditRender.Job j = exporting;
            if (j != null) j.cancel();
            dispose();
            return;
        }
        // Unsaved means the JSON differs from the state last marked clean; undoing back to that
        // state counts as clean again.
        boolean dirty = cleanState != null && !cleanState.equals(project.json());
        // Fresh recordings get a different dialog: closing offers to delete the file, and a save
        // is offered only when there are edits.
        if (freshRecording) {
            Object[] opts = dirty ? new Object[]{"Save a copy…", "Delete and close", "Keep editing"}
                                  : new Object[]{"Delete and close", "Keep editing"};
            // The last option, Keep editing, is the default button.
            int r = JOptionPane.showOptionDialog(this,
                    "<html><div style='width:330px'><b>Close Studio and delete this recording?</b><br><br>"
                    + (savedCopy ? "The copy you saved is kept. "
                                 : "It hasn’t been uploaded or saved anywhere else. ")
                    + "The recording goes to the Recycle Bin" + (dirty ? ", and your edits are lost" : "") + ".<br><br>"
                    + "<span style='color:gray'>To keep it, upload it or save a copy first.</span></div></html>",
                    "Close Studio", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, opts, opts[opts.length - 1]);
            // A dialog closed without a choice returns a negative value, read as Keep editing;
            // otherwise the answer is the chosen option's text.
            String a = r < 0 ? "Keep editing" : String.valueOf(opts[r]);
            switch (a) {
                // Saving keeps the window open; the person closes again afterwards.
                case "Save a copy…"    -> saveCopy(null);
                // dispose() comes first; the retries in deleteRecording cover a file still held
                // while the window finishes closing.
                case "Delete and close" -> { File v = video; dispose(); deleteRecording(v); }
                default                -> { }
            }
            return;
        }
        // With unsaved edits, Save runs saveCopy and disposes only after a successful save;
        // Discard falls through to dispose, and any other answer keeps the window.
        if (dirty) {
            switch (UnsavedChanges.ask(this, "This video", "Save…")) {
                case SAVE    -> { saveCopy(this::dispose); return; }
                case DISCARD -> { }
                default      -> { return; }
            }
        } else {
            // OK_OPTION is 0, the index of Close, so any other answer, including closing the
            // dialog, keeps the window.
            Object[] opts = {"Close", "Keep editing"};
            if (JOptionPane.showOptionDialog(this,
                    "<html><div style='width:300px'><b>Close ATCapture Studio?</b><br><br>"
                    + "The video stays where it is: " + esc(video.getName()) + "</div></html>",
                    "Close Studio", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0])
                    != JOptionPane.OK_OPTION) return;
        }
        // Reached after Discard or after confirming a clean close.
        dispose();
    }

    /** Marks this as a new recording, which closing offers to delete. */
    public void setFreshRecording(boolean on) { freshRecording = on; }

    /** Moves the recording to the Recycle Bin, or deletes it where there is none, on its own non-daemon
     * thread. Retries for a while in case the file is still locked, and logs if it stays behind. */
    private static void deleteRecording(File file) {
        // The file is deleted on its own thread so the event thread does not wait on the retries.
        Thread t = new Thread(() -> {
            // Up to 20 tries 300 ms apart, about six seconds in all, stopping early once the file
            // is gone.
            for (int i = 0; i < 20 && file.exists(); i++) {
                try {
                    // Moves the file to the trash where the desktop supports it; elsewhere it is
                    // deleted outright.
                    boolean done = Desktop.isDesktopSupported()
                            && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
                            ? Desktop.getDesktop().moveToTrash(file)
                            : file.delete();
                    // Success, or the file vanishing by other means, ends the loop.
                    if (done || !file.exists()) return;
                } catch (Exception ignored) { }
                // An interrupt ends the attempts without logging.
                try { Thread.sleep(300); } catch (InterruptedException e) { return; }
            }
            if (file.exists()) SweetAlert.log(new Exception("studio: the recording couldn't be deleted after closing: " + file));
        }, "atc-studio-delete-recording");
        // Non-daemon, so the process waits for these attempts before it exits.
        t.setDaemon(false);
        t.start();
    }

    // ---------- Timeline.Host ----------
    @Override public EditProject project() { return project; }
    /**
     * Output seconds on the edited timeline, not source time.
     */
    @Override public double playhead() { return playhead; }
    /**
     * The unedited source length, whereas project.duration() is the edited length.
     */
    @Override public double sourceLength() { return info.duration; }
    /**
     * Clamped to the edited length: with a 42 s edit, seek(-0.5) gives 0 and seek(45) gives 42.
     */
    @Override public void seek(double s) {
        playhead = Math.max(0, Math.min(project.duration(), s));
        // The playing state is read first, so playback restarts from the new spot only when it was
        // already running.
        boolean playing = player.isPlaying();
        updateTime();
        timeline.repaint();
        // Paused, the still waits 90 ms, so a run of arrow-key seeks ends in one rendered frame.
        if (playing) player.play(playhead);   // while playing, continue from the new position
        else scheduleRefresh(90);
    }
    @Override public Object selected() { return selected; }
    /**
     * Selecting null, or any other object, rebuilds the current tab; the timeline is repainted to
     * move the highlight.
     */
    @Override public void select(Object o) {
        selected = o;
        // Text, blur and audio items open their own section; a segment opens Edit. Otherwise the
        // current section is shown again.
        if (o instanceof EditProject.TextItem) showTab("text");
        else if (o instanceof EditProject.BlurItem) showTab("blur");
        else if (o instanceof EditProject.Audio) showTab("audio");
        else if (o instanceof EditProject.Segment && !"edit".equals(tab)) showTab("edit");
        else showTab(tab);
        timeline.repaint();
    }
    /**
     * Call before mutating the project: it pushes the state about to change, so one undo returns
     * to it.
     */
    @Override public void changing() {
        undo.push(project.json());
        // Example: the 201st push drops the oldest snapshot, leaving 200.
        if (undo.size() > 200) undo.removeLast();
        // A new edit makes the redo branch unreachable, so it is cleared.
        redo.clear();
        updateButtons();
    }

    /** The captions, language and summary last saved next to the video, as one stamp. */
    private String savedCaptionsJson = "";
    /**
     * Called for heavy changes and after undo or redo; writes only when captions, language or
     * summary differ from the last write.
     */
    private void saveCaptions() {
        // The captions JSON, the language and the summary JSON joined together; a change in any of
        // the three changes the stamp.
        String stamp = GSON.toJson(project.captions) + project.captionStyle.language
                + GSON.toJson(project.summary);
        if (stamp.equals(savedCaptionsJson)) return; // nothing changed since the last save
        savedCaptionsJson = stamp;
        Captions.save(video, project.captions, project.captionStyle.language, project.summary);
    }

    /**
     * heavy marks a discrete edit (button, toggle, end of a drag) that also saves captions and
     * rebuilds the tab; light changes come from slider moves and typing.
     */
    @Override public void changed(boolean heavy) {
        if (heavy) saveCaptions();
        // An edit may shorten the video, so the playhead is pulled back inside it.
        playhead = Math.min(playhead, project.duration());
        updateTime();
        updateButtons();
        // Heavy changes refresh soon, slider drags at a moderate pace, other edits after a longer pause.
        scheduleRefresh(heavy ? 60 : sliding ? 90 : 220);
        if (heavy) showTab(tab);   // rebuild the inspector
    }

    @Override
    public java.awt.image.BufferedImage thumb(double sec) {
        // The step is rounded down to a power of two, so coarser slots are always a subset of
        // finer ones and cached frames still match after zooming. For example, if 96.0 / pps * 2
        // is 7.3, then pps = 7, step = 4, and sec 10.3 maps to round(20.6 / 4) * 4 = slot 20,
        // which is the frame at 10.0 s. The last slot lies at least half a second before the
        // video's end, where ffmpeg still finds a frame: slot 15 (7.5 s) in an 8 s video.
        int pps = Math.max(1, (int) (96.0 / timeline.pps() * 2));
        int step = Integer.highestOneBit(pps);
        int slot = Math.min((int) Math.round(sec * 2 / step) * step, (int) (info.duration * 2) - 1);
        // Recorded on every call, so slots still being painted stay fresh for loadNextThumb, which
        // drops requests older than THUMB_STALE_MS.
        thumbAsked.put(slot, System.currentTimeMillis());
        BufferedImage img = thumbs.get(slot);
        // A missing slot is queued once, at the front so the latest requests load first, and one
        // loader task is submitted per queued slot.
        if (img == null && thumbsWanted.add(slot)) {
            thumbQueue.addFirst(slot);
            thumbLoader.submit(this::loadNextThumb);
        }
        if (img != null) {
            return img;
        }
        // Before this tile's frame arrives, a nearby one is drawn instead of an empty gap.
        Integer lo = thumbs.floorKey(slot);
        Integer hi = thumbs.ceilingKey(slot);
        // The closer neighbour wins and a tie goes to the earlier slot: slot 20 with 16 and 24
        // loaded picks 16.
        Integer near = lo == null ? hi : hi == null ? lo : (slot - lo <= hi - slot ? lo : hi);
        // Neighbours more than 30 steps away are not used: with step 4 that is 120 slots, or 60 s,
        // and beyond it the tile stays empty.
        return near != null && Math.abs(near - slot) <= 30 * step ? thumbs.get(near) : null;
    }

    /**
     * Each submitted task loads at most one frame, the newest fresh request, on the loader thread.
     */
    private void loadNextThumb() {
        if (closed) {
            return;
        }
        Integer slot = null;
        boolean[] stale = {true};
        // Stale requests are skipped until a fresh one turns up or the queue is empty.
        while (stale[0]) {
            Integer[] next = {null};
            try {
                // The queue and the request times are only touched on the event thread.
                SwingUtilities.invokeAndWait(() -> {
                    next[0] = thumbQueue.pollFirst();
                    if (next[0] == null) {
                        stale[0] = false;
                        return;
                    }
                    // A request that hasn't been asked for recently is dropped.
                    Long asked = thumbAsked.get(next[0]);
                    // A slot never asked for, or last asked over 1.2 s ago, counts as stale;
                    // removing it from thumbsWanted lets a later paint queue it again.
                    stale[0] = asked == null || System.currentTimeMillis() - asked > THUMB_STALE_MS;
                    if (stale[0]) {
                        thumbsWanted.remove(next[0]);
                    }
                });
            } catch (Exception e) {
                return;
            }
            slot = next[0];
            if (slot == null) {
                return;
            }
        }
        // Slots count half seconds: slot 21 asks for the frame at 10.5 s.
        int sec2 = slot;
        BufferedImage frame = Ffmpeg.frame(video, sec2 / 2.0, 160);
        // Results go back to the event thread, which owns thumbs, thumbsWanted and the timeline.
        SwingUtilities.invokeLater(() -> {
            // A slot whose grab failed stays wanted, so paints don't ask for it again and its tile
            // keeps showing the nearest frame; for example, a slot past the picture's end.
            if (frame != null) {
                thumbsWanted.remove(sec2);
                thumbs.put(sec2, frame);
                while (thumbs.size() > THUMBS_KEPT) {
                    // Evict from whichever end is farther from the slot just loaded.
                    int lo = thumbs.firstKey();
                    int hi = thumbs.lastKey();
                    // Example: with slots 0 to 400 cached and 390 just loaded, slot 0 is 390 away
                    // and slot 400 only 10, so slot 0 goes.
                    thumbs.remove(Math.abs(lo - sec2) > Math.abs(hi - sec2) ? lo : hi);
                }
            }
            // Repainted even after a failed grab, so the tile keeps drawing its nearest loaded
            // frame.
            timeline.repaint();
        });
    }

    /**
     * Every discrete edit goes through here: changing() records the state first, the mutation
     * runs, and changed(true) saves captions, schedules a refresh and rebuilds the tab. With the
     * first two swapped, undo would restore the already changed state.
     */
    private void edit(Runnable mutation) {
        changing();
        mutation.run();
        changed(true);
        // The edit may change the length, so the timeline is refitted to the viewport width before
        // it is laid out again.
        if (timelineScroll != null) {
            timeline.refit(timelineScroll.getViewport().getWidth());
        }
        timeline.revalidate();
        timeline.repaint();
        // Focus goes back to Play unless the person is typing or adjusting a control.
        focusPlay();
    }

    /** Put keyboard focus back on the play button so Space/arrow keys always drive playback
        instead of whatever the user last clicked (timeline handle, slider, combo box). */
    private void focusPlay() {
        // Checked on a later event-thread turn, after the click that caused the edit has finished
        // moving focus.
        SwingUtilities.invokeLater(() -> {
            // Never steal focus from somewhere the user is deliberately typing.
            Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (owner instanceof JTextComponent || owner instanceof JSlider
                    || owner instanceof JComboBox || owner instanceof JSpinner) {
                return;
            }
            // Only while the window exists and Play is on screen.
            if (isDisplayable() && play.isShowing()) {
                play.requestFocusInWindow();
            }
        });
    }

    /**
     * Ignored with nothing to undo or while busy. The current state goes onto redo before the
     * older one is parsed back.
     */
    private void undo() {
        if (undo.isEmpty() || busy) {
            return;
        }
        redo.push(project.json());
        project = GSON.fromJson(undo.pop(), EditProject.class);
        afterHistory();
    }

    /**
     * Mirror of undo: the current state goes onto undo and the newer one is parsed back from redo.
     */
    private void redo() {
        if (redo.isEmpty() || busy) {
            return;
        }
        undo.push(project.json());
        project = GSON.fromJson(redo.pop(), EditProject.class);
        afterHistory();
    }

    /**
     * Common tail of undo and redo: the project is a new object now, so old references are dropped
     * and every view is rebuilt from it.
     */
    private void afterHistory() {
        // The restored state may carry other captions, so they are written again when they differ.
        saveCaptions();
        // The selected item belonged to the replaced project, so the selection and any stage tool
        // are cleared.
        selected = null;
        mode = Mode.NONE;
        // The restored version may be shorter than the current one.
        playhead = Math.min(playhead, project.duration());
        updateButtons();
        showTab(tab);
        focusPlay();
        if (timelineScroll != null) {
            timeline.refit(timelineScroll.getViewport().getWidth());
        }
        timeline.revalidate();
        timeline.repaint();
        updateTime();
        // The preview refreshes 40 ms later.
        scheduleRefresh(40);
    }

    /**
     * Splits the part under the playhead, then selects the right-hand piece.
     */
    private void split() {
        double at = playhead;
        // A trial split on a copy: when it fails, no undo entry is pushed and the project is
        // untouched.
        EditProject probe = project.copy();
        if (!probe.split(at)) {
            status.setText("Move the playhead away from the ends of a part to split it.");
            return;
        }
        // The real split runs inside edit, so it is one undo step.
        edit(() -> project.split(at));
        // Select the part that starts at the split.
        selected = project.segments.get(project.segmentAt(at + 0.01));
        status.setText("Split at " + Ffmpeg.clock(at) + ".");
    }

    /**
     * Deletes whichever kind of item is selected; with nothing selected only the tab is rebuilt.
     */
    private void deleteSelected() {
        if (selected instanceof EditProject.Segment s) {
            // The index is taken before edit runs, since edit pushes the undo snapshot and
            // rebuilds the tab.
            int index = project.segments.indexOf(s);
            // At least one part must remain; with two parts left, one can still go.
            if (project.segments.size() <= 1) {
                status.setText("That’s the only part left — trim its ends instead.");
                return;
            }
            edit(() -> project.delete(index));
            selected = null;
            status.setText("Part removed. Ctrl+Z brings it back.");
        } else if (selected instanceof EditProject.TextItem ti) {
            edit(() -> project.texts.remove(ti));
            selected = null;
        } else if (selected instanceof EditProject.BlurItem bi) {
            edit(() -> project.blurs.remove(bi));
            selected = null;
            // Deleting the box being edited also leaves blur mode.
            mode = Mode.NONE;
        }
        // Rebuilt after the selection is cleared, so the inspector no longer shows the deleted
        // item.
        showTab(tab);
    }

    /**
     * The selected part while it is still in the project, which undo and redo replace with new
     * objects; otherwise the part under the playhead.
     */
    private EditProject.Segment currentSegment() {
        if (selected instanceof EditProject.Segment s && project.segments.contains(s)) {
            return s;
        }
        return project.segments.get(project.segmentAt(playhead));
    }

    /** Coalesce slider drags into one re-render. */
    private void scheduleRefresh(int delayMs) {
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        refreshTimer = new Timer(delayMs, e -> refreshNow());
        refreshTimer.setRepeats(false);
        refreshTimer.start();
    }

    /**
     * Set when a slider drag stops playback; the refresh after the drag ends plays again and
     * clears it.
     */
    private boolean resumeAfterAdjust = false;
    /** Whether a slow preview preparation is running. */
    private volatile boolean preparing = false;
    /**
     * Fires 140 ms after preparing starts and locks the inspector only if the preview is still not
     * ready.
     */
    private Timer lockTimer;
    /**
     * Unlocks after 8 s even when no frame arrives.
     */
    private Timer lockTimeout;

    /** Background "find what's sensitive" job — scans the video and adds blur areas. */
    private SwingWorker<Object, Void> scanJob;
    /**
     * Read by the scan through its cancel check; set by the Cancel button.
     */
    private volatile boolean scanCancel;

    /**
     * Both timers are stopped on every call, so an older timer cannot lock or unlock after a newer
     * state has been set.
     */
    private void setPreparing(boolean on) {
        preparing = on;
        if (lockTimer != null) {
            lockTimer.stop();
        }
        if (lockTimeout != null) {
            lockTimeout.stop();
        }
        if (on) {
            // Only lock when preparing takes longer than a moment.
            lockTimer = new Timer(140, e -> {
                if (preparing) {
                    inspectorLock.setLocked(true);
                    stage.repaint();
                }
            });
            lockTimer.setRepeats(false);
            lockTimer.start();
            // Unlock anyway if the preview never reports ready.
            lockTimeout = new Timer(8000, e -> setPreparing(false));
            lockTimeout.setRepeats(false);
            lockTimeout.start();
        } else {
            // Turning it off unlocks at once.
            inspectorLock.setLocked(false);
        }
        // The stage draws its preparing banner only while locked, so it is repainted either way.
        stage.repaint();
    }

    /** Called once the preview is ready; unlocks the inspector. */
    private void previewReady() {
        // Called from Stage.setFrame for every frame shown; only the first one after a refresh has
        // work to do.
        if (preparing) {
            setPreparing(false);
        }
    }

    /** Refresh the preview once an adjustment ends. */
    private void adjustDone() {
        // The 40 ms refresh replaces the 220 ms one that the last slider change scheduled.
        scheduleRefresh(40);
    }

    /**
     * Publishes a new preview snapshot and layout, then shows a still or keeps playing from the
     * playhead.
     */
    private void refreshNow() {
        // The preview works from a copy; the tool modes below strip parts of that copy and never
        // touch the live project.
        EditProject edit = project.copy();
        if (mode == Mode.CROP) {
            // Crop works on the RAW frame; nothing else may be in the way while you frame it.
            edit.crop = null;
            edit.style = new EditProject.Style();
            edit.zoom = false;
            edit.texts.clear();
            edit.blurs.clear();
        } else if (mode == Mode.BLUR) {
            // Blur boxes are placed without zoom.
            edit.zoom = false;
        }
        // The preview fits within 960x540, with an even height of at least 90.
        var layout = EditRender.layout(edit, info, 0);
        // Example: a 1280 x 720 canvas gives fit 0.75 and height 540; a 100 x 57 canvas keeps fit
        // 1.0, its height 57 is rounded down to even 56 and then raised to 90.
        double fit = Math.min(1.0, Math.min((double) PREVIEW_MAX_W / layout.canvasW, (double) PREVIEW_MAX_H / layout.canvasH));
        int height = Math.max(90, (int) Math.round(layout.canvasH * fit) & ~1);
        // The snapshot is published before the layout built from it; both are volatile so the
        // player thread sees the new values.
        previewProject = edit;
        previewLayout = EditRender.layout(edit, info, height);
        // Lock the inspector until the preview is ready.
        setPreparing(true);

        // While a slider is held, only still frames are drawn.
        if (sliding) {
            // Scrubbing pauses playback; it resumes once the adjustment is done.
            if (player.isPlaying()) {
                resumeAfterAdjust = true;
                player.stop();
                updatePlay();
            }
            player.still(playhead);
            return;
        }
        // Keep playing through the change; if paused, stay paused.
        if (player.isPlaying() || resumeAfterAdjust) {
            resumeAfterAdjust = false;
            player.play(playhead);
            updatePlay();
        } else {
            player.still(playhead);
        }
    }

    /** Reload the preview and the timeline's thumbnails. The edits are kept. */
    private void refreshEditor() {
        // Refreshing during an export is refused with a message.
        if (busy) {
            status.setText("Wait until the export has finished, then refresh.");
            return;
        }
        Object[] options = {"Refresh", "Cancel"};
        // Refresh, index 0, is the default button.
        int choice = JOptionPane.showOptionDialog(this,
                "<html><div style='width:320px'><b>Refresh the editor?</b><br><br>"
                        + "Playback stops, and the preview and the timeline’s pictures are loaded again. "
                        + "Your edits are kept.</div></html>",
                "ATCapture Studio", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[0]);
        // Any answer but Refresh, or a window closed meanwhile, ends here.
        if (choice != 0 || closed) {
            return;
        }

        // Playback, the pending resume, slider state and the inspector lock are reset before the
        // preview is rebuilt.
        player.stop();
        resumeAfterAdjust = false;
        sliding = false;
        setPreparing(false);

        // All four thumbnail structures are emptied together; loader tasks still submitted find an
        // empty queue and return, and the timeline asks for frames afresh on its next paint.
        thumbs.clear();
        thumbsWanted.clear();
        thumbAsked.clear();
        thumbQueue.clear();

        refreshNow();
        updatePlay();
        updateTime();
        updateButtons();
        timeline.revalidate();
        timeline.repaint();
        stage.repaint();
        status.setText("Refreshed.");
    }

    /**
     * Ignored while busy.
     */
    private void togglePlay() {
        if (busy) {
            return;
        }
        // Stopping draws a still at the playhead, so the stage shows exactly where playback
        // stopped.
        if (player.isPlaying()) {
            player.stop();
            player.still(playhead);
        } else {
            // Pressing play at the end starts again from the top.
            boolean atEnd = playhead >= project.duration() - 0.05
                    || (playedToEnd && playhead >= project.duration() - 1.0 / 15);
            // Cleared on every play, so the wider tolerance applies only right after playback
            // reached the end.
            playedToEnd = false;
            if (atEnd) {
                playhead = 0;
            }
            player.play(playhead);
        }
        updatePlay();
    }

    /**
     * Icon, tooltip and accessible name all follow the player's current state.
     */
    private void updatePlay() {
        boolean playing = player.isPlaying();
        play.setIcon(new PlayIcon(playing, Theme.fg()));
        play.setToolTipText(playing ? "Pause (Space)" : "Play (Space)");
        play.getAccessibleContext().setAccessibleName(playing ? "Pause" : "Play");
    }

    private void updateTime() {
        time.setText(Ffmpeg.clock(playhead) + "  /  " + Ffmpeg.clock(project.duration()));
        // Size the label for the full duration with every digit at its widest, so it doesn't jitter.
        String sample = Ffmpeg.clock(project.duration()) + "  /  " + Ffmpeg.clock(project.duration());
        // Every digit is replaced with 8 only to count the digits; the width itself comes from the
        // widest real digit below.
        String widest = sample.replaceAll("[0-9]", "8");
        FontMetrics m = time.getFontMetrics(time.getFont());
        int digit = 0;
        for (char c = '0'; c <= '9'; c++) {
            digit = Math.max(digit, m.charWidth(c));
        }
        // The width of the text without its digits, plus every digit at the widest digit's width,
        // plus 4 px: six digits at 8 px add 48 px.
        int width = m.stringWidth(widest.replace("8", ""))
                + digit * (int) widest.chars().filter(ch -> ch == '8').count() + 4;
        Dimension size = new Dimension(width, time.getPreferredSize().height);
        // Sizes are set only when they change, so a playhead tick does not revalidate the
        // transport.
        if (!size.equals(time.getPreferredSize()) || time.getMinimumSize().width != width) {
            time.setPreferredSize(size);
            time.setMinimumSize(size);
            time.setMaximumSize(size);
            time.revalidate();
        }
    }

    /**
     * Called after every change and whenever busy changes.
     */
    private void updateButtons() {
        undoBtn.setEnabled(!undo.isEmpty() && !busy);
        redoBtn.setEnabled(!redo.isEmpty() && !busy);
        // The upload label tells whether Upload will render first.
        boolean dirty = project.isEdited(info.duration);
        upload.setText(dirty ? "Export & upload" : "Upload");
        // Upload and Save are disabled only while busy; render decides later whether encoding is
        // needed.
        upload.setEnabled(!busy);
        save.setEnabled(!busy);
    }

    // ===================================================================== transport

    private JComponent transport() {
        // Play, time, split and delete on the left; a shortcut hint and timeline zoom on the
        // right.
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBorder(Ui.pad(8, 14, 6, 14));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        left.setOpaque(false);
        // FlatLaf draws it as a rounded-rectangle button.
        play.putClientProperty("JButton.buttonType", "roundRect");
        play.setPreferredSize(new Dimension(40, 34));
        play.addActionListener(e -> togglePlay());
        // Sets the first play icon.
        updatePlay();
        time.setFont(Theme.font(13, Font.BOLD));

        // Split and delete repeat the S and Delete keys for the mouse.
        JButton split = new JButton(StudioIcons.icon(StudioIcons::split, 20, null));
        split.putClientProperty("JButton.buttonType", "roundRect");
        split.setPreferredSize(new Dimension(40, 34));
        split.setToolTipText("Split the part under the playhead (S)");
        split.getAccessibleContext().setAccessibleName("Split at playhead");
        split.addActionListener(e -> split());
        JButton delete = new JButton(StudioIcons.icon(StudioIcons::trash, 20, Color.WHITE));
        Ui.asDanger(delete);
        // Appends a margin to whatever style Ui.asDanger put on the button.
        delete.putClientProperty("FlatLaf.style", delete.getClientProperty("FlatLaf.style") + "; margin: 6,10,6,10");
        delete.setPreferredSize(new Dimension(40, 34));
        delete.setToolTipText("Delete the selected part, text or blur (Delete)");
        delete.getAccessibleContext().setAccessibleName("Delete selected");
        delete.addActionListener(e -> deleteSelected());

        left.add(play);
        left.add(time);
        left.add(Box.createHorizontalStrut(10));
        left.add(split);
        left.add(delete);
        bar.add(left, BorderLayout.WEST);

        JPanel zoom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        zoom.setOpaque(false);
        // A minus sign character rather than a hyphen.
        JButton out = Ui.ghost("\u2212");
        out.setToolTipText("Zoom the timeline out (Ctrl+wheel)");
        // 0.8 and 1.25 are exact inverses, so one step out then one step in returns to the same
        // scale.
        out.addActionListener(e -> timeline.zoomBy(0.8));
        JButton in = Ui.ghost("+");
        in.setToolTipText("Zoom the timeline in (Ctrl+wheel)");
        in.addActionListener(e -> timeline.zoomBy(1.25));
        JButton fit = Ui.ghost("Fit");
        fit.setToolTipText("Show the whole video");
        // Scales the timeline to show the whole video in the viewport's current width.
        fit.addActionListener(e -> timeline.fit(timelineScroll.getViewport().getWidth()));
        zoom.add(Ui.caption("Space play \u00b7 S split \u00b7 Del delete \u00b7 Ctrl+Z undo"));
        // None of these take focus, so clicking them leaves focus where the key bindings expect
        // it.
        for (JButton edit : new JButton[]{split, delete, out, in, fit}) {
            edit.setFocusable(false);
        }
        zoom.add(out);
        zoom.add(in);
        zoom.add(fit);
        bar.add(zoom, BorderLayout.EAST);
        return bar;
    }

    // ===================================================================== keyboard

    private void keys() {
        // Bindings live on the root pane, so they work wherever focus is in the window.
        JRootPane root = getRootPane();
        // The true flag makes these keys do nothing here while a text field, slider or combo box
        // has focus, leaving the key to that control.
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), this::togglePlay, true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_S, 0), this::split, true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), this::deleteSelected, true);
        // Undo and redo pass false, so Ctrl+Z and Ctrl+Y act on the project even while a field has
        // focus.
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), this::undo, false);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), this::redo, false);
        // Ctrl+Shift+Z is a second redo key.
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), this::redo, false);
        // Arrow keys step a sixth of a second; with Shift they step 5 s.
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), () -> seek(playhead - 1.0 / 6), true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), () -> seek(playhead + 1.0 / 6), true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), () -> seek(playhead - 5), true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), () -> seek(playhead + 5), true);
        // Home and End jump to the ends of the edited video.
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), () -> seek(0), true);
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), () -> seek(project.duration()), true);
        // Escape first leaves a crop or blur tool; with no tool active it clears the selection.
        bind(root, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), () -> {
            if (mode != Mode.NONE) {
                mode = Mode.NONE;
                showTab(tab);
                scheduleRefresh(10);
            } else if (selected != null) {
                select(null);
            }
        }, false);
    }

    /** Bind a global key; optionally ignore it while the user is typing or adjusting a control. */
    private void bind(JRootPane root, KeyStroke key, Runnable action, boolean ignoreInFields) {
        // The key stroke's text form gives each binding a distinct action name.
        String name = "studio-" + key;
        // WHEN_IN_FOCUSED_WINDOW lets the key fire while any component in the window has focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, name);
        root.getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                // Only text components, sliders and combo boxes are passed over; with any other
                // owner the action runs.
                if (ignoreInFields && (focus instanceof JTextComponent
                        || focus instanceof JSlider || focus instanceof JComboBox)) {
                    return; // let the keystroke do what it normally does there
                }
                action.run();
            }
        });
    }

    // ===================================================================== inspector

    /** Show the named inspector tab. */
    private void showTab(String name) {
        // Set before the tab is selected, so the tabbed pane's change listener sees no change and
        // does not call back.
        tab = name;
        // Select the tab and move the shared inspector view into it.
        int index = sectionNames.indexOf(name);
        // An unknown name leaves the selection as it is but still builds a page below, the Edit
        // page by default.
        if (index >= 0) {
            if (sections.getSelectedIndex() != index) {
                sections.setSelectedIndex(index);
            }
            JPanel page = (JPanel) sections.getComponentAt(index);
            // Adding to the new page removes the view from the page it was in, so only one page
            // shows it at a time.
            if (inspectorView.getParent() != page) {
                page.add(inspectorView, BorderLayout.CENTER);
            }
        }
        // Modes are per-tab tools: blur belongs to "blur", crop belongs to "edit". Leaving the
        // tab must leave the mode, or the preview stays stuck in a tool you can no longer see.
        if (!"blur".equals(name) && mode == Mode.BLUR) {
            mode = Mode.NONE;
            scheduleRefresh(10);
        }
        if (!"edit".equals(name) && mode == Mode.CROP) {
            mode = Mode.NONE;
            scheduleRefresh(10);
        }

        // The page is built new each time from the current project, selection and job state.
        JPanel page = column();
        switch (name) {
            case "look" -> lookTab(page);
            case "captions" -> captionsTab(page);
            case "style" -> styleTab(page);
            case "zoom" -> zoomTab(page);
            case "text" -> textTab(page);
            case "blur" -> blurTab(page);
            case "audio" -> audioTab(page);
            case "export" -> exportTab(page);
            // Covers "edit" and any other name.
            default -> editTab(page);
        }
        // The previous page is replaced by the new one.
        inspector.removeAll();
        inspector.add(page, BorderLayout.NORTH);
        inspector.revalidate();
        inspector.repaint();
    }

    /**
     * A transparent vertical stack used as each tab's page.
     */
    private static JPanel column() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        return p;
    }

    /** Left-align a row so short sections don't float in the middle of the sidebar. */
    private static JComponent left(JComponent c) {
        c.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        if (!(c instanceof JLabel) && !(c instanceof JCheckBox) && !(c instanceof JButton)) {
            // BoxLayout honors maximumSize; without this a field can grow to any height.
            c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        }
        return c;
    }

    /**
     * Title, optional wrapped description, then 14 px of space before the section's controls.
     */
    private static void heading(JPanel p, String title, String body) {
        p.add(left(Ui.heading(title, 16)));
        if (body != null) {
            p.add(Box.createVerticalStrut(4));
            p.add(wrapped(body, 12.5f));
        }
        p.add(Box.createVerticalStrut(14));
    }

    /** A paragraph that wraps to the sidebar's width. */
    private static JComponent wrapped(String text, float size) {
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        // The trailing inset is what keeps the last word from touching the sidebar edge.
        area.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 14));
        area.setFont(Theme.font(size));
        area.setForeground(Theme.fg2());
        area.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Twelve columns give it a small minimum width; the unbounded maximum lets BoxLayout
        // stretch it across the sidebar.
        area.setColumns(12); // minimum width
        area.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return area;
    }

    /**
     * A bold section label with 12 px above and 6 px below.
     */
    private static void label(JPanel p, String text) {
        p.add(Box.createVerticalStrut(12));
        JLabel l = new JLabel(text);
        l.setFont(Theme.font(12, Font.BOLD));
        l.setForeground(Theme.fg2());
        p.add(left(l));
        p.add(Box.createVerticalStrut(6));
    }


    /**
     * Non-null while pauses or fillers are being found; the Edit tab then shows progress and
     * Cancel instead of the tighten controls.
     */
    private SwingWorker<Object, Void> tightenJob;
    /**
     * Read by the worker's cancel check.
     */
    private volatile boolean tightenCancel;
    /**
     * Progress text written by the worker thread and copied onto tightenLabel by a timer.
     */
    private volatile String tightenStep = "";
    /**
     * The caption on the Edit page built last; a rebuild replaces it, so the timer writes to the
     * one on screen.
     */
    private JLabel tightenLabel;
    /**
     * Pause length picked in the Edit tab, in seconds; it is not part of the project, so changing
     * it makes no undo entry.
     */
    private double tightenPause = 1.0;


    // ================================================================
    // Layout helpers
    // ================================================================

    /** Buttons in a row share equal widths and the row takes only the width it needs. */
    private JPanel row(JComponent... parts) {
        // One row of equal cells with 6 px gaps, so every button gets the width of the widest.
        final JPanel p = new JPanel(new GridLayout(1, parts.length, 6, 0));
        p.setOpaque(false);
        for (final JComponent c : parts) {
            // A margin is appended to a FlatLaf style string once; a style that already holds a
            // margin of 7 is left alone.
            if (c instanceof JButton && ((JButton) c).getClientProperty("FlatLaf.style") instanceof String) {
                final String s = (String) ((JButton) c).getClientProperty("FlatLaf.style");
                if (!s.contains("margin: 7")) ((JButton) c).putClientProperty("FlatLaf.style", s + "; margin: 7,8,7,8");
            }
            // Every button in a row gets 13 pt text.
            if (c instanceof JButton) ((JButton) c).setFont(((JButton) c).getFont().deriveFont(13f));
            p.add(c);
        }
        // left() aligns the row and caps its height.
        return (JPanel) left(p);
    }


    /** A segmented picker: small toggles, equal widths, never stretched. */
    private JPanel segmented(String[] labels, String[] values, String selectedValue, Consumer<String> onPick) {
        // One row of equal cells with 4 px gaps; the button group keeps one chip picked at a time.
        final JPanel p = new JPanel(new GridLayout(1, labels.length, 4, 0));
        p.setOpaque(false);
        final ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < labels.length; i++) {
            final String value = values[i];
            // A chip starts picked when its value equals selectedValue; when none matches, such as
            // matchSpeed returning "" for 0.75x, no chip is picked.
            final javax.swing.JToggleButton chip = new javax.swing.JToggleButton(labels[i],
                    value.equals(selectedValue));
            chip.putClientProperty("FlatLaf.style",
                    "selectedBackground: $Button.default.background; selectedForeground: #ffffff; "
                            + "background: $Panel.background; borderWidth: 0; focusWidth: 1; innerFocusWidth: 0; "
                            + "arc: 10; margin: 6,2,6,2; background: $Button.background; borderWidth: 1");
            chip.setFont(Theme.font(12f, java.awt.Font.BOLD));
            chip.addActionListener(e -> {
                // selectedValue is the value when the page was built, so clicking the chip already
                // picked makes no edit and no undo entry. Any real pick is an edit, which rebuilds
                // the page with the new value.
                if (!value.equals(selectedValue)) edit(() -> onPick.accept(value));
            });
            group.add(chip);
            p.add(chip);
        }
        return (JPanel) left(p);
    }


    /** Slider whose value readout label is kept as a client property. */
    private JSlider slider(int min, int max, int value, java.util.function.IntFunction<String> label,
                           java.util.function.IntConsumer onChange) {
        // Every change goes through onChange and changed(false); the readout is kept as a client
        // property for sliderRow.
        final JSlider s = new JSlider(min, max, value);
        final JLabel readout = new JLabel(label.apply(value));
        readout.setFont(Theme.font(12f, java.awt.Font.BOLD));
        // One undo entry per gesture: the first change of a drag pushes the state, and the flag
        // resets when the drag ends. A keyboard step is never adjusting, so each step is its own
        // undo entry.
        final boolean[] open = {false};
        s.addChangeListener(e -> {
            if (!open[0]) {
                changing();
                open[0] = true;
            }
            // Keeps sliding in step with the drag, so refreshNow draws stills and changed() uses
            // the 90 ms delay while the knob is held.
            sliding = s.getValueIsAdjusting();
            readout.setText(label.apply(s.getValue()));
            onChange.accept(s.getValue());
            changed(false);
            // On release the flag resets and adjustDone schedules the refresh that resumes
            // playback if the drag paused it.
            if (!s.getValueIsAdjusting()) {
                open[0] = false;
                adjustDone();
            }
        });
        // sliderRow places the readout next to the slider.
        s.putClientProperty("atc.valueLabel", readout);
        return s;
    }


    /** Wraps a slider with its readout for a clean one-line row. */
    private JPanel sliderRow(JSlider s) {
        final JPanel p = new JPanel(new BorderLayout(10, 0));
        p.setOpaque(false);
        p.add(s, BorderLayout.CENTER);
        final JLabel readout = (JLabel) s.getClientProperty("atc.valueLabel");
        // A fixed 52 px readout keeps the slider from changing width as the text goes from 5% to
        // 100%.
        readout.setPreferredSize(new Dimension(52, 20));
        p.add(readout, BorderLayout.EAST);
        return (JPanel) left(p);
    }


    /** A check box whose changes are applied as an edit. */
    private JCheckBox switchBox(String text, boolean selectedNow, Consumer<Boolean> onValue) {
        final JCheckBox box = new JCheckBox(text, selectedNow);
        box.setFont(Theme.font(13f));
        // Each click is one edit with its own undo entry.
        box.addActionListener(e -> edit(() -> onValue.accept(box.isSelected())));
        left(box);
        return box;
    }


    // ================================================================
    // Edit tab — segments, speed, tighten, crop
    // ================================================================

    private void editTab(JPanel body) {
        heading(body, "Cut & speed",
                "Click a part in the timeline to select it. Split at the playhead, delete what you don’t "
                        + "need, drag the ends of a part to trim it.");

        // The selected part, or the one under the playhead.
        final EditProject.Segment seg = currentSegment();
        // Shown counting from 1: the third of five parts reads Part 3 of 5.
        label(body, "Part " + (project.segments.indexOf(seg) + 1) + " of " + project.segments.size());
        body.add(left(Ui.caption(Ffmpeg.clock(seg.s) + " – " + Ffmpeg.clock(seg.e) + " of the recording  "
                + "·  plays " + Ffmpeg.clock(seg.outLength()))));

        final JButton split = Ui.secondary("Split at playhead");
        split.addActionListener(e -> split());
        final JButton delete = Ui.danger("Delete part");
        // The only part cannot be deleted, matching the check in deleteSelected.
        delete.setEnabled(project.segments.size() > 1);
        delete.addActionListener(e -> {
            // Selects this part first, so deleteSelected deletes it.
            selected = seg;
            deleteSelected();
        });
        body.add(Box.createVerticalStrut(10));
        body.add(row(split, delete));


        // Speed
        label(body, "Speed of this part");
        final String speedNow = String.valueOf(seg.speed);
        // Values are matched as text; a speed outside the five choices shows no chip picked.
        body.add(segmented(new String[]{"0.5×", "1×", "1.5×", "2×", "4×"},
                new String[]{"0.5", "1.0", "1.5", "2.0", "4.0"}, matchSpeed(seg.speed),
                value -> {
                    // The index is looked up when the chip is clicked; when the part is no longer
                    // in the list it is -1 and the speed stays as it is.
                    final int i = project.segments.indexOf(seg);
                    if (i >= 0) project.setSpeed(i, Double.parseDouble(value));
                }));
        body.add(Box.createVerticalStrut(4));
        body.add(left(Ui.caption("Sound is sped up without changing pitch.")));

        // Tighten: cut long pauses or filler words.
        label(body, "Tighten");
        // While a tighten job runs, its progress and Cancel take the place of the controls.
        if (tightenJob != null) {
            tightenLabel = Ui.caption(tightenStep);
            body.add(left(tightenLabel));

            final JButton cancel = Ui.secondary("Cancel");
            // Only raises the flag; the worker notices, and its done() rebuilds the tab.
            cancel.addActionListener(e -> tightenCancel = true);
            body.add(Box.createVerticalStrut(6));
            body.add(row(cancel));
        } else {
            body.add(left(Ui.caption("Pauses longer than")));
            body.add(Box.createVerticalStrut(4));

            final JPanel thr = new JPanel(new GridLayout(1, 3, 4, 0));
            thr.setOpaque(false);
            final ButtonGroup g = new ButtonGroup();
            // Three pause lengths; the picked one is stored in tightenPause.
            for (double v : new double[]{0.5, 1.0, 2.0}) {
                // 0.5 is written as is, the others as whole numbers: 1 s and 2 s.
                final javax.swing.JToggleButton t = new javax.swing.JToggleButton(
                        (v == 0.5 ? "0.5" : String.valueOf((int) v)) + " s",
                        v == tightenPause);
                t.putClientProperty("FlatLaf.style",
                        "selectedBackground: $Button.default.background; selectedForeground: #ffffff; "
                                + "background: $Panel.background; borderWidth: 0; focusWidth: 1; innerFocusWidth: 0; "
                                + "arc: 10; margin: 6,2,6,2; background: $Button.background; borderWidth: 1");
                t.setFont(Theme.font(12f, java.awt.Font.BOLD));
                // No edit and no rebuild; the next tighten(false) reads the value.
                t.addActionListener(e -> tightenPause = v);
                g.add(t);
                thr.add(t);
            }
            thr.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
            thr.setMaximumSize(new Dimension(Integer.MAX_VALUE, thr.getPreferredSize().height));
            body.add(thr);

            final JButton pauses = Ui.secondary("Remove pauses");
            pauses.setToolTipText("Cut quiet stretches out of the recording (a little of each is kept)");
            pauses.addActionListener(e -> tighten(false));
            final JButton fillers = Ui.secondary("Remove “um”, “uh”");
            fillers.setToolTipText("Find filler words in the speech and cut them out (listens to the recording on this PC)");
            fillers.addActionListener(e -> tighten(true));
            body.add(Box.createVerticalStrut(8));
            body.add(row(pauses, fillers));
            body.add(Box.createVerticalStrut(4));
            body.add(left(Ui.caption("Ctrl+Z puts everything back.")));
        }

        // Crop
        label(body, "Crop");
        // In crop mode the tab shows Done and No crop; the box itself is drawn on the stage.
        if (mode == Mode.CROP) {
            body.add(wrapped("Drag on the video to choose the area to keep, then press Done.", 12));
            final JButton done = Ui.primary("Done");
            // Dragging already stored the crop, so Done only leaves the mode and refreshes the
            // styled preview.
            done.addActionListener(e -> {
                mode = Mode.NONE;
                showTab("edit");
                scheduleRefresh(10);
            });
            final JButton reset = Ui.secondary("No crop");
            // Removes the crop as an undoable edit; crop mode stays on.
            reset.addActionListener(e -> edit(() -> project.crop = null));
            body.add(Box.createVerticalStrut(8));
            body.add(row(done, reset));
        } else {
            final JButton crop = Ui.secondary(project.crop == null ? "Crop…" : "Change crop…");
            // Enters crop mode with playback stopped; the refresh shows the raw frame to frame
            // against.
            crop.addActionListener(e -> {
                mode = Mode.CROP;
                player.stop();
                showTab("edit");
                scheduleRefresh(10);
            });
            final JButton none = Ui.ghost("Remove crop");
            // Remove crop is hidden when there is no crop.
            none.setVisible(project.crop != null);
            none.addActionListener(e -> edit(() -> project.crop = null));
            body.add(row(crop, none));
            if (project.crop != null) {
                // Height 0 gives the full-size layout, whose crop size in pixels is shown next to
                // the source size.
                final EditRender.Layout lay = EditRender.layout(project, info, 0);
                body.add(Box.createVerticalStrut(4));
                body.add(left(Ui.caption("Keeping " + lay.cw + " × " + lay.ch + " of " + info.width + " × " + info.height)));
            }
        }
    }


    /**
     * The speed as one of the five chip values, compared within 0.001; "" when none matches.
     */
    private static String matchSpeed(double s) {
        for (String v : new String[]{"0.5", "1.0", "1.5", "2.0", "4.0"})
            if (Math.abs(Double.parseDouble(v) - s) < 0.001) return v;
        return "";
    }


    // ================================================================
    // Style tab
    // ================================================================

    private void styleTab(JPanel body) {
        heading(body, "Style",
                "Put your recording on a background with rounded corners and a soft shadow — ready for a "
                        + "product demo or social media.");

        // Presets
        label(body, "Presets");
        final JButton none = Ui.secondary("Original");
        // Original replaces the whole style with defaults, aspect included.
        none.addActionListener(e -> edit(() -> project.style = new EditProject.Style()));
        final JButton showcase = Ui.secondary("Showcase");
        // Showcase sets four fields and keeps the current aspect; Social 9:16 also sets the
        // aspect.
        showcase.addActionListener(e -> edit(() -> {
            project.style.background = "gradient:aurora";
            project.style.padding = 0.07;
            project.style.radius = 0.025;
            project.style.shadow = true;
        }));
        final JButton social = Ui.secondary("Social 9:16");
        social.addActionListener(e -> edit(() -> {
            project.style.background = "gradient:sunset";
            project.style.padding = 0.05;
            project.style.radius = 0.03;
            project.style.shadow = true;
            project.style.aspect = "9:16";
        }));
        body.add(row(none, showcase, social));

        // Backgrounds
        label(body, "Background");
        // A 2 x 6 grid: none, the gradients, four solid colours and the custom picker.
        final JPanel swatches = new JPanel(new GridLayout(2, 6, 6, 6));
        swatches.setOpaque(false);
        swatches.add(swatch("none", null, "No background"));
        // Each entry gives a name and two hex colours; the name, capitalised, is the tooltip.
        for (String[] g : EditRender.GRADIENTS) {
            swatches.add(swatch("gradient:" + g[0], new Color[]{Color.decode(g[1]), Color.decode(g[2])},
                    g[0].substring(0, 1).toUpperCase() + g[0].substring(1)));
        }
        for (String c : new String[]{"#FFFFFF", "#F2F2EF", "#111114", "#2F62F2"}) {
            // A solid colour is drawn as a gradient between two equal colours.
            swatches.add(swatch("color:" + c, new Color[]{Color.decode(c), Color.decode(c)}, c));
        }
        final JButton pick = new JButton("…");
        pick.setToolTipText("Pick a colour");
        pick.addActionListener(e -> {
            // The chooser opens on a fixed blue, not on the current background.
            final Color chosen = javax.swing.JColorChooser.showDialog(this, "Background colour",
                    Color.decode("#2F62F2"));
            // Stored as color:#RRGGBB, the same form the solid swatches use: red 47, green 98,
            // blue 242 become color:#2F62F2.
            if (chosen != null) edit(() -> project.style.background = String.format("color:#%02X%02X%02X",
                    chosen.getRed(), chosen.getGreen(), chosen.getBlue()));
        });
        swatches.add(pick);
        body.add(left(swatches));

        // Padding + corners
        label(body, "Padding");
        // Percent on the slider, fraction in the project: 7 becomes 0.07.
        body.add(sliderRow(slider(0, 20, (int) Math.round(project.style.padding * 100), v -> v + "%",
                v -> project.style.padding = v / 100.0)));
        label(body, "Rounded corners");
        // Same mapping, 0 to 10 becoming 0.00 to 0.10; 0 reads Off.
        body.add(sliderRow(slider(0, 10, (int) Math.round(project.style.radius * 100), v -> v == 0 ? "Off" : v + "",
                v -> project.style.radius = v / 100.0)));
        body.add(Box.createVerticalStrut(8));
        body.add(switchBox("Soft shadow", project.style.shadow, v -> project.style.shadow = v));

        // Aspect
        label(body, "Shape");
        // "source" keeps the recording's own shape.
        body.add(segmented(new String[]{"Original", "16:9", "9:16", "1:1", "4:5"},
                new String[]{"source", "16:9", "9:16", "1:1", "4:5"}, project.style.aspect,
                value -> project.style.aspect = value));
        body.add(Box.createVerticalStrut(4));
        body.add(left(Ui.caption("9:16 fits Reels, Shorts and TikTok; 1:1 and 4:5 fit feeds.")));

        logoSection(body);
    }


    /** A background swatch: a gradient tile, or a struck-through tile for "no background". */
    private JComponent swatch(String value, Color[] colors, String tip) {
        // Worked out when the page is built; a pick rebuilds the tab, so the ring moves to the new
        // swatch.
        final boolean chosen = value.equals(project.style.background);
        final JComponent swatch = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                final Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                final int w = getWidth(), h = getHeight();
                // The none swatch is a plain tile crossed by a diagonal line.
                if (colors == null) {
                    g2.setColor(Theme.surface3());
                    g2.fillRoundRect(2, 2, w - 4, h - 4, 10, 10);
                    g2.setColor(Theme.negative());
                    g2.setStroke(new BasicStroke(2f));
                    g2.drawLine(8, h - 8, w - 8, 8);
                } else {
                    g2.setPaint(new GradientPaint(0, 0, colors[0], w, h, colors[1]));
                    g2.fillRoundRect(2, 2, w - 4, h - 4, 10, 10);
                    // A faint outline keeps light swatches visible against a light sidebar.
                    g2.setColor(Theme.withAlpha(java.awt.Color.BLACK, 40));
                    g2.drawRoundRect(2, 2, w - 5, h - 5, 10, 10);
                }
                // The accent ring marks the current background or keyboard focus.
                if (chosen || isFocusOwner()) {
                    g2.setColor(Theme.accent());
                    g2.setStroke(new BasicStroke(2.5f));
                    g2.drawRoundRect(1, 1, w - 3, h - 3, 12, 12);
                }
                g2.dispose();
            }
        };
        swatch.setPreferredSize(new Dimension(40, 34));
        swatch.setToolTipText(tip);
        // Focusable with an Enter key handler, so swatches also work from the keyboard.
        swatch.setFocusable(true);
        swatch.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // Clicks and Enter run the same edit.
        final Runnable use = () -> edit(() -> project.style.background = value);
        swatch.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                use.run();
            }
        });
        swatch.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent e) {
                if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) use.run();
            }
        });
        return swatch;
    }


    // ----------------------------------------------------------------
    // Logo / watermark
    // ----------------------------------------------------------------

    private void logoSection(JPanel body) {
        label(body, "Logo / watermark");
        // The project's logo object as it was when the page was built.
        final EditProject.Logo lg = project.logo;
        // Without a logo only the Add button and a hint are shown.
        if (lg == null) {
            final JButton add = Ui.secondary("Add logo…");
            add.addActionListener(e -> chooseLogo());
            body.add(row(add));
            body.add(Box.createVerticalStrut(4));
            body.add(wrapped("A PNG with a transparent background looks best.", 12));
            return;
        }
        body.add(left(Ui.caption(new File(lg.path).getName())));
        body.add(Box.createVerticalStrut(6));
        // The five positions span two rows sharing one value; the row without the current position
        // shows no chip picked.
        body.add(segmented(new String[]{"Top left", "Top right", "Centre"},
                new String[]{"top-left", "top-right", "center"}, lg.position, p -> lg.position = p));
        body.add(Box.createVerticalStrut(4));
        body.add(segmented(new String[]{"Bottom left", "Bottom right"},
                new String[]{"bottom-left", "bottom-right"}, lg.position, p -> lg.position = p));

        label(body, "Logo size");
        // Size 4% to 40% and opacity 10% to 100%, both stored as fractions.
        body.add(sliderRow(slider(4, 40, (int) Math.round(lg.size * 100), v -> v + "%", v -> lg.size = v / 100.0)));
        label(body, "Logo opacity");
        body.add(sliderRow(slider(10, 100, (int) Math.round(lg.opacity * 100), v -> v + "%", v -> lg.opacity = v / 100.0)));

        final JButton swap = Ui.secondary("Change…");
        swap.addActionListener(e -> chooseLogo());
        final JButton rem = Ui.danger("Remove logo");
        // Removing the logo is one undoable edit.
        rem.addActionListener(e -> edit(() -> project.logo = null));
        body.add(Box.createVerticalStrut(8));
        body.add(row(swap, rem));
    }


    private void chooseLogo() {
        final JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Logo or watermark");
        fc.setFileFilter(new FileNameExtensionFilter("Pictures (png, jpg, gif, bmp)", "png", "jpg", "jpeg", "gif", "bmp"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        final File f = fc.getSelectedFile();
        // ImageIO.read returns null when no reader recognises the file, which is treated like a
        // read failure.
        try { // Make sure it really is a picture.
            if (javax.imageio.ImageIO.read(f) == null) throw new java.io.IOException("not a picture");
        } catch (Exception ex) {
            SweetAlert.showAlert("That file couldn’t be opened as a picture.");
            return;
        }
        // The first pick creates the logo; a later pick only changes its path, keeping position,
        // size and opacity.
        edit(() -> {
            if (project.logo == null) project.logo = new EditProject.Logo();
            project.logo.path = f.getAbsolutePath();
        });
    }


    // ================================================================
    // Auto-zoom tab
    // ================================================================

    private void zoomTab(JPanel body) {
        heading(body, "Auto-zoom",
                "Zooms in smoothly where you clicked, follows your next clicks, and zooms back out. Press Play to watch it.");

        // Without recorded clicks the tab shows only an explanation.
        if (clicks.isEmpty()) {
            body.add(wrapped("No clicks were recorded in this video. Record with the new recorder (it "
                    + "notes your clicks) to use auto-zoom.", 12));
            return;
        }
        // Counts only clicks still in the edit; a click whose moment was cut maps to a negative
        // time.
        body.add(switchBox("Zoom in on clicks (" + clicks.stream().filter(c -> project.toOutput(c.t) >= 0).count()
                        + " in the video)", project.zoom,
                v -> {
                    project.zoom = v;
                    // Also saved as a preference, which the constructor reads as the default for
                    // the next recording with clicks.
                    Pref.prefs.putBoolean("_at_auto_zoom", v);
                }));
        label(body, "Strength");
        // 12 to 25 on the slider is 1.2x to 2.5x; Locale.ROOT keeps a dot in the readout.
        body.add(sliderRow(slider(12, 25, (int) Math.round(project.zoomAmount * 10),
                v -> String.format(java.util.Locale.ROOT, "%.1f×", v / 10.0),
                v -> project.zoomAmount = v / 10.0)));
    }


    // ----------------------------------------------------------------
    // Text list
    // ----------------------------------------------------------------

    /** Picks a spot that isn't already used by an overlapping caption. */
    private String freePosition(double from, double to) {
        // Texts whose span overlaps from..to mark their positions as taken. Example: a top text at
        // 2 to 5 s sends a new text at 4 to 7 s to bottom.
        final java.util.Set<String> taken = new java.util.HashSet<>();
        for (final EditProject.TextItem t : project.texts)
            if (t.start < to && t.end > from) taken.add(t.position);
        // The first free spot in this order is used; when all six are taken, bottom is shared.
        for (final String p : new String[]{"top", "bottom", "center", "lower-left", "top-left", "top-right"})
            if (!taken.contains(p)) return p;
        return "bottom";
    }


    /** A row in the text list: start time, a preview of the text, and a delete button. */
    private javax.swing.JComponent textRow(EditProject.TextItem ti) {
        final JPanel card = new JPanel(new BorderLayout(8, 0));
        card.setOpaque(true);
        // The selected text's card takes the accent colours.
        final boolean on = selected == ti;
        card.setBackground(on ? Theme.accentSoft() : Theme.surface2());
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(on ? Theme.accent() : Theme.line()),
                Ui.pad(5, 8, 5, 4)));

        final JButton time = new JButton(Ffmpeg.clock(ti.start));
        time.putClientProperty("JButton.buttonType", "borderless");
        time.setFont(Theme.font(11.5f, java.awt.Font.BOLD));
        time.setToolTipText("Jump to it");
        // Seeks 0.05 s past the start, so the playhead lands inside the text's span.
        time.addActionListener(e -> seek(ti.start + 0.05));

        // Newlines become spaces; a 40-character text shows its first 33 characters and an
        // ellipsis.
        final String preview = ti.text == null ? "" : ti.text.replace('\n', ' ').trim();
        final JButton text = new JButton(preview.isEmpty() ? "(empty)"
                : (preview.length() > 34 ? preview.substring(0, 33) + "…" : preview));
        text.putClientProperty("JButton.buttonType", "borderless");
        text.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        // A font that can show the preview's characters.
        text.setFont(Theme.fontFor(preview, 12.5f));
        text.setToolTipText("Edit this text");
        text.addActionListener(e -> {
            select(ti);
            seek(ti.start + 0.05);
        });

        final JButton del = new JButton("×");
        del.putClientProperty("JButton.buttonType", "borderless");
        del.setToolTipText("Delete this text");
        del.getAccessibleContext().setAccessibleName("Delete this text");
        // Deletes as an edit, clears the selection if it pointed here, then rebuilds the Text tab.
        del.addActionListener(e -> {
            edit(() -> project.texts.remove(ti));
            if (selected == ti) selected = null;
            showTab("text");
        });

        card.add(time, BorderLayout.WEST);
        card.add(text, BorderLayout.CENTER);
        card.add(del, BorderLayout.EAST);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        card.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        final JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(Ui.pad(0, 0, 4, 0));
        wrap.add(card);
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        wrap.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        return wrap;
    }


    // ---- Text ----

    private void textTab(JPanel panel) {
        heading(panel, "Text", "Titles, captions and callouts. They fade in and out; drag them in the timeline to change when they show.");
        JButton add = Ui.primary(project.texts.isEmpty() ? "Add text at playhead" : "Add another text");
        add.addActionListener(e -> {
            EditProject.TextItem fresh = new EditProject.TextItem();
            // Starts at the playhead but at least a second before the end: with a 10 s edit and
            // the playhead at 9.8 s it runs from 9 s to 10 s.
            fresh.start = Math.min(playhead, Math.max(0, project.duration() - 1));
            fresh.end = Math.min(project.duration(), fresh.start + 3);
            // The first text is Your title; later ones are numbered by count, so a third becomes
            // Text 3.
            fresh.text = project.texts.isEmpty() ? "Your title" : "Text " + (project.texts.size() + 1);
            // Don't stack a new text on top of an existing one.
            fresh.position = freePosition(fresh.start, fresh.end);
            edit(() -> project.texts.add(fresh));
            // Selected after the edit, then the tab is rebuilt so its editor opens.
            selected = fresh;
            showTab("text");
        });
        panel.add(row(add));
        if (!project.texts.isEmpty()) {
            label(panel, "Texts (" + project.texts.size() + ")");
            // Sorted by start for the list only; the project keeps the order the texts were added
            // in.
            List<EditProject.TextItem> ordered = new ArrayList<>(project.texts);
            ordered.sort(Comparator.comparingDouble(t -> t.start));
            for (EditProject.TextItem text : ordered) panel.add(textRow(text));
        }

        // The editor below shows only for a selected text that is still in the project.
        if (!(selected instanceof EditProject.TextItem text) || !project.texts.contains(text)) {
            if (!project.texts.isEmpty()) {
                panel.add(Box.createVerticalStrut(6));
                panel.add(left(Ui.caption("Pick a text above (or in the timeline) to edit it.")));
            }
            return;
        }

        label(panel, "Editing");
        label(panel, "Text");
        JTextArea textArea = new JTextArea(text.text, 3, 20);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(Theme.font(14));
        textArea.getAccessibleContext().setAccessibleName("Text");
        // The first keystroke pushes one undo entry; the flag stays set for this text area, so all
        // typing until the tab is rebuilt is one undo step. changed(false) does not rebuild the
        // tab, so the caret stays put.
        final boolean[] typing = {false};
        textArea.getDocument().addDocumentListener(new DocumentListener() {
            void ch() {
                if (!typing[0]) { StudioEditor.this.changing(); typing[0] = true; }
                text.text = textArea.getText();
                StudioEditor.this.changed(false);
                timeline.repaint();
            }
            @Override public void insertUpdate(DocumentEvent e) { ch(); }
            @Override public void removeUpdate(DocumentEvent e) { ch(); }
            @Override public void changedUpdate(DocumentEvent e) { ch(); }
        });
        JScrollPane scroll = new JScrollPane(textArea);
        scroll.setPreferredSize(new Dimension(260, 72));
        panel.add(left(scroll));

        label(panel, "Position");
        panel.add(segmented(new String[]{"Top left", "Top", "Top right"}, new String[]{"top-left", "top", "top-right"}, text.position, v -> text.position = v));
        panel.add(Box.createVerticalStrut(4));
        panel.add(segmented(new String[]{"Middle", "Bottom", "Lower third"}, new String[]{"center", "bottom", "lower-left"}, text.position, v -> text.position = v));

        label(panel, "Font");
        // FONTS entries are key and display name; a text whose font key is not listed shows the
        // first entry.
        JComboBox<String> font = new JComboBox<>();
        int fontIdx = 0;
        for (int i = 0; i < EditRender.FONTS.length; i++) {
            font.addItem(EditRender.FONTS[i][1]);
            if (EditRender.FONTS[i][0].equals(text.font)) fontIdx = i;
        }
        font.setSelectedIndex(fontIdx);
        font.getAccessibleContext().setAccessibleName("Font");
        // Added after the initial selection, so building the box makes no edit; only a real change
        // of key is an edit.
        font.addActionListener(e -> {
            String key = EditRender.FONTS[font.getSelectedIndex()][0];
            if (!key.equals(text.font)) edit(() -> text.font = key);
        });
        panel.add(left(font));

        label(panel, "Size");
        // 3 to 12 on the slider becomes 0.03 to 0.12.
        panel.add(sliderRow(slider(3, 12, (int) Math.round(text.size * 100), v -> "" + v, v -> text.size = v / 100.0)));

        label(panel, "Colour");
        JPanel swatches = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        swatches.setOpaque(false);
        String[] palette = {"#FFFFFF", "#111114", "#FFD60A", "#2F62F2", "#FF3B30", "#34C759", "#FF9500", "#AF52DE"};
        for (String hex : palette) {
            JButton dot = new JButton();
            dot.setPreferredSize(new Dimension(28, 28));
            dot.setBackground(Color.decode(hex));
            // Matched without regard to case, so #ffffff and #FFFFFF both mark white as picked.
            boolean on = hex.equalsIgnoreCase(text.color);
            // The current colour gets a 3 px accent border, the others a 1 px grey one.
            dot.putClientProperty("FlatLaf.style", "arc: 999; borderWidth: " + (on ? 3 : 1) + "; borderColor: " + (on ? Theme.hex(Theme.accent()) : "#9A9AA2"));
            dot.setToolTipText(hex);
            dot.addActionListener(e -> edit(() -> text.color = hex));
            swatches.add(dot);
        }
        JButton pick = new JButton("…");
        pick.setPreferredSize(new Dimension(28, 28));
        pick.setToolTipText("Any colour…");
        pick.putClientProperty("FlatLaf.style", "arc: 999; margin: 0,0,0,0");
        pick.addActionListener(e -> {
            // The chooser opens on the text's current colour.
            Color picked = JColorChooser.showDialog(this, "Text colour", Color.decode(text.color));
            if (picked != null) edit(() -> text.color = String.format("#%02X%02X%02X", picked.getRed(), picked.getGreen(), picked.getBlue()));
        });
        swatches.add(pick);
        panel.add(left(swatches));

        panel.add(Box.createVerticalStrut(8));
        panel.add(switchBox("Dark box behind the text", text.box, on -> text.box = on));

        label(panel, "When");
        panel.add(left(Ui.caption(Ffmpeg.clock(text.start) + " – " + Ffmpeg.clock(text.end))));
        JButton startHere = Ui.secondary("Start here");
        // The start moves to the playhead but stays at least 0.3 s before the end: with the end at
        // 5 s and the playhead at 6 s, the start becomes 4.7 s.
        startHere.addActionListener(e -> edit(() -> text.start = Math.min(playhead, text.end - 0.3)));
        JButton endHere = Ui.secondary("End here");
        // Mirror rule: the end stays at least 0.3 s after the start.
        endHere.addActionListener(e -> edit(() -> text.end = Math.max(playhead, text.start + 0.3)));
        panel.add(Box.createVerticalStrut(6));
        panel.add(row(startHere, endHere));

        JButton delete = Ui.danger("Delete text");
        delete.addActionListener(e -> deleteSelected());
        panel.add(Box.createVerticalStrut(10));
        panel.add(row(delete));
    }

    // ---- Blur ----

    private void blurTab(JPanel panel) {
        heading(panel, "Blur", "Hide a part of the screen — a name, a number, a notification — for as long as you need.");
        JButton add = Ui.primary("Add blur at playhead");
        add.addActionListener(e -> {
            EditProject.BlurItem fresh = new EditProject.BlurItem();
            // Same timing as a new text: up to three seconds from the playhead, starting at least
            // a second before the end.
            fresh.start = Math.min(playhead, Math.max(0, project.duration() - 1));
            fresh.end = Math.min(project.duration(), fresh.start + 3);
            edit(() -> project.blurs.add(fresh));
            selected = fresh;
            // The new box is selected and opened in blur mode, with playback stopped so it is
            // placed on a still.
            mode = Mode.BLUR;
            player.stop();
            showTab("blur");
            scheduleRefresh(10);
        });
        panel.add(row(add));

        // Sensitive info — scan the video and blur what looks like an e-mail, card number,
        // phone number, key or password.
        sensitiveSection(panel);

        // With no live blur selected, only a count and a hint follow.
        if (!(selected instanceof EditProject.BlurItem item) || !project.blurs.contains(item)) {
            if (!project.blurs.isEmpty()) {
                panel.add(Box.createVerticalStrut(10));
                panel.add(left(Ui.caption(project.blurs.size() + " blurred area" + (project.blurs.size() == 1 ? "" : "s") + " — click one in the timeline to change it.")));
            }
            return;
        }
        // Selecting a blur from the timeline arrives here outside blur mode; building the page
        // switches the tool on and draws a still.
        if (mode != Mode.BLUR) { mode = Mode.BLUR; player.stop(); scheduleRefresh(10); }

        label(panel, "Area");
        panel.add(wrapped("Drag the box on the video to move it; drag a corner to resize.", 12));

        label(panel, "When");
        panel.add(left(Ui.caption(Ffmpeg.clock(item.start) + " – " + Ffmpeg.clock(item.end))));
        JButton startHere = Ui.secondary("Start here");
        // Same 0.3 s rules as the text timing buttons.
        startHere.addActionListener(e -> edit(() -> item.start = Math.min(playhead, item.end - 0.3)));
        JButton endHere = Ui.secondary("End here");
        endHere.addActionListener(e -> edit(() -> item.end = Math.max(playhead, item.start + 0.3)));
        JButton wholeVideo = Ui.ghost("Whole video");
        // The box covers the whole edited length.
        wholeVideo.addActionListener(e -> edit(() -> { item.start = 0; item.end = project.duration(); }));
        panel.add(Box.createVerticalStrut(6));
        panel.add(row(startHere, endHere, wholeVideo));

        JButton delete = Ui.danger("Delete blur");
        delete.addActionListener(e -> deleteSelected());
        panel.add(Box.createVerticalStrut(10));
        panel.add(row(delete));
    }

    // ---- Finding sensitive info ----

    /** Progress of a running scan; read by the UI thread for display only. */
    private volatile String scanStep = "";
    /**
     * The progress caption on the Blur page built last, updated by findSensitive's timer.
     */
    private JLabel scanLabel;

    /** Indices (into the recorded blur set) the user has unticked — dropped on re-apply. */
    private final Set<Integer> unblur = new HashSet<>();
    /**
     * Non-null while captions are being made; tighten refuses to start meanwhile.
     */
    private SwingWorker<?, ?> captionJob;
    /**
     * Read by the transcriber's cancel check.
     */
    private volatile boolean captionCancel;
    /**
     * From 0 to 1, written by the worker and read by the Captions tab's poll timer.
     */
    private volatile double captionProgress;

    /** Builds the sensitive-info part of the Blur tab: scan controls, found blurs and blurs made while recording. */
    private void sensitiveSection(JPanel panel) {
        label(panel, "Sensitive info");
        // While a scan runs, its progress and Cancel replace the button.
        if (scanJob != null) {
            scanLabel = Ui.caption(scanStep);
            panel.add(left(scanLabel));
            JButton cancel = Ui.secondary("Cancel");
            cancel.addActionListener(e -> scanCancel = true);
            panel.add(Box.createVerticalStrut(6));
            panel.add(row(cancel));
        } else {
            JButton find = Ui.secondary("Find sensitive info");
            find.setToolTipText("Look through the video for e-mail addresses, card and phone numbers, keys and passwords, and blur them");
            // Disabled where WindowsOcr reports no support.
            find.setEnabled(WindowsOcr.isSupported());
            find.addActionListener(e -> findSensitive());
            panel.add(row(find));
        }

        // Blurs the scanner added — review them here so a wrong guess can go.
        List<EditProject.BlurItem> found = new ArrayList<>();
        // Blurs with a kind set are listed as found; toBlurs sets kind on each blur it makes.
        for (EditProject.BlurItem b : project.blurs) if (b.kind != null) found.add(b);
        if (!found.isEmpty()) {
            panel.add(Box.createVerticalStrut(8));
            panel.add(wrapped(
                    "Found " + found.size() + " — check each before sharing. Remove any that aren\u2019t"
                            + " sensitive; the rest are blurred when you export.", 12));
            for (EditProject.BlurItem b : found) {
                JButton show = Ui.ghost("Show");
                // Selects the blur, seeks to its start and opens it in the Blur tab.
                show.addActionListener(e -> { selected = b; seek(b.start); showTab("blur"); });
                JButton remove = Ui.ghost("Remove");
                // Clears a selection pointing at it before removing it as an edit.
                remove.addActionListener(e -> {
                    if (selected == b) selected = null;
                    edit(() -> project.blurs.remove(b));
                });
                panel.add(reviewRow(SensitiveScan.label(b.kind) + "  ·  " + secs(b.start) + "–" + secs(b.end), show, remove));
            }
        }

        // Blurs applied while recording — already burnt into the file, so removing one means
        // reworking the recording on disk rather than toggling it off here.
        List<Redaction.Area> recorded = Redaction.load(video);
        if (recorded.isEmpty()) return;

        panel.add(Box.createVerticalStrut(8));
        // When Redaction.original gives null the recorded blurs cannot be redone, so they are only
        // listed.
        if (Redaction.original(video) == null) {
            panel.add(wrapped("Already hidden while recording: " + Redaction.summary(recorded) + ".", 12));
            return;
        }
        panel.add(wrapped("Blurred while recording: " + Redaction.summary(recorded)
                + ". Untick any that aren\u2019t sensitive, then update the recording.", 12));

        // One tick box per recorded area; unblur stores the area's index in recorded.
        for (int i = 0; i < recorded.size(); i++) {
            Redaction.Area rArea = recorded.get(i);
            int idx = i;
            JCheckBox keep = new JCheckBox(
                    SensitiveScan.label(rArea.kind) + "  ·  " + Ffmpeg.clock(rArea.start)
                            + " – " + Ffmpeg.clock(rArea.end),
                    !unblur.contains(i));
            keep.setFont(Theme.font(12.5f));
            keep.setOpaque(false);
            keep.addActionListener(e -> {
                if (keep.isSelected()) unblur.remove(idx); else unblur.add(idx);
                showTab("blur");   // rebuild so the update button shows or hides
            });
            JButton show = Ui.ghost("Show");
            show.addActionListener(e -> {
                // The recorded start is source time; a negative output time means it was cut, and
                // the seek is skipped.
                double at = project.toOutput(rArea.start);
                if (at >= 0) seek(at);   // skipped if that moment was cut out
            });
            JPanel rowPanel = new JPanel(new BorderLayout(6, 0));
            rowPanel.setOpaque(false);
            rowPanel.add(keep, BorderLayout.CENTER);
            rowPanel.add(show, BorderLayout.EAST);
            rowPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            rowPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowPanel.getPreferredSize().height));
            panel.add(rowPanel);
        }

        // The update button shows only once something has been unticked.
        if (!unblur.isEmpty()) {
            JButton apply = Ui.primary("Update the recording");
            apply.setToolTipText("Blurs the recording again from the original, without the ones you unticked");
            apply.addActionListener(e -> updateRecordingBlurs(recorded));
            panel.add(Box.createVerticalStrut(6));
            panel.add(row(apply));
        }
    }

    /** {@code 1:05} for a time in seconds, for the scan results list. */
    private static String secs(double t) {
        // Rounded to whole seconds: 65.4 gives 1:05 and 125.6 gives 2:06.
        long s = Math.round(t);
        return (s / 60) + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /** A row used for scan results, with a label and small action buttons. */
    private JPanel reviewRow(String text, JButton... buttons) {
        // Label in the centre, buttons on the right, capped at its preferred height for BoxLayout.
        JPanel row = new JPanel(new BorderLayout(6, 0));
        row.setOpaque(false);
        JLabel l = new JLabel(text);
        l.setFont(Theme.font(12.5f));
        row.add(l, BorderLayout.CENTER);
        JPanel end = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        end.setOpaque(false);
        for (JButton b : buttons) end.add(b);
        row.add(end, BorderLayout.EAST);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        return row;
    }

    /** Reads the video for sensitive text and adds what it finds as blur areas. */
    private void findSensitive() {
        // One scan at a time, and none while tighten runs.
        if (scanJob != null || tightenJob != null) return;
        // Playback stops, and the flag and progress text are reset before the worker starts.
        player.stop();
        updatePlay();
        scanCancel = false;
        scanStep = "Looking through the video…";

        scanJob = new SwingWorker<Object, Void>() {
            @Override protected Object doInBackground() throws Exception {
                // Progress lands in scanStep from the scan's thread; the cancel check reads
                // scanCancel.
                return SensitiveScan.scan(video, info.width, info.height, info.duration,
                        prog -> scanStep = "Looking through the video… " + Math.round(prog * 100) + "%",
                        () -> scanCancel);
            }
            @Override protected void done() {
                // Cleared first, so a tab built from here on shows the Find button again.
                scanJob = null;
                try {
                    // Scan results are in source coordinates and times; toBlurs maps them onto the
                    // edit.
                    List<EditProject.BlurItem> found = toBlurs((List<Redaction.Area>) get());
                    if (found.isEmpty()) {
                        status.setText("Nothing sensitive was found in this video.");
                    } else {
                        // One undoable edit: clear earlier findings, then add the new ones.
                        edit(() -> {
                            project.blurs.removeIf(b -> b.kind != null);
                            project.blurs.addAll(found);
                        });
                        status.setText("Found " + found.size() + " — check them in the Blur tab before sharing."
                                + " Ctrl+Z takes them out.");
                    }
                } catch (Exception ex) {
                    // get() wraps the scan's exception, so the cause holds the message.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    // A cancelled scan ends quietly: either its message is Cancelled. or the flag
                    // was set.
                    if (!"Cancelled.".equals(cause.getMessage()) && !scanCancel) {
                        SweetAlert.log(ex);
                        SweetAlert.showAlert(cause.getMessage() == null
                                ? "The video couldn\u2019t be checked this time." : cause.getMessage());
                    }
                }
                // Rebuilt only when the Blur tab is on show; elsewhere the next visit builds it.
                if ("blur".equals(tab)) showTab("blur");
            }
        };
        scanJob.execute();

        // Show the scan's progress on a timer rather than rebuilding the tab on every update.
        showTab("blur");
        // Every 700 ms the caption takes the latest progress text; the timer stops itself once the
        // job has finished.
        Timer ticker = new Timer(700, null);
        ticker.addActionListener(e -> {
            if (scanJob == null) { ticker.stop(); return; }
            if (scanLabel != null) scanLabel.setText(scanStep);
        });
        ticker.start();
    }

    /**
     * Maps what the scanner found (source coordinates, source times) onto the project's
     * output: clipping areas to the crop and dropping those that fall outside it or that
     * lie mostly inside a cut.
     */
    private List<EditProject.BlurItem> toBlurs(List<Redaction.Area> found) {
        List<EditProject.BlurItem> out = new ArrayList<>();
        // The crop as fractions of the frame: x, y, width, height.
        double[] c = project.crop;
        for (Redaction.Area a : found) {
            // Source times mapped to output; a cut start or end moves to where its cut used to be
            // (see outputAt).
            double start = outputAt(a.start);
            double end = outputAt(a.end);
            if (end - start < 0.2) continue;   // mostly inside a cut — not worth a blur

            // Without a crop the found box is used as is.
            double x = a.x, y = a.y, w = a.w, h = a.h;
            if (c != null) {
                // Into fractions of the crop, clipped to it.
                double cx = (a.x - c[0]) / c[2], cy = (a.y - c[1]) / c[3];
                double cw = a.w / c[2], ch = a.h / c[3];
                // Example: with a crop at x 0.25 and width 0.5, a box at x 0.2 and width 0.2 gives
                // cx -0.1 and cw 0.4, and after clipping x 0 and width 0.3.
                double ax = Math.max(0, cx), ay = Math.max(0, cy);
                double ax2 = Math.min(1, cx + cw), ay2 = Math.min(1, cy + ch);
                x = ax;
                y = ay;
                w = ax2 - ax;
                h = ay2 - ay;
                // Boxes thinner than half a percent of the crop after clipping are dropped.
                if (w <= 0.005 || h <= 0.005) continue;   // outside the crop
            }

            EditProject.BlurItem b = new EditProject.BlurItem();
            // kind marks the blur as found, so it appears in the found list.
            b.kind = a.kind;
            b.start = start;
            b.end = end;
            b.x = x;
            b.y = y;
            b.w = w;
            b.h = h;
            out.add(b);
        }
        return out;
    }

    /** Where a source time lands in the output, or where it used to be if it was cut. */
    private double outputAt(double t) {
        // Kept times map directly. For a cut time, the output lengths of the parts before it are
        // summed: with parts 0 to 10 s and 20 to 30 s whose outLength is 10 each, t = 15 gives 10,
        // the start of the second part.
        double o = project.toOutput(t);
        if (o >= 0) return o;
        double acc = 0;
        for (EditProject.Segment s : project.segments) {
            if (t < s.s) return acc;
            acc += s.outLength();
        }
        // A time past the last part maps to the end.
        return acc;
    }

    /**
     * Applies the blur areas that are still ticked, rebuilding the recording from the original
     * in the background.
     */
    private void updateRecordingBlurs(List<Redaction.Area> recorded) {
        // Ignored while busy.
        if (busy) return;
        // Keeps the areas still ticked, in their recorded order.
        List<Redaction.Area> keep = new ArrayList<>();
        for (int i = 0; i < recorded.size(); i++) {
            if (!unblur.contains(i)) keep.add(recorded.get(i));
        }
        player.stop();
        updatePlay();
        // busy is set directly, so the buttons lock but no progress bar or Cancel appears.
        busy = true;
        status.setText("Updating the recording…");

        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() {
                // Returns an error message, or null when the recording was rebuilt.
                return Redaction.reapply(video, keep);
            }
            @Override protected void done() {
                busy = false;
                String err;
                // A thrown exception is reported the same way as a returned message.
                try { err = get(); } catch (Exception e) { err = e.getMessage(); }
                if (err != null) {
                    SweetAlert.showAlert("The recording couldn\u2019t be updated: " + err);
                } else {
                    // The tick state refers to the old list, so it is cleared on success.
                    unblur.clear();
                    thumbs.clear();   // the file changed under the timeline
                    status.setText(keep.isEmpty()
                            ? "All blurs from recording were taken out."
                            : "Updated — " + Redaction.summary(keep) + " still blurred.");
                    // The preview refreshes and the timeline repaints, so frames come from the new
                    // file.
                    scheduleRefresh(10);
                    timeline.repaint();
                }
                showTab("blur");
            }
        }.execute();
    }

    private volatile String captionStep = "";
    /**
     * Language key chosen in the Captions tab, auto by default; captions and filler search both
     * read it, and it is not stored in the project.
     */
    private String captionLanguage = "auto";

    /** Caption listing window and its paging (see [captionPager]). */
    private int captionFrom = -1;
    /**
     * Lines listed per page in the Captions tab.
     */
    private static final int CAPTION_PAGE = 60;

    /** "Title, summary & chapters" work in progress. */
    private volatile boolean summaryBusy;

    private void lookTab(JPanel panel) {
        heading(panel, "Look", "Colour, sharpness and fades for the whole video. Press Play to see it.");
        // The project's Look object when the page was built; the controls write into it.
        EditProject.Look look = project.look;
        label(panel, "Filter");
        // FILTERS entries are key and name; the first four fill one row and the next three a
        // second.
        String[][] filters = EditRender.FILTERS;
        panel.add(segmented(new String[] { filters[0][1], filters[1][1], filters[2][1], filters[3][1] },
                new String[] { filters[0][0], filters[1][0], filters[2][0], filters[3][0] }, look.filter,
                v -> look.filter = v));
        panel.add(Box.createVerticalStrut(4));
        panel.add(segmented(new String[] { filters[4][1], filters[5][1], filters[6][1] },
                new String[] { filters[4][0], filters[5][0], filters[6][0] }, look.filter, v -> look.filter = v));
        label(panel, "Brightness");
        // -30 to 30 becomes -0.30 to 0.30, with a plus sign on positive readouts.
        panel.add(sliderRow(slider(-30, 30, (int) Math.round(look.brightness * 100), v -> (v > 0 ? "+" : "") + v,
                v -> look.brightness = v / 100.0)));
        label(panel, "Contrast");
        // 50% to 160% contrast, stored as 0.5 to 1.6.
        panel.add(sliderRow(slider(50, 160, (int) Math.round(look.contrast * 100), v -> v + "%",
                v -> look.contrast = v / 100.0)));
        label(panel, "Saturation");
        // 0% to 200% saturation, stored as 0 to 2.
        panel.add(sliderRow(slider(0, 200, (int) Math.round(look.saturation * 100), v -> v + "%",
                v -> look.saturation = v / 100.0)));
        panel.add(Box.createVerticalStrut(10));
        panel.add(switchBox("Enhance picture (clearer: less grain and blockiness, more detail)", look.enhance,
                v -> look.enhance = v));
        panel.add(Box.createVerticalStrut(4));
        panel.add(switchBox("Sharpen (crisper text)", look.sharpen, v -> look.sharpen = v));
        panel.add(Box.createVerticalStrut(4));
        panel.add(switchBox("Mirror (flip left and right)", look.mirror, v -> look.mirror = v));
        label(panel, "Fade in from black");
        // The fade choices are text values parsed back to seconds; a length outside them shows no
        // chip picked.
        panel.add(segmented(new String[] { "Off", "0.5 s", "1 s", "2 s" }, new String[] { "0.0", "0.5", "1.0", "2.0" },
                fadeValue(look.fadeIn), v -> look.fadeIn = Double.parseDouble(v)));
        label(panel, "Fade out to black");
        panel.add(segmented(new String[] { "Off", "0.5 s", "1 s", "2 s" }, new String[] { "0.0", "0.5", "1.0", "2.0" },
                fadeValue(look.fadeOut), v -> look.fadeOut = Double.parseDouble(v)));
        panel.add(Box.createVerticalStrut(12));
        JButton reset = Ui.ghost("Reset look");
        // Disabled when the look already has every default.
        reset.setEnabled(!look.isPlain());
        reset.addActionListener(e -> edit(() -> project.look = new EditProject.Look()));
        panel.add(row(reset));
    }

    /** The fade choice matching a length in seconds, or "" when none does. */
    private static String fadeValue(double seconds) {
        // Compares within 0.001, like matchSpeed.
        for (String value : new String[] { "0.0", "0.5", "1.0", "2.0" }) {
            if (Math.abs(Double.parseDouble(value) - seconds) < 0.001) {
                return value;
            }
        }
        return "";
    }

    private void captionsTab(JPanel panel) {
        heading(panel, "Captions",
                "Turn what you say into captions. Made on this PC \u2014 the recording isn\u2019t uploaded for it.");

        // A recording without sound gets only a notice.
        if (!info.audio) {
            panel.add(wrapped("This recording has no sound, so there is nothing to caption.", 12.5f));
            return;
        }

        // With no captions yet and no transcriber, the tab offers the engine download, or explains
        // why it cannot.
        if (project.captions.isEmpty() && !Transcriber.isAvailable()) {
            if (Transcriber.canDownloadEngine()) {
                // Rounded to whole megabytes.
                panel.add(wrapped("Captions are made on this PC. The captions engine is a one-time download of about "
                        + Math.round(Packs.CAPTIONS.bytes() / 1e6) + " MB.", 12.5f));
                JButton download = Ui.primary("Download the captions engine");
                download.addActionListener(e -> {
                    // Rebuilds the tab only when the pack is ready.
                    if (Packs.ensure(this, Packs.CAPTIONS)) {
                        showTab("captions");
                    }
                });
                panel.add(Box.createVerticalStrut(8));
                panel.add(row(download));
            } else {
                panel.add(wrapped("Captions need ATCapture\u2019s video tools, which aren\u2019t on this PC. Reinstall ATCapture to add them.", 12.5f));
            }
            return;
        }

        // While captions are being made, the tab shows the step text, a bar in thousandths and
        // Cancel.
        if (captionJob != null) {
            label(panel, captionStep);
            JProgressBar bar = new JProgressBar(0, 1000);
            bar.setValue((int) Math.round(captionProgress * 1000));
            panel.add(left(bar));
            panel.add(Box.createVerticalStrut(10));
            JButton cancel = Ui.secondary("Cancel");
            cancel.addActionListener(e -> captionCancel = true);
            panel.add(row(cancel));

            // Poll the shared progress while the job runs and the bar is on screen.
            Timer poll = new Timer(250, null);
            poll.addActionListener(e -> {
                // The poll stops once the job ends or the bar leaves the screen, for example when
                // the tab is rebuilt or switched.
                if (captionJob == null || !bar.isShowing()) {
                    poll.stop();
                    return;
                }
                bar.setValue((int) Math.round(captionProgress * 1000));
            });
            poll.start();
            return;
        }

        // No captions yet: pick a language and generate.
        if (project.captions.isEmpty()) {
            label(panel, "Spoken language");
            panel.add(left(languageBox()));
            panel.add(Box.createVerticalStrut(12));
            JButton generate = Ui.primary("Generate captions");
            generate.addActionListener(e -> generateCaptions());
            panel.add(row(generate));
            panel.add(Box.createVerticalStrut(8));
            if (!Transcriber.hasModel()) {
                panel.add(wrapped("The first time, ATCapture downloads its speech model (57 MB, once). After that captions work offline.", 12));
            } else {
                panel.add(wrapped("About a minute of speech takes a few seconds. You can fix any word afterwards.", 12));
            }
            return;
        }

        EditProject.CaptionStyle style = project.captionStyle;
        // The caption style switches and sliders write into the project's style object.
        panel.add(switchBox("Show captions in the video", style.show, v -> style.show = v));
        label(panel, "Position");
        panel.add(segmented(new String[] { "Bottom", "Top" }, new String[] { "bottom", "top" },
                style.position, v -> style.position = v));
        label(panel, "Size");
        // 3% to 8%, stored as 0.03 to 0.08.
        panel.add(sliderRow(slider(3, 8, (int) Math.round(style.size * 100), v -> v + "%", v -> style.size = v / 100.0)));
        panel.add(Box.createVerticalStrut(8));
        panel.add(switchBox("Dark box behind the text", style.box, v -> style.box = v));

        summarySection(panel);

        label(panel, "Lines (" + project.captions.size() + ")");
        panel.add(wrapped("Click a time to jump there. Fix any word; Enter or clicking away keeps it.", 12));
        panel.add(Box.createVerticalStrut(6));
        // A page at a time.
        int total = project.captions.size();
        // -1, the value on opening and after new captions, or an index past the end means the page
        // is chosen from the playhead.
        if (captionFrom < 0 || captionFrom >= total) {
            captionFrom = captionPageAt(playhead);
        }
        // The start is held back so the last page is full: with 130 lines and captionFrom 100 the
        // page runs from 70 to 130.
        int from = Math.max(0, Math.min(captionFrom, Math.max(0, total - CAPTION_PAGE)));
        int to = Math.min(total, from + CAPTION_PAGE);
        // With more than one page, the pager appears above and below the list.
        if (total > CAPTION_PAGE) {
            panel.add(captionPager(from, to, total));
        }
        for (int i = from; i < to; i++) {
            panel.add(captionRow(project.captions.get(i)));
        }
        if (total > CAPTION_PAGE) {
            panel.add(captionPager(from, to, total));
        }

        label(panel, "Save or copy");
        JButton srt = Ui.secondary("Save .srt\u2026");
        srt.addActionListener(e -> saveCaptionFile("srt"));
        JButton vtt = Ui.secondary("Save .vtt\u2026");
        vtt.addActionListener(e -> saveCaptionFile("vtt"));
        panel.add(row(srt, vtt));
        panel.add(Box.createVerticalStrut(6));
        JButton copy = Ui.secondary("Copy transcript");
        copy.addActionListener(e -> {
            // The transcript text goes straight to the system clipboard.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(Captions.transcript(project)), null);
            status.setText("Transcript copied.");
        });
        panel.add(row(copy));

        panel.add(Box.createVerticalStrut(14));
        // Replacing captions asks first, with Cancel as the default.
        JButton redo = Ui.ghost("Make them again\u2026");
        redo.setEnabled(Transcriber.isAvailable());
        redo.addActionListener(e -> {
            Object[] options = { "Make again", "Cancel" };
            if (JOptionPane.showOptionDialog(this,
                    "Replace these captions (and your corrections) with new ones?",
                    "Captions", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
                    options[1]) == 0) {
                generateCaptions();
            }
        });
        JButton delete = Ui.danger("Delete captions");
        // Deleting captions is an undoable edit; the heavy change also writes the empty set next
        // to the video.
        delete.addActionListener(e -> edit(() -> project.captions = new ArrayList<>()));
        panel.add(row(redo, delete));
    }

    /** The page a given time falls on, so the listing opens where the playhead is. */
    private int captionPageAt(double atSec) {
        // The first line ending at or after atSec, backed up five lines for context. Example:
        // lines ending at 2, 4, 6 s and so on with atSec 13 reach index 6 (ending at 14 s), so the
        // page starts at line index 1.
        int index = 0;
        while (index < project.captions.size() && project.captions.get(index).e < atSec) {
            index++;
        }
        return Math.max(0, index - 5);
    }

    private JComponent captionPager(int from, int to, int total) {
        JButton prev = Ui.ghost("Earlier");
        prev.setEnabled(from > 0);
        prev.addActionListener(e -> {
            // One page back, not below 0.
            captionFrom = Math.max(0, from - CAPTION_PAGE);
            showTab("captions");
        });
        JButton next = Ui.ghost("Later");
        next.setEnabled(to < total);
        next.addActionListener(e -> {
            // One page on; captionsTab pulls the start back so the last page is full.
            captionFrom = Math.min(total - 1, from + CAPTION_PAGE);
            showTab("captions");
        });
        JButton here = Ui.ghost("At the playhead");
        here.addActionListener(e -> {
            captionFrom = captionPageAt(playhead);
            showTab("captions");
        });
        JLabel note = Ui.caption("Lines " + (from + 1) + "\u2013" + to
                + " of " + total);
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        row.setOpaque(false);
        row.add(note);
        row.add(prev);
        row.add(next);
        row.add(here);
        row.setAlignmentX(0.0f);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        return row;
    }

    /**
     * The caption tab's title / summary / chapters block.
     */
    private void summarySection(JPanel panel) {
        label(panel, "Title, summary & chapters");
        EditProject.Summary summary = project.summary;
        // Without a summary the section offers to write one, or asks the person to sign in when
        // the plan does not allow it.
        if (summary == null) {
            if (!PlanLimits.aiSummary()) {
                panel.add(wrapped("Sign in to ATCapture to have AI write a title, a summary and chapters from these captions.", 12));
                return;
            }
            panel.add(wrapped("AI writes them from the captions \u2014 only the text is sent, never the video. They become the upload\u2019s title and description, and chapters turn into jump points on the share page.", 12));
            panel.add(Box.createVerticalStrut(8));
            JButton write = Ui.primary(summaryBusy ? "Writing\u2026" : "Write with AI");
            write.setEnabled(!summaryBusy);
            write.addActionListener(e -> writeSummary());
            panel.add(row(write));
            return;
        }

        panel.add(caption("Title"));
        JTextField title = new JTextField(summary.title);
        title.setFont(Theme.font(13f));
        title.getAccessibleContext().setAccessibleName("Title");
        // Newlines in the title become spaces, and leading and trailing space is trimmed.
        commitOnLeave(title, v -> summary.title = v.replace('\n', ' ').trim());
        panel.add(left(title));

        panel.add(Box.createVerticalStrut(8));
        panel.add(caption("Summary"));
        JTextArea text = new JTextArea(summary.text, 3, 12);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(Theme.font(13f));
        text.setBorder(BorderFactory.createCompoundBorder(new Ui.RoundLine(8), Ui.pad(6, 8, 6, 8)));
        text.getAccessibleContext().setAccessibleName("Summary");
        // The summary keeps its line breaks and is only trimmed.
        commitOnLeave(text, v -> summary.text = v.trim());
        panel.add(left(text));

        panel.add(Box.createVerticalStrut(8));
        if (!summary.chapters.isEmpty()) {
            panel.add(caption("Chapters"));
            // Each mark holds an output time and the index of its chapter in summary.chapters.
            List<double[]> marks = Captions.chapterTimes(project);
            if (marks.isEmpty()) {
                panel.add(wrapped("The chapters were cut from the video (fewer than two are left).", 12));
            }
            for (double[] mark : marks) {
                EditProject.Chapter chapter = summary.chapters.get((int) mark[1]);
                JPanel row = new JPanel(new BorderLayout(8, 0));
                row.setOpaque(false);
                row.setBorder(Ui.pad(2, 0, 2, 0));

                final double at = mark[0];
                // The time is a link that seeks to the chapter.
                JLabel time = Ui.link(Captions.clock(at), () -> seek(at));
                time.setFont(Theme.font(11.5f, Font.BOLD));
                time.setToolTipText("Jump here");

                JTextField name = new JTextField(chapter.title);
                name.setFont(Theme.font(12.5f));
                name.getAccessibleContext().setAccessibleName("Chapter title at " + Captions.clock(at));
                commitOnLeave(name, v -> chapter.title = v.replace('\n', ' ').trim());

                JButton remove = Ui.ghost("Remove");
                remove.setFont(Theme.font(11.5f));
                remove.setForeground(Theme.negative());
                remove.putClientProperty("FlatLaf.style", "margin: 0,6,0,6");
                remove.getAccessibleContext().setAccessibleName("Remove this chapter");
                // Removing a chapter is an edit, which rebuilds the tab.
                remove.addActionListener(e -> edit(() -> summary.chapters.remove(chapter)));

                row.add(time, BorderLayout.WEST);
                row.add(name, BorderLayout.CENTER);
                row.add(remove, BorderLayout.EAST);
                panel.add(left(row));
            }
            panel.add(Box.createVerticalStrut(6));
        }

        // Decides whether doUpload passes the title and description along.
        panel.add(switchBox("Use them for the upload", summary.useForUpload, v -> summary.useForUpload = v));
        panel.add(Box.createVerticalStrut(6));
        JButton copy = Ui.secondary("Copy");
        copy.addActionListener(e -> {
            // Title, a blank line, then the description built from the project.
            String out = (summary.title.isBlank() ? "" : summary.title + "\n\n") + Captions.description(project);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(out), null);
            status.setText("Title, summary and chapters copied.");
        });
        JButton redo = Ui.ghost(summaryBusy ? "Writing\u2026" : "Rewrite");
        // Rewriting needs the plan to allow AI summaries and no summary job running.
        redo.setEnabled(!summaryBusy && PlanLimits.aiSummary());
        redo.addActionListener(e -> {
            Object[] options = { "Rewrite", "Cancel" };
            if (JOptionPane.showOptionDialog(this,
                    "Replace the title, summary and chapters (and your changes) with new ones?",
                    "Title, summary & chapters", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, options[1]) == 0) {
                writeSummary();
            }
        });
        JButton remove = Ui.ghost("Remove");
        remove.setForeground(Theme.negative());
        // Removing the summary is an undoable edit.
        remove.addActionListener(e -> edit(() -> project.summary = null));
        panel.add(row(copy, redo, remove));
        panel.add(Box.createVerticalStrut(10));
    }

    /**
     * A left-aligned caption with 3 px below it, for labels over fields.
     */
    private JLabel caption(String text) {
        JLabel label = Ui.caption(text);
        label.setAlignmentX(0.0f);
        label.setBorder(Ui.pad(0, 0, 3, 0));
        return label;
    }

    /** Commit a free-text field into the model when it loses focus or Enter is pressed. */
    private void commitOnLeave(final JTextComponent field, final Consumer<String> set) {
        // The last committed text starts as the field's text, so focus passing through without
        // typing makes no edit.
        final String[] last = { field.getText() };
        Runnable commit = () -> {
            String now = field.getText();
            if (!now.equals(last[0])) {
                last[0] = now;
                // Each commit is a full edit, which rebuilds the tab and gives one undo entry per
                // commit.
                edit(() -> set.accept(now));
            }
        };
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commit.run();
            }
        });
        // Text fields also commit on Enter; text areas only on losing focus.
        if (field instanceof JTextField) {
            ((JTextField) field).addActionListener(e -> commit.run());
        }
    }

    /**
     * Ask the AI for a title, summary and chapters from the captions as they play in the
     * edit; chapter times come back in edited time and are stored as source time.
     */
    private void writeSummary() {
        // Nothing to do while a summary is being written or without captions.
        if (summaryBusy || project.captions.isEmpty()) {
            return;
        }
        // Captions store the source timeline; lines whose start was cut from the edit are dropped.
        List<RecordingSummary.Line> lines = new ArrayList<>();
        // Sorted by source start so the lines go out in speaking order.
        List<EditProject.Caption> ordered = new ArrayList<>(project.captions);
        ordered.sort(Comparator.comparingDouble(c -> c.s));
        for (EditProject.Caption c : ordered) {
            double put = project.toOutput(c.s);
            // Lines whose start was cut, and blank lines, are left out; the rest carry output
            // times.
            if (put >= 0 && c.text != null && !c.text.isBlank()) {
                lines.add(new RecordingSummary.Line(put, c.text));
            }
        }
        if (lines.isEmpty()) {
            status.setText("All the speech was cut from the video.");
            return;
        }
        // Length and language are captured on the event thread for the worker.
        final double duration = project.duration();
        final String language = project.captionStyle.language;
        summaryBusy = true;
        status.setText("AI is writing a title, a summary and chapters\u2026");
        // Rebuilt so the button reads Writing…, but only when the Captions tab is showing.
        if ("captions".equals(tab)) {
            showTab("captions");
        }
        new SwingWorker<RecordingSummary.Result, Void>() {
            @Override
            protected RecordingSummary.Result doInBackground() throws Exception {
                return RecordingSummary.write(lines, duration, language);
            }

            @Override
            protected void done() {
                summaryBusy = false;
                try {
                    RecordingSummary.Result result = get();
                    EditProject.Summary summary = new EditProject.Summary();
                    summary.title = result.title;
                    summary.text = result.summary;
                    for (RecordingSummary.Chapter chapter : result.chapters) {
                        // Chapter times arrive in output time, are clamped to just before the end,
                        // then stored as source time: with a 120 s edit, a chapter at 120 s is
                        // stored at the source time of 119.99 s.
                        double kept = project.toSource(Math.min(chapter.t, Math.max(0, project.duration() - 0.01)));
                        summary.chapters.add(new EditProject.Chapter(kept, chapter.title));
                    }
                    // The new summary replaces any old one as one undoable edit.
                    edit(() -> project.summary = summary);
                    status.setText("Done \u2014 change anything you like. They go with the upload.");
                } catch (Exception e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    status.setText(" ");
                    // The cause's message is shown, or a fallback when it has none.
                    SweetAlert.showAlert(cause.getMessage() == null ? "The AI can\u2019t write this right now." : cause.getMessage());
                }
                if ("captions".equals(tab)) {
                    showTab("captions");
                }
            }
        }.execute();
    }

    private JComboBox<String> languageBox() {
        JComboBox<String> box = new JComboBox<>();
        // LANGUAGES entries are key and name; the current key picks the entry, and an unknown key
        // shows the first.
        String[][] languages = Transcriber.LANGUAGES;
        int select = 0;
        for (int i = 0; i < languages.length; i++) {
            box.addItem(languages[i][1]);
            if (languages[i][0].equals(captionLanguage)) {
                select = i;
            }
        }
        box.setSelectedIndex(select);
        box.getAccessibleContext().setAccessibleName("Spoken language");
        // Only the field changes; no edit is made.
        box.addActionListener(e -> captionLanguage = languages[box.getSelectedIndex()][0]);
        return box;
    }


    // ── captions ─────────────────────────────────────────────────────────────
    private JComponent captionRow(EditProject.Caption c) {
        JPanel row = new JPanel(new BorderLayout(0, 2));
        row.setOpaque(false);
        row.setBorder(Ui.pad(4, 0, 6, 0));

        // Output time of the line's start; negative when that moment was cut.
        double at = project.toOutput(c.s);
        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        // A cut line shows a plain caption. Otherwise the range runs from the start to the output
        // end, or to the start again when the end was cut, and never ends before it starts.
        JLabel stamp = (at < 0)
                ? Ui.caption("cut from the video")
                : Ui.link(Ffmpeg.clock(at) + " \u2013 "
                    + Ffmpeg.clock(Math.max(at, project.toOutput(c.e) < 0 ? at : project.toOutput(c.e))),
                    () -> seek(at));
        stamp.setFont(Theme.font(11.5f, Font.BOLD));
        if (at >= 0)
            stamp.setToolTipText("Jump here");
        JButton x = Ui.ghost("Remove");
        x.setFont(Theme.font(11.5f));
        x.setForeground(Theme.negative());
        x.putClientProperty("FlatLaf.style", "margin: 0,6,0,6");
        x.getAccessibleContext().setAccessibleName("Remove this caption line");
        // Removing a line is an undoable edit.
        x.addActionListener(e -> edit(() -> project.captions.remove(c)));
        head.add(stamp, BorderLayout.WEST);
        head.add(x, BorderLayout.EAST);
        row.add(head, BorderLayout.NORTH);

        JTextArea text = new JTextArea(c.text);
        JTextArea finalText = text;
        // switch to a font that can show what is typed
        text.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            private void again() {
                // A font able to show the new text; it is set on a later turn, after this document
                // event has been handled, and only when the family differs.
                java.awt.Font f = Theme.fontFor(finalText.getText(), 13f);
                if (!f.getFamily().equals(
                        finalText.getFont().getFamily()))
                    javax.swing.SwingUtilities.invokeLater(() -> finalText.setFont(f));
            }

            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                again();
            }

            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                again();
            }

            // Attribute changes leave the text as it is, so they are ignored.
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
            }
        });

        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(Theme.fontFor(c.text, 13f));
        text.setColumns(12);
        text.setBorder(BorderFactory.createCompoundBorder(
                new Ui.RoundLine(8), Ui.pad(6, 8, 6, 8)));


        text.getAccessibleContext().setAccessibleName("Caption text");
        final JTextArea t = text;
        // Newlines become spaces and the text is trimmed; an unchanged line makes no edit.
        Runnable commit = () -> {
            final String now = t.getText().replace('\n', ' ').trim();
            if (!now.equals(c.text)) edit(() -> c.text = now);
        };
        // Enter commits instead of inserting a newline.
        text.getInputMap().put(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "atc-commit");
        text.getActionMap().put("atc-commit", new javax.swing.AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                commit.run();
            }
        });
        text.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent e) {
                commit.run();
            }
        });
        row.add(text, BorderLayout.CENTER);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return row;
    }
    /**
     * Whether an export adds the workspace brand kit when the kit is optional; kept for this
     * window only and read by render.
     */
    private boolean useBrand = true;

    // ── tighten ──────────────────────────────────────────────────────────────
    // Cuts long pauses, or (with a transcript) the filler words "um" and "uh".
    private void tighten(boolean fillers) {
        // Only one tighten job at a time, and none while captions are being made.
        if (tightenJob != null || captionJob != null)
            return;
        // Finding filler words needs the captions engine, else the captions pack; pauses do not.
        if (fillers && !Transcriber.isAvailable() && !Packs.ensure(this, Packs.CAPTIONS))
            return;
        player.stop();
        updatePlay();
        tightenCancel = false;
        tightenStep = fillers ? "Getting ready\u2026" : "Finding pauses\u2026";
        // Values are captured on the event thread before the worker starts, so later changes to
        // the pause choice or language do not affect this run.
        final double sourceLength = info.duration;
        final double minPause = tightenPause;
        final String lang = captionLanguage;

        tightenJob = new SwingWorker<Object, Void>() {

            protected Object doInBackground() throws Exception {
                // Pauses are found from the sound alone.
                if (!fillers)
                    return Tighten.pauses(video, minPause, sourceLength);
                // The speech model is fetched the first time filler search runs.
                if (!Transcriber.hasModel()) {
                    tightenStep = "Downloading the speech model (57 MB, once)\u2026";
                    Transcriber.downloadModel(d -> {}, () -> tightenCancel);
                }
                tightenStep = "Listening for \u201cum\u201d and \u201cuh\u201d\u2026 (this takes about as long as the recording)";
                // Filler words are found in the word timings of a transcription, with progress
                // written to tightenStep.
                return Tighten.fillers(Transcriber.words(video, lang,
                        d -> tightenStep = "Listening for \u201cum\u201d and \u201cuh\u201d\u2026 "
                                + Math.round(d * 100.0) + "%",
                        () -> tightenCancel).segments);
            }

            protected void done() {
                tightenJob = null;
                try {
                    // Cuts in whatever form the chosen Tighten method returned.
                    List found = (List) get();
                    // a dry run on a copy tells whether there is anything to cut
                    Tighten.Outcome trial = Tighten.remove(project.copy(), found, fillers ? 0.0 : 0.15,
                            fillers ? 0.08 : 0.2);
                    // Nothing to cut: only a message, and no undo entry.
                    if (trial.cuts == 0) {
                        status.setText(fillers ? "No \u201cum\u201d or \u201cuh\u201d was found."
                                : "No pauses longer than " + (minPause == 1.0 ? "1" : String.valueOf(minPause))
                                + " s were found.");
                    } else {
                        // The trial and the real cut use the same arguments, so the counts
                        // reported match what was cut.
                        edit(() -> Tighten.remove(project, found, fillers ? 0.0 : 0.15, fillers ? 0.08 : 0.2));
                        status.setText((fillers
                                ? "Removed " + trial.cuts + " filler word" + (trial.cuts == 1 ? "" : "s")
                                : "Removed " + trial.cuts + " pause" + (trial.cuts == 1 ? "" : "s"))
                                + " \u2014 " + Math.round(trial.seconds) + " s shorter. Ctrl+Z puts them back.");
                    }
                } catch (Exception ex) {
                    Throwable c = ex.getCause() != null ? ex.getCause() : ex;
                    // Cancellation ends quietly.
                    if (!"Cancelled.".equals(c.getMessage()) && !tightenCancel) {
                        SweetAlert.log(ex);
                        SweetAlert.showAlert(c.getMessage() == null ? "That didn\u2019t work this time."
                                : c.getMessage());
                    }
                }
                // Rebuilt only when the Edit tab is showing.
                if ("edit".equals(tab)) showTab("edit");
            }
        };
        tightenJob.execute();
        // The Edit tab shows the job's progress caption while it runs.
        showTab("edit");
        // copy the worker's progress text onto the label until the job is done
        Timer poll = new Timer(700, null);
        // Copies the worker's text onto the caption every 700 ms until the job is gone.
        poll.addActionListener(e -> {
            if (tightenJob == null)
                poll.stop();
            else if (tightenLabel != null)
                tightenLabel.setText(tightenStep);
        });
        poll.start();
    }

    private void generateCaptions() {
        // One caption job at a time.
        if (captionJob != null)
            return;
        captionCancel = false;
        captionProgress = 0;
        captionStep = "Getting ready\u2026";
        // The language is captured now for the worker.
        final String lang = captionLanguage;

        captionJob = new SwingWorker<Transcriber.Result, Void>() {

            protected Transcriber.Result doInBackground() throws Exception {
                if (!Transcriber.hasModel()) { // only the first generation downloads it
                    captionStep = "Downloading the speech model (57 MB, once)\u2026";
                    // Download progress fills the same bar.
                    Transcriber.downloadModel(p -> captionProgress = p, () -> captionCancel);
                }
                captionStep = "Listening to your recording\u2026";
                // Reset so the bar starts again for the transcription.
                captionProgress = 0;
                return Transcriber.transcribe(video, lang, p -> captionProgress = p, () -> captionCancel);
            }

            protected void done() {
                captionJob = null;
                try {
                    Transcriber.Result r = get();
                    // No speech: a message, and the existing captions stay.
                    if (r.segments.isEmpty()) {
                        status.setText("No speech was found in this recording.");
                    } else {
                        List<EditProject.Caption> lines = new ArrayList<>();
                        for (Transcriber.Segment sg : r.segments)
                            lines.add(new EditProject.Caption(sg.start, sg.end, sg.text));
                        // The listing opens at the playhead again.
                        captionFrom = -1;
                        edit(() -> {
                            project.captions = lines;
                            // The detected language is stored with the captions.
                            project.captionStyle.language = r.language;
                            // new captions are shown straight away
                            project.captionStyle.show = true;

                        });
                        status.setText(lines.size() + " caption line" + (lines.size() == 1 ? "" : "s")
                                + " \u2014 check them, then play.");
                    }
                } catch (Exception ex) {
                    Throwable c = ex.getCause() != null ? ex.getCause() : ex;
                    // Cancellation ends quietly; other failures are logged and shown.
                    if (!"Cancelled.".equals(c.getMessage())) {
                        SweetAlert.log(ex);
                        SweetAlert.showAlert(c.getMessage());
                    }
                }
                if ("captions".equals(tab)) showTab("captions");
            }
        };
        captionJob.execute();
        showTab("captions");
    }

    private void saveCaptionFile(String ext) {
        // Opens in the recording's folder with the base name plus the extension.
        JFileChooser fc = new JFileChooser(video.getParentFile());
        fc.setDialogTitle("Save captions");
        fc.setSelectedFile(new File(video.getParentFile(), baseName() + "." + ext));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        File out = fc.getSelectedFile();
        // A missing extension is added: notes becomes notes.srt.
        if (!out.getName().toLowerCase(Locale.ROOT).endsWith("." + ext))
            out = new File(out.getParentFile(), out.getName() + "." + ext);
        try {
            // The file is written as UTF-8 in the chosen format.
            Files.writeString(out.toPath(), "srt".equals(ext) ? Captions.srt(project) : Captions.vtt(project),
                    StandardCharsets.UTF_8);
            status.setText("Saved " + out.getName());
        } catch (Exception e) {
            SweetAlert.showAlert("The captions couldn\u2019t be saved there.");
        }
    }

    // ── audio ────────────────────────────────────────────────────────────────
    private void audioTab(JPanel p) {
        // The project's audio object when the page was built; every control here writes into it.
        EditProject.Audio a = project.audio;
        heading(p, "Audio", info.audio
                ? "Clean up your voice, fix the sync and add music before sharing."
                : "This recording has no sound \u2014 you can still add music.");

        // Voice and sync controls appear only for recordings with sound; fades and music are
        // offered either way.
        if (info.audio) {
            p.add(switchBox("Mute the recording", a.mute, v -> a.mute = v));
            label(p, "Volume");
            // 0% to 200%, stored as 0 to 2.
            p.add(sliderRow(slider(0, 200, (int) Math.round(a.volume * 100), v -> v + "%",
                    v -> a.volume = v / 100.0)));

            p.add(Box.createVerticalStrut(10));
            var boost = Ui.primary("Enhance voice (one click)");
            boost.setToolTipText(
                    "AI noise removal + echo reduction + clarity + brighter voice + voice boost + even loudness");
            // One click turns on seven cleanup settings in a single undoable edit.
            boost.addActionListener(e -> {
                edit(() -> {
                    a.noise = "ai";
                    a.denoise = true;
                    a.clarity = true;
                    a.echo = true;
                    a.brighten = true;
                    a.voiceBoost = true;
                    a.normalize = true;
                });
                // The edit has already rebuilt the tab; this rebuilds it once more on a later
                // turn.
                SwingUtilities.invokeLater(
                        () -> showTab("audio"));

            });
            p.add(row(boost));
            p.add(Box.createVerticalStrut(2));
            p.add(wrapped(
                    "Removes background noise, makes speech clear and even. Press Play to hear it.",
                    12f));

            label(p, "Background noise");
            p.add(segmented(new String[] { "Off", "Light", "Strong", "AI voice" },
                    new String[] { "off", "light", "strong", "ai" }, a.noiseLevel(), v -> {
                        a.noise = v;
                        a.denoise = !"off".equals(v);
                    }));
            p.add(Box.createVerticalStrut(2));
            p.add(wrapped("AI voice keeps only the voice: fans, hum, keyboard and street noise go. "
                    + "Strong works on steady noise.", 12f));
            p.add(Box.createVerticalStrut(8));
            p.add(switchBox("Speech clarity (less muffled, more present voice)", a.clarity, v -> a.clarity = v));
            p.add(Box.createVerticalStrut(4));
            p.add(switchBox("Reduce echo (room sound, \u201cold film\u201d sound)", a.echo, v -> a.echo = v));
            p.add(Box.createVerticalStrut(4));
            p.add(switchBox("Brighten voice (brings back muffled highs)", a.brighten, v -> a.brighten = v));
            p.add(Box.createVerticalStrut(4));
            p.add(switchBox("Quiet the pauses (hum between sentences)", a.quietPauses, v -> a.quietPauses = v));
            p.add(Box.createVerticalStrut(4));
            p.add(switchBox("Voice boost (clearer, more even speech)", a.voiceBoost, v -> a.voiceBoost = v));
            p.add(Box.createVerticalStrut(4));
            p.add(switchBox("Even out loudness (applied when exporting)", a.normalize, v -> a.normalize = v));

            label(p, "Sound sync");
            p.add(wrapped("If the voice comes after (or before) the picture, move it here. Negative = earlier.",
                    12f));
            p.add(Box.createVerticalStrut(6));

            // Hundredths of a second on the slider, tens of milliseconds in the readout: 25 reads
            // +250 ms and stores 0.25 s.
            p.add(sliderRow(slider(-50, 50, (int) Math.round(a.offset * 100), v -> (v > 0 ? "+" : "") + (v * 10) + " ms",
                    v -> a.offset = v / 100.0)));
        }

        label(p, "Fade in");
        p.add(segmented(new String[] { "Off", "0.5 s", "1 s", "2 s" }, new String[] { "0.0", "0.5", "1.0", "2.0" },
                fadeValue(a.fadeIn), v -> a.fadeIn = Double.parseDouble(v)));
        label(p, "Fade out");
        p.add(segmented(new String[] { "Off", "0.5 s", "1 s", "2 s" }, new String[] { "0.0", "0.5", "1.0", "2.0" },
                fadeValue(a.fadeOut), v -> a.fadeOut = Double.parseDouble(v)));

        // ── music ────────────────────────────────────────────────────────────
        label(p, "Background music");
        // Without music only Add and a hint are shown.
        if (a.music == null) {
            JButton add = Ui.secondary("Add music\u2026");
            add.addActionListener(e -> chooseMusic());
            p.add(row(add));
            p.add(Box.createVerticalStrut(4));
            p.add(wrapped("MP3, WAV, M4A, AAC, OGG or FLAC from this PC. It loops under the whole video.", 12f));
        } else {
            // File name and length of the track.
            p.add(left(Ui.caption(new File(a.music).getName() + "  \u00b7  " + Ffmpeg.clock(a.musicLength))));
            p.add(Box.createVerticalStrut(6));
            // 0% to 100%, stored as 0 to 1.
            p.add(sliderRow(slider(0, 100, (int) Math.round(a.musicVolume * 100), v -> v + "%",
                    v -> a.musicVolume = v / 100.0)));
            if (info.audio) {
                p.add(Box.createVerticalStrut(6));
                // Offered only when the recording has sound to duck under.
                p.add(switchBox("Lower the music while you talk", a.duck, v -> a.duck = v));
            }
            p.add(Box.createVerticalStrut(6));
            p.add(wrapped(
                    "Move or trim it in the timeline: drag the green Music bar to move where it starts, its left "
                            + "end to start later in the song, its right end to stop it earlier.",
                    12f));
            JButton startHere = Ui.secondary("Start the music at the playhead");
            // Moves the start to the playhead, at least half a second before the end, and keeps
            // the window length from musicWindowEnd when an end is set: with a 10 s span, a
            // playhead at 30 s and a 35 s edit, the start becomes 30 s and the end 35 s.
            startHere.addActionListener(e -> edit(() -> {
                double span = a.musicWindowEnd(project.duration()) - a.musicStart;
                a.musicStart = Math.min(playhead, Math.max(0, project.duration() - 0.5));
                if (a.musicEnd > 0)
                    a.musicEnd = Math.min(project.duration(), a.musicStart + span);
            }));
            p.add(Box.createVerticalStrut(6));
            p.add(row(startHere));
            JButton change = Ui.secondary("Change\u2026");
            change.addActionListener(e -> chooseMusic());
            JButton remove = Ui.danger("Remove music");
            // Removing music is undoable.
            remove.addActionListener(e -> edit(() -> {
                a.music = null;
                a.musicLength = 0;
            }));
            p.add(Box.createVerticalStrut(8));
            p.add(row(change, remove));
        }
    }

    private void chooseMusic() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Background music");
        // The filter accepts WMA and Opus as well, beyond the six formats the label names.
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Music (mp3, wav, m4a, aac, ogg, flac)", "mp3", "wav", "m4a", "aac", "ogg", "flac", "wma", "opus"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;

        File f = fc.getSelectedFile();
        status.setText("Reading " + f.getName() + "\u2026");
        // Probing a track takes a moment; keep the window responsive meanwhile.
        new SwingWorker<Double, Void>() {

            protected Double doInBackground() {
                // Reading the length runs on a worker, off the event thread.
                return EditRender.mediaLength(f);
            }

            protected void done() {
                double len;
                try {
                    len = get();
                } catch (Exception e) {
                    len = 0;
                }
                // Anything shorter than 0.3 s, or a failure read as length 0, is rejected.
                if (len < 0.3) {
                    status.setText(" ");
                    SweetAlert.showAlert("That file couldn\u2019t be read as music.");
                    return;
                }
                double got = len;
                status.setText(" ");
                // A new track starts at its beginning, at the start of the video, with no end set.
                edit(() -> {
                    project.audio.music = f.getAbsolutePath();
                    project.audio.musicLength = got;
                    project.audio.musicIn = 0;
                    project.audio.musicStart = 0;
                    project.audio.musicEnd = 0;
                });
            }
        }.execute();
    }


    private void exportTab(JPanel p) {
        heading(p, "Export", "Upload shares a link; Save a copy writes a file. The original recording always stays as it is.");
        label(p, "Format");
        // Each pick is an edit; the tab is rebuilt once more on a later turn.
        p.add(segmented(new String[]{"MP4", "WebM", "MOV", "MKV", "GIF"},
            new String[]{"mp4", "webm", "mov", "mkv", "gif"}, project.format, v -> {
                project.format = v;
                SwingUtilities.invokeLater(() -> showTab("export"));
            }));
        p.add(Box.createVerticalStrut(4));
        p.add(left(Ui.caption("gif".equals(project.format)
            ? "GIF: no sound, up to 960 px wide — great for docs and chats."
            : "MP4 plays everywhere; WebM is smaller for the web.")));
        label(p, "Resolution");
        // Shared by both resolution rows; "0" means As recorded.
        Consumer<String> rePick = v -> {
            project.height = Integer.parseInt(v);
            SwingUtilities.invokeLater(() -> showTab("export"));
        };
        p.add(segmented(new String[]{"As recorded", "240p", "360p", "480p SD"},
            new String[]{"0", "240", "360", "480"}, String.valueOf(project.height), rePick));
        p.add(Box.createVerticalStrut(4));
        p.add(segmented(new String[]{"720p HD", "1080p FHD", "1440p 2K", "2160p 4K"},
            new String[]{"720", "1080", "1440", "2160"}, String.valueOf(project.height), rePick));
        p.add(Box.createVerticalStrut(4));
        p.add(left(Ui.caption(project.height == 0
            ? "As recorded: " + info.width + " × " + info.height + "."
            : project.height + "p" + sizeName(project.height) + ".")));
        // Picking more lines than the recording has adds an upscale hint.
        if (project.height > info.height) {
            p.add(Box.createVerticalStrut(4));
            p.add(left(Ui.caption("Made bigger than recorded (" + info.height + "p): turn on "
                + "Look → Enhance picture for the clearest result.")));
        }
        // Frame rate and quality are not offered for GIF.
        if (!"gif".equals(project.format)) {
            label(p, "Frame rate");
            p.add(segmented(new String[]{"30 fps", "60 fps (smooth)"},
                new String[]{"30", "60"}, String.valueOf(project.fps),
                v -> project.fps = Integer.parseInt(v)));
            label(p, "Quality");
            p.add(segmented(new String[]{"Smaller", "Balanced", "High", "Maximum"},
                new String[]{"small", "balanced", "high", "max"}, project.quality, v -> {
                    project.quality = v;
                    SwingUtilities.invokeLater(() -> showTab("export"));
                }));
            p.add(Box.createVerticalStrut(4));
            // Caption for each quality; any other value reads as Balanced.
            p.add(left(Ui.caption(switch (project.quality) {
                case "small" -> "Smallest file, fine for chats.";
                case "high" -> "Sharper picture, 192 kbps sound.";
                case "max" -> "The best picture and 256 kbps sound — larger file, slower export.";
                default -> "A good picture at a sensible size.";
            })));
        }
        // Shown only when a brand kit is available.
        if (BrandStamp.available()) {
            label(p, "Brand kit");
            // When the workspace enforces the kit, the box is ticked and locked.
            boolean set = BrandStamp.enforced();
            JCheckBox cb = new JCheckBox(
                "Add your workspace's " + BrandStamp.describe(), set || useBrand);
            cb.setFont(Theme.font(13.0F));
            cb.setEnabled(!set);
            cb.addActionListener(e -> useBrand = cb.isSelected());
            p.add(left(cb));
            p.add(Box.createVerticalStrut(2));
            p.add(left(Ui.caption(set
                ? "Your workspace adds it to every exported video."
                : ("gif".equals(project.format)
                    ? "GIFs get the logo (no intro or outro)."
                    : "The intro plays first, the outro last."))));
        }
        // Output size at the chosen export height.
        EditRender.Layout L = EditRender.layout(project, info, project.height);
        p.add(Box.createVerticalStrut(6));
        p.add(left(Ui.caption("Output: " + L.canvasW + " × " + L.canvasH
            + "  ·  " + Ffmpeg.clock(project.duration()))));
        p.add(Box.createVerticalStrut(10));
        var save = Ui.secondary("Save this frame as a picture…");
        save.addActionListener(e -> saveFrame());
        p.add(row(save));
        // One step per recorded click; without saved clicks the guide starts
        // from a few moments of the video.
        var guide = Ui.secondary("Make a step-by-step guide…");
        guide.setToolTipText(clicks.isEmpty()
            ? "This recording has no saved clicks: the guide starts with a few moments of the video, and you add the steps you want"
            : "One step per click: the screen and what to do — preview it, edit it, then upload it");
        guide.addActionListener(e -> makeGuide());
        p.add(Box.createVerticalStrut(6));
        p.add(row(guide));
        p.add(Box.createVerticalStrut(18));
        // A preference, not part of the project.
        var open = new JCheckBox("Open Studio after every recording",
            Pref.prefs.getBoolean("_at_open_editor", true));
        open.setFont(Theme.font(13.0F));
        open.addActionListener(e -> Pref.prefs.putBoolean("_at_open_editor", open.isSelected()));
        p.add(left(open));
        p.add(Box.createVerticalStrut(10));
        var reveal = Ui.ghost("Show recording in folder");
        reveal.addActionListener(e -> ScreenCapture.revealFileInFolder(video));
        var del = Ui.danger("Delete recording…");
        // Asks before deleting.
        del.addActionListener(e -> deleteRecording());
        p.add(row(reveal));
        p.add(row(del));
    }

    private void moreMenu(Component anchor) {
        // Guide, Share where supported, save frame, copy frame, sound, folder, Start over, and
        // Delete after a separator.
        JPopupMenu menu = new JPopupMenu();
        JMenuItem reveal = new JMenuItem("Show recording in folder");
        reveal.addActionListener(e -> ScreenCapture.revealFileInFolder(video));
        var shot = new JMenuItem("Save this frame as a picture…");
        shot.addActionListener(e -> saveFrame());
        var guide = new JMenuItem("Make a step-by-step guide…");
        guide.addActionListener(e -> makeGuide());
        menu.add(guide);
        if (NativeShare.isSupported()) {
            var share = new JMenuItem("Share…");
            share.addActionListener(e -> shareVideo());
            menu.add(share);
        }
        menu.add(shot);
        var copyShot = new JMenuItem("Copy this frame");
        copyShot.setToolTipText("The picture at the playhead, with your edits, on the clipboard — paste it anywhere");
        copyShot.addActionListener(e -> copyFrame());
        menu.add(copyShot);
        var wav = new JMenuItem("Save the sound only…");
        // Disabled without sound, with a tooltip saying why.
        wav.setEnabled(info.audio);
        wav.setToolTipText(info.audio ? "The recording’s sound as an audio file (M4A), with your cuts"
            : "This recording has no sound");
        wav.addActionListener(e -> saveSound());
        menu.add(wav);
        JMenuItem revert = new JMenuItem("Start over (undo everything)");
        // Start over builds a fresh project but keeps the captions and their style, as one
        // undoable edit; the summary is not carried over.
        revert.addActionListener(e -> edit(() -> {
            var caps = project.captions;
            var style = project.captionStyle;
            project = EditProject.of(info.duration);
            project.captions = caps;
            project.captionStyle = style;
            selected = null;
        }));
        JMenuItem del = new JMenuItem("Delete recording…");
        del.addActionListener(e -> deleteRecording());
        menu.add(reveal);
        menu.add(revert);
        menu.addSeparator();
        menu.add(del);
        // Opens just below the anchor button.
        menu.show(anchor, 0, anchor.getHeight());
    }

    // Renders the edited copy next to the recording, then hands it to the
    // Windows Share window. A recording with nothing edited is shared directly.
    private void shareVideo() {
        if (busy) return;
        // The edited copy goes next to the recording as the base name plus -edited and the
        // format's extension.
        File out = new File(video.getParentFile(), baseName() + "-edited" + ext());
        render(out, f -> {
            status.setText("Opening Windows Share…");
            // The share result only sets a status message.
            NativeShare.shareFiles(baseName(), List.of(f),
                ok -> status.setText(ok ? " " : "Windows couldn’t open its Share window. Use Save a copy instead."));
        });
    }

    private String ext() {
        // No format counts as MP4, and any unknown format also gets .mp4.
        return switch (project.format == null ? "mp4" : project.format) {
            case "webm" -> ".webm";
            case "mov" -> ".mov";
            case "mkv" -> ".mkv";
            case "gif" -> ".gif";
            default -> ".mp4";
        };
    }

    /**
     * Shows the export settings dialog; returns false on Cancel and stores changed choices as one
     * edit.
     */
    private boolean exportSettings(boolean willUpload) {
        // Uploads offer only MP4 and WebM.
        String[][] formats = willUpload
            ? new String[][]{{"mp4", "MP4 — plays everywhere"}, {"webm", "WebM — smaller, for the web"}}
            : new String[][]{{"mp4", "MP4 — plays everywhere"}, {"webm", "WebM — smaller, for the web"},
                {"mov", "MOV — Apple devices, video editors"}, {"mkv", "MKV — video players, archiving"},
                {"gif", "GIF — no sound, for docs and chats"}};
        String[][] res = {{"0", "As recorded (" + info.width + " × " + info.height + ")"},
            {"240", "240p — very small"}, {"360", "360p — small"}, {"480", "480p — SD"},
            {"720", "720p — HD"}, {"1080", "1080p — Full HD"}, {"1440", "1440p — 2K (QHD)"},
            {"2160", "2160p — 4K (UHD)"}};
        // Adds the pixel size for each height, width scaled and rounded down to even: a 1366 x 768
        // recording at 720 reads 1280 x 720.
        for (int i = 1; i < res.length && info.height > 0; i++) {
            int hh = Integer.parseInt(res[i][0]);
            res[i][1] = res[i][1] + " (" + ((int) Math.round(info.width * hh / (double) info.height) & ~1) + " × " + hh + ")";
        }
        String[][] qualities = {{"small", "Smaller file"}, {"balanced", "Balanced"}, {"high", "High"},
            {"max", "Maximum (best picture, 256 kbps sound)"}};
        String[][] fpsOptions = {{"30", "30 fps"}, {"60", "60 fps — smooth"}};
        JComboBox<String> fName = combo(formats, project.format);
        JComboBox<String> fRes = combo(res, String.valueOf(project.height));
        JComboBox<String> fQuality = combo(qualities, project.quality);
        JComboBox<String> fFps = combo(fpsOptions, String.valueOf(project.fps));
        // Uploads offer fewer formats; fall back to the first one.
        if (willUpload && fName.getSelectedIndex() < 0) fName.setSelectedIndex(0);
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 0, 6, 12);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        Object[][] rows = {{"Format", fName}, {"Resolution", fRes}, {"Quality", fQuality},
            {"Frame rate", fFps}};
        for (int i = 0; i < rows.length; i++) {
            c.gridy = i;
            c.gridx = 0;
            c.weightx = 0;
            panel.add(new JLabel((String) rows[i][0]), c);
            c.gridx = 1;
            c.weightx = 1;
            panel.add((Component) rows[i][1], c);
        }
        // Live estimate of export time and file size; the original's size is
        // shown for comparison.
        JLabel note = Ui.caption(" ");
        JLabel time = new JLabel(" ");
        time.setFont(Theme.font(13.0F, java.awt.Font.BOLD));
        // Source frame rate, for the 60 fps note.
        double srcFps = EditRender.sourceFps(video);
        // Recomputes the estimate from a copy of the project with the dialog's choices; the
        // project itself is untouched until Save.
        Runnable update = () -> {
            // Math.max(0, …) covers a combo with nothing selected.
            boolean gif = "gif".equals(formats[Math.max(0, fName.getSelectedIndex())][0]);
            fQuality.setEnabled(!gif);
            fFps.setEnabled(!gif);
            int height = Integer.parseInt(res[Math.max(0, fRes.getSelectedIndex())][0]);
            boolean high60 = "60".equals(fpsOptions[Math.max(0, fFps.getSelectedIndex())][0]);
            EditProject probe = project.copy();
            probe.format = formats[Math.max(0, fName.getSelectedIndex())][0];
            probe.height = height;
            probe.quality = qualities[Math.max(0, fQuality.getSelectedIndex())][0];
            probe.fps = high60 ? 60 : 30;
            EditRender.Job job = new EditRender.Job(video, info, probe, clicks);
            // pass means the picture is copied as it is and only the sound is processed; GIF never
            // qualifies.
            boolean pass = !gif && EditRender.pictureUntouchedPublic(job);
            long sec = EditRender.estimateSeconds(job);
            long bytes = EditRender.estimateBytes(job);
            // No size line when the estimate is zero or less; a copied picture reads about, a
            // re-encode up to about.
            String mb = bytes <= 0 ? ""
                : "<br><span style='font-weight:normal'>File: "
                    + (pass ? "about " : "up to about ") + bytesText(bytes)
                    + " — the original is " + bytesText(video.length()) + "</span>";
            time.setText("<html>" + (pass
                ? "Picture kept as it is, only the sound is processed — about "
                : "Every frame is re-encoded — about ") + duration(sec * 1000L) + "." + mb + "</html>");
            // A re-encode estimated at ten minutes or more is highlighted.
            time.setForeground(pass || sec < 600 ? Theme.fg()
                : Theme.accentInk());
            String msg = gif ? "GIF: no sound, up to 960 px wide."
                : height > info.height
                    ? "Bigger than recorded (" + info.height + "p): this can't add detail the "
                        + "recording doesn't have — the picture looks about the same and the file "
                        + "gets bigger. For a clearer picture keep “As recorded” and turn on "
                        + "Look → Enhance picture."
                : pass || sec < 600 ? " "
                    : "For the fastest export keep “As recorded” (and no picture edits): "
                        + "the picture is then copied as it is.";
            // 60 fps on a source between 1 and 59 fps adds a note: a 30 fps source reads This
            // video has 30 fps.
            if (high60 && srcFps > 1 && srcFps < 59)
                msg = "This video has " + Math.round(srcFps)
                    + " fps — it stays at that (60 fps would only repeat frames). " + msg;
            note.setText("<html><div style='width:380px'>" + msg + "</div></html>");
            // Once the dialog is on screen it is packed again to fit the new text.
            Window w = SwingUtilities.getWindowAncestor(panel);
            if (w != null && w.isShowing()) {
                panel.revalidate();
                w.pack();
            }
        };
        fName.addActionListener(e -> update.run());
        fRes.addActionListener(e -> update.run());
        fQuality.addActionListener(e -> update.run());
        fFps.addActionListener(e -> update.run());
        // Run once so the dialog opens with the estimate filled in.
        update.run();
        c.gridy = rows.length;
        c.gridx = 0;
        c.gridwidth = 2;
        panel.add(time, c);
        c.gridy = rows.length + 1;
        panel.add(note, c);
        Object[] options = {willUpload ? "Export & upload" : "Save", "Cancel"};
        int choice = JOptionPane.showOptionDialog(this, panel,
            willUpload ? "Export & upload" : "Save video", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // OK_OPTION is 0, the index of the first button.
        if (choice != JOptionPane.OK_OPTION) return false;
        String f = formats[Math.max(0, fName.getSelectedIndex())][0];
        int h = Integer.parseInt(res[Math.max(0, fRes.getSelectedIndex())][0]);
        String q = qualities[Math.max(0, fQuality.getSelectedIndex())][0];
        int fpsChoice = Integer.parseInt(fpsOptions[Math.max(0, fFps.getSelectedIndex())][0]);
        // Only a real change becomes an edit, and the Export tab is rebuilt if it is showing.
        if (!f.equals(project.format) || h != project.height || !q.equals(project.quality)
            || fpsChoice != project.fps) {
            edit(() -> {
                project.format = f;
                project.height = h;
                project.quality = q;
                project.fps = fpsChoice;
            });
            if ("export".equals(tab)) showTab("export");
        }
        return true;
    }

    private static JComboBox<String> combo(String[][] options, String selected) {
        JComboBox<String> c = new JComboBox<>();
        // The last matching option is picked; with no match the first is selected.
        int pick = -1;
        for (int i = 0; i < options.length; i++) {
            c.addItem(options[i][1]);
            if (options[i][0].equals(selected)) pick = i;
        }
        c.setSelectedIndex(pick >= 0 ? pick : 0);
        return c;
    }

    private String baseName() {
        String n = video.getName();
        // The text before the last dot; a name whose only dot is its first character stays whole,
        // and clip.final.mp4 gives clip.final.
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    // Encode the edited copy and hand the result to `then`. With no edits and
    // no brand kit, the original is used as is. A cancelled export removes
    // its partial file.
    private void render(File target, Consumer<File> then) {
        // The brand kit applies when it is available and either enforced or left ticked.
        boolean brand = BrandStamp.available() && (BrandStamp.enforced() || useBrand);
        // Nothing to change: the recording itself is handed on without encoding.
        if (!project.isEdited(info.duration) && !brand) { then.accept(video); return; }
        player.stop();
        updatePlay();
        // The job renders a copy, so edits made during the export do not reach it; brand additions
        // go into that copy only.
        EditProject probe = project.copy();
        EditRender.Job job = new EditRender.Job(video, info, probe, clicks);
        // Setting exporting makes the Cancel button work and exportRunning report true.
        exporting = job;
        cancelExport.setEnabled(true);
        setBusy(true, "Exporting…");
        new SwingWorker<String, Void>() {
            protected String doInBackground() {
                // The clock starts on the worker thread, just before encoding.
                exportStarted = System.currentTimeMillis();
                DoubleConsumer onProgress = f -> SwingUtilities.invokeLater(() -> {
                    StudioEditor.this.progress.setValue((int) Math.round(f * 100));
                    long elapsed = System.currentTimeMillis() - exportStarted;
                    // The time left appears after 0.5% and 4 s: 60 s in at 25% gives 60 × 0.75 /
                    // 0.25 = 180 s, shown as 3 min.
                    String eta = f > 0.005 && elapsed > 4000
                        ? " · about " + duration((long) (elapsed * (1 - f) / f)) + " left" : "";
                    status.setText(stepLabel + (job.soundOnly
                        ? "Exporting (picture kept as it is, sound improved)… "
                        : "Exporting… ") + (int) Math.floor(f * 100) + "%" + eta);
                    showProgressOutside((int) Math.floor(f * 100),
                        stepLabel + "Exporting " + (int) Math.floor(f * 100) + "%");
                });
                // Brand kit: fetch the logo, intro and outro; the logo goes into
                // the render, the intro and outro are added in a second step.
                File[] assets = new File[]{null, null, null};
                // Brand assets are fetched first; a failure ends the export with a message.
                if (brand) {
                    try {
                        assets = BrandStamp.files();
                    } catch (Exception ex) {
                        return "Your workspace’s brand kit couldn’t be downloaded: " + ex.getMessage();
                    }
                    // The brand logo is used only when the project has no logo of its own.
                    if (assets[0] != null && probe.logo == null) {
                        probe.logo = new EditProject.Logo();
                        probe.logo.path = assets[0].getAbsolutePath();
                    }
                    // An intro or outro on a non-GIF export makes it a two-step job.
                    if (!"gif".equals(probe.format)
                        && (assets[1] != null || assets[2] != null)) stepLabel = "Step 1 of 2 · ";
                }
                String err = EditRender.export(job, target, onProgress);
                // The second step runs only after a clean, uncancelled first step.
                if (err == null && brand && !"gif".equals(probe.format)
                    && (assets[1] != null || assets[2] != null) && !job.cancelled()) {
                    // fast only chooses the wording of the wait message.
                    boolean fast = !"webm".equals(probe.format)
                        && "h264".equals(EditRender.videoCodec(target));
                    final long t = System.currentTimeMillis();
                    // A once-a-second timer on the event thread shows the elapsed time, since the
                    // second step reports no percentage.
                    final Timer elapsed = new Timer(1000, e -> {
                        status.setText(
                            "Step 2 of 2 · Adding your workspace’s intro and outro… "
                                + duration(System.currentTimeMillis() - t)
                                + (fast ? " (usually a minute or two)"
                                    : " (the whole video is encoded again — this can take a while for a long video)"));
                        showProgressOutside(-1, "Step 2 of 2 · Adding the intro and outro");
                    });
                    // The first tick fires at once.
                    elapsed.setInitialDelay(0);
                    SwingUtilities.invokeLater(() -> {
                        StudioEditor.this.progress.setIndeterminate(true);
                        elapsed.start();
                    });
                    try {
                        err = BrandStamp.wrap(target, assets[1], assets[2],
                            probe.fps == 60 ? 60 : 30, "webm".equals(probe.format), job);
                    } finally {
                        SwingUtilities.invokeLater(elapsed::stop);
                    }
                }
                return err;
            }

            protected void done() {
                // Job state, title, taskbar and busy are reset before the outcome is checked.
                exporting = null;
                stepLabel = "";
                StudioEditor.this.progress.setIndeterminate(false);
                showProgressOutside(-2, null);
                setBusy(false, " ");
                // A cancelled export removes its partial file, or marks it for deletion at exit
                // when it cannot go now.
                if (job.cancelled()) {
                    if (target.isFile() && !target.delete()) target.deleteOnExit();
                    // The message is shown only while the window still exists.
                    if (isDisplayable()) status.setText("Export cancelled — nothing was saved or uploaded.");
                    return;
                }
                String err;
                try {
                    err = get();
                } catch (Exception ex) {
                    err = ex.getMessage();
                }
                if (err == null) {
                    // The length in whole seconds and the format go into the activity journal.
                    var md = Map.of("seconds", (Object) (int) Math.round(project.duration()),
                        "format", project.format == null ? "mp4" : project.format);
                    ActivityJournal.record("video_edited", md);
                    // then receives the rendered file.
                    then.accept(target);
                } else {
                    SweetAlert.log(new Exception("studio export failed: " + err));
                    bringBack();
                    SweetAlert.showAlert("The video couldn’t be exported. Your original recording is safe in its folder.");
                }
            }
        }.execute();
    }



    private void makeGuide() {
        // Not while another job runs.
        if (busy) return;
        player.stop();
        updatePlay();
        setBusy(true, "Making the guide…");
        // The guide works from a copy of the project as it is now.
        EditProject snapshot = project.copy();
        // A new temporary folder, named by the current time in milliseconds, holds the guide's
        // pictures.
        File workDir = new File(System.getProperty("java.io.tmpdir"),
                                "atc-guide-" + System.currentTimeMillis());

        new SwingWorker<List<GuideMaker.Step>, Void>() {
            @Override
            protected List<GuideMaker.Step> doInBackground() throws Exception {
                DoubleConsumer prog = f -> SwingUtilities.invokeLater(() -> {
                    progress.setValue((int) Math.round(f * 100));
                    status.setText("Making the guide… "
                                   + (int) Math.round(f * 100) + "%");
                });
                // With clicks, one step per click; with none, or no steps made, the video is
                // sampled instead.
                java.util.List<GuideMaker.Step> steps = clicks.isEmpty()
                        ? java.util.List.of()
                        : GuideMaker.make(video, clicks, snapshot, workDir, prog, () -> false);
                if (steps.isEmpty()) steps = GuideMaker.spread(video, snapshot, workDir, prog);
                return steps;
            }
            @Override
            protected void done() {
                setBusy(false, " ");
                try {
                    java.util.List<GuideMaker.Step> steps = get();
                    // The summary's title when there is one, else How to: and the base name.
                    String title = snapshot.summary != null
                                   && snapshot.summary.title != null
                                   && !snapshot.summary.title.isBlank()
                            ? snapshot.summary.title
                            : "How to: " + baseName();
                    new GuideEditor(StudioEditor.this, title, steps, null,
                                    new GuideEditor.Frames() {
                        // The guide editor's playhead is in source time.
                        @Override public double playhead() { return project.toSource(playhead); }
                        @Override public File frame(double at) throws Exception {
                            return GuideMaker.frameAt(video, at, workDir);
                        }
                    }).setVisible(true);
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    SweetAlert.log(ex);
                    SweetAlert.showAlert("The guide couldn’t be made: " + cause.getMessage());
                }
            }
        }.execute();
    }

    /** A friendly length: seconds, minutes, or hours and minutes. */
    private static String duration(long ms) {
        // At least 1 s. Example: 45000 ms gives 45 s, 90000 ms rounds to 2 min, and 3700000 ms
        // gives 62 min, shown as 1 h 2 min.
        long s = Math.max(1, ms / 1000);
        if (s < 60) return s + " s";
        long min = (s + 30) / 60;
        if (min < 60) return min + " min";
        return (min / 60) + " h " + (min % 60) + " min";
    }

    // --- finish & handoff ---------------------------------------------------------


    /** The friendly "done" modal: where the file is, its size, and the next click. */
    private void showReady(File f) {
        // The window is restored and raised before the dialog.
        bringBack();
        VideoEdit.Info i = VideoEdit.probe(f);
        long b = f.length();
        // Binary units: from 1 GiB two decimals, from 1 MiB whole megabytes, otherwise kilobytes
        // with a floor of 1.
        String size = b >= 1024L * 1024 * 1024
                ? String.format(java.util.Locale.ROOT, "%.2f GB", b / (1024.0 * 1024 * 1024))
                : b >= 1024 * 1024 ? (b >> 20) + " MB" : Math.max(1, b >> 10) + " KB";
        String dir = f.getParent() == null ? "" : f.getParent();
        // Folders longer than 70 characters keep the first 25 and last 42 with an ellipsis
        // between.
        if (dir.length() > 70) dir = dir.substring(0, 25) + "…" + dir.substring(dir.length() - 42);
        long sec = i == null ? 0 : Math.round(i.duration);
        // An hour or more shows h:mm:ss, so 3725 s reads 1:02:05; shorter lengths show m:ss.
        String dur = sec >= 3600
                ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d",
                        sec / 3600, (sec / 60) % 60, sec % 60)
                : String.format(java.util.Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
        String msg = "<html><div style='width:360px'>"
                + "<b style='font-size:13px'>Your video is ready</b><br><br>"
                + esc(f.getName()) + "<br>"
                + "<span style='color:gray'>" + size
                + (i != null ? " · " + dur + " · " + i.width + " × " + i.height : "") + "<br>"
                + "Saved in " + esc(dir) + "</span></div></html>";
        Object[] opts = {"Show in folder", "Play", "Close"};
        // Show in folder is the default.
        int c = JOptionPane.showOptionDialog(this, msg, "Export finished",
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, opts, opts[0]);
        if (c == 0) ScreenCapture.revealFileInFolder(f);
        else if (c == 1) {
            // Play opens the file in its default app and shows it in the folder if that fails.
            try { Desktop.getDesktop().open(f); }
            catch (Exception open) { ScreenCapture.revealFileInFolder(f); }
        }
    }

    private void bringBack() {
        // Nothing to do once disposed; a minimised window is restored before it is raised.
        if (!isDisplayable()) return;
        if ((getExtendedState() & Frame.ICONIFIED) != 0)
            setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
        toFront();
        requestFocus();
    }

    /** The title-bar progress text plus the taskbar progress: -2 clears it, other negatives are indeterminate. */
    private void showProgressOutside(int pct, String phase) {
        // -2 restores the plain title; any other value puts the phase in front of it.
        setTitle(pct == -2 ? "ATCapture Studio — " + video.getName()
                           : phase + " · ATCapture Studio — " + video.getName());
        try {
            // Taskbar progress is skipped where the platform or window cannot show it.
            if (!java.awt.Taskbar.isTaskbarSupported()) return;
            java.awt.Taskbar tb = java.awt.Taskbar.getTaskbar();
            if (!tb.isSupported(java.awt.Taskbar.Feature.PROGRESS_STATE_WINDOW) || !isDisplayable()) return;
            // -2 turns it off, other negatives show it as indeterminate, and 0 to 100 set the
            // value.
            if (pct == -2) tb.setWindowProgressState(this, java.awt.Taskbar.State.OFF);
            else if (pct < 0) tb.setWindowProgressState(this, java.awt.Taskbar.State.INDETERMINATE);
            else {
                tb.setWindowProgressState(this, java.awt.Taskbar.State.NORMAL);
                tb.setWindowProgressValue(this, pct);
            }
        } catch (Exception ignore) { /* taskbar progress is decoration */ }
    }

    /**
     * Like showReady's size text, but with one decimal for gigabytes.
     */
    private static String bytesText(long b) {
        return b >= 1024L * 1024 * 1024
                ? String.format(java.util.Locale.ROOT, "%.1f GB", b / (1024.0 * 1024 * 1024))
                : b >= 1024 * 1024 ? (b >> 20) + " MB" : Math.max(1, b >> 10) + " KB";
    }

    private static String esc(String s) {
        // Ampersands are escaped first; escaping them after "<" would turn each "&lt;" into
        // "&amp;lt;". Only these two characters are escaped, which is enough for text placed
        // between HTML tags in the dialog.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
    }

    /**
     * Suffix for the known heights; others get none.
     */
    private static String sizeName(int h) {
        return switch (h) {
            case 2160 -> " (4K / UHD)";
            case 1440 -> " (2K / QHD)";
            case 1080 -> " (Full HD)";
            case 720 -> " (HD)";
            case 480 -> " (SD)";
            case 360, 240 -> " (low, small file)";
            default -> "";
        };
    }

    /**
     * Shared start and end of long jobs.
     */
    private void setBusy(boolean b, String msg) {
        busy = b;
        progress.setValue(0);
        progress.setVisible(b);
        // Cancel shows only when an export job is already set at that point.
        cancelExport.setVisible(b && exporting != null);
        updateStatusRow();
        status.setText(msg);
        updateButtons();
        // A wait cursor over the window while busy.
        setCursor(b ? java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR)
                    : java.awt.Cursor.getDefaultCursor());
    }

    // --- save & upload ------------------------------------------------------------

    private void doUpload() {
        // Needs an upload callback and an idle editor.
        if (busy || onUpload == null) return;
        // The dialog offers only upload formats and may change the project as one edit.
        if (!exportSettings(true)) return;
        // Title and description go with the upload only when the summary is ticked for it.
        String meta = project.summary != null && project.summary.useForUpload
                ? project.summary.title.trim() : null;
        String desc = project.summary != null && project.summary.useForUpload
                ? Captions.description(project) : null;

        // Rendered into a new sibling file for the upload; the original stays as recorded.
        File job = new File(video.getParentFile(), baseName() + "-edited" + ext());
        // On success: store upload metadata for the file, mark clean, close, and hand the file on.
        // With nothing to render, render passes the recording itself.
        render(job, out -> {
            if (meta != null) UploadMeta.put(out, meta, desc);
            cleanState = project.json();
            dispose();
            onUpload.accept(out);
        });
    }

    /**
     * Write an edited copy where the person chooses; unedited footage is copied as is.
     * The callback runs after a successful save.
     */
    private void saveCopy(Runnable afterClosed) {
        // Not while busy; the settings dialog comes first.
        if (busy) return;
        if (!exportSettings(false)) return;
        boolean edited = project.isEdited(info.duration);
        String name = video.getName();
        JFileChooser fc = new JFileChooser(video.getParentFile());
        fc.setDialogTitle("Save video");
        // Edited copies default to the base name plus -edited and the format's extension, unedited
        // ones to -copy plus the recording's own extension.
        fc.setSelectedFile(new File(video.getParentFile(), edited
                ? baseName() + "-edited" + ext()
                : baseName() + "-copy" + name.substring(name.lastIndexOf('.'))));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

        File target = fc.getSelectedFile();
        // Edited output gets the format's extension when it is missing.
        if (edited && !target.getName().toLowerCase(java.util.Locale.ROOT).endsWith(ext()))
            target = new File(target.getParentFile(), target.getName() + ext());
        // The recording itself is never the target.
        if (target.getAbsoluteFile().equals(video.getAbsoluteFile())) {
            SweetAlert.showAlert("Choose a different name — the original recording is kept as it is.");
            return;
        }

        File t = target;
        String snapshot = project.json(); // adopt what was SAVED, not edits made during the render
        if (edited) {
            // Clean state, savedCopy and afterClosed follow only a successful render.
            render(t, out -> {
                status.setText("Saved " + out.getName());
                cleanState = snapshot;
                savedCopy = true;
                StudioEditor.this.showReady(out);
                if (afterClosed != null) afterClosed.run();
            });
        } else {
            try {
                // Unedited footage is copied byte for byte, replacing an existing file.
                Files.copy(video.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
                cleanState = snapshot;
                savedCopy = true;
                StudioEditor.this.showReady(t);
                if (afterClosed != null) afterClosed.run();
            } catch (Exception e) {
                SweetAlert.showAlert("The copy couldn’t be saved there.");
            }
        }
    }


    // --- frames & sound -------------------------------------------------------------

    /** Save the frame at the playhead as a PNG where the person decides. */
    private void saveFrame() {
        // Not while busy; playback stops first.
        if (busy) return;
        player.stop();
        updatePlay();
        JFileChooser fc = new JFileChooser(video.getParentFile());
        fc.setDialogTitle("Save frame");
        fc.setSelectedFile(new File(video.getParentFile(),
                baseName() + "-" + Ffmpeg.clock(playhead).replace(":", ".") + ".png"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File target = fc.getSelectedFile();
        // .png is added when missing.
        if (!target.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".png"))
            target = new File(target.getParentFile(), target.getName() + ".png");
        File t = target;
        // The frame is rendered from a copy of the project at the captured playhead.
        EditRender.Job job = new EditRender.Job(video, info, project.copy(), clicks);
        double at = playhead;
        status.setText("Saving the frame…");
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() {
                // Returns an error message, or null once the PNG is written.
                return EditRender.snapshot(job, at, t);
            }
            @Override protected void done() {
                String err;
                try { err = get(); } catch (Exception e) { err = e.getMessage(); }
                if (err == null) {
                    status.setText("Saved " + t.getName());
                    // The saved picture is shown in its folder.
                    ScreenCapture.revealFileInFolder(t);
                } else {
                    status.setText(" ");
                    SweetAlert.log(new Exception("frame save failed: " + err));
                    SweetAlert.showAlert("The frame couldn’t be saved.");
                }
            }
        }.execute();
    }

    /** Put the rendered frame at the playhead on the clipboard. */
    private void copyFrame() {
        if (busy) return;
        player.stop();
        updatePlay();
        EditRender.Job job = new EditRender.Job(video, info, project.copy(), clicks);
        double at = playhead;
        status.setText("Copying the frame…");
        new SwingWorker<java.awt.image.BufferedImage, Void>() {
            @Override protected java.awt.image.BufferedImage doInBackground() throws Exception {
                // The frame goes through a temporary PNG, which is read back into an image and
                // deleted afterwards.
                File tmp = File.createTempFile("atc-frame-", ".png");
                try {
                    String err = EditRender.snapshot(job, at, tmp);
                    if (err != null) throw new Exception(err);
                    return javax.imageio.ImageIO.read(tmp);
                } finally {
                    // A file that cannot be deleted now is deleted at exit.
                    if (!tmp.delete()) tmp.deleteOnExit();
                }
            }
            @Override protected void done() {
                try {
                    java.awt.image.BufferedImage img = get();
                    // ImageIO.read gives null for an unreadable file, which counts as a failure.
                    if (img == null) throw new Exception("no picture");
                    // The clipboard gets an image-only Transferable holding the frame.
                    java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                            new java.awt.datatransfer.Transferable() {
                                @Override public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
                                    return new java.awt.datatransfer.DataFlavor[] {
                                            java.awt.datatransfer.DataFlavor.imageFlavor };
                                }
                                @Override public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor f) {
                                    return java.awt.datatransfer.DataFlavor.imageFlavor.equals(f);
                                }
                                @Override public Object getTransferData(java.awt.datatransfer.DataFlavor f)
                                        throws java.awt.datatransfer.UnsupportedFlavorException {
                                    if (!isDataFlavorSupported(f))
                                        throw new java.awt.datatransfer.UnsupportedFlavorException(f);
                                    return img;
                                }
                            }, null);
                    status.setText("Frame copied (" + img.getWidth() + " × " + img.getHeight()
                            + ") — paste it anywhere.");
                } catch (Exception e) {
                    status.setText(" ");
                    SweetAlert.log(new Exception("frame copy failed: " + e.getMessage()));
                    SweetAlert.showAlert("The frame couldn’t be copied.");
                }
            }
        }.execute();
    }

    private void saveSound() {
        // Needs sound and an idle editor.
        if (busy || !info.audio) return;
        JFileChooser fc = new JFileChooser(video.getParentFile());
        fc.setDialogTitle("Save the sound");
        fc.setSelectedFile(new File(video.getParentFile(), baseName() + ".m4a"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File target = fc.getSelectedFile();
        // .m4a is added when missing.
        if (!target.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".m4a"))
            target = new File(target.getParentFile(), target.getName() + ".m4a");
        File t = target;
        player.stop();
        updatePlay();
        setBusy(true, "Saving the sound…");
        // With edits, the edited video is rendered to a temporary MP4 first and the sound is taken
        // from it; without edits, straight from the recording.
        boolean edited = project.isEdited(info.duration);
        EditProject audioOnly = project.copy();
        // The copy is set to MP4 for the temporary render.
        audioOnly.format = "mp4";
        EditRender.Job job = new EditRender.Job(video, info, audioOnly, clicks);
        // Makes the job cancellable through exporting, as render does.
        exporting = job;
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() {
                File render = video;
                File tmp = null;
                try {
                    if (edited) {
                        tmp = File.createTempFile("atc-sound-", ".mp4");
                        String err = EditRender.export(job, tmp, f ->
                            SwingUtilities.invokeLater(() -> {
                                // The render fills the first 90% of the bar.
                                progress.setValue((int) Math.round(f * 90));
                                status.setText("Saving the sound… " + (int) Math.round(f * 90) + "%");
                            }));
                        if (err != null) return err;
                        // A cancelled render ends here; done() sees the cancelled job.
                        if (job.cancelled()) return null;
                        render = tmp;
                    }
                    // Extracts the sound as AAC at 160 kbit/s with no video, overwriting the
                    // target.
                    Process p = EditRender.track(new ProcessBuilder(Ffmpeg.binary(),
                            "-hide_banner", "-loglevel", "error", "-nostdin", "-y",
                            "-i", render.getAbsolutePath(), "-vn",
                            "-c:a", "aac", "-b:a", "160k", "-movflags", "+faststart",
                            t.getAbsolutePath())
                            .redirectErrorStream(true).start(), t);
                    // stdin is closed, since ffmpeg is told not to read it.
                    p.getOutputStream().close();
                    // All output, merged with the error stream, is read before waiting, so the
                    // process cannot stall on a full pipe.
                    String diag = new String(p.getInputStream().readAllBytes());
                    // Success needs exit code 0 within 30 minutes and a non-empty file.
                    if (p.waitFor(30, java.util.concurrent.TimeUnit.MINUTES)
                            && p.exitValue() == 0 && t.isFile() && t.length() != 0) return null;
                    // Otherwise ffmpeg's output is the error, or a fallback when it printed
                    // nothing.
                    return diag.isBlank() ? "no sound could be written" : diag.trim();
                } catch (Exception e) {
                    return e.getMessage();
                } finally {
                    // The temporary render is removed either way.
                    if (tmp != null && !tmp.delete()) tmp.deleteOnExit();
                }
            }
            @Override protected void done() {
                exporting = null;
                setBusy(false, " ");
                // A cancelled job removes a partial target.
                if (job.cancelled()) { if (t.isFile() && !t.delete()) t.deleteOnExit(); return; }
                String err;
                try { err = get(); } catch (Exception e) { err = e.getMessage(); }
                if (err == null) {
                    status.setText("Saved " + t.getName());
                    ScreenCapture.revealFileInFolder(t);
                } else {
                    SweetAlert.log(new Exception("sound save failed: " + err));
                    SweetAlert.showAlert("The sound couldn’t be saved. Your recording is safe in its folder.");
                }
            }
        }.execute();
    }

    // --- delete -----------------------------------------------------------------------

    /** Asks, then deletes the recording, forgets its zoom and redaction data and closes the editor. */
    private void deleteRecording() {
        // Not while busy; asks first, with Cancel as the default.
        if (busy) return;
        Object[] opts = {"Delete", "Cancel"};
        if (JOptionPane.showOptionDialog(this,
                "Delete this recording from your PC? This can’t be undone.", "Delete recording",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, opts, opts[1])
                != JOptionPane.OK_OPTION) return;
        player.stop();
        // Set before deleting, so the thumbnail loader and frame updates stop.
        closed = true;
        // The delete runs 300 ms later, after playback has stopped.
        Timer t = new Timer(300, e -> {
            // A delete that fails while the file still exists sets closed back to false and
            // reports it; a file already gone counts as deleted.
            if (!video.delete() && video.exists()) {
                closed = false;
                SweetAlert.showAlert("The recording couldn’t be deleted. It may be open in another app.");
                return;
            }
            // Clicks and redaction data for the recording are forgotten before the window closes.
            com.bellaza.atcapture.main.recorder.converter.AutoZoom.forget(video);
            com.bellaza.atcapture.main.recorder.converter.Redaction.forget(video);
            dispose();
        });
        t.setRepeats(false);
        t.start();
    }


    /**
     * The preview surface. In crop or blur mode, a box with corner handles is drawn, moved
     * and resized with the mouse; otherwise a click toggles playback.
     */
    private final class Stage extends JComponent {
        /**
         * The frame being shown and, optionally, the same frame pre-scaled to the preview
         * rect. Only a loading message is painted until the first frame arrives.
         */
        private volatile BufferedImage frame;
        /**
         * The same frame scaled on the player thread by fit(); paint uses it only when its size
         * matches the current rect.
         */
        private volatile BufferedImage fitted;
        private int drag = 0;            // 0 none, 1 new, 2 move, 3..6 handle index
        /**
         * Press point as fractions of the overlay area.
         */
        private double anchorX, anchorY;
        private double[] start;         // selection at press
        private double[] cropSel;       // crop selection held even with no crop set
        private javax.swing.Timer spin; // repaints the preparing banner

        /**
         * Mouse handling covers both tools and click-to-play.
         */
        Stage() {
            setOpaque(true);
            setPreferredSize(new Dimension(800, 450));
            MouseAdapter ma = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    Rectangle r = area();
                    // Nothing happens until a frame and a layout exist.
                    if (r == null) return;
                    // Without a tool, a click toggles playback.
                    if (mode == Mode.NONE) { togglePlay(); return; }
                    double[] s = selection();
                    if (s == null) return;
                    Rectangle sel = rect(r, s);
                    Point p = e.getPoint();
                    // Corners in order top left, top right, bottom left, bottom right; a press
                    // within 12 px of one sets drag 3 to 6, the last match winning.
                    int[][] handles = {{sel.x, sel.y}, {sel.x + sel.width, sel.y},
                            {sel.x, sel.y + sel.height}, {sel.x + sel.width, sel.y + sel.height}};
                    drag = 0;
                    for (int i = 0; i < 4; i++) {
                        if (Math.abs(p.x - handles[i][0]) <= 12 && Math.abs(p.y - handles[i][1]) <= 12) drag = 3 + i;
                    }
                    // Inside the box moves it; outside, crop mode starts a new box and blur mode
                    // ignores the press.
                    if (drag == 0) drag = sel.contains(p) ? 2 : (mode == Mode.CROP ? 1 : 0);
                    if (drag == 0) return;
                    anchorX = fractionX(r, p.x);
                    anchorY = fractionY(r, p.y);
                    start = s.clone();
                    // One undo entry per gesture; the release calls changed(true).
                    changing();
                    // A new crop starts as a 2% box at the press point.
                    if (drag == 1) apply(new double[]{anchorX, anchorY, 0.02, 0.02});
                }

                @Override public void mouseDragged(MouseEvent e) {
                    if (drag == 0) return;
                    Rectangle r = area();
                    if (r == null) return;
                    double cx = fractionX(r, e.getX()), cy = fractionY(r, e.getY());
                    if (drag == 1) {
                        // The new box spans from the press point to the pointer, in any direction.
                        apply(box(anchorX, anchorY, cx, cy));
                    } else if (drag == 2) {
                        // The move keeps the box inside the frame: a box at x 0.7 and width 0.2
                        // dragged 0.3 to the right stops at x 0.8.
                        double nx = Math.max(0, Math.min(1 - start[2], start[0] + cx - anchorX));
                        double ny = Math.max(0, Math.min(1 - start[3], start[1] + cy - anchorY));
                        apply(new double[]{nx, ny, start[2], start[3]});
                    } else {
                        int h = drag - 3;
                        // The corner opposite the dragged one stays fixed: dragging the top left
                        // keeps the bottom right at x + w, y + h.
                        double fx = (h == 0 || h == 2) ? start[0] + start[2] : start[0];
                        double fy = (h == 0 || h == 1) ? start[1] + start[3] : start[1];
                        apply(box(fx, fy, cx, cy));
                    }
                    repaint();
                }

                @Override public void mouseReleased(MouseEvent e) {
                    // The release ends the gesture with a heavy change, which saves, refreshes and
                    // rebuilds the tab.
                    if (drag != 0) { drag = 0; changed(true); }
                }

                @Override public void mouseMoved(MouseEvent e) {
                    // Without a tool, the hand cursor shows that the stage is clickable.
                    if (mode == Mode.NONE) { setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); return; }
                    Rectangle r = area();
                    double[] s = selection();
                    if (r == null || s == null) return;
                    Rectangle sel = rect(r, s);
                    Point p = e.getPoint();
                    // Crosshair in crop mode and the default cursor in blur mode, then resize or
                    // move cursors over the corners and inside the box.
                    int cur = mode == Mode.CROP ? Cursor.CROSSHAIR_CURSOR : Cursor.DEFAULT_CURSOR;
                    if (near(p, sel.x, sel.y) || near(p, sel.x + sel.width, sel.y + sel.height)) cur = Cursor.NW_RESIZE_CURSOR;
                    else if (near(p, sel.x + sel.width, sel.y) || near(p, sel.x, sel.y + sel.height)) cur = Cursor.NE_RESIZE_CURSOR;
                    else if (sel.contains(p)) cur = Cursor.MOVE_CURSOR;
                    setCursor(Cursor.getPredefinedCursor(cur));
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
        }

        private boolean near(Point p, int x, int y) {
            return Math.abs(p.x - x) <= 12 && Math.abs(p.y - y) <= 12;
        }

        /**
         * Any two corners become x, y, width, height with a minimum size of 2%.
         */
        private double[] box(double x1, double y1, double x2, double y2) {
            return new double[]{Math.min(x1, x2), Math.min(y1, y2),
                    Math.max(0.02, Math.abs(x2 - x1)), Math.max(0.02, Math.abs(y2 - y1))};
        }

        private double[] selection() {
            // In crop mode: the project's crop when set, otherwise a held selection that starts as
            // the whole frame.
            if (mode == Mode.CROP) {
                if (cropSel == null) {
                    cropSel = project.crop != null ? project.crop.clone() : new double[]{0, 0, 1, 1};
                }
                return project.crop != null ? project.crop : cropSel;
            }
            // In blur mode: the selected blur's box as a new array.
            if (mode == Mode.BLUR && selected instanceof EditProject.BlurItem b) return new double[]{b.x, b.y, b.w, b.h};
            return null;
        }

        private void apply(double[] s) {
            // x and y are clamped to 0 to 1; width and height to at least 2% and at most what is
            // left: x 0.6 with width 0.5 becomes width 0.4.
            double x = Math.max(0, Math.min(1, s[0])), y = Math.max(0, Math.min(1, s[1]));
            double w = Math.max(0.02, Math.min(1 - x, s[2])), h = Math.max(0.02, Math.min(1 - y, s[3]));
            if (mode == Mode.CROP) {
                // A crop within 0.2% of the whole frame is stored as no crop.
                project.crop = (x < 0.002 && y < 0.002 && w > 0.996 && h > 0.996) ? null : new double[]{x, y, w, h};
            } else if (selected instanceof EditProject.BlurItem b) {
                b.x = x; b.y = y; b.w = w; b.h = h;
            }
            updateButtons();
        }

        /** Shows a frame that has no pre-scaled copy. */
        void setFrame(BufferedImage image) { setFrame(image, null); }

        /** @param fitted the same frame pre-scaled to {@link #fit(BufferedImage)}'s size, or null. */
        void setFrame(BufferedImage image, BufferedImage fitted) {
            // Frames arriving after close are dropped.
            if (closed) return;
            this.fitted = fitted;
            frame = image;
            // Any frame marks the preview ready, which unlocks the inspector.
            previewReady();
            repaint();
        }

        /** The largest rect of the frame's aspect ratio inside this component's padded bounds. */
        private Rectangle rectFor(int fw, int fh) {
            // 18 px padding. Example: an 800 x 450 stage and a 1920 x 1080 frame give scale 0.3833
            // and a 736 x 414 rect at 32, 18.
            int pad = 18;
            double s = Math.min((getWidth() - 2.0 * pad) / fw, (getHeight() - 2.0 * pad) / fh);
            int dw = (int) (fw * s), dh = (int) (fh * s);
            return new Rectangle((getWidth() - dw) / 2, (getHeight() - dh) / 2, dw, dh);
        }

        /**
         * Pre-scales a frame to the current preview rect so {@link #paintComponent} can draw
         * it at 1:1. {@code null} when no scale is needed, while the stage has no usable
         * bounds yet, or on failure.
         */
        BufferedImage fit(BufferedImage frame) {
            try {
                // No frame, a closed editor, or a stage under 60 px on either side gives null.
                if (frame == null || closed || getWidth() < 60 || getHeight() < 60) return null;
                Rectangle target = rectFor(frame.getWidth(), frame.getHeight());
                // No copy when the rect is tiny or already the frame's size; paint then draws the
                // frame directly.
                if (target.width < 2 || target.height < 2 || (target.width == frame.getWidth()
                        && target.height == frame.getHeight())) return null;
                // An opaque RGB copy, drawn with bilinear scaling.
                BufferedImage fit = new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = fit.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(frame, 0, 0, target.width, target.height, null);
                g.dispose();
                return fit;
            } catch (RuntimeException ex) {
                return null;
            }
        }

        /**
         * Same fit as rectFor, for the frame now shown.
         */
        private Rectangle frameRect() {
            BufferedImage f = frame;
            if (f == null) return null;
            int pad = 18;
            double s = Math.min((getWidth() - 2.0 * pad) / f.getWidth(), (getHeight() - 2.0 * pad) / f.getHeight());
            int w = (int) (f.getWidth() * s), h = (int) (f.getHeight() * s);
            return new Rectangle((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
        }

        /**
         * The rect the selection overlays map through. In blur mode on a styled canvas it is
         * the image cell inside the canvas, taken from the preview layout; otherwise it is
         * the whole displayed frame. Null while there is no frame or no layout.
         */
        private Rectangle area() {
            Rectangle raw = frameRect();
            EditRender.Layout mine = previewLayout;
            if (raw == null || mine == null) return null;
            // On a styled canvas in blur mode the overlay maps to the content cell, scaled by
            // shown width over canvas width: 736 px shown of a 960 px canvas scales contentX 67 to
            // 51.
            if (mode == Mode.BLUR && mine.styled) {
                double s = (double) raw.width / mine.canvasW;
                return new Rectangle(raw.x + (int) (mine.contentX * s), raw.y + (int) (mine.contentY * s),
                        (int) (mine.contentW * s), (int) (mine.contentH * s));
            }
            return raw;
        }

        /** Maps a fractional selection onto the given area. */
        private Rectangle rect(Rectangle b, double[] s) {
            // Fractions to pixels, each rounded.
            return new Rectangle(b.x + (int) Math.round(s[0] * b.width),
                    b.y + (int) Math.round(s[1] * b.height),
                    (int) Math.round(s[2] * b.width), (int) Math.round(s[3] * b.height));
        }

        private double fractionX(Rectangle b, int x) {
            // A pixel position to a fraction of the area, clamped to 0 to 1.
            return Math.max(0, Math.min(1, (x - b.x) / (double) b.width));
        }

        private double fractionY(Rectangle b, int y) {
            return Math.max(0, Math.min(1, (y - b.y) / (double) b.height));
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(STAGE);
            g.fillRect(0, 0, getWidth(), getHeight());
            BufferedImage f = frame;
            Rectangle raw = frameRect();
            // Until the first frame, only a loading message on the dark backdrop.
            if (f == null || raw == null) {
                g.setColor(new Color(255, 255, 255, 170));
                g.setFont(Theme.font(14f));
                String msg = "Loading your recording…";
                g.drawString(msg, (getWidth() - g.getFontMetrics().stringWidth(msg)) / 2, getHeight() / 2);
                g.dispose();
                return;
            }
            // The frame paints into `raw`; the overlays below map through `area()`.
            // The pre-scaled copy is drawn 1:1 when it matches the current size; a plain
            // scaled draw is the fallback.
            BufferedImage presented = fitted;
            // The scaled copy is used only when it matches the current rect; after a resize it
            // does not, until the next frame arrives.
            if (presented != null && presented.getWidth() == raw.width && presented.getHeight() == raw.height) {
                g.drawImage(presented, raw.x, raw.y, null);
            } else {
                g.drawImage(f, raw.x, raw.y, raw.width, raw.height, null);
            }
            // The tool overlay is drawn when a tool has a selection and there is an area.
            double[] sel0 = selection();
            Rectangle r = area();
            if (sel0 != null && r != null) {
                Rectangle sel = rect(r, sel0);
                if (mode == Mode.CROP) {
                    // Crop mode darkens everything outside the box and draws thirds lines inside
                    // it.
                    Area shade = new Area(raw);
                    shade.subtract(new Area(sel));
                    g.setColor(new Color(0, 0, 0, 150));
                    g.fill(shade);
                    g.setColor(new Color(255, 255, 255, 70));
                    for (int i = 1; i < 3; i++) {
                        g.drawLine(sel.x + sel.width * i / 3, sel.y, sel.x + sel.width * i / 3, sel.y + sel.height);
                        g.drawLine(sel.x, sel.y + sel.height * i / 3, sel.x + sel.width, sel.y + sel.height * i / 3);
                    }
                }
                // Blur boxes are yellow and dashed, crop boxes solid white.
                g.setColor(mode == Mode.BLUR ? new Color(0xFFD60A) : Color.WHITE);
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                        mode == Mode.BLUR ? new float[]{6f, 4f} : null, 0));
                g.drawRect(sel.x, sel.y, sel.width, sel.height);
                g.setStroke(new BasicStroke(1f));
                int[][] handles = {{sel.x, sel.y}, {sel.x + sel.width, sel.y},
                        {sel.x, sel.y + sel.height}, {sel.x + sel.width, sel.y + sel.height}};
                // 12 px handles centred on each corner, matching the 12 px hit range.
                for (int[] h : handles) g.fillRoundRect(h[0] - 6, h[1] - 6, 12, 12, 4, 4);
                String hint = mode == Mode.CROP ? "Crop: drag to choose the area to keep"
                        : "Blur: drag to move · corners to resize";
                g.setFont(Theme.font(12f, java.awt.Font.BOLD));
                int hw = g.getFontMetrics().stringWidth(hint) + 18;
                g.setColor(new Color(0, 0, 0, 190));
                // The tool hint sits in a pill near the bottom.
                g.fillRoundRect((getWidth() - hw) / 2, getHeight() - 36, hw, 24, 12, 12);
                g.setColor(Color.WHITE);
                g.drawString(hint, (getWidth() - hw) / 2 + 9, getHeight() - 19);
            }
            // The banner shows only once the lock has set in, so short preparations show nothing.
            if (preparing && inspectorLock.locked) {
                g.setColor(new Color(0, 0, 0, 110));
                g.fillRect(raw.x, raw.y, raw.width, raw.height);
                // A centered dark pill with a rotating arc, repainted by a timer while preparing.
                String msg = "Preparing preview…";
                g.setFont(Theme.font(13f, java.awt.Font.BOLD));
                int w = g.getFontMetrics().stringWidth(msg) + 46;
                int x = (getWidth() - w) / 2;
                int y = raw.y + raw.height / 2 - 17;
                g.setColor(new Color(0, 0, 0, 200));
                g.fillRoundRect(x, y, w, 34, 17, 17);
                // One full turn per second, taken from the clock.
                double angle = (System.currentTimeMillis() % 1000) / 1000.0 * 360.0;
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new java.awt.geom.Arc2D.Double(x + 12, y + 10, 14, 14, -angle, 270, java.awt.geom.Arc2D.OPEN));
                g.drawString(msg, x + 34, y + 22);
                // A 40 ms repaint timer, made once, keeps the arc turning and stops itself once
                // preparing ends or the lock lifts.
                if (spin == null) {
                    spin = new javax.swing.Timer(40, e -> {
                        if (preparing && inspectorLock.locked) repaint();
                        else ((javax.swing.Timer) e.getSource()).stop();
                    });
                }
                if (!spin.isRunning()) spin.start();
            }
            g.dispose();
        }
    }

    /** A small-stroke glyph in the buttons' 18px box. */
    private interface Painter {
        /**
         * Draws into the 18 px box with the colour and stroke already set.
         */
        void paint(Graphics2D g);
    }

    /**
     * A borderless button with a drawn icon; the tip is also its accessible name.
     */
    private static JButton iconButton(String tip, Painter painter) {
        JButton b = new JButton(new Icon() {
            @Override public void paintIcon(Component c, Graphics g0, int x, int y) {
                Graphics2D g = (Graphics2D) g0.create();
                g.translate(x, y);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The glyph greys out with the button, so disabled undo and redo look disabled.
                g.setColor(c.isEnabled() ? Theme.fg() : UIManager.getColor("Button.disabledText"));
                g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                painter.paint(g);
                g.dispose();
            }

            @Override public int getIconWidth() {
                return 18;
            }

            @Override public int getIconHeight() {
                return 18;
            }
        });
        b.putClientProperty("JButton.buttonType", "borderless");
        b.setToolTipText(tip);
        b.getAccessibleContext().setAccessibleName(tip);
        return b;
    }

    /** A curved undo (true) or redo (false) arrow. */
    private static void arrow(Graphics2D g, boolean undo) {
        // Redo is undo mirrored about x = 9 in the 18 px box: 6 becomes 12, 2.5 becomes 15.5 and
        // 16 becomes 2.
        java.awt.geom.Path2D head = new java.awt.geom.Path2D.Double();
        if (undo) {
            head.moveTo(6, 4);
            head.lineTo(2.5, 7.5);
            head.lineTo(6, 11);
            g.draw(head);
            java.awt.geom.Path2D tail = new java.awt.geom.Path2D.Double();
            tail.moveTo(3, 7.5);
            tail.lineTo(11, 7.5);
            tail.curveTo(16, 7.5, 16, 15, 11, 15);
            tail.lineTo(7, 15);
            g.draw(tail);
        } else {
            head.moveTo(12, 4);
            head.lineTo(15.5, 7.5);
            head.lineTo(12, 11);
            g.draw(head);
            java.awt.geom.Path2D tail = new java.awt.geom.Path2D.Double();
            tail.moveTo(15, 7.5);
            tail.lineTo(7, 7.5);
            tail.curveTo(2, 7.5, 2, 15, 7, 15);
            tail.lineTo(11, 15);
            g.draw(tail);
        }
    }

    /** The transport's play/pause: a filled triangle or two bars, drawn not typed. */
    private static final class PlayIcon implements Icon {
        private final boolean pause;
        private final Color color;

        PlayIcon(boolean pause, Color color) {
            this.pause = pause;
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g0, int x, int y) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(color);
            // Two 4 x 14 bars at x 3 and 11; otherwise a triangle pointing right from x 4 to 16.
            if (pause) {
                g.fillRoundRect(x + 3, y + 2, 4, 14, 2, 2);
                g.fillRoundRect(x + 11, y + 2, 4, 14, 2, 2);
            } else {
                java.awt.geom.Path2D tri = new java.awt.geom.Path2D.Double();
                tri.moveTo(x + 4, y + 2);
                tri.lineTo(x + 16, y + 9);
                tri.lineTo(x + 4, y + 16);
                tri.closePath();
                g.fill(tri);
            }
            g.dispose();
        }

        @Override
        public int getIconWidth() {
            return 18;
        }

        @Override
        public int getIconHeight() {
            return 18;
        }
    }

    /**
     * Greys out and blocks the inspector while locked: the JLayer consumes every input
     * event except mouse-wheel events, so scrolling still works, and paints a translucent scrim.
     */
    private static final class InspectorLock extends LayerUI<JComponent> {
        /**
         * Volatile, since Stage paint reads it together with preparing.
         */
        volatile boolean locked;
        /**
         * Set in installUI and cleared in uninstallUI.
         */
        private JLayer<?> layer;

        void setLocked(boolean v) {
            // No work when unchanged; otherwise the scrim is repainted and the wait cursor set or
            // cleared.
            if (locked == v) return;
            locked = v;
            if (layer != null) {
                layer.repaint();
                layer.setCursor(v ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
            }
        }

        @Override
        public void installUI(JComponent c) {
            super.installUI(c);
            layer = (JLayer<?>) c;
            // The layer listens to mouse, motion, key and wheel events so eventDispatched can
            // filter them.
            layer.setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                    | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        }

        @Override
        public void uninstallUI(JComponent c) {
            ((JLayer<?>) c).setLayerEventMask(0);
            layer = null;
            super.uninstallUI(c);
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            // Content first, then a translucent surface-coloured scrim over it while locked.
            super.paint(g, c);
            if (!locked) return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(Theme.withAlpha(Theme.surface(), 130));
            g2.fillRect(0, 0, c.getWidth(), c.getHeight());
            g2.dispose();
        }

        @Override
        public void eventDispatched(AWTEvent e, JLayer<? extends JComponent> l) {
            if (!locked) return;
            // Consuming stops clicks and keys from reaching the inspector; wheel events pass, so
            // it still scrolls.
            if (e instanceof InputEvent ie && !(e instanceof MouseWheelEvent)) ie.consume();
        }
    }


}
