/*
 * Precall states, parsed from their exact names.
 */
package com.belritra.mobile1.model;

public enum PreCallStatus {
    NotDone,
    Succeeded,
    InComplete;

    /**
     * valueOf needs the exact constant name, case included. Any other text throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static PreCallStatus mapFrom(String precallStatus) {
        return PreCallStatus.valueOf(precallStatus);
    }
}
