/*
 * Converts server JSON arrays into exception-related model objects: exception types, processed
 * item conditions, processed stop exceptions and condition location codes. Each public method
 * builds a new list and maps elements one by one through a private helper. Any element that throws
 * JSONException is logged and skipped, so the result can be shorter than the input. Conditions
 * also flatten their nested location code sets into one display string.
 */
package com.belritra.mobile1.mappers;

import android.text.TextUtils;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.ConditionLocationCode;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.ShipmentItemConditionProcessed;
import com.belritra.mobile1.model.data.StopExceptionProcessed;
import com.belritra.mobile1.model.data.transactions.StopException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionMapper {

    public ArrayList<ExceptionType> mapExceptionTypesFrom(JSONArray exceptionTypes) {
        ArrayList<ExceptionType> mappedExceptionTypes = new ArrayList<>();

        // The array must not be null. Each type is mapped on its own, so one bad entry does not
        // drop the others.
        for (int i = 0; i < exceptionTypes.length(); i++) {
            try {
                ExceptionType exceptionType = mapExceptionTypeFrom(exceptionTypes.getJSONObject(i));
                mappedExceptionTypes.add(exceptionType);
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_ExceptionMapper", e.toString());
            }
        }

        return mappedExceptionTypes;
    }

    /**
     * Description takes AlternateDescription when that is present and non-empty. Otherwise it
     * comes from the required Description field.
     */
    private ExceptionType mapExceptionTypeFrom(JSONObject jsonExceptionType) throws JSONException {
        ExceptionType exceptionType = new ExceptionType();
        exceptionType.pKey = jsonExceptionType.getLong("PKey");

        // An absent Category becomes an empty string, so the field is never left unset.
        if (jsonExceptionType.has("Category"))
            exceptionType.category = jsonExceptionType.getString("Category");
        else
            exceptionType.category = "";

        if (jsonExceptionType.has("AlternateDescription"))
            exceptionType.alternateDescription = jsonExceptionType.getString("AlternateDescription");

        if (!Utility.isNullOrEmpty(exceptionType.alternateDescription)) {
            exceptionType.description = exceptionType.alternateDescription;
        } else {
            exceptionType.description = jsonExceptionType.getString("Description");
        }
        exceptionType.requiresImage = jsonExceptionType.getBoolean("RequiresImage");
        exceptionType.requiresLocationCodes = jsonExceptionType.getBoolean("RequiresLocationCodes");
        exceptionType.canDeliver = jsonExceptionType.getBoolean("CanDeliver");
        exceptionType.isMissingType = jsonExceptionType.getBoolean("IsMissingType");
        // When absent, both arrival flags default to true and sortOrder defaults to 999.
        exceptionType.allowBeforeArrival = jsonExceptionType.optBoolean("AllowBeforeArrival", true);
        exceptionType.allowAfterArrival = jsonExceptionType.optBoolean("AllowAfterArrival", true);
        exceptionType.sortOrder = jsonExceptionType.optInt("SortOrder", 999);

        return exceptionType;
    }

    public ArrayList<ShipmentItemConditionProcessed> mapConditionsFrom(JSONArray jsonItemConditions) {
        ArrayList<ShipmentItemConditionProcessed> mappedConditions;

        // A null array gives an empty list instead of null, so callers can iterate without a
        // check.
        if (jsonItemConditions == null) {
            mappedConditions = new ArrayList<>();
        } else {
            mappedConditions = new ArrayList<>();
            for (int i = 0; i < jsonItemConditions.length(); i++) {
                try {
                    mappedConditions.add(mapConditionFrom(jsonItemConditions.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_ExceptionMapper", e.toString());
                }
            }
        }

        return mappedConditions;
    }

    private ShipmentItemConditionProcessed mapConditionFrom(JSONObject jsonCondition) throws JSONException {
        ShipmentItemConditionProcessed condition = new ShipmentItemConditionProcessed();
        condition.pKey = jsonCondition.getLong("PKey");
        condition.locationId = jsonCondition.getString("LocationId");
        condition.exceptionTypePKey = jsonCondition.getLong("ExceptionTypePKey");
        condition.addedOn = Utility.parseDateString(jsonCondition.getString("AddedOn"));
        // ConditionLocationCodeSets is required, and an error anywhere inside it drops the whole
        // condition.
        condition.locationCodeSets = mapLocationCodeSetsFrom(jsonCondition.getJSONArray("ConditionLocationCodeSets"));
        return condition;
    }

    /**
     * Each set becomes its code descriptions joined by a comma and space, and the sets are listed
     * one per line with a dash prefix. For example, sets [A, B] and [C] give "- A, B\n- C". With
     * no sets the result is null, not an empty string.
     */
    private String mapLocationCodeSetsFrom(JSONArray jsonConditionLocationCodeSets) throws JSONException {
        ArrayList<String> mappedSets = new ArrayList<>();

        for (int i = 0; i < jsonConditionLocationCodeSets.length(); i++) {
            JSONArray conditionLocationCodes = jsonConditionLocationCodeSets.getJSONObject(i).getJSONArray("ConditionLocationCodes");
            List<String> codes = new ArrayList<>();
            for (int j = 0; j < conditionLocationCodes.length(); j++) {
                codes.add(conditionLocationCodes.getJSONObject(j).getString("Description"));
            }
            mappedSets.add(TextUtils.join(", ", codes));
        }

        return (mappedSets.size() == 0) ? null : "- " + TextUtils.join("\n- ", mappedSets);
    }

    // Stops
    public ArrayList<StopException> mapStopExceptionsFrom(JSONArray jsonExceptions) {
        ArrayList<StopException> mappedExceptions;

        // A null array gives an empty list. Otherwise malformed elements are logged and skipped.
        if (jsonExceptions == null) {
            mappedExceptions = new ArrayList<>();
        } else {
            mappedExceptions = new ArrayList<>();
            for (int i = 0; i < jsonExceptions.length(); i++) {
                try {
                    mappedExceptions.add(mapStopExceptionFrom(jsonExceptions.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_ExceptionMapper", e.toString());
                }
            }
        }

        return mappedExceptions;
    }

    /**
     * Builds a StopExceptionProcessed and returns it as a StopException. ExceptionTypePKey,
     * AddedOn and LocationId are all required.
     */
    private StopException mapStopExceptionFrom(JSONObject jsonException) throws JSONException {
        StopExceptionProcessed stopException = new StopExceptionProcessed();
        stopException.exceptionTypePKey = jsonException.getLong("ExceptionTypePKey");
        stopException.addedOn = Utility.parseDateString(jsonException.getString("AddedOn"));
        stopException.locationId = jsonException.getString("LocationId");
        return stopException;
    }

    /**
     * The array must not be null. Entries missing PKey or Description are logged and skipped.
     */
    public List<ConditionLocationCode> mapConditionLocationCodesFrom(JSONArray jsonConditionLocationCodes) {
        ArrayList<ConditionLocationCode> conditionLocationCodes = new ArrayList<>();
        for (int i = 0; i < jsonConditionLocationCodes.length(); i++) {
            try {
                conditionLocationCodes.add(mapConditionLocationCodeFrom(jsonConditionLocationCodes.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_ExceptionMapper", e.toString());
            }
        }

        return conditionLocationCodes;
    }

    private ConditionLocationCode mapConditionLocationCodeFrom(JSONObject conditionLocationCode) throws JSONException {
        ConditionLocationCode code = new ConditionLocationCode();
        code.pKey = conditionLocationCode.getLong("PKey");
        code.description = conditionLocationCode.getString("Description");
        return code;
    }

}
