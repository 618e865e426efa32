package com.belritra.mobile1.model;

/**
 * Four stop states. mapFrom needs the exact, case-sensitive constant name, or valueOf throws.
 */
public enum StopStatus {
    Pending, Arrived, Completed, Attempted;

    public static StopStatus mapFrom(String value) {
        return StopStatus.valueOf(value);
    }
}
