/*
 * Stores one route stop as an ActiveAndroid row in the Stops table and answers the app's questions
 * about it through IStop. The columns hold the downloaded values. Local driver actions live in
 * separate transaction tables, and getters such as getStatus, getEta, getEtd and
 * getProofOfDelivery prefer the stop's local transaction, falling back to the column. Static
 * helpers query stops by route, shipment or key, and bulk-delete stops together with their child
 * rows and transactions. saveAll writes the addresses first, then the stop, then every child list
 * supplied by the setters, linking each one to this stop.
 */
package com.belritra.mobile1.model.data;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.adapters.model.AdditionalDisclaimer;
import com.belritra.mobile1.framework.AppCache;
import com.belritra.mobile1.framework.Firebase.TransientDataUploader;
import com.belritra.mobile1.framework.GeoLocationLocator;
import com.belritra.mobile1.framework.LogHelper;
import com.belritra.mobile1.framework.NotificationCenter;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.TimeIntervalUnit;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ArrivalStatus;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.PalletStatus;
import com.belritra.mobile1.model.PreCallStatus;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.ShipmentItemStatus;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.StopType;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.transactions.ChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.CompletedShipmentTransaction;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;
import com.belritra.mobile1.model.data.transactions.ItemDimensionTransaction;
import com.belritra.mobile1.model.data.transactions.ItemTrackingNumberTransaction;
import com.belritra.mobile1.model.data.transactions.Precall;
import com.belritra.mobile1.model.data.transactions.ServiceChecklistItemTransaction;
import com.belritra.mobile1.model.data.transactions.ShipmentItemCondition;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionImageTransaction;
import com.belritra.mobile1.model.data.transactions.ShipmentItemConditionTransaction;
import com.belritra.mobile1.model.data.transactions.StopAccessorial;
import com.belritra.mobile1.model.data.transactions.StopChecklistItemContractorTransaction;
import com.belritra.mobile1.model.data.transactions.StopChecklistItemCustomerTransaction;
import com.belritra.mobile1.model.data.transactions.StopEtaManualPrecallTransaction;
import com.belritra.mobile1.model.data.transactions.StopEtaPrecallTransaction;
import com.belritra.mobile1.model.data.transactions.StopEtaTransaction;
import com.belritra.mobile1.model.data.transactions.StopException;
import com.belritra.mobile1.model.data.transactions.StopExceptionTransaction;
import com.belritra.mobile1.model.data.transactions.StopGroupTransaction;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;
import com.belritra.mobile1.model.data.transactions.StopPalletScanTransaction;
import com.belritra.mobile1.model.data.transactions.StopPalletTransaction;
import com.belritra.mobile1.model.data.transactions.StopServiceStatusTransaction;
import com.belritra.mobile1.model.data.transactions.StopStatusTransaction;
import com.belritra.mobile1.model.data.transactions.StopUnGroupTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

@Table(name = "Stops")
public class Stop extends Model implements IStop {
    /**
     * Server key of the stop. Most child rows and transaction tables link to the stop through this
     * value. The type maps saved in saveAll link through the stop object instead.
     */
    @Column(name = "PKey")
    public Long pKey;

    @Column(name = "ShipmentPKey")
    public Long shipmentPKey;

    /**
     * Downloaded grouping flag. isGrouped() also reports true when a local StopGroupTransaction
     * exists, so read the flag through that method.
     */
    @Column(name = "IsGrouped")
    public boolean isGrouped;
    /**
     * Group number within the route. unGroupMe shifts later groups by one, getPendingFor and
     * getNextPendingFor compare against it, and getNotificationId multiplies by it.
     */
    @Column(name = "GroupId")
    public Integer groupId;

    @Column(name = "RoutePKey")
    public Long routePKey;

    /**
     * Position of the stop on the route. The route queries order by it, and getDeliveryStop looks
     * for a higher value on the same shipment.
     */
    @Column(name = "Sequence")
    public Integer sequence;

    @Column(name = "StopTime")
    public Date stopTime;

    @Column(name = "StopTimeZoneId")
    public String stopTimeZoneId;

    @Column(name = "Type")
    public StopType type;

    @Column(name = "Instruction")
    public String instruction;

    @Column(name = "WayBillNumber")
    public String wayBillNumber;

    @Column(name = "ProofOfDelivery")
    public String proofOfDelivery;

    @Column(name = "LocationId")
    public String locationId;

    @Column(name = "IsReverse")
    public boolean isReverse;

    @Column(name = "CanCombineStops")
    public boolean canCombineStops;

    @Column(name = "CanCombineItems")
    public boolean canCombineItems;

    @Column(name = "CheckinBarcode")
    public String checkinBarcode;

    @Column(name = "CheckoutBarcode")
    public String checkoutBarcode;

    @Column(name = "CanCallForSurvey")
    public boolean canCallForSurvey;

    @Column(name = "ShouldConfirmAllItems")
    public boolean shouldConfirmAllItems;

    @Column(name = "ShouldEnableSerialNumber")
    public boolean shouldEnableSerialNumber;

    @Column(name = "IsSerialNumberRequired")
    public boolean isSerialNumberRequired;

    @Column(name = "CanTriggerAttempt")
    public boolean canTriggerAttempt;

    /**
     * Status as downloaded. getStatus() returns the local StopStatusTransaction's status instead
     * when one exists, so most checks go through that method. canUnArrive and the grouping key
     * read this column directly.
     */
    @Column(name = "Status")
    public StopStatus status;

    @Column(name = "AmountToCollect")
    public Double amountToCollect;

    @Column(name = "ServiceWindowDescription")
    public String serviceWindowDescription;

    /**
     * Lower bound of the service window. Together with maxArrivalTime it decides early, on-time
     * and late arrivals; when either bound is null, getArrivalStatus and
     * isTimeWithinServiceWindow(Date) give up.
     */
    @Column(name = "MinArrivalTime")
    public Date minArrivalTime;

    @Column(name = "MaxArrivalTime")
    public Date maxArrivalTime;

    @Column(name = "DepartureTime", notNull = false)
    public Date departureTime;

    /**
     * Local row id of the saved Address, filled in by saveAddresses. getAddress reads the address
     * back through it on every call.
     */
    @Column(name = "AddressRecordId")
    public Long addressRecordId;

    /**
     * Local row id of the optional second address. It stays null when none was set, and then
     * getOtherAddress returns null.
     */
    @Column(name = "OtherAddressRecordId")
    public Long otherAddressRecordId;

    @Column(name = "ShouldEnableGeofence")
    public boolean shouldEnableGeofence;

    @Column(name = "GeofenceRadius")
    public int geofenceRadius;

    @Column(name = "IsLoadInOutScanEnabled")
    public boolean isLoadInOutScanEnabled;

    @Column(name = "RequiresScanningItems")
    public boolean requiresScanningItems;

    @Column(name = "CanUnpackPallet")
    public boolean canUnpackPallet;

    @Column(name = "CanEditItemDimensions")
    public boolean canEditItemDimensions;

    @Column(name = "CanCapturePhotos")
    public boolean canCapturePhotos;

    @Column(name = "CanCapturePhotoType")
    public boolean canCapturePhotoType;

    @Column(name = "UseStopItemExceptionTypes")
    public boolean useStopItemExceptionTypes;

    @Column(name = "CanAddItems")
    public boolean canAddItems;

    @Column(name = "DisclaimerMessage")
    public String disclaimerMessage;

    @Column(name = "RecordItemScan")
    public boolean recordItemScan;

    @Column(name = "CanCreatePallet")
    public boolean canCreatePallet;

    @Column(name = "CanAddNotes")
    public boolean canAddNotes;

    @Column(name = "ShowMasterBarCode")
    public boolean showMasterBarcode;

    @Column(name = "CanAssociateBarCode")
    public boolean canAssociateBarCode;

    @Column(name = "CanTapToScan")
    public boolean canTapToScan;

    @Column(name = "NotificationEmailIds")
    public String notificationEmailIds;

    @Column(name = "CaptureRANumber")
    public boolean captureRANumber;

    @Column(name = "CaptureEmail")
    public boolean captureEmail;

    @Column(name = "IsHub")
    public boolean isHub;

    @Column(name = "ShouldShowModelNumber")
    public boolean shouldShowModelNumber;

    @Column(name = "PreCallStatus")
    public PreCallStatus preCallStatus;

    /**
     * Time of the last precall-history sync, set to the current time by
     * savePrecallHistoryLastSync.
     */
    @Column(name = "PrecallHistoryLastSync")
    public Date precallHistoryLastSync;

    @Column(name = "CanTriggerReturns")
    public boolean canTriggerReturns;

    /*
    Derived fields
     */
    private Shipment shipment;
    /**
     * Resolved from stopTimeZoneId on first use by getTimeZone. It stays null while that id is
     * null or empty.
     */
    private TimeZone stopTimeZone;
    /**
     * Set by setAddress during download and saved by saveAddresses. getAddress ignores this field
     * and reads the row by addressRecordId.
     */
    private Address address;
    private Address otherAddress;
    /**
     * Cached estimate. getEstimatedTimeInfo loads it by pKey when it is null, and saveAll saves
     * it, so it must be set before saveAll runs.
     */
    private EstimatedTimeInfo estimatedTimeInfo;
    /**
     * This list and the lists below are filled only by their setters and read only by saveAll. The
     * matching getters query the database instead.
     */
    private List<StopException> exceptions;
    private List<StopAccessorial> assignedAccessorials;
    private List<AvailableStopAccessorial> availableAccessorials;
    private List<StopExceptionTypeMap> availableExceptionTypes;
    private List<StopItemExceptionTypeMap> availableItemExceptionTypes;
    private List<StopOutsideServiceWindowReasonTypeMap> availableOutsideServiceWindowReasons;
    private List<Service> services;
    private List<Precall> precalls;
    private List<StopShipmentStatusMap> stopShipmentStatusFlows;
    private List<StopChecklist> stopChecklistItems;
    private List<LineItemChecklist> lineItemChecklistItems;
    private List<ServiceChecklist> serviceChecklistItems;

    /**
     * Looks up a stop by its server key. executeSingle returns null when no row matches.
     */
    public static Stop getByPKey(Long pKey) {
        return new Select()
                .from(Stop.class)
                .where("PKey=?", pKey)
                .executeSingle();
    }

    @SuppressWarnings("unused")
    public static List<Stop> getAll() {
        return new Select()
                .from(Stop.class)
                .execute();
    }

    /**
     * Selects only the PKey column of every stop and reads it through a raw cursor, so no Stop
     * models are built.
     */
    @SuppressWarnings("unused")
    public static List<Long> getStopPKeys() {
        String query = new Select("PKey")
                .from(Stop.class)
                .toSql();

        return getStopPKeysForQuery(query);
    }

    /**
     * Same as above, limited to one route. The route key is formatted directly into the SQL text.
     */
    public static List<Long> getStopPKeys(Long routePKey) {
        String query = new Select("PKey")
                .from(Stop.class)
                .where(String.format("RoutePKey = %s", routePKey))
                .toSql();

        return getStopPKeysForQuery(query);
    }

