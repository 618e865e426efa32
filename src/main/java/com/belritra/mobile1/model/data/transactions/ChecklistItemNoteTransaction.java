/*
 * Stores one note answer for a checklist item transaction, keyed by a checklist id string, and
 * fetches or deletes all notes that share that id.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "ChecklistItemNoteTransactions")
public class ChecklistItemNoteTransaction extends BaseTransaction
{
    @Column(name = "ChecklistId")
    public String checklistId;

    @Column(name = "Note")
    public String note;

    @Column(name = "NotePKey")
    public Long notePKey;

    public ChecklistItemNoteTransaction()
    {
    }

    /**
     * The third argument is stored as checklistId, the same key that the two static methods below
     * filter on.
     */
    public ChecklistItemNoteTransaction(String note, long notePKey, String transactionId)
    {
        this.note = note;
        this.notePKey = notePKey;
        this.checklistId = transactionId;
    }

    public static List<ChecklistItemNoteTransaction> getForChecklistTransactionId(String transaction)
    {
        return new Select().from(ChecklistItemNoteTransaction.class).where("ChecklistId = ?", transaction).execute();
    }

    public static void deleteForChecklistTransactionId(String transactionId)
    {
        // Removes every note with that id in one delete; no row needs to exist.
        new Delete().from(ChecklistItemNoteTransaction.class).where("ChecklistId = ?", transactionId).execute();
    }
}
