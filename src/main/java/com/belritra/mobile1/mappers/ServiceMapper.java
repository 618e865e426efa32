/*
 * Maps a JSON array of a stop's services into Service objects. mapStopServicesFrom walks the array
 * and hands each element to mapStopServiceFrom. A null array yields an empty list, and an element
 * that fails is logged and skipped.
 */
package com.belritra.mobile1.mappers;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.Service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMapper {

    public ServiceMapper() {

    }

    public ArrayList<Service> mapStopServicesFrom(JSONArray stopServices) {
        ArrayList<Service> services;

        if (stopServices == null) {
            services = new ArrayList<>();
        } else {
            services = new ArrayList<>();
            for (int i = 0; i < stopServices.length(); i++) {
                try {
                    JSONObject stopService = stopServices.getJSONObject(i);
                    services.add(mapStopServiceFrom(stopService));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_ServiceMapper", e.toString());
                }
            }
        }

        return services;
    }

    /**
     * PKey, ServicePKey and ServiceDescription are required. SegmentAssociationPkey, spelled with
     * a lower-case k, is optional, and optLong gives 0 when it is absent.
     */
    private Service mapStopServiceFrom(JSONObject stopService) throws JSONException {
        Service service = new Service();

        service.pKey = stopService.getLong("PKey");
        service.servicePKey = stopService.getLong("ServicePKey");
        service.serviceDescription = stopService.getString("ServiceDescription");
        service.segmentAssociationPKey = stopService.optLong("SegmentAssociationPkey");

        return service;
    }
}
