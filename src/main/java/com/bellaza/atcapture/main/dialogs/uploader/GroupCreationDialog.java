/*
 * Form dialog for creating a workspace from a name, a description, an active flag and members
 * picked in a combo box whose rows are drawn as checkboxes. While it is built it requests the user
 * list from API.LOAD_USERS_DROPDOWN behind a loading overlay; CREATE posts the form to
 * API.CREATE_GROUP_URL. A static reference holds the live dialog, which startGroupCreationDialog
 * reuses; dispose, closeDialog and both button paths clear it. The single GroupCreationListener
 * hears created after a successful post and canceled after the CANCEL button, while Escape closes
 * the dialog without calling either.
 */
package com.bellaza.atcapture.main.dialogs.uploader;

import com.bellaza.atcapture.dao.DD;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.restclient.HttpCallback;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.utilities.BaseUtil;
import com.bellaza.atcapture.utilities.LayoutBuilder;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.dao.Resp;
import com.bellaza.atcapture.views.ATLoadingGlassPane;
import com.bellaza.atcapture.views.ATPlaceholderTextField;
import com.bellaza.atcapture.views.ATRoundedPanel;
import com.bellaza.atcapture.views.ATTransparentPanel;
import com.bellaza.atcapture.views.ui.Ui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import lombok.Getter;

/**
 * Lombok generates getters for all non-static fields.
 */
@Getter
@SuppressWarnings("serial")
public class GroupCreationDialog extends JDialog implements ActionListener
{
	/**
	 * Set in the constructor before initDialog, so it already points at this dialog while a modal
	 * setVisible blocks.
	 */
	private static GroupCreationDialog groupCreationDialogObj = null;

	private final int dialogWidth = 650;
	private ATRoundedPanel parenPanel;
	private ATTransparentPanel descriptionPanel;
	private ATTransparentPanel switchPanel;
	private ATTransparentPanel mainContent, footerContent;
	private ATPlaceholderTextField inputField;
	private JTextArea descriptionTextArea;
	private JCheckBox isActiveCheckBox;
	private JComboBox<DD> userIdCombo;
	/**
	 * Ids toggled on in the combo; the renderer ticks rows from it and CREATE sends it as the
	 * members. It can hold the placeholder's empty id.
	 */
	private HashSet<String> selectedItems = new HashSet<String>();
	private GroupCreationListener listener;
	private JButton apply, cancel;

	/**
	 * With modal true this constructor does not return until the dialog is hidden, because
	 * initDialog ends with setVisible.
	 */
	private GroupCreationDialog(JDialog dialog, boolean modal, GroupCreationListener listener)
	{
		super(dialog, modal);
		this.listener = listener;
		groupCreationDialogObj = this;
		initDialog();
	}

	@Override
	public void dispose()
	{
		// Cleared only when it points at this dialog, so disposing an older dialog cannot drop a
		// newer one.
		if (groupCreationDialogObj == this)
			groupCreationDialogObj = null;
		super.dispose();
	}

	public static GroupCreationDialog startGroupCreationDialog(JDialog parentDialog, boolean modal, GroupCreationListener listener)
	{
		// An existing dialog is reused as it is, with the new listener. The parent and modal
		// arguments of later calls are ignored.
		if (groupCreationDialogObj == null)
			return new GroupCreationDialog(parentDialog, modal, listener);
		else
		{
			groupCreationDialogObj.addGroupCreationListener(listener);
			groupCreationDialogObj.setVisible(true);
			groupCreationDialogObj.requestFocus();
			groupCreationDialogObj.toFront();
		}

		return groupCreationDialogObj;
	}

	private void initDialog()
	{
		parenPanel = new ATRoundedPanel(0, 0);
		parenPanel.setMargin(new Insets(20, 20, 20, 20));
		parenPanel.setLayout(new GridBagLayout());

		initGUI();
		// The user request starts before the dialog is packed and shown; the loading overlay is
		// hidden when processUsers has run, or when an error callback comes in.
		loadServerUsers();

		setTitle("Create Workspace");
		setResizable(false);
		setIconImage(Basic.BRAND_LOGO);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		add(parenPanel);
		pack();

		// A null argument centers the dialog on the screen.
		setLocationRelativeTo(null);

		getRootPane().registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				closeDialog();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		apply.requestFocus();
		// When modal, setVisible blocks until the dialog is hidden, so it comes last.
		setVisible(true);
	}

