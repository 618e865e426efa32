/*
 * Receives Firebase data messages and routes them by their "type" field. Chat messages become a
 * chat notification for the matching route, and command messages become a command notification.
 * DataChange and Broadcast messages are saved as PushNotification records, then shown as a system
 * notification when the app is in the background, or signalled in-app with vibration, sound and a
 * local broadcast when it is in the foreground. Messages with an empty data map are ignored, and
 * messages arriving while no contractor signature is stored are logged and dropped. Every handler
 * catches and logs its own exceptions, so a bad payload does not escape onMessageReceived.
 */
package com.belritra.mobile1.framework.fcm;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.NotificationCenter;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.PushNotification;
import com.belritra.mobile1.model.data.Route;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ETFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Notification-only messages, which carry no data map, skip all processing.
        if (remoteMessage.getData().size() > 0) {
            // Without a stored contractor signature the message is neither saved nor shown; only
            // the error log keeps it.
            if (!Utility.Storage.hasContractorSignature()) {
                Utility.logError(
                        "ETrack_PushNotification",
                        String.format("Got message %s while no service provider is login", remoteMessage.getData().toString())
                );

                return;
            }

            try {
                Map<String, String> data = remoteMessage.getData();
                // Built from the string map so the opt getters supply defaults: a missing "alert"
                // or "type" becomes "", and a missing or non-numeric "route" becomes 0. A numeric
                // string such as "42" is coerced to 42.
                JSONObject pushNotificationObject = new JSONObject(data);

                String alert = pushNotificationObject.optString("alert");
                long routePKey = pushNotificationObject.optLong("route");
                String type = pushNotificationObject.optString("type");
                // Type matching is exact and case-sensitive. Any other value, including the empty
                // default, falls through every branch and does nothing.
                if (type.equals("Chat")) {
                    handleChatMessage(alert, routePKey);
                } else if (type.equals("Command")) {
                    handleCommandMessage(alert);
                } else {
                    // DataChange and Broadcast share one handler. The type string is passed
                    // through so the saved record keeps which one it was.
                    if (type.equals("DataChange")) {
                        handleDataChangeMessage(pushNotificationObject, alert, routePKey, type);
                    }

                    if (type.equals("Broadcast")) {
                        handleDataChangeMessage(pushNotificationObject, alert, routePKey, type);
                    }
                }


            } catch (Exception ex) {
                Utility.logException("ETrack_PushNotification", ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Show notification for a command message.
     */
    private void handleCommandMessage(String alert) {
        try {
            // alert is never null here, since optString returns "" when the key is missing. Alerts
            // without the substring "CMD" are dropped silently.
            if (alert.contains("CMD")) {
                NotificationCenter.getInstance().showPushNotificationForCommand(alert);
            }
        } catch (Exception ex) {
            Utility.logException("ETrack_PushNotification", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Show notification for the chat message.
     */
    private void handleChatMessage(String alert, long routePKey) {
        try {
            // Note: find route associated with received notification
            Route route = Route.getByPKey(routePKey);
            // If no route has this key, which includes the 0 default for a missing "route", no
            // chat notification is shown.
            if (route != null) {
                // Note: Show chat notification message
                NotificationCenter.getInstance().showChatPushNotification(alert, route.routeId);
            }
        }
        catch (Exception ex) {
            Utility.logException("ETrack_PushNotification", ex);
            ex.printStackTrace();
        }

    }

    /**
     * Show/Play notification for the Data change/Broadcast messages.
     */
    private void handleDataChangeMessage(JSONObject pushNotificationObject, String alert, long routePKey, String type) {
        try {
            // The record is filled in and saved before any UI work, so it stays persisted even if
            // showing it fails. It starts unread and unsynced.
            PushNotification notification = new PushNotification();
            notification.message = alert;
            notification.routePKey = routePKey;
            notification.receivedOn = new Date();
            notification.readStatus = false;
            notification.syncStatus = false;
            notification.messageType = type;
            // The "time" field is parsed as UTC in the form year-month-day hour:minute:second. A
            // new formatter is created on every call.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date createdOn= null;
            // A missing "time" key (JSONException) or an unparsable value (ParseException) is only
            // printed. createdOn then stays null and the record's createdOn is left unassigned.
            try {
                createdOn = sdf.parse(pushNotificationObject.getString("time"));
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(createdOn!=null){
                notification.createdOn=createdOn;
            }
            notification.save();

            // Background: a system notification built from the saved record. Foreground:
            // vibration, sound and a local broadcast instead.
            if (ETrackApp.getApp().isAppInBackground()) {
                // Note: Show push notification UI
                NotificationCenter.getInstance().showPushNotification(notification);
            }
            else {
                try
                {
                    // Vibration and sound sit in their own try block so that a failure there, such
                    // as a null service, still lets the broadcast below go out.
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrate for 1000 milliseconds
                    v.vibrate(1000);
                    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), notificationSound);
                    ringtone.play();   }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                // Only receivers registered with LocalBroadcastManager in this process for the
                // "PushNotificationReceived" action get this. They find the alert text in the
                // "message" extra.
                Intent pushResultIntent = new Intent("PushNotificationReceived");
                // Data you need to pass to activity
                pushResultIntent.putExtra("message", notification.message);
                LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(pushResultIntent);
            }
        }
        catch (Exception ex) {
            Utility.logException("ETrack_PushNotification", ex);
            ex.printStackTrace();
        }
    }
}
