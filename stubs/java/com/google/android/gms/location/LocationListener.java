// Stand-in for Play services' location LocationListener, written for this project.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
