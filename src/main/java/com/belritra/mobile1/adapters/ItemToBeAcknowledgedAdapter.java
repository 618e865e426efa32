/*
 * Lists the shipment items to be acknowledged, resolved once from their keys at construction. Each
 * row shows either the item's tracking number or, at stops that combine items, the number of items
 * in its group, followed by SKU and description.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;

import java.util.ArrayList;

public class ItemToBeAcknowledgedAdapter extends BaseAdapter {
    ArrayList<ShipmentItem> itemsToBeConfirm = new ArrayList<>();
    ArrayList<Long> itemsPKey = new ArrayList<>();
    IStop stop;

    /**
     * Keys are looked up in the given order; a repeated key gives a repeated row.
     */
    public ItemToBeAcknowledgedAdapter(ArrayList<Long> items, IStop stop) {
        this.itemsPKey = items;
        this.stop = stop;
        getShipmentItemsForPKey();
    }

    private void getShipmentItemsForPKey() {
        for(Long itemPKey : itemsPKey){
            itemsToBeConfirm.add(ShipmentItem.getByPKey(itemPKey));
        }
    }

    @Override
    public int getCount() {
        return itemsToBeConfirm.size();
    }

    @Override
    public Object getItem(int i) {
        return itemsToBeConfirm.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            view = layoutInflater.inflate(R.layout.row_item_text, viewGroup, false);
        }

        ShipmentItem shipmentItem = (ShipmentItem) this.getItem(i);

        int items = 1;
        Stop stopForItem;
        // The stop is resolved per item from the given stop's group, and that stop decides whether
        // items combine.
        stopForItem = shipmentItem.getStopFromGroup(stop);
        if (stopForItem.canCombineItems()) {
            items = StopItemGroup.getShipmentItemsForGroup(stopForItem, shipmentItem.getUniqueKeyForItem(stopForItem)).size();
        }

        final TextView itemText = (TextView) view.findViewById(R.id.itemToBeScan);

        // A combined group of 3 reads "3 Items - SKU - description"; a lone item, or one at a stop
        // that does not combine, shows its tracking number in front instead.
        String itemDescription = (items > 1)? String.valueOf(items)+" Items" : shipmentItem.trackingNumber;
        itemDescription+=" - " + shipmentItem.stockKeepingUnit + " - " + shipmentItem.description ;
        itemText.setText(itemDescription);

        return view;
    }
}
