/*
 * Lists the stops that Route reports as matching a given stop, as a flat list sorted by group id.
 * Combined stops and single stops are drawn with separate layouts. Only single-stop rows forward
 * taps: their summary view's taps are relayed to every listener registered through
 * setOnItemTapListener. The list starts empty and is filled only by updateData.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.StopViewModel;
import com.belritra.mobile1.controls.CombinedStopSummaryView;
import com.belritra.mobile1.controls.StopSummaryView;
import com.belritra.mobile1.model.CombinedStop;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CombineStopsAdapter extends BaseAdapter {
    private final List<IStop> stops = new ArrayList<>();
    /**
     * Every registered listener is kept and notified; registering a listener does not replace an
     * earlier one.
     */
    final List<StopSummaryView.IStopItemTapListener> listeners = new ArrayList<>();
    /**
     * The reference stop that updateData uses to query matching stops.
     */
    private final IStop stop;

    public CombineStopsAdapter(IStop stop) {
        this.stop = stop;
    }

    public void setOnItemTapListener(StopSummaryView.IStopItemTapListener listener) {
        listeners.add(listener);
    }

    /**
     * Rebuilds the list from scratch on each call, sorts it, and asks the list view to redraw.
     */
    public void updateData() {
        stops.clear();
        stops.addAll(Route.getStopsMatching(stop));
        sortVisibleStops();
        notifyDataSetChanged();
    }

    private void sortVisibleStops() {
        Collections.sort(stops, new Comparator<IStop>() {
            @Override
            public int compare(IStop stop1, IStop stop2) {
                // Orders by the group id's natural compareTo. Stops with equal group ids keep
                // their relative order because Collections.sort is stable.
                return stop1.getGroupId().compareTo(stop2.getGroupId());
            }
        });
    }

    @Override
    public int getCount() {
        return stops.size();
    }

    @Override
    public IStop getItem(int index) {
        return stops.get(index);
    }

    @Override
    public long getItemId(int index) {
        return stops.get(index).getEntityId();
    }

    @Override
    public int getViewTypeCount() {
        // With two row types, the list reuses a combined-stop row only for another combined stop
        // and a plain row only for a plain stop.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a combined stop and type 1 a single stop. getView uses the same split to pick
        // the cast and the layout.
        return getItem(position).isCombinedStop() ? 0 : 1;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup viewGroup) {
        IStop stop = getItem(index);
        // The casts depend on isCombinedStop being true for CombinedStop instances and false for
        // Stop instances.
        return getItemViewType(index) == 0 ?
                getCombinedStopView(convertView, viewGroup, (CombinedStop)stop) :
                getStopView(convertView, viewGroup, (Stop)stop);
    }

    private View getCombinedStopView(View convertView, ViewGroup viewGroup, CombinedStop combinedStop) {
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            convertView = inflater.inflate(R.layout.row_combined_stop_read_only, viewGroup, false);
        }
        final CombinedStopSummaryView combinedStopSummary = convertView.findViewById(R.id.combinedStopSummary);
        // No tap listener is attached to combined-stop rows, so taps there are not relayed.
        combinedStopSummary.setStop(combinedStop);
        return convertView;
    }

    private View getStopView(View convertView, ViewGroup viewGroup, Stop stop) {
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            convertView = inflater.inflate(R.layout.row_stop_read_only, viewGroup, false);
        }
        final StopSummaryView stopSummary = convertView.findViewById(R.id.stopSummary);
        stopSummary.setModel(StopViewModel.mapFrom(stop));
        // Each binding attaches a listener that passes the summary's stop key and item type on to
        // the adapter's registered listeners.
        stopSummary.setOnItemTapListener(new StopSummaryView.IStopItemTapListener() {
            @Override
            public void onItemTapped(long stopPKey, StopItemType item) {
                onStopSummaryItemTapped(stopPKey, item);
            }
        });
        return convertView;
    }

    private void onStopSummaryItemTapped(long stopPKey, StopSummaryView.IStopItemTapListener.StopItemType item) {
        for(StopSummaryView.IStopItemTapListener listener : listeners) {
            listener.onItemTapped(stopPKey, item);
        }
    }
}
