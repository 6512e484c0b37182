/*
 * Side panel listing every stored notification under a title bar that carries a close-all button
 * and a close action. showNotification rebuilds the list from NotificationBank and gives each
 * NotificationPane a listener that routes any of its events to removeNotification.
 * removeNotification slides the pane right, then after ANIM_TIME_FOR_REMOVE deletes its data
 * through the manager and removes the component. A NoNotificationPane placeholder fills the list
 * when it becomes empty, and validateCloseAllButton, called after each change, shows close-all
 * only when real items are present.
 */
package com.bellaza.atcapture.main.manager.notification;

import com.bellaza.atcapture.interfaces.Handler;
import com.bellaza.atcapture.main.manager.notification.dao.NotificationBank;
import com.bellaza.atcapture.main.manager.notification.dao.NotificationDao;
import com.bellaza.atcapture.main.manager.notification.event.NotificationEvent;
import com.bellaza.atcapture.main.manager.notification.event.NotificationListener;
import com.bellaza.atcapture.main.manager.notification.gui.ListViewPane;
import com.bellaza.atcapture.main.manager.notification.gui.TitlePane;
import com.bellaza.atcapture.main.manager.notification.gui.TransBTN;
import com.bellaza.atcapture.utilities.LayoutBuilder;
import com.bellaza.atcapture.utilities.StopWatch;
import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.constants.Basic;
import com.bellaza.atcapture.views.ATRoundedPanel;
import com.bellaza.atcapture.views.ATTransparentPanel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lombok.Getter;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.jdesktop.animation.timing.interpolation.PropertySetter;
import org.json.JSONException;

class NotificationInbox extends JPanel {

    /**
     * Holds the last instance built by startNotificationInbox; removeNotificationInbox hides and
     * clears it.
     */
    private static NotificationInbox notificationInboxObj;

    @Getter
    private final NotificationManager notificationManager;

    @Getter
    private ATTransparentPanel innerBox;
    @Getter
    private TitlePane titlePane;
    @Getter
    private ListViewPane listViewPane;
    @Getter
    private TransBTN closeAll;
    @Getter
    private Animator animator;
    @Getter
    private boolean isRunning = false;
    @Getter
    private int taskbarHeight = 0;
    @Getter
    private final int ICON_SIZE = 17;

    /**
     * Holds panes whose removal is under way, compared by identity so an equals override cannot
     * merge two panes; it blocks a second removal while the first slide is still running.
     */
    @Getter
    private final Set<NotificationPane> removing = Collections.newSetFromMap(new IdentityHashMap<>());

    private NotificationInbox(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
        taskbarHeight = Toolkit.getDefaultToolkit().getScreenInsets(notificationManager.getGraphicsConfiguration()).bottom;

        initState();
    }

    static public NotificationInbox startNotificationInbox(NotificationManager notificationManager) {
        notificationInboxObj = new NotificationInbox(notificationManager);

        return notificationInboxObj;
    }

    synchronized public void removeNotificationInbox() {
        if (notificationInboxObj != null) {
            notificationInboxObj.setVisible(false);
            notificationInboxObj = null;
        }
    }

