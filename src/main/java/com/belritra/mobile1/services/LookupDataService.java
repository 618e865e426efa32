/*
 * Downloads lookup data from "contractor/lookupdata" and maps it to a LookupData object; a
 * transport error returns null, and a body that is not valid JSON throws to the caller.
 */
package com.belritra.mobile1.services;

import com.belritra.mobile1.framework.RestHelper;
import com.belritra.mobile1.framework.WebResponse;
import com.belritra.mobile1.mappers.LookupDataMapper;
import com.belritra.mobile1.model.LookupData;

import org.json.JSONObject;

/// <summary>
/// LookupData service
/// </summary>
public class LookupDataService {

	public LookupData getLookupData() throws Exception {

		WebResponse webResponse = new RestHelper().Get("contractor/lookupdata");

		if(webResponse.hasError) return null;

		return new LookupDataMapper().mapFrom(new JSONObject(webResponse.responseText));
	}
}
