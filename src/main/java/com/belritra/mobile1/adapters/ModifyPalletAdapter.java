/*
 * Lists the items of a pallet as small cards, one card per view model. getView picks a combined
 * card for a group of several items or a single-item card otherwise. Both cards show the item's
 * stock keeping unit, its description and a green status strip when the item is scanned.
 */
package com.belritra.mobile1.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.adapters.model.MiniItemViewModel;
import com.belritra.mobile1.model.ShipmentItemStatus;

import java.util.List;

public class ModifyPalletAdapter extends ArrayAdapter<MiniItemViewModel> {

    private boolean isRemoving = false;

    public ModifyPalletAdapter(Context context, List<MiniItemViewModel> items, boolean isRemoving) {
        // Passes the list to ArrayAdapter, which getItem reads from by position.
        super(context, 1, 1, items);

        this.isRemoving = isRemoving;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        MiniItemViewModel child = getItem(position);

        // An itemCount of 0 (no item group: the stop does not combine items) or 1 gets the single
        // card; a larger count gets the combined card.
        if(child.itemCount <= 1)
            return getSingleItemView(convertView, viewGroup, child);
        else
            return getCombinedItemView(convertView, viewGroup, child);
    }

    private View getCombinedItemView(View convertView, ViewGroup viewGroup, MiniItemViewModel child) {
        // A new card is inflated on each call, so no state from an earlier row carries over.
        View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_combined_item_mini, viewGroup, false);
        ((TextView)rowView.findViewById(R.id.items_count)).setText(String.valueOf(child.itemCount));
        ((TextView)rowView.findViewById(R.id.stockKeepingUnit)).setText(child.stockKeepingUnit);
        ((TextView)rowView.findViewById(R.id.item_description)).setText(child.description);
        // Combined cards show the group's count in place of a customer name, so the customer row
        // is hidden.
        rowView.findViewById(R.id.customerNameRow).setVisibility(View.GONE);
        setItemStatusIndicator((LinearLayout) rowView.findViewById(R.id.item_status_container), child);
        return rowView;
    }

    @NonNull
    private View getSingleItemView(View convertView, ViewGroup viewGroup, MiniItemViewModel child) {
        View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_item_mini, viewGroup, false);
        // A tracking number takes the place of the customer name: exactly one of the two rows is
        // visible and the other is gone.
        if(child.hasTrackingNumber()) {
            ((TextView)rowView.findViewById(R.id.item_trackingNumber)).setText(child.trackingNumber);
            rowView.findViewById(R.id.customerNameRow).setVisibility(View.GONE);
            rowView.findViewById(R.id.trackingNumberRow).setVisibility(View.VISIBLE);
        } else {
            ((TextView)rowView.findViewById(R.id.customerName)).setText(child.ultimateConsigneeName);
            rowView.findViewById(R.id.customerNameRow).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.trackingNumberRow).setVisibility(View.GONE);
        }
        ((TextView)rowView.findViewById(R.id.stockKeepingUnit)).setText(child.stockKeepingUnit);
        ((TextView)rowView.findViewById(R.id.item_description)).setText(child.description);
        setItemStatusIndicator((LinearLayout) rowView.findViewById(R.id.item_status_container), child);
        return rowView;
    }

    private void setItemStatusIndicator(LinearLayout statusIndicatorLayout, MiniItemViewModel item){
        // Only the Scanned status shows the strip, with its background loaded through the
        // application context; every other status hides it.
        if(item.status == ShipmentItemStatus.Scanned) {
            statusIndicatorLayout.setVisibility(View.VISIBLE);
            statusIndicatorLayout.setBackground(ContextCompat.getDrawable(ETrackApp.getApp(), R.drawable.green_status_background));
        } else {
            statusIndicatorLayout.setVisibility(View.GONE);
        }
    }
}
