/*
 * Three-way outcome: success, partial success or failure.
 */
package com.belritra.mobile1.model;

public enum ResponseStatus {
    Success,
    PartialSuccess,
    Failure;
}
