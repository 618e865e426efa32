/*
 * Runs a one-time upgrade when the installed version code differs from the stored one. It records
 * the new code first. If a user is logged in, it removes the first-launch key, saves an image
 * transaction for each photo of the driver's current route stops, deletes other photo files and
 * logs the user out.
 */
package com.belritra.mobile1.framework;

import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.handlers.UserSessionHandler;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpgradeHandler {
    private static UpgradeHandler instance;

    public static UpgradeHandler getInstance() {
        if (instance == null) {
            instance = new UpgradeHandler();
        }
        return instance;
    }

    /**
     * Example: stored code 1 and installed code 5 stores 5. If a user is logged in, it upgrades
     * and logs out. The next launch finds 5 equal to 5 and does nothing.
     */
    public void handle() {
        int appVersionCode = SystemInformation.getApplicationVersionCode();
        if (Settings.getInstance().getAppVersionCode() != appVersionCode) {
            Settings.getInstance().setAppVersionCode(appVersionCode);
            if (Utility.isLoggedIn()) {
                upgrade();
                UserSessionHandler.logoutUser(null, ETrackApp.getApp().getApplicationContext());
            }
        }
    }

    private void upgrade() {
        Settings.getInstance().removeFirstLaunch();
        // Runs after removeFirstLaunch and before the log line. The caller then logs out, which
        // clears the settings this step relied on, such as the driver id.
        echoToFoxtrot_CreateImageTransactionsForPendingShipmentPhotos();
        Utility.logInfo("ETrack_Upgrade", "Upgrade performed");
    }

    private void echoToFoxtrot_CreateImageTransactionsForPendingShipmentPhotos() {
        // The full photo list is collected first. Photos of current stops are taken off it, and
        // whatever remains is deleted.
        List<String> shipmentPhotosToRemove = getAllShipmentPhotos();
        List<Long> stopPKeys = getRouteStopPKeys();
        for (Long stopPKey : stopPKeys) {
            ArrayList<String> shipmentPhotosPath = getShipmentPhotos(stopPKey.toString());
            for (String filePath : shipmentPhotosPath) {
                ImageTransaction image = new ImageTransaction(filePath, "", new Date());
                image.save();
                // indexOf compares path strings exactly, so a photo is spared from deletion only
                // when both listings give the same path text.
                int index = shipmentPhotosToRemove.indexOf(filePath);
                if (index >= 0)
                    shipmentPhotosToRemove.remove(index);
            }
        }

        for (String imagePathToRemove : shipmentPhotosToRemove) {
            File imageFile = new File(imagePathToRemove);
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
    }

    /**
     * Flattens the stop keys of every route stored for the current driver id.
     */
    private List<Long> getRouteStopPKeys() {
        List<Route> routes = Route.getFor(Settings.getInstance().getDriverId());
        List<Long> stopPKeys = new ArrayList<>();
        for (Route route : routes) {
            for (Stop stop : route.getStops()) {
                stopPKeys.add(stop.pKey);
            }
        }
        return stopPKeys;
    }

    /**
     * Prefers the processed directory for the stop and falls back to the plain photo directory
     * when that returns null.
     */
    private ArrayList<String> getShipmentPhotos(String stopPKey) {
        String shipmentPhotosDirectory = Utility.Storage.getShipmentPhotosProcessedDirectory(stopPKey);
        if (shipmentPhotosDirectory == null) {
            shipmentPhotosDirectory = Utility.Storage.getShipmentPhotosDirectory(stopPKey);
        }
        return Utility.Storage.getFilesAtPath(shipmentPhotosDirectory);
    }

    /**
     * Looks only one level deep: files from each stop subdirectory are collected, and files lying
     * directly in the base directory are ignored.
     */
    private List<String> getAllShipmentPhotos() {
        List<String> shipmentPhotosPath = new ArrayList<>();

        File shipmentPhotosBaseDirectory = new File(Utility.Storage.getShipmentPhotosDirectory());
        if (shipmentPhotosBaseDirectory.exists()) {
            for (File stopDirectory : shipmentPhotosBaseDirectory.listFiles()) {
                if (stopDirectory.isDirectory()) {
                    ArrayList<String> shipmentPhotos = Utility.Storage.getFilesAtPath(stopDirectory.getPath());
                    for (String shipmentPhoto : shipmentPhotos) {
                        shipmentPhotosPath.add(shipmentPhoto);
                    }
                }
            }
        }

        return shipmentPhotosPath;
    }
}
