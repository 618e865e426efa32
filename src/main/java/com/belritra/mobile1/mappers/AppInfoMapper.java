/*
 * Reads an app info response. It stores the upgrade status and support URL in Settings, then
 * replaces every stored AppVersion row with the entries of the Versions array. It returns the
 * versions it saved. It returns null only when a JSONException escapes, which happens if Versions
 * is present but is not an array.
 */
package com.belritra.mobile1.mappers;

import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.AppVersion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoMapper {

    /***
     * Map and save app info to db
     */
    public List<AppVersion> mapAndSaveFrom(JSONObject appInfoJson) {
        try {

            Settings settings = Settings.getInstance();
            // A missing AppUpgradeStatus is stored as 0. A missing SupportUrl gets optString's
            // default.
            settings.setAppUpgradeNeeded(appInfoJson.optInt("AppUpgradeStatus", 0));
            settings.setSupportUrl(appInfoJson.optString("SupportUrl"));
            // isNull is true for a missing key as well as an explicit null. Both cases map an
            // empty array, which still wipes the stored versions.
            JSONArray appVersionsJSON = appInfoJson.isNull("Versions") ? new JSONArray() : appInfoJson.getJSONArray("Versions");
            return mapAppVersions(appVersionsJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<AppVersion> mapAppVersions(JSONArray appVersionsJSON) {
        List<AppVersion> appVersions = new ArrayList<>();
        // Old rows are deleted before the loop. A bad entry is logged and skipped, so afterwards
        // the table holds only the entries that were saved successfully.
        AppVersion.clearAll();

        for (int i = 0; i < appVersionsJSON.length(); i++) {
            try {
                AppVersion appVersion = saveAppVersionFrom(appVersionsJSON.getJSONObject(i));
                appVersions.add(appVersion);
            } catch (JSONException e) {
                e.printStackTrace();
                Utility.logError("ETrack_AppInfoMapper", e.toString());
            }
        }

        return appVersions;
    }

    /**
     * ChangeLog, ReleaseDate and VersionNumber are required. save runs last, so an entry that
     * throws earlier is never written.
     */
    private AppVersion saveAppVersionFrom(JSONObject appVersionJson) throws JSONException {
        AppVersion appVersion = new AppVersion();
        appVersion.changeLog = appVersionJson.getString("ChangeLog");
        appVersion.releaseDate = Utility.parseDateString(appVersionJson.getString("ReleaseDate"));
        appVersion.versionNumber = appVersionJson.getString("VersionNumber");
        // MinOSVersion defaults to "4.0" when absent.
        appVersion.minOSVersion = appVersionJson.optString("MinOSVersion", "4.0");
        appVersion.friendlyVersionName = appVersionJson.optString("VersionName", "");
        appVersion.save();
        return appVersion;
    }
}
