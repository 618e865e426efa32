/*
 * Keeps one shared priority queue of notifications and shows at most one of them at a time as the
 * active notification. addNotification drops duplicates and tries to show an entry.
 * showNotification polls the best entry that can be processed and skips or postpones the others.
 * The active entry is cleared when a completion broadcast arrives or run(false) is called, and the
 * next one is then shown. Display happens only while one of a fixed set of activities is current
 * and not finishing. Queue changes happen under syncroot, and prompts are displayed after the lock
 * is released.
 */
package com.belritra.mobile1.framework;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.belritra.mobile1.activities.ETrackApp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Queue for notifications. Can be a popup notification or an alert
 */
public class PersistentNotificationQueue {
    /**
     * Lock for every change to the queue and for claiming the active notification.
     */
    private final Object syncroot;
    private PriorityQueue<NotificationData> notifications;
    private static PersistentNotificationQueue instance;
    private NotificationData activeNotification;

    private PersistentNotificationQueue() {
        this.syncroot = new Object();

        // Ordering delegates to NotificationData.compareTo: non-postponed entries come first, then
        // lower action priority. The 10 is only the initial capacity.
        this.notifications = new PriorityQueue<>(10, new Comparator<NotificationData>() {
            @Override
            public int compare(NotificationData data1, NotificationData data2) {
                return data1.compareTo(data2);
            }
        });
    }

    /**
     * Needs the application context to exist. Until it is called, completion broadcasts are not
     * received, and the active notification stays set until run(false).
     */
    public void initialize() {
        this.subscribeToBroadcastEvents();
    }
    public static PersistentNotificationQueue getInstance() {
        if (instance == null) {
            instance = new PersistentNotificationQueue();
        }
        return instance;
    }

