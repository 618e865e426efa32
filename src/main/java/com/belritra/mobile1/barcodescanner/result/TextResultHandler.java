/*
 * Stands in for the plain-text result handler of the ZXing barcode scanner library (Apache
 * License 2.0), written from ResultHandlerFactory, which gives it every TEXT result.
 */
package com.belritra.mobile1.barcodescanner.result;

import android.app.Activity;

import com.belritra.mobile1.R;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

public final class TextResultHandler extends ResultHandler {

    TextResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        super(activity, result, rawResult);
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_text;
    }
}
