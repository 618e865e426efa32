/*
 * Builds the ordered list of tiles shown on the dashboard. Each tile has an icon, a title, an
 * optional subtitle and a click listener. Every listener sends an app-local "dashboard-intent"
 * broadcast whose "intent-action" extra names the screen or action, so the receiver of that
 * broadcast decides what happens. Download state and counts are read once while the list is built.
 * Some tiles appear only when the matching Settings flag is on.
 */
package com.belritra.mobile1.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.model.data.PushNotification;
import com.belritra.mobile1.model.data.chat.Message;
import com.belritra.mobile1.model.data.transactions.CompletedShipmentTransaction;
import com.belritra.mobile1.syncadapter.DownloadManager;

import java.util.ArrayList;
import java.util.List;

public class DashboardItem {

    public int imageResource;
    public String itemTitle;
    public String itemSubTitle;
    /**
     * Runs when the tile is tapped. It is null on dummy items.
     */
    public View.OnClickListener onClickListener;
    /**
     * True only for the Chat and My Notifications tiles, whose subtitle is an unread count.
     */
    public boolean isNotification;
    /**
     * Captured from download state when the list is built and not updated afterwards.
     */
    public boolean showProgressBar;
    /**
     * Marks a placeholder that has no icon, title or listener.
     */
    public boolean isDummyItem;

    /**
     * The subtitle stays null and isNotification stays false with this constructor.
     */
    public DashboardItem(boolean showProgressBar, int imageResource, String itemTitle, View.OnClickListener onClickListener) {
        this.imageResource = imageResource;
        this.itemTitle = itemTitle;
        this.onClickListener = onClickListener;
        this.showProgressBar = showProgressBar;
    }

    public DashboardItem(boolean showProgressBar, int imageResource, String itemTitle, String subtitle, boolean isNotification, View.OnClickListener onClickListener) {
        this(showProgressBar, imageResource, itemTitle, onClickListener);
        this.itemSubTitle = subtitle;
        this.isNotification = isNotification;
    }

    public DashboardItem(boolean isDummyItem) {
        this.isDummyItem = isDummyItem;
    }

    public static List<DashboardItem> getDashboardItems() {
        List<DashboardItem> items = new ArrayList<>();

        // Contractor-data download drives the spinner on My Metrics and My Profile. Any download
        // drives it on Completed Shipments.
        boolean isUserProfileDownloading = DownloadManager.getInstance().isDownloadingContractorData();
        boolean isRoutesDownloading = DownloadManager.getInstance().getDownloadStatus().isDownloadingAnything();
        // Counted for the driver id in Settings. The count is shown even when zero, as "0".
        int countOfShipmentsCompletedToday = CompletedShipmentTransaction.getTotalCount(Settings.getInstance().getDriverId());
        String itemSubTitle = String.valueOf(countOfShipmentsCompletedToday);

        items.add(new DashboardItem(isRoutesDownloading, R.drawable.ic_completed_shipments, "Completed Shipments", itemSubTitle, false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LocalBroadcastManager keeps the broadcast inside the app process. Every tile
                // repeats this pattern with its own action string.
                Intent intent = new Intent("dashboard-intent");
                intent.putExtra("intent-action", "completed-shipments-screen");
                LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
            }
        }));

        items.add(new DashboardItem(false, R.drawable.ic_items, "Unclosed Shipments", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("dashboard-intent");
                intent.putExtra("intent-action", "unclosed-shipments-screen");
                LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
            }
        }));

        Settings settings = Settings.getInstance();

        // My Metrics and My Profile are added together or not at all.
        if (settings.showContractorProfile()) {

            items.add(new DashboardItem(isUserProfileDownloading, R.drawable.ic_metrics, "My Metrics", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("dashboard-intent");
                    intent.putExtra("intent-action", "metrics-screen");
                    LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
                }
            }));

            items.add(new DashboardItem(isUserProfileDownloading, R.drawable.ic_user_profile, "My Profile", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("dashboard-intent");
                    intent.putExtra("intent-action", "profile-screen");
                    LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
                }
            }));
        }

        if (settings.canChat()) {
            int unreadCount = Message.getUnreadCount();
            // Zero unread gives an empty subtitle rather than "0", unlike the shipments count.
            itemSubTitle = unreadCount > 0 ? String.valueOf(unreadCount) : "";
            items.add(new DashboardItem(false, R.drawable.ic_chat, "Chat", itemSubTitle, true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("dashboard-intent");
                    intent.putExtra("intent-action", "chat-screen");
                    LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
                }
            }));
        }

        if (settings.showNotifications()) {
            // Only today's unread notifications are counted.
            int unreadCount = PushNotification.getAllUnreadCountForToday();
            itemSubTitle = unreadCount > 0 ? String.valueOf(unreadCount) : "";
            items.add(new DashboardItem(false, R.drawable.ic_notification_center, "My Notifications", itemSubTitle, true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("dashboard-intent");
                    intent.putExtra("intent-action", "notification-screen");
                    LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
                }
            }));
        }

        items.add(new DashboardItem(false, R.drawable.ic_app_versions, "What's New", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("dashboard-intent");
                intent.putExtra("intent-action", "appVersions-screen");
                LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
            }
        }));

        // Send Feedback is offered only when Settings reports JMC data.
        if (settings.hasJMCData()) {
            items.add(new DashboardItem(false, R.drawable.ic_feedback, "Send Feedback", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("dashboard-intent");
                    intent.putExtra("intent-action", "feedback-screen");
                    LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
                }
            }));
        }

        // Send eTrack Logs and Transaction Summary use the same icon.
        items.add(new DashboardItem(false, R.drawable.ic_system_log, "Send eTrack Logs", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("dashboard-intent");
                intent.putExtra("intent-action", "system-log-screen");
                LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
            }
        }));

        items.add(new DashboardItem(false, R.drawable.ic_system_log, "Transaction Summary", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("dashboard-intent");
                intent.putExtra("intent-action", "transaction-screen");
                LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
            }
        }));

        // Placeholder item inserted between Transaction Summary and Help.
        items.add(new DashboardItem(true));

        items.add(new DashboardItem(false, R.drawable.ic_help, "Help", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("dashboard-intent");
                intent.putExtra("intent-action", "help-requested");
                LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
            }
        }));

        // Always the last tile. Its action string is "logout-requested".
        items.add(new DashboardItem(false, R.drawable.ic_logout, "Log Out", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("dashboard-intent");
                intent.putExtra("intent-action", "logout-requested");
                LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
            }
        }));

        return items;
    }
}
