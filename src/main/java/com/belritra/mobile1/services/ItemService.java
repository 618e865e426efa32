/*
 * Sends a new item for a stop to the server and wraps the reply. addNewItem builds the request
 * body with getRequestData, posts it to "items/addItem" with a 30-second timeout, and returns
 * either a failed response carrying a localized message or a response built from the reply text.
 */
package com.belritra.mobile1.services;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.ItemDimension;
import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.model.AddItemServiceResponse;
import com.belritra.mobile1.model.data.Stop;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemService {

    public AddItemServiceResponse addNewItem(Stop stop,
                                             String trackingNumber,
                                             String description,
                                             ItemDimension dimension,
                                             String modelNumber) {

        JSONObject data  = getRequestData(stop,trackingNumber,description,dimension, modelNumber);

        int timeout = 30 * 1000; //30 seconds

        // The RestHelper is created for this call, so the timeout applies only to this request.
        WebResponse webResponse = new RestHelper().setTimeOut(timeout).Post("items/addItem",data.toString());

        if(webResponse.hasError) {

            AddItemServiceResponse failedResponse = new AddItemServiceResponse();
            failedResponse.failed(Utility.getResourceString(R.string.add_item_operation_failed_message));
            return failedResponse;
        }
        AddItemServiceResponse response =  new AddItemServiceResponse(webResponse.responseText);
        return  response;
    }


    /**
     * The driver id comes from Settings rather than the caller, and the four dimension values are
     * nested under "ItemDimension". org.json's put removes a key when given null, so a null
     * description or model number is left out of the body.
     */
    private JSONObject getRequestData(Stop stop,String trackingNumber,String description,ItemDimension dimension, String modelNo) {

        JSONObject json = new JSONObject();

        try {
            json
                    .put("DriverId", Settings.getInstance().getDriverId())
                    .put("StopPKey", stop.pKey)
                    .put("TrackingNumber", trackingNumber)
                    .put("Description", description)
                    .put("ModelNumber", modelNo)
                    .put("ItemDimension", new JSONObject()
                            .put("Length", dimension.length)
                            .put("Width", dimension.width)
                            .put("Height", dimension.height)
                            .put("Weight", dimension.weight))
            ;
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the method returns null instead of a partly filled object.
            json = null;
        }
        return  json;
    }
}
