/*
 * Shows items awaiting barcode assignment as an expandable list, with one header per shipment.
 * Each child is drawn as a single-item card or as a combined card when it stands for more than one
 * item. Both card kinds share setItemStatusIndicator, which shows a green Scanned badge, a salmon
 * Missing badge or no badge. updateData replaces the groups, and ids come from shipment and item
 * keys.
 */
package com.belritra.mobile1.adapters;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.adapters.model.AssignBarcodeItemGroupViewModel;
import com.belritra.mobile1.adapters.model.MiniItemViewModel;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ShipmentItemStatus;

import java.util.ArrayList;
import java.util.List;

public class AssignBarcodeAdapter extends BaseExpandableListAdapter {
    /**
     * Filled only through updateData, which copies the caller's elements in place of the old ones.
     */
    private final List<AssignBarcodeItemGroupViewModel> groups = new ArrayList<>();

    public void updateData(List<AssignBarcodeItemGroupViewModel> groups) {
        this.groups.clear();
        this.groups.addAll(groups);

        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).items.size();
    }

    @Override
    public AssignBarcodeItemGroupViewModel getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public MiniItemViewModel getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).shipmentPKey;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).itemPKey;
    }

    @Override
    public boolean hasStableIds() {
        // True because group and child ids come from shipmentPKey and itemPKey rather than
        // positions, so an id follows its item when the list changes.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_header_text, parent, false);
        }

        TextView headerLabel = (TextView) convertView.findViewById(R.id.header);
        // The group's shipment number is formatted into the localized header string.
        headerLabel.setText(String.format(Utility.getResourceString(R.string.assign_barcode_header), getGroup(groupPosition).shipmentNumber));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        MiniItemViewModel item = getChild(groupPosition, childPosition);
        // An itemCount of 0 or 1 gets the single card; a count of 5 gets the combined card showing
        // "5".
        if (item.itemCount <= 1) {
            return getSingleItemView(convertView, parent, item);
        } else {
            return getCombinedItemView(convertView, parent, item);
        }
    }

    /**
     * Both card builders inflate a fresh view instead of reusing convertView, so a recycled view
     * of the other layout is never bound with the wrong card kind.
     */
    private View getCombinedItemView(View convertView, ViewGroup parent, MiniItemViewModel item) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_combined_item_mini, parent, false);
        ((TextView) itemView.findViewById(R.id.items_count)).setText(String.valueOf(item.itemCount));
        ((TextView) itemView.findViewById(R.id.stockKeepingUnit)).setText(item.stockKeepingUnit);
        ((TextView) itemView.findViewById(R.id.item_description)).setText(item.description);
        // Combined cards hide the customer name row; only the count, SKU, description and status
        // are shown.
        itemView.findViewById(R.id.customerNameRow).setVisibility(View.GONE);

        LinearLayout statusIndicatorLayout = (LinearLayout) itemView.findViewById(R.id.item_status_container);
        setItemStatusIndicator(statusIndicatorLayout, item);
        return itemView;
    }

    @NonNull
    private View getSingleItemView(View convertView, ViewGroup parent, MiniItemViewModel item) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_mini, parent, false);
        // Only one identifying row is visible: the tracking number when the item has one,
        // otherwise the ultimate consignee's name.
        if (item.hasTrackingNumber()) {
            ((TextView) itemView.findViewById(R.id.item_trackingNumber)).setText(item.trackingNumber);
            itemView.findViewById(R.id.customerNameRow).setVisibility(View.GONE);
            itemView.findViewById(R.id.trackingNumberRow).setVisibility(View.VISIBLE);
        } else {
            ((TextView) itemView.findViewById(R.id.customerName)).setText(item.ultimateConsigneeName);
            itemView.findViewById(R.id.customerNameRow).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.trackingNumberRow).setVisibility(View.GONE);
        }
        ((TextView) itemView.findViewById(R.id.stockKeepingUnit)).setText(item.stockKeepingUnit);
        ((TextView) itemView.findViewById(R.id.item_description)).setText(item.description);
        LinearLayout statusIndicatorLayout = (LinearLayout) itemView.findViewById(R.id.item_status_container);
        setItemStatusIndicator(statusIndicatorLayout, item);
        return itemView;
    }

    private void setItemStatusIndicator(LinearLayout statusIndicatorLayout, MiniItemViewModel item) {
        // Scanned is checked first, so an item that is scanned and also flagged with a missing
        // condition shows Scanned.
        if (item.status == ShipmentItemStatus.Scanned) {
            statusIndicatorLayout.setVisibility(View.VISIBLE);
            statusIndicatorLayout.setBackground(ContextCompat.getDrawable(ETrackApp.getApp(), R.drawable.green_status_background));
            ((TextView) statusIndicatorLayout.findViewById(R.id.item_status)).setText(R.string.Scanned);
        } else if (item.hasMissingItemCondition) {
            statusIndicatorLayout.setVisibility(View.VISIBLE);
            statusIndicatorLayout.setBackground(ContextCompat.getDrawable(ETrackApp.getApp(), R.drawable.salmon_status_background));
            ((TextView) statusIndicatorLayout.findViewById(R.id.item_status)).setText(R.string.Missing);
        } else {
            // GONE removes the badge from the layout when the item is neither scanned nor missing.
            statusIndicatorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Unlike AccessorialAdapter, children here are selectable, so the list can report taps on
        // them.
        return true;
    }
}
