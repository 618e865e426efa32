/*
 * Builds, for one stop, a dialog that cannot be cancelled, on the UI thread of the activity in
 * front, with three choices. Notify customer queues the pre-call through StopService, removes the
 * stop's notification through NotificationCenter, sends an analytics event and broadcasts
 * EtaNotificationCompleteEvent. Later asks NotificationCenter to remind, sends its own event and
 * broadcasts the same completion event. Update ETA only sends an event and opens UpdateEtaActivity
 * for the stop with a from-popup flag, with no completion broadcast.
 */
package com.belritra.mobile1.framework;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.BaseActivity;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.activities.UpdateEtaActivity;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Address;
import com.belritra.mobile1.services.StopService;

/**
 * In-app prompt for a stop whose ETA calling window is open: the driver has the customer notified
 * (an en-route pre-call), updates the ETA first, or is reminded five minutes later. Shown over the
 * current activity, like the geofence alert of NotificationData.
 */
public class EtaPreCallNotification {

    /**
     * The stop whose details fill the message and that every button acts on.
     */
    private final IStop stop;

    public EtaPreCallNotification(IStop stop) {
        this.stop = stop;
    }

    public void displayNotificationPopup() {
        // The dialog is bound to whichever activity is current when this runs, and runOnUiThread
        // builds it on that activity's UI thread whatever thread calls this method.
        final Activity currentActivity = ETrackApp.getCurrentActivity();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setCancelable(false) keeps back presses and outside taps from closing the
                // dialog, so it closes only through one of the three buttons.
                new EtrackAlertDialogBuilder(currentActivity)
                        .setTitle(R.string.en_route_notification_title)
                        .setMessage(getMessage(currentActivity))
                        .setPositiveButton(R.string.eta_precall_notify_customer, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                initiatePreCall();
                            }
                        })
                        .setNeutralButton(R.string.eta_precall_update_eta, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showUpdateEtaScreen(currentActivity);
                            }
                        })
                        .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                remindLater();
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            }
        });
        // This log line runs once the dialog is posted to the UI thread, which can be before the
        // dialog appears.
        Utility.logInfo("ETrack_EtaNotification", "Showing ETA pre-call popup for stop(s): " + stop.getCSVPKeys());
    }

    private String getMessage(Activity activity) {
        // The message shows the stop type, the formatted address or, for a stop without one, its
        // shipment numbers, and the time required to reach the ETA.
        Address address = stop.getAddress();
        return activity.getString(R.string.eta_precall_popup_message,
                stop.getStopTypeDescription(),
                address != null ? address.getFormattedAddress() : stop.getCSVShipmentNumbers(),
                stop.getTimeRequiredToEta());
    }

    /**
     * Queues the pre-call (sent by the upload queue) and clears the stop's alarm and system
     * notification.
     */
    private void initiatePreCall() {
        // The pre-call is queued before the notification is removed and the broadcast comes last,
        // so receivers act on the state after the choice.
        new StopService().enqueueEtaPreCall(stop);
        NotificationCenter.getInstance().removeNotificationFor(stop);
        Analytic.setData(Constants.AnalyticsCategories.Activity, Constants.AnalyticsEvents.InitiatePrecall,
                Constants.Activities.Notification, null);
        broadcastNotificationComplete();
    }

    /**
     * UpdateEtaActivity registers the notification again when it is cancelled.
     */
    private void showUpdateEtaScreen(Activity activity) {
        Analytic.setData(Constants.AnalyticsCategories.Activity, Constants.AnalyticsEvents.UpdateEta,
                Constants.Activities.Notification, null);
        // The stop's details go into the intent, and the extra flag tells UpdateEtaActivity it was
        // opened from this popup.
        activity.startActivity(BaseActivity.addStopInformationToIntent(new Intent(activity, UpdateEtaActivity.class), stop)
                .putExtra(Constants.IntentExtras.UPDATE_ETA_FROM_POPUP_NOTIFICATION, true));
    }

    private void remindLater() {
        // Hands the stop back to NotificationCenter for a later reminder instead of removing it.
        NotificationCenter.getInstance().remindFor(stop);
        Analytic.setData(Constants.AnalyticsCategories.Activity, Constants.AnalyticsEvents.RemindNotification,
                Constants.Activities.Notification, null);
        broadcastNotificationComplete();
    }

    private void broadcastNotificationComplete() {
        // The broadcast goes through LocalBroadcastManager on the application context, so only
        // receivers inside the app get it; it is sent after Notify customer and Later but not
        // after Update ETA.
        LocalBroadcastManager.getInstance(ETrackApp.getApp())
                .sendBroadcast(new Intent(Constants.Events.EtaNotificationCompleteEvent));
    }
}
