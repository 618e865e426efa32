/*
 * Contractor variant of the checklist workflow. Items come from each stop's contractor checklist,
 * and answers are saved as StopChecklistItemContractorTransaction records. Notes are always
 * mandatory. Any saved answer that needs a signature makes the flow capture the customer's
 * signature and initials, and both are found by querying the saved transactions for this stop.
 */
package com.belritra.mobile1.workflows;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.ChecklistItemViewModel;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ChecklistItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopChecklistItemContractorTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContractorChecklistHandler extends ChecklistHandler {

    public ContractorChecklistHandler(IStop stop) {
        super(stop);
    }

    @Override
    public boolean isNoteMandatory(){
        return true;
    }

    @Override
    public int getListTitle() {
        return R.string.checklist_contractor_title;
    }

    @Override
    public List<ChecklistItemViewModel> getCheckListItemViewModels() {
        List<ChecklistItemViewModel> checklistItemViewModels = new ArrayList<>();
        // A single stop always yields one view model, even with no contractor items. A combined
        // stop yields one per child stop for which hasChecklistItems is true.
        if(!stop.isCombinedStop()){
            Stop s = (Stop)stop;
            checklistItemViewModels.add(new ChecklistItemViewModel(s, s.getContractorChecklistItems()));
        }
        else{
            for(Stop s: stop.getStops()){

                if(s.hasChecklistItems()) {
                    ChecklistItemViewModel checklistItemViewModel = new ChecklistItemViewModel(
                            s,
                            s.getContractorChecklistItems()
                    );
                    checklistItemViewModels.add(checklistItemViewModel);
                }
            }
        }
        return checklistItemViewModels;
    }

    @Override
    public boolean isResponseRequired(ChecklistItem pChecklistItem, String value) {
        return pChecklistItem.isContractorResponseRequired(value);
    }

    @Override
    public boolean isSignatureRequired(ChecklistItem pChecklistItem, String value) {
        return pChecklistItem.requiresSignature(value);
    }

    @Override
    public boolean hasAnsweredChecklist(ChecklistItem pChecklistItem, String value) {
        // An answer counts only when getChecklistOptionForValue finds an option for the value.
        return pChecklistItem.getChecklistOptionForValue(value)!=null;
    }

    @Override
    public void deleteChecklistResponseTransactions() {
        StopChecklistItemContractorTransaction.deleteForStop(stop);
    }

    @Override
    public boolean shouldCaptureCustomerSignature() {
        // True when at least one saved contractor transaction for this stop needs a signature, so
        // the answer depends on saveResponses having already run.
        List<ChecklistItemTransaction> checklistItemContractorTransactionWithSignature = StopChecklistItemContractorTransaction.itemsRequiringSignatureForStop(stop);
        return checklistItemContractorTransactionWithSignature.size() > 0;
    }

    @Override
    public void saveResponses(List<ChecklistItemViewModel> checkListItemViewModels) {
        // Every transaction saved in one call shares this timestamp.
        Date locationTimestamp = new Date();
        for(ChecklistItemViewModel checklistItemViewModel : checkListItemViewModels) {

            List<ChecklistItem> checklistItems = checklistItemViewModel.getChecklistItems();

            // Pairs each item with the entry at the same index in the view model's values array,
            // so values must have at least as many entries as there are items. Nothing here
            // removes earlier records; deleteChecklistResponseTransactions clears the stop's
            // records.
            for (int index = 0; index < checklistItems.size(); index++) {

                StopChecklistItemContractorTransaction stopChecklistItemTransaction = new StopChecklistItemContractorTransaction(checklistItems.get(index));
                stopChecklistItemTransaction.value = checklistItemViewModel.values[index];

                stopChecklistItemTransaction.timestamp = locationTimestamp;
                stopChecklistItemTransaction.locationId = checklistItemViewModel.locationId;

                stopChecklistItemTransaction.save();
            }
        }

    }

    @Override
    public int getAdditionalInputScreenTitle() {
        return R.string.title_activity_checklist_contractor_response;
    }

    @Override
    public List<ChecklistItemTransaction> itemsRequiringAdditionalInput() {
        // Read from the saved contractor transactions for the stop, so it reflects what
        // saveResponses stored.
        return StopChecklistItemContractorTransaction.itemsRequiringContractorInputForStop(stop);
    }

    @Override
    public List<ChecklistItemTransaction> itemsRequiringCustomerInitial() {
        // Uses the same query as shouldCaptureCustomerSignature, so items needing initials are
        // exactly those needing a signature.
        return StopChecklistItemContractorTransaction.itemsRequiringSignatureForStop(stop);
    }
}
