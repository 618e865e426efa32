/*
 * Turns the lookup-data JSON payload into a LookupData object and also applies its optional
 * Settings object to the shared Settings singleton. mapFrom fills each list field from a top-level
 * array, delegating exception types and condition location codes to ExceptionMapper and the rest
 * to the private list mappers here. Three arrays are required, and the others fall back to empty
 * lists. Within every list an element that fails to parse is logged and skipped. The lists are
 * mapped before any setting is written, so a payload that throws early leaves the singleton
 * untouched.
 */
package com.belritra.mobile1.mappers;

import com.belritra.mobile1.framework.Constants;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.LookupData;
import com.belritra.mobile1.model.data.AccessorialTypes;
import com.belritra.mobile1.model.data.HelpContentItem;
import com.belritra.mobile1.model.data.ImageType;
import com.belritra.mobile1.model.data.IssueType;
import com.belritra.mobile1.model.data.MetricPeriod;
import com.belritra.mobile1.model.data.NoteType;
import com.belritra.mobile1.model.data.SurveyCallType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookupDataMapper {

    public LookupDataMapper() { }

    /**
     * ExceptionTypes, ConditionLocationCodes and HelpContentItems are read with getJSONArray, so a
     * missing or non-array value throws JSONException out of this method before Settings is read.
     * The other six arrays use optJSONArray, which yields null for an absent key, and each of
     * their helpers turns null into an empty list, so those LookupData fields are never null.
     */
    public LookupData mapFrom(JSONObject jsonLookupData) throws JSONException {
        LookupData lookupData = new LookupData();
        lookupData.exceptionTypes = new ExceptionMapper()
            .mapExceptionTypesFrom(jsonLookupData.getJSONArray("ExceptionTypes"));
        lookupData.conditionLocationCodes = new ExceptionMapper()
            .mapConditionLocationCodesFrom(jsonLookupData.getJSONArray("ConditionLocationCodes"));
        lookupData.helpContentItems = mapHelpContentItemsFrom(jsonLookupData.getJSONArray("HelpContentItems"));
        lookupData.noteTypes = mapNoteTypesFrom(jsonLookupData.optJSONArray("NoteTypes"));
        lookupData.issueTypes = mapIssueTypesFrom(jsonLookupData.optJSONArray("IssueTypes"));
        lookupData.imageTypes = mapImageTypesFrom(jsonLookupData.optJSONArray("ImageTypes"));
        lookupData.surveyCallTypes = mapSurveyCallTypesFrom(jsonLookupData.optJSONArray("SurveyCallTypes"));
        lookupData.accessorialTypes = mapAccessorialTypesFrom(jsonLookupData.optJSONArray("AccessorialTypes"));
        lookupData.metricPeriods = mapMetricPeriodsFrom(jsonLookupData.optJSONArray("MetricPeriods"));
        // When Settings is absent the singleton keeps every current value, including chat and Jira
        // data, because neither reset below runs.
        JSONObject jsonSettings = jsonLookupData.optJSONObject("Settings");
        if (jsonSettings != null) {
            Settings settings = Settings.getInstance();
            settings.setShowChecklistInputsToUser(jsonSettings
                .optBoolean("ShowChecklistInputsToUser", false));
            settings.setShowChecklistDisclaimerInPopup(jsonSettings
                .optBoolean("ShowChecklistDisclaimerInPopup", false));
            settings.setShowContractorProfile(jsonSettings
                .optBoolean("ShowContractorProfile", false));
            settings.setShowNotifications(jsonSettings
                .optBoolean("ShowNotifications", false));
            // Each optX call substitutes its second argument when the key is absent. A Settings
            // object that carries only some keys therefore still overwrites the others with these
            // defaults rather than keeping earlier values.
            settings.setSkuForAddItem(jsonSettings
                .optString("SkuForAddItem", "Unscheduled Pickup"));
            settings.setDefaultMetricPeriodId(jsonSettings
                .optLong("DefaultMetricPeriodId", 1));
            // Falls back to MAX_PHOTOS_ALLOWED photos when the key is absent or not an int.
            settings.setMaxPhotosAllowed(jsonSettings
                .optInt("MaxPhotosAllowed", Constants.MAX_PHOTOS_ALLOWED));
            // Jira and chat data are applied last, after the scalar settings, and each either
            // replaces or clears its stored block.
            setJiraMobileConnectSettings(jsonSettings, settings);
            setChatSettings(jsonSettings, settings);
        }

        return lookupData;
    }

    /**
     * An absent JiraMobileConnect object clears the stored data rather than keeping the previous
     * values. When it is present, optString without a default gives an empty string for any of
     * AuthToken, ProjectKey or Url that is missing.
     */
    private void setJiraMobileConnectSettings(JSONObject jsonSettings, Settings settings) {
        JSONObject jiraMobileConnect = jsonSettings.optJSONObject("JiraMobileConnect");
        if (jiraMobileConnect == null) {
            settings.removeJiraMobileConnectData();
        } else {
            settings.setJiraMobileConnectData(
                jiraMobileConnect.optString("AuthToken"),
                jiraMobileConnect.optString("ProjectKey"),
                jiraMobileConnect.optString("Url")
            );
        }
    }

    /**
     * Mirrors the Jira handling: an absent Chat object resets chat, while a present one sets
     * CanChat (false if missing) and Url (empty string if missing).
     */
    private void setChatSettings(JSONObject jsonSettings, Settings settings) {
        JSONObject chatJson = jsonSettings.optJSONObject("Chat");
        if (chatJson == null) {
            settings.resetChat();
        } else {
            settings.setChatData(
                chatJson.optBoolean("CanChat", false),
                chatJson.optString("Url")
            );
        }
    }

    /**
     * Both branches start from an empty list, so a null array yields an empty list. Otherwise each
     * element must be an object with a numeric PKey and a Name. An element that fails is logged
     * and skipped, so the result can be shorter than the input but keeps its order. The list
     * mappers below follow the same pattern.
     */
    private List<NoteType> mapNoteTypesFrom(JSONArray jsonNoteTypes) {
        List<NoteType> noteTypes;
        if (jsonNoteTypes == null) {
            noteTypes = new ArrayList<>();
        } else {
            noteTypes = new ArrayList<>();
            for (int i = 0; i < jsonNoteTypes.length(); i++) {
                try {
                    JSONObject jsonNoteType = jsonNoteTypes.getJSONObject(i);
                    noteTypes.add(new NoteType(
                        jsonNoteType.getLong("PKey"),
                        jsonNoteType.getString("Name")
                    ));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_LookupMapper", e.toString());
                }
            }
        }

        return noteTypes;
    }

    /**
     * Title, SortOrder and IsDescriptionRequired are all required per element. For example, three
     * entries where the second lacks SortOrder give a two-element list holding the first and
     * third.
     */
    private List<IssueType> mapIssueTypesFrom(JSONArray jsonIssueTypes) {
        List<IssueType> issueTypes;
        if (jsonIssueTypes == null) {
            issueTypes = new ArrayList<>();
        } else {
            issueTypes = new ArrayList<>();
            for (int i = 0; i < jsonIssueTypes.length(); i++) {
                try {
                    JSONObject jsonIssueType = jsonIssueTypes.getJSONObject(i);
                    issueTypes.add(new IssueType(
                        jsonIssueType.getString("Title"),
                        jsonIssueType.getInt("SortOrder"),
                        jsonIssueType.getBoolean("IsDescriptionRequired")
                    ));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_LookupMapper", e.toString());
                }
            }
        }

        return issueTypes;
    }

    /**
     * Each image type needs an int PKey plus Description and Category strings; an element missing
     * any of them is dropped.
     */
    private List<ImageType> mapImageTypesFrom(JSONArray jsonImageTypes) {
        List<ImageType> imageTypes;
        if (jsonImageTypes == null) {
            imageTypes = new ArrayList<>();
        } else {
            imageTypes = new ArrayList<>();
            for (int i = 0; i < jsonImageTypes.length(); i++) {
                try {
                    JSONObject jsonImageType = jsonImageTypes.getJSONObject(i);
                    imageTypes.add(new ImageType(
                            jsonImageType.getInt("PKey"),
                            jsonImageType.getString("Description"),
                            jsonImageType.getString("Category")
                    ));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_LookupMapper", e.toString());
                }
            }
        }

        return imageTypes;
    }

    /**
     * Id, Name, Description and IsDefault are all required; IsDefault must be coercible to a
     * boolean or the element is skipped.
     */
    private List<SurveyCallType> mapSurveyCallTypesFrom(JSONArray jsonSurveyCallTypes) {
        List<SurveyCallType> surveyCallTypes;
        if (jsonSurveyCallTypes == null) {
            surveyCallTypes = new ArrayList<>();
        } else {
            surveyCallTypes = new ArrayList<>();
            for (int i = 0; i < jsonSurveyCallTypes.length(); i++) {
                try {
                    JSONObject jsonSurveyCallType = jsonSurveyCallTypes.getJSONObject(i);
                    surveyCallTypes.add(new SurveyCallType(
                        jsonSurveyCallType.getInt("Id"),
                        jsonSurveyCallType.getString("Name"),
                        jsonSurveyCallType.getString("Description"),
                        jsonSurveyCallType.getBoolean("IsDefault")
                    ));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_LookupMapper", e.toString());
                }
            }
        }

        return surveyCallTypes;
    }

    /**
     * Each metric period needs PKey and Value, both read as longs.
     */
    private List<MetricPeriod> mapMetricPeriodsFrom(JSONArray jsonMetricPeriods) {
        List<MetricPeriod> metricPeriods;
        if (jsonMetricPeriods == null) {
            metricPeriods = new ArrayList<>();
        } else {
            metricPeriods = new ArrayList<>();
            for (int i = 0; i < jsonMetricPeriods.length(); i++) {
                try {
                    JSONObject jsonMetricPeriod = jsonMetricPeriods.getJSONObject(i);
                    metricPeriods.add(new MetricPeriod(
                            jsonMetricPeriod.getLong("PKey"),
                            jsonMetricPeriod.getLong("Value")
                    ));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_LookupMapper", e.toString());
                }
            }
        }

        return metricPeriods;
    }

    /**
     * Public and returns an ArrayList. Each element goes through mapAccessorialsFrom, so a failure
     * on any of its four keys drops just that element.
     */
    public ArrayList<AccessorialTypes> mapAccessorialTypesFrom(JSONArray jsonAccessorialTypes) {
        ArrayList<AccessorialTypes> mappedAccessorials;
        if (jsonAccessorialTypes == null) {
            mappedAccessorials = new ArrayList<>();
        } else {
            mappedAccessorials = new ArrayList<>();
            for (int i = 0; i < jsonAccessorialTypes.length(); i++) {

                try {
                    mappedAccessorials.add(mapAccessorialsFrom(jsonAccessorialTypes.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.logError("ETrack_ExceptionMapper", e.toString());
                }
            }
        }

        return mappedAccessorials;
    }

    /**
     * Throws rather than catching, so the caller's loop drops the whole element. The id comes from
     * the key AccessorialPkey, with a lower-case k, while MaxValue is read as an int.
     */
    private AccessorialTypes mapAccessorialsFrom(JSONObject jsonCondition) throws  JSONException {
        AccessorialTypes accessorialTypes = new AccessorialTypes();
        accessorialTypes.pKey = jsonCondition.getLong("AccessorialPkey");
        accessorialTypes.accessorialName = jsonCondition.getString("AccessorialName");
        accessorialTypes.maxValue = jsonCondition.getInt("MaxValue");
        accessorialTypes.unit = jsonCondition.getString("Unit");
        return accessorialTypes;
    }

    /**
     * Unlike the other list mappers this one has no null check: a null argument throws
     * NullPointerException at length(), so callers must pass an array. mapFrom ensures this by
     * reading the array with getJSONArray. Each element needs Key and Description strings.
     */
    public List<HelpContentItem> mapHelpContentItemsFrom(JSONArray jsonHelpContentItems) {
        List<HelpContentItem> helpContentItems = new ArrayList<>();
        for (int i = 0; i < jsonHelpContentItems.length(); i++) {
            try {
                JSONObject jsonHelpContentItem = jsonHelpContentItems.getJSONObject(i);
                helpContentItems.add(new HelpContentItem(
                    jsonHelpContentItem.getString("Key"),
                    jsonHelpContentItem.getString("Description")
                ));
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_ExceptionMapper", e.toString());
            }
        }

        return helpContentItems;
    }
}
