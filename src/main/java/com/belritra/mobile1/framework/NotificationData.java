/*
 * Pairs a stop with a notification action and decides whether, when and how the driver is prompted
 * about it. The notification queue calls canProcess and shouldPostpone to pick or defer an entry,
 * uses compareTo to order entries, and calls displayPrompt to show either an ETA pre-call popup or
 * a geofence arrival dialog. The geofence dialog's positive button arrives the stop through
 * StopHandler and returns to the dashboard. Its negative button broadcasts
 * GeofenceNotificationCompleteEvent so the queue can move on. The postponed flag is the only field
 * that changes after construction.
 */
package com.belritra.mobile1.framework;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.handlers.StopHandler;
import com.belritra.mobile1.model.GeofenceNotificationViewModel;
import com.belritra.mobile1.model.IStop;

public class NotificationData implements Comparable<NotificationData> {
    private IStop stop;
    private NotificationAction action;
    private Boolean isPostponed;

    public NotificationData(IStop stop, NotificationAction action) {
        this.stop = stop;
        this.action = action;
        isPostponed = false;
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries match when their stops have the same CSV key string and their actions are
        // the same; the postponed flag is ignored. The queue relies on this to drop duplicates and
        // to remove a given entry.
        NotificationData second = (NotificationData)obj;
        return this.stop.getCSVPKeys().equals(second.stop.getCSVPKeys())
                && this.action == second.action;
    }

    @Override
    public String toString() {
        return String.format("StopPKey: %s, NotificationAction: %s", this.stop.getCSVPKeys(), this.action.toString());
    }

    /**
     * A stop that cannot be arrived blocks every action. An ETA pre-call also needs the stop to
     * allow an en-route pre-call. A geofence entry is blocked while the driver is arrived at any
     * stop of the same route. Any other action passes.
     */
    public boolean canProcess() {
        if (!stop.canArrive()) {
            return false;
        }
        switch (action) {
            case EtaPrecall:
                return stop.canInitiateEnRoutePreCall();
            case GeofenceEntered:
                return !isAnyStopArrivedInSameRoute(stop);
        }
        return true;
    }

    /**
     * True only for a geofence entry on an arrivable stop that is held back because another stop
     * of its route is arrived, so the queue keeps it for later instead of dropping it.
     */
    public boolean shouldPostpone() {
        return action.equals(NotificationAction.GeofenceEntered)
                && stop.canArrive()
                && isAnyStopArrivedInSameRoute(stop);
    }

    /**
     * Actions other than these two display nothing.
     */
    public void displayPrompt() {
        switch(action) {
            case EtaPrecall:
                new EtaPreCallNotification(stop).displayNotificationPopup();
                break;
            case GeofenceEntered:
                showGeofenceAlert(new GeofenceNotificationViewModel(stop));
                break;
        }
    }

    private void showGeofenceAlert(GeofenceNotificationViewModel notificationViewModel) {
        final Activity currentActivity = ETrackApp.getCurrentActivity();
        // The dialog must be built on the activity's UI thread, so it is posted there; the log
        // line after this call runs at once on the calling thread, possibly before the dialog
        // appears.
        currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                new EtrackAlertDialogBuilder(currentActivity)
                        .setTitle(notificationViewModel.title())
                        .setMessage(notificationViewModel.message())
                        .setPositiveButton(notificationViewModel.loadInOutScanEnabled ? R.string.getfence_alert_scan_now : R.string.getfence_alert_arrive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int b) {
                                handleGeofenceArrive(notificationViewModel, currentActivity);
                            }
                        })
                        .setNegativeButton(notificationViewModel.loadInOutScanEnabled ? R.string.getfence_alert_scan_later : R.string.geofence_alert_not_now, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int b) {
                                // Declining tells the queue that this prompt is finished so it can
                                // show its next entry.
                                LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(new Intent("GeofenceNotificationCompleteEvent"));
                            }
                        })
                        .setCancelable(false)
                        .create().show();
                Analytic.setData("BackgroundAction", "GeofencePopupDisplayed", "GeofenceIntentService", null);
            }
        });
        Utility.logInfo("ETrack_Geofence", "Showing geofence alert for " + notificationViewModel.logPrintableIdentity());
    }

    private void handleGeofenceArrive(GeofenceNotificationViewModel notificationViewModel, final Activity currentActivity) {
        // The stop is fetched again from the route store by the geofence request id, so the arrive
        // acts on the store's stop object.
        final IStop stop = RouteStore.getInstance().getStopByGeofenceRequestId(notificationViewModel.requestId());
        Analytic.setData("BackgroundAction", "ArrivedThroughGeofence", "GeofenceIntentService", null);
        StopHandler stopHandler = new StopHandler(currentActivity, stop);
        stopHandler.setStopEventHandler(new StopHandler.StopEventListener() {
            @Override
            public void afterArrive() {
                // After a successful arrive the driver sees a short toast and is taken to the
                // dashboard with the activities above it cleared.
                Toast.makeText(
                        ETrackApp.getApp(),
                        String.format("Arrived at %s stop: %s", stop.getStopTypeDescription(), stop.getCSVShipmentNumbers()),
                        Toast.LENGTH_SHORT).show();
                Analytic.setData("Activity", "Arrive", "NotificationCenterActivity", null);
                Utility.goToDashBoardActivityClearTop(currentActivity, stop);
            }

            @Override
            public void afterUnArrive() {

            }
        });
        stopHandler.arrive(true);
    }

    /**
     * Answers from the app cache whether the driver is arrived at any stop on this stop's route.
     */
    private static boolean isAnyStopArrivedInSameRoute(IStop stop) {
        return AppCache.getInstance().isDriverArrivedOnAnyStopOfTheRoute(stop.getRoutePKey());
    }
    
    @Override
    public int compareTo(@NonNull NotificationData another) {
        // Boolean ordering puts false before true, so every non-postponed entry sorts ahead of
        // every postponed one. Within the same postponed state, a lower action priority value
        // comes first.
        int postponedCompare = this.isPostponed.compareTo(another.isPostponed);
        int priorityComp = postponedCompare;
        if (postponedCompare == 0) {
            priorityComp = this.action.getPriority().compareTo(another.action.getPriority());
        }
        return priorityComp;
    }

    public void postpone() {
        this.isPostponed = true;
    }
}
