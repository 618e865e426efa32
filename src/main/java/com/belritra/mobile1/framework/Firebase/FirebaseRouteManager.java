/*
 * Keeps the driver's route chat rooms in step with the current route list. The eagerly created
 * singleton takes the database root from FirebaseConnectionManager at class load. updateRoutes
 * diffs the tracked room ids against fresh route ids: missing rooms are dropped and left, new ones
 * get rooms/<id>/user set to the driver id and are entered through the chat provider. It runs on
 * start when lookup data is saved, after a route refresh while authenticated, and on
 * "firebase-auth-complete" when Settings asks for a chatroom update.
 */
package com.belritra.mobile1.framework.Firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.chat.ChatProcessor;
import com.belritra.mobile1.model.data.Route;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseRouteManager {

    private static FirebaseRouteManager instance = new FirebaseRouteManager();

    private static final Object synclock = new Object();

    private DatabaseReference databaseRef;
    /**
     * Room ids currently joined, mapped to their rooms/<id> references; the keys are the baseline
     * updateRoutes diffs against.
     */
    private Map<String, DatabaseReference> roomIdToRoomRef;
    private String userId;

    private FirebaseRouteManager() {
        roomIdToRoomRef = new HashMap<>();
        userId = Settings.getInstance().getDriverId();
        // Null when FirebaseConnectionManager's constructor hit a DatabaseException; addRoute
        // dereferences it.
        databaseRef = FirebaseConnectionManager.getInstance().databaseRef();
    }


    public void onRouteRefreshComplete() {
        if (FirebaseConnectionManager.getInstance().isfirebaseAuthenticated()) {
            updateRoutes(Route.allRouteIdsForCurrentDriver());
        }
    }

    /**
     * The "success" extra is not read, so this runs after either outcome whenever
     * shouldUpdateChatrooms is true.
     */
    private void onFirebaseAuthenticationComplete() {
        if (Settings.getInstance().shouldUpdateChatrooms()) {
            updateRoutes(Route.allRouteIdsForCurrentDriver());
        }
    }

    public static FirebaseRouteManager getInstance() {
        synchronized (synclock) {
            return instance;
        }
    }

    public void start() {
        if (Settings.getInstance().isLookupDataSaved()) {
            updateRoutes(Route.allRouteIdsForCurrentDriver());
        }

        subscribeEvents();
    }

    private void subscribeEvents() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("firebase-auth-complete");
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unSubscribeEvents() {
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).unregisterReceiver(broadcastReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("firebase-auth-complete")) {
                onFirebaseAuthenticationComplete();
            }
        }
    };

    /**
     * Synchronized so the several trigger paths cannot interleave map changes. Example: tracked
     * {A,B}, updated [B,C]: A is dropped and left, B is removed from the list, then C is added and
     * entered. The passed list is changed in place.
     */
    synchronized private void updateRoutes(List<String> updatedRoutes) {

        List<String> currentRoutes = new ArrayList<>(roomIdToRoomRef.keySet());
        Utility.logInfo("ETrack_ChatComponent", String.format("No. of routes after update on Firebase: %d - %s", updatedRoutes.size(), TextUtils.join(",", updatedRoutes)));

        //Find deleted Chatrooms
        for (String currentRoute : currentRoutes) {
            if (updatedRoutes.contains(currentRoute)) {
                // Removing kept ids leaves only new routes for the second loop.
                updatedRoutes.remove(currentRoute);
            } else {
                deleteRoute(currentRoute);
                ChatProcessor.getInstance().getChatProvider().leaveChatRoom(currentRoute);
            }
        }

        //Find new Chatrooms
        for (String updatedRoute : updatedRoutes) {
            addRoute(updatedRoute);
            ChatProcessor.getInstance().getChatProvider().enterChatRoom(updatedRoute);
        }
    }

    private void addRoute(String roomId) {
        DatabaseReference roomRef = databaseRef.child("rooms").child(roomId);
        roomIdToRoomRef.put(roomId, roomRef);
        roomRef.child("user").setValue(Settings.getInstance().getDriverId());
    }

    private void deleteRoute(String routeId) {
        roomIdToRoomRef.remove(routeId);
    }

    public void dispose() {
        unSubscribeEvents();
        // After clearing, the next updateRoutes treats every route as new and enters it again.
        roomIdToRoomRef.clear();
    }
}
