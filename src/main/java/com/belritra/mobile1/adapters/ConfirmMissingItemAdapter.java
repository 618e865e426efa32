/*
 * Builds a checkbox list of shipment items at a stop, or at each stop inside a combined stop, that
 * are neither fully scanned nor already marked missing, so the user can tick the ones to confirm.
 * Each row's checked state lives in a MissingItemViewModel. The two pKey getters split the list
 * into checked and unchecked items.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.MissingItemViewModel;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;

import java.util.ArrayList;
import java.util.List;

public class ConfirmMissingItemAdapter extends BaseAdapter {

    List<MissingItemViewModel> missingItemViewModels = new ArrayList<>();

    public ConfirmMissingItemAdapter(IStop stop) {
        setViewModelData(stop);
    }

    /**
     * For combinable stops, the items from StopItemGroup are filtered here with the scan and
     * missing-condition checks. Other stops supply their unscanned, not-missing items through the
     * stop itself.
     */
    private void setViewModelData(IStop stop) {
        missingItemViewModels.clear();
        List<ShipmentItem> missingItems = new ArrayList<>();
        for (Stop singleStop : stop.getStops()) {
            if (singleStop.canCombineItems()) {
                for (ShipmentItem shipmentItem : StopItemGroup.getShipmentItemGroupsForStop(singleStop)) {
                    if (!shipmentItem.isCompletelyScanned(singleStop) && !shipmentItem.hasMissingItemCondition(singleStop)) {
                        missingItems.add(shipmentItem);
                    }
                }
            } else {
                missingItems.addAll(singleStop.getNotScannedNotMissingItem());
            }
        }
        for (ShipmentItem shipmentItem : missingItems) {
            int combinedItemCount = 1;
            // The item's own stop is looked up within the given stop, because item counts are
            // taken per stop.
            final Stop stopFromGroup = shipmentItem.getStopFromGroup(stop);
            if (stopFromGroup.canCombineItems()) {
                // Only combinable stops get a count from StopItemGroup; items from other stops
                // keep a count of 1.
                combinedItemCount = StopItemGroup.getItemCountForStopItemGroup(stopFromGroup, shipmentItem.getUniqueKeyForItem(stopFromGroup));
            }
            // The label starts with the count when more than one item is combined, and otherwise
            // with the tracking number. A count of 3 gives "3 Items - SKU - description"; a count
            // of 1 gives "trackingNumber - SKU - description".
            String text = (combinedItemCount > 1 ? combinedItemCount + " Items" : shipmentItem.trackingNumber) + " - " + shipmentItem.stockKeepingUnit + " - " + shipmentItem.description;
            missingItemViewModels.add(new MissingItemViewModel(text, shipmentItem.pKey));
        }
    }

    @Override
    public int getCount() {
        return missingItemViewModels.size();
    }

    @Override
    public Object getItem(int position) {
        return missingItemViewModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        CheckBox checkBox;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.row_issue_type, viewGroup, false);

            // The checkbox is stored as the row's tag so a recycled row skips the lookup, and its
            // listener is attached only once, when the row is inflated.
            checkBox = view.findViewById(R.id.issueTypeCheckbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is read from the checkbox's tag rather than captured, because
                    // one checkbox serves different positions as rows are recycled.
                    int position = (Integer) buttonView.getTag();
                    missingItemViewModels.get(position).setChecked(buttonView.isChecked());
                }
            });
            view.setTag(checkBox);
        } else {
            checkBox = (CheckBox) view.getTag();
        }

        // The tag is updated before setChecked, because setChecked can fire the listener.
        // Otherwise the new state would be written into the model of the row's previous position.
        checkBox.setTag(position);
        checkBox.setText(missingItemViewModels.get(position).getText());
        checkBox.setChecked(missingItemViewModels.get(position).isChecked());

        return view;
    }

    /**
     * Returns the keys of checked items in list order. getUnselectedItemsPKey returns the rest, so
     * each model appears in exactly one of the two results.
     */
    public ArrayList<Long> getSelectedItemsPKey() {
       ArrayList<Long> selectedItemPkeys = new ArrayList<>();
       for (MissingItemViewModel item : missingItemViewModels) {
           if (item.isChecked()) {
               selectedItemPkeys.add(Long.valueOf(item.getTag()));
           }
       }
       return selectedItemPkeys;
    }

    public ArrayList<Long> getUnselectedItemsPKey() {
        ArrayList<Long> UnselectedItemPkeys = new ArrayList<>();
        for (MissingItemViewModel item : missingItemViewModels) {
            if (!item.isChecked()) {
                UnselectedItemPkeys.add(Long.valueOf(item.getTag()));
            }
        }
        return UnselectedItemPkeys;
    }
}
