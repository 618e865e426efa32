/*
 * Handles ETA pre-call alarms delivered as intents, on the IntentService worker thread. Each
 * intent is resolved to a stop through RouteStore; unknown stops and stops already arrived are
 * dropped. Otherwise an EtaPrecall entry is added to the persistent notification queue. Only when
 * the app is in the background is a system notification also posted, which opens
 * NotificationActivity with the stop's details. The notification tag is the stop's pre-call
 * notification ID, so a repeated alarm for the same stop replaces the earlier notification.
 */
package com.belritra.mobile1.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.BaseActivity;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.activities.NotificationActivity;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.NotificationAction;
import com.belritra.mobile1.framework.NotificationData;
import com.belritra.mobile1.framework.PersistentNotificationQueue;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Address;

public class NotificationReceiver extends IntentService
{
    public NotificationReceiver()
    {
        // The name is given to the IntentService worker thread.
        super("EtaNotificationReceiver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        handleForStop(intent);
    }

    private void handleForStop(Intent intent)
    {
        IStop stop = RouteStore.getInstance().getStopBy(intent);
        if (stop == null) { return; }

        // The stop may cover several keys; getCSVPKeys logs them all.
        Utility.logInfo("ETrack_EtaNotification", "Notification alarm received for stop(s): " + stop.getCSVPKeys());

        // This check follows the log, so alarms for arrived stops are still recorded before being
        // dropped.
        if (stop.hasArrived()) { return; }

        // In the foreground, only this queue entry is added and no system notification is posted.
        PersistentNotificationQueue.getInstance().addNotification(new NotificationData(stop, NotificationAction.EtaPrecall));
        if (ETrackApp.getApp().isAppInBackground())
        {
            setNotificationFor(stop);
        }
    }

    private void setNotificationFor(IStop stop)
    {
        final Context context = ETrackApp.getApp();
        Notification.Builder builder = new Notification.Builder(context);

        Address address = stop.getAddress();

        // The activity receives the stop's details plus "notification-type" set to "eta".
        Intent notificationActivityIntent = new Intent(context, NotificationActivity.class);
        notificationActivityIntent = BaseActivity.addStopInformationToIntent(notificationActivityIntent, stop);
        notificationActivityIntent.putExtra("notification-type", "eta");
        // The request code is derived from the stop, and FLAG_ONE_SHOT lets the intent be used only
        // once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, String.valueOf(stop.getPrecallNotificationID()).hashCode(), notificationActivityIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // content(\n[address2,]address3)
        String contentText = address != null
                ? String.format("En Route Notification\nETA for '%s' stop at %s, %s %s is %d minutes away.",
                stop.getStopType(), address.line1, (Utility.isNullOrEmpty(address.line2) ? "" : (address.line2 + ",")),
                address.getCityStateZip(), stop.getTimeRequiredToEta())
                : String.format("En Route Notification\nETA for '%s' stop at %s is %d minutes away.",
                stop.getStopType(), "<<error>>", stop.getTimeRequiredToEta());

        // Title and ticker use the same resource string. The default notification sound plays, and
        // tapping fires the one-shot PendingIntent built above.
        final Notification notification = builder
                .setContentTitle(context.getString(R.string.en_route_notification_title))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.activity_logo)
                .setContentIntent(pendingIntent)
                .setTicker(context.getString(R.string.en_route_notification_title))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .getNotification();

        final NotificationManager notificationManager = getNotificationManager(context);
        // Tag plus ETA_NOTIFICATION_ID makes one slot per stop; cancelling first replaces an
        // earlier ETA notification instead of adding another.
        String tag = String.valueOf(stop.getPrecallNotificationID());
        notificationManager.cancel(tag, Constants.ETA_NOTIFICATION_ID);
        notificationManager.notify(tag, Constants.ETA_NOTIFICATION_ID, notification);
    }

    /**
     * The result of getSystemService is cast to NotificationManager.
     */
    private NotificationManager getNotificationManager(Context context)
    {
        return (NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }
}
