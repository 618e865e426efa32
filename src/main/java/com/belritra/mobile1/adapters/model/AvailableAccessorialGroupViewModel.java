/*
 * Collects accessorials that could still be added across a stop's stops, as string maps for
 * display. Every call works on one static list: mapFrom clears it, mapFromStop appends a map per
 * accessorial not yet added to the shipment, and doesAccessorialExists scans the same list to skip
 * keys seen earlier. The returned list is that shared instance, so a later call empties what an
 * earlier caller holds.
 */
package com.belritra.mobile1.adapters.model;

import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.AccessorialTypes;
import com.belritra.mobile1.model.data.AvailableStopAccessorial;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopAccessorial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvailableAccessorialGroupViewModel {

    public static ArrayList<HashMap<String, String>>arrayList=new ArrayList<>();

    public static ArrayList<HashMap<String, String>> mapFrom(IStop stop) {
        arrayList.clear();

        for(Stop singleStop : stop.getStops()) {
            if(singleStop.getAvailableAccessorials().size() > 0)
                mapFromStop(singleStop);
        }
        return arrayList;
    }

    private static void mapFromStop(Stop stop) {

            List<AvailableStopAccessorial> availableStopAccessorials = AvailableStopAccessorial.getForStop(stop);
            for (AvailableStopAccessorial accessorial : availableStopAccessorials) {
                // Accessorials already recorded for this shipment number are left out, so only
                // ones that can still be added remain.
                if(!StopAccessorial.hasAccessorialAdded(stop.getShipment().number, accessorial.accessorialPKey)) {

                AccessorialTypes accessorialTypes = accessorial.getAccessorialType();
                // The key check spans all stops processed so far in this call, so an accessorial
                // available on two stops appears once, with the first stop's shipment and stop
                // keys.
                if(!doesAccessorialExists(""+accessorial.accessorialPKey)){
                    HashMap<String, String> availableAccessorialMap = new HashMap<>();
                    // Each value is made a string by concatenation with "", so a null field
                    // becomes the text "null" rather than a null entry.
                    availableAccessorialMap.put("accessorialPKey",""+accessorial.accessorialPKey);
                    availableAccessorialMap.put("accessorialName",""+accessorialTypes.accessorialName);
                    availableAccessorialMap.put("unit",""+accessorialTypes.unit);
                    availableAccessorialMap.put("maxValue",""+accessorialTypes.maxValue);
                    availableAccessorialMap.put("shipmentNumber",""+stop.getShipment().number);
                    availableAccessorialMap.put("shipmentPKey",""+stop.shipmentPKey);
                    availableAccessorialMap.put("stopPKey",""+accessorial.stopPKey);
                    availableAccessorialMap.put("canAdd",""+accessorial.canAdd);
                    availableAccessorialMap.put("canView",""+accessorial.canView);
                    availableAccessorialMap.put("canEdit",""+accessorial.canEdit);

                    arrayList.add(availableAccessorialMap);
                }
            }
        }
    }

    public static boolean doesAccessorialExists(String accPkey){
        boolean tempvalue=false;

        for(int i=0;i<arrayList.size();i++){

            // containsValue is only a quick filter, since the key text could match another field
            // such as stopPKey; the accessorialPKey entry is compared exactly below.
            if(arrayList.get(i).containsValue(accPkey)){

                HashMap<String, String> map = arrayList.get(i);
                String key=getKeyByValue(map, accPkey);
                if(accPkey.equals(map.get("accessorialPKey"))) {
                    tempvalue=true;
                    break;
                }
            }
        }
      return tempvalue;
    }

    /**
     * Returns the first key whose value equals the given one in the map's iteration order, or null
     * when none match.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
