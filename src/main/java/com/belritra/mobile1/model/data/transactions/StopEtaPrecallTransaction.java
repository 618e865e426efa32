/*
 * ETA precall transactions, one per stop, that are marked Processed and then purged. Because
 * StopPKey is unique with REPLACE on conflict, saving a second record for the same stop replaces
 * the earlier row, so getForStop's single-row lookup sees the latest one. setProcessed flags rows
 * by stop key, and the delete methods remove Processed rows, optionally narrowed by an extra SQL
 * fragment, or every row for a stop.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.TransactionStatus;

import java.util.List;

@Table(name = "StopEtaPrecallTransactions")
public class StopEtaPrecallTransaction extends BaseTransaction {

  @Column(name = "StopPKey", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
  public long stopPKey;

  public static StopEtaPrecallTransaction getForStop(long stopPKey) {
    return new Select().from(StopEtaPrecallTransaction.class).where("StopPKey=?", stopPKey).executeSingle();
  }

  /**
   * Keys with no matching row are skipped, so unknown stops cause no error.
   */
  public static void setProcessed(List<Long> stopPKeys) {
    for (Long stopPKey : stopPKeys) {
      StopEtaPrecallTransaction transaction = getForStop(stopPKey);
      if (transaction == null)
        continue;
      transaction.transactionStatus = TransactionStatus.Processed;
      transaction.save();
    }
  }

  public static void deleteProcessedTransactions() {
    new Delete().from(StopEtaPrecallTransaction.class)
        .where("TransactionStatus=?", TransactionStatus.Processed.name())
        .execute();
  }

  public static void deleteEtaPreCallTransactionsForStop(long stopPKey) {
    new Delete().from(StopEtaPrecallTransaction.class).where("StopPKey=?", stopPKey).execute();
  }

  /**
   * The extra fragment is ANDed with the Processed filter, so rows in other states are kept even
   * if they match it.
   */
  public static void deleteProcessedTransactionsWhere(String where) {
    new Delete().from(StopEtaPrecallTransaction.class)
        .where("TransactionStatus=?", TransactionStatus.Processed.name())
        .where(where)
        .execute();
  }

}
