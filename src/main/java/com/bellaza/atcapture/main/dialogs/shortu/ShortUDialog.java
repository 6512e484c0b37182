/*
 * Shows a borderless, always-on-top bar near the top of the screen where the user enters a URL to
 * shorten. The static reference lets the start methods reuse one live dialog, and dispose clears
 * it so the next start builds a new one. Submitted text gets a quick syntax check on the event
 * thread, then a full check in a SwingWorker. A URL that passes closes this dialog and goes to an
 * UploaderDialog as a URL upload. Since there is no title bar, dragging anywhere on the dialog
 * moves it.
 */
package com.bellaza.atcapture.main.dialogs.shortu;

import com.bellaza.atcapture.interfaces.UploadListener;
import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.main.dialogs.uploader.UploaderDialog;
import com.bellaza.atcapture.main.manager.notification.dao.NotificationDao;
import com.bellaza.atcapture.main.manager.notification.event.NotificationEvent;
import com.bellaza.atcapture.main.manager.notification.event.NotificationListener;
import com.bellaza.atcapture.utilities.AppConfig;
import com.bellaza.atcapture.utilities.LayoutBuilder;
import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.UrlCheck;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.utilities.dao.UploadDao;
import com.bellaza.atcapture.views.ATRoundedPanel;
import com.bellaza.atcapture.views.ATRoundedSearchField;
import com.bellaza.atcapture.views.ATTransparentPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

@SuppressWarnings("serial")
public class ShortUDialog extends JDialog
{
	/**
	 * Dialog handed out by startShortuDialog; null before the first call and again after that
	 * dialog is disposed.
	 */
	private static ShortUDialog shortUDialogObj = null;
	private final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	private ATRoundedSearchField fsb;
	/**
	 * Drag state is set on mouse press and cleared on release; dragPoint and locPoint hold the
	 * screen positions of the pointer and the dialog at press time.
	 */
	private boolean isDragging = false;
	private Point dragPoint, locPoint;
	private static final int iconSize = 20;

