/*
 * Drives an expandable list for one stop: an optional cartage group with item and condition
 * counts, then one group per shipment listing its services, each with Done and Not Done buttons.
 * updateData rebuilds both models from a stop and decides whether the buttons are shown and wired.
 * A button press may first ask to clear existing checklist answers, then records a status in
 * serviceStatusTransaction. That status is either saved through StopService at once or held while
 * the checklist screen opens for a result. getTransaction, setTransaction and saveServiceStatus
 * are public, so the pending status can be read, replaced and saved from outside the adapter.
 */
package com.belritra.mobile1.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ChecklistItemsActivity;
import com.belritra.mobile1.adapters.model.CartageViewModel;
import com.belritra.mobile1.adapters.model.ServicesGroupViewModel;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.ServiceChecklist;
import com.belritra.mobile1.model.data.transactions.ServiceChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopServiceStatusTransaction;
import com.belritra.mobile1.services.StopService;

import java.util.ArrayList;
import java.util.List;

public class ServicesAdapter extends BaseExpandableListAdapter {

    /**
     * The activity is kept so the checklist screen is started for a result on it; views themselves
     * are inflated from the parent's context.
     */
    private final Activity context;
    /**
     * Used only by saveServiceStatus as the stop the service status is performed on; updateData
     * does not replace it.
     */
    private final IStop stop;
    private List<ServicesGroupViewModel> groups = new ArrayList<>();
    private CartageViewModel cartage = new CartageViewModel();
    /**
     * Pending status from the latest Done or Not Done press, shared between the click handlers,
     * showServiceChecklist and saveServiceStatus; null until a press or setTransaction.
     */
    private StopServiceStatusTransaction serviceStatusTransaction;
    /**
     * Written by every press through setChecklistResetFlag and read later by
     * resetChecklistResponse, so a confirmed dialog acts on the value from the most recent press.
     */
    private boolean shouldResetChecklistResponse;
    /**
     * False until the first updateData, so service cards start with their buttons hidden and
     * unwired.
     */
    private boolean canPerformServices;

    public ServicesAdapter(IStop stop, Activity context) {
        this.context = context;
        this.stop = stop;
    }

    public void updateData(IStop stop) {
        // The flag is set before the models are rebuilt and the list refreshed, so every card
        // drawn after notifyDataSetChanged uses the new state.
        this.canPerformServices = stop.hasArrived() && !stop.isComplete();

        updateServicesData(stop);
        updateItemsData(stop);

        this.notifyDataSetChanged();
    }

    public void updateServicesData(IStop stop) {
        this.groups = ServicesGroupViewModel.mapFrom(stop);
    }

    public void updateItemsData(IStop stop) {
        this.cartage = CartageViewModel.mapFrom(stop);
    }

    @Override
    public int getGroupCount() {
        // For example, two shipment groups plus a stop with 5 items gives 3 groups, the cartage
        // group first; with 0 items it gives 2.
        return this.areItemsPresent() ? this.groups.size() + 1 : this.groups.size();
    }

    // When items are present, the cartage group takes position 0 and the service groups shift by one.
    private boolean areItemsPresent() {
        return this.cartage != null && this.cartage.totalItemsCount > 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With items present, position 0 has one child, the cartage card, and position 2 reads
        // groups.get(1); without items, position 2 reads groups.get(2).
        return this.areItemsPresent() && groupPosition == 0 ? 1 : this.areItemsPresent() ? groups.get(groupPosition - 1).getServices().size() : groups.get(groupPosition).getServices().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.areItemsPresent() && groupPosition == 0 ? cartage : this.areItemsPresent() ? groups.get(groupPosition - 1) : groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The cartage group's single child is the cartage model itself, the same object getGroup
        // returns for position 0.
        return this.areItemsPresent() && groupPosition == 0 ? cartage : this.areItemsPresent() ? groups.get(groupPosition - 1).getServices().get(childPosition) : groups.get(groupPosition).getServices().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id is the stop key held by the group model, not its position; hasStableIds reports
        // false.
        return this.areItemsPresent() && groupPosition == 0 ? cartage.stopPKey : this.areItemsPresent() ? groups.get(groupPosition - 1).stopPKey : groups.get(groupPosition).stopPKey;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are plain positions, so they repeat across groups.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Every child reports type 1 out of the two declared types, whether it is a cartage or a
        // service card.
        return 1;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        // convertView is ignored; a new header view is inflated on every call.
        if (this.areItemsPresent() && groupPosition == 0) {
            view = View.inflate(parent.getContext(), R.layout.group_cartage, null);
        } else {
            int i = this.areItemsPresent() ? groupPosition - 1 : groupPosition;
            String headerTitle = groups.get(i).shipmentNumber;

            view = View.inflate(parent.getContext(), R.layout.group_header_text, null);
            TextView lblListHeader = (TextView) view.findViewById(R.id.header);
            lblListHeader.setTypeface(null,Typeface.BOLD);
            // The shipment number is put into the localized header format string.
            lblListHeader.setText(String.format(Utility.getResourceString(R.string.shipment_services_group_header), headerTitle));
        }
        return view;

    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        if (this.areItemsPresent() && groupPosition == 0) {
            // Same split as getGroupView: position 0 is the cartage card when items exist, and
            // later positions are shifted back by one into groups.
            view = getCartageView(parent);
        } else {

            int i = this.areItemsPresent() ? groupPosition - 1 : groupPosition;
            ServicesGroupViewModel sgv = groups.get(i);
            Service service = sgv.getServices().get(childPosition);

            view = getServiceView(parent, service);
        }

        return view;

    }