    /**
     * Runs the raw SQL and collects the PKey column in cursor order; an empty result gives an
     * empty list. The cursor is closed after reading.
     */
    private static List<Long> getStopPKeysForQuery(String query) {
        Cursor cursorRecords = Cache.openDatabase().rawQuery(query, null);
        List<Long> stopPKeys = new ArrayList<>();

        if (cursorRecords.moveToFirst()) {
            // The column index is the same for every row, so it is looked up once before the loop.
            final int index = cursorRecords.getColumnIndex("PKey");
            do {
                stopPKeys.add(cursorRecords.getLong(index));
            } while (cursorRecords.moveToNext());
        }

        cursorRecords.close();
        return stopPKeys;
    }

    /**
     * Loads the route's pending stops and keeps those whose group id equals groupId. equals
     * compares the Integer values, not the references.
     */
    public static List<Stop> getPendingFor(final Long routePKey, final Integer groupId, final Integer sequence) {
        List<Stop> stops = new Select()
                .from(Stop.class)
                .where("RoutePKey = ? AND Status = ?", routePKey, StopStatus.Pending.name())
                .execute();

        return Stream.of(stops)
                .filter(stop -> stop.getGroupId().equals(groupId))
                .collect(Collectors.toList());
    }

    /**
     * Returns the route's pending stops, in sequence order, that lie past the given position: a
     * stop is kept when its group id is larger or its own sequence is larger. With groupId 2 and
     * sequence 5, a stop in group 1 at sequence 6 is kept, and so is a stop in group 3 at sequence
     * 4.
     */
    public static List<Stop> getNextPendingFor(Long routePKey, final int groupId, final int sequence) {
        List<Stop> stops = new Select()
                .from(Stop.class)
                .where("RoutePKey = ?  AND Status = ?", routePKey, StopStatus.Pending.name())
                .orderBy("Sequence")
                .execute();

        return Stream.of(stops)
                .filter(stop -> stop.getGroupId() > groupId || stop.sequence > sequence)
                .collect(Collectors.toList());
    }

    /**
     * Returns all stops of a route ordered by sequence. The bulk deletes and unGroupMe use it.
     */
    public static List<Stop> getFor(long routePKey) {
        return new Select()
                .from(Stop.class)
                .where("RoutePKey=?", routePKey)
                .orderBy("Sequence")
                .execute();
    }

    /**
     * Undoes the stop's local work after an attempt. It removes item conditions at this location,
     * service responses, ETA and pre-call records and checklist responses, then clears the
     * attempt-failed flag.
     */
    public void clearDataAfterAttemptTriggered() {
        getShipment().clearItemConditions(locationId);
        StopServiceStatusTransaction.deleteForStop(pKey);
        deleteEtaRelatedTransactions();
        deleteChecklistTransactions();
        resetAttemptFailedState();
    }

    /**
     * Only an existing store is changed; no row is created when none exists.
     */
    private void resetAttemptFailedState() {
        StopPersistentStore persistentAncillary = StopPersistentStore.getForStop(pKey);
        if (persistentAncillary != null) {
            persistentAncillary.attemptFailed = false;
            persistentAncillary.save();
        }
    }

    /**
     * Calls each transaction type's processed cleanup; deleteAll runs this last, after the entity
     * tables are emptied.
     */
    private static void clearTransactions() {
        StopStatusTransaction.deleteProcessedTransactions();
        StopEtaPrecallTransaction.deleteProcessedTransactions();
        StopEtaTransaction.deleteProcessedTransactions();
        StopPalletTransaction.deleteProcessedTransactions();
        ItemTrackingNumberTransaction.deleteProcessedTransactions();
        StopChecklistItemContractorTransaction.deleteProcessedTransactions();
        StopChecklistItemCustomerTransaction.deleteProcessedTransactions();
        ServiceChecklistItemTransaction.deleteProcessedTransactions();
        ShipmentItemConditionImageTransaction.deleteProcessed();
        ShipmentItemConditionTransaction.deleteProcessedTransactions();
        StopExceptionTransaction.deleteProcessedTransactions();
        ItemDimensionTransaction.deleteProcessedTransactions();
        ImageTransaction.deleteProcessed();
    }

    /**
     * Empties every stop-related entity table, starting with addresses, then hands the transaction
     * tables to clearTransactions.
     */
    public static void deleteAll() {
        new Delete().from(Address.class).execute();
        new Delete().from(Stop.class).execute();
        new Delete().from(EstimatedTimeInfo.class).execute();
        new Delete().from(StopChecklist.class).execute();
        new Delete().from(LineItemChecklist.class).execute();
        new Delete().from(ServiceChecklist.class).execute();
        new Delete().from(ChecklistItemOption.class).execute();
        new Delete().from(Service.class).execute();
        new Delete().from(Precall.class).execute();
        new Delete().from(StopExceptionProcessed.class).execute();
        new Delete().from(ShipmentItemConditionProcessed.class).execute();
        new Delete().from(StopAccessorial.class).execute();
        new Delete().from(AvailableStopAccessorial.class).execute();
        clearTransactions();
    }

    /**
     * Builds the where clause from the route's stops still in the Stops table, so it must run
     * before those stops are deleted. Only the per-stop orphan records are removed.
     */
    public static void deleteForOrphanRoute(Long routePKey) {
        String whereClause = getStopsWhereClauseFor(routePKey);
        deleteOrphanStopTransactionsWhere(whereClause);
    }

    /**
     * The where clause is built first because it lists the route's current stop keys. The Stop
     * rows are deleted last, after every child table has used that clause.
     */
    public static void deleteEntitiesFor(Long routePKey) {
        String whereClause = getStopsWhereClauseFor(routePKey);
        new Delete().from(StopExceptionProcessed.class).where(whereClause).execute();
        new Delete().from(EstimatedTimeInfo.class).where(whereClause).execute();
        new Delete().from(Service.class).where(whereClause).execute();
        new Delete().from(Precall.class).where(whereClause).execute();
        new Delete().from(StopAccessorial.class).where(whereClause).execute();
        new Delete().from(AvailableStopAccessorial.class).where(whereClause).execute();
        StopChecklist.deleteWhere(whereClause);
        LineItemChecklist.deleteWhere(whereClause);
        ServiceChecklist.deleteWhere(whereClause);
        new Delete().from(Stop.class).where("RoutePKey=?", routePKey).execute();
    }

    /**
     * Builds "StopPKey IN (...)" from the keys, so [10, 11] gives "StopPKey IN (10,11)", and
     * passes it to each transaction type's processed cleanup.
     */
    public static void deleteStopTransactionsFor(List<Long> stopPKeys) {
        String whereClause = String.format("StopPKey IN (%s)", TextUtils.join(",", stopPKeys));

        StopExceptionTransaction.deleteProcessedTransactionsWhere(whereClause);
        StopStatusTransaction.deleteProcessedTransactionsWhere(whereClause);
        StopChecklistItemContractorTransaction.deleteProcessedTransactionsWhere(whereClause);
        StopChecklistItemCustomerTransaction.deleteProcessedTransactionsWhere(whereClause);
        ServiceChecklistItemTransaction.deleteProcessedTransactionsWhere(whereClause);
        ItemDimensionTransaction.deleteProcessedTransactionsWhere(whereClause);
        StopPalletTransaction.deleteProcessedTransactionsWhere(whereClause);
        StopEtaPrecallTransaction.deleteProcessedTransactionsWhere(whereClause);
        StopEtaTransaction.deleteProcessedTransactionsWhere(whereClause);
    }

    /**
     * Returns at once on an empty list, since joining no keys would produce "StopPKey IN ()".
     */
    public static void deleteOrphanStopTransactionsFor(final List<Long> stopPKeys) {
        if (stopPKeys.size() == 0)
            return;

        String whereClause = String.format("StopPKey IN (%s)", TextUtils.join(",", stopPKeys));
        deleteOrphanStopTransactionsWhere(whereClause);
    }

    /**
     * Shared by deleteForOrphanRoute and deleteOrphanStopTransactionsFor. Both delete item,
     * service status, persistent store and pallet scan records with the same clause.
     */
    private static void deleteOrphanStopTransactionsWhere(String whereClause) {
        StopItemTransaction.deleteProcessedTransactionsWhere(whereClause);
        StopServiceStatusTransaction.deleteProcessedServiceTransactionsWhere(whereClause);
        StopPersistentStore.deleteWhere(whereClause);
        StopPalletScanTransaction.deleteWhere(whereClause);
    }

    /**
     * Lists each stop key of the route followed by -1, which closes the trailing comma. Stops 10
     * and 11 give "StopPKey IN (10,11,-1)", and a route with no stops gives "StopPKey IN (-1)".
     */
    private static String getStopsWhereClauseFor(Long routePKey) {
        List<Stop> stops = Stop.getFor(routePKey);
        StringBuilder whereClauseBuilder = new StringBuilder("StopPKey IN (");
        for (Stop stop : stops) {
            whereClauseBuilder.append(String.format("%d,", stop.pKey));
        }
        whereClauseBuilder.append("-1)");
        return whereClauseBuilder.toString();
    }

    /**
     * Walks the ETA records eligible for a pre-call and collects the stops to notify. A stop is
     * skipped when the map already holds a key equal to its group id. A missing combined stop is
     * logged, and only pending stops arriving today without a pre-call are put. The map is keyed
     * by entity id, so a combined stop reached through several members appears once in the result.
     */
    public static List<IStop> getIStopsEligibleForPreCall() {
        HashMap<Long, IStop> map = new HashMap<>();
        List<EstimatedTimeInfo> eligibleForPreCallNotification = EstimatedTimeInfo.getEligibleForPreCall();
        for (EstimatedTimeInfo estimatedTimeInfo : eligibleForPreCallNotification) {
            IStop stop = Stop.getByPKey(estimatedTimeInfo.stopPKey);
            if (!map.containsKey(stop.getGroupId().longValue())) {
                //A grouped stop is replaced by the combined stop of its group

                if (stop.isIncludedInCombinedStop()) {
                    stop = RouteStore.getInstance().getStop(stop.getGroupId(), stop.getRoutePKey());
                }

                if (stop == null) {
                    // The variable now holds the missing combined stop, so the original stop is
                    // reloaded only to log its key, group and grouping state.
                    Stop singleStop = Stop.getByPKey(estimatedTimeInfo.stopPKey);
                    Utility.logError("ETrack_EtaNotification", String.format("Stop is null, pKey: %d, group: %d, is grouped: %b", singleStop.pKey, singleStop.getGroupId(), singleStop.isGrouped()));
                } else if (stop.isPending() && stop.isArrivalForToday() && !stop.isPreCallInitiated()) {
                    map.put(stop.getEntityId(), stop);
                }
            }
        }

        // The map's values become the list, so their order follows the HashMap and not the route
        // sequence.
        return Stream.of(map.values()).collect(Collectors.toList());
    }

    /**
     * Counts the stops whose effective status is Completed.
     */
    public static int getCompletedStopCount(List<IStop> stops) {
        return (int) Stream.of(stops)
                .filter(IStop::isComplete)
                .count();
    }

