/*
 * Shows the dashboard grid and turns local broadcasts into screen changes. While the activity is
 * resumed, a receiver listens for eight actions: data events refresh the grid adapter, and
 * "dashboard-intent" broadcasts are routed by their "intent-action" extra to other activities, the
 * support page or logout. onCreate sets up the animated grid, shows a progress message while
 * lookup data downloads, and reacts to notification or chat extras in the launching intent. Logout
 * asks for confirmation and, when requests are still queued, offers to upload first; a successful
 * "upload-complete" broadcast then logs the user out.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.animation.LayoutAnimationController;
import android.widget.GridView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.DashboardAdapter;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.AnimationFactory;
import com.belritra.mobile1.framework.Animations;
import com.belritra.mobile1.framework.Interpolators;
import com.belritra.mobile1.framework.NotificationCenter;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.ISessionHandler;
import com.belritra.mobile1.handlers.PermissionChecker;
import com.belritra.mobile1.handlers.UserSessionHandler;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.syncadapter.DownloadManager;
import com.belritra.mobile1.syncadapter.OperationResponse;
import com.belritra.mobile1.syncadapter.RequestManager;

/**
 * Implements ISessionHandler: getActivity returns this instance and onLogoutCancel does nothing.
 */
public class DashboardActivity extends BaseActivity implements ISessionHandler {

    /**
     * Created in onCreate. bindData first runs from onResume or from the receiver, which is
     * registered in onResume, so the adapter always exists when updateData is called.
     */
    private DashboardAdapter adapter;

    /**
     * Passes each received action and its intent to take_An_Action. It only ever sees the actions
     * added in subscribeToTheDownloadManager.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            take_An_Action(action, intent);
        }

    };

    /**
     * Dispatches on the broadcast action, and each of the eight registered actions has a case.
     * Data-change actions only rebind the grid. lookupdata-complete also hides the progress that
     * onCreate shows while lookup data is still downloading.
     */
    private void take_An_Action(String action, Intent intent) {
        switch (action) {
            case "upload-complete":
                // The upload result travels as a parcelable extra under the key
                // "OperationResponse".
                OperationResponse operationResponse = intent.getParcelableExtra("OperationResponse");
                onUploadComplete(operationResponse);
                break;
            case "dashboard-intent":
                handleDashboardIntent(intent);
                break;
            case "lookupdata-complete":
                bindData();
                hideProgress();
                break;
            case "download-complete":
            case "contractor-data-complete":
            case "download-route-stop-complete":
            case "PushNotificationReceived":
                bindData();
                break;
            case "chat-unread-message-received":
                bindData();
                break;
            default:
                break;
        }
    }

    /**
     * Maps the "intent-action" extra to a destination. A missing extra returns early, and an
     * unknown value matches no case and does nothing. Most values start an activity; help opens
     * the support URL and logout shows a confirmation dialog.
     */
    private void handleDashboardIntent(Intent intent) {
        String dashboardAction = intent.getStringExtra("intent-action");
        if (dashboardAction == null)
            return;
        switch (dashboardAction) {
            case "route-screen":
                startActivity(new Intent(this, RoutesActivity.class));
                break;
            case "metrics-screen":
                onShowMetric();
                break;
            case "profile-screen":
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case "chat-screen":
                showChatScreen();
                break;
            case "feedback-screen":
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case "system-log-screen":
                startActivity(new Intent(this, SystemInformationActivity.class));
                break;
            case "help-requested":
                onHelp();
                break;
            case "logout-requested":
                onLogout();
                break;
            case "transaction-screen":
                startActivity(new Intent(this, TransactionSummaryActivity.class));
                break;
            case "notification-screen":
                startActivity(new Intent(this, NotificationCenterActivity.class));
                break;
            case "completed-shipments-screen":
                startActivity(new Intent(this, CompletedShipmentsActivity.class));
                break;
            case "unclosed-shipments-screen":
                startActivity(new Intent(this, UnclosedShipmentsActivity.class));
                break;
            case "appVersions-screen":
                startActivity(new Intent(this, AppVersionsActivity.class));
                break;
        }
    }

    private void showChatScreen() {
        startActivity(new Intent(this, ChatRoomActivity.class));
    }

    private void onShowMetric() {
        startActivity(new Intent(this, ContractorMetricsActivity.class));
    }

    /**
     * Asks the adapter to refresh its items. It runs on every resume and on every data-change
     * broadcast.
     */
    private void bindData() {
        adapter.updateData();
    }

