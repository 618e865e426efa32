/*
 * Manual ETA precall records kept in their own table, adding a creation time to the stop key and
 * status inherited from StopEtaPrecallTransaction. Its static helpers repeat the parent's by-stop
 * lookup, processed marking and deletions but query this table, hiding the parent's statics rather
 * than overriding them.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.model.TransactionStatus;

import java.util.Date;
import java.util.List;

@Table(name = "StopEtaManualPreCallTransactions")
public class StopEtaManualPrecallTransaction extends StopEtaPrecallTransaction {

  @Column(name = "createdTime")
  public Date createdTime;

  public static StopEtaManualPrecallTransaction getForStop(long stopPKey) {
    return new Select().from(StopEtaManualPrecallTransaction.class).where("StopPKey=?", stopPKey).executeSingle();
  }

  /**
   * Stop keys with no stored record are skipped without error.
   */
  public static void setProcessed(List<Long> stopPKeys) {
    for (Long stopPKey : stopPKeys) {
      StopEtaManualPrecallTransaction transaction = getForStop(stopPKey);
      if (transaction == null)
        continue;
      transaction.transactionStatus = TransactionStatus.Processed;
      transaction.save();
    }
  }

  public static void deleteProcessedTransactions() {
    new Delete().from(StopEtaManualPrecallTransaction.class)
        .where("TransactionStatus=?", TransactionStatus.Processed.name())
        .execute();
  }

  public static void deleteEtaPreCallTransactionsForStop(long stopPKey) {
    new Delete().from(StopEtaManualPrecallTransaction.class).where("StopPKey=?", stopPKey).execute();
  }

}
