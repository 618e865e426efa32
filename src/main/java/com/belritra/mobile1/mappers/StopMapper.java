/*
 * Converts the server's JSON for a route's stops into Stop objects, and turns stops into sorted
 * map markers. The public mapFrom walks the array and hands each element to the private per-object
 * mapFrom. That method fills scalar fields and Settings flags, resolves the stop's time zone,
 * builds service window times in that zone, and delegates addresses and nested collections to
 * other mapper classes. A malformed stop, status-flow entry or type id is logged and skipped, so
 * one bad element never aborts the whole list.
 */
package com.belritra.mobile1.mappers;

import com.belritra.mobile1.framework.TimeZoneUtility;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.MapMarker;
import com.belritra.mobile1.model.PreCallStatus;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.StopType;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopExceptionTypeMap;
import com.belritra.mobile1.model.data.StopItemExceptionTypeMap;
import com.belritra.mobile1.model.data.StopOutsideServiceWindowReasonTypeMap;
import com.belritra.mobile1.model.data.StopShipmentStatusMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopMapper {
    /**
     * Each element is mapped on its own. A JSONException from a missing required key or a wrong
     * type drops only that stop, so the result can be shorter than the input while keeping input
     * order. The same routePKey is written onto every mapped stop.
     */
    public ArrayList<Stop> mapFrom(JSONArray stops, Long routePKey) {
        ArrayList<Stop> mappedStops = new ArrayList<>();

        for (int i = 0; i < stops.length(); i++) {
            try {
                mappedStops.add(mapFrom(stops.getJSONObject(i), routePKey));
            } catch (JSONException ex) {
                ex.printStackTrace();
                Utility.logError("ETrack_RouteMapper", ex.toString());
            }
        }

        return mappedStops;
    }

    /**
     * Keys read with get* are required and throw JSONException, which makes the caller skip this
     * stop. Keys read with opt* fall back to defaults: an empty string for optString, false for
     * the Settings flags and 0 for GeofenceRadius.
     */
    private Stop mapFrom(JSONObject jsonStop, Long routePKey) throws JSONException {
        Stop stop = new Stop();

        stop.pKey = jsonStop.getLong("PKey");
        stop.shipmentPKey = jsonStop.getLong("ShipmentPKey");
        stop.routePKey = routePKey;
        stop.amountToCollect = jsonStop.getDouble("AmountToCollect");
        stop.isHub = jsonStop.getBoolean("IsHub");
        stop.instruction = jsonStop.getString("Instruction");
        stop.sequence = jsonStop.getInt("Sequence");
        stop.serviceWindowDescription = jsonStop.getString("ServiceWindowDescription");
        stop.wayBillNumber = jsonStop.getString("WayBillNumber");
        stop.proofOfDelivery = jsonStop.getString("ProofOfDelivery");
        stop.groupId = jsonStop.getInt("GroupId");
        stop.isGrouped = jsonStop.getBoolean("IsGrouped");
        stop.notificationEmailIds = jsonStop.getString("NotificationEmailIds");
        stop.stopTime = Utility.parseDateString(jsonStop.getString("StopTime"));
        // StopTime uses getString and must be present, while DepartureTime goes through
        // Utility.getNullableString before parsing.
        stop.departureTime = Utility.parseDateString(Utility.getNullableString(jsonStop, "DepartureTime"));
        stop.type = StopType.mapFrom(jsonStop.getString("Type"));
        stop.preCallStatus = PreCallStatus.mapFrom(jsonStop.getString("PreCallStatus"));
        stop.status = StopStatus.mapFrom(jsonStop.getString("Status"));
        // optString yields an empty string when a barcode key is absent, so these fields are not
        // null in that case.
        stop.checkinBarcode = jsonStop.optString("CheckinBarcode");
        stop.checkoutBarcode = jsonStop.optString("CheckoutBarcode");


        // Settings is required. Its first five flags use getBoolean and are mandatory, while every
        // flag after them defaults to false when absent.
        JSONObject settingsObject = jsonStop.getJSONObject("Settings");
        stop.canAssociateBarCode = settingsObject.getBoolean("CanAssociateBarCode");
        stop.canTriggerAttempt = settingsObject.getBoolean("CanTriggerAttempt");
        stop.canTriggerReturns = settingsObject.getBoolean("CanTriggerReturns");
        stop.captureEmail = settingsObject.getBoolean("CaptureEmail");
        stop.captureRANumber = settingsObject.getBoolean("CaptureRANumber");
        stop.canCapturePhotos = settingsObject.optBoolean("CanCapturePhotos", false);
        stop.canCapturePhotoType = settingsObject.optBoolean("CanCapturePhotoType", false);
        stop.canEditItemDimensions = settingsObject.optBoolean("CanEditItemDimensions", false);
        stop.canTapToScan = settingsObject.optBoolean("CanTapToScan", false);
        stop.recordItemScan = settingsObject.optBoolean("RecordItemScan", false);
        stop.canAddItems = settingsObject.optBoolean("CanAddItems", false);
        stop.canAddNotes = settingsObject.optBoolean("CanAddNote", false);
        stop.useStopItemExceptionTypes = settingsObject.optBoolean("UseStopItemExceptionTypes", false);
        stop.showMasterBarcode = settingsObject.optBoolean("ShowMasterBarcode", false);
        stop.canCombineStops = settingsObject.optBoolean("CanCombineStops", false);
        stop.shouldEnableGeofence = settingsObject.optBoolean("EnableGeofence", false);
        stop.shouldEnableSerialNumber = settingsObject.optBoolean("EnableSerialNumber", false);
        stop.isLoadInOutScanEnabled = settingsObject.optBoolean("IsLoadInOutScanEnabled", false);
        stop.shouldShowModelNumber = settingsObject.optBoolean("ShowModelNumber", false);
        stop.canCallForSurvey = settingsObject.optBoolean("CanCallForSurvey", false);
        stop.isReverse = settingsObject.optBoolean("IsReverse", false);
        stop.shouldConfirmAllItems = settingsObject.optBoolean("ConfirmAllItems", false);
        stop.geofenceRadius = settingsObject.optInt("GeofenceRadius", 0);
        stop.isSerialNumberRequired = settingsObject.optBoolean("IsSerialNumberRequired", false);
        stop.canCombineItems = settingsObject.optBoolean("CanCombineItems", false);

        // Pallet is optional. When it is absent the three pallet fields keep the Stop defaults.
        // When it is present, all three keys are required and a missing one drops the whole stop.
        JSONObject palletObject = settingsObject.optJSONObject("Pallet");
        if (palletObject != null) {
            stop.canCreatePallet = palletObject.getBoolean("CanCreatePallet");
            stop.canUnpackPallet = palletObject.getBoolean("CanUnpackPallet");
            stop.requiresScanningItems = palletObject.getBoolean("RequiresScanningItems");
        }

        // The device zone is applied first, so the stop still has a zone when StopTimeZoneId is
        // empty or has no Olson match. setTimeZone is called again after each assignment of
        // stopTimeZoneId.
        stop.stopTimeZoneId = Utility.getDeviceTimeZone().getID();
        stop.setTimeZone();

        // The StopTimeZoneId key itself is required. Its Windows id is converted to an Olson id,
        // and only a non-empty result replaces the device default.
        String windowsTimeZoneId = jsonStop.getString("StopTimeZoneId");
        if (!Utility.isNullOrEmpty(windowsTimeZoneId)) {
            String olsonTimeZoneId = TimeZoneUtility.getOlsonTimeZoneIdForWindowsId(windowsTimeZoneId);
            if (!Utility.isNullOrEmpty(olsonTimeZoneId)) {
                stop.stopTimeZoneId = olsonTimeZoneId;
                stop.setTimeZone();
            }
        }

        // This must come after the time zone setup above, because getServiceWindowTime builds its
        // calendar from stop.getTimeZone().
        stop.maxArrivalTime = getServiceWindowTime(jsonStop.getString("MaxArrivalTime"), stop);
        stop.minArrivalTime = getServiceWindowTime(jsonStop.getString("MinArrivalTime"), stop);

        // Address is required. OtherAddress is optional and stays unset when absent.
        stop.setAddress(new AddressMapper().mapFrom(jsonStop.getJSONObject("Address")));

        JSONObject otherAddressObject = jsonStop.optJSONObject("OtherAddress");
        if (otherAddressObject != null) {
            stop.setOtherAddress(new AddressMapper().mapFrom(otherAddressObject));
        }

        // These arrays are read with optJSONArray, so a missing key passes null to the
        // sub-mappers. ChecklistMapper writes into the stop directly instead of returning a value.
        stop.setExceptions(new ExceptionMapper().mapStopExceptionsFrom(jsonStop.optJSONArray("Exceptions")));
        stop.setServices(new ServiceMapper().mapStopServicesFrom(jsonStop.optJSONArray("Services")));
        stop.setPrecalls(new PrecallMapper().mapStopPrecallsFrom(jsonStop.optJSONArray("PrecallHistory")));
        stop.setAssignedAccessorials(new AssignedAccessorialsMapper().mapAssignedAccessorialsFrom(jsonStop.optJSONArray("AssignedAccessorialTypes")));
        stop.setAvailableAccessorials(new AvailableAccessorialsMapper().mapAvailableAccessorialsFrom(jsonStop.optJSONArray("AvailableAccessorials")));
        new ChecklistMapper().mapFrom(jsonStop.optJSONObject("Checklist"), stop);

        stop.setAvailableExceptionTypes(mapAvailableExceptionTypesFrom(jsonStop.optJSONArray("AvailableExceptionTypes")));
        stop.setAvailableItemExceptionTypes(mapAvailableItemExceptionTypesFrom(jsonStop.optJSONArray("AvailableItemExceptionTypes")));
        // Early and late reasons share one helper. The flag is true for the early list and false
        // for the late list.
        stop.setAvailableOutsideServiceWindowReasons(
                mapAvailableLateReasonsFrom(jsonStop.optJSONArray("AvailableEarlyReasons"), true),
                mapAvailableLateReasonsFrom(jsonStop.optJSONArray("AvailableLateReasons"), false));

        // StatusFlow and EstimatedTimeInfo are required. If either is missing, the whole stop is
        // dropped.
        stop.setStopShipmentStatusFlows(mapStopShipmentStatusFlows(jsonStop.getJSONArray("StatusFlow")));
        stop.setEstimatedTimeInfo(new EstimatedTimeInfoMapper().mapFrom(jsonStop.getJSONObject("EstimatedTimeInfo")));
        stop.disclaimerMessage = jsonStop.optString("DisclaimerMessage");
        // Stamped with the device's current time at mapping, not with a value from the JSON.
        stop.precallHistoryLastSync = new Date();

        return stop;
    }

    /**
     * Turns an "HH:mm" string into a Date on the current day. The calendar starts at now in the
     * stop's zone, and only the hour and minute are replaced, so seconds and milliseconds come
     * from the current time. For example, "08:15" for a stop whose zone is three hours behind the
     * device gives 11:15 on the device clock. Null, empty or unparseable input returns null: "8"
     * has no second part and "ab:cd" fails parseInt, and both exceptions are swallowed.
     */
    private Date getServiceWindowTime(String serviceWindowTime, Stop stop) {
        Date date = null;

        if (!Utility.isNullOrEmpty(serviceWindowTime)) {
            try {
                String[] splitTime = serviceWindowTime.split(":");
                Calendar calendar = Calendar.getInstance(stop.getTimeZone());
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitTime[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(splitTime[1]));

                // The instant is copied into a default-zone calendar before getTime. The resulting
                // Date is the same moment, whatever the zone.
                Calendar reportedCalendar = Calendar.getInstance();
                reportedCalendar.setTimeInMillis(calendar.getTimeInMillis());

                date = reportedCalendar.getTime();

            } catch (Exception ex) {
            }
        }

        return date;
    }

    /**
     * There is no null check here because the caller passes the result of getJSONArray. Elements
     * that fail to map are logged and left out, and the rest keep their order.
     */
    private List<StopShipmentStatusMap> mapStopShipmentStatusFlows(JSONArray jsonStatusFlow) {
        List<StopShipmentStatusMap> shipmentStatusFlows = new ArrayList<>();

        for (int i = 0; i < jsonStatusFlow.length(); i++) {
            try {
                shipmentStatusFlows.add(mapStatusFlowFrom(jsonStatusFlow.getJSONObject(i)));
            } catch (JSONException ex) {
                ex.printStackTrace();
                Utility.logError("ETrack_StopMapper", ex.toString());
            }
        }

        return shipmentStatusFlows;
    }

    /**
     * Pairs a stop status with a shipment status code taken from JobStatus. Both keys are
     * required.
     */
    private StopShipmentStatusMap mapStatusFlowFrom(JSONObject jsonObject) throws JSONException {
        StopShipmentStatusMap statusFlow = new StopShipmentStatusMap();
        statusFlow.stopStatus = StopStatus.mapFrom(jsonObject.getString("StopStatus"));
        statusFlow.shipmentStatusCode = jsonObject.getString("JobStatus");

        return statusFlow;
    }

    /**
     * Each array entry is read as a long id and tagged with the early/late flag. Non-numeric
     * entries are logged and skipped, and a null array yields an empty list.
     */
    private ArrayList<StopOutsideServiceWindowReasonTypeMap> mapAvailableLateReasonsFrom(JSONArray jsonAvailableLateReasonTypes, boolean isEarlyReasonType) {
        ArrayList<StopOutsideServiceWindowReasonTypeMap> availableLateReasonTypes = new ArrayList<>();

        if (jsonAvailableLateReasonTypes != null) {
            for (int i = 0; i < jsonAvailableLateReasonTypes.length(); i++) {
                try {
                    availableLateReasonTypes.add(new StopOutsideServiceWindowReasonTypeMap(jsonAvailableLateReasonTypes.getLong(i), isEarlyReasonType));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Utility.logError("ETrack_StopMapper", ex.toString());
                }
            }
        }

        return availableLateReasonTypes;
    }

    /**
     * Same pattern for stop exception type ids: a null array gives an empty list, and entries that
     * cannot be read as longs are skipped.
     */
    private ArrayList<StopExceptionTypeMap> mapAvailableExceptionTypesFrom(JSONArray jsonAvailableExceptionTypes) {
        ArrayList<StopExceptionTypeMap> availableExceptionTypes = new ArrayList<>();

        if (jsonAvailableExceptionTypes != null) {
            for (int i = 0; i < jsonAvailableExceptionTypes.length(); i++) {
                try {
                    availableExceptionTypes.add(new StopExceptionTypeMap(jsonAvailableExceptionTypes.getLong(i)));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Utility.logError("ETrack_StopMapper", ex.toString());
                }
            }
        }

        return availableExceptionTypes;
    }

    /**
     * Same pattern for item exception type ids, with the same handling of null arrays and
     * unreadable entries.
     */
    private ArrayList<StopItemExceptionTypeMap> mapAvailableItemExceptionTypesFrom(JSONArray jsonAvailableItemExceptionTypes) {
        ArrayList<StopItemExceptionTypeMap> availableItemExceptionTypes = new ArrayList<>();

        if (jsonAvailableItemExceptionTypes != null) {
            for (int i = 0; i < jsonAvailableItemExceptionTypes.length(); i++) {
                try {
                    availableItemExceptionTypes.add(new StopItemExceptionTypeMap(jsonAvailableItemExceptionTypes.getLong(i)));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Utility.logError("ETrack_StopMapper", ex.toString());
                }
            }
        }

        return availableItemExceptionTypes;
    }

    /**
     * Markers are all-or-nothing. If any stop is not geocoded, an empty list is returned even when
     * earlier stops were fine. For example, three stops with the second not geocoded give an empty
     * list. Otherwise the markers are sorted by MapMarker's natural ordering, and an empty input
     * gives an empty list.
     */
    public ArrayList<MapMarker> mapMarkersFrom(List<Stop> stops) {
        ArrayList<MapMarker> markers = new ArrayList<>();
        for (Stop stop : stops) {
            MapMarker marker = new MapMarker(stop);

            if (!marker.isGeoCoded()) {
                //no markers should be drawn
                markers = new ArrayList<>();
                // The list is replaced rather than cleared, and the loop stops, so no later stop
                // can add a marker.
                break;
            }

            markers.add(marker);
        }

        Collections.sort(markers);
        return markers;
    }
}