    /**
     * Saves the stop and all downloaded children. Addresses go first so their row ids reach
     * addressRecordId and otherAddressRecordId before the stop row is written; then the stop, the
     * estimate and each child list follow. estimatedTimeInfo and every list set by the setters
     * must be non-null here, since each is used without a check.
     */
    public void saveAll() {
        saveAddresses();
        saveMe();
        estimatedTimeInfo.save();

        // The children below link to the stop either by its server key or, for the type maps, by
        // the stop object itself.
        for (StopException exception : exceptions) {
            exception.stopPKey = this.pKey;
            exception.save();
        }

        for (StopOutsideServiceWindowReasonTypeMap outsideServiceWindowReason : availableOutsideServiceWindowReasons) {
            outsideServiceWindowReason.stop = this;
            outsideServiceWindowReason.save();
        }

        for (StopExceptionTypeMap availableExceptionType : availableExceptionTypes) {
            availableExceptionType.stop = this;
            availableExceptionType.save();
        }

        for (StopItemExceptionTypeMap availableExceptionType : availableItemExceptionTypes) {
            availableExceptionType.stop = this;
            availableExceptionType.save();
        }

        for (StopShipmentStatusMap statusFlow : stopShipmentStatusFlows) {
            statusFlow.stop = this;
            statusFlow.save();
        }

        for (ChecklistItem checklistItem : stopChecklistItems) {
            checklistItem.stopPKey = this.pKey;
            checklistItem.saveAll();
        }

        for (LineItemChecklist checklistItem : lineItemChecklistItems) {
            checklistItem.stopPKey = this.pKey;
            checklistItem.saveAll();
        }

        for (ChecklistItem checklistItem : serviceChecklistItems) {
            checklistItem.stopPKey = this.pKey;
            checklistItem.saveAll();
        }

        for (Service service : services) {
            service.stopPKey = this.pKey;
            service.save();
        }

        for (Precall precall : precalls) {
            precall.stopPKey = this.pKey;
            precall.save();
        }

        // Accessorials also carry the shipment number, which loads the shipment through
        // getShipment.
        for (StopAccessorial stopAccessorial : assignedAccessorials) {
            stopAccessorial.shipmentNumber = this.getShipment().number;
            stopAccessorial.stopPKey = this.pKey;
            stopAccessorial.save();
        }

        for (AvailableStopAccessorial availableStopAccessorial : availableAccessorials) {
            availableStopAccessorial.stopPKey = this.pKey;
            availableStopAccessorial.save();
        }
    }

    /**
     * Saves the row and, when ActiveAndroid reports an id of zero or less, tries once more. An
     * exception from the retry is logged instead of thrown.
     */
    private void saveMe() {
        Long id = super.save();

        if (id <= 0) {
            try {
                super.save();
            } catch (Exception ex) {
                Utility.logException("ETrack_DownloadManager", ex, "There was a problem in saving stop");
            }

        }
    }

    /**
     * address is required. otherAddress is optional, and its id column keeps its old value when it
     * is null.
     */
    private void saveAddresses() {
        address.save();
        addressRecordId = address.getId();
        if (otherAddress != null) {
            otherAddress.save();
            otherAddressRecordId = otherAddress.getId();
        }
    }

    /**
     * Stamps the current time and saves the whole row at once.
     */
    public void savePrecallHistoryLastSync() {
        precallHistoryLastSync = new Date();
        this.save();
    }

    /**
     * Leaves stopTimeZone unchanged when the id is null or empty. TimeZone.getTimeZone returns GMT
     * for an id it does not recognise.
     */
    public void setTimeZone() {
        if (!Utility.isNullOrEmpty(stopTimeZoneId)) {
            stopTimeZone = TimeZone.getTimeZone(stopTimeZoneId);
        }
    }

    /**
     * Resolves lazily. When no id is stored, it retries on each call and returns null.
     */
    public TimeZone getTimeZone() {
        if (stopTimeZone == null) {
            setTimeZone();
        }

        return stopTimeZone;
    }

    /**
     * Caches the shipment after the first lookup. A null result is not cached, so the next call
     * queries again.
     */
    public Shipment getShipment() {
        if (shipment != null) {
            return shipment;
        }

        shipment = Shipment.getByPKey(shipmentPKey);
        return shipment;
    }

    @Override
    public Date getStopTime() {
        return stopTime;
    }

    @Override
    public Integer getSequence() {
        return sequence;
    }

    /**
     * A single stop is its own minimum, so this is just its sequence; geofence titles use it.
     */
    @Override
    public Integer getMinSequence() {
        return sequence;
    }

    @Override
    public String getStopType() {
        return type.toString();
    }

    /**
     * Any type other than Pickup is described as "Delivery".
     */
    @Override
    public String getStopTypeDescription() {
        return type == StopType.Pickup ? "Pickup" : "Delivery";
    }

    /**
     * Reads the address row on every call instead of using the address field. A missing row is
     * logged and null is returned; getContactName and getGeofenceLocation cope with that null.
     */
    @Override
    public Address getAddress() {
        Address address = Address.getById(addressRecordId);
        if (address == null) {
            Utility.logError("ETrack_StopMapper", String.format("Address with id %d not found for %d", addressRecordId, pKey));
        }

        return address;
    }

    /**
     * Also copies the address's ship-to id into locationId, which tags the item conditions and
     * exceptions created at this stop.
     */
    @SuppressWarnings("unused")
    public void setAddress(Address address) {
        this.address = address;
        locationId = this.address.shipToId;
    }

    public Address getOtherAddress() {
        return otherAddressRecordId == null ? null : Address.getById(otherAddressRecordId);
    }

    public void setOtherAddress(Address address) {
        otherAddress = address;
    }

    public EstimatedTimeInfo getEstimatedTimeInfo() {
        if (estimatedTimeInfo == null) {
            estimatedTimeInfo = EstimatedTimeInfo.getByStopPKey(pKey);
        }

        return estimatedTimeInfo;
    }

    /**
     * Links the estimate to this stop by server key, so pKey must already be set.
     */
    public void setEstimatedTimeInfo(EstimatedTimeInfo estimatedTimeInfo) {
        estimatedTimeInfo.stopPKey = this.pKey;
        this.estimatedTimeInfo = estimatedTimeInfo;
    }

    public List<StopException> getExceptions() {
        return StopException.getFor(this);
    }

    @SuppressWarnings("unused")
    public void setExceptions(ArrayList<StopException> exceptions) {
        this.exceptions = exceptions;
    }

    @SuppressWarnings("unused")
    public void setAssignedAccessorials(ArrayList<StopAccessorial> assignedAccessorials) {
        this.assignedAccessorials = assignedAccessorials;
    }

    @SuppressWarnings("unused")
    public void setAvailableAccessorials(ArrayList<AvailableStopAccessorial> availableAccessorials) {
        this.availableAccessorials = availableAccessorials;
    }

    @Override
    public boolean hasExceptions() {
        return StopException.hasExceptions(this);
    }

    /**
     * True only for a positive amount; zero means there is nothing to collect.
     */
    public boolean hasAmountToCollect() {
        return this.amountToCollect > 0;
    }

    /**
     * A local status transaction overrides the downloaded status. Deleting that transaction, as
     * unArrive does, brings back the column value.
     */
    @Override
    public StopStatus getStatus() {
        StopStatusTransaction statusTransaction = StopStatusTransaction.getForStop(pKey);
        return statusTransaction == null ? status : statusTransaction.status;
    }

    @Override
    public boolean hasScannedItems() {
        return StopItemTransaction.hasScannedItemAtStop(pKey);
    }

    /**
     * A stop whose downloaded status is already Arrived or Completed can never be un-arrived.
     * Otherwise, only a local status transaction reporting both isArrived() and isPending() allows
     * it.
     */
    @Override
    public boolean canUnArrive() {
        if (status == StopStatus.Arrived ||
                status == StopStatus.Completed) {
            return false;
        }

        StopStatusTransaction statusTransaction = StopStatusTransaction.getForStop(pKey);
        if (statusTransaction != null && statusTransaction.isArrived() && statusTransaction.isPending()) {
            return true;
        }

        return false;
    }

    /**
     * Both the shipment and the stop must be at the pending stage, and the shipment's status code
     * must equal the code mapped for Pending in this stop's status flow. With no flow mapped that
     * code is "", so the shipment's code must also be empty.
     */
    @Override
    public boolean canArrive() {
        return getShipment().getStatusCode().equals(getShipmentStatusCodeFor(StopStatus.Pending)) &&
                getStatus() == (StopStatus.Pending);
    }

    /**
     * Same mapping test without the stop status check. It accepts either the Pending or the
     * Arrived shipment code.
     */
    public boolean canArriveOrHasArrived() {
        String statusCode = getShipment().getStatusCode();

        return statusCode.equals(getShipmentStatusCodeFor(StopStatus.Pending)) ||
                statusCode.equals(getShipmentStatusCodeFor(StopStatus.Arrived));
    }

    public boolean canUpdateETA() {
        return getStatus() == StopStatus.Pending;
    }

    /**
     * False when no window is described; otherwise it compares the current time with
     * maxArrivalTime.
     */
    public boolean isAfterServiceWindow() {
        if (!hasServiceWindow()) {
            return false;
        }

        Date now = new Date();
        return now.after(maxArrivalTime);
    }

    /**
     * Mirror of isAfterServiceWindow, using minArrivalTime.
     */
    public boolean isBeforeServiceWindow() {
        if (!hasServiceWindow()) {
            return false;
        }

        Date now = new Date();
        return now.before(minArrivalTime);
    }

    /**
     * The window counts as present when its text description is non-empty; the bounds themselves
     * are not checked here.
     */
    @Override
    public boolean hasServiceWindow() {
        return !Utility.isNullOrEmpty(serviceWindowDescription);
    }

    /**
     * Returns "" when the stop has no status flow entry for the given stop status.
     */
    private String getShipmentStatusCodeFor(StopStatus stopStatus) {
        StopShipmentStatusMap stopShipmentStatusMap = StopShipmentStatusMap.getStatusFlow(this, stopStatus);
        return stopShipmentStatusMap != null ? stopShipmentStatusMap.shipmentStatusCode : "";
    }

    @Override
    public void arrive(String arriveCompletionMode) {
        arrive(arriveCompletionMode, new Date());
    }

    /**
     * Records the arrival, with the device's last known location, first. getStatus therefore
     * already reports the arrival when the route cache is updated, the arrival is logged and the
     * stop event is broadcast. The arrival time is queued for upload last.
     */
    @Override
    public void arrive(String arriveCompletionMode, Date updatedOn) {
        Location lastLocation = GeoLocationLocator.getInstance().getLastKnownBestLocation();
        StopStatusTransaction.arrive(this, arriveCompletionMode, updatedOn, lastLocation);

        AppCache.getInstance().arriveAtRoute(routePKey);
        LogHelper.logDriverArrival(this);
        broadcastStopEvent(StopEvent.Arrive);
        TransientDataUploader.getInstance().addActualArrivalTime(routePKey, pKey, updatedOn);
    }

    /**
     * Reverses arrive. Deleting the local status transaction makes getStatus fall back to the
     * column. Unsent outside-window exceptions and the missing-item conditions of unscanned items
     * are then removed, the route cache is updated and a null arrival time is queued.
     */
    @Override
    public void unArrive() {
        StopStatusTransaction statusTransaction = StopStatusTransaction.getForStop(pKey);
        if (statusTransaction != null) {
            statusTransaction.delete();
        }

        StopExceptionTransaction.deleteUnprocessedOutsideServiceWindowExceptionTransactions(this);
        deleteMissingItemConditions();

        AppCache.getInstance().unArriveAtRoute(routePKey);
        LogHelper.logDriverUnArrival(this);
        TransientDataUploader.getInstance().addActualArrivalTime(routePKey, pKey, null);
    }

