/*
 * Pulls data from the server into the local ActiveAndroid database and reports progress to
 * listeners through local broadcasts. One shared instance starts each job on a plain thread or an
 * AsyncTask, and each job calls a private download method that returns an OperationResponse. A
 * full sync fetches lookup data first and fans out to settings, route headers, contractor data,
 * open routes and app versions only if that succeeds. The route header step then queues one detail
 * task per stored route. For routes, contractor data and precall history, the task's completion
 * hook turns the response into flag changes and a broadcast. The lookup, contractor and precall
 * flags and the precall counter are guarded by syncLock, while full-sync and per-route progress
 * lives in the shared DownloadStatus.
 */
package com.belritra.mobile1.syncadapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.DownloadStatus;
import com.belritra.mobile1.framework.GcmHandler;
import com.belritra.mobile1.framework.RouteStore;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.UnauthorizedException;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ContractorDetail;
import com.belritra.mobile1.model.LookupData;
import com.belritra.mobile1.model.data.AppVersion;
import com.belritra.mobile1.model.data.OpenRoute;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.Precall;
import com.belritra.mobile1.services.AppDataService;
import com.belritra.mobile1.services.ContractorDataService;
import com.belritra.mobile1.services.EmailSettingsService;
import com.belritra.mobile1.services.LocationRefreshRateSettingsService;
import com.belritra.mobile1.services.LookupDataService;
import com.belritra.mobile1.services.PrecallHistoryService;
import com.belritra.mobile1.services.RouteService;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager {
    /**
     * Created eagerly when the class loads, so every caller of getInstance works on the same flags
     * and status.
     */
    private static final DownloadManager instance = new DownloadManager();
    /**
     * Guards the lookup, contractor and open-route flags and the precall counter and flag. Being
     * static, it is shared with the static precall state.
     */
    private static final Object syncLock = new Object();
    /**
     * Holds the full-download flag and the set of route keys being downloaded.
     * onRouteDownloadComplete reads it to choose which broadcast to send.
     */
    private static final DownloadStatus downloadStatus = new DownloadStatus();

    /**
     * Each of these three flags is set true by its start hook and false by its completion hook,
     * always under syncLock.
     */
    private boolean isDownloadingContractorOpenRoutesShipments = false;
    private boolean isDownloadingContractorData = false;
    private boolean isDownloadingLookupData = false;
    /**
     * Public and static, so other code reads it directly. It is true while
     * precallHistoryDownloadCount is above zero.
     */
    public static boolean isDownloadingPrecallHistoryData = false;
    /**
     * Counts precall tasks that have started but not yet finished. For two overlapping tasks the
     * count goes 1, 2, then 1 with the flag still true, then 0 with the flag false.
     */
    private static int precallHistoryDownloadCount = 0;


    /**
     * Extra keys carried by the completion broadcasts, so receivers can read the success flag, the
     * unauthorised flag and the user-facing message.
     */
    public static final String IsSuccessExtra = "IsSuccess";
    public static final String IsUnauthorized = "IsUnauthorized";
    public static final String MessageExtra = "Message";

    /**
     * The lock adds nothing to the returned value itself: the field is final and set once.
     */
    public static DownloadManager getInstance() {
        synchronized (syncLock) {
            return instance;
        }
    }

    /**
     * Returns the static status object, so changes made by running tasks show up to whoever holds
     * it.
     */
    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public boolean isDownloadingContractorOpenRoutesShipments() {
        synchronized (syncLock) {
            return isDownloadingContractorOpenRoutesShipments;
        }
    }

    public boolean isDownloadingContractorData() {
        synchronized (syncLock) {
            return isDownloadingContractorData;
        }
    }

    public boolean isDownloadingLookupData() {
        synchronized (syncLock) {
            return isDownloadingLookupData;
        }
    }

    /**
     * Uses a plain thread rather than an AsyncTask, so everything in the runnable, including the
     * failure-path completion hooks, runs off the main thread.
     */
    private void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Private, so the static instance is the only one.
     */
    private DownloadManager() {

    }


    public void startFullDownload() {
        // The flag is checked and set together under syncLock, so only one of two quick calls
        // passes here and downloads lookup data.
        boolean canStart;
        synchronized (syncLock) {
            canStart = !downloadStatus.isFullDownloading();
            if (canStart) {
                downloadStatus.setIsFullDownloading(true);
            }
        }
        // From here the lookup step and everything it triggers run on a new background thread, and
        // startFullDownload returns at once.
        if (canStart) {
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    onLookupDataDownloadStart();
                    // Lookup data is fetched first and alone; the other downloads start only after
                    // it returns success.
                    OperationResponse response = downloadLookupData();
                    // Called whether the lookup succeeded or failed, so the lookup flag is always
                    // cleared and lookupdata-complete is always sent.
                    onLookupDataDownloadComplete();

                    // On failure, no route or contractor task starts. Both completion hooks are
                    // fed the same failed response: the null key clears the full-download flag set
                    // above and sends download-complete, and contractor-data-complete carries the
                    // same message.
                    if (!response.isSuccess) {
                        onRouteDownloadComplete(response, null);
                        onContractorDataDownloadComplete(response);
                    } else {
                        onLookupDownloadSuccess();
                    }
                }
            });
        }
    }

    /**
     * Runs on the background thread from startFullDownload. The flag is already true from there
     * and stays true until the header task's completion hook clears it.
     */
    private void onLookupDownloadSuccess() {
        downloadStatus.setIsFullDownloading(true);
        // Location refresh rate, route headers, contractor details, open routes and app versions
        // go to the thread pool, so their order of completion is not fixed.
        new DownloadLocationRefreshRateSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Passing true makes the header task queue each route's detail task on the serial
        // executor.
        new DownloadRouteAndShipmentTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Settings settings = Settings.getInstance();
        // Contractor details are fetched only when the profile is shown; open routes below are
        // fetched either way.
        if (settings.showContractorProfile()) {
            new DownloadContractorDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        new DownloadContractorOpenRoutesShipmentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new DownloadAppVersionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Email settings go to the serial executor, so they wait behind any other serial work,
        // such as the per-route detail tasks queued on login.
        new DownloadErrorLogEmailSettings().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Skips when a full download is marked running; otherwise it marks one and downloads route
     * headers without the lookup step. Passing false spreads the per-route detail tasks over the
     * thread pool. The flag is cleared when this task's completion hook runs with a null key.
     */
    public void startDownloadForRoutes() {
        if (!downloadStatus.isFullDownloading()) {
            downloadStatus.setIsFullDownloading(true);
            new DownloadRouteAndShipmentTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Skips a route whose key is already in the downloading set. The key is added in the task's
     * onPreExecute, so a second call made after that is ignored.
     */
    public void startDownloadForRoute(Long routePKey) {
        if (!downloadStatus.isDownloadingRoute(routePKey)) {
            new DownloadRouteAndShipmentTask(routePKey).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The RouteStore refresh runs even when the detail download failed, so it then reloads
     * whatever is still stored for that route.
     */
    private OperationResponse downloadRouteAndShipments(Long routePKey) {
        OperationResponse response = downloadRouteDetails(routePKey);

        RouteStore.getInstance().updateStopsForRoute(routePKey);
        RouteStore.getInstance().updateItemGroupsForRoute(routePKey);

        return response;
    }

    /**
     * On login the detail tasks share the serial executor and run one after another in start-date
     * order; otherwise they run in parallel. The returned response covers only the headers; each
     * detail task reports through its own completion broadcast.
     */
    private OperationResponse downloadRoutesAndShipments(boolean onLogin) {
        OperationResponse response = downloadRoutesHeaders();

        if (response.isSuccess) {
            // Routes are read back from the database after the header save, so the loop covers the
            // stored routes for this driver, not the raw server list.
            List<Route> sortedRoutes = Route.getSortedByStartDate(Settings.getInstance().getDriverId());

            for (Route route : sortedRoutes) {
                new DownloadRouteAndShipmentTask(route.pKey).executeOnExecutor(
                        onLogin ? AsyncTask.SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        return response;
    }

    /**
     * The old lookup rows are deleted and the new ones saved in one transaction, so readers never
     * see a half-replaced set once it commits.
     */
    private OperationResponse downloadLookupData() {
        ActiveAndroid.beginTransaction();
        try {
            LookupData.deleteAll();
            LookupData lookupData = new LookupDataService().getLookupData();
            // A null result leaves the transaction unmarked, so the delete is rolled back, as it
            // is for an exception.
            if (lookupData == null) {
                String message = Utility.getResourceString(R.string.problem_syncing_lookupdata);
                Utility.logInfo("ETrack_DownloadManager", message);
                return OperationResponse.failed(message);
            }
            lookupData.saveAll();
            // Marks the transaction for commit; the commit happens in the finally block, after the
            // success flag is stored in Settings.
            ActiveAndroid.setTransactionSuccessful();
            Settings.getInstance().setLookupDataSuccess();
            Utility.logInfo("ETrack_DownloadManager", "Lookup Data Saved");
        } catch (Exception ex) {
            ex.printStackTrace();
            Utility.logError("ETrack_DownloadManager", ex.toString());
            // The user-facing message depends on connectivity: offline gives no_internet_for_sync,
            // anything else gives problem_syncing_data.
            if (!Utility.isOnline()) {
                return OperationResponse.failed(Utility.getResourceString(R.string.no_internet_for_sync), ex);
            }
            return OperationResponse.failed(Utility.getResourceString(R.string.problem_syncing_data), ex);
        } finally {
            ActiveAndroid.endTransaction();
        }
        return OperationResponse.success();
    }

    /**
     * The service call both fetches and stores open routes for the current driver. A null result
     * returns failure before the transaction is marked, so the finally block rolls back both the
     * delete and anything the service saved.
     */
    private OperationResponse downloadContractorOpenRoutesShipments() {
        ActiveAndroid.beginTransaction();
        try {
            // Old open routes are deleted inside a transaction, so a later failure rolls the
            // delete back and keeps them stored for this driver.
            OpenRoute.deleteAllFor(Settings.getInstance().getDriverId());
            ContractorDataService contractorDataService = new ContractorDataService();

            Utility.logInfo("ETrack_DownloadManager", String.format("Downloading Open Routes and Shipments for service provider %s", Settings.getInstance().getDriverId()));
            List<OpenRoute> openRoutes = contractorDataService.saveOpenRoutesShipmentsFor(Settings.getInstance().getDriverId());
            if (openRoutes == null) {
                return OperationResponse.failed("Open Routes and Shipments could not be saved");
            }
            ActiveAndroid.setTransactionSuccessful();
            Utility.logInfo("ETrack_DownloadManager", String.format("Downloaded Open Routes and Shipments of service provider %s.", Settings.getInstance().getDriverId()));

            Settings.getInstance().setOpenRoutesShipmentsDataSuccess();
        } catch (Exception ex) {
            Utility.logException("ETrack_DownloadManager", ex);
            // Example: if canConnectToInternet returns false, the message is the
            // no_internet_for_sync string; otherwise it is problem_syncing_data.
            String message = Utility.getResourceString(Utility.canConnectToInternet() ? R.string.problem_syncing_data : R.string.no_internet_for_sync);
            return OperationResponse.failed(message, ex);
        } finally {
            ActiveAndroid.endTransaction();
        }

        return OperationResponse.success();
    }

    /**
     * The service fetches and stores the details. A null result returns before the transaction is
     * marked, so the old rows survive and Settings is not flagged.
     */
    private OperationResponse downloadContractorDetails() {
        ActiveAndroid.beginTransaction();
        try {
            // Same pattern: all contractor details are removed first inside a transaction, which
            // is rolled back if the fetch fails.
            ContractorDetail.deleteAll();
            ContractorDataService contractorDataService = new ContractorDataService();

            Utility.logInfo("ETrack_DownloadManager", String.format("Downloading Contractor data for service provider %s", Settings.getInstance().getDriverId()));
            ContractorDetail contractorDetail = contractorDataService.saveContractorDetailsFor(Settings.getInstance().getDriverId());
            if (contractorDetail == null) {
                return OperationResponse.failed("Contractor data could not be saved");
            }
            ActiveAndroid.setTransactionSuccessful();
            Utility.logInfo("ETrack_DownloadManager", String.format("Downloaded Contractor data of service provider %s.", Settings.getInstance().getDriverId()));

            Settings.getInstance().setContractorDataSuccess();
        } catch (Exception ex) {
            Utility.logException("ETrack_DownloadManager", ex);
            String message = Utility.getResourceString(Utility.canConnectToInternet() ? R.string.problem_syncing_data : R.string.no_internet_for_sync);
            return OperationResponse.failed(message, ex);
        } finally {
            ActiveAndroid.endTransaction();
        }
        return OperationResponse.success();
    }

    /**
     * A returned value of zero counts as failure, so the stored refresh rate is replaced only by a
     * nonzero value. No transaction is used because only Settings is written.
     */
    private OperationResponse downloadLocationRefreshRateSettings() {
        try {
            LocationRefreshRateSettingsService locationRefreshSettingService = new LocationRefreshRateSettingsService();
            Utility.logInfo("ETrack_DownloadManager", "Downloading Email Settings for Error Log");
            long locationRefreshSettings = locationRefreshSettingService.getLocationRefreshRateSettings();
            if (locationRefreshSettings == 0) {
                return OperationResponse.failed("Refresh rate Settings for Location fetching could not be saved");
            }
            Settings.getInstance().setlocationRefreshRateSetting(locationRefreshSettings);
            Utility.logInfo("ETrack_DownloadManager", "Refresh rate Settings for Location fetching log");
        } catch (Exception ex) {
            Utility.logException("ETrack_DownloadManager", ex);
            String message = Utility.getResourceString(Utility.canConnectToInternet() ? R.string.problem_syncing_data : R.string.no_internet_for_sync);
            return OperationResponse.failed(message, ex);
        }
        return OperationResponse.success();
    }

    /**
     * A null setting counts as failure and leaves the stored value unchanged. Any non-null string
     * is written to Settings as it is.
     */
    private OperationResponse downloadEmailSettings() {
        try {
            EmailSettingsService emailSettingService = new EmailSettingsService();
            Utility.logInfo("ETrack_DownloadManager", "Downloading Email Settings for Error Log");
            String emailSetting = emailSettingService.getEmailSettings();
            if (emailSetting == null) {
                return OperationResponse.failed("Email Settings for Error Log could not be saved");
            }
            Settings.getInstance().setErrorLogEmailSetting(emailSetting);
            Utility.logInfo("ETrack_DownloadManager", "Downloaded Email Settings for Error Log");
        } catch (Exception ex) {
            Utility.logException("ETrack_DownloadManager", ex);
            String message = Utility.getResourceString(Utility.canConnectToInternet() ? R.string.problem_syncing_data : R.string.no_internet_for_sync);
            return OperationResponse.failed(message, ex);
        }
        return OperationResponse.success();
    }

    /**
     * Sends the installed app's version name, read from PackageManager, to the service, which
     * stores the returned versions. A null list counts as failure, and any exception, including
     * one from the package lookup, goes to the catch.
     */
    private OperationResponse downloadAppVersions() {
        try {
            AppDataService appDataService = new AppDataService();

            Utility.logInfo("ETrack_DownloadManager", String.format("Downloading App Version for Service Provider %s", Settings.getInstance().getDriverId()));

            Context context = ETrackApp.getApp().getBaseContext();
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            List<AppVersion> appVersions = appDataService.saveAppVersions(versionName);

            if (appVersions == null) {
                return OperationResponse.failed("App Version info could not be saved");
            } else {
                Utility.logInfo("ETrack_DownloadManager", String.format("Downloaded %d App Versions.", appVersions.size()));
            }

        } catch (Exception ex) {
            Utility.logException("ETrack_DownloadManager", ex);
            String message = Utility.getResourceString(Utility.canConnectToInternet() ? R.string.problem_syncing_data : R.string.no_internet_for_sync);
            return OperationResponse.failed(message, ex);
        }

        return OperationResponse.success();
    }

    private OperationResponse downloadRoutesHeaders() {
        try {
            String serviceProviderId = Settings.getInstance().getDriverId();

            Utility.logInfo("ETrack_DownloadManager", String.format("Downloading Route Headers for service provider %s", serviceProviderId));

            RouteService routeService = new RouteService();
            // The headers are fetched before any transaction opens, so a network failure here
            // leaves the stored routes untouched.
            List<Route> routes = routeService.getRouteHeadersFor(serviceProviderId);

            Utility.logInfo("ETrack_DownloadManager", String.format("Downloaded %d Route Headers", routes.size()));

            List<Long> routePKeys = new ArrayList<Long>();

            // Deleting the matching old objects, saving each new header and dropping orphans all
            // happen in one transaction, so a failure part-way leaves the previous headers intact.
            ActiveAndroid.beginTransaction();
            try {
                Route.deleteExistingRouteObjectsOnly(routes);

                for (Route route : routes) {
                    route.save();
                    routePKeys.add(route.pKey);
                }

                // Gets exactly the keys of the headers just saved, so it is judged against this
                // download.
                Route.deleteOrphanedRoutes(routePKeys);
                ActiveAndroid.setTransactionSuccessful();

                Utility.logInfo("ETrack_DownloadManager", String.format("Saved %d Route Headers: %s", routes.size(), TextUtils.join(", ", routePKeys)));
            } finally {
                ActiveAndroid.endTransaction();
            }
        } catch (UnauthorizedException ex) {
            Utility.logException("ETrack_DownloadManager", ex);
            return OperationResponse.failed(Utility.getResourceString(R.string.problem_syncing_data_unauthorised), ex);
        } catch (Exception ex) {
            Utility.logException("ETrack_DownloadManager", ex);
            String message = Utility.getResourceString(Utility.canConnectToInternet() ? R.string.problem_syncing_data : R.string.no_internet_for_sync);
            return OperationResponse.failed(message, ex);
        }

        return OperationResponse.success();
    }

    private OperationResponse downloadRouteDetails(Long routePKey) {
        try {
            RouteService routeService = new RouteService();
            // A null route means nothing is deleted or saved, and the caller still refreshes
            // RouteStore from the stored data.
            Route route = routeService.getRouteDetailsFor(Settings.getInstance().getDriverId(), routePKey);
            if (route==null){
                return OperationResponse.failed(Utility.getResourceString(R.string.problem_syncing_data));
            }

            Utility.logInfo("ETrack_DownloadManager", String.format("Downloaded Route Detail: %d / %s", route.pKey, route.routeId));

            // gets the existing stop PKeys
            List<Long> oldStopPKeys = Stop.getStopPKeys(routePKey);

            ActiveAndroid.beginTransaction();

            try {
                // Runs before the delete, while the route's old rows are still stored.
                route.updateNotifications();
                // Deleting the old entities, building stop groups and saving the new ones share
                // one transaction, so a failure keeps the previous detail.
                Route.deleteAllEntitiesFor(routePKey);
                route.setupStopGroups();
                route.saveAll();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }

            // Runs after the commit and outside the transaction. If it throws, the method returns
            // failure even though the new detail is already saved.
            Route.processAfterRouteRefresh(routePKey, oldStopPKeys);
        } catch (Exception ex) {
            Utility.logError("ETrack_DownloadManager", ex.toString());
            if (!Utility.isOnline()) {
                return OperationResponse.failed(Utility.getResourceString(R.string.no_internet_for_sync), ex);
            }
            return OperationResponse.failed(Utility.getResourceString(R.string.problem_syncing_data), ex);
        }

        return OperationResponse.success();
    }

    /**
     * A null key stands for the header download. The key goes into the downloading set before the
     * background work starts, which is what startDownloadForRoute checks.
     */
    private void onDownloadStart(Long routePKey) {
        downloadStatus.addRouteAsDownloading(routePKey);
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(new Intent("download-start").putExtra("routePKey", routePKey));
    }

    /**
     * A null key ends the full download, and a non-null key ends that route. When a per-route
     * download finishes with nothing else running, listeners get "download-route-stop-complete";
     * in every other case they get "download-complete". The analytics event is sent only when the
     * response succeeded.
     */
    private void onRouteDownloadComplete(OperationResponse response, Long routePKey) {
        if (routePKey == null) {
            downloadStatus.setIsFullDownloading(false);
        } else {
            downloadStatus.removeRouteAsDownloading(routePKey);
        }
        if (response.isSuccess) {
            Analytic.setData("BackgroundAction", "SuccessSync", "BackgroundAction", null);
        }
        // Example: the last detail task finishing with key 5 and nothing else running sends
        // download-route-stop-complete; the header task with a null key always sends
        // download-complete.
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(new Intent(
                (!downloadStatus.isDownloadingAnything() && routePKey != null) ? "download-route-stop-complete" : "download-complete")
                .putExtra(IsSuccessExtra, response.isSuccess)
                .putExtra(IsUnauthorized, response.isUnauthorized())
                .putExtra(MessageExtra, response.message)
                .putExtra("routePKey", routePKey));
    }

    /**
     * Called on the background thread from startFullDownload, so the flag is written under
     * syncLock.
     */
    private void onLookupDataDownloadStart() {
        synchronized (syncLock) {
            isDownloadingLookupData = true;
        }
    }

    /**
     * Runs even after a failed lookup, so GCM registration is attempted whenever notifications are
     * enabled.
     */
    private void onLookupDataDownloadComplete() {
        synchronized (syncLock) {
            isDownloadingLookupData = false;
        }

        if (Settings.getInstance().showNotifications()) {
            GcmHandler.registerOnGcm();
        }

        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(
                new Intent("lookupdata-complete"));
    }

    /**
     * Unlike the contractor data hooks, the open-route start and completion hooks send no
     * broadcast.
     */
    private void onContractorOpenRoutesShipmentsDownloadStart() {
        synchronized (syncLock) {
            isDownloadingContractorOpenRoutesShipments = true;
        }
    }

    private void onContractorDataDownloadStart() {
        synchronized (syncLock) {
            isDownloadingContractorData = true;
        }
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(new Intent("contractor-data-start"));
    }

    /**
     * Only clears the flag; the response is not used.
     */
    private void onContractorOpenRoutesShipmentsDownloadComplete(OperationResponse response) {
        synchronized (syncLock) {
            isDownloadingContractorOpenRoutesShipments = false;
        }
    }

    /**
     * Also called from the failed-lookup path on the background thread. In that case
     * contractor-data-complete is sent even though no contractor task ran.
     */
    private void onContractorDataDownloadComplete(OperationResponse response) {
        synchronized (syncLock) {
            isDownloadingContractorData = false;
        }
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(
                new Intent("contractor-data-complete")
                        .putExtra(IsSuccessExtra, response.isSuccess)
                        .putExtra(IsUnauthorized, response.isUnauthorized())
                        .putExtra(MessageExtra, response.message));
    }

    /**
     * The pre and post hooks are empty and the result is dropped; the only effect is the Settings
     * write inside the download method.
     */
    class DownloadLocationRefreshRateSettings extends AsyncTask<Void, Void, OperationResponse> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected OperationResponse doInBackground(Void... params) {
            return downloadLocationRefreshRateSettings();
        }

        @Override
        protected void onPostExecute(OperationResponse response) {
        }
    }

    /**
     * Same shape: the response is discarded, so a failed email settings download is only logged.
     */
    class DownloadErrorLogEmailSettings extends AsyncTask<Void, Void, OperationResponse> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected OperationResponse doInBackground(Void... params) {
            return downloadEmailSettings();
        }

        @Override
        protected void onPostExecute(OperationResponse response) {
        }
    }

    /**
     * The response is discarded; the service call's stored versions are the only effect.
     */
    class DownloadAppVersionsTask extends AsyncTask<Void, Void, OperationResponse> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected OperationResponse doInBackground(Void... params) {
            return downloadAppVersions();
        }

        @Override
        protected void onPostExecute(OperationResponse response) {
        }
    }

    /**
     * Started only when the contractor profile is shown. Its hooks set and clear
     * isDownloadingContractorData and send the start and complete broadcasts.
     */
    class DownloadContractorDataTask extends AsyncTask<Void, Void, OperationResponse> {
        @Override
        protected void onPreExecute() {
            onContractorDataDownloadStart();
        }

        @Override
        protected OperationResponse doInBackground(Void... params) {
            return downloadContractorDetails();
        }

        @Override
        protected void onPostExecute(OperationResponse response) {
            onContractorDataDownloadComplete(response);
        }
    }

    /**
     * Brackets the open-route download with its flag; nothing is broadcast.
     */
    class DownloadContractorOpenRoutesShipmentsTask extends AsyncTask<Void, Void, OperationResponse> {
        @Override
        protected void onPreExecute() {
            onContractorOpenRoutesShipmentsDownloadStart();
        }

        @Override
        protected OperationResponse doInBackground(Void... params) {
            return downloadContractorOpenRoutesShipments();
        }

        @Override
        protected void onPostExecute(OperationResponse response) {
            onContractorOpenRoutesShipmentsDownloadComplete(response);
        }
    }

    /**
     * One class covers both jobs: the boolean constructor leaves pKey null and downloads all
     * headers, and the Long constructor downloads one route's detail. onLogin matters only when
     * pKey is null.
     */
    class DownloadRouteAndShipmentTask extends AsyncTask<Void, Void, OperationResponse> {
        /**
         * Chooses the serial or the thread-pool executor for the detail tasks queued after the
         * headers.
         */
        private boolean onLogin;
        private Long pKey;

        public DownloadRouteAndShipmentTask(boolean onLogin) {
            this.onLogin = onLogin;
        }

        public DownloadRouteAndShipmentTask(Long routePKey) {
            pKey = routePKey;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Registers the key, or null for headers, before doInBackground, so the downloading
            // set and download-start go out before any network call.
            onDownloadStart(pKey);
        }

        @Override
        protected OperationResponse doInBackground(Void... routePKeys) {
            return pKey == null
                    ? downloadRoutesAndShipments(onLogin)
                    : downloadRouteAndShipments(pKey);
        }

        @Override
        protected void onPostExecute(OperationResponse response) {
            // The same key goes back to the completion hook, which removes it from the set or
            // clears the full-download flag when it is null.
            onRouteDownloadComplete(response, pKey);
        }
    }


    /**
     * The flags are set in onPreExecute and cleared in onPostExecute, both on the main thread; a
     * count keeps the flag true until the last of overlapping tasks finishes.
     */
    class DownloadPrecallHistoryTask extends AsyncTask<Void, Void, OperationResponse> {
        /**
         * Stop keys whose precall history this task fetches and replaces.
         */
        private List<Long> pKeys;

        public DownloadPrecallHistoryTask(List<Long> stopPKeys) {
            pKeys = stopPKeys;
        }

        @Override
        protected void onPreExecute() {
            onPrecallHistopryDataDownloadStart();
        }

        @Override
        protected OperationResponse doInBackground(Void... routePKeys) {
            return downloadPrecallHistory(pKeys);
        }

        @Override
        protected void onPostExecute(OperationResponse response) {
            onPrecallHistoryDownloadComplete(response);
        }
    }


    /**
     * Has no duplicate check, so calls may overlap; the counter keeps the flag true until the last
     * one finishes.
     */
    public void startDownloadForPrecallHistory(List<Long> stopPKeys) {
        new DownloadPrecallHistoryTask(stopPKeys).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The history is fetched before anything is deleted, so a failed fetch leaves the stored
     * precalls. The delete, the save and the per-stop sync stamps are not in a transaction.
     */
    private OperationResponse downloadPrecallHistory(List<Long> stopPKeys) {
        try {

            PrecallHistoryService precallHistoryDataService = new PrecallHistoryService();
            Utility.logInfo("ETrack_DownloadManager", "Downloading Precall History data for store");
            ArrayList<Precall> alPrecalls = precallHistoryDataService.getPrecallHistoryFor(stopPKeys);

            if (alPrecalls == null) {
                return OperationResponse.failed("Precall History data could not be downloaded");
            }

            Precall.deleteEntitiesForPrecallHistory(stopPKeys);
            Precall.savePrecalls(alPrecalls);
            // Each requested stop gets a last-sync stamp, including stops that had no precalls
            // returned.
            for (Long stopPKey : stopPKeys) {
                Stop.getByPKey(stopPKey).savePrecallHistoryLastSync();
            }

            Utility.logInfo("ETrack_DownloadManager", "Downloaded Precall History data of store");
        } catch (Exception ex) {
            Utility.logException("ETrack_DownloadManager", ex);
            String message = Utility.getResourceString(Utility.canConnectToInternet() ? R.string.problem_syncing_data : R.string.no_internet_for_sync);
            return OperationResponse.failed(message, ex);
        }

        return OperationResponse.success();
    }

    /**
     * Runs on the main thread after each task. The flag drops to false only when the count reaches
     * zero.
     */
    private void onPrecallHistoryDownloadComplete(OperationResponse response) {
        synchronized (syncLock) {
            precallHistoryDownloadCount--;
            isDownloadingPrecallHistoryData = precallHistoryDownloadCount > 0;
        }
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(
                new Intent("precallhistory-data-complete")
                        .putExtra(IsSuccessExtra, response.isSuccess)
                        .putExtra(IsUnauthorized, response.isUnauthorized())
                        .putExtra(MessageExtra, response.message));
    }

    /**
     * Increments before the broadcast, so a listener that checks the flag on
     * precallhistory-data-Start sees it true.
     */
    private void onPrecallHistopryDataDownloadStart() {
        synchronized (syncLock) {
            precallHistoryDownloadCount++;
            isDownloadingPrecallHistoryData = true;
        }

        LocalBroadcastManager.getInstance(ETrackApp.getApp()).
                sendBroadcast(new Intent("precallhistory-data-Start"));
    }


}
