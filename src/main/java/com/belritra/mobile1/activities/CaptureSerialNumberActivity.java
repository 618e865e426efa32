package com.belritra.mobile1.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.CaptureSerialNumberAdapter;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;

import java.util.List;

/**
 * An activity for capturing an user input for Serial number on a Stop-level.
 */
public class CaptureSerialNumberActivity extends BaseActivity {

    CaptureSerialNumberAdapter captureSerialNumberAdapter;

    IStop stop;

    List<StopItemTransaction> itemsWithoutSerialNumber;

    /**
     * Whether the workflow of this activity was completed through the Proceed button. Decides
     * which result code is set when the activity finishes.
     */
    boolean isActivityWorkflowCompleted;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_serial_number);

        stop = RouteStore.getInstance().getStopBy(getIntent());
        itemsWithoutSerialNumber = stop.getScannedStopItemTransactionsWithoutSerialNumber();
        initialiseUI();

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        setTitle(getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitleWithoutSpace(title);
    }


    /**
     * Initialises data and refreshable widgets.
     */
    private void initialiseUI() {
        setButtonListener();

        ListView itemsWithoutSerialNumberList = (ListView) findViewById(R.id.item_without_serial_number_list);
        captureSerialNumberAdapter = new CaptureSerialNumberAdapter(itemsWithoutSerialNumber, this);
        itemsWithoutSerialNumberList.setAdapter(captureSerialNumberAdapter);
    }

    /**
     * Iterates the transactions which are missing serial numbers and saves the entered serial
     * numbers for particular items.
     *
     * @return True, if at least one item still has no serial number entered; false otherwise
     */
    private boolean actuallySaveSerialNumber() {
        // Single-element array so the lambda can set the flag; a captured local boolean would have
        // to be effectively final.
        final boolean[] itemWithoutSerialNumberFound = {false};
        Stream.of(itemsWithoutSerialNumber)
                .forEach(i -> {
                    final CaptureSerialNumberAdapter.CaptureSerialNumberViewModel model =
                            captureSerialNumberAdapter.getSerialNumberModelFor(i.shipmentItemPKey);

                    // An item with no entry in the adapter is stored with an empty serial number
                    // and counts as still missing.
                    i.serialNumber = model != null ? model.serialNumber : "";
                    // More than one combined item means this row stands for a group, so the same
                    // serial number is copied to every item of that group at the stop.
                    boolean doesTransactionBelongsToCombineItemGroup = model != null && model.combinedItemCount > 1;

                    if (i.serialNumber == null || i.serialNumber.isEmpty()) {
                        itemWithoutSerialNumberFound[0] = true;
                    } else {
                        if (doesTransactionBelongsToCombineItemGroup) {
                            ShipmentItem shipmentItem = ShipmentItem.getByPKey(i.shipmentItemPKey);
                            // Resolves the stop the group belongs to from this activity's stop;
                            // the group lookup and each sibling transaction are keyed on that
                            // stop, not on this.stop directly.
                            Stop stop = shipmentItem.getStopFromGroup(this.stop);
                            for (ShipmentItem item : StopItemGroup.getShipmentItemsForGroup(stop, shipmentItem.getUniqueKeyForItem(stop))) {
                                StopItemTransaction transactionForSharedItems = StopItemTransaction.getFor(item.pKey,
                                        stop.pKey);
                                transactionForSharedItems.serialNumber = model.serialNumber;
                                transactionForSharedItems.save();
                            }
                        }
                        // Saved only when a serial number is present, so an empty entry never
                        // overwrites what is stored.
                        i.save();
                    }

                });
        return itemWithoutSerialNumberFound[0];
    }

    /**
     * For Back button, saves the entered serial numbers and finishes the activity without
     * completing the workflow. In case of Proceed button, finishes the workflow only if all
     * items are having serial numbers.
     */
    private void setButtonListener() {
        findViewById(R.id.back_action_button).setOnClickListener(v -> {
            // Back still persists whatever was entered, even when some items remain empty; the
            // missing-number result is ignored here.
            actuallySaveSerialNumber();
            isActivityWorkflowCompleted = false;
            finishActivityWorkflow();
        });

        findViewById(R.id.proceed_action_button).setOnClickListener(v -> {

            //check missing serial number here
            if (actuallySaveSerialNumber()) {
                Toast.makeText(CaptureSerialNumberActivity.this, R.string.serial_number_missing_message,
                        Toast.LENGTH_LONG).show();
            } else {
                isActivityWorkflowCompleted = true;
                finishActivityWorkflow();
            }
        });
    }

    /**
     * According to current location in activity workflow, sets type of operation to be performed
     * for the corresponding UI action
     */
    private void finishActivityWorkflow() {
        if (isActivityWorkflowCompleted) {
            setResult(RESULT_OK);
        } else {
            // Non-OK result code tells the caller the workflow was left via Back rather than
            // completed.
            setResult(Constants.ResultCodes.SerialNumberResponseIncomplete);
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Item_serial_number_barcode_scan_request is the scan request; its result carries the
            // scanned value under "barcode" and the item under "shipmentItemPKey".
            if (requestCode == Constants.RequestCode.Item_serial_number_barcode_scan_request) {
                saveAndUpdateResultantData(data);
            }
        }
    }

    private void saveAndUpdateResultantData(Intent data) {
        String serialNumber = data.getStringExtra("barcode");
        // -1 when the extra is absent, which matches no item in the adapter.
        long shipmentItemPKey = data.getLongExtra("shipmentItemPKey", -1L);
        Toast.makeText(CaptureSerialNumberActivity.this, "Serial Number scanned : "+serialNumber,
                Toast.LENGTH_LONG).show();
        // Only updates the adapter's view model; nothing is saved until Back or Proceed runs
        // actuallySaveSerialNumber.
        captureSerialNumberAdapter.updateSerialNumberFor(shipmentItemPKey, serialNumber);
        captureSerialNumberAdapter.notifyDataSetChanged();
    }
}
