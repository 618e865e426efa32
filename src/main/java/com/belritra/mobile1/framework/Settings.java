/*
 * Keeps the app's persistent settings in one private SharedPreferences file, reached through a
 * lazily created singleton that holds the application returned by ETrackApp. Setters commit their
 * writes at once. Getters pass a fallback, so a key that was never written gives that fallback
 * instead of failing. loginDriver and logoutDriver each write a group of keys in a single commit.
 * The stored environment index picks the entry whose URL is the default base URL and is also the
 * URL restored on logout. Key strings and the file name are what the stored data is found by:
 * changing one makes earlier values unreachable.
 */
package com.belritra.mobile1.framework;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.model.AuthenticationToken;

public class Settings {
    public static final String ERROR_LOG_EMAIL = "ERROR_LOG_EMAIL";
    /**
     * Fallback recipient returned by getLogRecipients when ERROR_LOG_EMAIL holds nothing. It is a
     * value, not a preference key.
     */
    public static final String LOG_RECIPIENTS = "errorlogs@mail.example";
    /**
     * Written by loginDriver from the token's contractorId and cleared by logoutDriver.
     * UpgradeHandler reads it to find the driver's routes.
     */
    public static final String DRIVER_ID = "LAST_LOGGED_IN_DRIVER_ID";
    public static final String USER_NAME = "LAST_LOGGED_IN_USER_NAME";
    public static final String DRIVER_NAME = "DRIVER_NAME";
    public static final String LOCATION_REFRESH_RATE = "LOCATION_REFRESH_RATE";
    public static final String SESSION_EXPIRED = "SESSION_EXPIRED";
    public static final String ENVIRONMENT_INDEX = "ENVIRONMENT_INDEX";
    public static final String AUTH_TOKEN = "AUTH_TOKEN";
    /**
     * The stored key text differs from the constant's name. Renaming the string would hide URLs
     * already saved under the old key.
     */
    public static final String BASE_URL = "BASE_SERVER_URL";


    public static final String SHOW_CHECKLIST_INPUTS_TO_USER = "SHOW_CHECKLIST_INPUTS_TO_USER";
    public static final String SHOW_CHECKLIST_DISCLAIMER_IN_POPUP = "SHOW_CHECKLIST_DISCLAIMER_IN_POPUP";


    private static final String DEFAULT_METRIC_PERIOD_ID = "DEFAULT_METRIC_PERIOD_ID";
    private static final String SHARED_PREFERENCE_NAME = "ETRACK_PREFERENCES";

    private static final String APP_VERSION_CODE = "APP_VERSION_CODE";
    private static final String APP_UPGRADE_NEEDED = "APP_UPGRADE_NEEDED";

    /**
     * Holds a stop id. The value -1 means no stop is pending.
     */
    private static final String MANUAL_PRE_CALL_STATUS_PENDING_FOR_STOP = "MANUAL_PRE_CALL_STATUS_PENDING_FOR_STOP";

    /**
     * Created on the first getInstance call. ETrackApp.getApp() must already return the
     * application then, because every later read and write goes through the application kept here.
     */
    private static Settings _instance = null;

    private static final String CUSTOM_URL = "CUSTOM_URL";

    private static final String CONTRACTOR_DATA_SAVED = "CONTRACTOR_DATA_SAVED";

    private static final String JMC_AUTH_TOKEN = "JMC_AUTH_TOKEN";
    private static final String JMC_PROJECT_KEY = "JMC_PROJECT_KEY";
    private static final String JMC_URL = "JMC_URL";

    private static final String FIREBASE_URL = "FIREBASE_URL";
    private static final String CAN_CHAT = "CAN_CHAT";

    private static final String SKU_FOR_ADD_ITEM = "SKU_FOR_ADD_ITEM";

    private static final String SHOW_CONTRACTOR_PROFILE = "SHOW_CONTRACTOR_PROFILE";
    private static final String SHOW_NOTIFICATIONS = "SHOW_NOTIFICATIONS";

    private static final String LOOKUP_DATA_SAVED = "LOOKUP_DATA_SAVED";
    private static final String OPEN_ROUTES_SHIPMENTS_DATA_SAVED = "OPEN_ROUTES_SHIPMENTS_DATA_SAVED";

