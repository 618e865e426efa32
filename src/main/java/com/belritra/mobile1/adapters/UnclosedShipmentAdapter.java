/*
 * Loads the current driver's open routes once, when the adapter is constructed, and shows them as
 * groups of shipment numbers. For each route the constructor adds its ID to routeIds and a list of
 * view models to shipments at the same index, so group i pairs routeIds[i] with shipments[i].
 * There is no refresh method; to show newer data, a caller must create a new adapter.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.UnclosedShipmentViewModel;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.model.data.OpenJob;
import com.belritra.mobile1.model.data.OpenRoute;

import java.util.ArrayList;
import java.util.List;

/**
 * The driver's open (unclosed) routes as groups, earliest end date first, each with its open
 * jobs' shipment numbers as children.
 */
public class UnclosedShipmentAdapter extends BaseExpandableListAdapter {

    private final List<String> routeIds = new ArrayList<>();
    private final List<List<UnclosedShipmentViewModel>> shipments = new ArrayList<>();

    public UnclosedShipmentAdapter() {
        // Groups keep the order in which getFor returns the routes. The driver ID is read from
        // Settings only at this point.
        for (OpenRoute openRoute : OpenRoute.getFor(Settings.getInstance().getDriverId())) {
            // A route without open jobs still becomes a group, with no children.
            List<UnclosedShipmentViewModel> routeShipments = new ArrayList<>();
            for (OpenJob openJob : openRoute.getOpenJobs()) {
                // Each child keeps its route ID along with the job number, so a row can be traced
                // back to its route.
                routeShipments.add(new UnclosedShipmentViewModel(openJob.jobNumber, openRoute.routeID));
            }
            routeIds.add(openRoute.routeID);
            shipments.add(routeShipments);
        }
    }

    @Override
    public int getGroupCount() {
        return routeIds.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return shipments.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return routeIds.get(groupPosition);
    }

    @Override
    public UnclosedShipmentViewModel getChild(int groupPosition, int childPosition) {
        return shipments.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so hasStableIds returns false and a position may refer to a different
        // route after rebuilding.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_header_text, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.header))
                .setText(parent.getContext().getString(R.string.unclosed_shipments_group_header, getGroup(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_text, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.itemToBeScan)).setText(getChild(groupPosition, childPosition).getShipmentNumber());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows only display numbers: with false here, a tap on a child is not delivered as a child
        // click.
        return false;
    }
}
