/*
 * Feeds title/value rows to a ListView from a private copy of the given list, replaced whole by
 * setData. Whether a row can be tapped comes from each item's clickable flag, and whether it shows
 * an icon comes from its type and icon resource.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.ShipmentDetailViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Title/value rows of the stop detail screen. Rows of an icon type show their icon; only rows
 * marked clickable can be tapped.
 */
public class ShipmentDetailsAdapter extends BaseAdapter {

    private final List<ShipmentDetailViewModel> items = new ArrayList<>();

    public ShipmentDetailsAdapter(List<ShipmentDetailViewModel> items) {
        // The items are copied, so changes to the caller's list show only after setData.
        this.items.addAll(items);
    }

    public void setData(List<ShipmentDetailViewModel> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ShipmentDetailViewModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row, instead of treating every row
        // as tappable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).clickable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shipment_detail, parent, false);
        }
        ShipmentDetailViewModel item = getItem(position);

        ((TextView) convertView.findViewById(R.id.itemText)).setText(item.title);
        ((TextView) convertView.findViewById(R.id.itemSubText)).setText(item.value);

        ImageView icon = (ImageView) convertView.findViewById(R.id.image);
        // A resource id of 0 means no icon. Visibility is set in both branches because a recycled
        // row may still show a previous row's icon.
        if (item.type == ShipmentDetailViewModel.ShipmentDetailViewModelType.TitleAndSubText || item.icon == 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageResource(item.icon);
            icon.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
