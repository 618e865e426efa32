/*
 * Carries the dashboard's notification, navigation and logout logic for a RoutesActivity host. It
 * registers no receiver and has no lifecycle of its own. Instead it offers onCreate, onStart and
 * onResume for the host's matching callbacks, and public handleDashboardIntent and
 * onUploadComplete methods for forwarded intents and upload results. The drawer is refreshed
 * through the host's updateDrawerData, and setupProfile fills the driver section from Settings and
 * ContractorDetail. Its one piece of state, mSyncDataBeforeLogOut, links a forced upload from the
 * logout dialog to the logout that follows that upload's success.
 */
package com.belritra.mobile1.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Firebase.FirebaseConnectionManager;
import com.belritra.mobile1.framework.NotificationCenter;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.PermissionChecker;
import com.belritra.mobile1.handlers.UserSessionHandler;
import com.belritra.mobile1.model.ContractorDetail;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.data.transactions.UploadRequest;
import com.belritra.mobile1.syncadapter.DownloadManager;
import com.belritra.mobile1.syncadapter.OperationResponse;
import com.belritra.mobile1.syncadapter.RequestManager;

public class DrawerManager {

    /**
     * The host serves as the Context for dialogs, intents and view lookups.
     */
    private RoutesActivity mActivity;
    /**
     * Set only by forceUploadData and cleared only after a successful upload has logged the user
     * out. A failed upload leaves it set, so a later successful upload still logs out.
     */
    private boolean mSyncDataBeforeLogOut = false;

    public DrawerManager(RoutesActivity activity) {
        mActivity = activity;
    }

    /**
     * Makes the same checks as the dashboard's onCreate. The one difference: for the
     * "shoudl-start-chat-activity" action, the Firebase connection is started before the chat
     * screen opens.
     */
    public void onCreate() {
        // This class never hides the progress it shows here.
        if (isDownloadingLookupData()) {
            mActivity.showProgress(mActivity.getResources().getString(R.string.synchronizing_data_message));
        }
        Intent intent = mActivity.getIntent();
        String notificationType = intent.getStringExtra("notification-type");
        if (!Utility.isNullOrEmpty(notificationType)
                && (notificationType.equals("eta") || notificationType.equals("Geofence"))) {
            NotificationCenter.getInstance().handleNotification(intent, notificationType);
        }
        String action = intent.getAction();
        if (action != null && action.equalsIgnoreCase("shoudl-start-chat-activity")) {
            FirebaseConnectionManager.getInstance().start();
            Intent chatIntent = new Intent(mActivity, ChatActivity.class);
            chatIntent.putExtra("routeId",
                    intent.getStringExtra("routeId"));
            mActivity.startActivity(chatIntent);
        }
    }

    public void onStart() {
        PermissionChecker.getInstance().requestPermissions(mActivity);
    }

    /**
     * Refreshes the drawer, then shows any email command notification from the host's launching
     * intent. That intent is read on every resume, so the notification reappears each time the
     * host resumes.
     */
    public void onResume() {
        bindDrawerData();
        handleCriticalExport();
    }

    private void handleCriticalExport() {
        String notificationType = mActivity.getIntent().getStringExtra("notification-type");
        if (!Utility.isNullOrEmpty(notificationType) &&
                (notificationType.equalsIgnoreCase("CMD-EMAILLOG") || notificationType.equalsIgnoreCase("CMD-EMAILDB"))) {
            NotificationCenter.getInstance().showPushNotificationForCommand(notificationType);
        }
    }

    private boolean isDownloadingLookupData() {
        return DownloadManager.getInstance().isDownloadingLookupData();
    }

    private void bindDrawerData() {
        mActivity.updateDrawerData();
    }

