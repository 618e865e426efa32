/*
 * Shows one editable row per stop item transaction that still needs a serial number, and keeps the
 * typed or scanned values in a list of view models. The constructor resolves each transaction's
 * shipment item and stop and builds a model for it. getView binds a model to a possibly recycled
 * row. Both the row's text watcher and outside callers write values back through
 * updateSerialNumberFor, which matches rows by shipment item key. The scan button passes that key
 * to a barcode activity started for a result, which the hosting activity receives under the scan
 * request code.
 */
package com.belritra.mobile1.adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ItemBarcodeScanActivity;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;

import java.util.ArrayList;
import java.util.List;

public class CaptureSerialNumberAdapter extends BaseAdapter {

    /**
     * Holds what one row shows; serialNumber is the value being edited, and this adapter does not
     * persist it.
     */
    public class CaptureSerialNumberViewModel {
        public String description;
        public String serialNumber;
        public long shipmentItemPKey;
        public int combinedItemCount;

        CaptureSerialNumberViewModel(ShipmentItem item, StopItemTransaction transaction, int combinedItemCount) {
            this.shipmentItemPKey = transaction.shipmentItemPKey;
            // Combined items show a count instead of a tracking number: with combinedItemCount 3
            // the text is "3 Items - <sku> - <description>", and with 1 it starts with the item's
            // tracking number.
            this.description = String.format("%s - %s - %s", combinedItemCount>1? combinedItemCount+" Items":item.getTrackingNumber(), item.stockKeepingUnit, item.description);
            this.serialNumber = transaction.serialNumber;
            this.combinedItemCount = combinedItemCount;
        }
    }

    private List<CaptureSerialNumberViewModel> itemViewModelList = new ArrayList<>();
    private Activity activity;
    public CaptureSerialNumberAdapter(List<StopItemTransaction> withoutSerialNumber, Activity activity) {
        this.activity = activity;
        setShipmentItemsList(withoutSerialNumber);
    }

    private void setShipmentItemsList(List<StopItemTransaction> shipmentItemList) {
        for (StopItemTransaction stopItemTransaction: shipmentItemList) {
            ShipmentItem shipmentItem = ShipmentItem.getByPKey(stopItemTransaction.shipmentItemPKey);
            Stop stop = Stop.getByPKey(stopItemTransaction.stopPKey);
            // Items are counted as a group only when the stop allows combining and the item is not
            // in a pallet at that stop; otherwise the row stands for one item.
            int itemCount = stop.canCombineItems() && !shipmentItem.isInPallet(stop.pKey)?
                    StopItemGroup.getItemCountForStopItemGroup(stop, shipmentItem.getUniqueKeyForItem(stop))
                    :1;

            itemViewModelList.add(new CaptureSerialNumberViewModel(shipmentItem, stopItemTransaction, itemCount));
        }
    }

    @Override
    public int getCount() {
        return itemViewModelList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemViewModelList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are positions, not database keys.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows cache their child views in a holder, so later binds of a recycled row skip
        // findViewById.
        if(convertView==null) {
            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_item_without_serial_number, parent, false);
            holder.item = (TextView)convertView.findViewById(R.id.item_without_serial_number_textview);
            holder.serialNumber = (EditText) convertView.findViewById(R.id.serial_number_input);
            holder.scanButton = (TextView) convertView.findViewById(R.id.scan_button);
            convertView.setTag(holder);

            // Each child is also stored under its own id as a tag key, alongside the holder tag.
            convertView.setTag(R.id.item_without_serial_number_textview, holder.item);
            convertView.setTag(R.id.serial_number_input, holder.serialNumber);
            convertView.setTag(R.id.scan_button, holder.scanButton);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The row position is kept in the view ids so recycled views map to the current item
        holder.item.setId(position);
        holder.serialNumber.setId(position);
        holder.scanButton.setId(position);

        holder.item.setText(itemViewModelList.get(position).description);
        holder.serialNumber.setText(itemViewModelList.get(position).serialNumber);
        holder.serialNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The position is read from the view id when the text changes, not taken from the
                // bind-time parameter, so the edit reaches whatever item the recycled row shows
                // now.
                final int position = holder.serialNumber.getId();

                CaptureSerialNumberViewModel model = itemViewModelList.get(position);
                // Writes back by shipment item key, because the view id is the only link from the
                // row to its model.
                updateSerialNumberFor(model.shipmentItemPKey, charSequence.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The key sent to the scanner comes from the position captured at bind time; the request
        // code lets the activity tell this result apart from others.
        holder.scanButton.setOnClickListener(v -> {
            activity.startActivityForResult(new Intent(activity, ItemBarcodeScanActivity.class)
                    .putExtra("shipmentItemPKey", itemViewModelList.get(position).shipmentItemPKey), Constants.RequestCode.Item_serial_number_barcode_scan_request);
        });
        return convertView;
    }

    public void updateSerialNumberFor(long shipmentItemPKey, String serialNumber) {
        // Finds the first model with the key. If none matches, the value is dropped without error;
        // with duplicate keys, only the first model is updated.
        CaptureSerialNumberViewModel model = Stream.of(itemViewModelList).filter(item -> item.shipmentItemPKey == shipmentItemPKey).findFirst().orElse(null);
        if (model != null) {
            model.serialNumber = serialNumber.trim();
        }
    }

    public CaptureSerialNumberViewModel getSerialNumberModelFor(long shipmentItemPKey) {
        // Unlike updateSerialNumberFor, this throws when no model has the key, so callers must
        // pass a key that is in this list.
        CaptureSerialNumberViewModel model = Stream.of(itemViewModelList).filter(item -> item.shipmentItemPKey == shipmentItemPKey).findFirst().get();
        return model;
    }

    private class ViewHolder {
        EditText serialNumber;
        TextView scanButton;
        TextView item;
    }
}