	/**
	 * The dialog shows itself, so calling the constructor both builds and opens it.
	 */
	private ShortUDialog()
	{
		setType(Window.Type.UTILITY);
		setUndecorated(true);
		setBackground(Basic.TRANSPARENT);

		// init has to run before pack, otherwise pack has no content to size to.
		init();
		setAlwaysOnTop(true);
		setTitle("Short URL");
		setIconImage(Basic.BRAND_LOGO);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setVisible(true);
		// Placed after pack so getWidth is the packed width; e.g. a 1920-wide screen and a
		// 600-wide dialog give x = 960 - 300 = 660, y = 10.
		setLocation(screenSize.width / 2 - getWidth() / 2, 10);

		// Set Esc key
		getRootPane().registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				ShortUDialog.this.dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Puts keyboard focus in the search field when the window opens, so the user can type at
		// once.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent e)
			{
				fsb.focusSearchBar();
			}
		});

		addMouseListener(new MoveMouseListener());
		addMouseMotionListener(new MoveMouseMotionListener());
	}

	@Override
	public void dispose()
	{
		// The static reference is cleared only when it points at this dialog, so a later start
		// builds a fresh dialog instead of re-showing a disposed one.
		if (shortUDialogObj == this)
			shortUDialogObj = null;
		super.dispose();
	}

	public static ShortUDialog startShortuDialog()
	{
		// The first call creates and shows the dialog; later calls re-show and raise the live one.
		if (shortUDialogObj == null)
			shortUDialogObj = new ShortUDialog();
		else
		{
			shortUDialogObj.setVisible(true);
			shortUDialogObj.toFront();
		}

		return shortUDialogObj;
	}

	public static ShortUDialog startShortuDialog(String path)
	{
		ShortUDialog shortuObj = startShortuDialog();
		// A null or blank path leaves the field as it is; otherwise the trimmed text replaces it,
		// e.g. "  abc " becomes "abc".
		if (shortuObj != null && path != null && !path.isBlank())
			shortuObj.fsb.setValue(path.trim());

		return shortuObj;
	}

	public void init()
	{
		ATRoundedPanel content = new ATRoundedPanel(45, 3);
		content.setMargin(new Insets(10, 10, 10, 10));
		content.setLayout(new GridBagLayout());

		fsb = new ATRoundedSearchField(60, 3);
		fsb.addSearchListener(s ->
		{
			// Blank input only raises an alert and never reaches either check.
			if (s.isBlank())
				SweetAlert.showAlert("URL cannot be empty!");
			else
			{
				// quick syntax check first
				UrlCheck.Result quick = UrlCheck.syntax(s);
				if (!quick.ok())
				{
					SweetAlert.showAlert(quick.error);
					fsb.focusSearchBar();
					return;
				}

				// The wait cursor stays up while UrlCheck.full runs off the event thread; done
				// runs back on the event thread and restores it.
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				new SwingWorker<UrlCheck.Result, Void>()
				{
					@Override
					protected UrlCheck.Result doInBackground()
					{
						return UrlCheck.full(s);
					}

					@Override
					protected void done()
					{
						setCursor(Cursor.getDefaultCursor());
						UrlCheck.Result r;
						// If the background check throws, the syntax result, which has already
						// passed, is used, so shortening still goes ahead.
						try { r = get(); } catch (Exception e) { r = quick; }
						if (!r.ok())
						{
							SweetAlert.showAlert(r.error);
							fsb.focusSearchBar();
							return;
						}
						// Shortens r.url, the URL returned by the check, not the raw text typed by
						// the user.
						shorten(r.url);
					}
				}.execute();
			}
		});

		ATTransparentPanel centerPanel = new ATTransparentPanel();
		centerPanel.setLayout(new GridLayout(1, 1));

		// Header panel with close button
		ATRoundedPanel headerPanel = new ATRoundedPanel(30, 0);
		headerPanel.setMargin(new Insets(0, 15, 0, 8));
		headerPanel.setLayout(new BorderLayout());

		// Create label and style it
		JLabel createLabel = new JLabel("Create Short URL");
		createLabel.setForeground(Color.GRAY);
		createLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		createLabel.setFont(createLabel.getFont().deriveFont(Font.BOLD).deriveFont(15.0f));
		createLabel.setBackground(Basic.TRANSPARENT);
		createLabel.setOpaque(false);

		// "Create Short URL" label click event
		createLabel.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Clicking the header label opens AppConfig.linkBaseUrl through ATCapture.openURL.
				ATCapture.openURL(AppConfig.linkBaseUrl());
			}
		});

		// Close icon button
		SvgIcon closeIcon = new SvgIcon("Assets/Icons/close.svg", iconSize, iconSize);
		closeIcon.changeColor(Color.RED);

		JButton closeButton = new JButton(closeIcon);
		closeButton.setBackground(Basic.TRANSPARENT);
		closeButton.setFocusPainted(false);
		closeButton.setBorderPainted(false);
		closeButton.addActionListener(e -> dispose());

		// Add components to header panel
		headerPanel.add(createLabel, BorderLayout.WEST);
		headerPanel.add(closeButton, BorderLayout.EAST);

		centerPanel.add(headerPanel);

		// Header row first, search field below it, each appended as a full row of the GridBag
		// content.
		LayoutBuilder.flexAppendComp(content, centerPanel, 0.0, true);
		LayoutBuilder.flexAppendComp(content, fsb, 0.0, true);
		add(content);
	}

	// Mouse Listener for dragging the dialog
	private class MoveMouseListener extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			if (!isDragging)
			{
				// Positions are recorded once per press; their difference stays fixed for the
				// whole drag.
				locPoint = getLocation();
				dragPoint = MouseInfo.getPointerInfo().getLocation();
				isDragging = true;
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (isDragging)
			{
				dragPoint = null;
				locPoint = null;
				isDragging = false;
				// Puts back the default cursor after the move cursor set while dragging.
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	// Mouse Motion Handle for dragging the dialog
	private class MoveMouseMotionListener extends MouseMotionAdapter
	{
		@Override
		public void mouseDragged(MouseEvent e)
		{
			if (isDragging && dragPoint != null)
			{
				Point currentPoint = MouseInfo.getPointerInfo().getLocation();
				// Example: pressing with the pointer at (500,40) and the dialog at (400,10) gives
				// an offset of (100,30); moving the pointer to (650,90) puts the dialog at
				// (550,60).
				int offsetX = dragPoint.x - locPoint.x;
				int offsetY = dragPoint.y - locPoint.y;
				int newX = currentPoint.x - offsetX;
				int newY = currentPoint.y - offsetY;
				setLocation(newX, newY);
				setCursor(new Cursor(Cursor.MOVE_CURSOR));
			}
		}
	}

	/**
	 * This dialog is disposed first, which clears the static reference, so the listener below
	 * works on a closed dialog's field. On cancel, startShortuDialog opens a new dialog, and the
	 * warning notification's click reopens an UploaderDialog for the same UploadDao with no
	 * listener attached.
	 */
	private void shorten(String link)
	{
		dispose();
		UploadDao uploadDao = new UploadDao(link, UploadDao.UploadType.URL);
		UploaderDialog ud = new UploaderDialog(uploadDao);
		ud.addUploadListener(new UploadListener()
		{
			@Override
			public void shortURLCreated(String shortLink)
			{
				// Empties the field of the disposed dialog; it is not shown again here.
				fsb.setValue("");
			}

			@Override
			public void shortURLCanceled(UploadDao uploadDao)
			{
				UploadListener.super.uploadCanceled(uploadDao);

				// Show dialog for short url
				startShortuDialog();

				ATCapture.getAtCaptureObj().showSweetNotification("Short URL creation canceled!", "Click here to recreate the short URL", new NotificationListener()
					{
						@Override
						public void onNotificationClick(NotificationEvent event, NotificationDao notifyDao)
						{
							new UploaderDialog(uploadDao);
						}
					}, NotificationDao.NotifyType.WARNING);
			}
		});
	}
}
