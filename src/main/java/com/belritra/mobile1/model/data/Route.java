/*
 * Persists delivery routes through ActiveAndroid and answers queries about them. Routes are sorted
 * by a state worked out from stop progress and dates, then by start date. Saving and deleting
 * cascade by hand to stops, shipments and failed-shipment maps. setupStopGroups rebuilds stop
 * group ids in three passes: automatic grouping of similar adjacent stops, then stored manual
 * group transactions, then stored ungroup transactions. The in-memory stops list is shared between
 * these passes and refreshStopGroups, which saves the results and refreshes the RouteStore cache.
 */
package com.belritra.mobile1.model.data;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.AppCache;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.transactions.StopGroupTransaction;
import com.belritra.mobile1.model.data.transactions.StopUnGroupTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@Table(name = "Routes")
public class Route extends Model implements Comparable<Route> {

    /**
     * Server-side key, stored apart from ActiveAndroid's own row id; every child query here
     * matches on it.
     */
    @Column(name = "PKey")
    public Long   pKey;
    @Column(name = "RouteId")
    public String routeId;
    @Column(name = "DriverId")
    public String driverId;
    @Column(name = "Start")
    public Date   start;
    @Column(name = "End")
    public Date   end;
    @Column(name = "Miles")
    public Double miles;
    @Column(name = "LastSync")
    public Date   lastSync;
    @Column(name = "IsRefreshRequired")
    public boolean isRefreshRequired;
    @Column(name = "AttemptFailedForStop")
    public boolean attemptFailedForStop;

    /**
     * These three lists have no column mapping, so they are held only in memory until saveAll
     * writes them as separate rows.
     */
    public List<Stop> stops;
    public List<Shipment> shipments;
    public List<FailedShipmentRouteMap> failedShipmentNumbers;

    /**
     * Queries once, then keeps returning the same cached list, so in-place sorting and group edits
     * are seen by later callers; getStops always runs a fresh query instead.
     */
    public List<Stop> getAllStops() {
        if (stops == null) {
            stops = getStops();
        }

        return stops;
    }

    public List<Stop> getStops() {
        return new Select().from(Stop.class).where("RoutePKey=?", pKey).execute();
    }

    public static List<Route> getFor(String driverId) {
        return new Select().from(Route.class).where("DriverId=?", driverId).execute();
    }

    public static List<Route> getSortedByStartDate(String driverId) {
        return new Select().from(Route.class).where("DriverId=?", driverId).orderBy("Start DESC").execute();
    }

    public static List<Route> all() {
        return new Select().from(Route.class).execute();
    }

    public static Route getByPKey(Long pKey) {
        return new Select().from(Route.class).where("PKey=?", pKey).executeSingle();
    }

    public static Route getById(String routeId) {
        return new Select().from(Route.class).where("RouteId=?", routeId).executeSingle();
    }

    /**
     * The route row is saved before its children, and the failed-shipment maps point back at it by
     * reference. stops must already be set, since that loop has no null check, while shipments and
     * failedShipmentNumbers may be null.
     */
    public void saveAll() {
        super.save();
        if (shipments != null) {
            for (Shipment shipment : shipments) {
                shipment.saveAll();
            }
        }
        for (Stop stop : stops) {
            stop.saveAll();
        }

        if (failedShipmentNumbers != null) {
            for (FailedShipmentRouteMap failedShipmentNumber : failedShipmentNumbers) {
                // Sets the Route column that getFailedShipmentNumbers reads back through getMany.
                failedShipmentNumber.route = this;
                failedShipmentNumber.save();
            }
        }
    }

