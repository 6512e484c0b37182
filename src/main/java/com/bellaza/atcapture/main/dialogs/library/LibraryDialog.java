/*
 * Shows the signed-in account's captures in one reusable dialog. showLibrary creates or reuses it,
 * loadFilters refills the group and tag boxes, and load asks the service for the first page. Each
 * request runs in a SwingWorker, and its answer is applied on the event thread: more appends the
 * page to captures, and render rebuilds every row plus a Show more button while fewer than total
 * are listed. A generation counter shared by all requests lets only the newest answer through, and
 * the filling flag stops the refilling of the filter boxes from starting reloads. Row actions copy
 * or open the short link, download a picture again into the editor, or move a capture to another
 * group and reload.
 */
package com.bellaza.atcapture.main.dialogs.library;

import com.bellaza.atcapture.dao.DD;
import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.dialogs.uploader.UploadTypeChooserDialog;
import com.bellaza.atcapture.main.imageeditor.ImageEditor;
import com.bellaza.atcapture.restclient.HttpCallback;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.dao.Resp;
import com.bellaza.atcapture.views.ATPlaceholderTextField;
import com.bellaza.atcapture.views.ui.Ui;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * "My captures": the signed-in account's uploads from the service, with search, filters by kind,
 * group and tag, and per capture Copy link, Open, Edit again (pictures) and Move to group.
 * The service searches and filters; the list comes a page at a time.
 */
@SuppressWarnings("serial")
public class LibraryDialog extends JDialog {

    /**
     * The one open dialog. showLibrary reuses it, and dispose clears it so the next call builds a
     * fresh one.
     */
    private static LibraryDialog libraryDialogObj = null;
    /**
     * Indexed by the kind box's selection, so the order must match its labels: index 0 (All kinds)
     * sends an empty kind, and index 2 (Recordings) sends video.
     */
    private static final String[] KINDS = {"", "image", "video", "link"};

    /**
     * Read once when the dialog is built. Without this permission the group box is never shown, no
     * workspace_id is sent and rows get no Move to group menu.
     */
    private final boolean byGroups = SignInManager.hasPermission("uploadByGroups");
    private final ATPlaceholderTextField search = new ATPlaceholderTextField(20);
    private final JComboBox<String> kind = new JComboBox<>(new String[]{"All kinds", "Pictures", "Recordings", "Links"});
    private final JComboBox<DD> group = new JComboBox<>();
    private final JComboBox<String> tag = new JComboBox<>();
    private final JPanel rows = new JPanel();
    private final JLabel count = Ui.caption("Loading\u2026");

    /** Waits for typing to pause before searching. */
    private final Timer searchDelay = new Timer(350, e -> load());

    /**
     * Every capture fetched so far for the current filters, across pages. load empties it, and
     * each accepted page appends to it.
     */
    private final List<JsonObject> captures = new ArrayList<>();
    /**
     * The groups last loaded by loadFilters, without the All groups entry. The Move to group menu
     * lists these.
     */
    private List<DD> groups = new ArrayList<>();
    /**
     * page is the last page received, total is the size the service reports for the whole result,
     * and generation is the number of the newest request, compared when each answer arrives.
     */
    private int page, total, generation;
    /** Set while the filter choices are refilled, so that doesn't reload the list. */
    private boolean filling;

    private LibraryDialog() {
        setTitle("My captures");
        setIconImage(Basic.BRAND_LOGO);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        initGUI();
        setSize(new Dimension(760, 560));
        setLocationRelativeTo(null);
    }

    /**
     * Can be called while the dialog is already open. It is then brought to the front and its
     * filters and list are fetched again, keeping the typed search and the chosen kind.
     */
    public static void showLibrary() {
        if (libraryDialogObj == null)
            libraryDialogObj = new LibraryDialog();
        libraryDialogObj.setVisible(true);
        libraryDialogObj.toFront();
        libraryDialogObj.loadFilters();
        libraryDialogObj.load();
    }

    @Override
    public void dispose() {
        // Clears the shared instance only when it is this dialog, so disposing an older instance
        // leaves the live one in place.
        if (libraryDialogObj == this)
            libraryDialogObj = null;
        super.dispose();
    }