    /**
     * Removes missing-item conditions only for items not scanned at this stop, and only at this
     * stop's location.
     */
    private void deleteMissingItemConditions() {
        Stream.of(getShipment().getUnScannedItems(this)).forEach(x ->
                ShipmentItemConditionTransaction.deleteMissingItemConditionFor(x.pKey, locationId));
    }

    /**
     * Scanned items minus rejected ones: 8 scanned with 2 rejected gives 6.
     */
    @Override
    public int getAcceptedItemCount() {
        return getShipment().getScannedItems(this).size() - this.getRejectedItemCount();
    }

    @Override
    public int getRejectedItemCount() {
        return getShipment().getRejectedItems().size();
    }

    /**
     * Counts the shipment's items not scanned at this stop, whether or not they are already marked
     * missing: 10 items with 7 scanned gives 3.
     */
    @Override
    public int getMissingItemCount() {
        Shipment shipment = getShipment();
        return this.getTotalItemCount() - shipment.getScannedItems(this).size();
    }

    /**
     * Returns the items neither scanned here nor already carrying a missing condition; these are
     * the ones markItemsAsMissing may still mark.
     */
    @Override
    public List<ShipmentItem> getNotScannedNotMissingItem() {
        List<ShipmentItem> shipmentItems = getShipment().getItems();
        List<ShipmentItem> items = new ArrayList<>();

        for (ShipmentItem shipmentItem : shipmentItems) {
            if (shipmentItem.getStatus(this) != ShipmentItemStatus.Scanned && !hasItemMissingConditionFor(shipmentItem)) {
                items.add(shipmentItem);
            }
        }

        return items;
    }

    @Override
    public int getTotalItemCount() {
        return getShipment().getItemsCount();
    }

    @Override
    public boolean hasOpenPallets() {
        return StopPalletTransaction.hasOpenPallets(pKey);
    }

    /**
     * Checks every unprocessed item condition of the shipment at this stop for a missing image.
     */
    public boolean hasItemConditionsWithMissingImage() {
        return Stream.of(getUnprocessedItemConditions()).anyMatch(c -> c.hasMissingImage());
    }

    /**
     * Looks only at items placed in the given new pallet at this stop and at their pending
     * conditions for this location. It returns at the first condition missing an image.
     */
    public boolean hasItemConditionsWithMissingImageFor(String palletId) {
        final List<StopItemTransaction> items = StopItemTransaction.getItemsInNewPallet(palletId, pKey);

        for (StopItemTransaction item : items) {
            final List<ShipmentItemConditionTransaction> conditionTransactions =
                    ShipmentItemConditionTransaction.getPendingForItem(item.shipmentItemPKey, this.locationId);

            for (ShipmentItemConditionTransaction conditionTransaction : conditionTransactions) {
                if (conditionTransaction.hasMissingImage()) return true;
            }
        }

        return false;
    }

    public boolean hasItemConditionsWithMissingImageFor(List<ShipmentItem> items) {
        return Stream.of(getUnprocessedItemConditionsFor(items)).anyMatch(c -> c.hasMissingImage());
    }

    public boolean hasNoItems() {
        return !getShipment().hasItems();
    }

    public boolean hasStopExceptionsWithMissingImage() {
        return Stream.of(getQueuedAndProcessedExceptions()).anyMatch(c -> c.hasMissingImage());
    }

    private List<ShipmentItemConditionTransaction> getItemConditionsWithMissingImage() {
        return Stream.of(getUnprocessedItemConditions())
                .filter(ShipmentItemConditionTransaction::hasMissingImage)
                .collect(Collectors.toList());
    }

    private List<StopException> getStopExceptionsWithMissingImage() {
        return Stream.of(getQueuedAndProcessedExceptions())
                .filter(StopExceptionTransaction::hasMissingImage)
                .collect(Collectors.toList());
    }

    /**
     * Collects the exception type descriptions of conditions missing an image, keeping each
     * description once in first-seen order. Two conditions of the same type yield one entry.
     */
    public String[] getUniqueItemConditionsWithMissingImage() {
        List<ShipmentItemConditionTransaction> shipmentItemConditions = getItemConditionsWithMissingImage();
        List<String> values = new ArrayList<>();

        for (final ShipmentItemCondition shipmentItemCondition : shipmentItemConditions) {
            String description = shipmentItemCondition.getExceptionType().description;
            if (!values.contains(description)) {
                values.add(shipmentItemCondition.getExceptionType().description);
            }
        }

        return values.toArray(new String[values.size()]);
    }

    /**
     * Applies the same deduplication to stop exceptions, taken from the queued and processed
     * exceptions.
     */
    public String[] getUniqueStopsExceptionsWithMissingImage() {
        List<StopException> stopExceptions = getStopExceptionsWithMissingImage();
        List<String> values = new ArrayList<>();

        for (final StopException stopException : stopExceptions) {
            String description = stopException.getExceptionType().description;
            if (!values.contains(description)) {
                values.add(stopException.getExceptionType().description);
            }
        }

        return values.toArray(new String[values.size()]);
    }

    /**
     * Unlike the two methods above, prompts are not deduplicated: each response missing an image
     * adds its checklist prompt.
     */
    public String[] getUniqueChecklistResponsesWithMissingImage() {
        List<String> collect = Stream.of(getChecklistResponsesWithMissingImage())
                .map(v -> v.getChecklistItem().prompt)
                .collect(Collectors.toList());

        return collect.toArray(new String[collect.size()]);
    }

    /**
     * Marks the selected items missing. Only items not scanned and not yet missing are considered,
     * and an empty key list marks nothing. When items can be combined and the item is outside a
     * pallet, every item sharing its combined key is marked along with it.
     */
    @Override
    public void markItemsAsMissing(final ArrayList<Long> itemsPKey) {
        List<ShipmentItem> itemsToBeMarkedMissing = new ArrayList<>();

        for (final ShipmentItem shipmentItem : getNotScannedNotMissingItem()) {
            if (!itemsPKey.isEmpty() && itemsPKey.contains(shipmentItem.pKey)) {
                if (this.canCombineItems() && !shipmentItem.isInPallet(pKey)) {
                    for (final ShipmentItem item : StopItemGroup.getShipmentItemsForGroup(this, shipmentItem.getUniqueKeyForItem(this)))
                        itemsToBeMarkedMissing.add(item);
                } else itemsToBeMarkedMissing.add(shipmentItem);
            }
        }

        ExceptionType missingType = ExceptionType.getMissingType();
        Date addedOn = new Date();

        // All conditions created in one call share the same addedOn time. The missing check is
        // repeated here because group expansion can add an item twice, or add one that is already
        // missing.
        for (ShipmentItem missingItem : itemsToBeMarkedMissing) {
            if (!hasItemMissingConditionFor(missingItem)) {
                // Each newly missing item gets a Missing condition and a StopItemTransaction for
                // this stop.
                ShipmentItemConditionTransaction missingConditionTransaction =
                        ShipmentItemConditionTransaction.create(missingType, missingItem, Stop.this);
                missingConditionTransaction.addedOn = addedOn;
                missingConditionTransaction.save();
                new StopItemTransaction(missingItem, Stop.this).save();

                Utility.logInfo("ETrack_StopLifecycle", String.format("Marked item %d at stop %d as missing", missingItem.pKey, pKey));
            }
        }
    }

    /**
     * Completion only requires an effective Arrived status.
     */
    @Override
    public boolean canComplete() {
        return hasArrived();
    }

    /**
     * Any exception while reading the address, including a missing address row, yields an empty
     * string.
     */
    @Override
    public String getContactName() {
        String s = "";
        try {
            s = getAddress().name;
        } catch (Exception e) {
        }

        return s;
    }

    /**
     * Looks up the condition by item key and this stop's key.
     */
    public boolean hasItemMissingConditionFor(ShipmentItem shipmentItem) {
        return ShipmentItemConditionTransaction.hasMissingItemConditionFor(shipmentItem.pKey, pKey);
    }

    /**
     * Uses the same test as getNotScannedNotMissingItem but stops at the first match.
     */
    @Override
    public boolean hasUnconfirmedItems() {
        List<ShipmentItem> shipmentItems = getShipment().getItems();

        for (ShipmentItem shipmentItem : shipmentItems) {
            if (shipmentItem.getStatus(this) != ShipmentItemStatus.Scanned && !hasItemMissingConditionFor(shipmentItem))
                return true;
        }

        return false;
    }

    /**
     * Asks for a late reason only when the service window has passed and late reason types exist
     * for the stop.
     */
    @Override
    public boolean shouldAddLateReason() {
        return isAfterServiceWindow() && hasLateReasonTypes();
    }

    @Override
    public boolean shouldAddEarlyReason() {
        return isBeforeServiceWindow() && hasEarlyReasonTypes();
    }

    @Override
    public boolean hasLateReasonTypes() {
        return (getAvailableOutsideServiceWindowReasons(false).size() > 0);
    }

    @Override
    public boolean hasEarlyReasonTypes() {
        return (getAvailableOutsideServiceWindowReasons(true).size() > 0);
    }

    /**
     * A time strictly between the bounds is ON_TIME and a time before the minimum is EARLY.
     * Anything else, including a time equal to either bound, is LATE; with a 9:00 to 11:00 window,
     * 8:30 is EARLY and 11:15 is LATE. Null is returned when any of the three times is missing.
     */
    @Override
    public ArrivalStatus getArrivalStatus(final Date arrivedTime) {
        Utility.logInfo("Geofence Testing", "Min time:" + minArrivalTime + " max:" + maxArrivalTime);

        if (minArrivalTime == null || maxArrivalTime == null || arrivedTime == null) {
            return null;
        }

        if (arrivedTime.after(minArrivalTime) && arrivedTime.before(maxArrivalTime))
            return ArrivalStatus.ON_TIME;

        else if (arrivedTime.before(minArrivalTime)) {
            return ArrivalStatus.EARLY;
        }

        return ArrivalStatus.LATE;
    }

    @Override
    public boolean loadInOutScanEnabled() {
        return isLoadInOutScanEnabled;
    }

    @Override
    public int getGeofenceRadius() {
        return geofenceRadius;
    }

    @Override
    public String checkinBarcode() {
        return checkinBarcode;
    }

    @Override
    public String checkOutBarcode() {
        return checkoutBarcode;
    }

    @Override
    public boolean canCallForSurvey() {
        return canCallForSurvey;
    }

    @Override
    public boolean isReverse() {
        return isReverse;
    }

    @Override
    public boolean shouldConfirmAllItems() {
        return shouldConfirmAllItems;
    }

    @Override
    public boolean isSerialNumberEnabledAndRequired() {
        return shouldEnableSerialNumber && isSerialNumberRequired;
    }