    /**
     * Orders by RouteOrderState first (Incomplete, Today, Complete, Future, Unknown), then by
     * start date within the same state. If the states match, a route with a null start sorts ahead
     * of one with a start date, and two null starts compare as equal.
     */
    @Override
    public int compareTo(@NonNull Route route) {
        // A negative result puts this route first; the default covers a lower state order, or this
        // route alone lacking a start date.
        final int firstRouteIsBigger = -1;
        final int secondRouteIsBigger = 1;
        int result = firstRouteIsBigger;
        RouteOrderState routeOrder = getRouteOrderState();
        RouteOrderState routeToCompareOrder = route.getRouteOrderState();

        // With equal states, a route with a start date against one without returns 1, so the
        // undated route sorts first.
        if (routeOrder.getOrder() == routeToCompareOrder.getOrder()) {
            if ((start != null) && (route.start != null)) {
                result = start.compareTo(route.start);
            } else if ((start == null) && (route.start == null)) {
                result = 0;
            } else if (start != null) {
                result = secondRouteIsBigger;
            }
        } else if (routeOrder.getOrder() >= routeToCompareOrder.getOrder()) {
            result = secondRouteIsBigger;
        }

        return result;
    }

    /**
     * Counts stops that are pending or arrived as incomplete. If the comparison of today against
     * end is positive and any such stop exists, the result is Incomplete. With no such stop it is
     * Complete, whatever the dates. Otherwise it is Today when start compared to today is at most
     * zero and today compared to end is at most zero. It is Future when start compared to today is
     * positive, and Unknown when dates are missing or match neither test.
     */
    public RouteOrderState getRouteOrderState() {
        final int datesAreSame = 0;

        if (end != null) {
            int routeStartAndEnd = Utility.CompareDatesWithoutTime(new Date(), end);
            if (routeStartAndEnd > datesAreSame) {
                final long incompleteStopsCount = Stream.of(getStops())
                                                        .filter(s -> (s.isPending() || s.hasArrived()))
                                                        .count();

                if (datesAreSame < incompleteStopsCount) {
                    return RouteOrderState.Incomplete;
                }
            }
        }

        // Runs the stop query again even when the end-date branch already counted. Reaching here
        // with a count of zero always gives Complete.
        final long incompleteStopsCount = Stream.of(getStops())
                                                .filter(s -> (s.isPending() || s.hasArrived()))
                                                .count();

        if (datesAreSame == incompleteStopsCount) {
            return RouteOrderState.Complete;
        } else {
            if ((start != null) && (end != null)) {
                int routeStartAndToday = Utility.CompareDatesWithoutTime(start, new Date());
                int routeTodayAndEnd = Utility.CompareDatesWithoutTime(new Date(), end);
                if ((routeStartAndToday <= datesAreSame) && (routeTodayAndEnd <= datesAreSame)) {
                    return RouteOrderState.Today;
                }
            }

            if (start != null) {
                int todayAndRouteStart = Utility.CompareDatesWithoutTime(start, new Date());
                if (todayAndRouteStart > datesAreSame) {
                    return RouteOrderState.Future;
                }
            }

            return RouteOrderState.Unknown;
        }
    }

    /**
     * Stops and shipments are cleared before the route rows.
     */
    public static void deleteAll() {
        Stop.deleteAll();
        Shipment.deleteAll();
        new Delete().from(Route.class).execute();
    }

    public static void deleteAllEntitiesFor(Long routePKey) {
        //---- Cheap Cascade
        Stop.deleteEntitiesFor(routePKey);
        Shipment.deleteEntitiesFor(routePKey);
        new Delete().from(Route.class).where("PKey=?", routePKey).execute();
    }

    /**
     * Keys are joined with commas into a literal IN list, so [4,9] becomes "PKey NOT IN (4,9)".
     * Each route found has its stops removed through deleteForOrphanRoute before the route row
     * itself is deleted.
     */
    public static void deleteOrphanedRoutes(List<Long> newRoutePKeys) {
        //---- Get all routes for the existing token that aren't in this list
        List<Route> orphanedRoutes =
            new Select().from(Route.class).where(String.format("PKey NOT IN (%s)", TextUtils.join(",", newRoutePKeys)))
                        .execute();

        //---- Delete orphaned routes
        for (Route route : orphanedRoutes) {
            Stop.deleteForOrphanRoute(route.pKey);
            route.deleteMe();
        }
    }

