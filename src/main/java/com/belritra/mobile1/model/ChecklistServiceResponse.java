/*
 * Collects the checklist item keys listed in a reply's ChecklistItemPKey array into a list of
 * longs.
 */
package com.belritra.mobile1.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistServiceResponse extends ServiceResponse {
    public ChecklistServiceResponse(String checklistResponse) {
        this.mapResponse(checklistResponse);
    }

    /**
     * Filled only by mapFrom. It stays empty when the reply has no ChecklistItemPKey array.
     */
    public final List<Long> checklistItemPKeys = new ArrayList<>();

    @Override
    void mapFrom(JSONObject response) throws JSONException {
        final JSONArray pKeys = response.optJSONArray("ChecklistItemPKey");
        if (pKeys != null) {
            for (int indx = 0; indx < pKeys.length(); indx++) {
                // getLong throws JSONException for an element that is not numeric, which stops
                // mapping after the earlier keys have already been added.
                this.checklistItemPKeys.add(pKeys.getLong(indx));
            }
        }
    }
}
