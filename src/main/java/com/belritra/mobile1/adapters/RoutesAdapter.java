/*
 * Lists route cards and keeps them current. updateData with a list replaces all routes, and
 * updateData with one RouteViewModel swaps that route in place, matched by routePKey. getView
 * fills a card with status, id, start and end dates, miles and stop counts. While DownloadManager
 * reports the route as downloading, the card shows a progress indicator in place of the map
 * control. The map layout, its button and its text are each tagged with the route key, so each
 * carries the route it belongs to.
 */
package com.belritra.mobile1.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.RouteViewModel;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.syncadapter.DownloadManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RoutesAdapter extends BaseAdapter{

    /**
     * The list reference never changes; its contents are replaced only through updateData.
     */
    private final List<RouteViewModel> routes = new ArrayList<>();

    public void updateData(List<RouteViewModel> routes){
        this.routes.clear();
        this.routes.addAll(routes);
        this.notifyDataSetChanged();
    }

    public void updateData(RouteViewModel newRoute){
        // Holds the list's lock while scanning and replacing; the list form of updateData and the
        // getters do not take it.
        synchronized (routes) {
            // Scans from the end and stops at the first match, so if two entries share a key only
            // the later one is replaced. When no key matches, the list is unchanged but still
            // redrawn.
            for(int i = this.routes.size() - 1; i >= 0; i--){
                RouteViewModel routeViewModel = this.routes.get(i);
                if(routeViewModel.routePKey == newRoute.routePKey){
                    this.routes.remove(i);
                    // Removing and then inserting at the same index keeps the route at its
                    // position.
                    this.routes.add(i, newRoute);
                    break;
                }
            }
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public RouteViewModel getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // routePKey serves as the row id.
        return getItem(position).routePKey;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cardView = convertView;

        if (cardView == null) {
            cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_route, parent, false);
        }

        RouteViewModel r = getItem(position);

        View routeStatusContainer = cardView.findViewById(R.id.route_status_container);
        // The text fields that follow use resource format strings rendered as HTML. Miles are
        // formatted with "##.##", so 3.0 shows as 3 and 3.456 as 3.46. The plural form gets
        // quantity 1 only for exactly 0 or 1 mile and quantity 2 otherwise, as for 2.5 miles.
        routeStatusContainer.setBackgroundResource(r.statusIndicatorColor);

        ((TextView)routeStatusContainer.findViewById(R.id.route_status)).setText(r.statusIndicatorText);
        ((TextView) cardView.findViewById(R.id.RouteIdTextView)).setText(r.routeId);
        ((TextView) cardView.findViewById(R.id.RouteStartDateTextView))
                .setText(Html.fromHtml(
                        String.format(
                                Utility.getResourceString(R.string.route_start_date_format), r.startDate)));
        ((TextView) cardView.findViewById(R.id.RouteEndDateTextView))
                .setText(Html.fromHtml(
                        String.format(
                                Utility.getResourceString(R.string.route_end_date_format), r.endDate)));
        ((TextView) cardView.findViewById(R.id.RouteDistanceTextView))
                .setText(Html.fromHtml(
                        String.format(Utility.getResourceString(R.string.route_miles_format),
                                new DecimalFormat("##.##").format(r.totalMiles),
                                String.format(
                                        Utility.getResourcePluralString(R.plurals.route_miles_message,
                                                r.totalMiles == 1.0 || r.totalMiles == 0.0 ? 1 : 2)))));

        setStopsCount(cardView, r);

        // Download status is read on each bind, so the card reflects a change only when getView
        // runs again, for example after notifyDataSetChanged.
        boolean isDownloadingRoute = DownloadManager.getInstance().getDownloadStatus().isDownloadingRoute(r.routePKey);

        cardView.findViewById(R.id.routeProgressIndicator).setVisibility(isDownloadingRoute ? View.VISIBLE : View.GONE);
        View mapView = cardView.findViewById(R.id.showMapLayout);
        mapView.setVisibility(isDownloadingRoute ? View.GONE : View.VISIBLE);
        mapView.setTag(r.routePKey);
        mapView.findViewById(R.id.showMapButton).setTag(r.routePKey);
        mapView.findViewById(R.id.showMapText).setTag(r.routePKey);

        return cardView;
    }

    private void setStopsCount(View cardView, RouteViewModel r) {
        // When showContractorProfile is true, separate pickup and delivery counts are shown and
        // the total is hidden; when false, only the total is shown.
        boolean notOptima = Settings.getInstance().showContractorProfile();

        TextView stops = (TextView) cardView.findViewById(R.id.RoutePickupStopCountTextView);
        TextView delStops = (TextView) cardView.findViewById(R.id.RouteDeliveryStopCountTextView);

        stops.setVisibility(notOptima ? View.VISIBLE : View.GONE);
        delStops.setVisibility(notOptima ? View.VISIBLE : View.GONE);

        stops.setText(
                Html.fromHtml(
                        String.format(
                                Utility.getResourceString(R.string.pickup_stops_completed),
                                r.numberOfCompletedPickupStops,
                                r.numberOfPickupStops)));
        delStops.setText(
                Html.fromHtml(
                        String.format(
                                Utility.getResourceString(R.string.delivery_stops_completed),
                                r.numberOfCompletedDeliveryStops,
                                r.numberOfDeliveryStops)));

        // The same variable is reused for the total-count view.
        stops = (TextView) cardView.findViewById(R.id.RouteTotalStopCountTextView);
        stops.setVisibility(notOptima ? View.GONE : View.VISIBLE);
        stops.setText(
                Html.fromHtml(
                        String.format(
                                Utility.getResourceString(R.string.stops_completed),
                                r.completedStops,
                                r.totalStops)));
    }
}
