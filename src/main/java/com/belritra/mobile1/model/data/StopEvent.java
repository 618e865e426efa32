/*
 * Lists the stop events as enum constants; Arrive is the only one.
 */
package com.belritra.mobile1.model.data;

public enum StopEvent {
    Arrive
}
