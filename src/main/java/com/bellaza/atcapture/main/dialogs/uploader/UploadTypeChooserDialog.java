/*
 * A Swing dialog that gathers upload settings (optional title, tags, link option, send-to target,
 * workspace, description, and the "Remember" and "Don't show again" flags) and hands them to one
 * registered listener. Construction builds the panels in initGUI, then packs the window and pins
 * it to the bottom-right corner above the taskbar. If the user has the workspace permission, the
 * workspace combo is first filled from a preference cache and then refreshed from the server, and
 * the remembered workspace is reapplied after each load. Submit validates the link and send-to
 * panels, writes preferences, calls the five-argument onTypeChoose and disposes the dialog.
 * Cancel, Escape and the title bar's close all go through closeDialog instead.
 */
package com.bellaza.atcapture.main.dialogs.uploader;

import com.bellaza.atcapture.dao.DD;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.restclient.HttpCallback;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.utilities.BaseUtil;
import com.bellaza.atcapture.utilities.LayoutBuilder;
import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.Theme;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.dao.Resp;
import com.bellaza.atcapture.views.ATLoadingGlassPane;
import com.bellaza.atcapture.views.ATPlaceholderTextField;
import com.bellaza.atcapture.views.ATRoundedPanel;
import com.bellaza.atcapture.views.ATTransparentPanel;
import com.bellaza.atcapture.views.ui.Ui;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class UploadTypeChooserDialog extends JDialog implements ActionListener {

    /**
     * Used as the description area's minimum width, and (minus 20) as the wrap width for the
     * sub-heading in setHeading.
     */
    private final int dialogWidth = 450;

    /**
     * Single-cell GridLayout container that holds mainContent and is the only component added to
     * the dialog.
     */
    private ATTransparentPanel parenPanel;
    private ATTransparentPanel mainContent;
    private ATTransparentPanel footerContent;
    private ATTransparentPanel groupsNamePanel;
    private ATTransparentPanel rememberUploadTypePanel;
    private ATTransparentPanel descriptionPanel;

    private JComboBox<DD> groupsNameCombo;
    /**
     * Read once, when the field is initialised. It decides whether the workspace heading and combo
     * are laid out, whether groups are loaded, and what submit sends for the workspace.
     */
    private final boolean byGroups = SignInManager.hasPermission("uploadByGroups");

    private JCheckBox dontShowAgainCheckBox;
    private JCheckBox rememberCheckBox;
    private JCheckBox canAddDescription;

    private JTextArea descriptionTextArea;

    private ATPlaceholderTextField titleField;
    /**
     * Stays null when TagsPanel.isAvailable() is false, so every use is guarded by a null check.
     */
    private TagsPanel tagsPanel;
    private LinkChoicePanel linkChoice;
    private SendToPanel sendTo;

    private JButton submitBtn;
    private JButton cancelBtn;

    private JLabel headingLabel;
    private JLabel subLabel;

    public UploadTypeChooserDialog() {
        initDialog();
    }

    public UploadTypeChooserDialog(JDialog owner, boolean modal) {
        super(owner, modal);
        initDialog();
    }

    /**
     * initGUI must run first because the steps below use submitBtn and the built panels.
     * reLocateWindow comes after add(parenPanel) so that pack measures the real content.
     */
    private void initDialog() {

        parenPanel = new ATTransparentPanel();
        parenPanel.setLayout(new GridLayout(1, 1));

        initGUI();

        setResizable(false);
        setTitle("Upload Config");
        setIconImage(Basic.BRAND_LOGO);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        add(parenPanel);
        reLocateWindow();

        // The title bar's close and Escape go through closeDialog so the listener is told about
        // the cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });
        getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Makes Enter trigger Upload through the same actionPerformed path as a click.
        getRootPane().setDefaultButton(submitBtn);
        submitBtn.requestFocus();

        // loadUploadGroups fills the combo from the cache and starts an asynchronous server load.
        // loadRememberDetails then selects the remembered workspace among the cached items right
        // away, and the server callbacks call it again after the refill.
        if (byGroups) {
            loadUploadGroups();
            loadRememberDetails();
        }

    }

    /**
     * Sections are added to mainContent top to bottom: header, title, tags, link choice, send-to,
     * workspace and Remember row, description, don't-show-again, then the footer buttons.
     */
    private void initGUI() {

        mainContent = new ATRoundedPanel(0, 0);
        mainContent.setMargin(new Insets(18, 22, 18, 22));
        mainContent.setLayout(new GridBagLayout());

        // ── Header: "Upload capture" + a one-line prompt ───────────────────
        ATTransparentPanel headerPanel = new ATTransparentPanel(new Insets(0, 0, 6, 0));
        headerPanel.setLayout(new GridBagLayout());

        headingLabel = Ui.heading("Upload capture", 18f);
        LayoutBuilder.flexAppendComp(headerPanel, headingLabel, 0d, true);

        subLabel = Ui.caption("Add a title, choose where it goes and who can open the link.");
        subLabel.setBorder(Ui.pad(3, 0, 0, 0));
        LayoutBuilder.flexAppendComp(headerPanel, subLabel, 0d, true);

        // Workspace picker (combo + reload/add) — only when workspaces are enabled.
        groupsNamePanel = new ATTransparentPanel(new Insets(12, 0, 0, 0));
        groupsNamePanel.setLayout(new GridBagLayout());

        JLabel namePanelHeading = fieldLabel("Select Workspace");

        ATTransparentPanel groupContentPanel = new ATTransparentPanel();
        groupContentPanel.setLayout(new GridBagLayout());

        groupsNameCombo = new JComboBox<>();
        groupsNameCombo.addActionListener(this);
        groupsNameCombo.setRenderer(new GroupNameRendering());

        LayoutBuilder.flexAppendComp(groupContentPanel, groupsNameCombo, 1d, false);

        int btnWidth = 15;
        int btnHeight = 15;

        JButton loadGroupsBtn = new JButton(new SvgIcon("Assets/Icons/refresh.svg", btnWidth, btnHeight));
        loadGroupsBtn.putClientProperty("JButton.buttonType", "toolBarButton");
        loadGroupsBtn.getAccessibleContext().setAccessibleName("Reload workspaces");
        loadGroupsBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        loadGroupsBtn.setToolTipText("Reload workspaces");
        // Refetches from the server only; unlike construction, it does not read the cache first.
        loadGroupsBtn.addActionListener(e -> loadServerGroups());

        LayoutBuilder.flexAppendComp(groupContentPanel, loadGroupsBtn, 0d, false);

        // The create button appears only with the createGroup permission. A successful creation
        // reloads the list from the server so the new workspace shows up; cancelling the creation
        // does nothing.
        if (SignInManager.hasPermission("createGroup")) {
            JButton addGroupBtn = new JButton(new SvgIcon("Assets/Icons/add-circle.svg", btnWidth, btnHeight));
            addGroupBtn.putClientProperty("JButton.buttonType", "toolBarButton");
            addGroupBtn.getAccessibleContext().setAccessibleName("Create Workspace");
            addGroupBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
            addGroupBtn.setToolTipText("Create Workspace");
            addGroupBtn.addActionListener(e -> GroupCreationDialog.startGroupCreationDialog(this, true, new GroupCreationDialog.GroupCreationListener() {
                @Override
                public void created() {
                    loadServerGroups();
                }

                @Override
                public void canceled() {

                }
            }));

            LayoutBuilder.flexAppendComp(groupContentPanel, addGroupBtn, 0d, false);
        }

        // Row with Remember on the left and Add Description on the right, pushed apart by glue. It
        // is appended to groupsNamePanel whether or not byGroups is set, so it is visible even
        // without the workspace picker.
        rememberUploadTypePanel = new ATTransparentPanel(new Insets(3, 0, 0, 0));
        rememberUploadTypePanel.setLayout(new GridBagLayout());

        rememberCheckBox = new JCheckBox("Remember");
        rememberCheckBox.setIconTextGap(10);

        // Description (optional) — a proper labelled section, toggled by "Add Description".
        descriptionPanel = new ATTransparentPanel(new Insets(12, 0, 0, 0));
        descriptionPanel.setLayout(new GridBagLayout());

        JLabel descriptionHeading = fieldLabel("Description");

        ATTransparentPanel descriptionContentPanel = new ATTransparentPanel();
        descriptionContentPanel.setLayout(new GridLayout(1, 1));
        descriptionContentPanel.setMinimumSize(new Dimension(dialogWidth, 140));

        descriptionTextArea = new JTextArea(6, 10);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        descriptionTextArea.setMargin(new Insets(8, 10, 8, 10));
        descriptionTextArea.getAccessibleContext().setAccessibleName("Description");

        JScrollPane descriptionScrollPane = new JScrollPane(descriptionTextArea);
        descriptionScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        descriptionScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        descriptionContentPanel.add(descriptionScrollPane);

        LayoutBuilder.flexAppendComp(descriptionPanel, descriptionHeading, 0d, true);
        LayoutBuilder.flexAppendComp(descriptionPanel, descriptionContentPanel, 1d, 1d, true);

        // The Add Description state is stored in preferences (default false), so the description
        // section's visibility carries over between uploads.
        boolean savedCanAddDescription = Pref.prefs.getBoolean(Pref.UPLOAD_CAN_ADD_DESCRIPTION_PREF, false);

        canAddDescription = new JCheckBox("Add Description");
        canAddDescription.setIconTextGap(10);
        canAddDescription.setSelected(savedCanAddDescription);
        // A ChangeListener fires on any button-model change, such as rollover or press, so the
        // preference may be rewritten with the same value. Showing or hiding the section changes
        // the dialog's height, hence the repack and reposition.
        canAddDescription.addChangeListener(e -> {
            boolean selected = canAddDescription.isSelected();
            Pref.prefs.putBoolean(Pref.UPLOAD_CAN_ADD_DESCRIPTION_PREF, selected);
            descriptionPanel.setVisible(selected);
            reLocateWindow();
        });

        descriptionPanel.setVisible(savedCanAddDescription);

        // The HTML div wraps the long label at 250px so it does not widen the dialog.
        dontShowAgainCheckBox = new JCheckBox("<html><div style='width:250px;text-align:justify;'>Don't show this dialog again; use this setting as the default for uploads.</div></html>");
        dontShowAgainCheckBox.setIconTextGap(10);
        dontShowAgainCheckBox.setSelected(Pref.CanDontShowUploadTypeChooserDialog());

        footerContent = new ATTransparentPanel(new Insets(16, 0, 0, 0));
        footerContent.setLayout(new GridBagLayout());

        submitBtn = Ui.primary("Upload");
        submitBtn.addActionListener(this);

        cancelBtn = Ui.secondary("Cancel");
        cancelBtn.addActionListener(this);

        // Leading glue takes all extra width, so Cancel and Upload sit at the right edge with an
        // 8px strut between them.
        LayoutBuilder.flexAppendComp(footerContent, Box.createHorizontalGlue(), 1d, false);
        LayoutBuilder.flexAppendComp(footerContent, cancelBtn, 0d, false);
        LayoutBuilder.flexAppendComp(footerContent, Box.createHorizontalStrut(8), 0d, false);
        LayoutBuilder.flexAppendComp(footerContent, submitBtn, 0d, false);

        LayoutBuilder.flexAppendComp(rememberUploadTypePanel, rememberCheckBox, 0d, false);
        LayoutBuilder.flexAppendComp(rememberUploadTypePanel, Box.createHorizontalGlue(), 1d, false);
        LayoutBuilder.flexAppendComp(rememberUploadTypePanel, canAddDescription, 0d, false);

        // Without byGroups the combo is still built and wired, but it is never added to the
        // layout.
        if (byGroups) {
            LayoutBuilder.flexAppendComp(groupsNamePanel, namePanelHeading, 0d, true);
            LayoutBuilder.flexAppendComp(groupsNamePanel, groupContentPanel, 0d, true);
        }

        LayoutBuilder.flexAppendComp(groupsNamePanel, rememberUploadTypePanel, 0d, true);

        // ── Title (optional) ───────────────────────────────────────────────────
        ATTransparentPanel titlePanel = new ATTransparentPanel(new Insets(12, 0, 0, 0));
        titlePanel.setLayout(new GridBagLayout());

        titleField = new ATPlaceholderTextField(30);
        titleField.setPlaceholder("e.g. Checkout button misaligned");
        // Single-line title: collapse tabs/newlines into a space and cap it at 300 characters.
        titleField.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
                if (str == null) return;
                str = str.replaceAll("[\\r\\n\\t]+", " ");
                int room = 300 - getLength();
                if (room <= 0) return;
                super.insertString(offset, str.length() > room ? str.substring(0, room) : str, attr);
            }
        });
        titleField.getAccessibleContext().setAccessibleName("Title (optional)");

        // The HTML label greys out "(optional)" using the theme's foreground-3 colour, converted
        // to hex.
        LayoutBuilder.flexAppendComp(titlePanel, fieldLabel("<html>Title <span style='color:" + Theme.hex(Theme.fg3()) + "'>(optional)</span></html>"), 0d, true);
        LayoutBuilder.flexAppendComp(titlePanel, titleField, 1d, true);

        // ── Where it goes, who can open the link, and (optionally) tags ─────────
        tagsPanel = TagsPanel.isAvailable() ? new TagsPanel(this::reLocateWindow) : null;
        linkChoice = new LinkChoicePanel(this::reLocateWindow);
        sendTo = new SendToPanel(this::reLocateWindow);

        LayoutBuilder.flexAppendComp(mainContent, headerPanel, 0d, true);
        LayoutBuilder.flexAppendComp(mainContent, titlePanel, 0d, true);
        // Tags — only when the tags feature is available.
        if (tagsPanel != null) LayoutBuilder.flexAppendComp(mainContent, tagsPanel, 0d, true);
        LayoutBuilder.flexAppendComp(mainContent, linkChoice, 0d, true);
        LayoutBuilder.flexAppendComp(mainContent, sendTo, 0d, true);

        LayoutBuilder.flexAppendComp(mainContent, groupsNamePanel, 0d, true);
        LayoutBuilder.flexAppendComp(mainContent, descriptionPanel, 0d, true);

        ATTransparentPanel dontShowAgainPanel = new ATTransparentPanel(new Insets(6, 0, 0, 0));
        dontShowAgainPanel.setLayout(new GridBagLayout());

        LayoutBuilder.flexAppendComp(dontShowAgainPanel, dontShowAgainCheckBox, 1d, true);

        LayoutBuilder.flexAppendComp(mainContent, dontShowAgainPanel, 0d, true);
        LayoutBuilder.flexAppendComp(mainContent, footerContent, 0d, true);

        parenPanel.add(mainContent);
    }

    /**
     * Packs to the preferred size, then places the window so its right edge is 10px from the
     * screen's right side and its bottom is 10px above the bottom screen inset. Example: with a
     * 1920x1080 screen size, a 40px bottom inset and a packed 450x600 dialog, x = 1920-450-10 =
     * 1460 and y = 1080-(40+10)-600 = 430.
     */
    private void reLocateWindow() {
        GraphicsConfiguration conf = getGraphicsConfiguration();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(conf);
        int taskbarHeight = screenInsets.bottom;
        repaint();
        revalidate();
        pack();
        int margin = 10;
        setLocation(Basic.SCREEN_SIZE.width - getWidth() - margin, Basic.SCREEN_SIZE.height - (taskbarHeight + margin) - getHeight());
    }

    /**
     * If the cache is empty, the early return still passes through finally, so the glass pane is
     * hidden and the server load starts in every case. A cache that fails to parse is ignored in
     * the same way.
     */
    private void loadUploadGroups() {
        // Show the cached groups from prefs first, then refresh them from the server.
        ATLoadingGlassPane loadingGlassPane = new ATLoadingGlassPane(getUploadTypeChooserDialog());
        loadingGlassPane.show();

        try {
            ArrayList<DD> dds = getGroupsData();
            if (dds.isEmpty()) {
                return;
            }

            processGroups(dds);
            loadingGlassPane.hide();

        } catch (Exception e) {
            // unreadable cache: the server load below replaces it
        } finally {
            loadingGlassPane.hide();
            loadServerGroups();
        }
    }

    /**
     * Each call creates its own glass pane, which is hidden in every callback shown here. On
     * success, the raw list JSON is written to the cache before being parsed into DD items, so the
     * next dialog opens with this list.
     */
    private void loadServerGroups() {
        ATLoadingGlassPane loadingGlassPane = new ATLoadingGlassPane(getUploadTypeChooserDialog());
        loadingGlassPane.show();
        RestClient re = new RestClient(API.LOAD_GROUPS_DROPDOWN, ReqMethod.GET, true);
        re.execute(new HttpCallback() {
            @Override
            public void onComplete(int statusCode, String response, Resp re) throws Exception {
                if (re.isStatusOk()) {
                    setGroupsData(re.getList().toString());
                    ArrayList<DD> dds = (ArrayList<DD>) re.getList(DD.class);
                    // The combo is refilled on the event thread, which may be laying the window out.
                    SwingUtilities.invokeLater(() -> {
                        processGroups(dds);
                        loadingGlassPane.hide();
                        loadRememberDetails();
                    });
                } else {
                    // A non-OK status is raised out of onComplete, and the glass pane and combo
                    // are left as they are here.
                    throw new Exception("Unable to load API response. Please try again later.");
                }
            }

            @Override
            public void onNetworkError(Exception e) {
                SweetAlert.show(e, SweetAlert.WARN);
                loadingGlassPane.hide();
                loadRememberDetails();
            }

            @Override
            public void onError(Exception e) {
                SweetAlert.show(e, SweetAlert.ERROR);
                loadingGlassPane.hide();
                loadRememberDetails();
            }
        });
    }

    /**
     * With no stored value the default "[]" yields an empty list. Stored text that is not a JSON
     * array makes getAsJsonArray throw, which loadUploadGroups catches.
     */
    private ArrayList<DD> getGroupsData() {
        String groupsJson = Pref.prefs.get(Pref.UPLOAD_GROUPS_DATA, "[]");
        ArrayList<DD> dds = new ArrayList<>();
        JsonArray jsonArray = JsonParser.parseString(groupsJson).getAsJsonArray();
        for (JsonElement element : jsonArray) {
            DD dd = (DD) BaseUtil.Deserialize(element.toString(), DD.class);
            dds.add(dd);
        }
        return dds;
    }

    private void setGroupsData(String jsonStr) {
        Pref.prefs.put(Pref.UPLOAD_GROUPS_DATA, jsonStr);
    }

    /**
     * The combo is rebuilt from scratch, with "Single file" always first and the given groups
     * after it in list order. addItem fires combo action events into actionPerformed, which
     * ignores every source except the two buttons.
     */
    private void processGroups(ArrayList<DD> dds) {
        clearComboGroups();
        DD singleFileDD = new DD("", "Single file");
        groupsNameCombo.addItem(singleFileDD);
        for (DD dd : dds) {
            groupsNameCombo.addItem(dd);
        }
    }

    private void clearComboGroups() {
        groupsNameCombo.removeAllItems();
    }

    /**
     * A null remembered name leaves the selection and the Remember box untouched. Otherwise the
     * matching item is selected and Remember is ticked, even if no item matches the name.
     */
    private void loadRememberDetails() {
        String name = Pref.GetDefaultUploadTypeGroupName();
        if (name != null) {
            setSelectGroupComboItem(name);
            rememberCheckBox.setSelected(true);
        }
    }

    /**
     * Names are compared after trimming both sides, and the first match wins. With no match, the
     * current selection is kept.
     */
    private void setSelectGroupComboItem(String groupName) {
        int count = groupsNameCombo.getItemCount();
        for (int i = 0; i < count; i++) {
            DD dd = groupsNameCombo.getItemAt(i);
            String name = dd.getName().trim();
            if (name.equals(groupName.trim())) {
                groupsNameCombo.setSelectedItem(dd);
                break;
            }
        }
    }

    /**
     * The cancel callback runs before dispose. Cancel, Escape and the title bar's close all come
     * here.
     */
    public void closeDialog() {
        if (listener != null) listener.onTypeChooseCanceled();
        dispose();
    }

    /**
     * Hiding the don't-show-again box also means submit treats it as unticked and leaves its
     * preference unchanged. The sub-heading is wrapped to 430px (dialogWidth - 20) before
     * repacking.
     */
    public void setHeading(String heading, String subHeading) {
        headingLabel.setText(heading);
        subLabel.setText(Ui.html(subHeading, dialogWidth - 20));
        dontShowAgainCheckBox.setVisible(false);
        reLocateWindow();
    }

    /** Prefill the title field; null clears it. */
    public void setTitleText(String title) {
        titleField.setText(title == null ? "" : title);
    }

    /** Prefill the description; null clears it. */
    public void setDescriptionText(String description) {
        descriptionTextArea.setText(description == null ? "" : description);
    }

    /** Preselect which link option is active. */
    public void setLinkKind(String linkKind) {
        linkChoice.setKind(linkKind);
    }

    /**
     * Lets anonymous classes and lambdas pass the dialog itself, where this would refer to the
     * inner class.
     */
    public UploadTypeChooserDialog getUploadTypeChooserDialog() {
        return this;
    }

    /**
     * Both buttons and the workspace combo report here. Only the submit and cancel sources lead to
     * any action.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == submitBtn) {

            // Validate the link choice first, then Send-to; show the first problem found.
            String sendToProblem = linkChoice.problem();
            if (sendToProblem == null) sendToProblem = sendTo.problem();
            if (sendToProblem != null) {
                JOptionPane.showMessageDialog(this, sendToProblem, "Upload Config", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Persist "don't show again"
            boolean dontShowAgain = dontShowAgainCheckBox.isVisible() && dontShowAgainCheckBox.isSelected();
            if (dontShowAgainCheckBox.isVisible()) {
                Pref.prefs.putBoolean(Pref.DONT_SHOW_UPLOAD_TYPE_CHOOSER_DIALOG, dontShowAgain);
            }

            String description = descriptionTextArea.getText();

            String groupsName = null;
            String groupsId = null;

            // Without byGroups both values are empty strings. With byGroups but an empty combo,
            // both stay null and reach the listener as null.
            if (!byGroups) {
                groupsName = "";
                groupsId = "";
            } else {
                if (groupsNameCombo.getItemCount() > 0) {
                    DD dd = (DD) groupsNameCombo.getSelectedItem();
                    groupsName = dd.getName();
                    groupsId = dd.getId();
                }
            }

            // "Remember" or "Don't show again" persists the selection for the next upload;
            // either one alone is enough.
            if (rememberCheckBox.isSelected() || dontShowAgain) {
                Pref.prefs.put(Pref.UPLOAD_GROUP_NAME_PREF, groupsName != null ? groupsName : "");
                Pref.prefs.put(Pref.UPLOAD_GROUP_ID_PREF, groupsId != null ? groupsId : "");
                Pref.prefs.put(Pref.UPLOAD_DESCRIPTION_PREF, description != null ? description : "");
            } else {
                Pref.prefs.remove(Pref.UPLOAD_GROUP_NAME_PREF);
                Pref.prefs.remove(Pref.UPLOAD_GROUP_ID_PREF);
                Pref.prefs.remove(Pref.UPLOAD_DESCRIPTION_PREF);
            }

            // A blank or whitespace-only title is passed to the listener as null.
            String titleVal = titleField.getText().trim();
            // Send-to and tags save their own state only on submit; cancelling leaves their stored
            // state unchanged.
            sendTo.remember();
            if (tagsPanel != null) tagsPanel.remember();

            // The boolean returned by the listener is ignored, and the dialog is disposed whatever
            // it returns.
            if (listener != null)
                listener.onTypeChoose(groupsId, groupsName, description, titleVal.isEmpty() ? null : titleVal, linkChoice.choice());

            dispose();
        }

        if (e.getSource() == cancelBtn) {
            closeDialog();
        }

    }

    /**
     * One listener slot: each add replaces the previous one. While it is null, submit and cancel
     * just dispose the dialog.
     */
    private UploadTypeChooseListener listener;

    public void addTypeChooseListener(UploadTypeChooseListener listener) {
        this.listener = listener;
    }

    /**
     * Implementers must provide the three-argument onTypeChoose and onTypeChooseCanceled. The
     * dialog calls only the five-argument form, whose default drops the link choice and whose
     * four-argument default then drops the title. An implementer that needs the title or choice
     * must override the matching overload.
     */
    public interface UploadTypeChooseListener {

        boolean onTypeChoose(String groupsId, String groupsName, String description);

        default boolean onTypeChoose(String groupsId, String groupsName, String description, String title) {
            return onTypeChoose(groupsId, groupsName, description);
        }

        /** Full form: title + the chosen link option. */
        default boolean onTypeChoose(String groupsId, String groupsName, String description, String title, LinkChoicePanel.Choice choice) {
            return onTypeChoose(groupsId, groupsName, description, title);
        }

        void onTypeChooseCanceled();

    }

    /**
     * Shows each DD by its name rather than its toString. A null value, as with an empty combo,
     * falls through to the default rendering.
     */
    public static final class GroupNameRendering extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            DD name = (DD) value;
            if (name != null) {
                return super.getListCellRendererComponent(list, name.getName(), index, isSelected, cellHasFocus);
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /** Uniform small-bold field label used across the form's sections. */
    private static JLabel fieldLabel(String text) {
        // The 6px bottom padding separates each label from the field below it.
        JLabel label = new JLabel(text);
        label.setFont(Theme.font(13f, Font.BOLD));
        label.setBorder(Ui.pad(0, 0, 6, 0));
        return label;
    }

}
