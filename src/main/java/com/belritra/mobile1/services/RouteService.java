/*
 * Loads route headers and route details for a driver through REST GET calls. Both methods handle
 * errors the same way. An unauthorized response marks the session expired in Settings and throws
 * UnauthorizedException. Any other error throws an Exception carrying the response text.
 * RouteMapper maps header responses from a JSON array and detail responses from a JSON object.
 */
package com.belritra.mobile1.services;

import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.UnauthorizedException;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.mappers.RouteMapper;
import com.belritra.mobile1.model.data.Route;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteService
{
    public ArrayList<Route> getRouteHeadersFor(String driverId) throws Exception
    {
        // For driver "D1" the path is "contractor/D1/routesHeader".
        WebResponse response = new RestHelper().Get(String.format("contractor/%s/routesHeader", driverId));
        if (!response.hasError)
        {
            return new RouteMapper().mapRouteHeadersFrom(driverId, new JSONArray(response.responseText));
        }
        else if (response.isUnauthorized())
        {
            Settings.getInstance().setSessionAsExpired();
            throw new UnauthorizedException();
        }
        else
        {
            throw new Exception(response.responseText);
        }
    }

    public Route getRouteDetailsFor(String driverId, Long routePKey) throws Exception
    {
        // For driver "D1" and route 42 the path is "contractor/D1/routesDetails/42".
        WebResponse response = new RestHelper().Get(String.format("contractor/%s/routesDetails/%s", driverId, routePKey));
        final Route result;
        // A successful but empty body is checked first; in that case the route stored locally
        // under routePKey is returned instead of mapping a response.
        if (!response.hasError && Utility.isNullOrEmpty(response.responseText))
        {
            result = Route.getByPKey(routePKey);
        }
        else if (response.hasError)
        {
            if (response.isUnauthorized())
            {
                Settings.getInstance().setSessionAsExpired();
                throw new UnauthorizedException();
            }
            else
            {
                throw new Exception(response.responseText);
            }
        }
        else
        {
            // Reached only for a successful, non-empty body, which is parsed as a JSON object.
            result = new RouteMapper().mapRouteDetailsFrom(driverId, new JSONObject(response.responseText));
        }

        return result;
    }
}
