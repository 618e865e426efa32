/*
 * Holds the single item key returned after an item is added, read from the ItemPKey field of the
 * parsed JSON reply.
 */
package com.belritra.mobile1.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AddItemServiceResponse extends ServiceResponse {

    public AddItemServiceResponse() {
        super();
    }

    public AddItemServiceResponse(String responseText) {
        super();
        this.mapResponse(responseText);
    }

    public long itemPKey;

    @Override
    void mapFrom(JSONObject response) throws JSONException {
        // optLong gives 0 when ItemPKey is absent or not numeric, so a missing key reads as 0
        // instead of throwing.
        this.itemPKey = response.optLong("ItemPKey");
    }
}
