/*
 * Manages checklist answers recorded for a service at a stop, stored in
 * ServiceChecklistItemTransactions. Stops are addressed by the comma-separated key list from
 * IStop.getCSVPKeys(), which is spliced into IN clauses. Each delete path first loads the matching
 * rows so that each row's note rows and its image and signature files can be removed, and only
 * then deletes the rows, because the file paths are read from the rows. Other queries return rows
 * by status, or filter them by what each item's checklist definition requires for the recorded
 * value.
 */
package com.belritra.mobile1.model.data.transactions;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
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

@Table(name = "ServiceChecklistItemTransactions")
public class ServiceChecklistItemTransaction extends ChecklistItemTransaction {

    public ServiceChecklistItemTransaction() {
        super();
    }

    public ServiceChecklistItemTransaction(ChecklistItem checklistItem) {
        super(checklistItem);
    }

    /**
     * Queries name this column ServicePKey; SQLite matches column names regardless of case.
     */
    @Column(name = "servicePKey")
    public long servicePKey;

    public static void deleteForStop(IStop stop, long servicePKey) {

        String stopPKeys = stop.getCSVPKeys();
        deleteFor(servicePKey, stopPKeys);
    }

    /**
     * stopPKeys is a comma-separated key list such as "3,4". Rows are selected before the delete
     * because their ids and image paths are needed to clean up notes and files that the row delete
     * alone would leave behind.
     */
    public static void deleteFor(long servicePKey, String stopPKeys) {
        List<ServiceChecklistItemTransaction> checklistItems = new Select()
                .from(ServiceChecklistItemTransaction.class)
                .where("ServicePKey = ?", servicePKey)
                .where(String.format("StopPKey IN (%s)", stopPKeys))
                .execute();

        for (ServiceChecklistItemTransaction checklistItem : checklistItems) {
            checklistItem.deleteData();
        }

        new Delete().from(ServiceChecklistItemTransaction.class)
                .where("ServicePKey = ?", servicePKey)
                .where(String.format("StopPKey IN (%s)", stopPKeys))
                .execute();
    }

    @Override
    public void deleteData() {
        ChecklistItemNoteTransaction.deleteForChecklistTransactionId(toString());
        File file = new File(getImagePath());
        if (file.exists()) {
            file.delete();
        }

        file = new File(getSignatureImagePath());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes every service's checklist rows for the stop. As in deleteData(), the note rows and
     * files are removed first.
     */
    public static void deleteForStop(IStop stop) {
        String stopPKeys = stop.getCSVPKeys();

        List<ServiceChecklistItemTransaction> checklistItems = new Select()
                .from(ServiceChecklistItemTransaction.class)
                .where(String.format("StopPKey IN (%s)", stopPKeys))
                .execute();

        for (ServiceChecklistItemTransaction checklistItem : checklistItems) {
            ChecklistItemNoteTransaction.deleteForChecklistTransactionId(checklistItem.toString());
            File file = new File(checklistItem.getImagePath());
            // File.delete() just returns false for an absent file, so calling it without an
            // exists() check raises nothing.
            file.delete();

            file = new File(checklistItem.getSignatureImagePath());
            file.delete();
        }

        new Delete().from(ServiceChecklistItemTransaction.class).where(String.format("StopPKey IN (%s)", stopPKeys)).execute();

    }

    /**
     * The raw List cast lets the service-specific rows be returned as ChecklistItemTransaction. A
     * row is kept when its checklist item says the recorded value needs a signature.
     */
    public static List<ChecklistItemTransaction> itemsRequiringSignatureFor(IStop stop, Long servicePkey) {
        List<ServiceChecklistItemTransaction> checklistItems = getFor(stop, servicePkey);
        return (List) Stream.of(checklistItems)
                .filter(x -> x.getChecklistItem().requiresSignature(x.value))
                .collect(Collectors.toList());
    }

    /**
     * Works like itemsRequiringSignatureFor, but keeps rows whose value requires a contractor
     * response.
     */
    public static List<ChecklistItemTransaction> itemsRequiringContractorInputFor(IStop stop, Long servicePKey) {
        List<ServiceChecklistItemTransaction> checklistItems = getFor(stop, servicePKey);

        return (List) Stream.of(checklistItems)
                .filter(x -> x.getChecklistItem().isContractorResponseRequired(x.value))
                .collect(Collectors.toList());
    }

    /**
     * Rows must match both the service and one of the stop's keys.
     */
    private static List<ServiceChecklistItemTransaction> getFor(IStop stop, Long servicePkey) {
        String stopPkeys = stop.getCSVPKeys();
        List<ServiceChecklistItemTransaction> checklistItems = new Select()
                .from(ServiceChecklistItemTransaction.class)
                .where("ServicePKey = ?", servicePkey)
                .where(String.format("StopPKey IN (%s)", stopPkeys))
                .execute();

        return checklistItems;
    }

    /**
     * Takes a single stop key here, not a CSV list, and is true when at least one row matches both
     * keys.
     */
    public static boolean hasTransaction(Long stopPKey, Long servicePKey) {
        return new Select()
                .from(ServiceChecklistItemTransaction.class)
                .where("StopPKey = ? AND ServicePKey = ?", stopPKey, servicePKey)
                .exists();
    }

    public static void deleteProcessedTransactions() {
        List<ServiceChecklistItemTransaction> checklistItems = new Select()
                .from(ServiceChecklistItemTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Processed)
                .execute();
        for (ServiceChecklistItemTransaction checklistItem : checklistItems) {
            checklistItem.deleteData();
        }

        new Delete().from(ServiceChecklistItemTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Processed.name())
                .execute();
    }

    /**
     * whereClause is an extra SQL condition on this table. It is applied identically to the select
     * and the delete, so file cleanup covers the same rows that are removed.
     */
    public static void deleteProcessedTransactionsWhere(String whereClause) {
        List<ServiceChecklistItemTransaction> checklistItems = new Select()
                .from(ServiceChecklistItemTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Processed)
                .where(whereClause)
                .execute();

        for (ServiceChecklistItemTransaction checklistItem : checklistItems) {
            checklistItem.deleteData();
        }

        new Delete().from(ServiceChecklistItemTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Processed.name())
                .where(whereClause)
                .execute();
    }

    /**
     * The keys are joined with commas, so [3, 8] gives "ChecklistItemPKey IN (3,8)"; only Queued
     * rows qualify.
     */
    public static List<ChecklistItemTransaction> getQueuedFor(List<Long> checklistItemPKeys) {

        List<ServiceChecklistItemTransaction> queuedTransctions = new Select()
                .from(ServiceChecklistItemTransaction.class)
                .where("TransactionStatus = ?", TransactionStatus.Queued.name())
                .where(String.format("ChecklistItemPKey IN (%s)", TextUtils.join(",", checklistItemPKeys)))
                .execute();


        return (List)queuedTransctions;

    }

    /**
     * Returns the Pending rows for all of the stop's keys, cast to the base type in the same way
     * as itemsRequiringSignatureFor.
     */
    public static List<ChecklistItemTransaction> pendingForStop(IStop stop) {
        List<ServiceChecklistItemTransaction> pendingTranstactions = new Select()
                .from(ServiceChecklistItemTransaction.class)
                .where(String.format("StopPKey IN (%s)", stop.getCSVPKeys()))
                .where("TransactionStatus = ?", TransactionStatus.Pending.name())
                .execute();

        return (List)pendingTranstactions;
    }
}
