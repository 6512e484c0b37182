/*
 * Runs one upload from start to end. The constructor builds the window and queues start, which
 * writes a picture to a temporary PNG or takes the recording file, rejects files over the plan's
 * cap, and gathers the title, group, description and sharing fields, either from saved preferences
 * or from UploadTypeChooserDialog. send then posts a link, a chunked or plain recording, or a
 * multipart picture from a SwingWorker, or hands everything to UploadQueue when offline or when
 * the connection drops. Every ending goes through finish (success through uploaded, errors through
 * fail) or canceled; these share the finished and cancel flags and notify the registered
 * listeners.
 */
package com.bellaza.atcapture.main.dialogs.uploader;

import com.bellaza.atcapture.dao.UploadResp;
import com.bellaza.atcapture.enums.UploadSourceType;
import com.bellaza.atcapture.interfaces.UploadListener;
import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.main.manager.uploads.UploadQueue;
import com.bellaza.atcapture.restclient.ChunkedUploader;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.syswatcher.Watcher;
import com.bellaza.atcapture.utilities.PlanLimits;
import com.bellaza.atcapture.utilities.ReviewPrompt;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.dao.Resp;
import com.bellaza.atcapture.utilities.dao.UploadDao;
import com.bellaza.atcapture.utilities.dao.UploadMeta;
import com.bellaza.atcapture.views.ui.Ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Uploads one capture (a picture, a recording or a link to shorten): asks for the upload options
 * unless the user turned that off, checks the plan's size caps, sends it, and shows the link. While
 * offline the capture is parked in the {@link UploadQueue} instead.
 */
@SuppressWarnings("serial")
public class UploaderDialog extends JDialog {

