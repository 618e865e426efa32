/*
 * Builds Route objects from route JSON for a driver id supplied by the caller rather than read
 * from the JSON. mapRouteHeadersFrom maps a list of headers through mapRouteHeaderFrom, which
 * fills the scalar fields and any failed-shipment numbers. mapRouteDetailsFrom reuses that header
 * mapping, then adds stops and shipments through StopMapper and ShipmentMapper, passing the
 * route's PKey so each child is linked to it.
 */
package com.belritra.mobile1.mappers;

import android.text.TextUtils;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.FailedShipmentRouteMap;
import com.belritra.mobile1.model.data.Route;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteMapper {

    public RouteMapper() {

    }

    /**
     * routes must be non-null. A route that throws is logged and left out, so the result keeps the
     * order of the routes that mapped.
     */
    public ArrayList<Route> mapRouteHeadersFrom(String driverId, JSONArray routes) {
        ArrayList<Route> mappedRoutes = new ArrayList<>();
        for (int i = 0; i < routes.length(); i++) {
            try {
                mappedRoutes.add(
                        mapRouteHeaderFrom(driverId, routes.getJSONObject(i))
                );
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_RouteMapper", e.toString());
            }
        }

        return mappedRoutes;
    }

    /**
     * Id, PKey, Start, End and Miles are required and throw when absent. Every mapped route is
     * marked as not needing a refresh, and its lastSync is set to the current time, so it records
     * when the JSON was mapped.
     */
    public Route mapRouteHeaderFrom(String driverId, JSONObject jsonRoute) throws JSONException {
        Route route = new Route();

        route.driverId = driverId;
        route.routeId = jsonRoute.getString("Id");
        route.pKey = jsonRoute.getLong("PKey");
        route.start = Utility.parseDateString(jsonRoute.getString("Start"));
        route.end = Utility.parseDateString(jsonRoute.getString("End"));
        route.miles = jsonRoute.getDouble("Miles");
        route.isRefreshRequired = false;

        // isNull is true both for an absent key and for an explicit JSON null, so in either case
        // setFailedShipmentNumbers is not called and the route keeps its own default.
        if (!jsonRoute.isNull("FailedShipments")) {
            route.setFailedShipmentNumbers(mapFailedShipmentNumbersFrom(route.routeId,
                    jsonRoute.getJSONArray("FailedShipments")));
        }
        route.lastSync = new Date();

        return route;
    }

    /**
     * Each element is read as a shipment number string, and a bad element is skipped. routeId is
     * used only in the info log, which joins the entries' toString values with commas and is
     * written only when at least one entry mapped.
     */
    private List<FailedShipmentRouteMap> mapFailedShipmentNumbersFrom(String routeId,
                                                                      JSONArray jsonFailedShipmentNumbers) {
        List<FailedShipmentRouteMap> failedShipmentMaps = new ArrayList<>();
        for (int i = 0; i < jsonFailedShipmentNumbers.length(); i++) {
            try {
                failedShipmentMaps.add(new FailedShipmentRouteMap(
                        jsonFailedShipmentNumbers.getString(i)
                ));
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_RouteMapper", e.toString());
            }
        }
        if (failedShipmentMaps.size() > 0) {
            Utility.logInfo("ETrack_Route", String.format(
                "Route '%s' has failed shipments: %s",
                routeId,
                TextUtils.join(",", failedShipmentMaps))
            );
        }

        return failedShipmentMaps;
    }

    /**
     * Stops and Shipments must be arrays. A JSONException is caught here, and the method returns
     * whatever was built so far: null if the header failed, otherwise a route whose shipments, and
     * possibly stops, were not assigned, since stops are set before Shipments is read.
     */
    public Route mapRouteDetailsFrom(String driverId, JSONObject jsonRoute)  {
        Route route = null;
        try {
            route = mapRouteHeaderFrom(driverId, jsonRoute);
            route.stops = new StopMapper().mapFrom(jsonRoute.getJSONArray("Stops"), route.pKey);
            route.shipments = new ShipmentMapper().mapFrom(jsonRoute.getJSONArray("Shipments"), route.pKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return route;
    }
}
