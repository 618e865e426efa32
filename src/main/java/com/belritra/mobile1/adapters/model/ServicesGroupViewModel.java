/*
 * Groups a stop's services by child stop for display. mapFrom walks the stops of an IStop, skips
 * stops without services, and wraps each remaining stop's service list with its key and shipment
 * number. The constructor sorts the list it is given in place by description, ignoring case.
 */
package com.belritra.mobile1.adapters.model;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.Service;
import com.belritra.mobile1.model.data.Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServicesGroupViewModel {
    public final long stopPKey;
    public final String shipmentNumber;
    private List<Service> services = new ArrayList<>();

    public ServicesGroupViewModel(Stop stop, List<Service> services) {
        this.stopPKey = stop.pKey;
        this.shipmentNumber = stop.getShipment().number;
        // The passed list is kept as is and reordered by sortServices, so the caller's list
        // changes too; getServices returns this same list.
        this.services = services;
        sortServices();
    }

    public static List<ServicesGroupViewModel> mapFrom(IStop stop) {
        // getServices is called once for the filter and again for the constructor.
        return Stream.of(stop.getStops())
                .filter(s -> s.getServices().size() > 0)
                .map(s -> new ServicesGroupViewModel(s, s.getServices()))
                .collect(Collectors.toList());
    }

    public List<Service> getServices() {
        return services;
    }

    private void sortServices() {
        Collections.sort(services, (lhs, rhs) ->  lhs.serviceDescription.compareToIgnoreCase(rhs.serviceDescription));
    }
}