	private void initGUI()
	{
		mainContent = new ATTransparentPanel(new Insets(0, 0, 0, 0));
		mainContent.setLayout(new GridBagLayout());

		ATTransparentPanel formPanel = new ATTransparentPanel();
		formPanel.setLayout(new GridBagLayout());

		ATTransparentPanel groupNamePanel = new ATTransparentPanel(new Insets(0, 0, 0, 0));
		groupNamePanel.setLayout(new GridBagLayout());

		JLabel groupNameLabel = new JLabel("Workspace Name");
		inputField = new ATPlaceholderTextField("");
		inputField.setPlaceholder("Please enter workspace name");
		inputField.setColumns(22);

		LayoutBuilder.flexAppendComp(groupNamePanel, groupNameLabel, 0.0, true);
		LayoutBuilder.flexAppendComp(groupNamePanel, inputField, 0.0, true);

		ATTransparentPanel groupUsersPanel = new ATTransparentPanel(new Insets(10, 0, 0, 0));
		groupUsersPanel.setLayout(new GridBagLayout());

		JLabel groupUsersLabel = new JLabel("Workspace Members");
		userIdCombo = new JComboBox<>();
		// Each pick toggles that user's id through onItemSelected, and the renderer shows the
		// result as a checkbox.
		userIdCombo.addActionListener(this::onItemSelected);
		userIdCombo.setRenderer(new CheckBoxRenderer());

		LayoutBuilder.flexAppendComp(groupUsersPanel, groupUsersLabel, 0.0, true);
		LayoutBuilder.flexAppendComp(groupUsersPanel, userIdCombo, 0.0, true);

		switchPanel = new ATTransparentPanel(new Insets(0, 0, 0, 0));
		switchPanel.setLayout(new GridLayout());
		isActiveCheckBox = new JCheckBox("Active");
		isActiveCheckBox.setIconTextGap(10);
		switchPanel.add(isActiveCheckBox);

		footerContent = new ATTransparentPanel();
		footerContent.setLayout(new FlowLayout(FlowLayout.TRAILING));
		apply = Ui.primary("CREATE");
		apply.addActionListener(this);

		cancel = Ui.secondary("CANCEL");
		cancel.addActionListener(this);

		footerContent.add(cancel);
		footerContent.add(Box.createHorizontalStrut(6));
		footerContent.add(apply);

		LayoutBuilder.flexAppendComp(formPanel, groupNamePanel, 0.0, true);
		LayoutBuilder.flexAppendComp(formPanel, groupUsersPanel, 0.0, true);
		LayoutBuilder.flexAppendComp(formPanel, switchPanel, 0.0, true);
		LayoutBuilder.flexAppendComp(formPanel, footerContent, 0.0, true);

		ATTransparentPanel tracePanel = new ATTransparentPanel();
		tracePanel.setLayout(new GridBagLayout());

		descriptionPanel = new ATTransparentPanel(new Insets(10, 0, 0, 0));
		descriptionPanel.setLayout(new GridBagLayout());

		JLabel descriptionLabel = new JLabel("Description");
		ATTransparentPanel xtaPanel = new ATTransparentPanel();
		xtaPanel.setLayout(new GridLayout(1, 1));

		descriptionTextArea = new JTextArea(10, 30);
		JScrollPane scrollPane = new JScrollPane(descriptionTextArea);
		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setWrapStyleWord(true);

		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		xtaPanel.add(scrollPane);

		LayoutBuilder.flexAppendComp(descriptionPanel, descriptionLabel, 0.0, true);
		LayoutBuilder.flexAppendComp(descriptionPanel, xtaPanel, 1.0, 1.0, true);
		// Adding descriptionPanel to mainContent below takes it out of tracePanel, because a Swing
		// component has only one parent.
		LayoutBuilder.flexAppendComp(tracePanel, descriptionPanel, 0.0, true);

		// Description on the left and the form on the right get equal weight, with a 10 px strut
		// between them.
		LayoutBuilder.flexAppendComp(mainContent, descriptionPanel, 1.0, false);
		LayoutBuilder.flexAppendComp(mainContent, Box.createHorizontalStrut(10), 0.0, false);
		LayoutBuilder.flexAppendComp(mainContent, formPanel, 1.0, false);
		LayoutBuilder.flexAppendComp(parenPanel, mainContent, 1.0, true);
	}

	private void loadServerUsers()
	{
		ATLoadingGlassPane ld = new ATLoadingGlassPane(this);
		ld.show();

		new RestClient(API.LOAD_USERS_DROPDOWN, ReqMethod.GET, true).execute(new HttpCallback()
		{
			@Override
			public void onComplete(int respCode, String resp, Resp objResp) throws Exception
			{
				// Any status other than OK throws, with the message passed back to RestClient.
				if (objResp.isStatusOk())
				{
					@SuppressWarnings("unchecked")
					ArrayList<DD> lsUsr = (ArrayList<DD>) objResp.getList(DD.class);

					processUsers(lsUsr);
					ld.hide();
				}
				else
					throw new Exception("Unable to load API response. Please try again later.");
			}

			@Override
			public void onNetworkError(Exception e)
			{
				SweetAlert.log(e);
				ld.hide();
			}

			@Override
			public void onError(Exception e)
			{
				SweetAlert.log(e);
				ld.hide();
			}
		});
	}

