/*
 * Launches other apps from an address or phone number: showOnMap opens a map search URL, callPhone
 * places a call, and showDirectionsTo opens a map URL built from a string resource. Each method
 * builds a URI, wraps it in an implicit Intent and starts it from the given Context.
 */
package com.belritra.mobile1.framework;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.model.data.Address;

public class AndroidUtils {
    private static final String MAP_LATLONG_SEPARATOR = ",";

    /**
     * A null address does not open the map; it records a failed-map analytics event and shows a
     * short toast instead.
     */
    public static void showOnMap(Context context, Address address) {
        if (address == null) {
            Analytic.setData("Activity", "FailedToShowMap", "StopDetailsActivity", null);
            Toast.makeText(context, "Address is invalid.", Toast.LENGTH_SHORT).show();
        } else {
            String sourceAddress = address.getFullAddress();
            // The full address is encoded before it goes into the query, so characters such as
            // spaces or ampersands stay part of the address.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://maps.google.com/maps?q=%s", Uri.encode(sourceAddress)))));
        }
    }

    public static void callPhone(Context context, String phoneNumber) {
        // ACTION_CALL starts the call at once rather than opening the dialer, and the number goes
        // into the tel: URI without encoding.
        context.startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse(String.format("tel:%s", phoneNumber))));
    }

    public static void showDirectionsTo(Context context, Address address) {

        StringBuilder urlBuilder = new StringBuilder(context.getString(R.string.google_map_base_address));

        // Both coordinates at zero count as "no coordinates", so the encoded full address is used;
        // latitude 12.5 with longitude 0 still takes the coordinate branch and appends "12.5,0.0".
        // Unlike showOnMap, this reads the address fields directly, so callers pass a non-null
        // address.
        if (address.latitude == 0 && address.longitude == 0)
            urlBuilder.append(Uri.encode(address.getFullAddress()));
        else
            urlBuilder.append(address.latitude).append(MAP_LATLONG_SEPARATOR).append(address.longitude);

        Uri gmmIntentUri = Uri.parse(urlBuilder.toString());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        context.startActivity(mapIntent);
    }
}
