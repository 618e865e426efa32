/*
 * Keeps one process-wide record, per route key, of whether the driver has arrived at any stop of
 * that route. The first lookup for a key queries Route and stores the answer; later lookups return
 * the stored value until one of the update methods overwrites it.
 */
package com.belritra.mobile1.framework;

import com.belritra.mobile1.model.data.Route;

import java.util.HashMap;
import java.util.Map;

/**
 * Used for caching values we don't want to look up repeatedly.
 * It is intended to be used as a Singleton.
 */
public class AppCache {
    public Boolean isRunning = false;

    /**
     * Created lazily on the first getInstance call; synchronized getInstance keeps two threads
     * from creating separate instances.
     */
    private static AppCache mInstance = null;
    private Map<Long, Boolean> arrivedRoutes = new HashMap<>();


    private AppCache() {
    }

    public static synchronized AppCache getInstance() {
        if(mInstance == null) {
            mInstance = new AppCache();
        }
        return mInstance;
    }


    /**
     * The stored Boolean is unboxed, so a key must map to a non-null value.
     */
    public boolean isDriverArrivedOnAnyStopOfTheRoute(Long routePKey) {
        boolean isArrived;
        if (arrivedRoutes.containsKey(routePKey)) {
            isArrived = arrivedRoutes.get(routePKey);
        } else {
            isArrived = Route.isArrivedOnAnyStopOfRoute(routePKey);
            arrivedRoutes.put(routePKey, isArrived);
        }
        return isArrived;
    }

    public void arriveAtRoute(Long routePKey) {
        arrivedRoutes.put(routePKey, true);
    }

    /**
     * Re-queries instead of storing false, because another stop on the same route may still be
     * marked as arrived.
     */
    public void unArriveAtRoute(Long routePKey) {
        boolean isArrivedOnSomeOtherStop = Route.isArrivedOnAnyStopOfRoute(routePKey);
        arrivedRoutes.put(routePKey, isArrivedOnSomeOtherStop);
    }

    /**
     * Use after route data changes outside the arrive/unarrive calls, so the next lookup reflects
     * the stored data.
     */
    public void refreshCacheForRoute(Long routePKey) {
        boolean isArrived = Route.isArrivedOnAnyStopOfRoute(routePKey);
        arrivedRoutes.put(routePKey, isArrived);
    }

}
