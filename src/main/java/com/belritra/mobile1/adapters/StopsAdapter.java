/*
 * Supplies a flat list of a route's stops: the forward segment first, then the reverse segment
 * below a header row. updateData reloads the route's base stops, sorts them by group id then
 * status, and splits them by isReverse. It inserts a null placeholder between the two segments and
 * records that placeholder's position in reverseSegmentHeaderIndex, which getItem, isEnabled and
 * getItemViewType all check. Three view types render combined stops, single stops and the header.
 * Taps inside single-stop summaries are forwarded to every registered listener.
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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StopsAdapter extends BaseAdapter {

    private final Route route;
    private final List<IStop> stops = new ArrayList<>();
    /**
     * The header row's position. If there are no reverse stops it equals the row count, which no
     * real position can reach.
     */
    private int reverseSegmentHeaderIndex = 0;
    /**
     * Listeners are added, never replaced, so every registered listener, duplicates included,
     * receives each forwarded tap.
     */
    final List<StopSummaryView.IStopItemTapListener> listeners = new ArrayList<>();

    public StopsAdapter(long routePKey) {
        // The route is looked up once. If it is null, updateData leaves the list empty.
        route = Route.getByPKey(routePKey);
    }

    public void setOnItemTapListener(StopSummaryView.IStopItemTapListener listener) {
        listeners.add(listener);
    }

    public void updateData() {
        stops.clear();
        if (route != null) {
            stops.addAll(getStops());
        }

        notifyDataSetChanged();
    }

    private Collection<IStop> getStops() {
        // sortVisibleStops sorts this returned list itself, not a copy.
        final List<IStop> rawStops = route.getBaseStops();

        final List<IStop> forwardSegmentStops = new ArrayList<>();
        final List<IStop> reverseSegmentStops = new ArrayList<>();

        sortVisibleStops(rawStops);

        // The split keeps the sorted order within each segment.
        for (IStop stop: rawStops) {
            if (!stop.isReverse())
                forwardSegmentStops.add(stop);
            else
                reverseSegmentStops.add(stop);
        }

        List<IStop> result = new ArrayList<>();

        // null is there in order to display a section header
        reverseSegmentHeaderIndex = forwardSegmentStops.size();
        // For example, 3 forward and 2 reverse stops give [f, f, f, null, r, r] with the header at
        // index 3 and a count of 6. With 3 forward stops only, the index is 3 and the count is 3,
        // so no header row exists.
        result.addAll(forwardSegmentStops);
        // The null header row is added only when at least one reverse stop exists.
        if (reverseSegmentStops.size() > 0) {
            result.add(null);
            result.addAll(reverseSegmentStops);
        }

        return result;
    }

    public Route getRoute() {
        return route;
    }

    private void sortVisibleStops(List<IStop> rawStops) {
        Collections.sort(rawStops, new Comparator<IStop>() {
            @Override
            public int compare(IStop lhs, IStop rhs) {
                // Ties on group id fall back to status. Collections.sort is stable, so stops equal
                // on both keys keep their order from the route. Both getters must return non-null
                // values.
                int result = lhs.getGroupId().compareTo(rhs.getGroupId());
                if (result == 0) {
                    result = lhs.getStatus().compareTo(rhs.getStatus());
                }
                return result;
            }
        });
    }

    @Override
    public boolean isEnabled(int position) {
        // The header row cannot be clicked or selected.
        return position != reverseSegmentHeaderIndex;
    }

    @Override
    public int getCount() {
        return stops.size();
    }

    @Override
    public IStop getItem(int position) {
        // null represents the reverse segment header
        return position == reverseSegmentHeaderIndex ? null : stops.get(position);
    }

    @Override
    public long getItemId(int position) {
        // -1 is the reverse segment header
        IStop item = getItem(position);
        return item == null ? -1 : item.getEntityId();
    }

    @Override
    public int getViewTypeCount() {
        // 0 means combined stop, 1 means single stop and 2 means header. These must match
        // getItemViewType so recycled views reach the builder that can handle them.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // the position corresponding to the reverse segment header has no data,
        // so it needs to be processed separately
        if (position == reverseSegmentHeaderIndex) return 2;
        IStop item = getItem(position);
        // getView relies on this flag: true means the item is cast to CombinedStop, false means it
        // is cast to Stop.
        return item.isCombinedStop() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IStop item = getItem(position);
        View view;
        if (getItemViewType(position) == 0) {
            view = getCombinedStopView(convertView, parent, (CombinedStop) item);
        } else if (getItemViewType(position) == 1) {
            view = getStopView(convertView, parent, (Stop) item);
        } else {
            // The header shows no stop data, so a recycled header view is returned unchanged.
            view = getReverseStopHeaderView(convertView, parent);
        }

        return view;
    }

    private View getReverseStopHeaderView(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reverse_segment_header_view, parent, false);
        }
        return view;
    }

    private View getCombinedStopView(View convertView, ViewGroup parent, CombinedStop item) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_combined_stop, parent, false);
        }

        CombinedStopSummaryView summaryView = (CombinedStopSummaryView) view.findViewById(R.id.combinedStopSummary);
        // Combined-stop rows are bound with setStop alone and get no tap forwarding, unlike
        // single-stop rows.
        summaryView.setStop(item);
        return view;
    }

    private View getStopView(View convertView, ViewGroup parent, Stop item) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_stop, parent, false);
        }

        StopSummaryView summaryView = (StopSummaryView) view.findViewById(R.id.stopSummary);
        summaryView.setModel(StopViewModel.mapFrom(item));
        // A new forwarding listener is set on every bind, so a recycled row sends taps through
        // onStopSummaryItemTapped.
        summaryView.setOnItemTapListener(new StopSummaryView.IStopItemTapListener() {
            @Override
            public void onItemTapped(long stopPKey, StopItemType itemType) {
                onStopSummaryItemTapped(stopPKey, itemType);
            }
        });

        return view;
    }

    private void onStopSummaryItemTapped(long stopPKey, StopSummaryView.IStopItemTapListener.StopItemType itemType) {
        // Taps fan out in registration order. If no listener has been registered, the tap goes
        // nowhere.
        for(StopSummaryView.IStopItemTapListener listener: listeners) {
            listener.onItemTapped(stopPKey, itemType);
        }
    }
}
