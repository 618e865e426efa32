/*
 * Gathers what is shown when extra input is collected for one checklist answer: the prompt, the
 * current value, image and signature paths, the shipment number and the note settings for the
 * chosen option. The constructor reads all of it once from the transaction and its checklist item,
 * and nothing in the class refreshes it later.
 */
package com.belritra.mobile1.adapters.model;

import com.belritra.mobile1.model.data.ChecklistItem;
import com.belritra.mobile1.model.data.ChecklistItemOption;
import com.belritra.mobile1.model.data.ChecklistNoteSetting;
import com.belritra.mobile1.model.data.ChecklistSignatureSetting;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;

import java.util.List;

public class ChecklistAdditionalInputViewModel {
    public String prompt;
    public int position;
    public int totalCount;
    public String userInput;
    public boolean isNoteMandatory;
    public boolean isImageRequired;
    public String shipmentNumber;
    public boolean hasImage;
    public String imagePath;
    public String signatureFilePath;
    public String disclaimerMessage;
    public List<ChecklistNoteSetting> noteSettings;

    /**
     * position, totalCount and noteMandatory are taken as given, so the caller decides what they
     * mean.
     */
    public ChecklistAdditionalInputViewModel(ChecklistItemTransaction checklistItemTransaction, int position, int totalCount, boolean noteMandatory) {
        ChecklistItem checklistItem = checklistItemTransaction.getChecklistItem();
        ChecklistSignatureSetting signatureSetting = checklistItemTransaction.getSignatureSetting();
        this.position = position;
        this.totalCount = totalCount;
        this.prompt = checklistItem.prompt;
        this.userInput = checklistItemTransaction.value;
        // The shipment number is found by loading the stop through the checklist item's stopPKey.
        this.shipmentNumber = Stop.getByPKey(checklistItem.stopPKey).getShipment().number;
        this.isNoteMandatory = noteMandatory;
        this.isImageRequired = checklistItemTransaction.isImageRequired();
        this.hasImage = checklistItemTransaction.hasImage();
        this.imagePath = checklistItemTransaction.getImagePath();
        this.signatureFilePath = checklistItemTransaction.getSignatureImagePath();
        // Without a signature setting the disclaimer stays null.
        if(signatureSetting != null) {
            this.disclaimerMessage = signatureSetting.disclaimer;
        }

        // The note settings follow the option that matches the transaction's stored value, so they
        // change with the chosen answer.
        ChecklistItemOption checklistItemOption = checklistItemTransaction.getChecklistItem().getChecklistOptionForValue(checklistItemTransaction.value);

        this.noteSettings = checklistItemOption.getNotes();
    }
}