    private void initState() {
        // A 1x1 GridLayout stretches innerBox over the whole panel; the matte border draws a 2 px
        // line on the left edge only.
        setLayout(new GridLayout(1, 1));
        setBorder(BorderFactory.createMatteBorder(0, 2, 0, 0, Basic.getDefaultComponentBorderColor()));

        innerBox = new ATTransparentPanel();
        innerBox.setLayout(new GridBagLayout());

        SvgIcon arrowRight = new SvgIcon("Assets/Icons/arrow_right.svg", ICON_SIZE, ICON_SIZE);

        closeAll = new TransBTN(new SvgIcon("Assets/Icons/close_all.svg", ICON_SIZE, ICON_SIZE));
        closeAll.setToolTipText("Close All Notifications");
        // Clears data and list at once, with no animation or tone.
        closeAll.addActionListener((ActionEvent e) -> {
            removeAllNotifications();
        });

        titlePane = new TitlePane("Notifications", null, null, arrowRight,
                new TransBTN[]{closeAll}, new Insets(3, 10, 3, 5));
        titlePane.setBackground(Basic.getDefaultComponentColor());
        // Delegates to closeInboxAndOpenDrawer on the manager reached through the static
        // getNotificationManagerObj, not through the notificationManager field.
        titlePane.addCloseListener((ActionEvent e) -> {
            NotificationManager.getNotificationManagerObj().closeInboxAndOpenDrawer();
        });

        listViewPane = new ListViewPane();

        LayoutBuilder.flexAppendComp(innerBox, titlePane, 0.0, 0.0, true, new Insets(0, 0, 0, 0));
        LayoutBuilder.flexAppendComp(innerBox, listViewPane, 1.0, 1.0, true, new Insets(0, 0, 0, 0));

        add(innerBox);
    }

    private synchronized void showNotification() {
        // Empties the list first so a reload rebuilds it instead of appending duplicates.
        if (listViewPane.getComponentCount() > 0)
            listViewPane.removeAllItems();
        // Unlike the drawer, every entry is listed here, whether viewed or not.
        ArrayList<NotificationDao> notificationDaos = NotificationBank.getAllNotifications();

        if (notificationDaos.size() > 0) {
            for (NotificationDao dao : notificationDaos) {
                NotificationPane notificationPane = new NotificationPane(dao);
                notificationPane.setTitleCloseIcon(new SvgIcon("Assets/Icons/close.svg", 15, 15));
                // Each listener captures its own pane, so any event removes exactly the pane that
                // raised it.
                notificationPane.addNotificationListener(new NotificationListener() {
                    @Override
                    public void onNotificationClick(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                        removeNotification(notificationPane);
                    }

                    @Override
                    public void onNotificationClose(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                        removeNotification(notificationPane);
                    }

                    @Override
                    public void onYesClick(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                        removeNotification(notificationPane);
                    }

                    @Override
                    public void onNoClick(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                        removeNotification(notificationPane);
                    }

                    @Override
                    public void onCancelClick(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                        removeNotification(notificationPane);
                    }
                });
                listViewPane.appendView(notificationPane);
            }
        } else {
            listViewPane.appendView(new NoNotificationPane("No notifications found!"));
        }

        validateCloseAllButton();
    }

    synchronized public void addNotification(NotificationDao notificationDao) {
        // A null dao adds nothing, but the close-all button is still revalidated below.
        if (listViewPane != null && notificationDao != null) {

            // When the placeholder is the sole child, it is removed before the real pane goes in
            // so the two never show together.
            if (listViewPane.getComponents().length == 1) {
                JComponent component = (JComponent) listViewPane.getComponentAt(0);
                if (component instanceof NoNotificationPane)
                    listViewPane.removeView(component);
            }

            final NotificationPane pane = new NotificationPane(notificationDao);
            pane.setTitleCloseIcon(new SvgIcon("Assets/Icons/close.svg", 15, 15));
            pane.addNotificationListener(new NotificationListener() {
                @Override
                public void onNotificationClick(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                    removeNotification(pane);
                }

                @Override
                public void onNotificationClose(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                    removeNotification(pane);
                }

                @Override
                public void onYesClick(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                    removeNotification(pane);
                }

                @Override
                public void onNoClick(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                    removeNotification(pane);
                }

                @Override
                public void onCancelClick(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                    removeNotification(pane);
                }

            });

            // Prepended, so a notification added later appears above the existing ones.
            listViewPane.prependView(pane);
        }
        validateCloseAllButton();
    }

