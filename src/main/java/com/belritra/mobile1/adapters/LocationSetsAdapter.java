/*
 * Feeds a list of location sets into a ListView, one row per set, showing its condition location
 * codes joined into a single line. The list is held by reference and can be swapped with
 * updateData.
 */
package com.belritra.mobile1.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.model.data.ConditionLocationCode;

import java.util.ArrayList;
import java.util.List;

public class LocationSetsAdapter extends BaseAdapter {

    private List<LocationSet> conditionSets = null;

    public LocationSetsAdapter(List<LocationSet> conditionSets) {
        this.conditionSets = conditionSets;
    }

    @Override
    public int getCount() {
        return conditionSets.size();
    }

    @Override
    public Object getItem(int i) {
        return conditionSets.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates the row only when no recycled view is given; a recycled view is refilled with
        // this position's set.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_location_set, parent, false);
        }

        LocationSet conditionSet = conditionSets.get(position);
        // The row's id is its position and its tag is the set itself, so a click handler can read
        // the set straight from the row.
        view.setId(position);
        view.setTag(conditionSet);
        ((TextView) view.findViewById(R.id.locationCodes)).setText(conditionSet.toString());

        return view;
    }

    /**
     * Only swaps the list; the caller must call notifyDataSetChanged for the rows to change.
     */
    public void updateData(List<LocationSet> locationSets) {
        this.conditionSets = locationSets;
    }

    public static class LocationSet {
        public List<ConditionLocationCode> codes = new ArrayList<>();

        @Override
        public String toString() {
            // Joins each code's toString text with a comma and a space, so two codes A and B read
            // "A, B" and an empty set gives an empty string.
            return TextUtils.join(", ", this.codes);
        }

        public void setLocationCodes(List<ConditionLocationCode> codes) {
            this.codes = codes;
        }

        public int getNoOfCodes() {
            return this.codes.size();
        }
    }
}
