/*
 * Fetches a contractor's details and open routes from the REST API by contractor code. The parsed
 * JSON is passed to ContractorDataMapper, which returns the mapped and saved models.
 */
package com.belritra.mobile1.services;

import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.mappers.ContractorDataMapper;
import com.belritra.mobile1.model.ContractorDetail;
import com.belritra.mobile1.model.data.OpenRoute;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractorDataService {

    public ContractorDetail saveContractorDetailsFor(String contractorCode) throws Exception {
        ContractorDetail detail = null;
        String ROUTE_DETAILS_API = "contractor/%s/details";
        // The code is placed into the path unchanged, so code AB12 requests
        // contractor/AB12/details.
        WebResponse response = new RestHelper().Get(String.format(ROUTE_DETAILS_API, contractorCode));
        // An error response returns null without mapping. A body that is not valid JSON throws out
        // of the method.
        if (!response.hasError) {
            JSONObject object = new JSONObject(response.responseText);
            ContractorDataMapper contractorDataMapper = new ContractorDataMapper();
            detail = contractorDataMapper.mapAndSaveFrom(object);
        }
        return detail;
    }

    public List<OpenRoute> saveOpenRoutesShipmentsFor(String contractorCode) throws Exception {
        List<OpenRoute> dataOpenRoutesShipments = null;
        String OPEN_ROUTES_SHIPMENTS_API = "contractor/%s/openroutes";
        WebResponse response = new RestHelper().Get(String.format(OPEN_ROUTES_SHIPMENTS_API, contractorCode));
        if (!response.hasError) {
            ContractorDataMapper contractorDataMapper = new ContractorDataMapper();
            // Open routes arrive as a top-level JSON array, unlike the details, which arrive as an
            // object. The contractor code is passed to the mapper along with the array.
            JSONArray jArray = new JSONArray(response.responseText);
            dataOpenRoutesShipments = contractorDataMapper.mapAndSaveOpenRoutesShipmentsFrom(contractorCode, jArray);
        }
        return dataOpenRoutesShipments;
    }
}
