package com.belritra.mobile1.model;

public enum TransactionStatus {
    /**
     * Four states a transaction can hold.
     */
    Pending, Queued, Processed, Failed
}