    /**
     * Refreshes the cache first, then reads the stop keys now saved for the route. The caller's
     * oldStopPKeys list is changed in place to hold only keys that vanished: old [1,2,3] against
     * new [2,3,4] leaves [1]. Orphan transactions go for those keys, and stop transactions for
     * every current key.
     */
    public static void processAfterRouteRefresh(Long routePKey, List<Long> oldStopPKeys) {

        Utility.logInfo("ETrack_DownloadManager", String.format("Saved Route Detail: %d", routePKey));

        AppCache.getInstance().refreshCacheForRoute(routePKey);

        final List<Long> newStopPKeys = Stop.getStopPKeys(routePKey);

        //---- Delete the orphan stops
        oldStopPKeys.removeAll(newStopPKeys);
        Stop.deleteOrphanStopTransactionsFor(oldStopPKeys);

        Stop.deleteStopTransactionsFor(newStopPKeys);

        Utility.logInfo("ETrack_DownloadManager",
                        String.format("Saved stops: %s for route Route: %d", TextUtils.join(",", newStopPKeys),
                                      routePKey));
    }

    /**
     * Deletes only the Route rows whose PKey appears in newRoutes; their stops and shipments are
     * left in place.
     */
    public static void deleteExistingRouteObjectsOnly(List<Route> newRoutes) {

        final List<Long> routePKeys = Stream.of(newRoutes).map(x -> x.pKey).collect(Collectors.toList());

        //---- Get all existing routes for the input list
        List<Route> routes =
            new Select().from(Route.class).where(String.format("PKey IN (%s)", TextUtils.join(",", routePKeys)))
                        .execute();

        //---- Delete the existing routes
        for (Route route : routes) {
            route.deleteMe();
        }
    }

    private void deleteMe() {
        delete();
    }

    /**
     * Sorts by groupId, then status, and walks neighbouring pairs. A stop that can join the one
     * before takes that stop's id; any other stop takes the next id up, counting from the first
     * stop's id. Sorted ids [3,3,7], with the second joinable and the third not, become [3,3,4].
     * Manual groups and ungroups are applied afterwards, so they override this automatic result.
     */
    public void setupStopGroups() {
        List<Stop> stopList = getAllStops();

        if (stopList.size() == 0) {
            return;
        }

        Collections.sort(stopList, new Comparator<Stop>() {
            @Override
            public int compare(Stop first, Stop second) {
                int sortCompare = first.groupId.compareTo(second.groupId);

                if (sortCompare == 0) {
                    sortCompare = first.getStatus().compareTo(second.getStatus());
                }
                return sortCompare;
            }
        });

        // The first stop keeps its id and starts out ungrouped; it becomes grouped only if the
        // second stop joins it.
        Stop previous = stopList.get(0);
        final int listSize = stopList.size();
        int previousGroupId = previous.groupId;
        previous.isGrouped = false;

        //---- Group stops that kind of look the same.
        for (int i = 1; i < listSize; i++) {
            Stop current = stopList.get(i);
            if (current.canBeGroupedWith(previous)) {
                current.isGrouped = true;
                previous.isGrouped = true;
                current.groupId = previousGroupId;
            } else {
                current.groupId = ++previousGroupId;
                current.isGrouped = false;
            }

            previous = current;
        }

        // Keys for stops that no longer exist are pruned first, so the manual passes never act on
        // missing stops.
        removeOrphanStops(stopList);
        setManuallyGroupedStops(stopList);
        setManuallyUnGroupedStops(stopList);
    }

