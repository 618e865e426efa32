/*
 * Map pin built from a Stop's sequence, coordinates and type label. Markers sort by stop sequence
 * and print as a "lat,lng" string.
 */
package com.belritra.mobile1.model;

import com.belritra.mobile1.model.data.Address;
import com.belritra.mobile1.model.data.Stop;

public class MapMarker implements Comparable<MapMarker>{
    public double latitude;
    public double longitude;
    public Integer sequence;
    public String label;

    public MapMarker(Stop stop) {
        mapFrom(stop);
    }

    @Override
    public int compareTo(MapMarker another) {
        // Integer.compareTo orders markers by ascending sequence. A null sequence on either side
        // throws NullPointerException.
        return sequence.compareTo(another.sequence);
    }

    @Override
    public String toString() {
        // For example, latitude 40.5 and longitude -73.25 print as "40.5,-73.25".
        return String.format("%s,%s", latitude, longitude);
    }

    private void mapFrom(Stop stop) {
        Address address = stop.getAddress();

        sequence = stop.sequence;
        latitude = address.latitude;
        longitude = address.longitude;
        label = stop.type.toString();
    }

    public boolean isGeoCoded(){
        // A coordinate of exactly 0 on either axis makes this false, for example (0, 12.3).
        return latitude != 0 && longitude != 0;
    }

}
