/*
 * Shows a stop's accessorials as an expandable list, with one header per shipment group and one
 * card per accessorial beneath it. The owner passes the groups in through updateData, which
 * replaces the held list and redraws. Each card shows the accessorial's name and its quantity with
 * unit. Its edit and delete buttons are visible only when the item allows the action and the stop
 * is not complete. Delete asks for confirmation, removes the entry through
 * StopAccessorial.deleteEntry and then calls the refresh callback, so setOnRefreshCallBack must be
 * called before any delete is confirmed; edit opens AddAccessorialsActivity with the item
 * attached.
 */
package com.belritra.mobile1.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.AccessorialsActivity;
import com.belritra.mobile1.activities.AddAccessorialsActivity;
import com.belritra.mobile1.adapters.model.AccessorialGroupViewModel;
import com.belritra.mobile1.adapters.model.AccessorialItemViewModel;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.transactions.StopAccessorial;

import java.util.ArrayList;
import java.util.List;

public class AccessorialAdapter extends BaseExpandableListAdapter {

    /**
     * Owned by the adapter: updateData copies the caller's elements into it, so later adds or
     * removes on the caller's list do not reach the adapter.
     */
    private final List<AccessorialGroupViewModel> groups = new ArrayList<>();

    public void updateData(List<AccessorialGroupViewModel> groups) {
        // Clearing first makes each call a full replacement rather than an append; passing an
        // empty list leaves no groups.
        this.groups.clear();
        this.groups.addAll(groups);

        notifyDataSetChanged();
    }

    /**
     * Stays null until setOnRefreshCallBack is called, and deleteAccessorial invokes it without a
     * check.
     */
    private RefreshActivity mCallback;
    /**
     * Read each time a card is bound, so the buttons follow the stop's current completion state.
     */
    private IStop stop;
    private final AccessorialsActivity activity;

    public AccessorialAdapter(AccessorialsActivity activity, IStop stop) {
        this.stop = stop;
        this.activity = activity;
    }

    /**
     * Lets the owner reload after a delete, because deleteAccessorial does not change the
     * adapter's own list.
     */
    public interface RefreshActivity {
        public void RefreshActivity();
    }

    public void setOnRefreshCallBack(RefreshActivity cb) {
        mCallback = cb;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).accessorials.size();
    }

    @Override
    public AccessorialGroupViewModel getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getAccessorials().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from stopPKey, while child ids are plain positions that shift when an
        // entry is removed.
        return getGroup(groupPosition).stopPKey;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // False because getChildId returns positions, which do not follow an item when the list
        // changes.
        return false;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_header_text, parent, false);
        }

        TextView headerLabel = (TextView) convertView.findViewById(R.id.header);
        // The group's shipment number is formatted into the localized header string.
        headerLabel.setText(String.format(Utility.getResourceString(R.string.stop_exception_group_header), getGroup(groupPosition).shipmentNumber));
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // View holder pattern: the card's views are looked up once when it is inflated and kept in
        // the tag, so recycled views skip findViewById.
        AccessorialViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_accessorial, parent, false);
            viewHolder = new AccessorialViewHolder();
            viewHolder.accessorialName = (TextView) convertView.findViewById(R.id.accessorialName);
            viewHolder.accessorialQuantity = (TextView) convertView.findViewById(R.id.accessorialQuantity);
            viewHolder.editButton = (TextView) convertView.findViewById(R.id.editButton);
            viewHolder.deleteButton = (TextView) convertView.findViewById(R.id.deleteButton);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AccessorialViewHolder) convertView.getTag();
        }
        AccessorialGroupViewModel accessorialGroupViewModel = groups.get(groupPosition);
        AccessorialItemViewModel accessorialItemViewModel = accessorialGroupViewModel.getAccessorials().get(childPosition);
        // Binding runs on every call, new or recycled, so the card always shows the item at this
        // position.
        setCardForAccessorial(groupPosition, childPosition, viewHolder, accessorialItemViewModel);
        return convertView;
    }

    private static class AccessorialViewHolder {
        public TextView accessorialName;
        public TextView accessorialQuantity;
        public TextView editButton;
        public TextView deleteButton;
    }

    /**
     * The quantity line is the quantity, a space and the unit, so quantity 3 with unit "EA" reads
     * "3 EA". Hidden buttons use INVISIBLE rather than GONE, so they keep their space in the card.
     */
    private void setCardForAccessorial(final int groupPosition, final int childPosition, AccessorialViewHolder viewHolder, final AccessorialItemViewModel accessorial) {
        viewHolder.accessorialName.setText(accessorial.accessorialName);
        viewHolder.accessorialQuantity.setText(accessorial.quantity + " " + accessorial.unit);
        if (accessorial.canEdit && !stop.isComplete())
            viewHolder.editButton.setVisibility(View.VISIBLE);
        else
            viewHolder.editButton.setVisibility(View.INVISIBLE);
        // The listener is replaced on each bind, even when the button is hidden, so a recycled
        // card acts on its current item and not on the one it showed before.
        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAccessorial(accessorial, groupPosition, childPosition);
            }
        });
        if (accessorial.canDelete && !stop.isComplete())
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        else viewHolder.deleteButton.setVisibility(View.INVISIBLE);
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the Yes button leads to deleteAccessorial; the No button is given no
                // listener.
                new EtrackAlertDialogBuilder(activity)
                        .setMessage(activity.getString(R.string.delete_confirmation_message))
                        .setPositiveButton(
                                R.string.alert_dialog_yes_message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteAccessorial(accessorial, groupPosition);
                                    }
                                }
                        )
                        .setNegativeButton(R.string.alert_dialog_no_message, null)
                        .show();
            }
        });
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Cards are not selectable; all interaction goes through their edit and delete buttons.
        return false;
    }

    /**
     * Deletes by the group's shipment number and the item's accessorialPKey, then relies on the
     * callback to supply fresh data.
     */
    public void deleteAccessorial(AccessorialItemViewModel accessorial, int groupPosition) {
        AccessorialGroupViewModel accessorialGroupViewModel = groups.get(groupPosition);
        StopAccessorial.deleteEntry(accessorialGroupViewModel.shipmentNumber, accessorial.accessorialPKey);
        mCallback.RefreshActivity();
    }

    /**
     * Reads the item again from groups by its positions rather than using the passed object.
     * addStopInformationToIntent adds the stop's details to the intent, and "fromEdit" marks it as
     * an edit.
     */
    public void editAccessorial(AccessorialItemViewModel accessorial, int groupPosition, int childPosition) {
        AccessorialGroupViewModel accessorialGroupViewModel = groups.get(groupPosition);
        AccessorialItemViewModel accessorialItemViewModel = accessorialGroupViewModel.getAccessorials().get(childPosition);
        activity.startActivity(activity.addStopInformationToIntent(new Intent(activity.getApplicationContext(), AddAccessorialsActivity.class)
                        .putExtra("fromEdit", true)
                        .putExtra("shipmentNumber", accessorialGroupViewModel.shipmentNumber)
                        .putExtra("accessorialViewModel", accessorialItemViewModel)
        ));
    }
}
