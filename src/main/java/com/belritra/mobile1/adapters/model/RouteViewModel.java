/*
 * Turns Route records into rows for a route list; the list overload sorts the routes by their
 * natural order before mapping them. Each row holds formatted start/end text and a combined date
 * line. It also holds a status badge resource and a localized label chosen from the route order
 * state, mileage floored at zero, and pickup and delivery totals with completed counts tallied
 * over the route's base stops.
 */
package com.belritra.mobile1.adapters.model;

import android.text.Html;
import android.text.Spanned;
import android.util.Pair;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.RouteOrderState;
import com.belritra.mobile1.model.data.Stop;

import java.util.Date;
import java.util.List;

public class RouteViewModel {
    public long routePKey;
    public String routeId;
    public Spanned date;
    public String startDate;
    public String endDate;
    public int completedStops;
    public int statusIndicatorColor;
    public String statusIndicatorText;
    public double totalMiles;
    public int totalStops;
    public int numberOfPickupStops;
    public int numberOfDeliveryStops;
    public int numberOfCompletedPickupStops;
    public int numberOfCompletedDeliveryStops;

    public static List<RouteViewModel> mapFrom(List<Route> routes) {
        // Sorting happens on the Route objects, before mapping, so Route's own ordering decides
        // the row order.
        return Stream.of(routes)
                .sorted().map(RouteViewModel::mapFrom).collect(Collectors.toList());
    }

    public static RouteViewModel mapFrom(Route route) {
        RouteViewModel viewModel = new RouteViewModel();
        viewModel.routePKey = route.pKey;
        viewModel.routeId = route.routeId;
        viewModel.date = getRouteDate(route.start, route.end);
        // Shows "N/A" when there is no start; otherwise the date and time are joined with a single
        // space.
        viewModel.startDate = route.start == null ? "N/A" : Utility.displayDateFormat(route.start) + " " + Utility.displayTimeFormat(route.start);
        viewModel.endDate = route.end == null ? "N/A" : Utility.displayDateFormat(route.end) + " " + Utility.displayTimeFormat(route.end);
        // first is a drawable or color resource id for the badge background, second is the display
        // text.
        Pair<Integer, String> statusIndicatorColorAndText = getRouteIndicatorColorAndText(route.getRouteOrderState());
        viewModel.statusIndicatorColor = statusIndicatorColorAndText.first;
        viewModel.statusIndicatorText = statusIndicatorColorAndText.second;
        // Zero or negative mileage is shown as 0; route.miles must be non-null.
        viewModel.totalMiles = route.miles.doubleValue() > 0 ? route.miles.doubleValue() : 0;
        List<IStop> baseStops = route.getBaseStops();
        for (IStop stop : baseStops) {
            // "P" marks a pickup stop; everything else counts as a delivery
            if (stop.getStopType().equals("P")) {
                viewModel.numberOfPickupStops++;
                if (stop.getStatus() == StopStatus.Completed) {
                    viewModel.numberOfCompletedPickupStops++;
                }
            } else {
                viewModel.numberOfDeliveryStops++;
                if (stop.getStatus() == StopStatus.Completed) {
                    viewModel.numberOfCompletedDeliveryStops++;
                }
            }
        }
        // These totals cover all base stops, and completedStops comes from
        // Stop.getCompletedStopCount, separately from the per-type tallies above.
        viewModel.totalStops = baseStops.size();
        viewModel.completedStops = Stop.getCompletedStopCount(baseStops);
        return viewModel;
    }

    private static Pair<Integer, String> getRouteIndicatorColorAndText(RouteOrderState routeState) {
        // States are matched by their getOrder value, not by identity. Labels come from the
        // current activity, so one must be available when mapping.
        if (routeState.getOrder() == RouteOrderState.Incomplete.getOrder()) {
            return new Pair<>(R.drawable.salmon_status_background, ETrackApp.getCurrentActivity().getString(R.string.route_status_incomplete));
        } else if (routeState.getOrder() == RouteOrderState.Today.getOrder()) {
            return new Pair<>(R.drawable.orange_status_background, ETrackApp.getCurrentActivity().getString(R.string.route_status_today));
        } else if (routeState.getOrder() == RouteOrderState.Complete.getOrder()) {
            return new Pair<>(R.drawable.green_status_background, ETrackApp.getCurrentActivity().getString(R.string.route_status_complete));
        } else if (routeState.getOrder() == RouteOrderState.Future.getOrder()) {
            return new Pair<>(R.drawable.blue_status_background, ETrackApp.getCurrentActivity().getString(R.string.route_status_future));
        } else {
            // The fallback uses a color resource rather than a drawable background.
            return new Pair<>(R.color.xpo_dark_gray, ETrackApp.getCurrentActivity().getString(R.string.route_status_unknown));
        }
    }

    private static Spanned getRouteDate(Date start, Date end) {
        Spanned date;
        // If either bound is missing, the date line is an empty Spanned.
        if (start == null || end == null) {
            date = Html.fromHtml("");
        } else if (Utility.CompareDatesWithoutTime(start, end) == 0) {
            date = Html.fromHtml(String.format(Utility.getResourceString(R.string.route_date),
                    Utility.displayDateFormat(start), Utility.displayTimeFormat(start), Utility.displayTimeFormat(end)));
        } else {
            date = Html.fromHtml(String.format(Utility.getResourceString(R.string.route_date_long),
                    Utility.displayDateFormat(start), Utility.displayTimeFormat(start), Utility.displayDateFormat(end), Utility.displayTimeFormat(end)));
        }
        return date;
    }
}
