/*
 * Turns a stop's accessorial records into display groups: one group per single stop that has any,
 * each holding one item per accessorial. mapFrom walks every stop from getStops and relies on
 * mapFromStop, which returns null when the stop's accessorial query is empty. refresh reuses the
 * same builder to refill an existing group in place.
 */
package com.belritra.mobile1.adapters.model;

import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.AccessorialTypes;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopAccessorial;

import java.util.ArrayList;
import java.util.List;

public class AccessorialGroupViewModel {

    public long stopPKey;
    public String shipmentNumber;

    /**
     * Final, so refresh clears and refills this same list rather than replacing it, and any holder
     * of a reference to it sees the update.
     */
    public final List<AccessorialItemViewModel> accessorials;

    public AccessorialGroupViewModel() {
        accessorials = new ArrayList<AccessorialItemViewModel>();
    }

    public List<AccessorialItemViewModel> getAccessorials() {
        return this.accessorials;
    }

    //region Factory Methods
    public static List<AccessorialGroupViewModel> mapFrom(IStop stop) {
        List<AccessorialGroupViewModel> models = new ArrayList<AccessorialGroupViewModel>();

        for(Stop singleStop : stop.getStops()) {
            // A stop that passes this check can still give null from mapFromStop, because that
            // method reads StopAccessorial.getForStop and not getAccessorials; the null check
            // below drops such stops.
            if(singleStop.getAccessorials().size() > 0) {
                AccessorialGroupViewModel model = mapFromStop(singleStop);
                if(model != null)
                    models.add(model);
            }
        }

        return models;
    }

    /**
     * Rebuilds this instance's shipment number and list from the stop's current accessorials.
     */
    public void refresh(Stop stop) {
        AccessorialGroupViewModel model = mapFromStop(stop);
        // When the stop has no accessorials the model is null, so the shipment number is still
        // updated and the list ends up empty.
        shipmentNumber = stop.getShipment().number;
        accessorials.clear();
        if(model != null)
            accessorials.addAll(model.accessorials);
    }

    // Returns null when the stop has no accessorials
    private static AccessorialGroupViewModel mapFromStop(Stop stop) {
       AccessorialGroupViewModel accessorialModel = new AccessorialGroupViewModel();
        accessorialModel.shipmentNumber = stop.getShipment().number;
        List<StopAccessorial> stopAccessorials = StopAccessorial.getForStop(stop);
        if(stopAccessorials.size() == 0)
            accessorialModel = null;
        else{

        for(StopAccessorial accessorial : stopAccessorials) {
            // Name, maximum value and unit come from the accessorial's type; the permission flags,
            // quantity and key come from the accessorial record; every item gets the stop's key.
            AccessorialItemViewModel itemViewModel = new AccessorialItemViewModel();
            AccessorialTypes accessorialTypes = accessorial.getAccessorialType();
            itemViewModel.stopPKey = stop.pKey;
            itemViewModel.accessorialName = accessorialTypes.accessorialName;
            itemViewModel.maxValue = accessorialTypes.maxValue;
            itemViewModel.unit = accessorialTypes.unit;
            itemViewModel.canAdd = accessorial.canAdd;
            itemViewModel.canView = accessorial.canView;
            itemViewModel.canDelete = accessorial.canDelete;
            itemViewModel.canEdit = accessorial.canEdit;
            itemViewModel.quantity = accessorial.Quantity;
            itemViewModel.accessorialPKey = accessorial.accessorialPKey;

            accessorialModel.accessorials.add(itemViewModel);
        }
        }
        return accessorialModel;
    }
    //endregion
}
