/*
 * Fetches pre-call history for a list of stop keys. It posts the keys to "stops/precallhistory"
 * and maps the response's "Precalls" array with PrecallMapper.
 */
package com.belritra.mobile1.services;

import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.mappers.PrecallMapper;
import com.belritra.mobile1.model.data.transactions.Precall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrecallHistoryService
{
    /**
     * An error response returns null instead of throwing. A body without "Precalls" passes null to
     * the mapper, and unparsable JSON throws.
     */
    public ArrayList<Precall> getPrecallHistoryFor(List<Long> stopPKeys) throws Exception
    {
        final String requestData = getPrecallHistoryRequestData(stopPKeys);
        WebResponse response = new RestHelper().Post("stops/precallhistory", requestData);
        return response.hasError
            ? null
            : new PrecallMapper().mapStopPrecallsFrom(new JSONObject(response.responseText).optJSONArray("Precalls"));
    }

    /**
     * For keys [12, 15] the body is [{"PKey":12},{"PKey":15}], and an empty list gives "[]". On
     * JSONException this returns null, which is then posted as the request data.
     */
    private String getPrecallHistoryRequestData(List<Long> stopPKeys)
    {
        JSONArray jArray = new JSONArray();
        try
        {
            for (Long stopPKey : stopPKeys)
            {
                jArray.put(new JSONObject().put("PKey", stopPKey));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
        return jArray.toString();
    }
}
