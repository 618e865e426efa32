/*
 * Locally recorded stop exceptions that move through Pending, Queued and Processed before being
 * deleted. saveException writes a Pending row, and saveAttemptException moves it straight on to
 * Queued. A setExceptionPKey overload then finds the row by local Id, or by stop and added time,
 * stores the given exception key and marks the row Processed, after which the delete methods purge
 * Processed rows. toJSON sends the local Id as Token, the same value the Id-based overload looks
 * up.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.Stop;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "StopExceptionTransactions")
public class StopExceptionTransaction extends StopException implements Serializable, ITransaction {

  @Column(name = "TransactionStatus")
  public TransactionStatus transactionStatus;

  @Column(name = "ExceptionPKey")
  public Long exceptionPKey;

  @Column(name = "FilePath")
  public String filePath;

  /**
   * Counts the rows with the given status across the whole table, not just this row, by loading
   * them and taking the list size.
   */
  @Override
  public int getCount(TransactionStatus transactionStatus) {
    return new Select()
        .from(StopExceptionTransaction.class)
        .where("TransactionStatus = ? ", transactionStatus.name())
        .execute()
        .size();
  }

  public static StopExceptionTransaction getById(Long id) {
    return new Select()
        .from(StopExceptionTransaction.class)
        .where("Id=?", id)
        .executeSingle();
  }

  /**
   * Looks the row up by its local Id; a missing row yields null.
   */
  public static StopExceptionTransaction setExceptionPKey(Long modelId, Long exceptionPKey) {
    StopExceptionTransaction transaction = getById(modelId);
    return setExceptionPKey(exceptionPKey, transaction);
  }

  /**
   * Shared by both public overloads; a missing row short-circuits to null, so callers can tell
   * that no row matched.
   */
  private static StopExceptionTransaction setExceptionPKey(Long exceptionPKey, StopExceptionTransaction transaction) {
    if (transaction == null) {
      return null;
    }
    transaction.exceptionPKey = exceptionPKey;
    transaction.transactionStatus = TransactionStatus.Processed;
    transaction.save();
    return transaction;
  }

  /**
   * Matches on the stop and on the stored numeric form of the added time; executeSingle takes one
   * row if several share both values.
   */
  public static StopExceptionTransaction setExceptionPKey(long addedOn, Long stopPKey, Long exceptionPKey) {
    StopExceptionTransaction transaction = new Select()
        .from(StopExceptionTransaction.class)
        .where("StopPKey = ? AND AddedOn = ?", stopPKey, addedOn)
        .executeSingle();
    return setExceptionPKey(exceptionPKey, transaction);
  }

  public static boolean hasExceptionsFor(Stop stop) {
    return new Select()
        .from(StopExceptionTransaction.class)
        .where("StopPKey=?", stop.pKey)
        .exists();
  }

  public static List<StopException> get(Stop stop) {
    return new Select()
        .from(StopExceptionTransaction.class)
        .where("StopPKey = ?", stop.pKey)
        .orderBy("AddedOn DESC")
        .execute();
  }

  public static List<StopExceptionTransaction> getUnprocessedExceptions(Stop stop) {
    return new Select()
        .from(StopExceptionTransaction.class)
        .where("StopPKey=? AND TransactionStatus=?", stop.pKey, TransactionStatus.Pending.name())
        .execute();
  }

  /**
   * Everything that has left Pending, that is, Queued and Processed rows.
   */
  public static List<StopExceptionTransaction> getQueuedAndProcessedExceptions(Stop stop) {
    return new Select()
        .from(StopExceptionTransaction.class)
        .where("StopPKey=? AND TransactionStatus!=?", stop.pKey, TransactionStatus.Pending.name())
        .execute();
  }

  public static List<StopExceptionTransaction> getQueuedExceptions(Stop stop) {
    return new Select()
        .from(StopExceptionTransaction.class)
        .where("StopPKey=? AND TransactionStatus==?", stop.pKey, TransactionStatus.Queued.name())
        .execute();
  }

  /**
   * The added time is compared as a raw long, so callers pass the same numeric value that is
   * stored for AddedOn.
   */
  public static boolean hasQueuedAtTime(Long updatedOn) {
    return new Select()
        .from(StopExceptionTransaction.class)
        .where("AddedOn=? AND TransactionStatus==?", updatedOn, TransactionStatus.Queued.name())
        .exists();
  }

  public static List<StopExceptionTransaction> getQueuedAtTime(long updatedOn) {
    return new Select()
        .from(StopExceptionTransaction.class)
        .where("AddedOn=? AND TransactionStatus==?", updatedOn, TransactionStatus.Queued.name())
        .execute();
  }

  @Override
  public boolean canAddImage() {
    // Delegates to the exception type, so the answer follows that type's requiresImage setting.
    return getExceptionType().requiresImage;
  }

  @Override
  public String getImageFilePath() {
    return filePath;
  }

  /**
   * True only when a path is stored and the file is still on disk; a stored path whose file is
   * gone counts as no image.
   */
  public Boolean hasImage() {
    String filePath = getImageFilePath();
    return filePath != null && new File(filePath).exists();
  }

  /**
   * An image is missing when the type needs one but none is available on disk.
   */
  public boolean hasMissingImage() {
    return canAddImage() && !hasImage();
  }

  public static void deleteProcessedTransactions() {
    new Delete()
        .from(StopExceptionTransaction.class)
        .where("TransactionStatus = ?", TransactionStatus.Processed.name())
        .execute();
  }

  /**
   * The fragment is ANDed with the Processed filter, so unprocessed rows survive.
   */
  public static void deleteProcessedTransactionsWhere(String whereClause) {
    new Delete()
        .from(StopExceptionTransaction.class)
        .where("TransactionStatus = ?", TransactionStatus.Processed.name())
        .where(whereClause)
        .execute();
  }

  public static StopExceptionTransaction saveException(Stop stop, ExceptionType exceptionType, Date addedOn, String filePath) {
    StopExceptionTransaction stopExceptionTransaction = new StopExceptionTransaction();
    stopExceptionTransaction.stopPKey = stop.pKey;
    stopExceptionTransaction.locationId = stop.locationId;
    stopExceptionTransaction.exceptionTypePKey = exceptionType.pKey;
    stopExceptionTransaction.addedOn = addedOn;
    stopExceptionTransaction.filePath = filePath;
    // New rows start as Pending and are saved here, so the second save in saveAttemptException
    // updates this same row instead of inserting another.
    stopExceptionTransaction.transactionStatus = TransactionStatus.Pending;
    stopExceptionTransaction.save();
    return stopExceptionTransaction;
  }

  public static StopExceptionTransaction saveAttemptException(Stop stop, ExceptionType exceptionType, Date addedOn, String filePath) {
    // Saved twice: first as Pending by saveException, then updated to Queued on the same row.
    StopExceptionTransaction stopExceptionTransaction = saveException(stop, exceptionType, addedOn, filePath);
    stopExceptionTransaction.transactionStatus = TransactionStatus.Queued;
    stopExceptionTransaction.save();
    return stopExceptionTransaction;
  }

  /**
   * Token carries the local row Id as text, the key that setExceptionPKey(Long, Long) uses to find
   * the row; AddedOn is sent as a timestamp through Utility.
   */
  public JSONObject toJSON() throws JSONException {
    return new JSONObject()
        .put("ExceptionTypePKey", exceptionTypePKey)
        .put("DriverId", Settings.getInstance().getDriverId())
        .put("AddedOn", Utility.getTimestampFrom(addedOn))
        .put("StopPKey", stopPKey)
        .put("Token", getId().toString())
        .put("LocationId", locationId);
  }

  public static List<StopExceptionTransaction> getAll() {
    return new Select()
        .from(StopExceptionTransaction.class)
        .execute();
  }

  public static void deleteUnprocessedOutsideServiceWindowExceptionTransactions(Stop stop) {
    // Reasons for both values of the flag are merged, so exceptions of either kind are removed;
    // the list from the first call is extended in place.
    List<ExceptionType> lateReasons = stop.getAvailableOutsideServiceWindowReasons(true);
    lateReasons.addAll(stop.getAvailableOutsideServiceWindowReasons(false));

    StringBuilder whereClause = new StringBuilder("ExceptionTypePKey IN (");

    for (ExceptionType exceptionType : lateReasons) {
      whereClause.append(exceptionType.pKey).append(",");
    }

    // -1 closes the list so it is valid even when there are no reasons
    whereClause.append("-1)");

    // With reasons 4 and 9 the clause becomes "ExceptionTypePKey IN (4,9,-1)"; only Pending rows
    // for this stop are deleted, so queued or processed exceptions of these types remain.
    new Delete()
        .from(StopExceptionTransaction.class)
        .where(String.format("StopPKey=? AND TransactionStatus=? AND %s", whereClause.toString()), stop.pKey, TransactionStatus.Pending
            .name())
        .execute();

    Utility.logInfo("ETrack_StopLifecycle", String.format("Removing outside service window exceptions for stop %d", stop.pKey));
  }

  /**
   * Removes the image file before the row; the bulk delete methods above remove rows only and
   * leave their image files in place.
   */
  public void deleteAll() {
    deleteImageIfPresent();
    delete();
  }

  private void deleteImageIfPresent() {
    if (filePath != null) {
      File file = new File(filePath);
      if (file.exists()) {
        file.delete();
      }
    }
  }

}
