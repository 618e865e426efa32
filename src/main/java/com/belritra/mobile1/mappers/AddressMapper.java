/*
 * Builds an Address from server JSON, with contact, location and geo data nested in three
 * sub-objects. getString and getJSONObject throw when a key is missing. So ShipToId, Name, Line1,
 * City, State, Zip, Country and all three sub-objects are required, and a missing one fails the
 * whole mapping. Email, the two phones and Line2 go through Utility.getNullableString.
 */
package com.belritra.mobile1.mappers;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressMapper {
    /***
     * Map a JSON object to an Address
     */
    public Address mapFrom(JSONObject address) throws JSONException {
        Address mappedAddress = new Address();

        mappedAddress.shipToId = address.getString("ShipToId");

        JSONObject contactInfo = address.getJSONObject("ContactInfo");
        mappedAddress.name = contactInfo.getString("Name");
        mappedAddress.email = Utility.getNullableString(contactInfo, "Email");
        mappedAddress.phone = Utility.getNullableString(contactInfo, "Phone");
        mappedAddress.alternatePhone = Utility.getNullableString(contactInfo, "AlternatePhone");

        JSONObject locationInfo = address.getJSONObject("LocationInfo");
        mappedAddress.line1 = locationInfo.getString("Line1");
        mappedAddress.line2 = Utility.getNullableString(locationInfo, "Line2");
        mappedAddress.city = locationInfo.getString("City");
        mappedAddress.state = locationInfo.getString("State");
        mappedAddress.zip = locationInfo.getString("Zip");
        mappedAddress.country = locationInfo.getString("Country");

        JSONObject geoLocation = address.getJSONObject("GeoLocation");
        // optDouble gives NaN when the coordinate is missing or not numeric, instead of throwing.
        mappedAddress.latitude = geoLocation.optDouble("Latitude");
        mappedAddress.longitude = geoLocation.optDouble("Longitude");

        return mappedAddress;
    }
}
