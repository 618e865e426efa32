/*
 * Shows the stops that belong to a combined stop, one summary row per stop view model, in the
 * model's natural sort order. Taps on any row's summary view are relayed to every listener
 * registered through setOnItemTapListener. The constructor fills the list through updateData.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.StopViewModel;
import com.belritra.mobile1.controls.StopSummaryView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CombinedStopDetailsAdapter extends BaseAdapter {
    private final List<StopViewModel> items = new ArrayList<>();
    private final List<StopSummaryView.IStopItemTapListener> listeners = new ArrayList<>();

    public CombinedStopDetailsAdapter(List<StopViewModel> stops) {
        updateData(stops);
    }

    public void setOnItemTapListener(StopSummaryView.IStopItemTapListener listener) {
        listeners.add(listener);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public StopViewModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the stops' pKeys rather than positions.
        return getItem(position).pKey;
    }

    @Override
    public View getView(int position, View view, final ViewGroup viewGroup) {
        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.row_stop_in_combined_stop, viewGroup, false);
        }
        final StopSummaryView stopSummary = view.findViewById(R.id.stopSummary);
        stopSummary.setModel(getItem(position));
        // The tap is relayed with the key and item type the summary reports, not with the row
        // position.
        stopSummary.setOnItemTapListener(new StopSummaryView.IStopItemTapListener() {
            @Override
            public void onItemTapped(final long pKey, final StopItemType item) {
                onStopSummaryItemTapped(pKey,item);
            }
        });
        return view;
    }

    private void onStopSummaryItemTapped(long stopPKey, StopSummaryView.IStopItemTapListener.StopItemType itemType) {
        for(StopSummaryView.IStopItemTapListener listener : listeners) {
            listener.onItemTapped(stopPKey, itemType);
        }
    }

    public void updateData(List<StopViewModel> stops) {
        // Sorts the caller's list in place using StopViewModel's own ordering, so the list passed
        // in is reordered too. The adapter then keeps its own list of the elements, so later
        // changes to the caller's list don't appear until updateData runs again.
        Collections.sort(stops);
        items.clear();
        items.addAll(stops);
        notifyDataSetChanged();
    }
}
