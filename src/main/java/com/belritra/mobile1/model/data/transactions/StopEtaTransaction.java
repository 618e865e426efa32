/*
 * ETA and ETD records per stop, each tagged with a reference id that several rows can share.
 * StopPKey is unique with REPLACE on conflict, so each stop has at most one row and a new save
 * replaces the old one. Records are marked Processed either by stop key or by reference id
 * restricted to the listed stops, and Processed rows are later purged in bulk.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.annimon.stream.Stream;
import com.belritra.mobile1.model.TransactionStatus;

import java.util.Date;
import java.util.List;

@Table(name = "StopEtaTransaction")
public class StopEtaTransaction extends BaseTransaction {

  @Column(name = "StopPKey", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
  public long stopPKey;

  @Column(name = "ReferenceId")
  public long referenceId;

  @Column(name = "Eta")
  public Date eta;

  @Column(name = "Etd")
  public Date etd;

  public static StopEtaTransaction getForStop(long stopPKey) {
    return new Select().from(StopEtaTransaction.class).where("StopPKey=?", stopPKey).executeSingle();
  }

  /**
   * Each key goes through setProcessed(long), so keys with no row are ignored.
   */
  public static void setProcessed(List<Long> stopPKeys) {
    Stream.of(stopPKeys).forEach(stopPKey -> setProcessed(stopPKey));
  }

  public static void setProcessed(long stopPKey) {
    StopEtaTransaction transaction = getForStop(stopPKey);
    if(transaction != null){
      transaction.transactionStatus = TransactionStatus.Processed;
      transaction.save();
    }
  }

  /**
   * Loads every row with the reference id and marks only those whose stop is listed; rows for
   * stops 5 and 6 under reference 3, with stopPKeys [5, 7], mark only the stop 5 row. contains
   * works because the long stop key is boxed to a Long and compared with equals.
   */
  public static void setTransactionsProcessed(List<Long> stopPKeys, long referenceId) {
    List<StopEtaTransaction> transactions = getAllTransactions(referenceId);
    for (StopEtaTransaction transaction : transactions) {
      if (stopPKeys.contains(transaction.stopPKey)) {
        transaction.transactionStatus = TransactionStatus.Processed;
        transaction.save();
      }
    }
  }

  private static List<StopEtaTransaction> getAllTransactions(long referenceId) {
    return new Select().from(StopEtaTransaction.class).where("ReferenceId=?", referenceId).execute();
  }

  public static void deleteProcessedTransactions() {
    new Delete()
        .from(StopEtaTransaction.class)
        .where("TransactionStatus=?", TransactionStatus.Processed.name())
        .execute();
  }

  /**
   * Removes the stop's row whatever its status.
   */
  public static void deleteStopEtaTransactionsForStop(long stopPKey) {
    new Delete().from(StopEtaTransaction.class).where("StopPKey=?", stopPKey).execute();
  }

  /**
   * The fragment is ANDed with the Processed filter, so unprocessed rows survive.
   */
  public static void deleteProcessedTransactionsWhere(String whereClause) {
    new Delete()
        .from(StopEtaTransaction.class)
        .where("TransactionStatus=?", TransactionStatus.Processed.name())
        .where(whereClause)
        .execute();
  }

}