    private static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";

    private static final String SUPPORT_URL = "SUPPORT_URL";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";

    private static final String MAX_PHOTOS_ALLOWED = "MAX_PHOTOS_ALLOWED";
    private static final String SHOULD_UPDATE_CHATROOMS = "SHOULD_UPDATE_CHATROOMS";

    private final Application application;

    private Settings(final Application app) {
        application = app;
    }

    public static Settings getInstance() {
        if (_instance == null)
            _instance = new Settings(ETrackApp.getApp());
        return _instance;
    }

    /**
     * Static, so it works without the singleton, but it still needs ETrackApp.getApp() to be set.
     */
    public static String getResourceString(int id) {
        return ETrackApp.getApp().getResources().getString(id);
    }

    /**
     * Always a one-element array: the stored address, or LOG_RECIPIENTS if none is stored or
     * logoutDriver removed it.
     */
    public String[] getLogRecipients() {
        return new String[]{getPreferences().getString(ERROR_LOG_EMAIL, LOG_RECIPIENTS)};
    }

    /**
     * The fallback 1000 * 60 * 2 = 120000 is used only while the key is absent. Any stored value,
     * including one written by logoutDriver, replaces it.
     */
    public Long getLocationRefreshRate() {
        return getPreferences().getLong(LOCATION_REFRESH_RATE, 1000 * 60 * 2);
    }

    /**
     * If the package lookup fails, the whole result becomes an empty string and the prefix is
     * dropped too.
     */
    public static String getAppVersionName() {
        // FriendlyVersionName ("Kilo") is never empty, so the prefix is always "Kilo - ", giving
        // for example "Kilo - 3.2.1".
        String AppVersionName = Utility.isNullOrEmpty(Constants.FriendlyVersionName) ? "" : Constants.FriendlyVersionName + " - ";
        try {
            AppVersionName += ETrackApp.getApp()
                    .getBaseContext()
                    .getPackageManager()
                    .getPackageInfo(ETrackApp.getApp().getBaseContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            AppVersionName = "";
        }
        return AppVersionName;
    }

    /**
     * Overwrites the URL stored by loginDriver. getBaseURL returns this value until logoutDriver
     * resets it.
     */
    public void setBaseURL(final String url) {
        addString(BASE_URL, url);
    }

    public void setlocationRefreshRateSetting(long refreshRate) {
        addLong(LOCATION_REFRESH_RATE, refreshRate);
    }

    public void setErrorLogEmailSetting(String email) {
        addString(ERROR_LOG_EMAIL, email);
    }

    /**
     * The value is used as a list index by getSelectedEnvironment, so it must be a valid position
     * in the environment options list.
     */
    public void setEnvironmentIndex(int id) {
        addInt(ENVIRONMENT_INDEX, id);
    }

    /**
     * Both loginDriver and logoutDriver set this flag back to false.
     */
    public void setSessionAsExpired() {
        addBoolean(SESSION_EXPIRED, true);
    }

    /**
     * This and the two setters after it only ever store true. logoutDriver is what sets them back
     * to false.
     */
    public void setLookupDataSuccess() {
        addBoolean(LOOKUP_DATA_SAVED, true);
    }

    public void setOpenRoutesShipmentsDataSuccess() {
        addBoolean(OPEN_ROUTES_SHIPMENTS_DATA_SAVED, true);
    }

    public void setContractorDataSuccess() {
        addBoolean(CONTRACTOR_DATA_SAVED, true);
    }

    /**
     * UpgradeHandler.handle calls this before its upgrade runs, so the upgrade happens once per
     * version change.
     */
    public void setAppVersionCode(int code) {
        addInt(APP_VERSION_CODE, code);
    }

    public void setShowChecklistInputsToUser(boolean value) {
        addBoolean(SHOW_CHECKLIST_INPUTS_TO_USER, value);
    }

    public void setShowChecklistDisclaimerInPopup(boolean value) {
        addBoolean(SHOW_CHECKLIST_DISCLAIMER_IN_POPUP, value);
    }

    public void setManualPreCallStatusPendingForStop(long stopId) {
        addLong(MANUAL_PRE_CALL_STATUS_PENDING_FOR_STOP, stopId);
    }

    /**
     * token must be non-null. Its token, contractor id, URL and user name are written in one
     * commit, so readers never see the token without the matching driver id and base URL.
     */
    public void loginDriver(final AuthenticationToken token) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(AUTH_TOKEN, token.token);
        editor.putString(DRIVER_ID, token.contractorId);
        editor.putString(BASE_URL, token.url);
        editor.putString(USER_NAME, token.userName);
        editor.putBoolean(SESSION_EXPIRED, false);
        editor.commit();
        // Runs after the commit, so crash reports are tagged with the user whose settings are
        // already saved.
        Crashlytics.setUserIdentifier(token.userName);
    }

