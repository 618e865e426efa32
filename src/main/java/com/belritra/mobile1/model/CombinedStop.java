/*
 * Presents a group of route stops that share a group id as one IStop, so screens and services can
 * treat them as a single stop. Each query either aggregates over the grouped stops (any, all, sum
 * or intersection), delegates to the first stop, or delegates to a representative stop picked for
 * ETA, ETD, service window or calling window. Those representatives and the first stop are
 * computed on first use and cached in fields for the life of the object. The constructor needs a
 * non-empty list: it takes the group id and route key from the first element and computes the
 * shared-address-name flag, which also caches the first stop. Actions such as arrive, unArrive,
 * markItemsAsMissing and recordCompletion are forwarded to every stop in list order.
 */
package com.belritra.mobile1.model;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.adapters.model.AdditionalDisclaimer;
import com.belritra.mobile1.framework.CollectionUtils;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.TimeIntervalUnit;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.Address;
import com.belritra.mobile1.model.data.EstimatedTimeInfo;
import com.belritra.mobile1.model.data.EtaCurrentStatus;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopEtaPrecallTransaction;
import com.belritra.mobile1.model.data.transactions.StopItemTransaction;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CombinedStop implements IStop {
    /**
     * Cached first element of the stop list. It is filled during construction, because the
     * address-name check calls getFirstStop, so methods that read this field directly depend on
     * that constructor step having run.
     */
    private Stop firstStop = null;
    private final Integer groupId;
    private final Long routePKey;
    /**
     * Holds the list passed to the constructor by reference, so list order decides which stop
     * counts as first and which stop wins ties below.
     */
    private List<Stop> groupedStops;
    /**
     * Lazily chosen representative stops. Once the ETA, ETD or calling-window choice is made it is
     * reused, so later changes to the stops' times do not move the choice. The service-window
     * field stays null when no stop has a window, so that scan is repeated on each request.
     */
    private Stop stopChosenForCallingWindow;
    private Stop stopChosenForServiceWindow;
    private Stop stopChosenForETA;
    private Stop stopChosenForETD;

    /**
     * Computed once in the constructor and not refreshed if the stops' addresses change later.
     */
    public Boolean hasSameStopAddressNameForGroupStops;

    /**
     * The list must hold at least one stop: get(0) throws on an empty list, and the group id and
     * route key of the first stop are used for the whole group.
     */
    public CombinedStop(List<Stop> stops) {
        Stop stop = stops.get(0);
        this.groupId = stop.getGroupId();
        this.routePKey = stop.routePKey;
        groupedStops = stops;

        // This call also sets firstStop through getFirstStop, which the direct firstStop reads
        // further down rely on.
        this.hasSameStopAddressNameForGroupStops = hasSameStopAddressNameForGroupStops();
    }

    @Override
    public List<Stop> getStops() {
        // When no list is held, the group is reloaded from RouteStore using the first stop's group
        // id and this route key.
        if (groupedStops == null) {
            groupedStops = RouteStore.getInstance().getStop(firstStop.getGroupId(), this.routePKey).getStops();
        }
        return groupedStops;
    }

    @Override
    public List<Long> getPKeys() {
        // Reads groupedStops directly, so keys come out in list order, e.g. stops 12, 15, 9 give
        // "12,15,9" in getCSVPKeys.
        return Stream.of(groupedStops).map(x -> x.pKey).collect(Collectors.toList());
    }

    @Override
    public String getCSVPKeys() {
        return TextUtils.join(",", getPKeys());
    }


    @Override
    public boolean canHavePallets() {
        return Stream.of(getStops()).anyMatch(Stop::canHavePallets);
    }

    @Override
    public boolean shouldUnpackPallet() {
        return Stream.of(getStops()).anyMatch(Stop::shouldUnpackPallet);
    }

    @Override
    public boolean canAddItems() {
        return false;
    }

    @Override
    public void refreshItemCount() {
        Stream.of(getStops()).forEach(Stop::refreshItemCount);
    }

    @Override
    public boolean canCapturePhotos() {
        return false;
    }

    @Override
    public boolean canCapturePhotoType() {
        return false;
    }

    @Override
    public boolean canAddNotes() {
        return false;
    }

    private Stop getFirstStop() {
        if (this.firstStop != null) return this.firstStop;
        this.firstStop = getStops().get(0);
        return this.firstStop;
    }

    @Override
    public ArrivalStatus getArrivalStatus(Date arrivedTime) {
        Stop stop = getStopChosenForServiceWindow();
        // Returns null, not a status, when no grouped stop has a service window.
        return stop == null ? null : stop.getArrivalStatus(arrivedTime);
    }

    @Override
    public boolean loadInOutScanEnabled() {
        return this.firstStop.loadInOutScanEnabled();
    }

    @Override
    public String checkinBarcode() {
        return this.firstStop.checkinBarcode();
    }

    @Override
    public String checkOutBarcode() {
        return this.firstStop.checkOutBarcode();
    }

    @Override
    public boolean canCallForSurvey() {
        return getFirstStop().canCallForSurvey();
    }

    @Override
    public boolean isReverse() {
        return firstStop.isReverse();
    }

    @Override
    public boolean shouldConfirmAllItems() {
        return firstStop.shouldConfirmAllItems();
    }

    @Override
    public boolean isSerialNumberEnabledAndRequired() {
        // True as soon as at least one stop needs serial numbers.
        return Stream.of(getStops()).filter(Stop::isSerialNumberEnabledAndRequired).count() > 0;
    }

    @Override
    public List<StopItemTransaction> getScannedStopItemTransactionsWithoutSerialNumber() {
        List<StopItemTransaction> result = new ArrayList<>();
        for (final Stop stop : getStops())
            result.addAll(stop.getScannedStopItemTransactionsWithoutSerialNumber());
        return result;
    }

    public Stop getStopChosenForCallingWindow() {
        if (stopChosenForCallingWindow == null) {
            setStopChosenForCallingWindow();
        }
        return stopChosenForCallingWindow;
    }

    public int getPreCallIcon() {
        // One stop still InComplete is enough to show the not-done icon for the whole group.
        for (Stop s: getStops()) {
            if (s.preCallStatus == PreCallStatus.InComplete) {
                return R.drawable.noprecall;
            }
        }

        return R.drawable.precall;
    }

    public boolean getPreCallDone() {
        // True if any stop has moved past NotDone, even if the others have not.
        return Stream.of(getStops()).anyMatch(p -> p.preCallStatus != PreCallStatus.NotDone);
    }

    @Override
    public Date getStopTime() {
        return getStopChosenForETA().getStopTime();
    }

    @Override
    public int getNotificationId() {
        // The long product of route key and group id is cast to int, keeping only its low 32 bits.
        // For example, route 7 and group 3 give 21, while products beyond int range wrap.
        return (int) (this.routePKey * this.groupId);
    }

    @Override
    public String getGeofenceAlertTitle() {
        // Labels the group with its smallest stop sequence.
        return String.format("Combined Stop %d", getMinSequence());
    }

    @Override
    public String getLogPrintableIdentity() {
        return getCSVPKeys();
    }

    @Override
    public String getGeofenceNotificationMessage() {
        Date arrivalTime = new Date();
        StringBuilder message = new StringBuilder();
        String formattedServiceWindow = getFormattedServiceWindow();
        String formattedArrivalTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(arrivalTime);
        // Arrival is taken as the current time, so the status compares "now" against the chosen
        // service window.
        ArrivalStatus arrivalStatus = getArrivalStatus(arrivalTime);

        message.append(String.format("\n%s\n\nArrived: %s", getAddress().getFormattedAddress(), formattedArrivalTime));
        if (formattedServiceWindow != null && !formattedServiceWindow.isEmpty()) {
            message.append(String.format("\nWindow: %s", formattedServiceWindow));
        }
        // A null status adds no label; any status other than EARLY or ON_TIME is shown as LATE.
        if( arrivalStatus != null) {
            if(arrivalStatus == ArrivalStatus.EARLY){
                message.append("\n\nEARLY");
            }else if (arrivalStatus == ArrivalStatus.ON_TIME){
                message.append("\n\nON TIME");
            }
            else{
                message.append("\n\nLATE");
            }
        }


        Utility.logInfo("ETrack_Geofence", formattedServiceWindow);
        Utility.logInfo("ETrack_Geofence", "" + arrivalStatus);

        return message.toString();
    }

    @Override
    public Integer getSequence() {
        // Starts from 0, so the group reports the highest sequence, or 0 if all sequences are
        // negative. For example, sequences 4, 2, 7 give 7.
        int max = 0;
        for (Stop stop : getStops()) {
            if (stop.sequence > max) {
                max = stop.sequence;
            }
        }
        return max;
    }

    @Override
    public Integer getMinSequence() {
        // Starts from Integer.MAX_VALUE, so the lowest sequence wins. For example, sequences 4, 2,
        // 7 give 2.
        int min = Integer.MAX_VALUE;
        for (Stop stop : getStops()) {
            if (stop.sequence < min) {
                min = stop.sequence;
            }
        }
        return min;
    }

    @Override
    public String getStopType() {
        return getFirstStop().getStopType();
    }

    @Override
    public String getStopTypeDescription() {
        // Any type other than Pickup is described as Delivery.
        return this.getFirstStop().type == StopType.Pickup ? "Pickup" : "Delivery";
    }

    @Override
    public String getContactName() {
        return this.getFirstStop().getContactName();
    }

    @Override
    public Address getAddress() {
        return this.getFirstStop().getAddress();
    }

    @Override
    public Boolean isCombinedStop() {
        return true;
    }

    @Override
    public Boolean isIncludedInCombinedStop() {
        return false;
    }

    @Override
    public Long getTag() {
        return Long.valueOf(getGroupId());
    }

    @Override
    public Long getEntityId() {
        return Long.valueOf(getGroupId());
    }

    @Override
    public Integer getGroupId() {
        return groupId;
    }

    @Override
    public boolean isPickup() {
        return getFirstStop().isPickup();
    }

    @Override
    public boolean isArrivalForToday() {
        return getStopChosenForETA().isArrivalForToday();
    }

    @Override
    public boolean hasServiceWindow() {
        // Both checks go through the lazy chooser, so the first call may scan all stops.
        return getStopChosenForServiceWindow() != null && getStopChosenForServiceWindow().hasServiceWindow();
    }

    @Override
    public boolean isETAWithinServiceWindow() {
        return getStopChosenForServiceWindow() != null && getStopChosenForServiceWindow().isTimeWithinServiceWindow(getEta());
    }

    // Picks the stop whose service window starts earliest; ties go to the longer window.
    private void setStopChosenForServiceWindow() {
        // Only stops whose hasServiceWindow is true take part; if none qualifies the result is
        // null, and later callers must handle that.
        if (stopChosenForServiceWindow == null) {
            Stop laterTimeStop = null;

            for (Stop stop : getStops()) {
                if (stop.hasServiceWindow()) {
                    if (laterTimeStop == null) {
                        laterTimeStop = stop;
                    } else {
                        // A negative difference means this stop's window opens earlier, so it
                        // replaces the current pick. For example, two windows both opening at
                        // 09:00 with intervals 60 and 90 select the 90 one; fully equal windows
                        // keep the stop met first.
                        long timeDiff = stop.minArrivalTime.getTime() - laterTimeStop.minArrivalTime.getTime();
                        if (timeDiff < 0) {
                            laterTimeStop = stop;
                        } else if (timeDiff == 0) {
                            if (stop.getServiceWindowInterval() > laterTimeStop.getServiceWindowInterval()) {
                                laterTimeStop = stop;
                            }
                        }
                    }
                }
            }

            stopChosenForServiceWindow = laterTimeStop;
        }
    }

    @Override
    public Date getEta() {
        return getStopChosenForETA().getEta();
    }

    @Override
    public Date getEtd() {
        return getStopChosenForETD().getEtd();
    }

    private Stop getStopChosenForETA(){
        if(stopChosenForETA == null){
            setStopChosenForEtaAndEtd();
        }
        return stopChosenForETA;
    }
    private Stop getStopChosenForETD(){
        if(stopChosenForETD == null){
            setStopChosenForEtaAndEtd();
        }
        return stopChosenForETD;
    }

    // Earliest ETA and latest ETD among the grouped stops.
    private void setStopChosenForEtaAndEtd(){

        // Starts from the first stop, so if no stop has an ETA the first stop remains chosen and
        // getEta returns null.
        Date firstStopEta = getFirstStop().getEta();
        Date firstStopEtd = getFirstStop().getEtd();
        stopChosenForETA = getFirstStop();
        stopChosenForETD = getFirstStop();
        for(Stop stop: getStops()){
            Date eta = stop.getEta();
            Date etd = stop.getEtd();
            // Null ETAs and ETDs are skipped. The strict comparisons keep the earlier list entry
            // on ties; for example, ETAs 10:00, 09:30, 09:30 choose the second stop.
            if(eta != null && (firstStopEta == null || eta.compareTo(firstStopEta) < 0)){
                firstStopEta = eta;
                stopChosenForETA = stop;
            }
            if(etd != null && (firstStopEtd == null || etd.compareTo(firstStopEtd) > 0)){
                firstStopEtd = etd;
                stopChosenForETD = stop;
            }
        }
    }

    @Override
    public StopStatus getStatus() {
        return getFirstStop().getStatus();
    }

    @Override
    public boolean hasExceptions() {
        return Stream.of(getStops()).anyMatch(Stop::hasExceptions);
    }

    /**
     * Every stop must allow an ETA update; a single refusal makes the group refuse.
     */
    public boolean canUpdateETA() {
        for (Stop stop : getStops()) {
            if (!stop.canUpdateETA())
                return false;
        }
        return true;
    }

    @Override
    public boolean isComplete() {
        return getFirstStop().isComplete();
    }

    @Override
    public String getFormattedEta() {
        // A missing ETA shows the not_applicable resource string instead of a time.
        return getEta() == null ? Utility.getResourceString(R.string.not_applicable) : Utility.formatSameDayTime(getEta());
    }

    @Override
    public Long getRoutePKey() {
        return routePKey;
    }

    @Override
    public boolean hasOpenPallets() {
        return Stream.of(getStops()).anyMatch(Stop::hasOpenPallets);
    }

    @Override
    public boolean hasUnconfirmedItems() {
        for (Stop stop : getStops()) {
            if (stop.hasUnconfirmedItems())
                return true;
        }
        return false;
    }

    @Override
    public boolean hasScannedItems() {
        return Stream.of(getStops()).anyMatch(Stop::hasScannedItems);
    }

    @Override
    public boolean hasChecklistItems() {
        return Stream.of(getStops()).anyMatch(Stop::hasChecklistItems);
    }

    @Override
    public void markItemsAsMissing(ArrayList<Long> itemKeys) {
        for (Stop stop : getStops()) {
            stop.markItemsAsMissing(itemKeys);
        }
    }

    @Override
    public boolean canComplete() {
        // Completion only requires that the group has arrived, judged by the first stop.
        return hasArrived();
    }

    @Override
    public boolean canCreatePalletAtStop() {
        return false;
    }

    @Override
    public boolean hasArrived() {
        return getFirstStop().hasArrived();
    }

    @Override
    public boolean canAssociateBarCode() {
        return Stream.of(getStops()).anyMatch(Stop::canAssociateBarCode);
    }

    @Override
    public int getAcceptedItemCount() {
        // Item counts are summed across stops, e.g. 3, 0 and 2 accepted items give 5.
        return Stream.of(getStops()).map(Stop::getAcceptedItemCount).reduce(0, (a, b) -> a + b);
    }

    @Override
    public int getRejectedItemCount() {
        return Stream.of(getStops()).map(Stop::getRejectedItemCount).reduce(0, (a, b) -> a + b);
    }

    @Override
    public int getMissingItemCount() {
        return Stream.of(getStops()).map(Stop::getMissingItemCount).reduce(0, (a, b) -> a + b);
    }

    @Override
    public List<ShipmentItem> getNotScannedNotMissingItem() {
        List<ShipmentItem> items = new ArrayList<>();
        for (Stop stop : getStops()) {
            items.addAll(stop.getNotScannedNotMissingItem());
        }
        return items;
    }

    @Override
    public int getTotalItemCount() {
        return Stream.of(getStops()).map(Stop::getTotalItemCount).reduce(0, (a, b) -> a + b);
    }

    @Override
    public boolean hasCurrentItemConditions() {
        return Stream.of(getStops()).anyMatch(Stop::hasCurrentItemConditions);
    }

    @Override
    public int getCurrentItemConditionsCount() {
        return Stream.of(getStops()).map(Stop::getCurrentItemConditionsCount).reduce(0, (a, b) -> a + b);
    }

    @Override
    public boolean canArrive() {
        // noneMatch over the negated test means every stop must be able to arrive; one stop that
        // cannot blocks the group.
        return Stream.of(getStops()).noneMatch(x -> !x.canArrive());
    }

    @Override
    public boolean canUnArrive() {
        return Stream.of(getStops()).noneMatch(x -> !x.canUnArrive());
    }

    @Override
    public void arrive(String completionId) {
        arrive(completionId, new Date());
    }

    @Override
    public void arrive(String completionId, Date arrivedOn) {
        // All stops receive the same completion id and timestamp, so their arrival times match
        // exactly.
        for (Stop stop : getStops()) {
            stop.arrive(completionId, arrivedOn);
        }
    }

    @Override
    public boolean isPending() {
        return Stream.of(getStops()).noneMatch(x -> !x.isPending());
    }

    @Override
    public Long getPrecallNotificationID() {
        // The pre-call notification is keyed by the calling-window stop's own key, not by the
        // group id.
        return getStopChosenForCallingWindow().pKey;
    }

    @Override
    public boolean shouldAddLateReason() {
        Stop stop = getStopChosenForServiceWindow();
        // Late and early reasons follow only the service-window stop, not the other stops in the
        // group.
        return stop != null && stop.hasServiceWindow() && stop.shouldAddLateReason();
    }

    @Override
    public boolean shouldAddEarlyReason() {
        Stop stop = getStopChosenForServiceWindow();
        return stop != null && stop.hasServiceWindow() && stop.shouldAddEarlyReason();
    }

    @Override
    public boolean hasLateReasonTypes() {
        return Stream.of(getStops()).anyMatch(Stop::hasLateReasonTypes);
    }

    @Override
    public boolean hasEarlyReasonTypes() {
        return Stream.of(getStops()).anyMatch(Stop::hasEarlyReasonTypes);
    }

    @Override
    public void unArrive() {
        Stream.of(getStops()).forEach(Stop::unArrive);
    }

    @Override
    public boolean isBarcodePresentOnRoute(String barCode) {
        return Stream.of(getStops()).anyMatch(x -> x.isBarcodePresentOnRoute(barCode));
    }

    @Override
    public boolean isPalletScanned(String serialNumber) {
        return Stream.of(getStops()).anyMatch(x -> x.isPalletScanned(serialNumber));
    }

    public List<Stop> getStopsEligibleForBarcodeAssociation() {
        return Stream.of(getStops()).filter(Stop::canAssociateBarCode).collect(Collectors.toList());
    }

    @Override
    public String getPodLabel() {
        return this.getFirstStop().type == StopType.Pickup
                ? "Tendered By" : "Received By";
    }

    @Override
    public boolean hasCustomerChecklistItems() {
        return Stream.of(getStops()).anyMatch(Stop::hasCustomerChecklistItems);
    }

    @Override
    public String getCustomerSignatureImagePath() {
        // Prefers the processed signature directory when the file exists there. Otherwise it
        // returns the unprocessed-directory path whether or not that file exists.
        String imagePath = Utility.Storage.getPath(Utility.Storage.getSignatureImageProcessedDirectory(), getCustomerSignatureImageFileName());
        final File imagePathFile = new File(imagePath);
        if (!imagePathFile.exists()) {
            imagePath = Utility.Storage.getPath(Utility.Storage.getSignatureImageDirectory(), getCustomerSignatureImageFileName());
        }
        return imagePath;
    }

    public String getCustomerSignatureImageFileName() {
        // The file name uses the first stop's key, so the whole group shares one signature file.
        return String.format(ETrackApp.getApp().getString(R.string.customer_signature_file_format), getFirstStop().pKey);
    }

    @Override
    public boolean hasItemConditionsWithMissingImages() {
        // Each stop is checked only against its own items that are outside pallets.
        return Stream.of(getStops()).anyMatch(x -> x.hasItemConditionsWithMissingImageFor(x.getItemsNotInPallet()));
    }

    @Override
    public boolean canAddException() {
        return Stream.of(getStops()).noneMatch(x -> !x.canAddException());
    }

    @Override
    public List<ExceptionType> getAvailableExceptionTypes() {
        // Starts with the first stop's types and narrows them with CollectionUtils.intersection
        // against each later stop, stopping early once the result is empty, so only types offered
        // by every stop can remain.
        List<ExceptionType> proposedExceptions = getStops().get(0).getAvailableExceptionTypes();
        for (int idx = 1; idx < getStops().size() && proposedExceptions.size() != 0; idx++) {
            proposedExceptions = CollectionUtils.intersection(proposedExceptions,
                    getStops().get(idx).getAvailableExceptionTypes());
        }
        return proposedExceptions;
    }

    @Override
    public boolean canTriggerAttempt() {
        return Stream.of(getStops()).noneMatch(x -> !x.canTriggerAttempt());
    }

    @Override
    public boolean hasCustomerSignatureImage() {
        // True when the signature file exists in either directory, since the path falls back to
        // the unprocessed one.
        return new File(getCustomerSignatureImagePath()).exists();
    }

    @Override
    public String getProofOfDelivery() {
        // Only the first stop's proof-of-delivery value is used.
        return getStops().get(0).getProofOfDelivery();
    }

    @Override
    public boolean isPreCallInitiated() {
        // Pre-call counts as initiated only when every stop reports it.
        return Stream.of(getStops()).noneMatch(x -> !x.isPreCallInitiated());
    }

    private void setStopChosenForCallingWindow() {
        // Collects the stops that share the earliest calling-window start; stops missing a start
        // or end time are ignored.
        List<Stop> stopListWithLatestStartTime = new ArrayList<>();
        Date latestStartTime = null;
        for (Stop stop : getStops()) {
            if (stop.getCallingWindowStartTime() == null || stop.getCallingWindowEndTime() == null) {
                continue;
            }
            // A stop whose start equals the start of the group collected so far joins that group.
            if (stopListWithLatestStartTime.size() > 0
                    && stopListWithLatestStartTime.get(0).getCallingWindowStartTime().equals(stop.getCallingWindowStartTime())) {
                stopListWithLatestStartTime.add(stop);
            } else if (latestStartTime == null || latestStartTime.after(stop.getCallingWindowStartTime().getTime())) {
                stopListWithLatestStartTime.clear();
                stopListWithLatestStartTime.add(stop);
                latestStartTime = stop.getCallingWindowStartTime().getTime();
            }
        }

        if (stopListWithLatestStartTime.size() == 0) {
            // No stop has a calling window; fall back to the stop chosen for the ETA
            stopChosenForCallingWindow = getStopChosenForETA();
        }
        // Among the stops tied on the earliest start, the one with the latest end wins. For
        // example, A 09:00–11:00, B 08:00–10:00 and C 08:00–12:00 leave B and C tied at 08:00, and
        // C is chosen. When the group is empty this loop does nothing and the ETA fallback stays.
        Date earliestEndTime = null;
        for (Stop stop : stopListWithLatestStartTime) {
            if (earliestEndTime == null || earliestEndTime.before(stop.getCallingWindowEndTime().getTime())) {
                earliestEndTime = stop.getCallingWindowEndTime().getTime();
                stopChosenForCallingWindow = stop;
            }
        }

    }

    @Override
    public Calendar getCallingWindowStartTime() {
        return getStopChosenForCallingWindow().getCallingWindowStartTime() != null
                ? getStopChosenForCallingWindow().getCallingWindowStartTime() : null;
    }

    @Override
    public Calendar getCallingWindowEndTime() {
        // Returns the end time only when the chosen stop also has a start time.
        return getStopChosenForCallingWindow().getCallingWindowStartTime() != null
                ? getStopChosenForCallingWindow().getCallingWindowEndTime() : null;
    }

    public boolean isEtaWithinCallingWindow() {
        boolean result = false;
        EstimatedTimeInfo estimatedTimeInfo = getStopChosenForCallingWindow().getEstimatedTimeInfo();

        // All three conditions must hold: timing info on the calling-window stop, en-route
        // pre-call allowed for some stop, and arrival due today.
        if(estimatedTimeInfo != null && canInitiateEnRoutePreCall() && this.isArrivalForToday()) {
            Date eta = this.getEta();
            Calendar cal = Calendar.getInstance();
            cal.setTime(eta);
            // The window runs from ETA minus callingWindowIntervalStart to ETA minus
            // callingWindowIntervalEnd. For example, ETA 14:00 with intervals 60 and 15 gives
            // 13:00 to 13:45.
            cal.add(Calendar.MINUTE, -estimatedTimeInfo.callingWindowIntervalEnd);
            Date windowEnd = cal.getTime();
            cal = Calendar.getInstance();
            cal.setTime(eta);
            cal.add(Calendar.MINUTE, -estimatedTimeInfo.callingWindowIntervalStart);
            Date windowStart = cal.getTime();
            Date currentDate = Calendar.getInstance().getTime();
            // Both bounds are exclusive, so exactly 13:00 or 13:45 does not count.
            if (currentDate.after(windowStart) && currentDate.before(windowEnd)) {
                result = true;
            }
        }

        return result;
    }


    @Override
    public boolean isTimeWithinServiceWindow(Calendar arrivalTime) {
        return isTimeWithinServiceWindow(arrivalTime.getTime());
    }

    public boolean isTimeWithinServiceWindow(Date arrivalTime) {
        Date date = arrivalTime;
        // Bounds are exclusive. A stop with a service window must exist, since the chosen stop is
        // dereferenced without a null check; hasServiceWindow tells callers whether one does.
        return date.after(getStopChosenForServiceWindow().minArrivalTime) && date.before(getStopChosenForServiceWindow().maxArrivalTime);
    }

    @Override
    public String getFormattedServiceWindow() {
        // Returns an empty string rather than null when no stop has a service window, which the
        // geofence message relies on to skip the window line.
        return getStopChosenForServiceWindow() == null ? "" : getStopChosenForServiceWindow().getFormattedServiceWindow();
    }

    private Stop getStopChosenForServiceWindow(){
        if (stopChosenForServiceWindow == null) {
            setStopChosenForServiceWindow();
        }
        return stopChosenForServiceWindow;
    }

    @Override
    public boolean equals(Object obj) {
        // Two combined stops are equal when their group ids match (both null counts as a match)
        // and their route keys match; the stop lists themselves are not compared.
        return (obj != null && (obj instanceof CombinedStop) &&
                (this.getGroupId() == null
                        ? ((CombinedStop) obj).getGroupId() == null
                        : this.getGroupId().equals(((CombinedStop) obj).getGroupId())) &&
                this.getRoutePKey().equals(((CombinedStop) obj).getRoutePKey()));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal instances hash alike.
        int result = this.getGroupId() == null ? 0 : this.getGroupId().hashCode();
        return 31 * result + (this.getRoutePKey() == null ? 0 : this.getRoutePKey().hashCode());
    }

    @Override
    public boolean canInitiateEnRoutePreCall() {
        // One stop allowing an en-route pre-call is enough for the group.
        return Stream.of(getStops()).anyMatch(x -> x.canInitiateEnRoutePreCall());
    }

    @Override
    public boolean isManualPreCallMade() {
        return false;
    }

    @Override
    public boolean canRemind() {
        boolean result = false;
        Date eta = this.getEta();
        EstimatedTimeInfo estimatedTimeInfo = getStopChosenForCallingWindow().getEstimatedTimeInfo();
        // Without an ETA or calling-window timing info the group never reminds.
        if (eta != null && estimatedTimeInfo != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(eta);
            cal.add(Calendar.MINUTE, -estimatedTimeInfo.callingWindowIntervalEnd);
            Date windowEnd = cal.getTime();
            Utility.logInfo("ETrack_StopCallingWindow", String.format("Is Remind: Calling window end time %s for stop %s", df.format(windowEnd), getCSVPKeys()));
            Date systemCurrentTime = Calendar.getInstance().getTime();
            Utility.logInfo("ETrack_StopCallingWindow", String.format("Is Remind: Calling window current time %s for stop %s", df.format(systemCurrentTime), getCSVPKeys()));
            // Reminds once the minute difference reported by Utility.getTimeDifference between the
            // calling-window end and now reaches 5.
            long remindDelay = 5L;
            long diff = Utility.getTimeDifference(windowEnd, systemCurrentTime, TimeIntervalUnit.Minutes);
            if (diff >= remindDelay) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public long getTimeRequiredToEta() {
        // Minutes between the group's ETA and now, as computed by Utility.getTimeDifference.
        return Utility.getTimeDifference(this.getEta(), Calendar.getInstance().getTime(), TimeIntervalUnit.Minutes);
    }

    @Override
    public void createPreCallTransaction() {
        // Creates or reuses one pre-call transaction per stop and re-queues each one, even if it
        // was already queued or sent.
        for (Stop stop : getStops()) {
            StopEtaPrecallTransaction transaction = StopEtaPrecallTransaction.getForStop(stop.pKey);
            if (transaction == null) {
                transaction = new StopEtaPrecallTransaction();
                transaction.stopPKey = stop.pKey;
            }
            transaction.transactionStatus = TransactionStatus.Queued;
            transaction.save();
        }
    }

    @Override
    public boolean hasServicesWithoutAnyResponse() {
        return Stream.of(getStops()).anyMatch(x -> x.hasServicesWithoutAnyResponse());
    }

    public boolean hasEta() {
        return this.getEta() != null;
    }

    public String formattedEta() {
        // Falls back to not_applicable when formatting yields null or empty text.
        String eta = Utility.formatSameDayTime(getEta());
        if(Utility.isNullOrEmpty(eta))
            eta = Utility.getResourceString(R.string.not_applicable);
        return eta;
    }

    @Override
    public boolean hasServices() {
        return Stream.of(getStops()).anyMatch(x -> x.hasServices());
    }

    @Override
    public String getDisclaimerMessage() {
        // Only the first stop's message is returned; getDisclaimers covers all stops.
        return this.getStops().get(0).getDisclaimerMessage();
    }

    @Override
    public List<AdditionalDisclaimer> getDisclaimers() {
        HashMap<String,List<String>> disclaimersToShipmentNumbersMap = new HashMap<>();
        // Groups shipment numbers under each trimmed disclaimer text. For example, messages "A",
        // "A " and "B" on shipments 1, 2, 3 yield "A" with [1, 2] and "B" with [3].
        Stream.of(getStops()).forEach(x -> {
            String disclaimerKey = x.getDisclaimerMessage().trim();
            if(!disclaimersToShipmentNumbersMap.containsKey(disclaimerKey)){
                disclaimersToShipmentNumbersMap.put(disclaimerKey,new ArrayList<>());
            }

            disclaimersToShipmentNumbersMap.get(disclaimerKey).add(x.getShipment().number);
        });
        List<AdditionalDisclaimer> disclaimers = new ArrayList<>();
        // HashMap key order is unspecified, so the disclaimer order may differ between calls.
        for (String disclaimer: disclaimersToShipmentNumbersMap.keySet()){
            disclaimers.add(new AdditionalDisclaimer(disclaimer, disclaimersToShipmentNumbersMap.get(disclaimer)));
        }
        return disclaimers;
    }

    @Override
    public boolean shouldCaptureNotificationEmail() {
        // Completion is judged by the first stop; before that, any stop asking for an email is
        // enough.
        if (isComplete()) {
            return false;
        }

        return Stream.of(getStops()).anyMatch(x -> x.captureEmail);
    }

    @Override
    public String getDefaultNotificationEmailIds() {
        return "";
    }

    @Override
    public boolean isAttempted() {
            // Attempt state is read from the first stop only.
            return this.getFirstStop().isAttempted();
    }

    @Override
    public boolean hasEtd() {
        return this.getEtd() != null;
    }

    public boolean hasAttemptFailed() {
        return Stream.of(getStops()).anyMatch(x -> x.hasAttemptFailed());
    }

    @Override
    public int getCompletelyScannedItemCount() {
        int count = 0;
        for (Stop stop : getStops()) {
            count += stop.getCompletelyScannedItemCount();
        }
        return count;
    }

    public boolean hasItems() {
        return Stream.of(getStops()).anyMatch(x -> x.hasItems());
    }

    public EtaCurrentStatus getCurrentEtaStatus() {
        final Date now = Calendar.getInstance().getTime();
        final Date eta = getEta();

        // An ETA in the past reports InPast before any minute difference is computed.
        if (eta.before(now)) {
            return EtaCurrentStatus.InPast;
        }

        // Within 30 minutes counts as close, e.g. an ETA 20 minutes from now gives
        // ThirtyMinutesAhead.
        return Utility.getTimeDifference(eta, now, TimeIntervalUnit.Minutes) <= 30
                ? EtaCurrentStatus.ThirtyMinutesAhead
                : EtaCurrentStatus.InFuture;
    }

    private Boolean hasSameStopAddressNameForGroupStops(){
        // True only when the first stop has an address and every stop, including the first, has an
        // address whose name matches it. TextUtils.equals treats two null names as equal.
        Address address = this.getFirstStop().getAddress();
        if(address != null) {

            String stopName = address.name;

            for (Stop stop : groupedStops) {

                Address stopAddress = stop.getAddress();

                if(stopAddress == null || !TextUtils.equals(stopName, stopAddress.name))
                    return false;
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean canCombine() {
        return this.firstStop.canCombine();
    }

    @Override
    public boolean canUnCombine() {
        return this.firstStop.canUnCombine();
    }

    @Override
    public boolean canBeCombinedWith(IStop stop) {
        return this.getFirstStop().canBeCombinedWith(stop);
    }

    @Override
    public int getGeofenceRadius() {
        // Uses the largest radius among the grouped stops, so the fence covers the widest stop.
        return Collections.max(getStops(), (o1, o2) -> o1.getGeofenceRadius() - o2.getGeofenceRadius()).getGeofenceRadius();
    }

    @Override
    public void combineStopInGroup(Stop combineStop) {
        // Forwards to every stop in the list, so each stop records the newly combined stop itself.
        for (Stop stop : this.groupedStops) {
            stop.combineStopInGroup(combineStop);
        }
    }

    @Override
    public void markGroupedFor(Integer groupId) {
        for (Stop stop : this.groupedStops) {
            stop.markGroupedFor(groupId);
        }
    }

    @Override
    public void recordCompletion() {
        for (Stop stop : this.groupedStops) {
            stop.recordCompletion();
        }
    }

    @Override
    public String getCSVShipmentNumbers() {
        List<String> shipmentNumbers = new ArrayList<>();
        // Shipment numbers are joined in list order with commas, one per stop.
        for (Stop stop: this.groupedStops) {
            shipmentNumbers.add(stop.getShipment().number);
        }
        return TextUtils.join(",", shipmentNumbers);
    }

    public static void uncombineStop(Stop stop) {
        List<Stop> stopsToBeUngrouped = RouteStore.getInstance().getStopsCombinedWith(stop);

        // unless exactly two stops are combined, only the selected stop is ungrouped
        if (stopsToBeUngrouped.size() != 2) {
            stop.unGroupMe();
        } else {
            // with exactly two combined stops, ungroup both
            for (Stop currentStop: stopsToBeUngrouped) {
                    currentStop.unGroupMe();
            }
        }
    }

    @Override
    public Uri getGeofencingUri(){
        // The URI is a single path segment holding the first stop's key.
        return new Uri.Builder().appendPath(this.firstStop.pKey.toString()).build();
    }

    @Override
    public boolean shouldEnableGeofencing() {
        // Geofencing is enabled if any stop asks for it.
        return Stream.of(groupedStops).anyMatch(stop -> {return stop.shouldEnableGeofencing();});
    }

    @Override
    public Location getGeofenceLocation() {
        // Uses the first stop in list order that has both latitude and longitude; returns null if
        // none does.
        for (Stop stop: groupedStops) {
            Address address = stop.getAddress();
            if (address != null && address.latitude != null && address.longitude != null) {
                Location location = new Location("");
                location.setLatitude(address.latitude);
                location.setLongitude(address.longitude);
                return location;
            }
        }
        return null;
    }

    @Override
    public boolean hasPrecalls(){
        return Stream.of(getStops()).anyMatch(s -> s.hasPrecalls());
    }

    @Override
    public Date getPrecallHistoryLastSync(){
        // Gathers each stop's last pre-call sync time and returns the earliest one after sorting.
        ArrayList<Date> alLastSync = new ArrayList<Date>();
        for (Stop stop : groupedStops) {
            alLastSync.add(stop.precallHistoryLastSync);
        }

        alLastSync = sortDateList(alLastSync);

        return alLastSync.get(0);
    }

    private ArrayList<Date> sortDateList(ArrayList<Date> alLastSync) {

        // Sorts ascending in place and returns the same list instance.
        Collections.sort(alLastSync, new Comparator<Date>() {
            @Override
            public int compare(Date date1, Date date2) {
                return date1.compareTo(date2);
            }
        });

        return alLastSync;
    }

    @Override
    public boolean ShoudlShowPrecallHistory() {
        // History is shown as soon as one stop is not a hub.
        for (Stop stop : groupedStops) {
            if (stop.isHub == false){
                return true;
            }
        }

        return false;
    }
}
