/*
 * Links the numeric upgrade-status codes used in replies to enum constants. Each constant stores
 * its code, and fromInt searches the constants for a matching one.
 */
package com.belritra.mobile1.model;

public enum AppUpgradeRequiredStatus {
    UpgradeNotRequired(0), MustUpgrade(1), CanUpgradeLater(2);

    private final int _statusValue;

    AppUpgradeRequiredStatus(int numVal) {
        this._statusValue = numVal;
    }

    public int getStatusValue() {
        return this._statusValue;
    }

    /**
     * Linear scan over values(). Any code other than 0, 1 or 2 returns null (for example
     * fromInt(5)), so callers must handle null.
     */
    public static AppUpgradeRequiredStatus fromInt(int numVal) {
        AppUpgradeRequiredStatus accStatus = null;
        for (AppUpgradeRequiredStatus status : values()) {
            if (status.getStatusValue() == numVal) {
                accStatus = status;
                break;
            }
        }
        return accStatus;
    }
}
