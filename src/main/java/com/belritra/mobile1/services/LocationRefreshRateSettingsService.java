/*
 * Fetches the location refresh rate from the "contractor/getRefreshSettings" endpoint. A transport
 * error yields null; a body that is not valid JSON throws a JSONException to the caller.
 */
package com.belritra.mobile1.services;

import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.mappers.LocationRefreshRateSettingsMapper;

import org.json.JSONObject;

/// <summary>
/// Location refresh rate settings service
/// </summary>
public class LocationRefreshRateSettingsService {

	public Long getLocationRefreshRateSettings() throws Exception {

		WebResponse webResponse = new RestHelper().Get("contractor/getRefreshSettings");

		return webResponse.hasError ? null : new LocationRefreshRateSettingsMapper()
				.mapLocationRefreshRateSettingsFrom(new JSONObject(webResponse.responseText));
	}
}
