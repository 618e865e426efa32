/*
 * Stores the contractor's checklist item transactions for stops in a separate table, built on
 * ChecklistItemTransaction. The queries filter by status, by checklist item keys or by a stop's
 * comma-separated keys, and several where calls are combined with AND. Deleting rows is a two-step
 * process: matching rows are loaded first so that deleteData can remove their notes and their
 * image and signature files, and then a bulk Delete with the same filter removes the rows. The
 * signature and contractor-input lists load every row for a stop and keep those whose checklist
 * item calls for it, given the recorded value.
 */
package com.belritra.mobile1.model.data.transactions;

import android.text.TextUtils;

import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.ChecklistItem;

import java.io.File;
import java.util.List;

@Table(name = "StopChecklistItemContractorTransactions")
public class StopChecklistItemContractorTransaction extends ChecklistItemTransaction {

    /**
     * ActiveAndroid needs this no-argument constructor to create instances when it loads rows.
     */
    public StopChecklistItemContractorTransaction()
    {
        super();
    }

    public StopChecklistItemContractorTransaction(ChecklistItem checklistItem)
    {
        super(checklistItem);
    }

    public	static	List<ChecklistItemTransaction> getQueuedFor(List<Long> checklistItemPKeys)
    {
        // Only Queued rows are returned; keys [4,7] give ChecklistItemPKey IN (4,7).
        return new Select()
                .from(StopChecklistItemContractorTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Queued.name())
                .where(
                        String.format("ChecklistItemPKey IN (%s)",
                                TextUtils.join(",", checklistItemPKeys)))
                .execute();
    }

    public 	static	void deleteProcessedTransactionsWhere(String whereClause)
    {
        // whereClause is a raw SQL fragment that is ANDed with the status filter; the same filter
        // is used for the later Delete so both steps cover the same rows.
        List<StopChecklistItemContractorTransaction> models = new Select()
                .from(StopChecklistItemContractorTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Processed.name())
                .where(whereClause)
                .execute();

        for (StopChecklistItemContractorTransaction model : models)
        {
            model.deleteData();
        }

        new Delete()
                .from(StopChecklistItemContractorTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Processed.name())
                .where(whereClause)
                .execute();
    }

    public 	static	void deleteProcessedTransactions()
    {
        List<StopChecklistItemContractorTransaction> models = new Select()
                .from(StopChecklistItemContractorTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Processed.name())
                .execute();

        for (StopChecklistItemContractorTransaction model : models)
        {
            model.deleteData();
        }

        new Delete()
                .from(StopChecklistItemContractorTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Processed.name())
                .execute();
    }

    @Override
    public void deleteData() {
        // Notes are looked up by this object's toString() value.
        ChecklistItemNoteTransaction.deleteForChecklistTransactionId(this.toString());

        // Only files that exist are deleted; the row itself is left for the caller to remove.
        File f = new File(getImagePath());
        if (f.exists())
        {
            f.delete();
        }

        f = new File(getSignatureImagePath());
        if (f.exists())
        {
            f.delete();
        }
    }

    public static void	deleteForStop(IStop stop)
    {
        // The stop's keys arrive as one comma-separated string that is placed directly in the IN
        // list.
        String locCodes = stop.getCSVPKeys();

        List<StopChecklistItemContractorTransaction> models = new Select()
                .from(StopChecklistItemContractorTransaction.class)
                .where(String.format("StopPKey IN (%1$s)", locCodes))
                .execute();

        for (StopChecklistItemContractorTransaction model : models)
        {
            model.deleteAll();
            new File(model.getImagePath()).delete();
            new File(model.getSignatureImagePath()).delete();
            for (ChecklistItemNoteTransaction noteTransaction : model.getNotes())
            {
                noteTransaction.delete();
            }
        }

        // Rows are bulk-deleted only after each loaded model has had its files and notes removed.
        new Delete()
                .from(StopChecklistItemContractorTransaction.class)
                .where(String.format("StopPKey IN (%1$s)", locCodes))
                .execute();
    }

    private static List<StopChecklistItemContractorTransaction> getFor(IStop stop)
    {
        // Returns rows for every key of the stop, in any status.
        return new Select()
                .from(StopChecklistItemContractorTransaction.class)
                .where(String.format("StopPKey IN (%1$s)", stop.getCSVPKeys()))
                .execute();
    }

    public static List<ChecklistItemTransaction> pendingForStop(IStop stop) {

        return new Select()
                .from(StopChecklistItemContractorTransaction.class)
                .where(String.format("StopPKey IN (%1$s)", stop.getCSVPKeys()))
                .where("TransactionStatus = ?", TransactionStatus.Pending.name())
                .execute();
    }

    /**
     * Filtering happens in memory: each row's checklist item decides from the recorded value
     * whether a signature is needed.
     */
    public static List<ChecklistItemTransaction> itemsRequiringSignatureForStop(IStop stop) {
        return Stream.of(getFor(stop))
                .filter(x -> x.getChecklistItem().requiresSignature(x.value))
                .collect(Collectors.toList());
    }

    public static List<ChecklistItemTransaction> itemsRequiringContractorInputForStop(IStop stop) {
        // Uses the same in-memory approach, keeping rows whose recorded value needs a contractor
        // response.
        return Stream.of(getFor(stop))
                .filter(x -> x.getChecklistItem().isContractorResponseRequired(x.value))
                .collect(Collectors.toList());
    }
}
