/*
 * Reads an optional ConditionPKeys array of Key/Value pairs from a service reply into a map of
 * longs. A missing array leaves the map empty.
 */
package com.belritra.mobile1.model;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipmentItemConditionServiceResponse extends ServiceResponse {

    public final HashMap<Long, Long> conditionPKeys = new HashMap<Long, Long>();

    public ShipmentItemConditionServiceResponse(String responseString) {
        super();
        mapResponse(responseString);
    }

    @Override
    void mapFrom(JSONObject jobj) throws JSONException {
        JSONArray jarray = jobj.optJSONArray("ConditionPKeys");
        if (jarray != null) {
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject pair = jarray.getJSONObject(i);
                // Key is read as text and parsed, so {"Key":"12","Value":34} stores 12 to 34. A
                // repeated key overwrites the earlier value, and a non-numeric key fails the whole
                // response.
                conditionPKeys.put(Long.parseLong(pair.getString("Key")), pair.getLong("Value"));
            }
        }
    }

    /**
     * Returns the map's live key view, not a copy.
     */
    public Set<Long> getModelIds() {
        return conditionPKeys.keySet();
    }

}
