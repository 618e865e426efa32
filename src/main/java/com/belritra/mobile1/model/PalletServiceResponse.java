/*
 * Parses a service response body for the pallet identifiers in its PalletIds array.
 */
package com.belritra.mobile1.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalletServiceResponse extends ServiceResponse {

    public final ArrayList<String> pallets = new ArrayList<>();

    public PalletServiceResponse(String response) {
        mapResponse(response);
    }

    @Override
    void mapFrom(JSONObject jsonResponse) throws JSONException {
        // Each element is converted with toString, so a numeric id such as 42 becomes "42". A
        // missing array leaves pallets empty.
        JSONArray PalletIds = jsonResponse.optJSONArray("PalletIds");
        if (PalletIds != null) {
            for (int i = 0; i < PalletIds.length(); i++) {
                pallets.add(PalletIds.get(i).toString());
            }
        }
    }
}