    private View getCartageView(ViewGroup parent) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_cartage, parent, false);
        TextView scannedPiecesCount = (TextView) view.findViewById(R.id.scanned_pieces_count);
        // Scanned count comes first and total second, for example 3 and 10 filled into the
        // resource format.
        String scannedVsTotalItems = String.format(Utility.getResourceString(R.string.scanned_item_vs_total_item), cartage.scannedItemsCount, cartage.totalItemsCount);
        scannedPiecesCount.setText(scannedVsTotalItems);
        scannedPiecesCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_items, 0);

        TextView conditionsCount = (TextView) view.findViewById(R.id.conditions_count_value);
        conditionsCount.setText(String.valueOf(cartage.conditionsCount));
        return view;
    }

    private View getServiceView(ViewGroup parent, final Service service) {
        final View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_service, parent, false);

        TextView serviceDescription = (TextView) view.findViewById(R.id.serviceDescription);
        serviceDescription.setText(service.serviceDescription);
        // Button colours come from any stored status, so a saved choice stays visible even when
        // the buttons are hidden.
        setButtonBackground(service, view);
        setVisibilityOfDoneNotDoneButtons(view);

        // Listeners are attached only when the stop has arrived and is not complete, matching the
        // visibility set just above.
        if (this.canPerformServices) {
            Button serviceDone = (Button) view.findViewById(R.id.serviceDone);
            Button serviceNotDone = (Button) view.findViewById(R.id.serviceNotDone);

            serviceDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onServiceDoneClick(view, service);
                }
            });

            serviceNotDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onServiceNotDoneClick(view, service);
                }
            });
        }
        return view;
    }

    private void setVisibilityOfDoneNotDoneButtons(View view) {
        View divider = view.findViewById(R.id.horizontal_divider_for_service_description_services_activity);
        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linear_layout_for_done_not_done_button_services_activity);
        // The divider and the button row are hidden or shown together.
        if(!this.canPerformServices)
        {
            divider.setVisibility(View.GONE);
            linearLayout.setVisibility(View.GONE);
        }
        else
        {
            divider.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setButtonBackground(Service service, View view) {
        // Three states: no transaction leaves both buttons white, done makes Done green, and not
        // done makes Not Done salmon.
        StopServiceStatusTransaction transaction = StopServiceStatusTransaction.getTransaction(service);

        Button serviceDone = (Button) view.findViewById(R.id.serviceDone);
        Button serviceNotDone = (Button) view.findViewById(R.id.serviceNotDone);

        if (transaction == null) {
            serviceDone.setBackgroundColor(view.getResources().getColor(R.color.xpo_white));
            serviceNotDone.setBackgroundColor(view.getResources().getColor(R.color.xpo_white));
        } else if (transaction.markedAsDone) {
            serviceDone.setBackgroundColor(view.getResources().getColor(R.color.xpo_green));
            serviceNotDone.setBackgroundColor(view.getResources().getColor(R.color.xpo_white));
        } else {
            serviceDone.setBackgroundColor(view.getResources().getColor(R.color.xpo_white));
            serviceNotDone.setBackgroundColor(view.getResources().getColor(R.color.xpo_salmon));
        }
    }

    private void onServiceNotDoneClick(View view, final Service service) {

        // If checklist answers already exist for this service on this stop, marking it asks for
        // confirmation because those answers will be cleared; No leaves everything unchanged.
        if (!this.setChecklistResetFlag(service)) {

            markServiceAsNotDone(service);
        } else {
            new EtrackAlertDialogBuilder(view.getContext())
                    .setTitle(R.string.confirm)
                    .setMessage(String.format(view.getContext().getString(R.string.confirm_service_not_done_with_checklist_reset), service.serviceDescription))
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markServiceAsNotDone(service);
                        }
                    })
                    .show();
        }
    }

    private void onServiceDoneClick(View view, final Service service) {

        // Same confirmation rule as the Not Done press, using the done-specific message.
        if (!this.setChecklistResetFlag(service)) {

            markServiceAsDone(service);
        } else {
            new EtrackAlertDialogBuilder(view.getContext())
                    .setTitle(R.string.confirm)
                    .setMessage(String.format(view.getContext().getString(R.string.confirm_service_done_with_checklist_reset), service.serviceDescription))
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markServiceAsDone(service);
                        }
                    })
                    .show();
        }


    }

    private boolean setChecklistResetFlag(Service service) {
        // Besides returning the result, this stores it for resetChecklistResponse to read once the
        // service is marked.
        this.shouldResetChecklistResponse = ServiceChecklistItemTransaction.hasTransaction(service.stopPKey, service.servicePKey);
        return this.shouldResetChecklistResponse;
    }

    private void resetChecklistResponse(Service service) {
        if (this.shouldResetChecklistResponse) {
            // Deletion takes servicePKey first and the stop key as text, unlike hasTransaction,
            // which takes the stop key first as a number.
            ServiceChecklistItemTransaction.deleteFor(service.servicePKey, service.stopPKey.toString());
            StopServiceStatusTransaction transaction = StopServiceStatusTransaction.getTransaction(service);

            // Any earlier status for this service is removed as well, so the status recorded next
            // starts fresh.
            if (transaction != null) {
                transaction.delete();
            }
        }
    }

    private void markServiceAsNotDone(Service service) {
        // Logs an analytics event before any data changes.
        Analytic.setData("Activity", "ServiceNotDone", "ServicesActivity", null);
        // Reset comes first so any deletion it does happens before the new status is recorded.
        this.resetChecklistResponse(service);
        this.createServiceStatus(false, service);
        this.showServiceChecklist(service.stopPKey, service.servicePKey);
    }

    private void markServiceAsDone(Service service) {
        Analytic.setData("Activity", "ServiceDone", "ServicesActivity", null);
        this.resetChecklistResponse(service);
        this.createServiceStatus(true, service);
        this.showServiceChecklist(service.stopPKey, service.servicePKey);
    }

    private void showServiceChecklist(long stopPKey, long servicePKey) {
        // With no checklist, the status is saved at once. Otherwise the checklist screen opens with
        // request code Service_Checklist and type ServiceChecklistItems, and nothing is saved here;
        // the pending transaction stays in serviceStatusTransaction.
        if (!ServiceChecklist.hasChecklistItemsFor(stopPKey, servicePKey)) {
            this.saveServiceStatus();
        } else {
            context.startActivityForResult(new Intent(context, ChecklistItemsActivity.class)
                    .putExtra("stopPKey", stopPKey)
                    .putExtra("servicePKey", servicePKey)
                    .putExtra("ChecklistItemType", Constants.IntentExtras.ServiceChecklistItems), Constants.RequestCode.Service_Checklist
            );
        }
    }

    private void createServiceStatus(boolean markServiceAsDone, Service service) {
        // Only records the status in memory here; nothing is performed on the stop until
        // saveServiceStatus runs.
        serviceStatusTransaction = StopServiceStatusTransaction.createOrUpdateStatus(markServiceAsDone, service);
    }

    public void saveServiceStatus() {
        // Performs the pending status on the construction-time stop and redraws, which recolours
        // the buttons from the stored status.
        new StopService().performService(stop, serviceStatusTransaction);
        notifyDataSetChanged();
    }

    public StopServiceStatusTransaction getTransaction() {
        // Returns the pending status, which is null if no button has been pressed and
        // setTransaction was never called.
        return serviceStatusTransaction;
    }

    public void setTransaction(StopServiceStatusTransaction serviceStatusTransaction) {
        // Replaces the pending status that a later saveServiceStatus will perform.
        this.serviceStatusTransaction = serviceStatusTransaction;
    }
}
