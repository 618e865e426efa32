package com.belritra.mobile1.model;

/**
 * A stop kind coded as one letter: "P" maps to Pickup, and anything else, null included, maps to
 * DropOff. toString returns the letter.
 */
public enum StopType {
    Pickup, DropOff;

    public static StopType mapFrom(String value) {
        return "P".equals(value) ? Pickup : DropOff;
    }

    @Override
    public String toString() {
        return this == Pickup ? "P" : "D";
    }
}