    synchronized private void removeNotification(final NotificationPane notificationPane) {
        // Set.add returns false when the pane is already being removed, so repeat events during
        // its slide are ignored.
        if (notificationPane == null || !removing.add(notificationPane))
            return;

        NotificationManager.playTone(NotificationManager.TONE.DELETE);

        // Slides the pane out past the right edge; the list entry itself is removed only after
        // ANIM_TIME_FOR_REMOVE.
        slideAnimation(notificationPane, new Point(getWidth(), notificationPane.getY()));
        new StopWatch(new Handler() {
            @Override
            public void doJob() throws JSONException {
                // Clears the identity mark, deletes the data through the manager, then removes the
                // component and restores the placeholder if the list is now empty.
                removing.remove(notificationPane);
                notificationManager.removeNotificationItem(notificationPane.getNotificationData());
                removeNotificationComponent(notificationPane);
            }
        }, NotificationManager.ANIM_TIME_FOR_REMOVE, false).start();
    }

    synchronized private void removeNotificationComponent(JComponent component) {
        listViewPane.removeView(component);

        if (listViewPane.getListItemCount() <= 0)
            listViewPane.appendView(new NoNotificationPane("No notifications found!"));

        validateCloseAllButton();
    }

    synchronized private void removeAllNotifications() {
        // Deletes all data through the manager first, then the components, and shows the
        // placeholder when nothing is left.
        notificationManager.removeAllNotificationItems();
        listViewPane.removeAllItems();

        if (listViewPane.getListItemCount() <= 0)
            listViewPane.appendView(new NoNotificationPane("No notifications found!"));

        validateCloseAllButton();
    }

    synchronized private void validateCloseAllButton() {
        // Close-all is shown only when the list has items and the first one is not the
        // placeholder; an empty list, or one holding just NoNotificationPane, hides it.
        if (listViewPane.getListItemCount() > 0) {
            JComponent component = (JComponent) listViewPane.getComponentAt(0);
            closeAll.setVisible((component instanceof NoNotificationPane)
                    ? false : true);
        } else {
            closeAll.setVisible(false);
        }
        repaint();
    }

    private void slideAnimation(final JComponent comp, Point point) {
        // A single animator is shared by all panes: starting a second removal stops the first
        // slide where it is, though that pane's StopWatch still removes it on time.
        if (animator != null && animator.isRunning())
            animator.stop();
        animator = PropertySetter.createAnimator(NotificationManager.ANIM_TIME, comp, "location", comp.getLocation(), point);
        animator.addTarget(new TimingTargetAdapter() {
            @Override
            public void timingEvent(float fraction) {
                comp.repaint();
            }
        });
        animator.setStartDelay(0);
        // 1000 / 200 = 5 ms between timing events.
        animator.setResolution(1000 / 200);
        animator.start();
    }

    synchronized private void loadNotifications() {
        // isRunning guards against re-entry on the same thread, which synchronized does not block
        // because the lock is re-entrant; it is reset once the rebuild returns.
        if (isRunning)
            return;
        isRunning = true;

        showNotification();

        isRunning = false;
    }

    public void reloadNotifications() {
        if (isRunning)
            return;

        loadNotifications();
    }

    /**
     * Placeholder card shown when the list is empty: a bordered rounded panel holding a bold, 15
     * pt, centred message, inside 7 px outer padding and 15 px inner padding.
     */
    private class NoNotificationPane extends ATTransparentPanel {

        private final ATRoundedPanel parentPane;
        private final ATTransparentPanel contentPane;
        private final JLabel messageLabel;
        private String message;

        public NoNotificationPane(String message) {
            super(new Insets(7, 7, 7, 7));
            setLayout(new GridLayout(1, 1));

            parentPane = new ATRoundedPanel(30, 2);
            parentPane.setBorderColor(Basic.getDefaultComponentBorderColor());
            parentPane.setLayout(new BorderLayout());

            contentPane = new ATTransparentPanel(new Insets(15, 15, 15, 15));
            contentPane.setLayout(new GridLayout(1, 1));

            messageLabel = new JLabel(message, SwingConstants.CENTER);
            messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD).deriveFont(15.0f));
            contentPane.add(messageLabel);

            // Added at NORTH so the message block keeps its preferred height at the top of the
            // card instead of stretching to fill it.
            parentPane.add(contentPane, BorderLayout.NORTH);
            add(parentPane);
        }

    }

}
