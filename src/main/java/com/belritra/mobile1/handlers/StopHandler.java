/*
 * Drives the user-facing flow for one stop: completing it, arriving, un-arriving, load-out
 * scanning and acting on the missing-item answer, by checking the stop's state and then showing
 * dialogs or starting activities. onComplete walks a fixed order of checks (pallets, missing
 * images, pending services, unconfirmed items, serial numbers, item conditions) and stops at the
 * first that applies, so one tap shows at most one prompt. Passing every check leads to the
 * checklist screen or the shipment acceptance screen. Arrival may first collect an early or late
 * reason, then either opens a load-in scan or records the arrival as "MNA" or, via geofence,
 * "GFA". Registered listeners are told after each arrival and un-arrival.
 */
package com.belritra.mobile1.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.BaseActivity;
import com.belritra.mobile1.activities.CaptureSerialNumberActivity;
import com.belritra.mobile1.activities.ChecklistItemsActivity;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.activities.LoadInOutActivity;
import com.belritra.mobile1.activities.ServicesActivity;
import com.belritra.mobile1.activities.ShipmentAcceptanceActivity;
import com.belritra.mobile1.activities.ShipmentItemsActivity;
import com.belritra.mobile1.controls.AcknowledgeNotScannedNonMissingItemsDialogBuilder;
import com.belritra.mobile1.controls.ConfirmMissingItemsAlertDialogBuilder;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.transactions.StopGeofenceTransitionsTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StopHandler {
    public interface StopEventListener {
        void afterArrive();

        void afterUnArrive();
    }

    /**
     * The activity that shows every dialog and starts every screen; screens started for result
     * report back to it.
     */
    private final Activity context;
    private final IStop stop;
    /**
     * Filled only by setStopEventHandler; nothing removes entries, and a listener added twice is
     * called twice.
     */
    private List<StopEventListener> eventListeners = new ArrayList<>();

    public StopHandler(Activity context, IStop stop) {
        this.context = context;
        this.stop = stop;
    }

    /**
     * A stop that is already complete skips every check and goes straight to acceptance.
     */
    public void onComplete() {
        if (stop.isComplete()) {
            showShipmentAcceptanceScreen();
        } else {
            // Pallet checks apply only to stops that can have pallets; open pallets are checked
            // before sealed ones, and each one blocks completion with an OK-only dialog and
            // returns.
            if (stop.canHavePallets()) {
                if (stop.hasOpenPallets()) {
                    new EtrackAlertDialogBuilder(context)
                            .setMessage(R.string.shipment_with_unused_pallets)
                            .setTitle(R.string.cannot_complete_stop)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                if (stop.shouldUnpackPallet()) {
                    new EtrackAlertDialogBuilder(context)
                            .setMessage(R.string.shipment_with_sealed_pallets)
                            .setTitle(R.string.cannot_complete_stop)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

            }

            // The missing-image warning needs a camera; on a device without one this check is
            // passed over and the services check runs next.
            if (stop.hasItemConditionsWithMissingImages() && Utility.isCameraPresent()) {
                Analytic.setData("Activity", "RequireImageWarning", "ShipmentItemsActivity", null);
                new EtrackAlertDialogBuilder(context)
                        .setMessage(R.string.item_conditions_with_missing_images)
                        .setTitle(R.string.images_missing)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else if (stop.hasServicesWithoutAnyResponse()) {
                confirmMissingServices();
            } else if (stop.hasUnconfirmedItems()) {
                confirmItems();
            } else if (stop.isSerialNumberEnabledAndRequired() && !stop.getScannedStopItemTransactionsWithoutSerialNumber()
                    .isEmpty()) {
                // Serial capture runs only when serial numbers are enabled and required and at
                // least one scanned item transaction lacks a serial number.
                startCaptureSerialNumberActivity();
            } else {
                // Reached only when none of the earlier checks applied.
                showNoItemConditions();
            }
        }
    }

    private void startCaptureSerialNumberActivity() {
        Intent intent = new Intent(context, CaptureSerialNumberActivity.class);
        BaseActivity.addStopInformationToIntent(intent, stop);
        // Request code Serial_Number lets the activity find the serial-capture result in
        // onActivityResult.
        context.startActivityForResult(intent, Constants.RequestCode.Serial_Number);
    }

    private void confirmItems() {
        Analytic.setData("Activity", "MissingItemWarning", "ShipmentItemsActivity", null);

        // When all items must be confirmed, OK sends the user back to the item screen; otherwise
        // the missing-items dialog built for this stop is shown.
        if (stop.shouldConfirmAllItems()) {
            new EtrackAlertDialogBuilder(context).setTitle(
                    R.string.unconfirmed_item_dialog_title).setMessage(
                    R.string.unconfirmed_item_dialog_message).setPositiveButton(
                    R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            navigateToItemScreen();
                        }
                    }).create().show();
        } else {
            new ConfirmMissingItemsAlertDialogBuilder(context, stop)
                    .create()
                    .show();
        }
    }

    private void confirmMissingServices() {
        Analytic.setData("Activity", "PendingServicesWarning", "ShipmentItemsActivity", null);

        new EtrackAlertDialogBuilder(context)
                .setTitle(R.string.services_pending_title)
                .setMessage(R.string.services_pending_message)
                .setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the services screen for this stop, where the pending responses
                        // can be given.
                        Intent intent = new Intent(context, ServicesActivity.class);
                        context.startActivity(BaseActivity.addStopInformationToIntent(intent, stop));
                    }
                }).show();
    }

    private void showNoItemConditions() {
        // With no scanned items the condition prompt is skipped; with some, Yes moves on and No
        // just closes the dialog, leaving the user on the current screen.
        if (!stop.hasScannedItems()) {
            showNextScreen();
        }
        else {
            new EtrackAlertDialogBuilder(context)
                    .setMessage(R.string.add_item_condition_confirmation)
                    .setTitle(R.string.add_item_condition_confirmation_title)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showNextScreen();
                                }
                            }).setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    private void showNextScreen() {
        // Stops with checklist items go through the contractor checklist first; the others go
        // straight to acceptance.
        if (!stop.hasChecklistItems()) {
            showShipmentAcceptanceScreen();
        } else {
            showContractorChecklistItemScreen();
        }
    }

    private void showShipmentAcceptanceScreen() {
        Intent intent = BaseActivity.addStopInformationToIntent(new Intent(context, ShipmentAcceptanceActivity.class), stop);
        context.startActivity(intent);
    }

    private void showContractorChecklistItemScreen() {
        // Checklist type ContractorChecklistItems together with request code Checklist identifies
        // the contractor checklist result, which is expected to lead to onChecklistComplete.
        Intent intent = new Intent(context, ChecklistItemsActivity.class).putExtra("ChecklistItemType", Constants.IntentExtras.ContractorChecklistItems);
        BaseActivity.addStopInformationToIntent(intent, stop);

        context.startActivityForResult(intent, Constants.RequestCode.Checklist);
    }

    public void onViewSummary() {
        showShipmentAcceptanceScreen();
    }

    public void onChecklistComplete() {
        showShipmentAcceptanceScreen();
    }

    /**
     * When an early or late reason is needed, arrival waits for the reason-added callback;
     * otherwise it proceeds at once with the same geofence flag.
     */
    public void arrive(final boolean throughGeofence) {
        if (stop.shouldAddEarlyReason() || stop.shouldAddLateReason()) {
            OutsideServiceWindowReasonHandler outsideServiceWindowReasonHandler = new OutsideServiceWindowReasonHandler();
            outsideServiceWindowReasonHandler.setOnOutsideServiceWindowReasonAddedListener(new OutsideServiceWindowReasonHandler.OnOutsideServiceWindowReasonAddedListener() {
                @Override
                public void onOutsideServiceWindowReasonAdded() {
                    onArriveEvent(throughGeofence);
                }
            });

            outsideServiceWindowReasonHandler.addOutsideServiceWindowReason(this.context, stop);
        } else {
            onArriveEvent(throughGeofence);
        }
    }

    private void onArriveEvent(boolean throughGeofence) {
        // With load-in scanning on, arrival is not recorded here: a missing check-in barcode shows
        // the manual-arrival alert, and a present one opens the load-in scan.
        if (stop.loadInOutScanEnabled()) {
            if (Utility.isNullOrEmpty(stop.checkinBarcode())) {
                displayUnableToScanBarcodeAlert(throughGeofence);
            } else {
                loadInScan(throughGeofence);
            }
        } else {
            performStopArrival(throughGeofence);
        }
    }

    private void performStopArrival(boolean throughGeofence) {
        // Defaults are the current time and manual mode "MNA"; a geofence arrival replaces both.
        Date updatedOn = new Date();
        String arrivalCompletionMode = "MNA";
        // Uses the first geofence entry time found across the stop's keys, in order. For keys [5,
        // 7], where 5 has no transaction and 7 has an entry time T, the arrival is recorded at T
        // with mode "GFA". With no entry time found, the current time is kept.
        if(throughGeofence) {
            LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(new Intent("GeofenceNotificationCompleteEvent"));
            for(long stopPkey: stop.getPKeys()){
                StopGeofenceTransitionsTransaction stopTrans = StopGeofenceTransitionsTransaction.getForStop(stopPkey);
                if(stopTrans != null && stopTrans.geofenceEnteredAt != null){
                    updatedOn = stopTrans.geofenceEnteredAt;
                    break;
                }
            }
            arrivalCompletionMode = "GFA";
        }
        stop.arrive(arrivalCompletionMode, updatedOn);
        // Listeners are notified only after the stop has recorded its arrival.
        afterArriveEvent();
    }

    /**
     * The dismiss listener sends the geofence-complete broadcast for a geofence arrival however
     * the dialog closes, Cancel included.
     */
    private void displayUnableToScanBarcodeAlert(final boolean throughGeofence) {

        new EtrackAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.unable_to_scan_barcode))
                .setMessage(context.getString(R.string.unable_to_scan_barcode_message))
                .setNegativeButton(context.getString(R.string.cancel), null)
                .setPositiveButton(context.getString(R.string.arrive_manually), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        performStopArrival(throughGeofence);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if(throughGeofence)
                            LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(new Intent("GeofenceNotificationCompleteEvent"));
                    }
                })
                .show();
    }

    private void loadInScan(boolean throughGeofence) {
        // The LoadIn type extra tells the shared load-in/out screen which scan to run.
        Intent intent = new Intent(context, LoadInOutActivity.class).putExtra("LoadInOutEvent", Constants.LoadInOutType.LoadIn);
        BaseActivity.addStopInformationToIntent(intent, stop);

        // A geofence-started load-in runs as a plain activity marked ThroughGeofence, so no result
        // comes back here. A manual load-in waits for the result of REQUEST_LOAD_IN_SCAN.
        if(throughGeofence){
            LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(new Intent("GeofenceNotificationCompleteEvent"));
            intent.putExtra("ThroughGeofence", true);
            context.startActivity(intent);
        }
        else {
            // Request code REQUEST_LOAD_IN_SCAN is for load-in and REQUEST_LOAD_OUT_SCAN is for
            // load-out.
            context.startActivityForResult(intent, Constants.RequestCode.REQUEST_LOAD_IN_SCAN);
        }
    }

    /**
     * Load-out always waits for a result under REQUEST_LOAD_OUT_SCAN and has no geofence variant.
     */
    public void loadOutScan() {
        Intent intent = new Intent(context, LoadInOutActivity.class).putExtra("LoadInOutEvent", Constants.LoadInOutType.LoadOut);
        BaseActivity.addStopInformationToIntent(intent, stop);
        context.startActivityForResult(intent, Constants.RequestCode.REQUEST_LOAD_OUT_SCAN);
    }

    private void afterArriveEvent() {
        // Listeners are called in the order they were registered.
        for (StopEventListener eventHandler : eventListeners) {
            eventHandler.afterArrive();
        }
    }

    private void afterUnArriveEvent() {
        for (StopEventListener eventHandler : eventListeners) {
            eventHandler.afterUnArrive();
        }
    }

    public void setStopEventHandler(StopEventListener stopEventHandler) {
        eventListeners.add(stopEventHandler);
    }

    /**
     * The stop's state is reset before listeners are told, so they see it already un-arrived.
     */
    public void unArrive() {
        stop.unArrive();
        afterUnArriveEvent();
    }

    /**
     * Selected items are marked missing and item groups are refreshed for all of the stop's stops;
     * an empty selection skips both. With no unselected items left, onComplete runs again to reach
     * the next check. For example, selected [3] and unselected [] marks item 3 and re-runs
     * onComplete, while any unselected key shows the acknowledgement dialog instead.
     */
    public void handleMissingItemResponse(ArrayList<Long> selectedItemsPKey, ArrayList<Long> unselectedItemsPKey) {
        if(!selectedItemsPKey.isEmpty()){
            stop.markItemsAsMissing(selectedItemsPKey);
            RouteStore.getInstance().updateItemGroupsForStops(stop.getStops());
        }

        if(unselectedItemsPKey.isEmpty()){
            onComplete();
        }
        else {
            new AcknowledgeNotScannedNonMissingItemsDialogBuilder(context, unselectedItemsPKey, stop).create().show();
        }
    }

    /**
     * Also used by the OK button of the confirm-all-items dialog in confirmItems.
     */
    public void navigateToItemScreen() {
        Intent intent = new Intent(context, ShipmentItemsActivity.class);
        BaseActivity.addStopInformationToIntent(intent, stop);
        context.startActivity(intent);
    }
}
