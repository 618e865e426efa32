package com.belritra.mobile1.adapters.model;

import com.belritra.mobile1.model.data.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps routes to key and id pairs for a chat route list, in the routes' natural order.
 */
public class ChatRouteViewModel {
    public long routePKey;
    public String routeId;

    public static List<ChatRouteViewModel> mapFrom(List<Route> routes) {
        List<ChatRouteViewModel> data = new ArrayList<>();
        // Sorts the caller's list in place, so the argument's order changes too; Route must be
        // Comparable for this to compile.
        Collections.sort(routes);
        for (Route route : routes) {
            data.add(ChatRouteViewModel.mapFrom(route));
        }
        return data;
    }

    public static ChatRouteViewModel mapFrom(Route route) {
        ChatRouteViewModel model = new ChatRouteViewModel();
        model.routePKey = route.pKey;
        model.routeId = route.routeId;
        return model;
    }
}
