/*
 * Lists time units from milliseconds up to days.
 */
package com.belritra.mobile1.framework;

public enum TimeIntervalUnit {
    Milliseconds,
    Seconds,
    Minutes,
    Hours,
    Days;
}
