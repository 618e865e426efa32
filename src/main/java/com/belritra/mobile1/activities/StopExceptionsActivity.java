/*
 * Lists the exceptions recorded on one stop as groups that are always expanded, and lets the user
 * add a new one. Adding goes through a chooser dialog, a yes/no confirmation, an optional camera
 * capture and then a save. Fields hold the chosen type, its timestamp and any pending image
 * between these asynchronous steps, and the saved-instance bundle carries them across recreation.
 * Types that cannot be delivered trigger an attempt, mark the stop complete and return to the
 * stops screen. Other types are saved and queued; for the pickup-not-complete category a progress
 * view stays up until a local broadcast sends the user back. Tapping an exception's image opens
 * it, or captures one and attaches it when none exists.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ExceptionsAdapterForDialog;
import com.belritra.mobile1.adapters.StopExceptionsAdapter;
import com.belritra.mobile1.adapters.model.StopExceptionGroupViewModel;
import com.belritra.mobile1.adapters.viewhelper.ImageTag;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.CombinedStop;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopException;
import com.belritra.mobile1.model.data.transactions.StopExceptionTransaction;
import com.belritra.mobile1.services.AttemptService;
import com.belritra.mobile1.services.ExceptionService;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StopExceptionsActivity extends BaseActivity {
    /**
     * Resolved from the launching intent in onCreate, or rebuilt from the bundle after recreation.
     */
    private IStop stop = null;
    /**
     * Set when a type is picked in the dialog and read by every later step of the add flow. It is
     * cleared after a normal save but kept for the pickup-not-complete category, so the broadcast
     * receiver can recognise the pending wait.
     */
    private ExceptionType selectedExceptionType = null;
    /**
     * One adapter lives as long as the activity; bindData only replaces its data.
     */
    private final StopExceptionsAdapter adapter = new StopExceptionsAdapter();
    private ExpandableListView listView;
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; ROUTE_PKEY is written
     * only for combined stops.
     */
    private final String ENTITY_ID = "ENTITY_ID";
    private final String ROUTE_PKEY = "ROUTE_PKEY";
    private final String SELECTED_EXCEPTION_TYPE = "SELECTED_EXCEPTION_TYPE";
    private final String ADDED_ON = "ADDED_ON";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_exceptions);
        // The stop must be resolved here because bindData in onResume and onPrepareOptionsMenu
        // both dereference it.
        setStop();
        setupListView();
        Analytic.sendScreenView("StopExceptionsActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for the completion broadcast that ends the pickup-not-complete wait started by
        // showProgress.
        subscribeBroadcastReceiver();
        // Rebinding on every resume picks up exceptions and images added while another activity
        // was in front.
        bindData();
    }

    private void subscribeBroadcastReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pickupnotcomplte-service-complete");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unSubscribeBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        unSubscribeBroadcastReceiver();
        super.onDestroy();
    }

    /**
     * Only the pickup-not-complete action is handled, and it navigates only while the pending
     * selected type belongs to that category. A broadcast that arrives at any other time is
     * ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "pickupnotcomplte-service-complete":
                    if (selectedExceptionType != null
                            && selectedExceptionType.category.equalsIgnoreCase("Pickup not Complete")) {
                        // Clearing the type means a repeated broadcast finds null and does
                        // nothing.
                        selectedExceptionType = null;
                        // CLEAR_TOP returns to a stops screen already on the back stack instead of
                        // stacking another one; the extras pass the refresh flag and the route
                        // key.
                        startActivity(new Intent(StopExceptionsActivity.this, StopsActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("RefreshRequiredAfterPickupNotComplete", true)
                                .putExtra("routePKey", stop.getRoutePKey()));
                        finish();
                    }
                    break;
            }
        }
    };

    private void setStop() {
        stop = RouteStore.getInstance().getStopBy(getIntent());
    }

    private void setupListView() {
        listView = (ExpandableListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Shown in place of the list whenever the adapter has no groups.
        listView.setEmptyView(findViewById(R.id.no_stop_exceptions));
        // Groups always stay expanded
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click so the default collapse never runs; bindData
                // expands every group.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, including after invalidateOptionsMenu in
        // showProgress, so the add item tracks the stop's current state.
        menu.findItem(R.id.add_menu).setVisible(stop.canAddException());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.add_menu:
                onAddException();
                break;
        }
        // Every item reports handled, including ids that match neither case.
        return true;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        saveStopToBundle(outState);

        // Optional values are written only when set. On restore a missing long key reads back as
        // 0, which is why a type key of 0 means none was in progress.
        if (selectedExceptionType != null)
            outState.putLong(SELECTED_EXCEPTION_TYPE, selectedExceptionType.pKey);
        if (addedOn != null)
            outState.putLong(ADDED_ON, addedOn.getTime());
        if (selectedTransactionId != null)
            outState.putLong(SELECTED_TRANSACTION_ID, selectedTransactionId);
        if (newImageFilePath != null)
            outState.putString(NEW_IMAGE_FILE_PATH, newImageFilePath);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.stop = getStopFromBundle(savedInstanceState);
        // getLong returns 0 for a missing key, so no type is looked up in that case.
        long exceptionTypePKey = savedInstanceState.getLong(SELECTED_EXCEPTION_TYPE);
        if (exceptionTypePKey != 0) {
            this.selectedExceptionType = ExceptionType.getByPKey(exceptionTypePKey);
        }
        // ADDED_ON is read unconditionally; when it was not saved, getLong yields 0 and addedOn
        // becomes a Date at the epoch, not null.
        this.addedOn = new Date(savedInstanceState.getLong(ADDED_ON));

        // Likewise a missing transaction id restores as 0, not null.
        selectedTransactionId = savedInstanceState.getLong(SELECTED_TRANSACTION_ID);
        newImageFilePath = savedInstanceState.getString(NEW_IMAGE_FILE_PATH);
    }

    private void saveStopToBundle(Bundle outState) {
        // Only combined stops store a route key, and getStopFromBundle uses that key to choose the
        // lookup.
        outState.putLong(ENTITY_ID, stop.getEntityId());
        if (stop.isCombinedStop()) {
            outState.putLong(ROUTE_PKEY, stop.getRoutePKey());
        }
    }

    private IStop getStopFromBundle(Bundle bundle) {
        long entityId = bundle.getLong(ENTITY_ID);
        long routePKey = bundle.getLong(ROUTE_PKEY);
        // A route key of 0 means a plain stop, looked up with the entity id as a Stop primary key;
        // otherwise the route store resolves the stop, with the id narrowed to int. For example,
        // entity 42 with no route key gives Stop.getByPKey(42), while entity 42 with route 7 gives
        // getStop(42, 7).
        return routePKey == 0L
                ? Stop.getByPKey(entityId)
                : RouteStore.getInstance().getStop((int) entityId, routePKey);
    }

    private void onAddException() {
        List<ExceptionType> availableExceptionTypes = stop.getAvailableExceptionTypes();

        // With nothing available only a message is shown, and the selection state is left
        // untouched.
        if (availableExceptionTypes.size() == 0) {
            new EtrackAlertDialogBuilder(this)
                    .setMessage(this.getString(R.string.stop_exception_add_failure)).show();
        } else {
            Map<String, List<ExceptionType>> categoriesToTypeMap = ExceptionType.getCategoriesMap(availableExceptionTypes);

            // This local dialog adapter is separate from the list adapter field of the same name.
            final ExceptionsAdapterForDialog adapter = new ExceptionsAdapterForDialog(this);
            adapter.updateData(categoriesToTypeMap);

            AlertDialog.Builder builder = new EtrackAlertDialogBuilder(this)
                    .setTitle(this.getString(R.string.select_exception));

            // The dialog is created before its content view so the child click listener can
            // capture it and dismiss it.
            final AlertDialog alertDialog = builder.create();

            View popUpView = getLayoutInflater().inflate(R.layout.popup_exception_types, null);
            final ExpandableListView expandableListView = (ExpandableListView) popUpView.findViewById(R.id.exception_type_list);
            setOnExceptionClickListener(adapter, alertDialog, expandableListView);
            expandableListView.setAdapter(adapter);

            // A lone group opens automatically, and so does the group the adapter reports for
            // types without a category; a negative index from getGroupIdOfOtherGroup means no such
            // group exists.
            expandTheGroupIfItIsTheOnlyOne(adapter, expandableListView);
            expandTheGroupIfItDoesNotHaveCategory(adapter, expandableListView);

            alertDialog.setView(popUpView);

            alertDialog.show();
        }
    }

    private void setOnExceptionClickListener(final ExceptionsAdapterForDialog adapter, final AlertDialog alertDialog, final ExpandableListView expandableListView) {
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The timestamp is taken at selection time. It later names the default image file
                // and dates the saved exception, however long the confirmation takes.
                selectedExceptionType = adapter.getChild(groupPosition, childPosition);
                addedOn = new Date();
                alertDialog.dismiss();
                confirmAddingException();
                return true;
            }
        });
    }

    private void expandTheGroupIfItDoesNotHaveCategory(ExceptionsAdapterForDialog adapter, ExpandableListView expandableListView) {
        if (adapter.getGroupIdOfOtherGroup() >= 0)
            expandableListView.expandGroup(adapter.getGroupIdOfOtherGroup());
    }

    private void expandTheGroupIfItIsTheOnlyOne(ExceptionsAdapterForDialog adapter, ExpandableListView expandableListView) {
        if (adapter.getGroupCount() == 1) {
            expandableListView.expandGroup(0);
        }
    }

    private void confirmAddingException() {
        // Choosing No only closes the dialog, so selectedExceptionType and addedOn stay set until
        // the next pick overwrites them.
        new EtrackAlertDialogBuilder(this)
                .setMessage(String.format(this.getString(R.string.stop_exception_add), selectedExceptionType.description))
                .setNegativeButton(this.getString(R.string.no), null)
                .setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        captureImageIfRequired();
                    }
                }).show();
    }

    private void captureImageIfRequired() {
        if (!selectedExceptionType.requiresImage) {
            saveException(null);
        } else {
            // The file name is derived from addedOn, so onActivityResult can rebuild the same path
            // for Camera_Request without storing it.
            startActivityForResult(
                    new Intent(getApplicationContext(), CameraImageCapture.class)
                            .putExtra("imageFileName", StopException.getDefaultFilePath(addedOn)), Constants.RequestCode.Camera_Request);
        }
    }

    private void saveException(String imageFilePath) {
        // Non-deliverable types skip the local save and go through the attempt path instead.
        if (shouldTriggerAttempt()) {
            triggerAttempt(imageFilePath);
        } else {
            ExceptionService exceptionService = new ExceptionService();
            exceptionService.saveAndEnqueueExceptionsFor(stop, selectedExceptionType, addedOn, imageFilePath);

            Analytic.setData("Activity", "SaveStopException", "StopExceptionsActivity", null);
            // Only pickup-not-complete keeps the selection and shows progress; the receiver then
            // navigates away when the service broadcasts completion.
            if (!selectedExceptionType.category.equalsIgnoreCase("Pickup not Complete"))
                selectedExceptionType = null;
            else
                showProgress();

            // addedOn is cleared on both category branches, while the list is rebound to show the
            // new exception.
            addedOn = null;
            bindData();
        }
    }

    private boolean shouldTriggerAttempt() {
        // Every type with canDeliver false triggers an attempt.
        return !selectedExceptionType.canDeliver;
    }

    private void triggerAttempt(String imageFilePath) {
        Analytic.setData("Activity", "AttemptTriggered", "StopExceptionsActivity", null);
        new AttemptService().triggerAttemptFor(stop, selectedExceptionType, addedOn, imageFilePath);
        // The completion is recorded and stop groups are refreshed before navigating, so the stops
        // screen sees the updated route.
        stop.recordCompletion();
        updateStopGroupsIfRequired();
        gotoStopsScreen();
    }

    private void updateStopGroupsIfRequired() {
        // Only stops that belong to a combined stop need their route's groups rebuilt.
        if (stop.isIncludedInCombinedStop()) {
            Route route = Route.getByPKey(stop.getRoutePKey());
            route.refreshStopGroups();
        }
    }

    private void gotoStopsScreen() {
        startActivity(new Intent(StopExceptionsActivity.this, StopsActivity.class).
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("routePKey", stop.getRoutePKey()));
        finish();
    }

    /**
     * Used both as the request code and as an extra, keeping image attachment apart from the
     * Camera_Request capture for a new exception.
     */
    private static final int IMAGE_REQUEST = 9999;
    /**
     * Together with selectedTransactionId, this holds the pending attachment between onImageTap
     * and onActivityResult; both are saved in the bundle for recreation.
     */
    private String newImageFilePath;

    private final String NEW_IMAGE_FILE_PATH = "NEW_IMAGE_FILE_PATH";

    /**
     * Set when a type is selected and cleared after a save on the non-attempt path.
     */
    private Date addedOn;
    private Long selectedTransactionId;

    private final String SELECTED_TRANSACTION_ID = "SELECTED_TRANSACTION_ID";

    public void onImageTap(View view) {
        // The ImageTag stored under the R.string.ModelId key carries the file path, whether an
        // image exists and the transaction id.
        ImageTag tag = (ImageTag) view.getTag(R.string.ModelId);
        if (tag.hasImage) {
            startActivity(new Intent(getApplicationContext(), ImageViewerActivity.class)
                    .putExtra("imageFilePath", tag.filePath).putExtra("imageDeleteAllowed", false));
        } else {
            StopExceptionTransaction transaction = StopExceptionTransaction.getById(tag.modelId);
            selectedTransactionId = tag.modelId;
            // The path is computed before the camera starts and remembered, because the result
            // only reports success.
            newImageFilePath = getNewImageFilePath(transaction);
            startActivityForResult(
                    new Intent(getApplicationContext(), CameraImageCapture.class)
                            .putExtra("imageFileName", newImageFilePath).putExtra("imageRequest", IMAGE_REQUEST), IMAGE_REQUEST);
        }
    }

    private void bindData() {
        // mapFrom rebuilds the groups from the current stop, and every group is then expanded
        // because group clicks are consumed.
        adapter.updateData(StopExceptionGroupViewModel.mapFrom(this.stop));

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.RequestCode.Camera_Request) {
            // For Camera_Request the exception is saved whatever the result; a cancelled capture
            // saves it with a null image path.
            String imageFilePath = null;
            if (resultCode == Activity.RESULT_OK)
                imageFilePath = StopException.getDefaultFilePath(addedOn);
            Analytic.setData("Activity", "SaveExceptionWithCameraImage", "StopExceptionsActivity", null);
            saveException(imageFilePath);
        } else if (requestCode == IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            StopExceptionTransaction transaction = StopExceptionTransaction.getById(selectedTransactionId);
            transaction.filePath = newImageFilePath;
            transaction.save();
            // The image is queued for upload only when the transaction already has an exception
            // key; otherwise only the local path is stored.
            if (transaction.exceptionPKey != null) {
                ExceptionService exceptionService = new ExceptionService();
                exceptionService.enqueueExceptionImage(newImageFilePath, Arrays.asList(transaction.exceptionPKey));
            }
            selectedTransactionId = null;
            newImageFilePath = null;
            bindData();
        }
    }

    private String getNewImageFilePath(StopExceptionTransaction stopExceptionTransaction) {
        Long shipmentPkey = null;
        // For combined stops, or stops inside one, the path includes the shipment key of the
        // transaction's own stop; otherwise the shipment key is null.
        if (this.stop instanceof CombinedStop || this.stop.isIncludedInCombinedStop()) {
            Stop stop = Stop.getByPKey(stopExceptionTransaction.stopPKey);
            shipmentPkey = stop.shipmentPKey;
        }
        return StopException.getFilePathFor(shipmentPkey, stopExceptionTransaction.addedOn);
    }

    private void showProgress() {
        Utility.logInfo("ETrack_StopsActivity", getString(R.string.log_msg_sync_started));

        showProgressBarWithText(getString(R.string.uploading_data_message));
        // Re-runs onPrepareOptionsMenu so the add item reflects the stop's new state.
        invalidateOptionsMenu();
    }

    private void hideProgressBar() {
        // Reverses showProgressBarWithText by hiding the progress layout and showing the content
        // again.
        findViewById(R.id.stopProgressBarLayout).setVisibility(View.GONE);
        findViewById(R.id.stopActivityParent).setVisibility(View.VISIBLE);
    }

    private void showProgressBarWithText(String text) {
        // A null text leaves the progress layout untouched, but the content is still hidden below.
        if (text != null) {
            TextView view = (TextView) findViewById(R.id.progressBarText);
            view.setText(text);
            view.setVisibility(View.VISIBLE);
            findViewById(R.id.stopProgressBarLayout).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.stopActivityParent).setVisibility(View.GONE);
    }
}
