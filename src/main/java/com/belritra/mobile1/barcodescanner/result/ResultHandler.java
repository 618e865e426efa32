/*
 * Stands in for the result handler base of the ZXing barcode scanner library (Apache License
 * 2.0), written from what ResultHandlerFactory, its subclasses and DecoderActivity use: it holds
 * a decoded barcode with its parsed form, and each kind of result names its display title.
 */
package com.belritra.mobile1.barcodescanner.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

public abstract class ResultHandler {

    protected final Activity activity;
    protected final ParsedResult result;
    protected final Result rawResult;

    protected ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        this.activity = activity;
        this.result = result;
        this.rawResult = rawResult;
    }

    /**
     * String resource naming the kind of result.
     */
    public abstract int getDisplayTitle();
}
