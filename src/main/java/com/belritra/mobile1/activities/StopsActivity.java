/*
 * Shows the stops of one route, taken from the "routePKey" intent extra, and keeps that list in
 * step with background downloads. onResume registers a local broadcast receiver and onPause
 * removes it. While it is registered, download start and completion events for this route swap the
 * list for a progress panel and back, and stop, precall and attempt-failed events rebind the list.
 * Flags stored on the Route record (a failed attempt, a needed refresh) are checked on each
 * resume, and every sync goes through DownloadManager for routePKey. Tapping a stop opens the
 * combined or the single stop detail screen.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.StopsAdapter;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.controls.StopSummaryView;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.AnimationFactory;
import com.belritra.mobile1.framework.Animations;
import com.belritra.mobile1.framework.Interpolators;
import com.belritra.mobile1.framework.Permission;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.ISessionHandler;
import com.belritra.mobile1.handlers.PermissionChecker;
import com.belritra.mobile1.handlers.StopSummaryHandler;
import com.belritra.mobile1.handlers.UserSessionHandler;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.FailedShipmentRouteMap;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.services.GeoLocationService;
import com.belritra.mobile1.syncadapter.DownloadManager;

import java.util.ArrayList;
import java.util.List;

public class StopsActivity extends BaseActivity implements ISessionHandler {

    /**
     * Receives the stop key and item type of each tap inside a stop row, together with this
     * activity.
     */
    final StopSummaryHandler stopSummaryHandler = new StopSummaryHandler();
    StopsAdapter stopsAdapter;
    /**
     * -1 means no route. initializeListView replaces it with the "routePKey" extra, which also
     * defaults to -1; in that case no adapter is built.
     */
    Long routePKey = -1L;

    /**
     * Shows the failed-attempt toast once per set flag: the flag is cleared and saved before the
     * toast, so the next resume reads false. Returns true only when the flag was set; a missing
     * route is logged and gives false.
     */
    private boolean checkIfAttemptFailed() {
        boolean attemptFailed = false;
        Route route = Route.getByPKey(routePKey);
        if (route == null) {
            Utility.logError("ETrack_StopsActivity", String.format("Route is NULL for RoutePKey: %d", routePKey));
        } else {
            if (route.attemptFailedForStop) {
                route.attemptFailedForStop = false;
                route.save();
                showLongToast(getString(R.string.attempt_failed_on_stop));
                attemptFailed = true;
            }
        }
        return attemptFailed;
    }

    /**
     * Used for the "RefreshRequired" broadcast: it puts the message in a toast and in the refresh
     * header and shows the header. The no-argument overload hides that header again after a
     * successful download.
     */
    private void onRouteRefreshed(String message) {
        showLongToast(message);
        TextView headerMessage = (TextView) findViewById(R.id.header_refresh_required);
        headerMessage.setText(message);
        headerMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the refresh header and starts a sync when the stored route is flagged. The header
     * stays visible until onDownloadComplete reports success. A missing route gives false.
     */
    private boolean checkIfRefreshRequired() {
        boolean refreshRequired = false;
        Route route = Route.getByPKey(routePKey);

        if (route != null && route.isRefreshRequired) {
            findViewById(R.id.header_refresh_required).setVisibility(View.VISIBLE);
            onSyncStops();
            refreshRequired = true;
        }
        return refreshRequired;
    }

    /**
     * Runs onSyncStops only after the user confirms with Yes; No closes the dialog and does
     * nothing else.
     */
    public void onRefreshStops(View view) {
        new EtrackAlertDialogBuilder(this)
                .setMessage(getString(R.string.sync_stop_message))
                .setNegativeButton(getString(R.string.no), null)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onSyncStops();
                    }
                }).show();
    }

    /**
     * invalidateOptionsMenu reruns onPrepareOptionsMenu, which disables the menu group while
     * isDownloading is true.
     */
    private void showDownloadProgress() {
        Utility.logInfo("ETrack_StopsActivity", getString(R.string.log_msg_sync_started));
        showProgressBarWithText(getString(R.string.synchronizing_stops_message));
        invalidateOptionsMenu();
    }

    /**
     * The menu is refreshed first so onPrepareOptionsMenu can re-enable its group. The extras are
     * tested in order: "IsSuccess" hides the refresh header and rebinds the list, otherwise
     * "IsUnauthorized" ends the session, otherwise the "Message" extra is shown as a toast.
     */
    private void onDownloadComplete(Intent intent) {
        invalidateOptionsMenu();
        hideProgressBar();

        if (intent.getBooleanExtra("IsSuccess", false)) {
            Utility.logInfo("ETrack_StopsActivity", getString(R.string.log_msg_sync_completed));
            onRouteRefreshed();
            bindData();
        } else if (intent.getBooleanExtra("IsUnauthorized", false)) {
            new UserSessionHandler(this).logoutOnSessionExpired();
        } else {
            showLongToast(intent.getStringExtra("Message"));
        }
    }

    private void onRouteRefreshed() {
        findViewById(R.id.header_refresh_required).setVisibility(View.GONE);
    }

    /**
     * Reloads the adapter and reads the Route record again, so the failed-shipment banner follows
     * the latest stored data.
     */
    private void bindData() {
        stopsAdapter.updateData();
        updateNotificationMessage(Route.getByPKey(routePKey));
    }

    /**
     * A download that is already running when the screen returns gets its progress panel back
     * here, because its "download-start" broadcast went out before the receiver was registered.
     */
    private void subscribeToBroadcastEvents() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("download-start");
        filter.addAction("download-complete");
        filter.addAction("download-route-stop-complete");
        filter.addAction("RefreshRequired");
        filter.addAction("RefreshRequiredPrecall");
        filter.addAction("AttemptFailed");
        filter.addAction("stop-event");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadBroadcastReceiver,
                filter);

        if (isDownloading()) {
            showDownloadProgress();
        }
    }

    /**
     * Hides the progress panel of a running download. subscribeToBroadcastEvents shows it again on
     * resume if that download is still going.
     */
    private void unSubscribeToBroadcastEvents() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadBroadcastReceiver);
        if (isDownloading()) {
            hideProgressBar();
        }
    }

    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults to 0 when the extra is absent, so a route-specific action sent without a
            // key matches only a route whose key is 0. Comparing it with the Long field unboxes
            // the field.
            long intentRoutePKey = intent.getLongExtra("routePKey", 0);
            switch (action) {
                case "download-start":
                    if (intentRoutePKey == routePKey)
                        showDownloadProgress();
                    break;

                case "download-complete":
                case "download-route-stop-complete":
                    if (intentRoutePKey == routePKey)
                        onDownloadComplete(intent);
                    break;

                // Events from here down do no route check and act whichever route this screen
                // shows.
                case "stop-event":
                    bindData();
                    break;

                case "RefreshRequired":
                    // "MessageId" is read as a string resource id, and its text goes to the toast
                    // and the refresh header.
                    onRouteRefreshed(getString(intent.getIntExtra("MessageId", 0)));
                    break;
                case "RefreshRequiredPrecall":
                    bindData();
                    break;

                case "AttemptFailed":
                    showLongToast(getString(R.string.attempt_failed_on_stop));
                    bindData();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Always returns true after super has seen the item. Home closes the screen and the syncStops
     * item starts a download.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            finish();
        } else if (menuItemId == R.id.syncStops) {
            onSyncStops();
        }
        return true;
    }

    private void onSyncStops() {
        DownloadManager.getInstance().startDownloadForRoute(routePKey);
    }

    private boolean isDownloading() {
        return DownloadManager.getInstance().getDownloadStatus().isDownloadingRoute(routePKey);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stop_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean shouldShowNotificationBadge() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disables every item in menu group 0 while this route downloads and enables them
        // otherwise. It runs again after each invalidateOptionsMenu call.
        menu.setGroupEnabled(0, !isDownloading());
        return true;
    }

    @Override
    protected void onPause() {
        unSubscribeToBroadcastEvents();
        super.onPause();
    }

    /**
     * The banner stays hidden for a missing route or an empty failed-shipment list. Otherwise its
     * text is a format string filled with a color value and parsed as HTML, so the markup lives in
     * the format string.
     */
    private void updateNotificationMessage(Route route) {
        TextView notificationMessage = (TextView) findViewById(R.id.notification_message_stop_screen);
        if (route == null) {
            notificationMessage.setVisibility(View.GONE);
        } else {
            List<FailedShipmentRouteMap> failedShipmentNumberList = route.getFailedShipmentNumbers();
            if (failedShipmentNumberList.size() == 0) {
                notificationMessage.setVisibility(View.GONE);
            } else {
                String message = String.format(getString(R.string.stop_load_fail_message_format), Utility.getResourceColor(R.color.xpo_blue));
                notificationMessage.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
                notificationMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribing comes before the session check, so the receiver is registered even when the
        // method returns early, and onPause always has something to unregister.
        subscribeToBroadcastEvents();
        invalidateOptionsMenu();

        if (new UserSessionHandler(this).checkIfSessionHasExpired()) {
            return;
        }

        // The attempt-failed flag is cleared and a needed sync is started before bindData loads
        // the list from stored data.
        checkIfAttemptFailed();
        checkIfRefreshRequired();
        bindData();

        // The location alarm and the high-accuracy check start only when
        // checkAndForceMandatoryPermissions reports that the cell location permission is granted.
        List<Permission> mandatoryPermissionsToProceed = new ArrayList<>();
        mandatoryPermissionsToProceed.add(Permission.CellLocation);
        PermissionChecker permissionChecker = PermissionChecker.getInstance();
        if (permissionChecker.checkAndForceMandatoryPermissions(this, mandatoryPermissionsToProceed)) {
            GeoLocationService.startAlarm();
            permissionChecker.checkAndForceHighAccuracy(this);
        }
    }

    /**
     * When this screen is brought back with "RefreshRequiredAfterPickupNotComplete" set to true,
     * it starts a sync. Other extras on the new intent are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getBooleanExtra("RefreshRequiredAfterPickupNotComplete", false)) {
            onSyncStops();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stops);
        // Runs first so that routePKey is set before any jump to a stop detail screen requested by
        // "goto-stop-detail".
        initializeListView();

        if (getIntent().getBooleanExtra("goto-stop-detail", false)) {
            gotoStopDetailScreen(getIntent());
        }

        Analytic.sendScreenView("StopsActivity");
    }

    /**
     * RouteStore resolves the stop from the intent's extras. When no stop is found, nothing opens
     * and the stops list stays in front.
     */
    private void gotoStopDetailScreen(Intent intent) {
        IStop iStop = RouteStore.getInstance().getStopBy(intent);
        if (iStop != null) {
            if (iStop.isCombinedStop()) {
                Intent combinedStopDetailIntent = new Intent(this, CombinedStopDetailsActivity.class);
                addStopInformationToIntent(combinedStopDetailIntent, iStop);
                startActivity(combinedStopDetailIntent);
            } else {
                Intent combinedStopDetailIntent = new Intent(this, StopDetailsActivity.class);
                addStopInformationToIntent(combinedStopDetailIntent, iStop);
                startActivity(combinedStopDetailIntent);
            }
        }
    }

    /**
     * Undoes showProgressBarWithText by hiding the progress layout and showing the stops content.
     */
    private void hideProgressBar() {
        findViewById(R.id.stopProgressBarLayout).setVisibility(View.GONE);
        findViewById(R.id.stopActivityParent).setVisibility(View.VISIBLE);
    }

    /**
     * With null text only the content is hidden. The progress layout and its label are shown only
     * when text is given.
     */
    private void showProgressBarWithText(String text) {
        if (text != null) {
            View view = findViewById(R.id.progressBarText);
            ((TextView) view).setText(text);
            view.setVisibility(View.VISIBLE);
            findViewById(R.id.stopProgressBarLayout).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.stopActivityParent).setVisibility(View.GONE);
    }

    /**
     * When the "routePKey" extra is missing, nothing is built and the adapter stays null. The
     * header shows the route's routeId, and the banner is filled from the adapter's route before
     * the first bindData in onResume.
     */
    private void initializeListView() {
        final Activity activity = this;
        routePKey = getIntent().getLongExtra("routePKey", -1);
        if (routePKey != -1) {
            stopsAdapter = new StopsAdapter(routePKey);
            stopsAdapter.setOnItemTapListener(new StopSummaryView.IStopItemTapListener() {
                @Override
                public void onItemTapped(long stopPKey, StopItemType itemType) {
                    stopSummaryHandler.handle(activity, stopPKey, itemType);
                }
            });

            findViewById(R.id.header_refresh_required).setVisibility(View.GONE);
            ListView listView = (ListView) findViewById(R.id.stop_list);
            listView.setLayoutAnimation(AnimationFactory.getListController(this, Interpolators.Overshoot, Animations.FadeIn, Animations.ScaleUp));
            listView.setAdapter(stopsAdapter);
            listView.setEmptyView(findViewById(R.id.empty_stops));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int index, long arg) {
                    onListItemTap(index);
                }
            });

            Route route = stopsAdapter.getRoute();
            updateNotificationMessage(route);
            if (route != null) {
                ((TextView) findViewById(R.id.headerText)).setText(route.routeId);
            }
        }
    }

    private void onListItemTap(int index) {
        IStop stop = stopsAdapter.getItem(index);
        // Makes the same combined-or-single choice as gotoStopDetailScreen, taking the stop from
        // the adapter position.
        Intent intent = new Intent(this, stop.isCombinedStop() ? CombinedStopDetailsActivity.class : StopDetailsActivity.class);
        startActivity(addStopInformationToIntent(intent, stop));

    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onLogoutCancel() {
        bindData();
    }

    public void showFailedShipmentsList(View view) {
        // The dialog is built on ETrackApp's current activity, not on this instance, and its
        // message comes from getFailedShipmentList.
        new EtrackAlertDialogBuilder(ETrackApp.getCurrentActivity())
                .setTitle("Shipments not loaded")
                .setPositiveButton(R.string.ok_button_text, null)
                .setMessage(getFailedShipmentList())
                .show();
    }

    /**
     * Joins the failed shipment entries one per line, using each entry's toString. An empty list
     * gives an empty string.
     */
    public String getFailedShipmentList() {
        List<FailedShipmentRouteMap> failedShipmentRouteMaps = Route.getByPKey(routePKey).getFailedShipmentNumbers();
        return failedShipmentRouteMaps.size() == 0 ? "" : TextUtils.join("\n", failedShipmentRouteMaps);
    }

    public void deliverBackToOriginDialog(View view) {
        new EtrackAlertDialogBuilder(ETrackApp.getCurrentActivity())
                .setTitle(getString(R.string.deliver_back_to_origin))
                .setPositiveButton(R.string.ok_button_text, null)
                .setMessage("Please arrive, scan items (if present) and complete these stops to properly close the shipments.")
                .show();
    }
}
