/*
 * Shared columns and image-file lookup for stop exceptions, which exist both as local transactions
 * and as processed records. The static helpers merge both kinds for a stop and build exception
 * image paths inside the exception image directory, either from the added time alone or from an
 * identifier plus that time. getImageFilePathFor tries the time-only name first and falls back to
 * the name keyed by the stop's shipment key.
 */
package com.belritra.mobile1.model.data.transactions;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopExceptionProcessed;

import java.io.File;
import java.util.Date;
import java.util.List;

public abstract class StopException extends Model {
  @Column(name = "ExceptionTypePKey")
  public Long exceptionTypePKey;

  @Column(name = "StopPKey")
  public Long stopPKey;

  @Column(name = "LocationId")
  public String locationId;

  @Column(name = "AddedOn")
  public Date addedOn;

  public static boolean hasExceptions(Stop stop) {
    return StopExceptionTransaction.hasExceptionsFor(stop) || StopExceptionProcessed.hasExceptionsFor(stop);
  }

  /**
   * Transaction rows come first, newest first; processed records are then appended to that same
   * list, so the result is not sorted as a whole.
   */
  public static List<StopException> getFor(Stop stop) {
    List<StopException> exceptions = StopExceptionTransaction.get(stop);
    exceptions.addAll(StopExceptionProcessed.get(stop));

    return exceptions;
  }

  public ExceptionType getExceptionType() {
    return ExceptionType.getByPKey(exceptionTypePKey);
  }

  /**
   * Images are off by default; subclasses decide whether their exception type takes one.
   */
  public boolean canAddImage() {
    return false;
  }

  public String getImageFilePath() {
    return getImageFilePathFor(this);
  }

  public static String getDefaultFilePath(Date addedOn) {
    return Utility.Storage.getPath(
        Utility.Storage.getExceptionImageDirectory(),
        StopException.getDefaultFileName(addedOn)
    );
  }

  public static String getFilePathFor(String fileName) {
    return Utility.Storage.getPath(
        Utility.Storage.getExceptionImageDirectory(),
        fileName
    );
  }

  public static String getUniqueFileNameFor(Long identifier, Date addedOn) {
    return String.format("exception_%s_%s.jpg", identifier, Utility.fileDateFormat(addedOn));
  }

  public static String getDefaultFileName(Date addedOn) {
    return String.format("exception_%s.jpg", Utility.fileDateFormat(addedOn));
  }

  /**
   * A null identifier falls back to the time-only name; identifier 42 gives "exception_42_"
   * followed by the formatted time and ".jpg".
   */
  public static String getFilePathFor(Long uniqueIdentifier, Date addedOn) {
    return uniqueIdentifier == null ? getDefaultFilePath(addedOn) : getFilePathFor(getUniqueFileNameFor(uniqueIdentifier,
        addedOn));
  }

  public static String getImageFilePathFor(StopException transaction) {
    String filePath = getDefaultFilePath(transaction.addedOn);
    if (!new File(filePath).exists()) {
      // Fall back to the file name keyed by the stop's shipment
      Stop stop = Stop.getByPKey(transaction.stopPKey);
      filePath = getFilePathFor(stop.shipmentPKey, transaction.addedOn);
      // If the shipment key is null, the fallback path equals the default path, which has already
      // failed the existence check, so null is returned; null is also returned when neither file
      // exists.
      filePath = new File(filePath).exists() ? filePath : null;
    }

    return filePath;
  }

}
