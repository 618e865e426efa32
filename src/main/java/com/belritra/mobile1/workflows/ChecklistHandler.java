/*
 * Defines the checklist workflow for one stop, and subclasses supply a contractor or customer
 * variant. Each variant decides which items to show, how answers are saved as transactions, which
 * answers need extra input, initials or a signature, and whether notes are mandatory. The shared
 * getNoteValidationIssues reads the note fields on the current screen and checks them against the
 * note settings of the chosen option.
 */
package com.belritra.mobile1.workflows;

import android.app.Activity;
import android.widget.EditText;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.ChecklistItemViewModel;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.ChecklistItem;
import com.belritra.mobile1.model.data.ChecklistItemOption;
import com.belritra.mobile1.model.data.ChecklistNoteSetting;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;

import java.util.ArrayList;
import java.util.List;

public abstract class ChecklistHandler {

    /**
     * May be a single Stop or a combined stop made of several; subclasses branch on isCombinedStop
     * and cast to Stop only in the single case.
     */
    final IStop stop;

    ChecklistHandler(IStop stop){
        this.stop = stop;
    }

    public abstract int getListTitle();
    public abstract List<ChecklistItemViewModel> getCheckListItemViewModels();
    public abstract boolean isResponseRequired(ChecklistItem pChecklistItem, String value);
    public abstract boolean isSignatureRequired(ChecklistItem pChecklistItem, String value);
    public abstract boolean hasAnsweredChecklist(ChecklistItem pChecklistItem, String value);
    public abstract void deleteChecklistResponseTransactions();
    public abstract boolean shouldCaptureCustomerSignature();
    public abstract void saveResponses(List<ChecklistItemViewModel> checkListItemViewModels);
    public abstract int getAdditionalInputScreenTitle();
    public abstract List<ChecklistItemTransaction> itemsRequiringAdditionalInput();
    public abstract List<ChecklistItemTransaction> itemsRequiringCustomerInitial();
    public abstract boolean isNoteMandatory();

    /**
     * Returns messages numbered from 1, one for each failing note, and an empty list means every
     * note passed. For example, two blank mandatory notes give entries starting "1." and "2.". A
     * blank note is reported as missing only when isNoteMandatory is true; otherwise it goes on to
     * the regex check. That check runs only when both regex and errorMessage are set, and the
     * whole value must match.
     */
    public List<String> getNoteValidationIssues(ChecklistItemTransaction pChecklistItemTransaction, Activity pActivity){
        List<String> issues = new ArrayList<>();
        // The option is looked up from the transaction's saved value, so the notes checked are
        // those that belong to the selected answer.
        ChecklistItemOption checklistItemOption = pChecklistItemTransaction.getChecklistItem().getChecklistOptionForValue(pChecklistItemTransaction.value);


        List<ChecklistNoteSetting> noteSettings = checklistItemOption.getNotes();
        for(ChecklistNoteSetting noteSetting : noteSettings){
            // each note's input field uses the note setting's key as its view id
            EditText v = (EditText)pActivity.findViewById(noteSetting.pKey.intValue());
            String value = v.getText().toString();

            if(Utility.isNullOrEmpty(value) && isNoteMandatory()){
                issues.add(
                        String.format(
                                "%s. %s:\n%s",
                                issues.size()+1,
                                noteSetting.prompt,
                                Utility.getResourceString(R.string.checklist_missing_comment)
                        )
                );
            }else {
                String regEx = noteSetting.regex;
                String msg = noteSetting.errorMessage;
                if (!Utility.isNullOrEmpty(regEx) && !Utility.isNullOrEmpty(msg)) {
                    if (!value.matches(regEx)) {
                        issues.add(
                                String.format(
                                        "%s. %s:\n%s",
                                        issues.size()+1,
                                        noteSetting.prompt,
                                        msg
                                )
                        );
                    }
                }
            }
        }

        return issues;
    }
}
