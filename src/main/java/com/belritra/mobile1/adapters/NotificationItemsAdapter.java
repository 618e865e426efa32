/*
 * Shows push notifications in a ListView, each row with the message, the time received and a
 * status label. Binding a row also refreshes the notification's sync flag from its route's last
 * sync time and saves it, so getView writes to storage for each unsynced notification it shows.
 * The status label is then chosen from the message type, the route key and that flag. Unread
 * messages are drawn in bold.
 */
package com.belritra.mobile1.adapters;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.PushNotification;
import com.belritra.mobile1.model.data.Route;

import java.util.List;

public class NotificationItemsAdapter extends BaseAdapter {

    private List<PushNotification> notificationItems = null;

    public NotificationItemsAdapter(List<PushNotification> notificationItems) {
        this.notificationItems = notificationItems;
    }

    @Override
    public int getCount() {
        return notificationItems.size();
    }

    @Override
    public Object getItem(int position) {
        return notificationItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notification_item, parent, false);
        }

        PushNotification notificationItem = notificationItems.get(position);
        view.setId(position);
        presentNotificationStatus(view, notificationItem);
        presentNotificationMessage(view, notificationItem);

        ((TextView) view.findViewById(R.id.notification_received_date)).setText(Utility.formatSameDayTime(notificationItem.receivedOn));

        return view;
    }

    private void presentNotificationStatus(View view, PushNotification notificationItem) {
        updateSyncStatus(notificationItem);
        TextView notificationStatus = (TextView) view.findViewById(R.id.notification_status);
        // The first time a recycled TextView is seen, its layout text colors are stored on it
        // under the status view id, so later binds can restore them after a green or red color was
        // set.
        if (notificationStatus.getTag(R.id.notification_status) == null) {
            notificationStatus.setTag(R.id.notification_status, notificationStatus.getTextColors());
        }
        ColorStateList defaultColors = (ColorStateList) notificationStatus.getTag(R.id.notification_status);

        // The two sync cases set a green or red color. The layout's original color is kept on the
        // view and restored in the other cases.
        switch (getItemStatusMessage(notificationItem)) {
            case NONE:
                notificationStatus.setText("");
                notificationStatus.setTextColor(defaultColors);
                return;
            case BROADCAST:
                notificationStatus.setText("Message");
                notificationStatus.setTextColor(defaultColors);
                return;
            case SYNCED:
                notificationStatus.setText("Synced");
                notificationStatus.setTextColor(Utility.getResourceColor(android.R.color.holo_green_dark));
                return;
            case NOT_SYNCED:
                notificationStatus.setText("Not Synced");
                notificationStatus.setTextColor(Utility.getResourceColor(android.R.color.holo_red_dark));
                return;
        }
    }

    private void updateSyncStatus(PushNotification notificationItem) {
        // Runs only while the flag is false, so a synced notification stays synced. It becomes
        // true when the route exists and its last sync is not before the notification's creation
        // time; a route synced at 10:05 marks a notification created at 10:00 as synced.
        if(notificationItem.syncStatus == false){
            Route route = Route.getByPKey(notificationItem.routePKey);
            notificationItem.syncStatus = route != null && !Utility.isDateBefore(route.lastSync, notificationItem.createdOn);
            notificationItem.save();
        }
    }

    private void presentNotificationMessage(View view, PushNotification notificationItem) {
        TextView notificationMessage = (TextView) view.findViewById(R.id.notification_message);
        notificationMessage.setText(notificationItem.message);
        notificationMessage.setTypeface(null, notificationItem.readStatus ? Typeface.NORMAL : Typeface.BOLD);
    }

    private SyncStatus getItemStatusMessage(PushNotification notificationItem) {
        // Broadcast messages are checked first, so they show "Message" whatever their route.
        // Others with a non-zero route key show Synced or Not Synced, and those with a null or
        // zero key show nothing.
        return notificationItem.messageType.equals("Broadcast") ? SyncStatus.BROADCAST :
                        notificationItem.routePKey != null && notificationItem.routePKey != 0 ?
                                (notificationItem.syncStatus ? SyncStatus.SYNCED : SyncStatus.NOT_SYNCED) :
                                SyncStatus.NONE;
    }

    /**
     * Replaces the list and redraws the rows at once.
     */
    public void updateData(List<PushNotification> notificationItems) {
        this.notificationItems = notificationItems;
        notifyDataSetChanged();
    }

    private enum SyncStatus {
        NONE,
        SYNCED,
        NOT_SYNCED,
        BROADCAST
    }
}
