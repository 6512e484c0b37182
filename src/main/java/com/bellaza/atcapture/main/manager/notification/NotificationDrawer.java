/*
 * Shows unviewed notifications one at a time as a toast that slides in from the right above the
 * taskbar. loadNotifications takes the first unviewed entry from NotificationBank, wraps it in a
 * NotificationPane and hands it to showNotification. showNotification lays the pane out, animates
 * it in and arms a 7000 timer that calls hideNotification. A close event hides the pane, and a
 * click, yes, no or cancel event removes it; both slide it out, and after ANIM_TIME_FOR_REMOVE
 * finishLeaving drops it, clears the shared state (notificationPane, leaving, isWorking,
 * isRemovingItem) and loads the next one. stopWatchingNotification tears the current toast down at
 * once, without animation.
 */
package com.bellaza.atcapture.main.manager.notification;

import com.bellaza.atcapture.interfaces.Handler;
import com.bellaza.atcapture.main.manager.notification.dao.NotificationBank;
import com.bellaza.atcapture.main.manager.notification.dao.NotificationDao;
import com.bellaza.atcapture.main.manager.notification.event.NotificationEvent;
import com.bellaza.atcapture.main.manager.notification.event.NotificationListener;
import com.bellaza.atcapture.utilities.LayoutBuilder;
import com.bellaza.atcapture.utilities.StopWatch;
import com.bellaza.atcapture.views.ATTransparentPanel;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.JComponent;

import lombok.Getter;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.jdesktop.animation.timing.interpolation.PropertySetter;
import org.json.JSONException;

class NotificationDrawer extends ATTransparentPanel {

    /**
     * Holds the last instance built by startNotificationDrawer; each call replaces it, and
     * removeNotificationDrawer hides and clears it.
     */
    private static NotificationDrawer notificationDrawerObj;

    @Getter
    private final NotificationManager notificationManager;
    @Getter
    private final ATTransparentPanel viewPane;
    @Getter
    private final ATTransparentPanel flowLayoutPanel;
    @Getter
    private int taskbarHeight = 0;
    @Getter
    private Animator animator;
    /**
     * True from the moment a pane is shown until finishLeaving or stopWatchingNotification clears
     * it; while it is set, loadNotifications and showNotification do nothing, so a second toast
     * cannot start during a slide-out.
     */
    @Getter
    private boolean isWorking = false;
    /**
     * Set while the current pane is leaving through removeNotification, so
     * stopWatchingNotification knows it must also delete that pane's data through the manager.
     */
    @Getter
    private boolean isRemovingItem = false;

    @Getter
    private StopWatch stopWatch, reloadWatcher;
    /**
     * notificationPane is the toast now on screen; leaving points at the same pane once it has
     * started sliding out, which hideNotification uses to ignore repeat calls.
     */
    @Getter
    private NotificationPane notificationPane, leaving;

    private NotificationDrawer(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
        taskbarHeight = Toolkit.getDefaultToolkit().getScreenInsets(notificationManager.getGraphicsConfiguration()).bottom;

        setLayout(new BorderLayout());

        viewPane = new ATTransparentPanel();
        viewPane.setLayout(new BorderLayout());
        // The bottom inset equals the bottom screen inset read in the constructor, and the panel
        // sits at SOUTH of viewPane, so toasts anchor to the bottom edge just above the taskbar.
        flowLayoutPanel = new ATTransparentPanel(new Insets(0, 0, taskbarHeight, 0));
        flowLayoutPanel.setLayout(new GridBagLayout());
        viewPane.add(flowLayoutPanel, BorderLayout.SOUTH);

        add(viewPane, BorderLayout.CENTER);
    }

    static public NotificationDrawer startNotificationDrawer(NotificationManager notificationManager) {
        notificationDrawerObj = new NotificationDrawer(notificationManager);

        return notificationDrawerObj;
    }

    synchronized public void removeNotificationDrawer() {
        if (notificationDrawerObj != null) {
            notificationDrawerObj.setVisible(false);
            notificationDrawerObj = null;
        }
    }

    private synchronized void showNotification() {
        // Needs notificationPane already set by loadNotifications; isWorking turns the call into a
        // no-op while another toast is on screen.
        if (isWorking || notificationPane == null)
            return;
        isWorking = true;

        LayoutBuilder.flexAppendComp(flowLayoutPanel, notificationPane, 0.0, true);
        // Starts the pane just past the right edge, keeping the y the layout gave it, so the slide
        // to x = 0 enters from off-screen.
        notificationPane.setLocation(getWidth(), notificationPane.getY());
        //slide in the notificationPane from right
        slideAnimation(notificationPane, new Point(0, notificationPane.getY()));
        flowLayoutPanel.repaint();
        NotificationManager.playTone(NotificationManager.TONE.RECIEVED);
        // Auto-hide: if the user does nothing, hideNotification runs after a delay of 7000; hide
        // and remove both stop this watch first.
        stopWatch = new StopWatch(new Handler() {
            @Override
            public void doJob() {
                hideNotification();
            }
        }, 7000, false);
        stopWatch.start();

        // Close only hides the toast and leaves its data in place, while click, yes, no and cancel
        // also delete it through the manager once it has slid out.
        notificationPane.addNotificationListener(new NotificationListener() {
            @Override
            public void onNotificationClick(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                removeNotification();
            }

            @Override
            public void onNotificationClose(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                hideNotification();
            }

            @Override
            public void onYesClick(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                removeNotification();
            }

            @Override
            public void onNoClick(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                removeNotification();
            }

            @Override
            public void onCancelClick(NotificationEvent notificationEvent, NotificationDao notificationDao) {
                removeNotification();
            }
        });
    }

