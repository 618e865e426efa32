/*
 * Maps the app's runtime permissions to Android manifest permission strings and back, and gives
 * each one a display group name and a request code. Because toString returns the manifest string,
 * getPermission(p.toString()) yields p for each of the five constants.
 */
package com.belritra.mobile1.framework;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

public enum Permission {
    GPSLocation,
    CellLocation,
    Camera,
    CallPhone,
    PhoneState;

    @Override
    public String toString() {
        switch (this) {
            case GPSLocation:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case CellLocation:
                return Manifest.permission.ACCESS_COARSE_LOCATION;
            case Camera:
                return Manifest.permission.CAMERA;
            case CallPhone:
                return Manifest.permission.CALL_PHONE;
            case PhoneState:
                return Manifest.permission.READ_PHONE_STATE;
            default:
                return super.toString();
        }
    }

    /**
     * Returns null for any string other than the five mapped manifest permissions. A null argument
     * throws a NullPointerException, because a switch on a String dereferences it.
     */
    public static Permission getPermission(String stringValue) {
        switch (stringValue) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return GPSLocation;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return CellLocation;
            case Manifest.permission.CAMERA:
                return Camera;
            case Manifest.permission.CALL_PHONE:
                return CallPhone;
            case Manifest.permission.READ_PHONE_STATE:
                return PhoneState;
            default:
                return null;
        }
    }

    /**
     * Fine and coarse location share the Location group, and call phone and phone state share
     * Phone, so related permissions show one group name.
     */
    public String permissionGroupName() {
        switch (this) {
            case GPSLocation:
            case CellLocation:
                return "Location";
            case Camera:
                return "Camera";
            case CallPhone:
            case PhoneState:
                return "Phone";
            default:
                return this.toString();
        }
    }

    /**
     * The codes are distinct across the five constants, so a permission result callback can tell
     * which request it answers.
     */
    public int requestCode() {
        switch (this) {
            case GPSLocation:
                return 1;
            case CellLocation:
                return 2;
            case Camera:
                return 5;
            case CallPhone:
                return 6;
            case PhoneState:
                return 7;
            default:
                return -1;
        }
    }

    public static List<Permission> getAllPermissions() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(GPSLocation, CellLocation, Camera, CallPhone, PhoneState);
    }
}
