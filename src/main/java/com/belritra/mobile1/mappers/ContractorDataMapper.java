/*
 * Turns a contractor JSON response into saved model records and returns the filled detail.
 * mapAndSaveFrom fills a ContractorDetail, saves the top-level contractor and each entry of its
 * optional SecondaryContractors array as SecondaryContractor records with their metrics and metric
 * values, and then saves the detail. mapAndSaveOpenRoutesShipmentsFrom separately saves a driver's
 * open routes with their open jobs. Both public methods print or log JSON errors instead of
 * throwing them.
 */
package com.belritra.mobile1.mappers;

import android.support.annotation.NonNull;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ContractorDetail;
import com.belritra.mobile1.model.ContractorMetric;
import com.belritra.mobile1.model.MetricValue;
import com.belritra.mobile1.model.SecondaryContractor;
import com.belritra.mobile1.model.data.OpenJob;
import com.belritra.mobile1.model.data.OpenRoute;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContractorDataMapper {

    /**
     * Required strings are read with getString, so a missing one throws and skips every later
     * step, including save(). The partly filled, unsaved detail is still returned. The two counts
     * fall back to 0 when absent.
     */
    public ContractorDetail mapAndSaveFrom(JSONObject contractorData) {
        ContractorDetail contractorDetail = new ContractorDetail();
        try {
            contractorDetail.contractorId = contractorData.getString("ContractorId");
            contractorDetail.name = contractorData.getString("Name");
            contractorDetail.email = contractorData.getString("Email");
            contractorDetail.phoneNumber = contractorData.getString("PhoneNumber");
            contractorDetail.businessName = contractorData.getString("BusinessName");
            contractorDetail.inactiveJobCount = contractorData.optInt("InactiveJobCount", 0);
            contractorDetail.inactiveRouteCount = contractorData.optInt("InactiveRouteCount", 0);

            // The address is read only when the key is present and not JSON null, otherwise those
            // fields stay unset. Line2 is optional and becomes an empty string when absent; the
            // other address fields are required.
            if (!contractorData.isNull("Address")) {
                JSONObject addressData = contractorData.getJSONObject("Address");
                contractorDetail.line1 = addressData.getString("Line1");
                contractorDetail.line2 = addressData.optString("Line2");
                contractorDetail.city = addressData.getString("City");
                contractorDetail.state = addressData.getString("State");
                contractorDetail.zip = addressData.getString("Zip");
                contractorDetail.country = addressData.getString("Country");
            }

            // The top-level object is itself stored as a SecondaryContractor, with its own
            // Metrics, before the nested list is handled.
            saveSecondaryContractorFrom(contractorData);

            JSONArray secondaryContractors = contractorData.optJSONArray("SecondaryContractors");
            mapSecondaryContractorsFrom(secondaryContractors);

            contractorDetail.save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contractorDetail;
    }

    private void mapSecondaryContractorsFrom(JSONArray secondaryContractors) {
        // The array is optional in the response
        if (secondaryContractors == null) {
            return;
        }
        // Each element is saved on its own, so a malformed one is logged and skipped and the rest
        // still run.
        for (int i = 0; i < secondaryContractors.length(); i++) {
            try {
                saveSecondaryContractorFrom(secondaryContractors.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_ContractorDataMapper", e.toString());
            }
        }
    }

    /**
     * The contractor row is saved before its metrics, and every metric is tagged with this
     * contractor's id. A missing ContractorId, Name or BusinessName throws before anything is
     * saved.
     */
    private void saveSecondaryContractorFrom(JSONObject contractorJson) throws JSONException {
        SecondaryContractor secondaryContractor = new SecondaryContractor();
        secondaryContractor.contractorId = contractorJson.getString("ContractorId");
        secondaryContractor.name = contractorJson.getString("Name");
        secondaryContractor.businessName = contractorJson.getString("BusinessName");
        secondaryContractor.save();

        // optJSONArray returns null when Metrics is an explicit null or not an array, and then no
        // metrics are saved.
        JSONArray metrics = contractorJson.optJSONArray("Metrics");
        if (contractorJson.has("Metrics") && metrics != null) {
            saveMetrics(secondaryContractor.contractorId, metrics);
        }
    }

    private void saveMetrics(String secondaryContractorId, JSONArray metrics) {
        for (int i = 0; i < metrics.length(); i++) {
            try {
                saveMetric(secondaryContractorId, metrics.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_ContractorDataMapper", e.toString());
            }
        }
    }

    /**
     * Name, Description, both booleans and MetricValues are required, while MaxValue becomes NaN
     * when absent. Values that fail to map are left out, and saveAll runs once after every good
     * value is attached.
     */
    private void saveMetric(String secondaryContractorId, JSONObject metricData) throws JSONException {
        ContractorMetric contractorMetric = new ContractorMetric();
        contractorMetric.contractorId = secondaryContractorId;
        contractorMetric.name = metricData.getString("Name");
        contractorMetric.description = metricData.getString("Description");
        contractorMetric.maxValue = metricData.optDouble("MaxValue");
        contractorMetric.isChartType = metricData.getBoolean("IsChartType");
        contractorMetric.isBasedOnPeriod = metricData.getBoolean("IsBasedOnPeriod");

        JSONArray metricValues = metricData.getJSONArray("MetricValues");
        for (int i = 0; i < metricValues.length(); i++) {
            try {
                MetricValue metricValue = mapMetricValue(metricValues.getJSONObject(i));
                contractorMetric.addMetricValue(metricValue);
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_ContractorDataMapper", e.toString());
            }
        }

        contractorMetric.saveAll();
    }

    /**
     * Every field is optional: Value gives NaN, StringValue gives an empty string and
     * MetricPeriodId gives 0 when absent, and optString's result for DateValue goes to
     * Utility.parseDateString.
     */
    private MetricValue mapMetricValue(JSONObject metricValueJson) throws JSONException {
        MetricValue metricValue = new MetricValue();
        metricValue.value = metricValueJson.optDouble("Value");
        metricValue.stringValue = metricValueJson.optString("StringValue");
        metricValue.dateValue = Utility.parseDateString(metricValueJson.optString("DateValue"));
        metricValue.metricPeriodId = metricValueJson.optLong("MetricPeriodId");
        return metricValue;
    }

    /**
     * Routes are built and saved in array order, each tagged with driverId as its contractorId. A
     * JSON error ends the loop, but routes saved before it stay saved and are returned. For
     * example, if the third of four routes lacks RouteID, the list holds only the first two.
     */
    public List<OpenRoute> mapAndSaveOpenRoutesShipmentsFrom(String driverId, JSONArray openRoutesJSON) {

        List<OpenRoute> savedOpenRoutes = new ArrayList<>();

        try {
            for (int i = 0; i < openRoutesJSON.length(); i++) {
                JSONObject openRouteJSON = (JSONObject) openRoutesJSON.get(i);
                OpenRoute openRoute = getOpenRoute(openRouteJSON);
                openRoute.contractorId = driverId;
                openRoute.saveAll();
                savedOpenRoutes.add(openRoute);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return savedOpenRoutes;
    }

    /**
     * Builds an unsaved route. RouteID, Start, End, OpenJobs and each job's JobNumber are
     * required, so any missing one aborts the caller's loop. Only the job number is copied into
     * each OpenJob.
     */
    @NonNull
    private OpenRoute getOpenRoute(JSONObject openRouteJSON) throws JSONException {
        OpenRoute openRoute = new OpenRoute();
        openRoute.routeID = openRouteJSON.getString("RouteID");
        openRoute.startDate = Utility.parseDateString((openRouteJSON.getString("Start")));
        openRoute.endDate = Utility.parseDateString((openRouteJSON.getString("End")));

        JSONArray openJobsJsonArr = openRouteJSON.getJSONArray("OpenJobs");
        for (int j = 0; j < openJobsJsonArr.length(); j++) {
            JSONObject openJobJson = (JSONObject) openJobsJsonArr.get(j);
            OpenJob openJob = new OpenJob();
            openJob.jobNumber = openJobJson.getString("JobNumber");

            openRoute.addOpenJob(openJob);
        }
        return openRoute;
    }
}