    private synchronized void hideNotification() {
        // leaving == notificationPane means a slide-out is already running, so a late auto-hide
        // after a close click does nothing.
        if (!isWorking || notificationPane == null || leaving == notificationPane)
            return;

        // The pane is captured in a local so the delayed handler finishes this pane even if the
        // fields have changed by then.
        NotificationPane pane = notificationPane;
        leaving = pane;
        if (stopWatch != null)
            stopWatch.stop();
        pane.setViewed(true);
        //slide out the notificationPane to the right
        slideAnimation(pane, new Point(getWidth(), pane.getY()));
        NotificationManager.playTone(NotificationManager.TONE.HIDE);
        reloadWatcher = new StopWatch(new Handler() {
            @Override
            public void doJob() throws JSONException {
                finishLeaving(pane, false);
            }
        }, NotificationManager.ANIM_TIME_FOR_REMOVE, false);
        reloadWatcher.start();
    }

    private synchronized void removeNotification() {
        if (!isWorking || notificationPane == null)
            return;

        NotificationPane pane = notificationPane;
        // If hideNotification already started sliding this pane out, removal takes over: the
        // pending hide handler is stopped below, no second tone or slide plays, and only
        // finishLeaving(pane, true) runs after the delay.
        boolean wasLeaving = (leaving == pane);
        leaving = pane;
        if (stopWatch != null)
            stopWatch.stop();
        if (reloadWatcher != null)
            reloadWatcher.stop();
        pane.setViewed(true);
        if (!wasLeaving) {
            NotificationManager.playTone(NotificationManager.TONE.DELETE);
            slideAnimation(pane, new Point(getWidth(), pane.getY()));
        }
        isRemovingItem = true;
        reloadWatcher = new StopWatch(new Handler() {
            @Override
            public void doJob() throws JSONException {
                finishLeaving(pane, true);
            }
        }, NotificationManager.ANIM_TIME_FOR_REMOVE, false);
        reloadWatcher.start();
    }

    synchronized private void finishLeaving(NotificationPane pane, boolean removeFromDb) throws JSONException {

        // Data is removed before the current-pane check, so a removal still reaches the manager
        // even when the pane has become stale.
        if (removeFromDb)
            notificationManager.removeNotificationItem(pane.getNotificationData());
        flowLayoutPanel.remove(pane);
        flowLayoutPanel.repaint();
        //ignore a pane that is no longer the current one
        if (this.notificationPane != pane)
            return;

        this.notificationPane = null;
        this.leaving = null;
        stopWatch = null;
        isWorking = false;
        isRemovingItem = false;

        // Both branches reach loadNotifications, because isWorking was just cleared; the next
        // unviewed notification, if any, is shown.
        if (removeFromDb)
            loadNotifications();
        else
            reloadNotifications();
    }

    /**
     * Drops the current pane without animation and stops both watches so no pending handler fires;
     * the data is deleted only when a removal was already in progress.
     */
    public void stopWatchingNotification() {
        if (!isWorking)
            return;

        if (notificationPane != null) {
            if (isRemovingItem) {
                notificationManager.removeNotificationItem(notificationPane.getNotificationData());
            }

            flowLayoutPanel.remove(notificationPane);
            notificationPane.setViewed(true);
            notificationPane = null;
        }
        if (stopWatch != null) {
            stopWatch.stop();
            stopWatch = null;
        }

        if (reloadWatcher != null) {
            reloadWatcher.stop();
            reloadWatcher = null;
        }

        isWorking = false;
        leaving = null;
    }

    private void slideAnimation(final JComponent comp, Point point) {
        // There is one animator per drawer: a new slide stops any running one and leaves that
        // component wherever it was stopped.
        if (animator != null && animator.isRunning())
            animator.stop();
        // Animates the component's location property from where it is now to point over ANIM_TIME,
        // repainting the component on every timing event.
        animator = PropertySetter.createAnimator(NotificationManager.ANIM_TIME, comp, "location", comp.getLocation(), point);
        animator.addTarget(new TimingTargetAdapter() {
            @Override
            public void timingEvent(float fraction) {
                comp.repaint();
            }
        });
        animator.setStartDelay(0);
        // 1000 / 200 = 5 ms between timing events, about 200 updates per second.
        animator.setResolution(1000 / 200);
        animator.start();
    }

    private void loadNotifications() {
        if (isWorking)
            return;

        ArrayList<NotificationDao> notificationDaos = NotificationBank.getAllNotifications();
        // Takes only the first unviewed entry in bank order and stops; the rest wait until this
        // one leaves.
        for (NotificationDao dao : notificationDaos) {
            if (!dao.isViewed()) {
                notificationPane = new NotificationPane(dao);
                showNotification();
                break;
            }
        }
    }

    /**
     * While a toast is showing the call is ignored; finishLeaving loads again once the current
     * toast has left.
     */
    public void reloadNotifications() {
        if (isWorking)
            return;

        loadNotifications();
    }

}
