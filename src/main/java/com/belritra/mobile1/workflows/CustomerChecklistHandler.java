/*
 * Customer variant of the checklist workflow. Items come from each stop's customer checklist, and
 * answers are saved as StopChecklistItemCustomerTransaction records. Notes may be left blank. This
 * variant never asks for a signature or for initials, and only items needing further customer
 * input are read back from the saved transactions.
 */
package com.belritra.mobile1.workflows;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.ChecklistItemViewModel;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ChecklistItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopChecklistItemCustomerTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomerChecklistHandler extends ChecklistHandler {

    public CustomerChecklistHandler(IStop stop) {
        super(stop);
    }

    @Override
    public boolean isNoteMandatory(){
        // A blank note is not reported as missing, but getNoteValidationIssues still checks it
        // against the note's regex when one is set.
        return false;
    }

    @Override
    public int getListTitle() {
        return R.string.checklist_customer_title;
    }

    @Override
    public List<ChecklistItemViewModel> getCheckListItemViewModels() {
        List<ChecklistItemViewModel> checklistItemViewModels = new ArrayList<>();

        // A single stop always yields one view model, even with no customer items. A combined stop
        // yields one per child stop for which hasCustomerChecklistItems is true.
        if(!stop.isCombinedStop()){
            Stop s = (Stop)stop;
            checklistItemViewModels.add(new ChecklistItemViewModel(s, s.getCustomerChecklistItems()));
        }
        else{
            for(Stop s: stop.getStops()){
                if(s.hasCustomerChecklistItems()) {
                    ChecklistItemViewModel checklistItemViewModel = new ChecklistItemViewModel(
                            s,
                            s.getCustomerChecklistItems()
                    );
                    checklistItemViewModels.add(checklistItemViewModel);
                }
            }
        }
        return checklistItemViewModels;
    }

    @Override
    public boolean isResponseRequired(ChecklistItem pChecklistItem, String value) {
        return pChecklistItem.isCustomerResponseRequired(value);
    }

    @Override
    public boolean isSignatureRequired(ChecklistItem pChecklistItem, String value) {
        // The customer flow never asks for a signature, whatever the item or value.
        return false;
    }

    @Override
    public boolean hasAnsweredChecklist(ChecklistItem pChecklistItem, String value) {
        // An answer counts only when getChecklistOptionForValue finds an option for the value.
        return pChecklistItem.getChecklistOptionForValue(value)!=null;
    }

    @Override
    public void deleteChecklistResponseTransactions() {
        StopChecklistItemCustomerTransaction.deleteForStop(stop);
    }

    @Override
    public boolean shouldCaptureCustomerSignature() {
        // Always false, so the customer flow skips signature capture.
        return false;
    }

    @Override
    public void saveResponses(List<ChecklistItemViewModel> checkListItemViewModels) {

        // Every transaction saved in one call shares this timestamp.
        Date locationTimestamp = new Date();

        for(ChecklistItemViewModel checklistItemViewModel : checkListItemViewModels) {

            List<ChecklistItem> checklistItems= checklistItemViewModel.getChecklistItems();
            // Pairs each item with the entry at the same index in the view model's values array,
            // so values must have at least as many entries as there are items. Nothing here
            // removes earlier records; deleteChecklistResponseTransactions clears the stop's
            // records.
            for (int index = 0; index < checklistItems.size(); index++) {
                StopChecklistItemCustomerTransaction stopChecklistItemTransaction =
                        new StopChecklistItemCustomerTransaction(checklistItems.get(index));

                stopChecklistItemTransaction.value = checklistItemViewModel.values[index];

                stopChecklistItemTransaction.timestamp = locationTimestamp;
                stopChecklistItemTransaction.locationId = checklistItemViewModel.locationId;

                stopChecklistItemTransaction.save();
            }
        }

    }

    @Override
    public int getAdditionalInputScreenTitle() {
        return R.string.title_activity_checklist_customer_response;
    }

    @Override
    public List<ChecklistItemTransaction> itemsRequiringAdditionalInput() {
        // Read from the saved customer transactions for the stop, so it reflects what
        // saveResponses stored.
        return StopChecklistItemCustomerTransaction.itemsRequiringCustomerInputForStop(stop);
    }

    @Override
    public List<ChecklistItemTransaction> itemsRequiringCustomerInitial() {
        // Returns null, not an empty list, so callers must handle null before iterating.
        return null;
    }

}
