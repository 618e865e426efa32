/*
 * Feeds an expandable list where each group is a stop and each child is one precall record for it.
 * Groups come from updateData, which copies the given view models into the adapter's own list and
 * redraws. Group views load the Stop by the group's key and build a title from the shipment number
 * and stop sequence, plus a line with the name and address. Child views show the precall's time,
 * type, result and message in a card, and children cannot be selected.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.PrecallHistoryActivity;
import com.belritra.mobile1.adapters.model.StopPrecallHistoryGroupViewModel;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.Precall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrecallHistoryAdapter extends BaseExpandableListAdapter {
    private final PrecallHistoryActivity activity;
    private final List<StopPrecallHistoryGroupViewModel> groups = new ArrayList<>();
    private Map<Long, Boolean> itemExpandState = new HashMap<>();

    private boolean isCombinedStop;

    public PrecallHistoryAdapter(PrecallHistoryActivity activity) {
        this.activity = activity;
        // Read once from the activity's stop when the adapter is created.
        this.isCombinedStop = activity.getStop().isCombinedStop();
    }

    public void updateData(List<StopPrecallHistoryGroupViewModel> groups) {
        // Copies into the adapter's own list, so later changes to the passed list are not shown
        // until updateData is called again.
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
        return groups.get(groupPosition).getPrecalls().size();
    }

    @Override
    public StopPrecallHistoryGroupViewModel getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Precall getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getPrecalls().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The stop's key identifies each group, and getGroupView uses the same key to reload the
        // Stop.
        return getGroup(groupPosition).stopPKey;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only positions within the group, in line with hasStableIds returning
        // false.
        return childPosition;
    }

    @Override
    public int getChildTypeCount() {
        // Two child view types are declared, but getChildType reports type 1 for every child, so
        // all children share one recycling pool.
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
        View headerView;

        // A header is inflated only when there is no view to reuse; both text fields are rewritten
        // below in either case.
        if (convertView == null) {
            headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_header_text, null);
        } else {
            headerView = convertView;
        }

        // The Stop is looked up on every bind rather than being held in the group model.
        Stop stop = Stop.getByPKey(getGroup(groupPosition).stopPKey);

        setHeaderForTitle(groupPosition, headerView, stop);
        setHeaderForAddress(headerView, stop);

        return headerView;
    }

    private void setHeaderForAddress(View headerView, Stop stop) {
        String address = stop.getAddress().getFormattedAddress();

        TextView txtAddress = (TextView) headerView.findViewById(R.id.headerStopAddress);
        // Set to visible on every bind, so a reused header always shows the address line.
        txtAddress.setVisibility(View.VISIBLE);
        // address_format receives the address name first and then the formatted address.
        txtAddress.setText(String.format(Utility.getResourceString(R.string.address_format),
                stop.getAddress().name, address));
    }

    private void setHeaderForTitle(int groupPosition, View headerView, Stop stop) {
        String headerTitle = stop.getShipment().number;

        Integer displaySequenceNumber = stop.sequence;

        TextView lblListHeader = (TextView) headerView.findViewById(R.id.header);

        // For pickups, a sequence of -1 selects the header with only the shipment number, and any
        // other sequence, say 3, fills the pickup header with 3 and the number. Deliveries always
        // use the delivery header with sequence and number.
        if (stop.isPickup()) {
            lblListHeader
                    .setText(displaySequenceNumber.intValue() == -1 ?
                            String.format(
                                    Utility.getResourceString(R.string.precall_history_header_no_stop),
                                    headerTitle) :
                            String.format(
                                    Utility.getResourceString(R.string.pickup_precall_history_header),
                                    displaySequenceNumber,
                                    headerTitle));
        } else {
            lblListHeader
                    .setText(String.format(
                            Utility.getResourceString(R.string.delivery_precall_history_header),
                            displaySequenceNumber,
                            headerTitle));
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        StopPrecallHistoryGroupViewModel groupViewModel = groups.get(groupPosition);
        // The precall is fetched before the view is chosen, because it fills every field of the
        // card, whether the card is new or recycled.
        Precall precall = groupViewModel.getPrecalls().get(childPosition);

        View itemView;

        if (convertView == null) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_precall_history, null);
        } else {
            itemView = convertView;
        }

        setCardForPrecall(groupPosition, itemView, precall);

        return itemView;
    }

    private void setCardForPrecall(int groupPosition, View itemView, final Precall precall) {
        TextView tv = (TextView) itemView.findViewById(R.id.precalldate);
        // All four fields are set on every bind, so no text from a previous precall stays in a
        // reused card.
        tv.setText(Utility.displayDateTime12hrFormat(precall.updated));

        tv = (TextView) itemView.findViewById(R.id.precalltype);
        tv.setText(precall.type);

        tv = (TextView) itemView.findViewById(R.id.precallresult);
        tv.setText(precall.result);

        tv = (TextView) itemView.findViewById(R.id.precallmessage);
        tv.setText(precall.message);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