    /**
     * Clears the session keys in one commit so the next login starts from empty data flags.
     * USER_NAME, the checklist flags and the chat and support settings are not touched here.
     */
    public void logoutDriver() {
        SharedPreferences.Editor editor = getEditor();
        // In SharedPreferences, putting null is the same as removing the key, so getters fall back
        // to their defaults.
        editor.putString(AUTH_TOKEN, null);
        editor.putString(DRIVER_ID, null);
        editor.putString(DRIVER_NAME, null);
        editor.putString(ERROR_LOG_EMAIL, null);
        // Resets BASE_URL to the selected environment's URL instead of removing it. Changing the
        // environment index later does not change the stored URL.
        editor.putString(BASE_URL, getSelectedEnvironment().environmentUrl);
        editor.putBoolean(SESSION_EXPIRED, false);

        // With these flags false, isLookupDataSaved and the matching getters report that the data
        // must be fetched again.
        editor.putBoolean(LOOKUP_DATA_SAVED, false);
        editor.putBoolean(OPEN_ROUTES_SHIPMENTS_DATA_SAVED, false);
        editor.putBoolean(CONTRACTOR_DATA_SAVED, false);
        editor.putBoolean(SHOW_CONTRACTOR_PROFILE, false);
        editor.putBoolean(SHOW_NOTIFICATIONS, false);

        editor.putString(GCM_REGISTRATION_ID, null);
        editor.putInt(APP_UPGRADE_NEEDED, 0);
        editor.putLong(LOCATION_REFRESH_RATE, 0);
        editor.commit();
    }

    /**
     * Returns the raw stored value, which may be blank. Use hasAuthToken for a presence check.
     */
    public String getAuthToken() {
        return getPreferences().getString(AUTH_TOKEN, null);
    }

    /**
     * Blank counts as absent. For example, "  " trims to "" and gives false, and a removed key
     * gives null and false.
     */
    public boolean hasAuthToken() {
        String token = getPreferences().getString(AUTH_TOKEN, null);
        return token != null && !token.trim().isEmpty();
    }

    public String getSelectedEnvironmentUrl() {
        return getSelectedEnvironment().environmentUrl;
    }

    /**
     * Java evaluates the fallback argument first, so the environment list is built and indexed on
     * every call, even when a URL is stored.
     */
    public String getBaseURL() {
        return getPreferences().getString(BASE_URL, getSelectedEnvironmentUrl());
    }

    public String getDriverId() {
        return getPreferences().getString(DRIVER_ID, null);
    }

    public String getUserName() {
        return getPreferences().getString(USER_NAME, null);
    }

    /**
     * Builds a new NetworkEnvironment each time and picks the entry at the stored index, which is
     * 0 before any index is set.
     */
    public RestHelper.NetworkEnvironment getSelectedEnvironment() {
        int baseURLInd = getPreferences().getInt(ENVIRONMENT_INDEX, 0);
        return new RestHelper.NetworkEnvironment().getEnvironmentOptions().get(baseURLInd);
    }

    /**
     * The fallback is 1. On a first install whose version code is 1, UpgradeHandler sees no change
     * and does nothing.
     */
    public int getAppVersionCode() {
        return getPreferences().getInt(APP_VERSION_CODE, 1);
    }

    public boolean hasSessionExpired() {
        return getPreferences().getBoolean(SESSION_EXPIRED, false);
    }

    public boolean isLookupDataSaved() {
        return getPreferences().getBoolean(LOOKUP_DATA_SAVED, false);
    }

