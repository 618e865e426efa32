/*
 * Posts the app name, the current version and the module name to the contractor/appinfo endpoint
 * of the selected environment, then maps the JSON reply into saved AppVersion records and returns
 * them.
 */
package com.belritra.mobile1.services;

import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.mappers.AppInfoMapper;
import com.belritra.mobile1.model.data.AppVersion;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDataService {
    public List<AppVersion> saveAppVersions(String currentVersion) throws Exception {
        List<AppVersion> appVersions = null;
        String requestData = getAppInfoRequestData(currentVersion);
        // The client is created with the environment URL and then has its base URL replaced by
        // getSelectedEnvironmentUrl. The custom headers are added only when isForEvolution is
        // false.
        RestHelper restHelper = new RestHelper(Settings.getInstance().getSelectedEnvironment().environmentUrl).setBaseUrl(Settings.getInstance().getSelectedEnvironmentUrl());
        if (!Settings.getInstance().isForEvolution()) {
          restHelper.setEvoCustomHeaders();
        }
        WebResponse response = restHelper.Post("contractor/appinfo", requestData);
        // On an error response an analytics event is recorded and null is returned. On success, a
        // body that is not valid JSON throws JSONException out of the method.
        if (response.hasError) Analytic.setData("Activity", "FailureAuthentication", "AuthenticatorActivity", null);
        else {
            JSONObject object = new JSONObject(response.responseText);
            AppInfoMapper appInfoMapper = new AppInfoMapper();
            appVersions = appInfoMapper.mapAndSaveFrom(object);
        }
        return appVersions;
    }

    private String getAppInfoRequestData(String currentVersion) {
        // Stays null if building the JSON fails, and that null is then posted as the request body.
        String requestData = null;
        try {
            requestData = new JSONObject()
                    .put("AppName", "eTrack")
                    .put("VersionNumber", currentVersion)
                    .put("ModuleName", "Android").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestData;
    }
}
