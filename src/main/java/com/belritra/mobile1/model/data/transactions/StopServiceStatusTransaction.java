/*
 * Keeps a per-service done flag for a stop, one row per stop and service pair, and tracks its sync
 * state through the inherited TransactionStatus. createOrUpdateStatus finds or builds the row for
 * a Service but leaves saving to the caller. Rows are later located by their Id or by requestId
 * and moved to Processed, except that a row whose stop no longer exists is deleted. Processed rows
 * are purged with a caller-supplied SQL condition.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.Stop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "StopServiceStatusTransactions")
public class StopServiceStatusTransaction extends BaseTransaction implements Serializable {
    @Column(name = "StopPKey")
    public long stopPKey;

    @Column(name = "ServicePKey")
    public long servicePKey;

    @Column(name = "MarkedAsDone")
    public boolean markedAsDone;

    @Column(name = "RequestId")
    public long requestId;

    @Column(name = "PerformedAt")
    public Date performedAt;

    @Column(name = "SegmentAssociationPKey")
    public long segmentAssociationPKey;

    /**
     * Returns an unsaved object. An existing row gets only its markedAsDone replaced and keeps its
     * transaction status; a new row is Pending, with its keys copied from the service. requestId
     * and performedAt are not set here.
     */
    public static StopServiceStatusTransaction createOrUpdateStatus(boolean markedAsDone, Service service) {
        StopServiceStatusTransaction stopServiceStatusTransaction;
        StopServiceStatusTransaction existingTransaction = getTransaction(service);
        if (existingTransaction != null) {
            existingTransaction.markedAsDone = markedAsDone;
            stopServiceStatusTransaction = existingTransaction;
        } else {
            StopServiceStatusTransaction statusTransaction = new StopServiceStatusTransaction();
            statusTransaction.stopPKey = service.stopPKey;
            statusTransaction.servicePKey = service.pKey;
            statusTransaction.markedAsDone = markedAsDone;
            statusTransaction.transactionStatus = TransactionStatus.Pending;
            statusTransaction.segmentAssociationPKey = service.segmentAssociationPKey;
            stopServiceStatusTransaction = statusTransaction;
        }
        return stopServiceStatusTransaction;
    }

    /**
     * The stop key and service key together are treated as identifying one row.
     */
    public static StopServiceStatusTransaction getTransaction(Service service) {
        return new Select().from(StopServiceStatusTransaction.class).where("StopPKey = ? AND ServicePKey = ?", service.stopPKey, service.pKey).executeSingle();
    }

    public static void deleteForStop(Long stopPKey) {
        new Delete().from(StopServiceStatusTransaction.class).where("StopPKey=?", stopPKey).execute();
    }

    public static StopServiceStatusTransaction getById(Long id) {
        return new Select().from(StopServiceStatusTransaction.class).where("Id=?", id).executeSingle();
    }

    /**
     * Ids with no row are skipped silently. Each row that is found gets its own save or delete,
     * one at a time.
     */
    public static void setProcessed(final ArrayList<Long> modelIds) {
        for (Long modelId : modelIds) {
            StopServiceStatusTransaction transaction = getById(modelId);
            if (transaction == null) {
                continue;
            }
            setProcessedOrDeleteIfOrphan(transaction);
        }
    }

    /**
     * Every row carrying this requestId is handled, whatever its current transaction status.
     */
    public static void setAsProcessed(final long requestId) {
        List<StopServiceStatusTransaction> transactions = new Select().from(StopServiceStatusTransaction.class).where("RequestId = ?", requestId).execute();
        for (StopServiceStatusTransaction transaction : transactions) {
            setProcessedOrDeleteIfOrphan(transaction);
        }
    }

    // A transaction whose stop no longer exists is deleted instead of being marked processed
    private static void setProcessedOrDeleteIfOrphan(StopServiceStatusTransaction transaction) {
        // The stop is looked up by the row's stop key, one query per row.
        Stop queuedStop = Stop.getByPKey(transaction.stopPKey);
        if (queuedStop == null) {
            transaction.delete();
            return;
        }
        transaction.transactionStatus = TransactionStatus.Processed;
        transaction.save();
    }

    public static List<StopServiceStatusTransaction> getQueuedFor(long requestId) {
        return new Select().from(StopServiceStatusTransaction.class).where("RequestId=? AND TransactionStatus= ?", requestId, TransactionStatus.Queued.name()).execute();
    }

    /**
     * The where text is inserted verbatim after AND, so it must be a valid SQL boolean expression.
     * Only the status is bound as a parameter.
     */
    public static void deleteProcessedServiceTransactionsWhere(String where) {
        new Delete().from(StopServiceStatusTransaction.class).where(String.format("TransactionStatus=? AND %s", where), TransactionStatus.Processed.name()).execute();
    }

}
