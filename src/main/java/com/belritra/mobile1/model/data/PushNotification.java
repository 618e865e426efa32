/*
 * Stores received push messages with their route, timestamps, and sync and read flags. The "today"
 * queries keep only messages received at or after the start of the current date. Updates set the
 * sync flag for one route's rows or the read flag for every row.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.belritra.mobile1.framework.Utility;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@Table(name = "PushNotifications")
public class PushNotification extends Model {
    @Column(name = "RoutePKey")
    public Long routePKey;

    @Column(name = "Message")
    public String message;

    @Column(name = "MessageType")
    public String messageType;

    @Column(name = "CreatedOn")
    public Date createdOn;

    @Column(name = "ReceivedOn")
    public Date receivedOn;

    @Column(name = "SyncStatus")
    public Boolean syncStatus;

    @Column(name = "ReadStatus")
    public Boolean readStatus;


    public static List<PushNotification> getAll() {
        return new Select()
                .from(PushNotification.class)
                .orderBy("ReceivedOn")
                .execute();
    }

    /**
     * The cutoff is today's date with its time part removed; getTime() compares it in
     * milliseconds, the form in which ActiveAndroid stores Date columns.
     */
    public static List<PushNotification> getAllForToday() {
        Date today = Utility.getDateWithoutTime(new Date());
        List<PushNotification> notificationItems = new Select()
                .from(PushNotification.class)
                .where("ReceivedOn >= ?", today.getTime())
                .orderBy("ReceivedOn")
                .execute();

        // Re-sorts newest first: a later receivedOn comes first, and an equal receivedOn falls
        // back to the later createdOn. Messages received at 09:00 and 10:00 come out as 10:00,
        // then 09:00.
        Collections.sort(notificationItems, new Comparator<PushNotification>() {
            @Override
            public int compare(PushNotification lhs, PushNotification rhs) {
                int sortCompare = rhs.receivedOn.compareTo(lhs.receivedOn);
                if (sortCompare == 0) {
                    sortCompare = rhs.createdOn.compareTo(lhs.createdOn);
                }
                return sortCompare;
            }
        });
        return notificationItems;
    }

    public static List<PushNotification> getAllUnreadForToday() {

        // The two where calls are joined with AND, so a row must be both from today and unread;
        // ReadStatus 0 is the stored form of false.
        return new Select()
                .from(PushNotification.class)
                .where("ReceivedOn >= ?", Utility.getDateWithoutTime(new Date()).getTime())
                .where("ReadStatus == 0")
                .execute();
    }

    public static int getAllUnreadCountForToday() {

        return new Select()
                .from(PushNotification.class)
                .where("ReceivedOn >= ?", Utility.getDateWithoutTime(new Date()).getTime())
                .where("ReadStatus == 0")
                .count();
    }

    public static void removeAll() {
        new Delete().from(PushNotification.class).execute();
    }

    public static void markSyncForRoute(Long routePKey) {
        // Sets SyncStatus to 1 only for rows with the given route key; rows for other routes keep
        // their flags.
        new Update(PushNotification.class).set("SyncStatus = 1").where("RoutePKey == ?", routePKey).execute();
    }

    public static void markAllRead() {
        // Has no where clause, so every stored notification is marked read, including those from
        // earlier days.
        new Update(PushNotification.class).set("ReadStatus = 1").execute();
    }
}
