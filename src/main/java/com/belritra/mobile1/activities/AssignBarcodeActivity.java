/*
 * Lets the user attach a scanned barcode, passed in the "barcode" intent extra, to one shipment
 * item of the stop resolved from the launching intent. onCreate resolves the stop and builds the
 * expandable list, and onResume refills the adapter from that stop and expands all groups. A child
 * tap looks up the item by the row id, asks for confirmation, then saves the barcode as the
 * tracking number of that item. When the item's stop combines items, every item in its group gets
 * the barcode, and each is also scanned before the stop's item groups are rebuilt and the screen
 * closes.
 */
package com.belritra.mobile1.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.AssignBarcodeAdapter;
import com.belritra.mobile1.adapters.model.AssignBarcodeItemGroupViewModel;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.ScanProcessor;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;
import com.belritra.mobile1.model.data.transactions.ItemTrackingNumberTransaction;

import java.util.ArrayList;
import java.util.List;

public class AssignBarcodeActivity extends BaseActivity {

    private AssignBarcodeAdapter adapter;
    private ExpandableListView listView;
    private String barcode;
    private IStop stop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_barcode);

        setStop();
        barcode = getIntent().getStringExtra("barcode");
        TextView headerText = (TextView) findViewById(R.id.headerText);
        headerText.setText(String.format(getString(R.string.associate_barcode_header), barcode));

        setupListView();

        Analytic.sendScreenView("AssignBarcodeActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter data is rebuilt on every resume so the list reflects the stop's current
        // items. The expansion loop must follow this call because the group count comes from the
        // new data.
        adapter.updateData(AssignBarcodeItemGroupViewModel.mapFrom(stop));

        int groupCount = adapter.getGroupCount();

        // All groups are expanded here because group clicks are consumed below, so the user has no
        // other way to open them.
        for (int i = 0; i < groupCount; i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the home (up) button finishes the screen, but true is returned for every item, so
        // any menu selection is reported as handled.
        if (item.getItemId() == android.R.id.home)
            this.finish();

        return true;
    }

    private void setStop() {
        // onResume maps this stop into the list, so it must be set in onCreate before the first
        // resume.
        stop = RouteStore.getInstance().getStopBy(getIntent());
    }

    private void setupListView() {
        listView = (ExpandableListView) findViewById(R.id.listView);
        listView.setAdapter(adapter = new AssignBarcodeAdapter());

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long itemPKey) {
                // The id given here is treated as the ShipmentItem primary key; the adapter is
                // what supplies it.
                onItemSelected(itemPKey);
                return true;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                // Consuming every group click stops the list from collapsing or expanding groups
                // on tap.
                return true; //disable collapse all
            }
        });
    }

    private void onItemSelected(long itemPKey) {
        final ShipmentItem shipmentItem = ShipmentItem.getByPKey(itemPKey);

        new EtrackAlertDialogBuilder(this)
                .setTitle(R.string.assign_new_barcode_title)
                .setMessage(String.format(getString(R.string.assign_new_barcode_message), barcode, shipmentItem.description.trim()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The barcode is assigned only on Yes; No has no listener and just closes
                        // the dialog.
                        associateBarcode(shipmentItem);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void associateBarcode(ShipmentItem shipmentItem) {
        // The item's own stop is looked up within the current stop's group; it may be null, which
        // the steps below check before scanning or regrouping.
        Stop stopForItem = shipmentItem.getStopFromGroup(stop);
        List<ShipmentItem> shipmentItemsForGroup = new ArrayList<>();

        // A null stopForItem is treated as a stop that does not combine items.
        if (stopForItem != null && stopForItem.canCombineItems()) {
            // Items that share the unique key within a combining stop are handled as one unit, so
            // all of them receive the same barcode.
            shipmentItemsForGroup = StopItemGroup.getShipmentItemsForGroup(stopForItem, shipmentItem.getUniqueKeyForItem(stopForItem));
        } else {
            shipmentItemsForGroup.add(shipmentItem);
        }

        for (ShipmentItem item : shipmentItemsForGroup) {
            ItemTrackingNumberTransaction transaction = ItemTrackingNumberTransaction.getFor(item);
            transaction.trackingNumber = barcode;
            transaction.save();

            // Without a resolved stop only the tracking number is saved and no scan is recorded.
            if (stopForItem != null) {
                ScanProcessor.scanItem(stopForItem, item);
            }
        }

        if (stopForItem != null) {
            // Groups are rebuilt after all scans so they reflect the items' new state.
            RouteStore.getInstance().updateItemGroupsForStop(stopForItem);
        }

        finish();
    }
}
