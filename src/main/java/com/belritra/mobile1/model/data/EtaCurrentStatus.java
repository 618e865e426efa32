/*
 * Names three states an estimated arrival time can be in: in the past, thirty minutes ahead, or
 * further in the future.
 */
package com.belritra.mobile1.model.data;

public enum  EtaCurrentStatus {
    InPast,
    ThirtyMinutesAhead,
    InFuture,
}