    /**
     * Maps the "intent-action" extra to a destination started from the host. A missing extra
     * returns early and an unknown value does nothing. Help opens the support URL in a viewer,
     * logout shows a dialog, and "route-screen" starts RoutesActivity even though the host is one.
     */
    public void handleDashboardIntent(Intent intent) {
        Context context = mActivity;
        String dashboardAction = intent.getStringExtra("intent-action");
        if (dashboardAction == null)
            return;
        switch (dashboardAction) {
            case "route-screen":
                context.startActivity(new Intent(context, RoutesActivity.class));
                break;
            case "metrics-screen":
                context.startActivity(new Intent(context, ContractorMetricsActivity.class));
                break;
            case "profile-screen":
                context.startActivity(new Intent(context, ProfileActivity.class));
                break;
            case "chat-screen":
                context.startActivity(new Intent(context, ChatRoomActivity.class));
                break;
            case "feedback-screen":
                context.startActivity(new Intent(context, FeedbackActivity.class));
                break;
            case "system-log-screen":
                context.startActivity(new Intent(context, SystemInformationActivity.class));
                break;
            case "help-requested":
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.getInstance().getSupportUrl())));
                break;
            case "logout-requested":
                onLogout();
                break;
            case "transaction-screen":
                context.startActivity(new Intent(context, TransactionSummaryActivity.class));
                break;
            case "notification-screen":
                context.startActivity(new Intent(context, NotificationCenterActivity.class));
                break;
            case "completed-shipments-screen":
                context.startActivity(new Intent(context, CompletedShipmentsActivity.class));
                break;
            case "unclosed-shipments-screen":
                context.startActivity(new Intent(context, UnclosedShipmentsActivity.class));
                break;
            case "appVersions-screen":
                context.startActivity(new Intent(context, AppVersionsActivity.class));
                break;
        }

    }

    /**
     * Ignores results unless the upload was forced from the logout dialog. For example, flag true
     * and isSuccess true logs out and clears the flag. Flag true and isSuccess false does nothing
     * and shows no message, and the flag stays set.
     */
    public void onUploadComplete(OperationResponse response) {
        if (response.isSuccess && mSyncDataBeforeLogOut) {
            new UserSessionHandler(mActivity).logoutUser();
            mSyncDataBeforeLogOut = false;
        }
    }

    /**
     * Works like the dashboard logout, but the dialogs have titles. With no queued requests, Yes
     * logs out. With queued requests, Yes forces an upload, No logs out without uploading, and
     * Cancel closes the dialog.
     */
    private void onLogout() {
        Context context = mActivity;
        final UserSessionHandler sessionHandler = new UserSessionHandler(mActivity);
        if (!RequestManager.hasRequests())
            new EtrackAlertDialogBuilder(context)
                    .setTitle(R.string.title_logout_alert)
                    .setMessage(context.getString(R.string.logout_confirmation_message))
                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            sessionHandler.logoutUser();
                        }
                    })
                    .setNegativeButton(context.getString(R.string.no), null)
                    .show();
        else
            new EtrackAlertDialogBuilder(context)
                    .setTitle(R.string.title_data_sync_error_on_logout_alert)
                    .setMessage(context.getString(R.string.sync_confirmation_before_logout))
                    .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            sessionHandler.logoutUser();
                        }
                    })
                    .setNeutralButton(context.getString(R.string.cancel), null)
                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            forceUploadData();
                        }
                    })
                    .show();
    }

    /**
     * Deletes any Gcm-type upload request, starts the upload task, and marks that a successful
     * upload should end in logout.
     */
    private void forceUploadData() {
        UploadRequest.deleteRequest(RequestType.Gcm);
        new UploadDataAsyncTask(mActivity).execute();
        mSyncDataBeforeLogOut = true;
    }

    /**
     * The whole driver section is hidden when Settings disables the contractor profile. Until
     * contractor data has been saved, the id and business fields are blanked and the name field
     * shows the no-data message. With saved data, the detail for the stored driver id is shown. If
     * no detail is found, an empty ContractorDetail stands in, so the fields are still set instead
     * of failing on null.
     */
    public void setupProfile() {
        if (!Settings.getInstance().showContractorProfile())
            mActivity.findViewById(R.id.dashboard_drawer_driver_layout).setVisibility(View.GONE);
        else {
            mActivity.findViewById(R.id.dashboard_drawer_driver_layout).setVisibility(View.VISIBLE);
            TextView driverIdView = (TextView) mActivity.findViewById(R.id.dashboard_drawer_driver_id_view);
            TextView driverNameView = (TextView) mActivity.findViewById(R.id.dashboard_drawer_driver_name_view);
            TextView driverBusinessView = (TextView) mActivity.findViewById(R.id.dashboard_drawer_driver_business_view);
            if (!Settings.getInstance().getContractorDataSaved()) {
                driverIdView.setText("");
                driverNameView.setText(R.string.no_data_message_profile_screen);
                driverBusinessView.setText("");
            } else {
                ContractorDetail contractorDetail = ContractorDetail.getFor(Settings.getInstance().getDriverId());
                if (contractorDetail == null)
                    contractorDetail = new ContractorDetail();
                driverIdView.setText(contractorDetail.contractorId);
                driverNameView.setText(contractorDetail.name);
                // A missing business name hides its line, and a present one makes it visible
                // again. This restores the view after an earlier call hid it.
                if (Utility.isNullOrEmpty(contractorDetail.businessName))
                    driverBusinessView.setVisibility(View.GONE);
                else {
                    driverBusinessView.setText(contractorDetail.businessName);
                    driverBusinessView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