    private void removeOrphanStops(List<Stop> stopList) {

        //---- Update StopGroupTransaction with new stops : It is Possible that we might have created new Stop objects.
        List<StopGroupTransaction> stopGroupTransactions = StopGroupTransaction.getAllGroups(pKey);
        for (StopGroupTransaction stopGroupTransaction : stopGroupTransactions) {
            final List<Long> stopPKeys = Utility.getValues(stopGroupTransaction.combinedStops);
            for (Long stopPKey : stopPKeys) {
                //---- Find if stop exists in stopList
                final Stop stop = getStopForPKey(stopList, stopPKey);
                if (stop == null) {
                    // This stop is no longer in the list.
                    stopGroupTransaction.deleteStopPKey(stopPKey);
                }
            }
        }

        final StopUnGroupTransaction stopUnGroupTransaction = StopUnGroupTransaction.getUnGroupTransaction();
        if (stopUnGroupTransaction != null) {
            final List<Long> oldStopPKeys = Utility.getValues(stopUnGroupTransaction.combinedStops);
            // Builds a space-padded key string such as " 5 12 " so that a lookup for " 1 " fails
            // and one for " 12 " matches only the whole key.
            String activeStopList = "";
            for (Stop theStop : stopList) {
                activeStopList += " " + theStop.pKey.toString();
            }
            activeStopList += " ";

            List<Long> orphanStopPKeys = new ArrayList<>();
            for (Long oldStopPkey : oldStopPKeys) {
                if (!activeStopList.contains(" " + oldStopPkey.toString() + " ")) {
                    //---- Delete this key
                    orphanStopPKeys.add(oldStopPkey);
                }
            }

            //---- Now, remove these keys.
            StopUnGroupTransaction.deleteStopPKeys(orphanStopPKeys);
        }

    }

    /**
     * Renumbers groups densely from 1 in groupId order. A stop in the ungroup list, or one not
     * grouped, gets its own id. Consecutive grouped stops that share an old id share a new one.
     * Trace: A ungrouped, B and C grouped with id 2, D listed gives 1, 2, 2, 3.
     */
    private void setManuallyUnGroupedStops(List<Stop> stops) {
        final List<Stop> list = sort(stops);

        final StopUnGroupTransaction stopUnGroupTransaction = StopUnGroupTransaction.getUnGroupTransaction();
        if (stopUnGroupTransaction != null) {
            //----- handle the global unchecked list
            Integer previousGroupId = -1;
            Integer maxGroupId = 1;
            Integer previousGroupedStopGroupId = -1;
            // Each stop is saved inside the loop because the second loop counts group members with
            // a database query.
            for (Stop stop : list) {
                if (isUnGrouped(stop, stopUnGroupTransaction.combinedStops)) {
                    stop.groupId = maxGroupId++;
                    stop.isGrouped = false;
                } else if (previousGroupedStopGroupId.equals(stop.getGroupId())) {
                    stop.groupId = previousGroupId;
                } else {
                    previousGroupedStopGroupId = stop.groupId;
                    previousGroupId = stop.groupId = maxGroupId++;
                }
                stop.save();
            }

            // A grouped stop left alone in its group is marked ungrouped.
            for (Stop stop : list) {
                if (stop.isGrouped) {
                    if (1 == getStopsForGroup(stop.routePKey, stop.groupId).size()) {
                        stop.isGrouped = false;
                        stop.save();
                    }
                }
            }
        }
    }

    private static List<Stop> getStopsForGroup(Long routePKey, Integer groupId) {
        return new Select().from(Stop.class).where("RoutePKey=? AND GroupId=?", routePKey, groupId).execute();
    }

    private boolean isUnGrouped(Stop stop, String unCombinedStops) {
        // Keys are matched whole against the parsed key list, so key 12 does not match 112.
        return Utility.getValues(unCombinedStops).contains(stop.pKey) || stop.isGrouped() == false;
    }

    /**
     * Sorts the given list in place by groupId and returns that same list.
     */
    private List<Stop> sort(List<Stop> stop) {
        Collections.sort(stop, new Comparator<IStop>() {
            @Override
            public int compare(IStop stop1, IStop stop2) {
                return (stop1.getGroupId().compareTo(stop2.getGroupId()));
            }
        });

        return stop;
    }

    private Stop getStopForPKey(List<Stop> stopList, Long stopPKey) {
        for (Stop stop : stopList) {
            if (stop.pKey.compareTo(stopPKey) == 0) {
                return stop;
            }
        }

        return null;
    }