    private final UploadDao uploadDao;
    private final UploadSourceType sourceType;
    private final List<UploadListener> listeners = new ArrayList<>();
    /**
     * Set by canceled and passed to ChunkedUploader, so a recording upload on the worker thread
     * can see Cancel. done also checks it to ignore the answer.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);

    private final JLabel heading = Ui.heading("Uploading\u2026", 16f);
    private final JLabel status = Ui.caption(" ");
    private final JProgressBar progress = new JProgressBar(0, 100);
    /**
     * Hidden until an upload succeeds; then it shows the short link, read-only, so it can be
     * selected.
     */
    private final JTextField linkField = new JTextField(28);
    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));

    /** The picture written to a temporary PNG, or the recording itself. */
    private File file;
    /**
     * True once an ending is shown, so closing the window afterwards is a plain close and not a
     * cancel.
     */
    private boolean finished = false;

    public UploaderDialog(UploadDao uploadDao) {
        this(uploadDao, UploadSourceType.SYSTEM);
    }

    public UploaderDialog(UploadDao uploadDao, UploadSourceType sourceType) {
        this.uploadDao = uploadDao;
        // sourceType matters only after a successful upload, where it decides whether a recording
        // file may be deleted.
        this.sourceType = sourceType;
        setTitle(isLink() ? "Short URL" : "Upload");
        setIconImage(Basic.BRAND_LOGO);
        setAlwaysOnTop(true);
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        initGUI();
        // Started after the caller has added its listeners.
        SwingUtilities.invokeLater(this::start);
    }

    /**
     * Listeners are called only from uploaded and canceled, both on the event thread.
     */
    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    private boolean isLink() {
        return uploadDao.getUploadType() == UploadDao.UploadType.URL;
    }

    private void initGUI() {
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(Ui.pad(16, 20, 14, 20));
        JPanel header = new JPanel(new GridLayout(2, 1, 0, 2));
        header.setOpaque(false);
        header.add(heading);
        header.add(status);
        content.add(header, BorderLayout.NORTH);

        // Shows an indeterminate bar until a chunked upload reports its first percentage.
        progress.setIndeterminate(true);
        linkField.setEditable(false);
        linkField.setVisible(false);
        linkField.getAccessibleContext().setAccessibleName("Link");
        JPanel center = new JPanel(new GridLayout(2, 1, 0, 6));
        center.setOpaque(false);
        center.add(progress);
        center.add(linkField);
        content.add(center, BorderLayout.CENTER);

        buttons.setOpaque(false);
        JButton cancelBtn = Ui.secondary("Cancel");
        cancelBtn.addActionListener(e -> canceled());
        buttons.add(cancelBtn);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                // Closing the window while it still uploads counts as Cancel.
                if (!finished) canceled();
            }
        });
    }

    /**
     * Runs on the event thread, one turn after construction, so listeners added straight after new
     * are already registered.
     */
    private void start() {
        try {
            if (uploadDao.getUploadType() == UploadDao.UploadType.IMAGE) {
                // The in-memory picture is written to disk because the multipart request sends a
                // file. deleteOnExit is a fallback, since uploaded deletes it at once.
                file = File.createTempFile("atc-upload-", ".png");
                file.deleteOnExit();
                ImageIO.write((BufferedImage) uploadDao.getData(), "png", file);
            } else if (uploadDao.getUploadType() == UploadDao.UploadType.VIDEO) {
                // For a link nothing is set and file stays null; the later steps never read it for
                // links.
                file = (File) uploadDao.getData();
            }
        } catch (Exception e) {
            SweetAlert.log(e);
            fail("The capture couldn\u2019t be prepared for upload.");
            return;
        }

        // The plan's size caps are checked before anything is asked or sent.
        long cap = uploadDao.getUploadType() == UploadDao.UploadType.IMAGE ? PlanLimits.imageMaxBytes()
                : uploadDao.getUploadType() == UploadDao.UploadType.VIDEO ? PlanLimits.videoMaxBytes() : 0;
        // A cap of 0 or less skips the check, and links always get 0, so file is never read for
        // them. Example: a 12 MB recording with a 10 MB cap fails here with the cap in the
        // message.
        if (cap > 0 && file.length() > cap) {
            fail("This " + (uploadDao.getUploadType() == UploadDao.UploadType.IMAGE ? "screenshot" : "video")
                    + " is too big (max " + PlanLimits.mbText(cap) + ").");
            return;
        }

        // The title and description the studio gave this export, read once.
        UploadMeta.Meta meta = uploadDao.getUploadType() == UploadDao.UploadType.VIDEO ? UploadMeta.take(file) : null;
        // Only recordings have metadata. For pictures and links meta and metaTitle are null, and
        // put drops the null title.
        String metaTitle = meta != null ? meta.title : null;

        // With the chooser turned off, the saved default group and description are used, though a
        // recording's own description wins over the default. No tags, access or send-to targets
        // are added on this path, but send still adds the saved send_to.
        if (Pref.CanDontShowUploadTypeChooserDialog()) {
            Map<String, Object> fields = new LinkedHashMap<>();
            put(fields, "title", metaTitle);
            put(fields, "workspace_id", Pref.GetDefaultUploadTypeId());
            put(fields, "description", meta != null && meta.description != null ? meta.description
                    : Pref.GetDefaultUploadDescription());
            send(fields);
            return;
        }

        UploadTypeChooserDialog chooser = new UploadTypeChooserDialog();
        chooser.setLinkKind(isLink() ? "link" : uploadDao.getUploadType() == UploadDao.UploadType.VIDEO ? "recording" : "screenshot");
        if (metaTitle != null) chooser.setTitleText(metaTitle);
        if (meta != null) chooser.setDescriptionText(meta.description);
        chooser.addTypeChooseListener(new UploadTypeChooserDialog.UploadTypeChooseListener() {
            @Override
            public boolean onTypeChoose(String groupsId, String groupsName, String description) {
                // The short form forwards with no title and no access choice, so only group,
                // description, tags and targets are sent.
                return onTypeChoose(groupsId, groupsName, description, null, null);
            }

            @Override
            public boolean onTypeChoose(String groupsId, String groupsName, String description, String title, LinkChoicePanel.Choice choice) {
                Map<String, Object> fields = new LinkedHashMap<>();
                put(fields, "title", title);
                put(fields, "workspace_id", groupsId);
                put(fields, "description", description);
                // Tags and send targets are read from TagsPanel and SendToPanel at the moment the
                // fields are built, not from the chooser object.
                put(fields, "tags", TagsPanel.takeChosen());
                // A default choice sends no access fields at all.
                if (choice != null && !choice.isDefault()) {
                    put(fields, "access_mode", choice.mode);
                    put(fields, "access_password", choice.password);
                    put(fields, "expires_in_days", choice.days);
                }
                fields.putAll(SendToPanel.takeTargets());
                send(fields);
                return true;
            }

            @Override
            public void onTypeChooseCanceled() {
                canceled();
            }
        });
        chooser.setVisible(true);
    }

    /**
     * Skips nulls and values whose text is blank, so the form never carries empty fields.
     * Non-string values such as the expiry days pass by their string form.
     */
    private static void put(Map<String, Object> fields, String key, Object value) {
        if (value != null && !String.valueOf(value).isBlank()) fields.put(key, value);
    }

    /** Sends the capture with the chosen form fields, or parks it while offline. */
    private void send(Map<String, Object> fields) {
        // Added on both paths. A non-blank saved value replaces any send_to that the targets
        // already put in fields.
        put(fields, "send_to", Pref.prefs.get(SendToPanel.PREF, ""));
        // Put in directly rather than through put, so the link is always sent whatever its text.
        if (isLink()) fields.put("url", uploadDao.getData());
        // Offline uploads are parked before the window is shown with a spinner.
        if (!Watcher.isInternetAvailable()) {
            park(fields);
            return;
        }
        showWindow();
        new SwingWorker<Resp, Long>() {
            @Override
            protected Resp doInBackground() throws Exception {
                if (isLink()) {
                    RestClient request = new RestClient(API.CREATE_SHORT_URL, ReqMethod.POST, true);
                    fields.forEach(request::addParam);
                    return request.executeSync();
                }
                if (uploadDao.getUploadType() == UploadDao.UploadType.VIDEO) {
                    try {
                        // Progress is published as a whole percent, and a total of 0 reports 100.
                        // Example: 3 MB sent of 12 MB publishes 25.
                        return ChunkedUploader.upload(file, fields, (sent, total) -> publish(total > 0 ? sent * 100 / total : 100), cancel);
                    } catch (ChunkedUploader.NotSupported noChunks) {
                        // The server has no chunked API: one plain multipart upload.
                        RestClient request = new RestClient(API.UPLOAD_VIDEO_FILE_REMOTE_URL, ReqMethod.POST, true, true);
                        request.addParam("video", file);
                        fields.forEach(request::addParam);
                        return request.executeSync();
                    }
                }
                RestClient request = new RestClient(API.UPLOAD_IMAGE_FILE_REMOTE_URL, ReqMethod.POST, true, true);
                request.addParam("image", file);
                fields.forEach(request::addParam);
                return request.executeSync();
            }

            @Override
            protected void process(List<Long> chunks) {
                progress.setIndeterminate(false);
                // publish can merge several calls into one process, so only the newest percentage
                // is shown.
                progress.setValue(chunks.get(chunks.size() - 1).intValue());
            }

            @Override
            protected void done() {
                // After Cancel the window is already disposed, so any answer, even a success, is
                // ignored.
                if (cancel.get()) return;
                Resp resp;
                try {
                    resp = get();
                } catch (ExecutionException e) {
                    // Only a network failure is parked for later; any other failure is logged and
                    // shown as failed.
                    if (e.getCause() instanceof RestClient.NetworkException) {
                        // The connection dropped: keep it for when the network is back.
                        park(fields);
                    } else {
                        SweetAlert.log(e);
                        fail("The upload failed. Please try again.");
                    }
                    return;
                } catch (Exception e) {
                    // Covers failures of get itself, such as an interrupted wait, without logging.
                    fail("The upload failed. Please try again.");
                    return;
                }
                // Success needs an OK status and a short URL in the answer's info. Otherwise the
                // service's message is shown, or a generic one when no answer came.
                UploadResp info = resp != null && resp.isStatusOk() ? resp.getInfo(UploadResp.class) : null;
                if (info == null || info.getShortUrl() == null) {
                    fail(resp != null ? resp.getMessage() : "The upload failed. Please try again.");
                    return;
                }
                uploaded(info);
            }
        }.execute();
    }

    private void park(Map<String, Object> fields) {
        // Each kind is queued in its own form: links keep only the fields, recordings the file,
        // and pictures the image itself rather than the temporary PNG.
        boolean parked = isLink() ? UploadQueue.enqueueShortLink(fields)
                : uploadDao.getUploadType() == UploadDao.UploadType.VIDEO ? UploadQueue.enqueueVideo(file, fields)
                : UploadQueue.enqueueImage((BufferedImage) uploadDao.getData(), fields);
        if (!parked) {
            fail("You\u2019re offline, and the capture couldn\u2019t be kept for later.");
            return;
        }
        finish("Saved for later", "You\u2019re offline. It uploads by itself once you\u2019re back online.");
    }

    private void uploaded(UploadResp info) {
        String url = info.getShortUrl();
        // When present, the access summary replaces the default "ready to share" message.
        String summary = info.accessSummary();
        linkField.setText(url);
        linkField.setVisible(true);
        progress.setVisible(false);
        finish(isLink() ? "Short link ready" : "Uploaded", summary != null ? summary : "The link is ready to share.");
        JButton copy = Ui.secondary("Copy link");
        copy.addActionListener(e -> copyLink(url));
        JButton open = Ui.primary("Open");
        open.addActionListener(e -> ATCapture.openURL(url));
        // finish has already left only Close, so the row reads Copy link, Close, Open, with Open
        // as the default button.
        buttons.add(copy, 0);
        buttons.add(open);
        getRootPane().setDefaultButton(open);
        // Packs again so the window grows to fit the link field and the new buttons.
        pack();
        if (Pref.CanAutoCopyUploadedShortURL()) copyLink(url);

        // A recording made here is removed once it is online, when the settings say so.
        if (uploadDao.getUploadType() == UploadDao.UploadType.VIDEO && sourceType == UploadSourceType.SYSTEM
                && !uploadDao.isExternalFile() && Pref.CanDeleteScreenRecorderFileAfterUpload()) {
            file.delete();
        } else if (uploadDao.getUploadType() == UploadDao.UploadType.IMAGE) {
            file.delete();
        }
        for (UploadListener l : listeners) {
            // A link reports shortURLCreated with the link; a file reports fileUploaded with the
            // link and the file's name.
            if (isLink()) l.shortURLCreated(url);
            else l.fileUploaded(url, file.getName());
        }
        ReviewPrompt.shareSucceeded();
    }

    private void copyLink(String url) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null);
        status.setText("Link copied to the clipboard.");
    }

    private void fail(String message) {
        progress.setVisible(false);
        finish(isLink() ? "The short link wasn\u2019t created" : "Upload failed", message);
    }

    /** Ends the upload: the window stays with its message and a Close button. */
    private void finish(String title, String message) {
        // Set first so that closing the window from now on is not treated as Cancel.
        finished = true;
        heading.setText(title);
        // The message is wrapped at 320 pixels so long server messages don't widen the window.
        status.setText(Ui.html(message, 320));
        // Removes Cancel and any earlier buttons, leaving Close as the only way out.
        buttons.removeAll();
        JButton close = Ui.secondary("Close");
        close.addActionListener(e -> dispose());
        buttons.add(close);
        showWindow();
    }

    private void showWindow() {
        pack();
        Insets screen = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
        // Placed at the bottom right, 10 px from the right edge and 10 px above the bottom screen
        // inset. Example: a 1920×1080 screen with a 40 px bottom inset and a 360×150 window puts
        // it at (1550, 880).
        setLocation(Basic.SCREEN_SIZE.width - getWidth() - 10, Basic.SCREEN_SIZE.height - screen.bottom - 10 - getHeight());
        setVisible(true);
    }

    /** Cancel, Escape in the options or closing the window: stops the upload and tells the listeners. */
    private void canceled() {
        // The flag is set before dispose, so a worker that is still running drops its answer in
        // done.
        cancel.set(true);
        finished = true;
        dispose();
        // Listeners are told after the window is gone, with the original upload data, so they can
        // offer it again.
        for (UploadListener l : listeners) {
            if (isLink()) l.shortURLCanceled(uploadDao);
            else l.uploadCanceled(uploadDao);
        }
    }
}