    /**
     * Gathers scanned items without a serial number across this stop's stops that require serial
     * numbers. The loop runs backwards so remove(i) never shifts an entry not yet visited. Entries
     * whose item is not Scanned at their own stop are dropped, and of several entries sharing a
     * combined item key only the one nearest the end of the list is kept.
     */
    @Override
    public List<StopItemTransaction> getScannedStopItemTransactionsWithoutSerialNumber() {
        List<String> uniqueKeys = new ArrayList<>();
        List<Long> stopPKeys = new ArrayList<>();
        Stream.of(getStops()).filter(Stop::isSerialNumberEnabledAndRequired).forEach(s -> stopPKeys.add(s.pKey));

        List<StopItemTransaction> itemsWithoutSerialNumber = StopItemTransaction.getItemWithoutSerialNumber(stopPKeys);
        if (!itemsWithoutSerialNumber.isEmpty()) {
            for (int i = itemsWithoutSerialNumber.size() - 1; i >= 0; i--) {
                StopItemTransaction transaction = itemsWithoutSerialNumber.get(i);
                ShipmentItem shipmentItem = ShipmentItem.getByPKey(transaction.shipmentItemPKey);
                ShipmentItemStatus status = shipmentItem.getStatus(Stop.getByPKey(transaction.stopPKey));
                String uniqueKeyForItem = shipmentItem.getUniqueKeyForItem(this);

                if (status != ShipmentItemStatus.Scanned || uniqueKeys.contains(uniqueKeyForItem)) {
                    itemsWithoutSerialNumber.remove(i);
                } else {
                    uniqueKeys.add(uniqueKeyForItem);
                }
            }
        }

        return itemsWithoutSerialNumber;
    }

    /**
     * Reads this stop's reason maps, keeps those for early or late arrival as asked, and loads the
     * matching exception types ordered by description. The key list ends with -1 to close the
     * trailing comma, so maps for keys 4 and 9 give "PKey IN (4,9,-1)".
     */
    public List<ExceptionType> getAvailableOutsideServiceWindowReasons(boolean forEarlyArrival) {
        List<StopOutsideServiceWindowReasonTypeMap> stopEarlyLateReasonTypeMaps = getMany(StopOutsideServiceWindowReasonTypeMap.class, "Stop");

        StringBuilder whereClause = new StringBuilder("PKey IN (");
        Stream.of(stopEarlyLateReasonTypeMaps)
                .filter(x -> x.isEarlyReasonType == forEarlyArrival)
                .forEach(x -> whereClause.append(x.exceptionTypePKey).append(","));

        whereClause.append("-1)");

        return new Select()
                .from(ExceptionType.class)
                .where(whereClause.toString())
                .orderBy("Description")
                .execute();
    }

    /**
     * The late reasons are appended onto the early list object itself, so the caller's early list
     * grows and becomes the stored list.
     */
    @SuppressWarnings("unused")
    public void setAvailableOutsideServiceWindowReasons(ArrayList<StopOutsideServiceWindowReasonTypeMap> earlyReasons, ArrayList<StopOutsideServiceWindowReasonTypeMap> lateReasons) {
        availableOutsideServiceWindowReasons = earlyReasons;
        availableOutsideServiceWindowReasons.addAll(lateReasons);
    }

    /**
     * Stores the reason as a pending stop exception at this location.
     */
    public void addOutsideServiceWindowReason(ExceptionType exceptionType) {
        createException(exceptionType).save();
        Utility.logInfo("ETrack_StopLifecycle", String.format("Contractor arrived outside service window at stop %d due to '%s'", pKey, exceptionType.description));
    }

    @Override
    public boolean hasArrived() {
        return getStatus() == StopStatus.Arrived;
    }

    @Override
    public boolean isPending() {
        return getStatus() == StopStatus.Pending;
    }

    @Override
    public Long getPrecallNotificationID() {
        return pKey;
    }

    @Override
    public boolean isComplete() {
        return getStatus() == StopStatus.Completed;
    }

    /**
     * The checks run in order. An attempted stop, or a stop with no exception types, refuses. An
     * arrived stop allows an exception only before any service response and item scan. A completed
     * stop refuses, and any other status defers to canArrive.
     */
    @Override
    public boolean canAddException() {
        StopStatus stopStatus = getStatus();
        if (stopStatus == StopStatus.Attempted) {
            return false;
        }

        if (getAvailableExceptionTypes().size() == 0) {
            return false;
        }

        if (stopStatus == StopStatus.Arrived) {
            return !hasAnyServiceWithResponse() && !hasScannedItems();
        }

        if (stopStatus == StopStatus.Completed) {
            return false;
        }

        return canArrive();
    }

    @Override
    public boolean canTriggerAttempt() {
        return canTriggerAttempt;
    }

    @SuppressWarnings("unused")
    public void setAvailableExceptionTypes(ArrayList<StopExceptionTypeMap> stopExceptionTypeMaps) {
        this.availableExceptionTypes = stopExceptionTypeMaps;
    }

    @SuppressWarnings("unused")
    public void setAvailableItemExceptionTypes(ArrayList<StopItemExceptionTypeMap> stopItemExceptionTypeMaps) {
        this.availableItemExceptionTypes = stopItemExceptionTypeMaps;
    }

    /**
     * Builds a pending exception for this stop and location, stamped with the current time; the
     * caller must save it.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public StopExceptionTransaction createException(ExceptionType exceptionType) {
        StopExceptionTransaction stopExceptionTransaction = new StopExceptionTransaction();
        stopExceptionTransaction.stopPKey = this.pKey;
        stopExceptionTransaction.exceptionTypePKey = exceptionType.pKey;
        stopExceptionTransaction.transactionStatus = TransactionStatus.Pending;
        stopExceptionTransaction.locationId = this.locationId;
        stopExceptionTransaction.addedOn = new Date();

        return stopExceptionTransaction;
    }

    @Override
    public String getPodLabel() {
        return type == StopType.Pickup ? "Tendered By" : "Received By";
    }

    /**
     * Returns the next stop of the same shipment by sequence, or null when there is none. For a
     * pickup at sequence 3 with other stops at 5 and 8, it returns the stop at 5.
     */
    public Stop getDeliveryStop() {
        return new Select()
                .from(Stop.class)
                .where("ShipmentPKey = ? and PKey <> ? and Sequence > ?", this.shipmentPKey, this.pKey, this.sequence)
                .orderBy("Sequence")
                .executeSingle();
    }

    /**
     * A local status transaction's proof of delivery replaces the downloaded one, even when it is
     * null.
     */
    @Override
    public String getProofOfDelivery() {
        final StopStatusTransaction transaction = StopStatusTransaction.getForStop(this.pKey);
        return transaction == null ? this.proofOfDelivery : transaction.proofOfDelivery;
    }

    @SuppressWarnings("unused")
    public void setStopShipmentStatusFlows(List<StopShipmentStatusMap> stopShipmentStatusFlows) {
        this.stopShipmentStatusFlows = stopShipmentStatusFlows;
    }

    public List<ShipmentItemConditionTransaction> getUnprocessedItemConditions() {
        return Stream.of(getShipment().getItemConditionTransactions(this))
                .filter(t -> !t.isProcessed())
                .collect(Collectors.toList());
    }

    public List<ShipmentItemConditionTransaction> getUnprocessedItemConditionsFor(List<ShipmentItem> items) {
        return Stream.of(getShipment().getItemConditionTransactionsFor(items, this))
                .filter(t -> !t.isProcessed())
                .collect(Collectors.toList());
    }

    /**
     * Decodes the signature file only when it exists; otherwise returns null.
     */
    public Bitmap getCustomerSignatureImage() {
        return hasCustomerSignatureImage() ? BitmapFactory.decodeFile(getCustomerSignatureImagePath()) : null;
    }

    @Override
    public boolean hasCustomerSignatureImage() {
        return new File(getCustomerSignatureImagePath()).exists();
    }

    /**
     * Prefers the processed signature directory. When the file is not there, it returns the path
     * in the unprocessed directory whether or not that file exists, so hasCustomerSignatureImage
     * checks this final path.
     */
    @Override
    public String getCustomerSignatureImagePath() {
        final String customerSignatureImageFileName = getCustomerSignatureImageFileName();

        String path = Utility.Storage.getPath(Utility.Storage.getSignatureImageProcessedDirectory(), customerSignatureImageFileName);
        if (!new File(path).exists()) {
            path = Utility.Storage.getPath(Utility.Storage.getSignatureImageDirectory(), customerSignatureImageFileName);
        }

        return path;
    }

    /**
     * Fills the stop's server key into a format string from the app resources.
     */
    public String getCustomerSignatureImageFileName() {
        return String.format(ETrackApp.getApp().getString(R.string.customer_signature_file_format), this.pKey);
    }

    public List<StopExceptionTransaction> getQueuedAndProcessedExceptions() {
        return StopExceptionTransaction.getQueuedAndProcessedExceptions(this);
    }

    @Override
    public boolean isPickup() {
        return this.type == StopType.Pickup;
    }

    /**
     * False when no ETA exists; otherwise the ETA must fall strictly inside the window.
     */
    @Override
    public boolean isETAWithinServiceWindow() {
        Date eta = getEta();
        return eta == null ? false : isTimeWithinServiceWindow(eta);
    }

    /**
     * The comparison is strict, so a time equal to either bound is outside; any null input gives
     * false.
     */
    public boolean isTimeWithinServiceWindow(final Date dateTime) {
        if (minArrivalTime == null || maxArrivalTime == null || dateTime == null)
            return false;

        return dateTime.after(minArrivalTime) && dateTime.before(maxArrivalTime);
    }

    /**
     * Calendar overload that compares the bounds directly, so both window bounds must be set
     * before calling it.
     */
    @Override
    public boolean isTimeWithinServiceWindow(final Calendar dateTime) {
        Date date = dateTime.getTime();
        return date.after(this.minArrivalTime) && date.before(this.maxArrivalTime);
    }

    /**
     * Minutes between the ETA and now, as computed by Utility.getTimeDifference.
     */
    @Override
    public long getTimeRequiredToEta() {
        return Utility.getTimeDifference(getEta(), Calendar.getInstance().getTime(), TimeIntervalUnit.Minutes);
    }

    /**
     * Queues the given ETA and ETD unchanged, through updateEstimatedTimes.
     */
    public void setEtaEtd(Date eta, Date etd, Date updatedOn) {
        updateEstimatedTimes(eta, etd, updatedOn);
    }

    /**
     * Shifts both the ETA and ETD by interval milliseconds and queues them. Returns false without
     * change when either time is missing. The shifted times are new Date objects, so the stop's
     * planned stopTime and departureTime that stand in for a missing ETA or ETD stay as they are.
     */
    public boolean updateEtaEtdByInterval(final long interval, final Date updatedOn) {
        final Date eta = getEtaOrStopDate();
        final Date etd = getEtdOrDepartureTime();

        if (eta == null || etd == null) return false;

        updateEstimatedTimes(new Date(eta.getTime() + interval), new Date(etd.getTime() + interval), updatedOn);
        return true;
    }

    /**
     * Every ETA change queues the new times first. It then drops any pre-call recorded for the old
     * ETA, together with its upload request, and lets the notification center reschedule for this
     * stop.
     */
    private void updateEstimatedTimes(final Date eta, final Date etd, final Date updatedOn) {
        updateEtaTransaction(eta, etd, updatedOn);
        clearPreCallTransaction();
        NotificationCenter.getInstance().updateFor(this);
    }

    /**
     * True only when an ETA exists and falls on the device's current day.
     */
    @Override
    public boolean isArrivalForToday() {
        final Date eta = getEta();
        return eta != null && DateUtils.isToday(eta.getTime());
    }

    /**
     * Falls back to the planned stop time when no ETA exists.
     */
    public Date getEtaOrStopDate() {
        Date eta = getEta();

        if (eta == null) {
            eta = stopTime;
        }

        return eta;
    }

    /**
     * A local ETA transaction wins over the downloaded estimate. When there is no transaction,
     * getEstimatedTimeInfo must find a record.
     */
    @Override
    public Date getEta() {
        StopEtaTransaction etaTransaction = StopEtaTransaction.getForStop(pKey);
        return etaTransaction != null ? etaTransaction.eta : getEstimatedTimeInfo().estimatedTimeOfArrival;
    }

