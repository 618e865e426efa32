/*
 * Feeds an expandable list of services grouped by shipment. updateData copies the given groups and
 * redraws. Group rows show the shipment number, and child rows show each service's description
 * with a done or not-done status taken from its StopServiceStatusTransaction, left blank when
 * there is none.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.ServicesGroupViewModel;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.transactions.StopServiceStatusTransaction;

import java.util.ArrayList;
import java.util.List;

public class ServiceSummaryAdapter extends BaseExpandableListAdapter {

    private final List<ServicesGroupViewModel> groups = new ArrayList<>();

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getServices().size();
    }

    @Override
    public ServicesGroupViewModel getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Service getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getServices().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child reports id 0, so with hasStableIds false the list relies on
        // positions.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // A row is inflated only when there is none to reuse; the shipment text is set on
            // every bind.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_service,
                                                                    parent,
                                                                    false);
        }

        ((TextView) view.findViewById(R.id.shipmentNumber))
                .setText(String.format("Shipment %s", getGroup(groupPosition).shipmentNumber));

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;

        if(view == null) {
            view = LayoutInflater.from(parent.getContext())
                                 .inflate(R.layout.row_service_summary, parent, false);
        }

        Service service = this.getChild(groupPosition, childPosition);

        ((TextView) view.findViewById(R.id.additionalService)).setText(service.serviceDescription);

        // The status comes from the transaction looked up for this service; null means none is
        // recorded.
        StopServiceStatusTransaction transaction =
                StopServiceStatusTransaction.getTransaction(service);

        if(transaction != null) {
            TextView serviceStatus = (TextView) view.findViewById(R.id.serviceStatus);
            if(transaction.markedAsDone) {
                serviceStatus.setText(Utility.getResourceString(R.string.service_done_camel_case));
            } else {
                serviceStatus.setText(Utility.getResourceString(R.string.service_not_done_camel_case));
            }
        } else {
            // Clearing the text matters because a recycled row may still show the status of
            // another service.
            TextView serviceStatus = (TextView) view.findViewById(R.id.serviceStatus);
            serviceStatus.setText("");
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Service rows are display-only, so clicks on children are not selectable.
        return false;
    }

    public void updateData(List<ServicesGroupViewModel> groups){
        // Copies into the adapter's own list, so the passed list can change afterwards without
        // affecting the display.
        this.groups.clear();
        this.groups.addAll(groups);
        notifyDataSetChanged();
    }
}
