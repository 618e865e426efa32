/*
 * Shows the current driver's completed-shipment transactions grouped by route id, with a header
 * per route and a card per shipment. Each card shows contact details, piece and service counts,
 * and upload status. updateData, which the constructor calls, reloads the route ids and each
 * route's shipments using the driver id from Settings, then refreshes the list. The route list and
 * the per-route map must stay in step, because child lookups go through the route id at each group
 * position.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.transactions.CompletedShipmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompletedShipmentsAdapter extends BaseExpandableListAdapter {
    /**
     * Shipments keyed by route id. Child lookups expect an entry for every id in routeIds, and
     * updateData provides one.
     */
    private Map<String, List<CompletedShipmentTransaction>> viewModels = new HashMap<>();
    /**
     * Group order follows the order in which the driver's routes are returned.
     */
    private final List<String> routeIds = new ArrayList<>();

    public CompletedShipmentsAdapter() {
        updateData();
    }

    public void updateData() {
        routeIds.clear();
        viewModels.clear();
        routeIds.addAll(CompletedShipmentTransaction.getRoutesForDriver(Settings.getInstance().getDriverId()));
        for(String routeId : routeIds) {
            viewModels.put(routeId, CompletedShipmentTransaction.getForDriver(routeId, Settings.getInstance().getDriverId()));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return routeIds.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return viewModels.get(routeIds.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return routeIds.get(groupPosition);
    }

    @Override
    public CompletedShipmentTransaction getChild(int groupPosition, int childPosition) {
        return viewModels.get(routeIds.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group and child ids are plain positions, which shift whenever updateData reloads; this
        // matches hasStableIds returning false.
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            convertView = inflater.inflate(R.layout.group_header_text, null);
        }
        TextView textView = convertView.findViewById(R.id.header);
        textView.setText(String.format("Shipments for %s", routeIds.get(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.card_completed_shipment, parent, false);
        }
        final CompletedShipmentTransaction completedShipment = getChild(groupPosition, childPosition);
        ((TextView)convertView.findViewById(R.id.shipmentNumber)).setText(completedShipment.shipmentNumber);
        ((TextView)convertView.findViewById(R.id.contactName)).setText(completedShipment.contactName);
        ((TextView)convertView.findViewById(R.id.address)).setText(completedShipment.contactAddress);
        ((TextView)convertView.findViewById(R.id.pieceCount)).setText(String.format(parent.getContext().getString(R.string.piece_count), completedShipment.pieceCount));
        ((TextView)convertView.findViewById(R.id.serviceCount)).setText(String.format(parent.getContext().getString(R.string.service_count), completedShipment.serviceCount));
        setSyncStatus(convertView, completedShipment);
        return convertView;
    }

    private void setSyncStatus(View convertView, CompletedShipmentTransaction completedShipment) {
        final TextView statusView = convertView.findViewById(R.id.syncStatus);

        // Pending shows an orange "Upload Pending" and Processed shows a green "Uploaded". Any
        // other status, including null, falls through to a red "Upload Failed".
        if(completedShipment.transactionStatus == TransactionStatus.Pending) {
            statusView.setText("Upload Pending");
            statusView.setTextColor(Utility.getResourceColor(R.color.xpo_orange));
        }
        else if(completedShipment.transactionStatus == TransactionStatus.Processed) {
            statusView.setText("Uploaded");
            statusView.setTextColor(Utility.getResourceColor(R.color.xpo_green));
        }
        else {
            statusView.setText("Upload Failed");
            statusView.setTextColor(Utility.getResourceColor(R.color.xpo_red));
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