    private void subscribeToBroadcastEvents() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EtaNotificationComplete");
        intentFilter.addAction("GeofenceNotificationCompleteEvent");
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.broadcastReceiver, intentFilter);
    }

    /**
     * Both completion events end the current prompt and trigger showing the next queued entry.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("EtaNotificationComplete") || action.equals("GeofenceNotificationCompleteEvent")) {
                Utility.logInfo("ETrack_NotificationPrompt", action);
                finishActiveNotification();
            }
        }
    };

    private Context getContext() {
        return ETrackApp.getApp();
    }

    /**
     * A notification equal to the active one or to any queued one (same stop keys and action) is
     * ignored, so repeated triggers do not stack. Passing true to showNotification means nothing
     * is shown while the app is in the background.
     */
    public void addNotification(NotificationData notification) {
        synchronized (this.syncroot) {
            if (this.activeNotification != null
                    && this.activeNotification.equals(notification)) {
                return;
            }
            for (NotificationData itemInQueue : this.notifications) {
                if (notification.equals(itemInQueue)) {
                    return;
                }
            }

            this.notifications.add(notification);
            Utility.logInfo("ETrack_NotificationPrompt", String.format("Notification added - %s", notification.toString()));
        }
        printQueue();
        this.showNotification(true);
    }

    public void removeNotification(NotificationData notification) {
        synchronized (this.syncroot) {
            this.notifications.remove(notification);
        }
    }

    /**
     * run(true) only tries to show an entry. run(false) first drops the active notification,
     * treating a resumed activity as the end of any prompt, then tries to show the next one.
     */
    public void run(boolean entering) {
        if (!entering) {
            Utility.logInfo("ETrack_NotificationPrompt", String.format("Activity resumed. Clearing activeNotification - %s", this.activeNotification == null ? "NULL" : this.activeNotification.toString()));
            this.activeNotification = null;
        }
        this.showNotification(false);
    }

    private void finishActiveNotification() {
        Utility.logInfo("ETrack_NotificationPrompt", String.format("Clearing activeNotification - %s", this.activeNotification == null ? "NULL" : this.activeNotification.toString()));
        this.activeNotification = null;
        this.showNotification(false);
    }

    /**
     * Shows the given entry directly, skipping priority order and canProcess, but only if nothing
     * is active and a permitted activity is current. The active check is repeated inside the lock
     * because another thread may claim it between the first check and taking the lock.
     */
    public void setCurrentNotification(NotificationData currentNotification) {
        if (this.activeNotification == null && this.shouldDisplayNotification(false)) {
            synchronized (this.syncroot) {
                if (this.activeNotification != null) {
                    return;
                }
                this.notifications.remove(currentNotification);
                this.activeNotification = currentNotification;
            }
            currentNotification.displayPrompt();
        }
    }

    private void showNotification(boolean shouldCheckBackgroundState) {
        if(this.activeNotification == null && this.shouldDisplayNotification(shouldCheckBackgroundState)) {
            List<NotificationData> postponedList = new ArrayList<>();
            NotificationData shownNotification;
            synchronized (this.syncroot) {
                if (this.activeNotification != null) {
                    return;
                }
                // An entry that cannot be processed is dropped unless shouldPostpone holds; then
                // it is flagged and set aside. Example: with geofence A (route already arrived)
                // ahead of processable ETA B, A is postponed, B becomes active, and A is re-added
                // behind the non-postponed entries.
                this.activeNotification = this.notifications.poll();
                while (this.activeNotification != null) {
                    if(this.activeNotification.canProcess()) {
                        break;
                    }
                    if (this.activeNotification.shouldPostpone()) {
                        this.activeNotification.postpone();
                        postponedList.add(this.activeNotification);
                    }
                    this.activeNotification = this.notifications.poll();
                }
                shownNotification = this.activeNotification;
            }
            if (shownNotification != null) {
                shownNotification.displayPrompt();
                Utility.logInfo("ETrack_NotificationPrompt", String.format("activeNotification displayed: %s", shownNotification.toString()));
            }
            // Postponed entries are re-added only after the loop; adding them inside it would let
            // poll return them again and the loop would never end.
            if(!postponedList.isEmpty()) {
                synchronized (this.syncroot) {
                    this.notifications.addAll(postponedList);
                    Utility.logInfo("ETrack_NotificationPrompt", String.format("Postponed Notifications added. Count - %d", postponedList.size()));
                }
            }
        }
    }

    /**
     * The background check applies only when the argument is true. Otherwise only the current
     * activity matters, compared by simple class name against a fixed list.
     */
    private boolean shouldDisplayNotification(boolean fromBackgroundIntent) {
        if(fromBackgroundIntent && ETrackApp.getApp().isAppInBackground()) {
            return false;
        }

        Activity currentRunningActivity = ETrackApp.getCurrentActivity();
        if (currentRunningActivity == null || currentRunningActivity.isFinishing()) {
            return false;
        }

        String currentActivityName = currentRunningActivity.getClass().getSimpleName();
        return currentActivityName.equals("RoutesActivity") ||
                currentActivityName.equals("StopsActivity") ||
                currentActivityName.equals("StopDetailsActivity")
                || currentActivityName.equals("CombineStopsActivity")
                || currentActivityName.equals("CombinedStopDetailsActivity")
                || currentActivityName.equals("ShipmentItemsActivity")
                || currentActivityName.equals("SystemInformationActivity")
                || currentActivityName.equals("ImageViewerActivity");
    }

    /**
     * Removes and returns the head without making it active or displaying it; returns null when
     * the queue is empty.
     */
    public NotificationData getNotification() {
        NotificationData notification = null;
        synchronized (this.syncroot) {
            notification = this.notifications.poll();
        }

        return notification;
    }

    /**
     * A PriorityQueue iterator does not follow priority order, so this log shows the queue's
     * contents but not their display order.
     */
    private void printQueue() {
        synchronized (this.syncroot) {
            Utility.logInfo("ETrack_NotificationPrompt", String.format("Total Notifications in Queue - %d", this.notifications.size()));
            for (NotificationData notification : this.notifications) {
                Utility.logInfo("ETrack_NotificationPrompt", String.format(" - Notification %s", notification.toString()));
            }
        }
    }
}
