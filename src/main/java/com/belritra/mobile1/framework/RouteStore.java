/*
 * Keeps an in-memory cache from route key to that route's stops, where stops sharing a group id
 * are merged into one CombinedStop and the rest stay single. updateStopsForRoute rebuilds one
 * route's entry from stored stops, records each entry's keys in GeofenceIdStore, then asks
 * GeofenceManager to refresh that route's geofences. The lookup methods read only this cache, so
 * they see changes only after a rebuild. The single instance fills the cache for every route when
 * the class loads. It also regroups a stop's loose shipment items by unique key into StopItemGroup
 * rows.
 */
package com.belritra.mobile1.framework;

import android.content.Intent;
import android.text.TextUtils;

import com.belritra.mobile1.model.CombinedStop;
import com.belritra.mobile1.model.Geofencable;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.GeofenceIdStore;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.ShipmentItem;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.StopItemGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RouteStore {

    /**
     * Hashtable locks single calls, not a whole rebuild: updateStopsForAllRoutes clears before
     * refilling, so a reader in between can find a route missing.
     */
    private final Map<Long, List<IStop>> _routeToCombinedStopsMap;

    private RouteStore() {
        _routeToCombinedStopsMap = new Hashtable<>();
        updateStopsForAllRoutes();
    }

    /**
     * Built eagerly when the class loads, reading every route from storage.
     */
    private static final RouteStore instance = new RouteStore();

    public static RouteStore getInstance() {
        return instance;
    }

    /**
     * True once any route has an entry, even one whose list is empty because none of its stops had
     * a shipment.
     */
    public boolean isInitialized(){ return _routeToCombinedStopsMap.size() > 0; }

    public void updateStopsForAllRoutes() {
        // Clearing first drops routes that no longer exist, and updateStopsForRoute removes routes
        // left with no stops.
        clearRoutes();
        for (Route route : Route.all()) {
            updateStopsForRoute(route.pKey);
        }
    }

    public void updateStopsForRoute(long routePKey){
        Utility.logInfo("ETrack_General", String.format("Setting stop groups for route: %d", routePKey));
        List<IStop> combinedStops = new ArrayList<>();
        Map<Integer, List<Stop>> groupIdToStopsMap = new Hashtable<>();
        List<Stop> routeStops = Stop.getFor(routePKey);
        // A route with no stops loses its entry and returns before its geofence ids are touched.
        if (routeStops.size() == 0) {
            _routeToCombinedStopsMap.remove(routePKey);
            return;
        }
        // Single stops are added in route order; grouped stops are collected by group id and
        // appended after them, one CombinedStop per group, in the Hashtable's unspecified order.
        // For example A (single), B and C (group 3) give [A, CombinedStop(B, C)].
        for (Stop stop : routeStops) {
            if(stop.getShipment()!=null){  // stops without a shipment are skipped
                if (!stop.isIncludedInCombinedStop()) {
                    combinedStops.add(stop);
                } else if (groupIdToStopsMap.containsKey(stop.getGroupId())) {
                    groupIdToStopsMap.get(stop.getGroupId()).add(stop);
                } else {
                    List<Stop> stopsInGroup = new ArrayList<>();
                    stopsInGroup.add(stop);
                    groupIdToStopsMap.put(stop.getGroupId(), stopsInGroup);
                }
            }
        }
        for (List<Stop> groupedStops : groupIdToStopsMap.values()) {
            combinedStops.add(new CombinedStop(groupedStops));
        }
        _routeToCombinedStopsMap.put(routePKey, combinedStops);

        // Old ids are removed before re-adding, so stops dropped by this rebuild leave no geofence
        // ids behind.
        GeofenceIdStore.removeForRoutePKey(routePKey);
        for(IStop stop : combinedStops){
            GeofenceIdStore.addGeofenceId(routePKey, stop.getCSVPKeys());
        }

        // While the constructor is still building the cache, instance has not been assigned yet,
        // so geofences are not set for that first build.
        if (instance != null) {
            GeofenceManager.getInstance().setGeofencesForRoutePKey(routePKey);
        }
    }

    /**
     * Returns the first cached entry whose group id equals groupId, or null when the route isn't
     * cached or nothing matches; compareTo needs a non-null group id on each entry.
     */
    public IStop getStop(Integer groupId, long routePKey){
        List<IStop> stops = _routeToCombinedStopsMap.get(routePKey);
        if(stops != null){
            for(IStop stop : stops){
                if(stop.getGroupId().compareTo(groupId) == 0){
                    return stop;
                }
            }
        }
        return null;
    }

    public List<Stop> getStopsCombinedWith(IStop stop){
        // For a stop in a combined stop, its route and group must already be cached, because the
        // result of getStop is used without a null check.
        return stop.isIncludedInCombinedStop() ? getStop(stop.getGroupId(), stop.getRoutePKey()).getStops() : stop.getStops();
    }

    public List<IStop> getStops(long routePKey){
        // Returns the cached list itself, or null for an unknown route; changes made to it change
        // the cache.
        return _routeToCombinedStopsMap.get(routePKey);
    }

    public List<Geofencable> getGeofencables(long routePKey) {
        // Unlike getStops, returns a new list, empty for an unknown route.
        List<IStop> stops = _routeToCombinedStopsMap.get(routePKey);
        List<Geofencable> combinedStops = new ArrayList<>();
        if (stops != null) {
            for (IStop stop : stops) {
                combinedStops.add(stop);
            }
        }
        return combinedStops;
    }

    public void clearRoutes(){
        Utility.logInfo("ETrack_General", "Clearing stop groups");
        _routeToCombinedStopsMap.clear();
    }

    public IStop getStopBy(Intent intent)
    {
        IStop stop;
        // A stopPKey extra wins and loads one stop from storage; otherwise the GroupId and
        // routePKey extras pick a cached entry, with -1 used for a missing extra.
        if(intent.hasExtra("stopPKey"))
        {
            stop = Stop.getByPKey(intent.getLongExtra("stopPKey", -1));
        }
        else
        {
            Integer groupId =  intent.getIntExtra("GroupId", -1);
            stop = getStop(groupId, intent.getLongExtra("routePKey", -1));
        }
        return stop;
    }

    public IStop getStopByGeofenceRequestId(String requestId){
        // Scans every cached route and returns the first stop whose geofencing URI string equals
        // requestId ignoring case, or null.
        for(List<IStop> stops : _routeToCombinedStopsMap.values()){
            for(IStop stop : stops){
                if(stop.getGeofencingUri().toString().equalsIgnoreCase(requestId)){
                    return stop;
                }
            }
        }
        return null;
    }

    public void updateItemGroupsForRoute(Long routePkey) {
       // Reads stops from storage, not the cache, so stops without a shipment are regrouped too.
       List<Stop> stops = Stop.getFor(routePkey);
       updateItemGroupsForStops(stops);
    }

    public void updateItemGroupsForStop(Stop stop){
        // Stops that can't combine items keep their existing groups; otherwise the old rows are
        // deleted and rebuilt.
        if(stop.canCombineItems()){
            StopItemGroup.deleteAllForStop(stop.pKey);
            Map<String, List<String>> uniqueKeyItemPKeysMap = new HashMap<>();
            List<ShipmentItem> items = stop.getItemsNotInPallet();
            // Items sharing a unique key are bucketed in item order, so items 5 and 7 with key K
            // and item 9 with key L give rows (K, "5,7") and (L, "9").
            for(ShipmentItem item : items){
                String itemUniqueKey = item.getUniqueKeyForItem(stop);
                List<String> itemPKeys = new ArrayList<>();

                if(uniqueKeyItemPKeysMap.containsKey(itemUniqueKey)){
                    itemPKeys = uniqueKeyItemPKeysMap.get(itemUniqueKey);
                }
                itemPKeys.add(String.valueOf(item.pKey));
                uniqueKeyItemPKeysMap.put(itemUniqueKey, itemPKeys);
            }

            for(String key : uniqueKeyItemPKeysMap.keySet()){
                String itemPKeysCSV = TextUtils.join(",", uniqueKeyItemPKeysMap.get(key));
                StopItemGroup.Add(stop.pKey, key, itemPKeysCSV);
            }
        }
    }

    public void updateItemGroupsForStops(List<Stop> stops){
        for(Stop stop : stops){
            updateItemGroupsForStop(stop);
        }
    }
}
