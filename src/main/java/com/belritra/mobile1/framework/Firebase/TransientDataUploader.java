/*
 * Writes short-lived route tracking data (locations, stop exceptions, ETA/ETD, actual departure
 * and arrival times) under rooms/<routeId> in the database. initialize supplies the root
 * reference; until then the writing methods do nothing. Only rooms registered through addRoute
 * receive writes, so updates for a route with no registered room are dropped.
 * Utility.getTimestampFrom turns dates into the strings used as child keys or stored values.
 */
package com.belritra.mobile1.framework.Firebase;

import android.location.Location;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopExceptionTransaction;
import com.google.firebase.database.DatabaseReference;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class TransientDataUploader {

    private DatabaseReference firebaseRef;
    /**
     * Hashtable, so single map operations are synchronized.
     */
    private Map<String, DatabaseReference> roomIdToRoomRef = new Hashtable<>();
    private static TransientDataUploader instance;
    private boolean isInitialized;

    /**
     * Created lazily without a lock.
     */
    public static TransientDataUploader getInstance() {
        if (instance == null) {
            instance = new TransientDataUploader();
        }

        return instance;
    }

    /**
     * Can be called again; rooms already in the map keep references under the earlier root.
     */
    public void initialize(DatabaseReference databaseRef){
        firebaseRef = databaseRef;
        isInitialized = true;

    }

    public void addRoute(String roomId, String userId){
        if (isInitialized) {
            DatabaseReference roomRef = firebaseRef.child("rooms").child(roomId);
            roomIdToRoomRef.put(roomId, roomRef);
            roomRef.child("user").setValue(userId);
        }
    }

    public void deleteRoute(String roomId) {
        if (isInitialized) {
            roomIdToRoomRef.remove(roomId);
        }
    }

    /**
     * One timestamp key is shared by every room, so all rooms get the same locations/<timestamp>
     * child; two calls with the same timestamp string overwrite each other.
     */
    public void addLocation(Location geoLocation){
        if (isInitialized) {
            String timestamp = Utility.getTimestampFrom(new Date());
            for (Map.Entry<String, DatabaseReference> tuple : roomIdToRoomRef.entrySet()) {
                DatabaseReference latLongRef = tuple.getValue().child("locations").child(timestamp);
                latLongRef.child("latitude").setValue(geoLocation.getLatitude());
                latLongRef.child("longitude").setValue(geoLocation.getLongitude());
            }
        }
    }

    /**
     * An empty list writes nothing. Only the first transaction's stop picks the route, so every
     * entry goes to that route's room.
     */
    public void addExceptions(List<StopExceptionTransaction> exceptIonTransactionList) {
        if (exceptIonTransactionList.size() != 0) {
            Stop stop = Stop.getByPKey(exceptIonTransactionList.get(0).stopPKey);
            if (stop != null && isInitialized) {

                Route route = Route.getByPKey(stop.routePKey);
                DatabaseReference roomRef = roomIdToRoomRef.get(route.routeId);
                if (roomRef != null) {
                    DatabaseReference stopsRef = roomRef.child("stops");
                    for (StopExceptionTransaction exceptionTransaction : exceptIonTransactionList) {
                        ExceptionType exceptionType = exceptionTransaction.getExceptionType();
                        DatabaseReference exceptionsRef = stopsRef.child(exceptionTransaction.stopPKey.toString()).child("exceptions");
                        // Keyed by the transaction's addedOn timestamp; two exceptions on one stop
                        // with equal timestamps overwrite each other.
                        DatabaseReference exceptionRef = exceptionsRef.child(Utility.getTimestampFrom(exceptionTransaction.addedOn));
                        exceptionRef.child("exceptiontype").setValue(exceptionType.pKey);
                        exceptionRef.child("description").setValue(exceptionType.description);
                    }
                }
            }
        }
    }

    public void updateEta(Long routePKey, Long stopPKey, Date eta, Date etd) {
        if (isInitialized) {
            Route route = Route.getByPKey(routePKey);
            DatabaseReference roomRef = roomIdToRoomRef.get(route.routeId);
            if (roomRef != null) {
                // Stops are keyed by their primary key's string form, the same key addExceptions
                // and the actual-time methods use.
                DatabaseReference stopRef = roomRef.child("stops").child(stopPKey.toString());
                stopRef.child("eta").setValue(Utility.getTimestampFrom(eta));
                stopRef.child("etd").setValue(Utility.getTimestampFrom(etd));
            }
        }
    }

    public void addActualDepartureTime(Long routePKey, List<Stop> allStops) {
        if (isInitialized) {
            Route route = Route.getByPKey(routePKey);
            DatabaseReference roomRef = roomIdToRoomRef.get(route.routeId);
            if (roomRef != null) {
                // One departure time is computed and written to every stop in the list.
                String atdTime = Utility.getTimestampFrom(new Date());
                for (Stop stop : allStops) {
                    roomRef.child("stops").child(stop.pKey.toString()).child("atd").setValue(atdTime);
                }
            }
        }
    }

    public void addActualArrivalTime(Long routePKey, Long stopPKey, Date ata) {
        if (isInitialized) {
            Route route = Route.getByPKey(routePKey);
            DatabaseReference roomRef = roomIdToRoomRef.get(route.routeId);
            if (roomRef != null) {
                // A null arrival time writes null, which in Firebase deletes the ata child.
                roomRef.child("stops").child(stopPKey.toString()).child("ata").setValue(ata == null ? null : Utility.getTimestampFrom(ata));
            }
        }
    }
}
