/*
 * Keeps free-text notes tied to a stop in the NoteTransactions table; notes are created as Pending
 * and later marked Processed or deleted by row Id. createCustomerSupportNote builds and saves one
 * note typed as customer support. The lookups fetch notes by Id, by status and stop, or by status
 * and ModelId.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.NoteType;

import java.util.Date;
import java.util.List;

@Table(name = "NoteTransactions")
public class NoteTransaction extends BaseTransaction {

    @Column(name = "NoteTypePKey")
    public long noteTypePKey;

    @Column(name = "ModelId")
    public Date modelId;

    @Column(name = "Message")
    public String message;

    @Column(name = "AddedOn")
    public Date addedOn;

    @Column(name = "StopPKey")
    public long stopPKey;

    public NoteTransaction() {
        super();
    }

    /**
     * New notes start as Pending; noteTypePKey stays at zero until a caller such as
     * createCustomerSupportNote sets it.
     */
    public NoteTransaction(long stopPKey,String message, Date addedOn) {
        this.stopPKey = stopPKey;
        this.message = message;
        this.addedOn = addedOn;
        this.transactionStatus = TransactionStatus.Pending;
    }

    public static void createCustomerSupportNote(long stopPKey, String message, Date addedOn) {
        NoteTransaction noteTransaction = new NoteTransaction(stopPKey, message, addedOn);
        noteTransaction.noteTypePKey = NoteType.getCustomerSupportTypePKey();
        noteTransaction.save();
    }

    /**
     * Matches the row Id and returns null when there is no such row.
     */
    public static NoteTransaction getById(Long modelId) {
        return new Select().from(NoteTransaction.class).where("Id=?", modelId)
                .executeSingle();
    }

    public static List<NoteTransaction> getQueuedFor(long shipmentPkey) {
        List<NoteTransaction> transactions = new Select().from(NoteTransaction.class)
                .where("ModelId=? AND TransactionStatus= ?", shipmentPkey, TransactionStatus.Queued.name()).execute();
        return transactions;
    }

    /**
     * Each key is a row Id looked up through getById, and each note found is saved separately.
     */
    public static void setProcessed(List<Long> notesPkeys) {
        for (Long pkey : notesPkeys) {
            NoteTransaction data = NoteTransaction.getById(pkey);
            if (data != null) {
                NoteTransaction.setProcessed(data);
            }
        }
    }

    /**
     * A key without a row passes null to delete(NoteTransaction), which ignores it, so absent
     * notes are simply passed over.
     */
    public static void markDeleted(List<Long> notesPkeys) {
        for (Long notePKey : notesPkeys) {
            NoteTransaction.delete(NoteTransaction.getById(notePKey));
        }
    }

    /**
     * data must not be null; setProcessed(List) skips keys with no matching row.
     */
    public static void setProcessed(NoteTransaction data) {
        data.transactionStatus = TransactionStatus.Processed;
        data.save();
    }

    public static void delete(NoteTransaction data) {
        if (data != null) {
            data.delete();
        }
    }

    /**
     * stopPKeys is inserted verbatim into the IN clause and must be a comma-separated key list;
     * for example "4,9" gives "StopPKey IN (4,9)". Both where calls apply together.
     */
    public static List<NoteTransaction> getPendingNotesForStops(String stopPKeys) {
        return new Select()
                .from(NoteTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Pending.name())
                .where(String.format("StopPKey IN (%s)", stopPKeys))
                .execute();
    }
}
