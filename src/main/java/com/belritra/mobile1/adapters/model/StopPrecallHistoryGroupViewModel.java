/*
 * Groups precall history per child stop. mapFrom creates one group for each stop that has at least
 * one precall and fills it through mapFromStop. refresh empties the list and maps again, so an
 * existing group object can be updated in place without replacing it.
 */
package com.belritra.mobile1.adapters.model;

import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.Precall;

import java.util.ArrayList;
import java.util.List;

public class StopPrecallHistoryGroupViewModel {
    public long stopPKey;
    public String shipmentNumber;
    public Integer displaySequenceNumber;
    /**
     * Final, so the list reference held by callers through getPrecalls stays the same across
     * refresh calls.
     */
    public final List<Precall> precalls = new ArrayList<>();

    public List<Precall> getPrecalls() {
        return precalls;
    }

    public static List<StopPrecallHistoryGroupViewModel> mapFrom(IStop baseStop) {
        List<StopPrecallHistoryGroupViewModel> groupViewModels = new ArrayList<>();

        List<Stop> baseStops = baseStop.getStops();
        for (Stop stop : baseStops) {
            // getPrecalls is called here for the emptiness check and again inside mapFromStop.
            List<Precall> precalls = stop.getPrecalls();
            if (precalls.size() > 0) {
                StopPrecallHistoryGroupViewModel groupViewModel = new StopPrecallHistoryGroupViewModel();
                groupViewModel.mapFromStop(stop);
                groupViewModels.add(groupViewModel);
            }
        }

        return groupViewModels;
    }

    public void refresh(Stop stop) {
        // Clearing first matters because mapFromStop appends with addAll; without it a refresh
        // would duplicate entries.
        precalls.clear();
        mapFromStop(stop);
    }

    private void mapFromStop(Stop stop) {
        stopPKey = stop.pKey;
        shipmentNumber = stop.getShipment().number;
        displaySequenceNumber = stop.getDropOffSequence();
        precalls.addAll(stop.getPrecalls());
    }
}