    public boolean getOpenRoutesShipmentsDataSaved() {
        return getPreferences().getBoolean(OPEN_ROUTES_SHIPMENTS_DATA_SAVED, false);
    }

    public boolean getContractorDataSaved() {
        return getPreferences().getBoolean(CONTRACTOR_DATA_SAVED, false);
    }

    public boolean showChecklistInputsToUser() {
        return getPreferences().getBoolean(SHOW_CHECKLIST_INPUTS_TO_USER, false);
    }

    public boolean showChecklistDisclaimerInPopup() {
        return getPreferences().getBoolean(SHOW_CHECKLIST_DISCLAIMER_IN_POPUP, false);
    }

    /**
     * Returns -1 both when no value was ever set and after clearManualPreCallStatusPendingForStop.
     */
    public long getManualPreCallStatusPendingForStop() {
        return getPreferences().getLong(MANUAL_PRE_CALL_STATUS_PENDING_FOR_STOP, -1);
    }

    /**
     * Stores the -1 sentinel instead of removing the key. The getter reads both cases the same
     * way.
     */
    public void clearManualPreCallStatusPendingForStop() {
        setManualPreCallStatusPendingForStop(-1);
    }


    /**
     * Removes a key written elsewhere under a literal name. UpgradeHandler calls this during an
     * upgrade.
     */
    public void removeFirstLaunch() {
        SharedPreferences.Editor editor = getEditor();
        editor.remove("FIRST_LAUNCH_DONE");
        editor.commit();
    }

    /**
     * Every read and write goes through this one private file, looked up by name on each call.
     */
    private SharedPreferences getPreferences() {
        return application.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    /**
     * Each of these helpers opens a fresh editor, writes one key and commits synchronously.
     */
    private void addString(final String key, final String value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(key, value);
        editor.commit();
    }

    private void addBoolean(final String key, final boolean value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void addInt(final String key, final int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key, value);
        editor.commit();
    }

    private void addLong(final String key, final long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * All-or-nothing. If any of the three values is null or empty, nothing is written and earlier
     * values stay in place.
     */
    public void setJiraMobileConnectData(final String authToken, final String projectKey, final String url) {
        if (Utility.isNullOrEmpty(authToken) || Utility.isNullOrEmpty(projectKey) || Utility.isNullOrEmpty(url))
            return;
        SharedPreferences.Editor editor = getEditor();
        editor.putString(JMC_AUTH_TOKEN, authToken);
        editor.putString(JMC_PROJECT_KEY, projectKey);
        editor.putString(JMC_URL, url);
        editor.commit();
    }

    public void removeJiraMobileConnectData() {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(JMC_AUTH_TOKEN);
        editor.remove(JMC_PROJECT_KEY);
        editor.remove(JMC_URL);
        editor.commit();
    }

    public String getJMCAuthToken() {
        return getPreferences().getString(JMC_AUTH_TOKEN, null);
    }

    public String getJMCProjectKey() {
        return getPreferences().getString(JMC_PROJECT_KEY, null);
    }

    public String getJMCUrl() {
        return getPreferences().getString(JMC_URL, null);
    }

    /**
     * True only when all three keys are present. The setter writes them together and the remover
     * deletes them together.
     */
    public boolean hasJMCData() {
        SharedPreferences prefs = getPreferences();
        return !(prefs.getString(JMC_AUTH_TOKEN, null) == null || prefs.getString(JMC_PROJECT_KEY, null) == null || prefs.getString(JMC_URL, null) == null);
    }


    /**
     * When canChat is false, resetChat clears the URL. When it is true, url is stored as given,
     * even if it is null.
     */
    public void setChatData(boolean canChat, String url) {
        if (!canChat) {
            resetChat();
        } else {
            SharedPreferences.Editor editor = getEditor();
            editor.putBoolean(CAN_CHAT, true);
            editor.putString(FIREBASE_URL, url);
            editor.commit();
        }
    }

    public void resetChat() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(CAN_CHAT, false);
        editor.putString(FIREBASE_URL, null);
        editor.commit();
    }

    public void setSkuForAddItem(String skuForAddItem) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(SKU_FOR_ADD_ITEM, skuForAddItem);
        editor.commit();
    }

