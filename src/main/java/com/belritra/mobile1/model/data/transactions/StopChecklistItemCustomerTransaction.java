/*
 * Stores customer-facing checklist answers for stops in the StopChecklistItemCustomerTransactions
 * table, with static queries that select them by stop, by checklist item or by transaction status.
 * Stop-based queries build an SQL IN list from the stop's comma-separated primary keys. Deletions
 * run in two passes: rows are loaded first so their note transactions can be removed, then a bulk
 * Delete with the same filter drops the rows. The image, signature and note-requirement overrides
 * all report absence.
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

import java.util.List;

@Table(name = "StopChecklistItemCustomerTransactions")
public class StopChecklistItemCustomerTransaction extends ChecklistItemTransaction {
  public StopChecklistItemCustomerTransaction() {
    super();
  }

  public StopChecklistItemCustomerTransaction(ChecklistItem checklistItem) {
    super(checklistItem);
  }

  /**
   * Removes every Processed row together with its notes; the select and the delete share one
   * filter, so the rows whose notes are cleared are the rows that get deleted.
   */
  public static void deleteProcessedTransactions() {
    // The bulk Delete does not remove dependent data, so it is cleared per model first.
    List<StopChecklistItemCustomerTransaction> models = new Select().from(StopChecklistItemCustomerTransaction.class)
        .where("TransactionStatus = ?", TransactionStatus.Processed)
        .execute();

    for (StopChecklistItemCustomerTransaction model : models) {
      model.deleteData();
    }

    new Delete().from(StopChecklistItemCustomerTransaction.class)
        .where("TransactionStatus = ?", TransactionStatus.Processed)
        .execute();
  }

  /**
   * Same two-pass deletion as deleteProcessedTransactions, narrowed by a caller-supplied SQL
   * fragment that ActiveAndroid joins to the status filter with AND, so only Processed rows
   * matching both are touched.
   */
  public static void deleteProcessedTransactionsWhere(String whereClause) {
    List<StopChecklistItemCustomerTransaction> models = new Select().from(StopChecklistItemCustomerTransaction.class)
        .where("TransactionStatus = ?", TransactionStatus.Processed)
        .where(whereClause)
        .execute();

    for (StopChecklistItemCustomerTransaction model : models) {
      model.deleteData();
    }

    new Delete().from(StopChecklistItemCustomerTransaction.class)
        .where("TransactionStatus = ?", TransactionStatus.Processed)
        .where(whereClause)
        .execute();
  }

  @Override
  public void deleteData() {
    // Notes are looked up by this model's string form rather than by its numeric Id.
    ChecklistItemNoteTransaction.deleteForChecklistTransactionId(this.toString());
  }

  /**
   * For a stop whose getCSVPKeys returns "3,8" the filter becomes "StopPKey IN (3,8)"; notes are
   * deleted one at a time through getNotes before the rows themselves, whatever the rows' status.
   */
  public static void deleteForStop(IStop stop) {
    String csvPKeys = stop.getCSVPKeys();
    List<StopChecklistItemCustomerTransaction> transactions = new Select()
        .from(StopChecklistItemCustomerTransaction.class)
        .where(String.format("StopPKey IN (%s)", csvPKeys))
        .execute();
    for (StopChecklistItemCustomerTransaction transaction : transactions) {
      for (ChecklistItemNoteTransaction noteTransaction : transaction.getNotes()) {
        noteTransaction.delete();
      }
    }

    new Delete().from(StopChecklistItemCustomerTransaction.class)
        .where(String.format("StopPKey IN (%s)", stop.getCSVPKeys()))
        .execute();
  }

  /**
   * Keeps only the transactions whose checklist item says the stored value needs a customer
   * response; ChecklistItem.isCustomerResponseRequired makes that decision alone.
   */
  public static List<ChecklistItemTransaction> itemsRequiringCustomerInputForStop(IStop stop) {
    return Stream.of(getFor(stop)).filter(x -> x.getChecklistItem().isCustomerResponseRequired(x.value)).collect(Collectors
        .toList());
  }

  private static List<StopChecklistItemCustomerTransaction> getFor(IStop stop) {
    return new Select().from(StopChecklistItemCustomerTransaction.class)
        .where(String.format("StopPKey IN (%s)", stop.getCSVPKeys()))
        .execute();
  }

  /**
   * Item keys are joined with commas into an IN list, so [10, 11] gives "ChecklistItemPKey IN
   * (10,11)", and only Queued rows are returned.
   */
  public static List<ChecklistItemTransaction> getQueuedFor(List<Long> checklistItemPKeys) {
    return new Select().from(StopChecklistItemCustomerTransaction.class)
        .where("TransactionStatus = ?", TransactionStatus.Queued.name())
        .where(String.format("ChecklistItemPKey IN (%s)", TextUtils.join(",", checklistItemPKeys)))
        .execute();
  }

  /**
   * Returns the Pending rows for all of the stop's keys, typed as the base class so callers can
   * handle them with other checklist transactions.
   */
  public static List<ChecklistItemTransaction> pendingForStop(IStop stop) {
    return new Select().from(StopChecklistItemCustomerTransaction.class)
        .where(String.format("StopPKey IN (%s)", stop.getCSVPKeys()))
        .where("TransactionStatus = ?", TransactionStatus.Pending.name())
        .execute();
  }

  /**
   * This transaction type never carries an image, a signature or a mandatory note; the overrides
   * below all return false or null, so shared checklist handling skips those checks.
   */
  @Override
  public boolean hasImage() {
    return false;
  }

  @Override
  public String getImagePath() {
    return null;
  }

  @Override
  public String getImageFileName() {
    return null;
  }

  @Override
  public boolean hasMissingImage() {
    return false;
  }

  @Override
  public boolean hasSignatureImage() {
    return false;
  }

  @Override
  public String getSignatureImagePath() {
    return null;
  }

  @Override
  public String getSignatureImageFileName() {
    return null;
  }

  @Override
  public boolean isNoteMandatory() {
    return false;
  }

  @Override
  public boolean isImageRequired() {
    return false;
  }

}