    @Override
    public Date getEtd() {
        StopEtaTransaction etaTransaction = StopEtaTransaction.getForStop(pKey);
        return etaTransaction != null ? etaTransaction.etd : getEstimatedTimeInfo().estimatedTimeOfDeparture;
    }

    /**
     * Falls back to the planned departure time when no ETD exists.
     */
    public Date getEtdOrDepartureTime() {
        Date etd = getEtd();

        if (etd == null) {
            etd = departureTime;
        }

        return etd;
    }

    /**
     * The calling window runs from the ETA minus callingWindowIntervalStart minutes to the ETA
     * minus callingWindowIntervalEnd minutes, with both ends excluded. For an ETA of 14:00 with
     * start 60 and end 15, it is open from 13:00 to 13:45. The window also needs the en-route
     * pre-call flag and an ETA for today.
     */
    public boolean isEtaWithinCallingWindow() {
        boolean result = false;

        EstimatedTimeInfo estimatedTimeInfo = getEstimatedTimeInfo();

        if (estimatedTimeInfo != null && estimatedTimeInfo.canInitiateEnRoutePreCall && isArrivalForToday()) {
            Date estimatedTimeOfArrival = getEta();
            Calendar cal = Calendar.getInstance();
            cal.setTime(estimatedTimeOfArrival);

            cal.add(Calendar.MINUTE, -estimatedTimeInfo.callingWindowIntervalEnd);
            Date endTime = cal.getTime();
            cal = Calendar.getInstance();
            cal.setTime(estimatedTimeOfArrival);
            cal.add(Calendar.MINUTE, -estimatedTimeInfo.callingWindowIntervalStart);
            Date startTime = cal.getTime();

            Date currentDate = Calendar.getInstance().getTime();
            if (currentDate.after(startTime) && currentDate.before(endTime)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Requires the flag, an open calling window and no pre-call yet for the current ETA.
     */
    @Override
    public boolean canInitiateEnRoutePreCall() {
        return getEstimatedTimeInfo().canInitiateEnRoutePreCall && isEtaWithinCallingWindow() && !isPreCallInitiated();
    }

    /**
     * An en-route pre-call counts as made only when it was made for exactly the current ETA, so
     * any ETA change makes it stale.
     */
    private boolean isPreCallMade() {
        Date eta = getEta();
        Date lastEnRoutePreCallMadeForEta = getEstimatedTimeInfo().lastEnRoutePreCallMadeForEta;

        return eta != null && lastEnRoutePreCallMadeForEta != null && eta.compareTo(lastEnRoutePreCallMadeForEta) == 0;
    }

    @Override
    public boolean isPreCallInitiated() {
        return isPreCallInitiatedLocally() || isPreCallMade();
    }

    private boolean isPreCallInitiatedLocally() {
        return StopEtaPrecallTransaction.getForStop(pKey) != null;
    }

    /**
     * A manual pre-call counts as made when it exists and, if an ETA transaction also exists, its
     * createdTime in milliseconds equals that transaction's referenceId. updateEtaTransaction sets
     * referenceId from updatedOn, so a later ETA update invalidates the manual pre-call.
     */
    @Override
    public boolean isManualPreCallMade() {
        boolean result = true;

        StopEtaManualPrecallTransaction precallTransaction = StopEtaManualPrecallTransaction.getForStop(pKey);
        if (precallTransaction == null) {
            result = false;
        } else {
            StopEtaTransaction etaTransaction = StopEtaTransaction.getForStop(pKey);
            if (etaTransaction != null && (precallTransaction.createdTime.getTime() != etaTransaction.referenceId))
                result = false;
        }

        return result;
    }

    /**
     * Keeps one pre-call transaction per stop, reusing an existing one and queuing it again.
     */
    @Override
    public void createPreCallTransaction() {
        StopEtaPrecallTransaction precallTransaction = StopEtaPrecallTransaction.getForStop(this.pKey);
        if (precallTransaction == null) {
            precallTransaction = new StopEtaPrecallTransaction();
            precallTransaction.stopPKey = this.pKey;
        }

        precallTransaction.transactionStatus = TransactionStatus.Queued;
        precallTransaction.save();
    }

    /**
     * Follows the same single-record pattern; createdOn is later matched against the ETA
     * transaction's referenceId.
     */
    @SuppressWarnings("unused")
    public void createManualPreCallTransaction(final Date createdOn) {
        StopEtaManualPrecallTransaction preCallTransaction = StopEtaManualPrecallTransaction.getForStop(pKey);

        if (preCallTransaction == null) {
            preCallTransaction = new StopEtaManualPrecallTransaction();
            preCallTransaction.stopPKey = this.pKey;
        }

        preCallTransaction.createdTime = createdOn;
        preCallTransaction.transactionStatus = TransactionStatus.Queued;
        preCallTransaction.save();
    }

    /**
     * True when any service of the stop lacks a status response.
     */
    @Override
    public boolean hasServicesWithoutAnyResponse() {
        return Stream.of(getServices()).anyMatch(x -> StopServiceStatusTransaction.getTransaction(x) == null);
    }

    public boolean hasAnyServiceWithResponse() {
        return Stream.of(getServices()).anyMatch(x -> StopServiceStatusTransaction.getTransaction(x) != null);
    }

    public void deleteChecklistTransactions() {
        StopChecklistItemContractorTransaction.deleteForStop(this);
        StopChecklistItemCustomerTransaction.deleteForStop(this);
        ServiceChecklistItemTransaction.deleteForStop(this);
    }

    /**
     * Removes both the local pre-call records and the pending StopEtaPreCall upload request for
     * this stop.
     */
    private void clearPreCallTransaction() {
        StopEtaPrecallTransaction.deleteEtaPreCallTransactionsForStop(pKey);
        UploadRequest.deleteRequest(pKey, RequestType.StopEtaPreCall);
    }

    public void deleteEtaRelatedTransactions() {
        StopEtaTransaction.deleteStopEtaTransactionsForStop(pKey);
        clearPreCallTransaction();
    }

    /**
     * One ETA transaction per stop is reused. referenceId carries updatedOn in milliseconds, so
     * isManualPreCallMade can tie a manual pre-call to this update.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private void updateEtaTransaction(final Date eta, final Date etd, final Date updatedOn) {
        StopEtaTransaction etaTransaction = StopEtaTransaction.getForStop(this.pKey);
        if (etaTransaction == null) {
            etaTransaction = new StopEtaTransaction();
            etaTransaction.stopPKey = this.pKey;
        }

        etaTransaction.eta = eta;
        etaTransaction.etd = etd;
        etaTransaction.referenceId = updatedOn.getTime();
        etaTransaction.transactionStatus = TransactionStatus.Queued;
        etaTransaction.save();
    }

    /**
     * Needs an ETA and estimate info. It then measures the minutes between the calling-window end
     * (the ETA minus callingWindowIntervalEnd) and now, and refuses a reminder when that figure is
     * under five. Both times are logged.
     */
    @Override
    public boolean canRemind() {
        boolean reminderAllowed = true;
        boolean canRemind = false;
        Date estimatedTimeOfArrival = getEta();

        if (estimatedTimeOfArrival != null && getEstimatedTimeInfo() != null) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(estimatedTimeOfArrival);

            cal.add(Calendar.MINUTE, -getEstimatedTimeInfo().callingWindowIntervalEnd);
            Date endTime = cal.getTime();

            Utility.logInfo("ETrack_StopCallingWindow", String.format("Is Remind: Calling window end time %s for stop %d", dateFormat.format(endTime), this.pKey));

            Date currentDate = Calendar.getInstance().getTime();

            Utility.logInfo("ETrack_StopCallingWindow", String.format("Is Remind: Calling window current time %s for stop %d", dateFormat.format(currentDate), this.pKey));

            long minutes = Utility.getTimeDifference(endTime, currentDate, TimeIntervalUnit.Minutes);

            if (minutes < 5) {
                reminderAllowed = false;
            }

            canRemind = reminderAllowed;
        }
        return canRemind;
    }

    /**
     * Returns the items not placed in any pallet at this stop.
     */
    public List<ShipmentItem> getItemsNotInPallet() {
        return Stream.of(getShipment().getItems())
                .filter(x -> !x.isInPallet(this.pKey))
                .collect(Collectors.toList());
    }

    public List<ShipmentItem> getEligibleItemsForPallet() {
        return Stream.of(getShipment().getItems())
                .filter(x -> x.isEligibleToAddToPallet(this))
                .collect(Collectors.toList());
    }

    public boolean canAddItemsToPallet() {
        return Stream.of(getShipment().getItems())
                .anyMatch(x -> x.isEligibleToAddToPallet(this));
    }

    /**
     * Starts from the pallets known to the shipment's items, then applies this stop's pallet
     * transactions. Unknown pallets are added unless unpacked, and known pallets that were
     * unpacked are removed. Item pallets P1 and P2, with transactions for a new P3 and an unpacked
     * P2, give P1 and P3.
     */
    public List<String> getPalletIds() {
        List<String> palletIds = ShipmentItem.getPalletsFor(shipmentPKey);

        for (StopPalletTransaction palletTransaction : StopPalletTransaction.getPalletsFor(shipmentPKey, pKey)) {
            if (!palletIds.contains(palletTransaction.palletId)) {
                if (!palletTransaction.isUnpacked()) {
                    palletIds.add(palletTransaction.palletId);
                }
            } else if (palletTransaction.isUnpacked()) {
                palletIds.remove(palletTransaction.palletId);
            }
        }

        return palletIds;
    }

    /**
     * Checks the shipment's items first and falls back to this stop's pallet transactions. Returns
     * null when neither knows the id.
     */
    public String getPalletIdIfPresent(final String palletId) {
        String palletIdIfPresent = ShipmentItem.getPalletIdIfPresent(palletId, shipmentPKey);

        if (palletIdIfPresent == null) {
            palletIdIfPresent = StopPalletTransaction.getPalletIdIfPresent(shipmentPKey, pKey, palletId);
        }

        return palletIdIfPresent;
    }

    /**
     * Allowed by the flag, and only while the shipment is at the pending or arrived stage.
     */
    @Override
    public boolean canCreatePalletAtStop() {
        return canCreatePallet && canArriveOrHasArrived();
    }

    /**
     * Scans every stop on the route, loading each one's shipment, and returns true at the first
     * stop whose items or pallet transactions know the id. Otherwise the shipment's barcode check
     * decides.
     */
    public boolean isPalletPresentOnRoute(String palletId) {
        boolean result = true;

        List<Stop> stops = new Select().from(Stop.class).where("RoutePKey = ?", routePKey).execute();

        for (Stop stopEntity : stops) {
            if (ShipmentItem.isPalletPresent(palletId, stopEntity.getShipment().pKey) ||
                    StopPalletTransaction.palletExistsAtStop(stopEntity.pKey, palletId)) {
                return result; //true
            }
        }

        result = getShipment().isBarcodePresentOnRoute(palletId, this);
        return result;
    }

    /**
     * A pallet transaction at this stop is enough; otherwise the shipment's used-pallet records
     * decide.
     */
    public boolean isPalletPresentOnStop(String palletId) {
        return StopPalletTransaction.palletExistsAtStop(this.pKey, palletId) ?
                true : ShipmentUsedPallet.palletExistsFor(getShipment(), palletId);
    }

    public List<ShipmentItem> getItemsInPallet(String palletId) {
        return Stream.of(getShipment().getItems())
                .filter(x -> x.isInPallet(palletId, pKey))
                .collect(Collectors.toList());
    }

    public void addItemsToPallet(List<Long> itemPKeys, final String palletId) {
        updatePalletForItems(itemPKeys, palletId);
    }

    public void removeItemsFromPallet(List<Long> itemPKeys) {
        updatePalletForItems(itemPKeys, null);
    }

    /**
     * Sets the pallet id on this stop's item transaction for each item key, or clears it when
     * palletId is null.
     */
    private void updatePalletForItems(List<Long> itemPKeys, final String palletId) {
        Stream.of(itemPKeys).forEach(x -> StopItemTransaction.updatePalletId(pKey, x, palletId));
    }

    /**
     * Seals the pallet through this stop's transaction for that id, so such a transaction must
     * already exist at this stop.
     */
    @SuppressWarnings("unused")
    public void sealPallet(String palletId) {
        StopPalletTransaction.getFor(pKey, palletId).updatePalletStatusFor(PalletStatus.Sealed);
    }

    @Override
    public boolean isPalletScanned(final String palletId) {
        return StopPalletScanTransaction.isScanned(pKey, palletId);
    }

    /**
     * Needs the flag and at least one item not in a pallet at this stop.
     */
    @Override
    public boolean canAssociateBarCode() {
        return !canAssociateBarCode ? false : Stream.of(getShipment().getItems())
                .anyMatch(x -> !x.isInPallet(pKey));
    }

    /**
     * The ETA minus callingWindowIntervalStart minutes, or null without an ETA: an ETA of 14:00
     * with 60 gives 13:00.
     */
    @Override
    public Calendar getCallingWindowStartTime() {
        Date eta = getEta();
        Calendar cal;
        if (eta == null) {
            cal = null;
        } else {
            cal = Calendar.getInstance();
            cal.setTime(eta);
            cal.add(Calendar.MINUTE, -getEstimatedTimeInfo().callingWindowIntervalStart);
        }

        return cal;
    }

    /**
     * The ETA minus callingWindowIntervalEnd minutes, or null without an ETA: an ETA of 14:00 with
     * 15 gives 13:45.
     */
    @Override
    public Calendar getCallingWindowEndTime() {
        Date eta = getEta();
        Calendar cal;
        if (eta == null) {
            cal = null;
        } else {
            cal = Calendar.getInstance();
            cal.setTime(eta);
            cal.add(Calendar.MINUTE, -getEstimatedTimeInfo().callingWindowIntervalEnd);
        }

        return cal;
    }

    public List<StopChecklist> getStopLevelChecklist() {
        return new Select().from(StopChecklist.class).where("StopPKey=?", pKey).execute();
    }

    public List<ChecklistItem> getServiceLevelChecklistItems(Long servicePKey) {
        return new Select().
                from(ServiceChecklist.class).
                where("StopPKey=?", pKey).
                where("ServicePKey=?", servicePKey).execute();
    }

    public List<ChecklistItem> getServiceLevelChecklistItems() {
        return new Select().
                from(ServiceChecklist.class).
                where("StopPKey=?", pKey).execute();
    }

    /**
     * Joins checklist items to their item map and keeps those linked to any of the given items.
     * distinct stops a checklist linked to several of those items from repeating.
     */
    public List<LineItemChecklist> getLineItemLevelChecklist(List<Long> itemPKeys) {
        return new Select("i.*")
                .distinct()
                .from(LineItemChecklist.class).as("i")
                .join(LineItemChecklistMap.class).as("im").on("im.LineItemChecklist = i.Id")
                .where("i.StopPKey=?", pKey)
                .where(String.format("im.ItemPKey IN (%s)", TextUtils.join(",", itemPKeys)))
                .execute();
    }

    /**
     * Stop-level checklists plus the line-item checklists for items scanned here, sorted by type.
     * Collections.sort is stable, so items of one type keep their query order.
     */
    public List<ChecklistItem> getContractorChecklistItems() {
        List<Long> scannedItems = Stream.of(getShipment().getScannedItems(this))
                .map(shipmentItem -> shipmentItem.pKey)
                .collect(Collectors.toList());

        ArrayList<ChecklistItem> items = new ArrayList<>();
        items.addAll(getStopLevelChecklist());
        items.addAll(getLineItemLevelChecklist(scannedItems));
        if (!items.isEmpty()) {
            Collections.sort(items, (item, other) -> item.type.compareTo(other.type));
        }

        return items;
    }

    /**
     * Extends the contractor list with every service-level checklist, then keeps only the items
     * shown to the customer.
     */
    @SuppressWarnings("Convert2streamapi")
    public List<ChecklistItem> getCustomerChecklistItems() {
        List<ChecklistItem> checklistItems = getContractorChecklistItems();
        checklistItems.addAll(getServiceLevelChecklistItems());

        List<ChecklistItem> checklistItemsForCustomer = new ArrayList<>();
        Stream.of(checklistItems)
                .filter(x -> x.showToCustomer)
                .forEach(checklistItemsForCustomer::add);

        return checklistItemsForCustomer;
    }

    @SuppressWarnings("unused")
    public void setStopChecklistItems(ArrayList<StopChecklist> stopChecklistItems) {
        this.stopChecklistItems = stopChecklistItems;
    }

    @SuppressWarnings("unused")
    public void setLineItemChecklistItems(ArrayList<LineItemChecklist> lineItemChecklistItems) {
        this.lineItemChecklistItems = lineItemChecklistItems;
    }

    @SuppressWarnings("unused")
    public void setServiceChecklistItems(ArrayList<ServiceChecklist> serviceChecklistItems) {
        this.serviceChecklistItems = serviceChecklistItems;
    }

    @Override
    public boolean hasChecklistItems() {
        return getContractorChecklistItems().size() > 0;
    }

    /**
     * Contractor responses first, then service responses, in one list built on the contractor
     * result.
     */
    public List<ChecklistItemTransaction> getUnprocessedContractorAndServiceChecklistResponseTransactions() {
        List<ChecklistItemTransaction> transactions = StopChecklistItemContractorTransaction.pendingForStop(this);
        transactions.addAll(ServiceChecklistItemTransaction.pendingForStop(this));
        return transactions;
    }

    public boolean hasChecklistResponseWithMissingImages() {
        return Stream.of(getUnprocessedContractorAndServiceChecklistResponseTransactions())
                .anyMatch(x -> x.hasMissingImage());
    }

    public List<ChecklistItemTransaction> getChecklistResponsesWithMissingImage() {
        return Stream.of(getUnprocessedContractorAndServiceChecklistResponseTransactions())
                .filter(x -> x.hasMissingImage())
                .collect(Collectors.toList());
    }

    @Override
    public boolean hasCustomerChecklistItems() {
        return getCustomerChecklistItems().size() > 0;
    }

    public boolean hasEta() {
        return getEta() != null;
    }

    /**
     * Falls back to "N/A" when formatting the ETA yields null or empty text.
     */
    @Override
    public String getFormattedEta() {
        String formattedEta = Utility.formatSameDayTime(getEta());
        if (Utility.isNullOrEmpty(formattedEta)) {
            formattedEta = "N/A";
        }
        return formattedEta;
    }

    @Override
    public Long getRoutePKey() {
        return this.routePKey;
    }

    /**
     * Returns "" without a window. When the stop's zone differs from the device's, the zone's
     * short name is appended, using the daylight name if that zone is in daylight time now.
     */
    @Override
    public String getFormattedServiceWindow() {
        return Utility.isNullOrEmpty(serviceWindowDescription) ? "" :
                !Utility.IsSameAsDeviceTimeZone(getTimeZone()) ?
                        String.format("%s %s", serviceWindowDescription, getTimeZone().getDisplayName(getTimeZone().inDaylightTime(new Date()), TimeZone.SHORT)) :
                        serviceWindowDescription;
    }

    @Override
    public boolean hasCurrentItemConditions() {
        return getShipment().getItemConditions(this).size() > 0;
    }

    @Override
    public int getCurrentItemConditionsCount() {
        return getShipment().getItemConditions(this).size();
    }

    @Override
    public boolean hasItemConditionsWithMissingImages() {
        return hasItemConditionsWithMissingImageFor(getItemsNotInPallet());
    }

    /**
     * A single stop is never a combined stop; membership in a group is reported by
     * isIncludedInCombinedStop.
     */
    @Override
    public Boolean isCombinedStop() {
        return false;
    }

    @Override
    public Boolean isIncludedInCombinedStop() {
        return isGrouped();
    }

    @Override
    public Long getTag() {
        return this.pKey;
    }

    @Override
    public Long getEntityId() {
        return this.pKey;
    }

    @Override
    public Integer getGroupId() {
        return groupId;
    }

    public String getFormattedEtd() {
        return Utility.displayDateTimeFormat(getEtd());
    }

    @Override
    public boolean hasEtd() {
        return getEtd() != null;
    }

    /**
     * Two stops can be grouped only when their grouping keys match; see getHashForGroupingStops.
     */
    public boolean canBeGroupedWith(Stop stop) {
        return this.getHashForGroupingStops().equals(stop.getHashForGroupingStops());
    }

    /**
     * A stop already among the selection cannot be combined with it. Otherwise its key is compared
     * with the first selected stop only, so the selection must not be empty. The check uses
     * identity: the ORM holds one object per row.
     */
    @Override
    public boolean canBeCombinedWith(IStop stop) {
        boolean result = false;

        for (Stop singleStop : stop.getStops()) {
            //If its one of the selected stops, then we can't combine
            if (singleStop == this) {
                return result;
            }
        }

        //Compare against the first of the selected stops
        result = this.getHashForCombiningStops().equals(stop.getStops().get(0).getHashForCombiningStops());
        return result;
    }

    /**
     * Records the grouping with the base stop and removes any ungroup record left for this stop.
     */
    @Override
    public void combineStopInGroup(Stop baseStop) {
        StopGroupTransaction.saveStopGroup(baseStop, this);
        StopUnGroupTransaction.deleteStopPKeys(Arrays.asList(pKey));
    }

    /**
     * Persists the new group at once.
     */
    @Override
    public void markGroupedFor(Integer newGroupId) {
        this.groupId = newGroupId;
        this.isGrouped = true;
        this.save();
    }

    @Override
    public void recordCompletion() {
        CompletedShipmentTransaction.createFor(this);
    }

    @Override
    public String getCSVShipmentNumbers() {
        return getShipment().number;
    }

    /**
     * Builds the key that decides whether stops can be combined. It joins the type, the first five
     * characters of the zip, the state, the effective status, the survey flag, both barcodes (null
     * read as empty), the reverse flag and the confirm-all flag. Stops at zips "12345-6789" and
     * "12345" give the same key when the rest is equal.
     */
    private String getHashForCombiningStops() {
        Address address = getAddress();
        return String.format("%s%s%s%s%s.%s.%s.%s%s",
                this.getStopType(),
                trimIfRequire(address.zip),
                address.state,
                this.getStatus().toString(),
                this.canCallForSurvey(),
                checkinBarcode == null ? "" : checkinBarcode,
                checkoutBarcode == null ? "" : checkoutBarcode,
                this.isReverse(),
                this.shouldConfirmAllItems());
    }

    /**
     * Keeps the first five characters of longer zips; shorter ones are returned as they are.
     */
    private String trimIfRequire(final String zip) {
        return zip.length() > 5 ? zip.substring(0, 5) : zip;
    }

    /**
     * The grouping key uses the downloaded status and group id, plus the local status time when a
     * status transaction exists. Two stops with status transactions therefore match only when
     * their local status changes were recorded at the same millisecond.
     */
    private String getHashForGroupingStops() {
        String barcodes = String.format(".%s.%s",
                checkinBarcode == null ? "" : checkinBarcode,
                checkoutBarcode == null ? "" : checkoutBarcode);

        StopStatusTransaction statusTransaction = StopStatusTransaction.getForStop(this.pKey);
        return statusTransaction == null ?
                String.format("%s%s%s%s.%s%s",
                        this.getStopType(),
                        status,
                        groupId,
                        barcodes,
                        this.isReverse(),
                        this.shouldConfirmAllItems())
                :
                String.format("%s%s%s.%s%s.%s%s",
                        this.getStopType(),
                        status,
                        groupId,
                        statusTransaction.updatedOn.getTime(),
                        barcodes,
                        this.isReverse(),
                        this.shouldConfirmAllItems());
    }

    @Override
    public boolean isBarcodePresentOnRoute(String barcode) {
        return getShipment().isBarcodePresentOnRoute(barcode, this);
    }

    /**
     * A single stop acts as a list of one for IStop callers.
     */
    @Override
    public List<Stop> getStops() {
        return Arrays.asList(this);
    }

    @Override
    public boolean isAttempted() {
        return getStatus() == StopStatus.Attempted;
    }

    /**
     * False when no persistent store row exists.
     */
    public boolean hasAttemptFailed() {
        StopPersistentStore persistentAncillary = StopPersistentStore.getForStop(this.pKey);
        return persistentAncillary != null && persistentAncillary.attemptFailed;
    }

    @Override
    public int getCompletelyScannedItemCount() {
        return this.getShipment().getCompletelyScannedItems(this).size();
    }

    @Override
    public List<Long> getPKeys() {
        return Arrays.asList(this.pKey);
    }

    @Override
    public String getCSVPKeys() {
        return this.pKey.toString();
    }

    public Long getPKey() {
        return this.pKey;
    }

    @Override
    public boolean canHavePallets() {
        return this.canUnpackPallet;
    }

    /**
     * True only when scanning items is required and a sealed pallet has been scanned here.
     */
    @Override
    public boolean shouldUnpackPallet() {
        return !requiresScanningItems ? false : StopPalletScanTransaction.hasScannedSealedPallets(pKey);
    }

    @Override
    public boolean canAddItems() {
        return canAddItems;
    }

    @Override
    public boolean hasServices() {
        return getServices().size() > 0;
    }

    @Override
    public String getDisclaimerMessage() {
        return disclaimerMessage;
    }

    /**
     * Returns one disclaimer, holding the stop's message and tagged with its shipment number.
     */
    @Override
    public List<AdditionalDisclaimer> getDisclaimers() {
        List<AdditionalDisclaimer> list = new ArrayList<>();
        list.add(new AdditionalDisclaimer(disclaimerMessage, Arrays.asList(getShipment().number)));
        return list;
    }

    @Override
    public boolean shouldCaptureNotificationEmail() {
        return captureEmail;
    }

    /**
     * Appends a ";" separator, so "a;b" becomes "a;b;". Returns null when no ids are stored.
     */
    @Override
    public String getDefaultNotificationEmailIds() {
        return Utility.isNullOrEmpty(notificationEmailIds) ? null : String.format("%s%s", this.notificationEmailIds, ";");
    }

    public boolean hasItems() {
        return getShipment().hasItems();
    }

    @SuppressWarnings("unused")
    public void setServices(ArrayList<Service> services) {
        this.services = services;
    }

    public List<Service> getServices() {
        return Service.getForStop(this);
    }

    /**
     * Window length in milliseconds, or 0 when either bound is missing: 9:00 to 11:00 gives
     * 7,200,000.
     */
    public long getServiceWindowInterval() {
        return (this.minArrivalTime != null && this.maxArrivalTime != null) ? (this.maxArrivalTime.getTime() - this.minArrivalTime.getTime()) : 0;
    }

    /**
     * Returns the exception types mapped to this stop, filtered by ExceptionType.getFor with the
     * arrival state.
     */
    @Override
    public List<ExceptionType> getAvailableExceptionTypes() {
        return ExceptionType.getFor(getAvailableExceptionTypePKeys(), hasArrived());
    }

    /**
     * Uses the stop's own item exception types when useStopItemExceptionTypes is set, and the
     * shipment's otherwise.
     */
    @SuppressWarnings("unused")
    public List<ExceptionType> getAvailableItemConditionTypes() {
        return ExceptionType.getFor(this.useStopItemExceptionTypes ? getAvailableConditionTypePKeys() :
                getShipment().getAvailableConditionTypePKeys(), hasArrived());
    }

    private List<Long> getAvailableExceptionTypePKeys() {
        return Stream.of(getMany(StopExceptionTypeMap.class, "Stop"))
                .map(map -> map.exceptionTypePKey)
                .collect(Collectors.toList());
    }

    private List<Long> getAvailableConditionTypePKeys() {
        return Stream.of(getMany(StopItemExceptionTypeMap.class, "Stop"))
                .map(x -> x.exceptionTypePKey)
                .collect(Collectors.toList());
    }

    @Override
    public void refreshItemCount() {
        getShipment().refreshItemCount();
    }

    @Override
    public boolean canCapturePhotos() {
        return canCapturePhotos;
    }

    @Override
    public boolean canCapturePhotoType() {
        return canCapturePhotoType;
    }

    @Override
    public boolean canAddNotes() {
        return canAddNotes;
    }

    /**
     * Combining is allowed by the flag until the stop is completed; canUnCombine also requires the
     * stop to be grouped.
     */
    @Override
    public boolean canCombine() {
        return canCombineStops && !isComplete();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean canUnCombine() {
        return canCombineStops && !isComplete() && isGrouped();
    }

    /**
     * Moves this stop out of its group into a new group placed right after it. Every stop of the
     * route with a larger group id is shifted up by one, then this stop takes its old id plus one.
     * With groups 1, 2 and 3 and this stop in 2, group 3 becomes 4 and this stop becomes 3, while
     * its former partners stay in 2. Finally the ungroup is recorded and the group record is
     * removed.
     */
    public void unGroupMe() {
        List<Stop> stops = Stop.getFor(this.routePKey);
        for (Stop aStop : stops) {
            if (aStop.groupId > this.groupId) {
                //Shift the following groups up to make room for this stop's own group
                Integer groupId = aStop.groupId;
                aStop.groupId = aStop.groupId + 1;
                aStop.save();
            }
        }

        this.groupId++;
        this.isGrouped = false;
        this.save();

        StopUnGroupTransaction.saveUnGroupStop(this);
        StopGroupTransaction.deleteStop(this);
    }

    /**
     * A local group transaction marks the stop grouped even when the column is false.
     */
    public Boolean isGrouped() {
        return StopGroupTransaction.isGrouped(this) ? true : this.isGrouped;
    }

    /**
     * A delivery stop reports its own sequence. A pickup reports its delivery stop's sequence, or
     * -1 when no delivery stop follows.
     */
    @SuppressWarnings("unused")
    public int getDropOffSequence() {
        int dropOffSequence;
        if (!this.isPickup()) {
            dropOffSequence = this.sequence;
        } else {
            Stop deliveryStop = getDeliveryStop();
            dropOffSequence = deliveryStop == null ? -1 : deliveryStop.sequence;
        }
        return dropOffSequence;
    }

    /**
     * Route key times group id, cast to int: route 7 with group 3 gives 21.
     */
    @Override
    public int getNotificationId() {
        return (int) ((this.routePKey) * this.groupId);
    }

    /**
     * Composes the address, the current time and the formatted window, then adds an EARLY, ON TIME
     * or LATE line from getArrivalStatus(now). The line is left out when getArrivalStatus returns
     * null.
     */
    @Override
    public String getGeofenceNotificationMessage() {
        Date now = new Date();
        StringBuilder message = new StringBuilder();
        String serviceWindow = getFormattedServiceWindow();
        String arrivedTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(now);
        ArrivalStatus indicator = getArrivalStatus(now);

        message.append(String.format("%s\n\nArrived: %s", getAddress().getFormattedAddress(), arrivedTime));

        if (serviceWindow != null && !serviceWindow.isEmpty()) {
            message.append(String.format("\nWindow: %s", serviceWindow));
        }

        if (indicator != null) {
            if (indicator == ArrivalStatus.EARLY) {
                message.append("\n\nEARLY");
            } else if (indicator == ArrivalStatus.ON_TIME) {
                message.append("\n\nON TIME");
            } else {
                message.append("\n\nLATE");
            }
        }

        Utility.logInfo("ETrack_Geofence", serviceWindow);
        Utility.logInfo("ETrack_Geofence", indicator + "");

        return message.toString();
    }

    @Override
    public String getLogPrintableIdentity() {
        return this.getCSVPKeys();
    }

    @Override
    public String getGeofenceAlertTitle() {
        return String.format("Stop %d", getMinSequence());
    }

    /**
     * Builds a relative URI whose only path segment is the stop's server key.
     */
    @Override
    public Uri getGeofencingUri() {
        return new Uri.Builder().appendPath(this.pKey.toString()).build();
    }

    @Override
    public boolean shouldEnableGeofencing() {
        return this.shouldEnableGeofence;
    }

    /**
     * Returns null when the address row or either coordinate is missing. The Location is given an
     * empty provider name.
     */
    @Override
    public Location getGeofenceLocation() {
        Address address = getAddress();
        Location location;

        if (address == null || address.longitude == null || address.latitude == null) {
            location = null;
        } else {
            location = new Location("");
            location.setLatitude(address.latitude);
            location.setLongitude(address.longitude);
        }

        return location;
    }

    /**
     * Sends the local "stop-event" broadcast; receivers get no extra data.
     */
    private void broadcastStopEvent(StopEvent event) {
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(new Intent("stop-event"));
    }

    public static List<Stop> getStopsByShipmentPKey(Long shipmentPKey) {
        return new Select()
                .from(Stop.class)
                .where("ShipmentPKey=?", shipmentPKey)
                .execute();
    }

    /**
     * Items can be combined only when tap-to-scan is also enabled.
     */
    public boolean canCombineItems() {
        return canCombineItems && canTapToScan;
    }

    @Override
    public boolean hasPrecalls() {
        return getPrecalls().size() > 0;
    }

    @Override
    public Date getPrecallHistoryLastSync() {
        return this.precallHistoryLastSync;
    }

    public List<Precall> getPrecalls() {
        return Precall.getForStop(this);
    }

    @SuppressWarnings("unused")
    public void setPrecalls(ArrayList<Precall> precalls) {
        this.precalls = precalls;
    }

    /**
     * Precall history is shown for every stop that is not a hub.
     */
    @Override
    public boolean ShoudlShowPrecallHistory() {
        return !this.isHub;
    }

    public List<StopAccessorial> getAccessorials() {
        return StopAccessorial.getForStop(this);
    }

    public List<AvailableStopAccessorial> getAvailableAccessorials() {
        return AvailableStopAccessorial.getForStop(this);
    }
}
