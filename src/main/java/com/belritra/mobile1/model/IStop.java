/*
 * Declares the contract for a stop that may be a pickup or a delivery, and that may also be a
 * group of stops combined into one. Its methods cover arrival and completion, item and pallet
 * scanning counts, exceptions, photos, notes, signatures, precalls and service-window timing.
 * Because it extends Geofencable, every implementation also supplies that interface's members. The
 * business-rule region gathers the can-, should- and has- checks that decide which actions a stop
 * offers.
 */
package com.belritra.mobile1.model;

import com.belritra.mobile1.adapters.model.AdditionalDisclaimer;
import com.belritra.mobile1.model.data.Address;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public interface IStop extends Geofencable {

    boolean hasArrived();

    void arrive(String arrivalInfo);

    /**
     * This overload also takes an explicit arrival date; the one above takes only the arrival
     * info.
     */
    void arrive(String arrivalInfo, Date arrivalDate);

    void unArrive();

    boolean canUnArrive();

    boolean canCombine();

    boolean canUnCombine();

    String checkinBarcode();

    String checkOutBarcode();

    /**
     * Returns concrete Stop records, not IStop, which matches combineStopInGroup, since that
     * method also takes a Stop.
     */
    List<Stop> getStops();

    Address getAddress();

    void combineStopInGroup(Stop newStop);

    void markGroupedFor(Integer newGroupId);

    /**
     * This method and isCombinedStop return a boxed Boolean, unlike the primitive boolean checks
     * around them. An implementation may therefore return null, and unboxing that null throws
     * NullPointerException.
     */
    Boolean isIncludedInCombinedStop();

    Boolean isCombinedStop();

    boolean isComplete();

    boolean isPending();

    StopStatus getStatus();

    Calendar getCallingWindowStartTime();

    Calendar getCallingWindowEndTime();

    Integer getSequence();

    void recordCompletion();

    Date getEta();

    String getFormattedEta();

    String getFormattedServiceWindow();

    Date getEtd();

    boolean isETAWithinServiceWindow();

    boolean canComplete();

    boolean canArrive();

    Date getStopTime();

    boolean isArrivalForToday();

    int getTotalItemCount();

    int getCompletelyScannedItemCount();

    /**
     * The caller supplies the reference time, named latestTimeInGroup, rather than the stop
     * computing it itself.
     */
    ArrivalStatus getArrivalStatus(Date latestTimeInGroup);

    int getMissingItemCount();

    void markItemsAsMissing(ArrayList<Long> items);

    List<ShipmentItem> getNotScannedNotMissingItem();

    String getCSVPKeys();

    String getCSVShipmentNumbers();

    boolean isTimeWithinServiceWindow(Calendar timeOfDay);

    long getTimeRequiredToEta();

    Long getRoutePKey();

    boolean isPalletScanned(String palletCode);

    Date getPrecallHistoryLastSync();

    int getAcceptedItemCount();

    int getRejectedItemCount();

    boolean canHavePallets();

    List<StopItemTransaction> getScannedStopItemTransactionsWithoutSerialNumber();

    int getCurrentItemConditionsCount();

    boolean hasChecklistItems();

    boolean hasServices();

    boolean hasUnconfirmedItems();

    boolean shouldConfirmAllItems();

    Long getEntityId();

    boolean hasServicesWithoutAnyResponse();

    boolean hasOpenPallets();

    boolean hasScannedItems();

    boolean shouldUnpackPallet();

    // region Business rules
    boolean shouldAddLateReason();

    boolean shouldAddEarlyReason();

    boolean hasEtd();

    boolean canAddException();

    boolean hasExceptions();

    boolean hasCurrentItemConditions();

    boolean hasItemConditionsWithMissingImages();

    boolean hasCustomerChecklistItems();

    List<ExceptionType> getAvailableExceptionTypes();

    boolean canCapturePhotos();

    boolean canCapturePhotoType();

    boolean canAddNotes();

    boolean canAddItems();

    boolean shouldCaptureNotificationEmail();
    // endregion

    boolean hasCustomerSignatureImage();

    String getCustomerSignatureImagePath();

    String getDefaultNotificationEmailIds();

    boolean canTriggerAttempt();

    boolean canCallForSurvey();

    boolean canRemind();

    void createPreCallTransaction();

    Long getPrecallNotificationID();

    String getContactName();

    boolean hasPrecalls();

    boolean isManualPreCallMade();

    boolean ShoudlShowPrecallHistory();

    boolean isAttempted();

    void refreshItemCount();

    Long getTag();

    boolean isPreCallInitiated();

    boolean canInitiateEnRoutePreCall();

    boolean canAssociateBarCode();

    List<Long> getPKeys();

    boolean isPickup();

    String getStopType();

    /**
     * Returns the same boxed Integer type that markGroupedFor accepts, so a group id set there can
     * be read back here.
     */
    Integer getGroupId();

    boolean hasServiceWindow();

    Integer getMinSequence();

    List<AdditionalDisclaimer> getDisclaimers();

    @Override
    boolean loadInOutScanEnabled();

    /**
     * @return true if serial numbers must be collected at the stop else false.
     */
    boolean isSerialNumberEnabledAndRequired();

    boolean canCreatePalletAtStop();

    boolean isReverse();

    boolean hasEarlyReasonTypes();

    boolean isBarcodePresentOnRoute(String barcodeString);

    /**
     * Takes another IStop, so the combine check can compare two stops, while canCombine takes no
     * argument.
     */
    boolean canBeCombinedWith(IStop targetStop);

    boolean hasLateReasonTypes();

    String getPodLabel();

    String getDisclaimerMessage();

    String getProofOfDelivery();

    String getStopTypeDescription();
}
