/*
 * Base for a pending checklist answer at a stop: it records the item and stop keys and the chosen
 * value, and resolves the checklist item to decide whether an image, note or signature is
 * required. Image and signature files are located on storage by a name built from the stop and
 * item keys. Notes live in a separate table keyed by this object's toString(), and subclasses
 * delete their own extra data through deleteData before the row itself is removed.
 */
package com.belritra.mobile1.model.data.transactions;

import android.util.Pair;

import com.activeandroid.annotation.Column;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.ChecklistItem;
import com.belritra.mobile1.model.data.ChecklistNoteSetting;
import com.belritra.mobile1.model.data.ChecklistSignatureSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ChecklistItemTransaction extends BaseTransaction
{
    @Column(name = "ChecklistItemType")
    public String checklistItemType;

    @Column(name = "ChecklistItemPKey")
    public long checklistItemPKey;

    @Column(name = "StopPKey")
    public long stopPKey;

    @Column(name = "Timestamp")
    public Date timestamp;

    @Column(name = "Value")
    public String value;

    @Column(name = "LocationId")
    public String locationId;

    public ChecklistItemTransaction()
    {
    }

    public ChecklistItemTransaction(ChecklistItem checklistItem)
    {
        this.checklistItemPKey = checklistItem.pKey;
        this.checklistItemType = checklistItem.type;
        this.stopPKey = checklistItem.stopPKey;
        // New answers start Pending; the value is left unset here.
        transactionStatus = TransactionStatus.Pending;
    }

    public ChecklistItem getChecklistItem()
    {
        // Looked up again on every call, so each helper below queries the item afresh.
        return ChecklistItem.getFor(checklistItemType, checklistItemPKey);
    }

    public boolean hasImage()
    {
        return new File(getImagePath()).exists();
    }

    public String getImagePath()
    {
        return Utility.Storage.getPath(Utility.Storage.getChecklistImageDirectory(), getImageFileName());
    }

    public String getImageFileName()
    {
        // For stopPKey 12 and checklistItemPKey 3 this gives checklist_12_3.jpg; the signature
        // file uses the same name in its own directories.
        return String.format("checklist_%d_%d.jpg", stopPKey, checklistItemPKey);
    }

    public boolean hasMissingImage()
    {
        return getChecklistItem().requiresImage(value) && !hasImage();
    }

    public boolean hasSignatureImage()
    {
        return new File(getSignatureImagePath()).exists();
    }

    public String getSignatureImagePath()
    {
        String path = Utility.Storage.getPath(Utility.Storage.getChecklistSignatureImageProcessedDirectory(), getSignatureImageFileName());
        // The processed copy is preferred; otherwise the unprocessed path is returned whether or
        // not that file exists.
        if (!new File(path).exists())
        {
            path = Utility.Storage.getPath(Utility.Storage.getChecklistSignatureImageDirectory(), getSignatureImageFileName());
        }
        return path;
    }

    public String getSignatureImageFileName()
    {
        return String.format("checklist_%d_%d.jpg", stopPKey, checklistItemPKey);
    }

    public boolean isNoteMandatory()
    {
        return getChecklistItem().requiresNote(value);
    }

    public boolean isImageRequired()
    {
        return getChecklistItem().requiresImage(value);
    }

    public List<ChecklistItemNoteTransaction> getNotes()
    {
        // Notes are found only if they were saved with this object's toString() as their checklist
        // id.
        return ChecklistItemNoteTransaction.getForChecklistTransactionId(toString());
    }

    public static void setAsProcessed(List<ChecklistItemTransaction> transactions)
    {
        for (ChecklistItemTransaction responseTransaction : transactions)
        {
            responseTransaction.transactionStatus = TransactionStatus.Processed;
            // Each row is saved on its own, so a failure partway leaves the earlier rows
            // Processed.
            responseTransaction.save();
        }
    }

    public ChecklistSignatureSetting getSignatureSetting()
    {
        return getChecklistItem().getChecklistOptionForValue(value).getSignature();
    }

    public List<Pair<String, String>> getPromptAndNotes()
    {
        List<Pair<String, String>> listOfNotePromptAndItsValue = new ArrayList<>();
        // The first pair is always the item prompt with the chosen value; then, in note setting
        // order, the first saved note whose key matches each setting is added, and settings
        // without a note are skipped.
        listOfNotePromptAndItsValue.add(Pair.create(getChecklistItem().prompt, value));
        List<ChecklistNoteSetting> noteSettings = getChecklistItem().getChecklistOptionForValue(value).getNotes();

        for(ChecklistNoteSetting noteSetting : noteSettings) {
            for(ChecklistItemNoteTransaction noteTransaction : getNotes()) {
                if(noteSetting.pKey.equals(noteTransaction.notePKey)) {
                    listOfNotePromptAndItsValue.add(Pair.create(noteSetting.prompt, noteTransaction.note));
                    break;
                }
            }
        }

        return listOfNotePromptAndItsValue;
    }

    public void deleteAll()
    {
        // Subclass data goes first, while this row still exists.
        deleteData();
        delete();
    }

    public boolean hasDisclaimer()
    {
        return !Utility.isNullOrEmpty(getSignatureSetting().disclaimer);
    }

    protected abstract void deleteData();
}
