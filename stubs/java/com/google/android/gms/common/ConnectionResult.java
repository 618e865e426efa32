// Stand-in for Play services' ConnectionResult, written for this project.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