	/**
	 * Rebuilds the combo as a placeholder with an empty id followed by each user in the order
	 * received; three users give four entries.
	 */
	private void processUsers(ArrayList<DD> lsUsers)
	{
		clearComboUsers();

		DD ddAll = new DD("", "Select users");
		// As the first item added, the placeholder becomes the selection, which fires
		// onItemSelected and puts the empty id into selectedItems; CREATE filters blank ids out.
		userIdCombo.addItem(ddAll);

		for (DD userData : lsUsers)
			userIdCombo.addItem(userData);
	}

	private void clearComboUsers()
	{
		userIdCombo.removeAllItems();
	}
	// Combo Renderer

	class CheckBoxRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			DD userData = (DD) value;

			// A null value, as in an empty combo, falls back to the default label rendering.
			if (userData != null)
			{
				// A new checkbox is built on every call and is ticked only when its id is in
				// selectedItems.
				JCheckBox checkbox = new JCheckBox(userData.getName());
				checkbox.setIconTextGap(10);
				checkbox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				checkbox.setSelected(selectedItems.contains(userData.getId()));

				// Change background color for selected/unselected items
				if (isSelected)
				{
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
				}
				else
				{
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}
				return checkbox;
			}
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}

	// To Select multiple comboBox items
	private void onItemSelected(ActionEvent e)
	{
		DD dd = (DD) userIdCombo.getSelectedItem();
		if (dd != null)
		{
			String userId = dd.getId();
			// Toggle rule: a present id is removed and an absent one added, e.g. picking user "7"
			// twice adds and then removes it. A blank id is never removed, so picking the
			// placeholder always leaves "" in the set.
			if (selectedItems.contains(userId) && !userId.isBlank())
				selectedItems.remove(userId);
			else
				selectedItems.add(userId);
		}
		// Repaints so the checkbox rows show the new selection state.
		userIdCombo.repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == apply)
		{
			ATLoadingGlassPane ld = new ATLoadingGlassPane(this);
			ld.show();

			RestClient restClient = new RestClient(API.CREATE_GROUP_URL, ReqMethod.POST, true);
			restClient.addParam("name", inputField.getText());
			restClient.addParam("status", isActiveCheckBox.isSelected() ? "ACTIVE" : "INACTIVE");
			restClient.addParam("description", descriptionTextArea.getText());

			// The signed-in user, when BaseUtil.isValid accepts the id, is always sent as a member
			// even if not ticked.
			String signUserid = SignInManager.getSignUserId();
			if (BaseUtil.isValid(signUserid))
				selectedItems.add(signUserid);

			// Swaps in a new set without blank ids, e.g. {"", "7", "12"} becomes {"7", "12"}; the
			// signed-in id stays in it, so a second attempt after a failure sends it again.
			selectedItems = selectedItems.stream().filter(s -> !s.isBlank()).collect(Collectors.toCollection(HashSet<String>::new));
			restClient.addParam("users", selectedItems.toArray());

			restClient.execute(new HttpCallback()
			{
				@Override
				public void onComplete(int respCode, String resp, Resp objResp) throws Exception
				{
					// On success the order is dispose, notify the listener, then clear the
					// reference. Otherwise the dialog stays open for editing and the server
					// message shows as a warning.
					if (objResp.isStatusOk())
					{
						dispose();

						if (listener != null)
							listener.created();

						removeGroupCreationDialogObject();
					}

					SweetAlert.show(objResp.getMessage(), objResp.isStatusOk() ? SweetAlert.DONE : SweetAlert.WARN);
					ld.hide();
				}

				@Override
				public void onNetworkError(Exception e)
				{
					// Network failures show as info and other errors as errors; both hide the
					// overlay.
					SweetAlert.show(e, SweetAlert.INFO);
					ld.hide();
				}

				@Override
				public void onError(Exception e)
				{
					SweetAlert.show(e, SweetAlert.ERROR);
					ld.hide();
				}
			});
		}

		if (e.getSource() == cancel)
		{
			// The cancel path disposes the dialog, then reports canceled to the listener, then
			// clears the reference.
			dispose();

			if (listener != null)
				listener.canceled();

			removeGroupCreationDialogObject();
		}
	}

	private void removeGroupCreationDialogObject()
	{
		// Clears the reference whatever it points at, unlike dispose, which checks for this
		// instance.
		groupCreationDialogObj = null;
	}

	public void closeDialog()
	{
		// Escape path: it closes the dialog without calling any listener method.
		removeGroupCreationDialogObject();
		dispose();
	}

	public void addGroupCreationListener(GroupCreationListener listener)
	{
		// Replaces the held listener, so a reused dialog reports only to the latest caller.
		this.listener = listener;
	}

	/**
	 * Callbacks from the CREATE and CANCEL buttons; created fires only when the server status is
	 * OK.
	 */
	public interface GroupCreationListener
	{
		public void created();

		public void canceled();
	}
}
