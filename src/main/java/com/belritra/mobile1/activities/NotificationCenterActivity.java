/*
 * Shows today's push notifications and lets the user trigger a download of all routes from this
 * screen. onResume loads the list in the background with LoadData and registers a local broadcast
 * receiver, which onPause removes. The receiver switches the screen into a progress state when an
 * all-routes download starts. When the download finishes, it marks notifications read, checks
 * whether the session must end, and reloads. The isRoutesRefreshing flag ties the menu's sync
 * action to the receiver and to back navigation: while a sync started here is running, leaving the
 * screen is blocked.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.NotificationItemsAdapter;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.NotificationCenter;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.ISessionHandler;
import com.belritra.mobile1.handlers.UserSessionHandler;
import com.belritra.mobile1.model.data.PushNotification;
import com.belritra.mobile1.syncadapter.DownloadManager;

import java.util.List;

public class NotificationCenterActivity extends BaseActivity implements ISessionHandler {
    private NotificationItemsAdapter adapter;
    private boolean isRoutesRefreshed = false;
    /**
     * Set only by the sync menu item and cleared by the completion broadcast; isDownloading
     * requires it, so downloads started elsewhere never block leaving this screen.
     */
    private boolean isRoutesRefreshing = false;
    /**
     * Filled in setupListView, onDataSetChanged and LoadData.onPostExecute; onCreateOptionsMenu
     * reads its size to decide whether the sync item is shown.
     */
    List<PushNotification> notificationItems;
    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals("download-start")) {
                // Only a download for all routes (no specific route key) shows the progress
                if (intent.getLongExtra("routePKey", 0) == 0) {
                    showDownloadProgress();
                }
            }
            else if (action.equals("download-route-stop-complete")) {
                // Cleared before onDownloadComplete so that isDownloading is false again and back
                // or home navigation works once the download has ended.
                isRoutesRefreshing = false;
                onDownloadComplete(intent);
            }
        }
    };

    private void showDownloadProgress() {
        invalidateOptionsMenu();
        showProgressBarWithText(getString(R.string.synchronizing_routes_message));
    }

    /**
     * Always hides both the list and its empty view; the spinner and text appear only for a
     * non-null message, so a null message leaves the content area blank.
     */
    private void showProgressBarWithText(final String message) {
        hideListView();
        if (message != null) {
            this.updateProgressBarVisibility(View.VISIBLE);
            TextView progressBarText = (TextView) findViewById(R.id.progressBarText);
            progressBarText.setText(message);
        }
    }

    private void updateProgressBarVisibility(final int visibility) {
        findViewById(R.id.activityIndicator).setVisibility(visibility);
        findViewById(R.id.progressBarText).setVisibility(visibility);
    }

    private void hideListView() {
        findViewById(R.id.no_notification_items).setVisibility(View.GONE);
        findViewById(R.id.notification_items_list).setVisibility(View.GONE);
    }

    /**
     * Notifications are marked read and the progress UI is hidden before the session check, so
     * they happen even when the user is being logged out. Reload and toast happen only when no
     * logout was started.
     */
    private void onDownloadComplete(final Intent intent) {
        PushNotification.markAllRead();
        invalidateOptionsMenu();
        hideProgressBar();
        if (!checkIfLogOutRequired(intent)) {
            if (intent.getBooleanExtra("IsSuccess", false)) {
                Utility.logInfo("ETrack_NotificationCenterActivity", NotificationCenterActivity.this.getString(R.string.log_msg_sync_completed));
                this.isRoutesRefreshed = true;
                bindData();
            } else {
                showLongToast(intent.getStringExtra("Message"));
            }
        }
    }

    private void hideProgressBar() {
        invalidateOptionsMenu();
        updateProgressBarVisibility(View.GONE);
    }

    /**
     * Returns true when it has started a logout. An unauthorized result is checked first, so an
     * intent with IsUnauthorized true ends the session as expired even when lookup data is also
     * missing. A null intent skips that check and only the lookup-data rule applies.
     */
    private boolean checkIfLogOutRequired(final Intent intent) {
        boolean logOutRequired = true;
        if (intent != null && intent.getBooleanExtra("IsUnauthorized", false)) {
            new UserSessionHandler(this).logoutOnSessionExpired();
        } else if (!Settings.getInstance().isLookupDataSaved()) {
            new UserSessionHandler(this).logoutOnLookupDataFailed();
        } else {
            logOutRequired = false;
        }
        return logOutRequired;
    }

    private void unSubscribeToTheDownloadManager() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.downloadBroadcastReceiver);
    }

    private void subscribeToTheDownloadManager() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("download-start");
        filter.addAction("download-route-stop-complete");
        filter.addAction("upload-complete");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadBroadcastReceiver, filter);
        // Broadcasts sent while paused are missed, so on resume the progress view is restored from
        // DownloadManager's current status.
        if (isDownloading()) {
            showDownloadProgress();
        }
    }

    /**
     * True only while a sync started from this screen is in progress and DownloadManager still
     * reports activity; for example, flag true but status idle gives false.
     */
    private boolean isDownloading() {
        return isRoutesRefreshing && DownloadManager.getInstance().getDownloadStatus().isDownloadingAnything();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytic.sendScreenView("NotificationCenterActivity");
        setContentView(R.layout.notification_items);
        setupListView();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.notification_center_menu, menu);
        // With no notifications today the sync item is hidden, for example right after onCreate
        // when getAllForToday returns an empty list.
        if (notificationItems.size() == 0)
            menu.findItem(R.id.syncRoutes).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                PushNotification.markAllRead();
                finishActivity();
                break;
            case R.id.syncRoutes:
                // Set before the download starts so that isDownloading already holds when the
                // start broadcast and the menu refresh arrive.
                isRoutesRefreshing = true;
                super.onOptionsItemSelected(item);
                onSyncRoutes();
                break;
        }
        // Returns true for every item, including ones not handled in the switch.
        return true;
    }

    private void onSyncRoutes() {
        Analytic.setData("Activity", "RefreshRoute", "NotificationCenterActivity", null);
        invalidateOptionsMenu();
        // ETA notifications are cleared before the route download starts, so new route data is not
        // shown next to notifications from the previous run.
        NotificationCenter.getInstance().clearAllETANotifications();
        DownloadManager.getInstance().startDownloadForRoutes();
    }

    private void setupListView() {
        this.notificationItems = PushNotification.getAllForToday();
        this.adapter = new NotificationItemsAdapter(notificationItems);
        final ListView NotificationItemsListView = (ListView) findViewById(R.id.notification_items_list);
        NotificationItemsListView.setAdapter(this.adapter);
        NotificationItemsListView.setEmptyView(findViewById(R.id.no_notification_items));
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindData();
        // bindData runs first, so its loading text is shown. If a download is already running,
        // subscribing then replaces it with the synchronizing message.
        subscribeToTheDownloadManager();
    }

    @Override
    protected void onPause() {
        unSubscribeToTheDownloadManager();
        super.onPause();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onLogoutCancel() {
        // Intentionally left empty
    }

    @Override
    public void onBackPressed() {
        PushNotification.markAllRead();
        finishActivity();
    }

    /**
     * While a download started here runs, back and home do nothing except mark notifications read;
     * the user stays on this screen until the completion broadcast.
     */
    private void finishActivity() {
        if (!isDownloading()) {
            gotoRoutesActivity();
        }
    }

    private void gotoRoutesActivity() {
        // CLEAR_TOP removes any activities stacked above an existing RoutesActivity; finish() then
        // closes this screen as well.
        startActivity(new Intent(this.getBaseContext(), RoutesActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private void bindData() {
        new LoadData().execute();
    }

    /**
     * Reloads synchronously on the calling thread, unlike bindData, and refreshes the menu so the
     * sync item follows the new list size.
     */
    @Override
    public void onDataSetChanged() {
        notificationItems = PushNotification.getAllForToday();
        adapter.updateData(notificationItems);
        invalidateOptionsMenu();
    }

    /**
     * Shows the loading text, reads today's notifications off the main thread, and hands the
     * result to the adapter and to the notificationItems field used by the menu.
     */
    class LoadData extends AsyncTask<Void, Void, List<PushNotification>> {
        @Override
        protected void onPreExecute() {
            showProgressBarWithText(getString(R.string.refreshing_notifications_message));
        }

        @Override
        protected List<PushNotification> doInBackground(final Void... voids) {
            return PushNotification.getAllForToday();
        }

        @Override
        protected void onPostExecute(final List<PushNotification> data) {
            notificationItems = data;
            hideProgressBar();
            adapter.updateData(data);
        }
    }
}