    public String getSkuForAddItem() {
        return getPreferences().getString(SKU_FOR_ADD_ITEM, null);
    }

    /**
     * id is unboxed for putLong, so passing null throws a NullPointerException.
     */
    public void setDefaultMetricPeriodId(Long id) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(DEFAULT_METRIC_PERIOD_ID, id);
        editor.commit();
    }

    public Long getDefaultMetricPeriodId() {
        return getPreferences().getLong(DEFAULT_METRIC_PERIOD_ID, 0);
    }

    public void setShowContractorProfile(boolean value) {
        addBoolean(SHOW_CONTRACTOR_PROFILE, value);
    }

    public void setShowNotifications(boolean value) {
        addBoolean(SHOW_NOTIFICATIONS, value);
    }

    /**
     * Reads the same flag as showContractorProfile. There is no separate key for it.
     */
    public boolean isForEvolution() {
        return showContractorProfile();
    }

    public boolean showContractorProfile() {
        return getPreferences().getBoolean(SHOW_CONTRACTOR_PROFILE, false);
    }

    /**
     * The value is stored under GCM_REGISTRATION_ID, which logoutDriver removes.
     */
    public void setGcmSenderId(String senderId) {
        addString(GCM_REGISTRATION_ID, senderId);
    }

    public String getGcmSenderId() {
        return getPreferences().getString(GCM_REGISTRATION_ID, null);
    }

    public boolean showNotifications() {
        return getPreferences().getBoolean(SHOW_NOTIFICATIONS, false);
    }

    public boolean canChat() {
        return getPreferences().getBoolean(CAN_CHAT, false);
    }

    /**
     * Returns an int flag as stored by setAppUpgradeNeeded. It is 0 when unset and after
     * logoutDriver.
     */
    public int isAppUpgradeNeeded() {
        return getPreferences().getInt(APP_UPGRADE_NEEDED, 0);
    }

    public void setAppUpgradeNeeded(int showVersionUpdateAlert) {
        addInt(APP_UPGRADE_NEEDED, showVersionUpdateAlert);
    }

    /**
     * Returns an empty string rather than null when unset. getPhoneNumber behaves the same way.
     */
    public String getCustomUrl() {
        return getPreferences().getString(CUSTOM_URL, "");
    }

    public void setCustomUrl(String customUrl) {
        addString(CUSTOM_URL, customUrl);
    }

    public String getDriverName() {
        return getPreferences().getString(DRIVER_NAME, null);
    }

    public void setDriverName(String driverName) {
        addString(DRIVER_NAME, driverName);
    }

    public String getSupportUrl() {
        return getPreferences().getString(SUPPORT_URL, null);
    }

    public void setSupportUrl(String supportUrl) {
        addString(SUPPORT_URL, supportUrl);
    }

    public String getFirebaseUrl() {
        return getPreferences().getString(FIREBASE_URL, null);
    }

    public String getPhoneNumber() {
        return getPreferences().getString(PHONE_NUMBER, "");
    }

    public void setPhoneNumber(String phoneNumber) {
        addString(PHONE_NUMBER, phoneNumber);
    }

    /**
     * maxPhotosAllowed is unboxed for putInt, so null throws a NullPointerException.
     */
    public void setMaxPhotosAllowed(Integer maxPhotosAllowed) {
        addInt(MAX_PHOTOS_ALLOWED, maxPhotosAllowed);
    }

    public Integer getMaxPhotosAllowed() {
        // Returns Constants.MAX_PHOTOS_ALLOWED when no limit was ever stored.
        return getPreferences().getInt(MAX_PHOTOS_ALLOWED, Constants.MAX_PHOTOS_ALLOWED);
    }

    public boolean shouldUpdateChatrooms() {
        return getPreferences().getBoolean(SHOULD_UPDATE_CHATROOMS, false);
    }

    /**
     * Shares the SHOULD_UPDATE_CHATROOMS key with shouldUpdateChatrooms.
     */
    public void setShouldUpdateChatroomsOnAuthenticationComplete(boolean shouldUpdateChatrooms) {
        addBoolean(SHOULD_UPDATE_CHATROOMS, shouldUpdateChatrooms);
    }
}
