/*
 * Three-way classification of an arrival as early, on time or late.
 */
package com.belritra.mobile1.model;

public enum ArrivalStatus {
    EARLY, ON_TIME, LATE;
}
