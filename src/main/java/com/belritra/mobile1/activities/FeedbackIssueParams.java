/*
 * Builds, from a feedback report, the JSON body and the multipart attachment entity for an issue
 * REST request. toJson fixes the issue type and the first component id, and chooses the second
 * component by the feedback-type flag. It then adds labels, an environment text, a shortened
 * summary and a contractor field, taken from device information and Settings.
 * toMultipartEntityWithAttachments adds a "file" part for each attachment whose source exists. All
 * members are static and no state is kept between calls.
 */
package com.belritra.mobile1.activities;

import android.annotation.SuppressLint;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.SystemInformation;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ContractorDetail;
import com.belritra.mobile1.model.FeedbackAttachment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackIssueParams {

	private final static String JiraComponantAndroid = "16081";
	private final static String JiraComponantEtrack = "16173";
	private final static String JiraComponantServiceProviderRelationshipFeedback = "16172";
	private final static String JiraComponantEtrackFeedback = "16083";
	private final static String IssueTypeEtrackFeedback = "10300";
	private final static int MAX_SUMMARY_LENGTH = 252;
	private final static String customFieldContractorDetails = "customfield_12032";

	public static JSONObject toJson(String description, boolean isFeedbackTypeEtrack, String phoneNumber) {
		
		JSONArray components = new JSONArray();
		try
		{
			components.put(new JSONObject().put("id", JiraComponantAndroid));/* android */
			// The first component is always added; the second depends on isFeedbackTypeEtrack.
			components.put(new JSONObject().put("id", (isFeedbackTypeEtrack) ? JiraComponantEtrack : JiraComponantServiceProviderRelationshipFeedback));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		String locale = SystemInformation.getLocaleName();
		String applicationVersion = SystemInformation.getApplicationVersionName();
		String deviceName = SystemInformation.getDeviceName();
		
		List<String> labels = getLabels(locale, applicationVersion, deviceName);
		String environment = getEnvironmentString(locale, applicationVersion, deviceName);
		// Descriptions longer than 252 characters are cut to 252 and given "...", 255 characters
		// in all; a description of exactly 252 characters is kept unchanged.
		String summary = getSummaryString(description);
		
		// Stays null if building the object throws, and is returned as null in that case.
		JSONObject request = null;
		try {
			request = new JSONObject()
			.put("fields", new JSONObject()
			.put("project", new JSONObject().put("key", Settings.getInstance().getJMCProjectKey()))
			.put("summary", summary)
			.put("issuetype", new JSONObject().put("id", IssueTypeEtrackFeedback))
			.put("labels", new JSONArray(labels))
			.put("environment", environment)
			.put("description", description)
			.put("components", components)
			.put("customfield_12032", getContractorDetails(phoneNumber))
			);
				
		} catch (Exception ex) {
		}
		
		return request;
	}
	
	/**
	 * @return list of labels that the issue should be assigned
	 */
	private static List<String> getLabels(String locale, String applicationVersion, String deviceName) {
		
		List<String> labels = new ArrayList<String>();
		labels.add(Utility.getResourceString(R.string.os));
		// Each single whitespace character becomes an underscore, so "Pixel 4 XL" becomes
		// "Pixel_4_XL". For locale and version below, whitespace runs are removed entirely.
		labels.add(deviceName.replaceAll("\\s", "_"));/* replace all white spaces with _ */
		labels.add(locale.replaceAll("\\s+", ""));
		labels.add(applicationVersion.replaceAll("\\s+", ""));
		
		return labels;
	}
	
	/**
	 * @return summary of description to display in the issue
	 */
	private static String getSummaryString(String description){
		
		// summary should be of max 255 characters
        return (description.length() > MAX_SUMMARY_LENGTH)? description.substring(0, MAX_SUMMARY_LENGTH) + "..." : description;
	}
	
	/** 
	 * @return environment to describe about phone setting
	 */
	private static String getEnvironmentString(String locale, String applicationVersion, String deviceName){
		
		// One property per line, each followed by a space and then a newline.
		@SuppressLint("DefaultLocale")
		String environment = String.format("Model: %s \nOS Version: %s \nApp Version: %s \nLanguage: %s \nDisplay Density: %s", 
		deviceName,
		SystemInformation.getAndroidVersionName(),
		applicationVersion,
		locale,
		SystemInformation.getDisplayDensity());
	
		return environment;
		
	}

	/**
	 * Uses STRICT mode, and every part is named "file".
	 */
	public static MultipartEntity toMultipartEntityWithAttachments(ArrayList<FeedbackAttachment> attachments) {
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT);
		for (FeedbackAttachment attachmentEntry : attachments) {
			// Attachments whose source no longer exists are skipped; an empty list yields an
			// entity with no parts.
			if (attachmentEntry.exists())
				multipartEntity.addPart("file", new FileBody(attachmentEntry.getSource()));
		}

		return multipartEntity;
	}
	
	private static String getContractorDetails(String phoneNumber){
		
		String contractorId = Settings.getInstance().getDriverId();
		ContractorDetail contractorDetail  =	ContractorDetail.getFor(contractorId);
		String contractorDetails;
		// With no stored ContractorDetail, only the driver id is written. Otherwise its text, its
		// email and the phone number are written, with "Not Provided" when the number is null or
		// empty.
		if(contractorDetail ==null)
			contractorDetails = String.format("Contractor: %s", contractorId);
		else
			contractorDetails = String.format("Contractor: %s\n Email: %s\n Phone: %s", contractorDetail.toString(),contractorDetail.email,
					((phoneNumber == null || phoneNumber.equals(""))?"Not Provided":phoneNumber));
		
		return contractorDetails;
	}

}