    /**
     * The first key of each transaction is its base stop, and it is skipped when that stop is
     * absent. A transaction holding a single key is deleted. Otherwise listed stops take the base
     * group id. Every other stop with an id at or above the base id moves up one: base 4, an
     * unlisted stop at 4 becomes 5, and one at 6 becomes 7.
     */
    private void setManuallyGroupedStops(List<Stop> stopList) {
        List<StopGroupTransaction> stopGroupTransactions = StopGroupTransaction.getAllGroups(pKey);
        for (StopGroupTransaction stopGroupTransaction : stopGroupTransactions) {
            final List<Long> stopPKeys = Utility.getValues(stopGroupTransaction.combinedStops);
            final Stop baseStop = getStopForPKey(stopList, stopPKeys.get(0));

            if (baseStop != null) {
                //--- Delete a transaction if one stop in it
                if (stopPKeys.size() == 1) {
                    stopGroupTransaction.delete();
                    continue;
                }

                //----- Now group Stops that are manually grouped.
                for (Stop aStop : stopList) {
                    // Keys are matched whole: key 5 does not match 15 in the list.
                    if (stopPKeys.contains(aStop.pKey)) {
                        // The base stop is in its own key list, so its id stays as it was and
                        // later comparisons still use the original value.
                        aStop.groupId = baseStop.groupId;
                        aStop.isGrouped = true;
                    } else if (aStop.getGroupId() >= baseStop.getGroupId()) {
                        aStop.groupId++;
                    }

                    aStop.save();
                }
            }
        }
    }

    /**
     * Reads from the RouteStore cache, not the database; a missing entry yields an empty list.
     */
    public List<IStop> getBaseStops() {
        final List<IStop> stops = RouteStore.getInstance().getStops(pKey);
        return (stops == null) ? new ArrayList<IStop>() : stops;
    }

    /**
     * Returns cached stops on the same route that can combine and can be combined with the given
     * stop, or an empty list when the route is not cached.
     */
    public static List<IStop> getStopsMatching(IStop stop) {
        final List<IStop> stops = RouteStore.getInstance().getStops(stop.getRoutePKey());

        final List<IStop> matchingStops = new ArrayList<>();

        if (stops == null) {
            return matchingStops;
        }

        for (IStop aStop : stops) {
            if (aStop.canCombine() && aStop.canBeCombinedWith(stop)) {
                matchingStops.add(aStop);
            }
        }

        return matchingStops;
    }

    public static boolean isArrivedOnAnyStopOfRoute(Long routePKey) {
        List<Stop> stops = Stop.getFor(routePKey);

        for (Stop stop : stops) {
            if (stop.hasArrived()) return true;
        }
        return false;
    }

    /**
     * Saves the flag before broadcasting, so a receiver that loads the route sees
     * isRefreshRequired set.
     */
    public static void setRefreshRequired(long routePKey, int messageId) {

        final Route route = Route.getByPKey(routePKey);
        route.isRefreshRequired = true;
        route.save();

        LocalBroadcastManager.getInstance(ETrackApp.getApp())
                             .sendBroadcast(new Intent("RefreshRequired").putExtra("MessageId",
                                                                                   messageId));
    }

    /**
     * setupStopGroups fills the stops field through getAllStops, so the loop saves the renumbered
     * stops, after which the in-memory store is reloaded for this route.
     */
    public void refreshStopGroups() {
        setupStopGroups();
        for (Stop stop : stops) {
            stop.save();
        }

        //---- Update the Stop Groups in memory.
        RouteStore.getInstance().updateStopsForRoute(pKey);
    }

    public void updateNotifications() {
        PushNotification.markSyncForRoute(pKey);
    }

    public void setFailedShipmentNumbers(List<FailedShipmentRouteMap> failedShipmentNumbers) {
        this.failedShipmentNumbers = failedShipmentNumbers;
    }

    /**
     * Queries the database instead of returning the field set by the setter above.
     */
    public List<FailedShipmentRouteMap> getFailedShipmentNumbers() {
        return getMany(FailedShipmentRouteMap.class, "Route");
    }

    /**
     * Uses the driver id from Settings.
     */
    public static List<String> allRouteIdsForCurrentDriver() {
        final List<Route> routes = getFor(Settings.getInstance().getDriverId());
        List<String> routeIds = new ArrayList<>();

        for (Route route : routes) {
            routeIds.add(route.routeId);
        }

        return routeIds;
    }

    /**
     * Runs the same query as getById.
     */
    public static Route getByRouteId(String routeId) {
        return new Select().from(Route.class).where("RouteId=?", routeId).executeSingle();
    }
}
