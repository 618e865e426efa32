/*
 * Parses a service response body for the item keys listed in its ItemPKeys array.
 */
package com.belritra.mobile1.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemServiceResponse extends ServiceResponse {

    public final List<Long> itemPKeys = new ArrayList<>();

    /**
     * mapResponse is inherited from ServiceResponse. Field initializers run before this
     * constructor body, so itemPKeys already exists when mapFrom adds to it.
     */
    public ItemServiceResponse(String response) {
        mapResponse(response);
    }

    @Override
    void mapFrom(JSONObject jsonResponse) throws JSONException {
        // optJSONArray gives null when ItemPKeys is absent or not an array, which leaves the list
        // empty. getLong throws JSONException for an element it cannot read as a number.
        JSONArray itemPKeysArray = jsonResponse.optJSONArray("ItemPKeys");
        if (itemPKeysArray != null) {
            for (int i = 0; i < itemPKeysArray.length(); i++) {
                itemPKeys.add(itemPKeysArray.getLong(i));
            }
        }
    }
}
