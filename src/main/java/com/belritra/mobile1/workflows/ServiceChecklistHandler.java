/*
 * Runs the checklist for one service at a stop. It builds the item groups to show, judges each
 * response, and saves responses as service-level transactions tagged with service.servicePKey.
 * Each delete and query it makes is scoped to the stop and that service key. The signature and
 * additional-input lists come from stored transactions, not from the view models.
 */
package com.belritra.mobile1.workflows;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.ChecklistItemViewModel;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ChecklistItem;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.ServiceChecklistItemTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServiceChecklistHandler extends ChecklistHandler {

    private final Service service;

    public ServiceChecklistHandler(IStop stop, Service service) {
        super(stop);
        this.service = service;
    }

    @Override
    public int getListTitle() {
        return R.string.checklist_contractor_title;
    }

    @Override
    public List<ChecklistItemViewModel> getCheckListItemViewModels() {
        List<ChecklistItemViewModel> groups = new ArrayList<>();

        // A combined stop gets no group, so the list comes back empty; the cast on the next line
        // is only reached for a single stop.
        if (!stop.isCombinedStop()) {
            Stop singleStop = (Stop)stop;
            groups.add(new ChecklistItemViewModel(singleStop, singleStop.getServiceLevelChecklistItems(service.servicePKey)));
        }

        return groups;
    }

    @Override
    public boolean isResponseRequired(ChecklistItem checklistItem, String response) {
        return checklistItem.isContractorResponseRequired(response);
    }

    @Override
    public boolean isSignatureRequired(ChecklistItem checklistItem, String response) {
        return checklistItem.requiresSignature(response);
    }

    @Override
    public boolean hasAnsweredChecklist(ChecklistItem checklistItem, String itemResponse) {
        // A response counts as answered only when it maps to a defined option of the item; any
        // other value, such as one with no matching option, leaves it unanswered.
        return checklistItem.getChecklistOptionForValue(itemResponse) != null;
    }

    @Override
    public void deleteChecklistResponseTransactions() {
        ServiceChecklistItemTransaction.deleteForStop(stop, service.servicePKey);
    }

    @Override
    public boolean shouldCaptureCustomerSignature() {
        // True when at least one stored transaction for this stop and service needs a signature.
        return ServiceChecklistItemTransaction.itemsRequiringSignatureFor(stop, service.servicePKey).size() > 0;
    }

    @Override
    public void saveResponses(List<ChecklistItemViewModel> checklistItemViewModels) {
        // One timestamp is shared by every transaction written in this call.
        Date timestamp = new Date();
        for (ChecklistItemViewModel item : checklistItemViewModels) {
            List<ChecklistItem> stopChecklistItems = item.getChecklistItems();
            // values is read by the same index as the items, so it must hold at least one entry
            // per item or the loop throws on the first missing index.
            for (int i = 0; i < stopChecklistItems.size(); i++) {
                ServiceChecklistItemTransaction transaction = new ServiceChecklistItemTransaction(stopChecklistItems.get(i));
                transaction.value = item.values[i];
                transaction.timestamp = timestamp;
                transaction.locationId = item.locationId;
                transaction.servicePKey = service.servicePKey;
                transaction.save();
            }
        }
    }

    @Override
    public int getAdditionalInputScreenTitle() {
        return R.string.title_activity_checklist_service_response;
    }

    @Override
    public List<ChecklistItemTransaction> itemsRequiringAdditionalInput() {
        return ServiceChecklistItemTransaction.itemsRequiringContractorInputFor(stop, service.servicePKey);
    }

    @Override
    public List<ChecklistItemTransaction> itemsRequiringCustomerInitial() {
        return ServiceChecklistItemTransaction.itemsRequiringSignatureFor(stop, service.servicePKey);
    }

    @Override
    public boolean isNoteMandatory() {
        return true;
    }
}