    private void initGUI() {
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(Ui.pad(16, 20, 16, 20));

        // The search field takes the width the choices leave, so the row fits the window.
        JPanel filters = new JPanel(new BorderLayout());
        filters.setOpaque(false);
        JPanel choices = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        choices.setOpaque(false);
        search.setPlaceholder("Search titles and links");
        search.getAccessibleContext().setAccessibleName("Search");
        // Each edit restarts the 350 ms timer, so typing a word sends one search after the last
        // key instead of one per character.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { searchDelay.restart(); }
            @Override public void removeUpdate(DocumentEvent e) { searchDelay.restart(); }
            @Override public void changedUpdate(DocumentEvent e) { searchDelay.restart(); }
        });
        kind.getAccessibleContext().setAccessibleName("Kind");
        // One shot: after the pause the timer calls load once, then waits for the next restart.
        searchDelay.setRepeats(false);
        // Needs no filling guard, because the kind box's items are fixed and are never refilled.
        kind.addActionListener(e -> load());
        group.getAccessibleContext().setAccessibleName("Group");
        group.setRenderer(new UploadTypeChooserDialog.GroupNameRendering());
        // Ignored while loadFilters refills the box, since removeAllItems and addItem fire action
        // events that would otherwise start one load per item.
        group.addActionListener(e -> {
            if (!filling) load();
        });
        tag.getAccessibleContext().setAccessibleName("Tag");
        tag.addActionListener(e -> {
            if (!filling) load();
        });
        JButton reload = Ui.secondary("Reload");
        reload.addActionListener(e -> load());
        filters.add(search, BorderLayout.CENTER);
        choices.add(kind);
        // Without the permission the group box still exists but is never added, so its selection
        // stays unused.
        if (byGroups) choices.add(group);
        choices.add(tag);
        choices.add(reload);
        filters.add(choices, BorderLayout.EAST);

        JPanel header = new JPanel(new BorderLayout(0, 8));
        header.setOpaque(false);
        header.add(Ui.heading("My captures", 18f), BorderLayout.NORTH);
        header.add(count, BorderLayout.CENTER);
        header.add(filters, BorderLayout.SOUTH);
        content.add(header, BorderLayout.NORTH);

        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        JScrollPane scroll = new JScrollPane(rows);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        content.add(scroll, BorderLayout.CENTER);
        setContentPane(content);
    }

    /** Fetches the first page of captures that pass the search and filters. */
    private void load() {
        // Resetting page to 0 makes more ask for page 1. The old rows stay on screen until that
        // answer is rendered.
        page = 0;
        captures.clear();
        more();
    }

    /** Fetches the next page and adds it to the list. */
    private void more() {
        count.setText("Loading\u2026");
        // Each request takes a new number. A later load or Show more raises generation, so this
        // request's answer is dropped when it arrives.
        int asked = ++generation;
        RestClient request = new RestClient(API.API_URL + "my-captures", ReqMethod.GET, true);
        // next is written to page only when the answer succeeds, so a failed Show more asks for
        // the same page again.
        int next = page + 1;
        request.addParam("page", next);
        request.addParam("search", search.getText().trim());
        // A selection index of -1 (nothing selected) is clamped to 0, the empty kind.
        request.addParam("kind", KINDS[Math.max(0, kind.getSelectedIndex())]);
        DD g = (DD) group.getSelectedItem();
        // The group is sent only with the permission, and only once the box has an item selected,
        // which may not be so before loadFilters has filled it.
        if (byGroups && g != null) request.addParam("workspace_id", g.getId());
        // Index 0 is All tags, which sends no tag at all.
        if (tag.getSelectedIndex() > 0) request.addParam("tag", tag.getSelectedItem());
        new SwingWorker<Resp, Void>() {
            @Override
            protected Resp doInBackground() throws Exception {
                // Runs on the worker thread, so the blocking call keeps the dialog responsive.
                return request.executeSync();
            }

            @Override
            protected void done() {
                // An answer to an older search is dropped.
                if (asked != generation) return;
                Resp r;
                try {
                    // get rethrows anything doInBackground threw, wrapped in an exception.
                    r = get();
                } catch (Exception e) {
                    count.setText("ATCapture couldn\u2019t be reached. Check your connection and reload.");
                    return;
                }
                // On a refused request only the status line changes; the rows already on screen
                // stay.
                if (!r.isStatusOk()) {
                    count.setText(r.getMessage());
                    return;
                }
                page = next;
                // A missing list counts as an empty page, and entries that aren't JSON objects are
                // skipped.
                for (JsonElement e : r.getList() == null ? List.<JsonElement>of() : r.getList())
                    if (e.isJsonObject()) captures.add(e.getAsJsonObject());
                // The service's info.total is the size of the whole result. Without it, the number
                // fetched so far is used, which hides Show more. Example: 20 fetched with a total
                // of 45 shows 20 of 45 captures and a Show more button.
                total = r.getInfo() != null && r.getInfo().isJsonObject() && r.getInfo().getAsJsonObject().has("total")
                        ? r.getInfo().getAsJsonObject().get("total").getAsInt() : captures.size();
                render();
            }
        }.execute();
    }

    /** Loads the group and tag choices; picking one reloads the list. */
    private void loadFilters() {
        new SwingWorker<Resp[], Void>() {
            @Override
            protected Resp[] doInBackground() throws Exception {
                // The two requests run one after the other on the worker thread. Groups are asked
                // for only with the permission; otherwise r[1] is null.
                Resp tags = new RestClient(API.API_URL + "my-captures/tags", ReqMethod.GET, true).executeSync();
                Resp dd = byGroups ? new RestClient(API.LOAD_GROUPS_DROPDOWN, ReqMethod.GET, true).executeSync() : null;
                return new Resp[]{tags, dd};
            }

            @Override
            protected void done() {
                try {
                    Resp[] r = get();
                    // Set before the boxes are emptied so their listeners skip reloading. The
                    // finally clears it even when parsing throws.
                    filling = true;
                    // A failed or missing groups answer leaves an empty list, so the box offers
                    // only All groups and the move menu is disabled.
                    groups = r[1] != null && r[1].isStatusOk() ? r[1].getList(DD.class) : new ArrayList<>();
                    group.removeAllItems();
                    group.addItem(new DD("", "All groups"));
                    groups.forEach(group::addItem);
                    tag.removeAllItems();
                    tag.addItem("All tags");
                    // Tags come from info.tags, each an object with a name. A refused answer
                    // leaves only All tags. Any other shape throws and is logged, keeping the
                    // items added before it.
                    if (r[0].isStatusOk() && r[0].getInfo() != null && r[0].getInfo().isJsonObject())
                        for (JsonElement t : r[0].getInfo().getAsJsonObject().getAsJsonArray("tags"))
                            tag.addItem(t.getAsJsonObject().get("name").getAsString());
                } catch (Exception e) {
                    SweetAlert.log(e);
                } finally {
                    filling = false;
                }
            }
        }.execute();
    }

    /**
     * Gives an empty string for a missing or JSON-null field, so callers test isEmpty rather than
     * null.
     */
    private static String text(JsonObject c, String key) {
        JsonElement e = c.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private void render() {
        // Rebuilds every row from captures rather than appending, so each new page redraws the
        // whole list.
        rows.removeAll();
        for (JsonObject c : captures) rows.add(row(c));
        // The button is the list's last child and asks for page + 1 with the filters as they stand
        // when it is clicked.
        if (captures.size() < total) {
            JButton next = Ui.secondary("Show more");
            next.addActionListener(e -> more());
            rows.add(next);
        }
        // Example: 1 of a total of 1 reads 1 of 1 capture; a total of 0 shows the empty-list hint
        // instead.
        count.setText(total == 0 ? "No captures found. Captures you upload appear here."
                : captures.size() + " of " + total + (total == 1 ? " capture" : " captures"));
        // Needed because children were removed and added; without it the old layout stays on
        // screen.
        rows.revalidate();
        rows.repaint();
    }

    private JPanel row(JsonObject c) {
        String url = text(c, "short_url");
        String k = text(c, "kind");
        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setName("capture");
        row.setBorder(Ui.pad(8, 4, 8, 4));
        // The 64 px cap stops BoxLayout from stretching a row to fill the scroll pane when only a
        // few captures are shown.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));

        // The kind label, then date, group and tags joined by middle dots; any unrecognised kind
        // shows as Link. Example: kind video, group Team and tags "a, b" give Recording · Team ·
        // #a · #b.
        StringBuilder info = new StringBuilder("image".equals(k) ? "Picture" : "video".equals(k) ? "Recording" : "guide".equals(k) ? "Guide" : "Link");
        String date = text(c, "created_at");
        // Only the first ten characters of created_at are shown, and only when it has at least
        // ten.
        if (date.length() >= 10) info.append(" \u00b7 ").append(date, 0, 10);
        if (!text(c, "workspace_name").isEmpty()) info.append(" \u00b7 ").append(text(c, "workspace_name"));
        // tags arrives as one comma-separated string. Blank pieces, such as those from an empty
        // value, are skipped, and the rest are trimmed.
        for (String t : text(c, "tags").split(","))
            if (!t.isBlank()) info.append(" \u00b7 #").append(t.trim());
        JPanel text = new JPanel(new BorderLayout(0, 2));
        text.setOpaque(false);
        // A capture without a title shows its short link instead.
        text.add(Ui.title(text(c, "title").isEmpty() ? url : text(c, "title")), BorderLayout.NORTH);
        text.add(Ui.caption(info.toString()), BorderLayout.CENTER);
        row.add(text, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        actions.setOpaque(false);
        JButton copy = Ui.secondary("Copy link");
        copy.addActionListener(e -> {
            // The selection replaces the clipboard contents, with no owner to be told when they
            // change again.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null);
            count.setText("Link copied: " + url);
        });
        JButton open = Ui.secondary("Open");
        open.addActionListener(e -> ATCapture.openURL(url));
        actions.add(copy);
        actions.add(open);
        // Offered only for pictures that carry a file_url, since the editor opens the downloaded
        // file.
        if ("image".equals(k) && !text(c, "file_url").isEmpty()) {
            JButton edit = Ui.secondary("Edit again");
            edit.addActionListener(e -> editAgain(text(c, "file_url")));
            actions.add(edit);
        }
        if (byGroups) {
            JButton more = Ui.secondary("\u22ef");
            more.getAccessibleContext().setAccessibleName("More actions");
            // The menu is built on each click from the current groups, so groups loaded after the
            // row was drawn still appear.
            more.addActionListener(e -> {
                JPopupMenu menu = new JPopupMenu();
                JMenu move = new JMenu("Move to group");
                for (DD dd : groups) {
                    JMenuItem item = new JMenuItem(dd.getName());
                    // The capture's current group is listed but disabled, so it can't be moved
                    // onto itself.
                    item.setEnabled(!dd.getId().equals(text(c, "workspace_id")));
                    item.addActionListener(ev -> moveToGroup(text(c, "capture_id"), dd.getId()));
                    move.add(item);
                }
                // With no groups loaded, the submenu is shown disabled.
                move.setEnabled(!groups.isEmpty());
                menu.add(move);
                menu.show(more, 0, more.getHeight());
            });
            actions.add(more);
        }
        row.add(actions, BorderLayout.EAST);
        return row;
    }

    /** Downloads the uploaded picture and opens it in the image editor. */
    private void editAgain(String fileUrl) {
        try {
            // A new temporary folder for each download receives the file, and it is marked for
            // deletion when the program exits.
            File dir = Files.createTempDirectory("atc-library-").toFile();
            dir.deleteOnExit();
            // Both callbacks move to the event thread with invokeLater before touching Swing. On
            // success, resp.getContent() is used as the downloaded file's path.
            new RestClient(fileUrl, dir.getAbsolutePath(), ReqMethod.GET, true).executeDownloader(new HttpCallback() {
                @Override
                public void onComplete(int code, String msg, Resp resp) {
                    if (resp.isStatusOk())
                        SwingUtilities.invokeLater(() -> ImageEditor.openFile(new File(resp.getContent())));
                    else
                        SwingUtilities.invokeLater(() -> count.setText(resp.getMessage()));
                }

                @Override
                public void onError(Exception ex) {
                    SwingUtilities.invokeLater(() -> count.setText("The picture couldn\u2019t be downloaded."));
                }
            });
        } catch (Exception e) {
            SweetAlert.log(e);
        }
    }

    private void moveToGroup(String captureId, String groupId) {
        // The capture is updated with a PUT carrying the new workspace_id. Success reloads the
        // list from page 1 so the row shows its new group.
        RestClient request = new RestClient(API.API_URL + "my-captures/" + captureId, ReqMethod.PUT, true);
        request.addParam("workspace_id", groupId);
        request.execute(new HttpCallback() {
            @Override
            public void onComplete(int code, String msg, Resp resp) {
                SwingUtilities.invokeLater(() -> {
                    if (resp.isStatusOk()) load();
                    else count.setText(resp.getMessage());
                });
            }

            @Override
            public void onNetworkError(Exception ex) {
                SwingUtilities.invokeLater(() -> count.setText(ex.getMessage()));
            }
        });
    }
}