    /**
     * Only the "goto-stop-detail" flag is acted on here. When it is true, all extras of the new
     * intent are copied onto an intent for RoutesActivity. setIntent is not called, so getIntent
     * elsewhere, as in handleCriticalExport, still returns the intent that created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean shouldGotoStopDetail = intent.getBooleanExtra("goto-stop-detail", false);
        if (shouldGotoStopDetail) {
            Intent routeScreenIntent = new Intent(this, RoutesActivity.class);
            routeScreenIntent.putExtra("goto-stop-detail", true);
            // getExtras cannot be null here, because the flag was just read as true from those
            // extras. The copy also repeats "goto-stop-detail".
            routeScreenIntent.putExtras(intent.getExtras());
            startActivity(routeScreenIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // Records this activity in the application's static current-activity slot.
        ETrackApp.setCurrentActivity(this);

        GridView gridView = (GridView) findViewById(R.id.dashboardView);
        adapter = new DashboardAdapter();
        gridView.setAdapter(adapter);

        // When the grid is first laid out, its items fade in and scale up with an overshoot
        // interpolator.
        LayoutAnimationController controller = AnimationFactory.getGridController(
                this,
                Interpolators.Overshoot,
                Animations.FadeIn,
                Animations.ScaleUp);
        gridView.setLayoutAnimation(controller);

        // The progress message stays until a "lookupdata-complete" broadcast reaches
        // take_An_Action, which hides it.
        if (isDownloadingLookupData())
            showProgress(getResources().getString(R.string.synchronizing_data_message));

        Intent intent = getIntent();
        String notificationType = intent.getStringExtra("notification-type");
        // Only the exact, case-sensitive values "eta" and "Geofence" go to NotificationCenter
        // here. Email commands are handled on resume instead.
        if (!Utility.isNullOrEmpty(notificationType)
                && (notificationType.equals("eta") || notificationType.equals("Geofence"))) {
            NotificationCenter.getInstance().handleNotification(intent, notificationType);
        }

        String action = intent.getAction();
        // The chat screen gets the "routeId" extra as given. If the launching intent lacks it, the
        // value passed is null.
        if (action != null && action.equalsIgnoreCase("shoudl-start-chat-activity")) {
            Intent chatIntent = new Intent(this, ChatActivity.class);
            chatIntent.putExtra("routeId",
                    intent.getStringExtra("routeId"));
            startActivity(chatIntent);
        }
    }

    private boolean isDownloadingLookupData() {
        return DownloadManager.getInstance().isDownloadingLookupData();
    }

    /**
     * Permissions are requested on every start, not only on first creation.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PermissionChecker.getInstance().requestPermissions(this);
    }

    /**
     * The receiver is registered before the grid is rebound. A broadcast sent after registration
     * therefore triggers another rebind rather than being missed.
     */
    @Override
    protected void onResume() {
        subscribeToTheDownloadManager();
        bindData();
        super.onResume();
        handleCriticalExport();
    }

    /**
     * Matches "CMD-EMAILLOG" or "CMD-EMAILDB" ignoring case. Because the launching intent is read
     * on every resume, the same command notification is shown each time the activity comes back to
     * the foreground.
     */
    private void handleCriticalExport() {
        String notificationType = getIntent().getStringExtra("notification-type");
        if (!Utility.isNullOrEmpty(notificationType) &&
                (notificationType.equalsIgnoreCase("CMD-EMAILLOG")
                        || notificationType.equalsIgnoreCase("CMD-EMAILDB"))) {
            NotificationCenter.getInstance().showPushNotificationForCommand(notificationType);
        }
    }

    /**
     * This action list must stay in step with the cases in take_An_Action. An action added here
     * without a case falls to default and is ignored.
     */
    private void subscribeToTheDownloadManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("upload-complete");
        filter.addAction("download-complete");
        filter.addAction("lookupdata-complete");
        filter.addAction("contractor-data-complete");
        filter.addAction("dashboard-intent");
        filter.addAction("PushNotificationReceived");
        filter.addAction("download-route-stop-complete");
        filter.addAction("chat-unread-message-received");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Unregistering here balances the registration made in onResume, so the receiver is active
     * only while the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        unSubscribeToTheDownloadManager();
        super.onPause();
    }

    private void unSubscribeToTheDownloadManager() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * On failure, shows the message from the response. On success, shows a confirmation and logs
     * the user out, whether or not the upload was started from the logout dialog.
     */
    private void onUploadComplete(OperationResponse response) {
        if (!response.isSuccess)
            showLongToast(response.message);
        else {
            showLongToast(getString(R.string.upload_completed));
            new UserSessionHandler(this).logoutUser();
        }
    }

    private void onHelp() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.getInstance().getSupportUrl())));
    }

    /**
     * Chooses the dialog by whether RequestManager still holds queued requests. With none, Yes
     * logs out and No just closes the dialog. With some, Yes forces an upload, No logs out without
     * uploading, and Cancel closes the dialog.
     */
    private void onLogout() {
        final UserSessionHandler sessionHandler = new UserSessionHandler(this);
        if (!RequestManager.hasRequests())
            new EtrackAlertDialogBuilder(this)
                    .setMessage(getString(R.string.logout_confirmation_message))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            sessionHandler.logoutUser();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
        else
            new EtrackAlertDialogBuilder(this)
                    .setMessage(getString(R.string.sync_confirmation_before_logout))
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            sessionHandler.logoutUser();
                        }
                    })
                    .setNeutralButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            forceUploadData();
                        }
                    })
                    .show();
    }

    /**
     * Deletes any upload request of type Gcm, then starts UploadDataAsyncTask. The logout then
     * comes from onUploadComplete, if a successful "upload-complete" broadcast arrives while this
     * activity is resumed.
     */
    private void forceUploadData() {
        UploadRequest.deleteRequest(RequestType.Gcm);
        new UploadDataAsyncTask(this).execute();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Empty, so a cancelled logout leaves the dashboard as it is.
     */
    @Override
    public void onLogoutCancel() {

    }
}
