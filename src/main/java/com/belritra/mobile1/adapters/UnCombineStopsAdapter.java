/*
 * Lists the individual stops held by one IStop as read-only summary rows and forwards taps on
 * their parts to every registered listener. The constructor takes the list unsorted; updateData
 * reloads it, sorts it by group id and refreshes the view. Each row binds a StopSummaryView from a
 * StopViewModel built from its Stop.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.StopViewModel;
import com.belritra.mobile1.controls.StopSummaryView;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UnCombineStopsAdapter extends BaseAdapter {
    private final IStop stop;
    /**
     * setOnItemTapListener only appends to this list and nothing removes entries, so a listener
     * added twice is notified twice.
     */
    final List<StopSummaryView.IStopItemTapListener> listeners = new ArrayList<>();

    private List<Stop> stops;

    public UnCombineStopsAdapter(IStop stop) {
        this.stop = stop;
        this.stops = stop.getStops();
    }

    public void setOnItemTapListener(StopSummaryView.IStopItemTapListener listener) {
        listeners.add(listener);
    }

    /**
     * Call after the stop's children change; the list is re-read before sorting, so the previous
     * list object is dropped.
     */
    public void updateData() {
        this.stops = stop.getStops();
        sortVisibleStops();
        notifyDataSetChanged();
    }

    private void sortVisibleStops() {
        // Sorts in place the list returned by getStops, ascending by group id; a Comparator<IStop>
        // fits because each Stop is used as an IStop.
        Collections.sort(stops, new Comparator<IStop>() {
            @Override
            public int compare(IStop lhs, IStop rhs) {
                return lhs.getGroupId().compareTo(rhs.getGroupId());
            }
        });
    }

    @Override
    public int getCount() {
        return stops.size();
    }

    @Override
    public Stop getItem(int position) {
        return stops.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the stop's entity id, so ids follow the stop rather than its position after a sort.
        return stops.get(position).getEntityId();
    }

    @Override
    public int getViewTypeCount() { return 2; }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final IStop stop = getItem(position);

        return getStopView(convertView, parent, (Stop) stop);
    }

    private View getStopView(View convertView, ViewGroup parent, Stop stop) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_stop_read_only, parent, false);
        }

        StopSummaryView stopSummary = (StopSummaryView) convertView.findViewById(R.id.stopSummary);
        stopSummary.setModel(StopViewModel.mapFrom(stop));
        // A fresh listener is set on each bind; it passes on the stopPKey the summary view
        // reports, so recycled rows need no per-position state.
        stopSummary.setOnItemTapListener(new StopSummaryView.IStopItemTapListener() {
            @Override
            public void onItemTapped(long stopPKey, StopItemType itemType) {
                onStopSummaryItemTapped(stopPKey, itemType);
            }
        });
        return convertView;
    }

    private void onStopSummaryItemTapped(long stopPKey, StopSummaryView.IStopItemTapListener.StopItemType itemType) {
        for (StopSummaryView.IStopItemTapListener listener : listeners) {
            listener.onItemTapped(stopPKey, itemType);
        }
    }
}
