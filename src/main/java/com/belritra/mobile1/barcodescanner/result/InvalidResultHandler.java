/*
 * Differs from ResultHandler only by returning the result_invalid title. Its package-private
 * constructor means only this package, such as the factory's default case, creates it.
 */
package com.belritra.mobile1.barcodescanner.result;

import android.app.Activity;

import com.belritra.mobile1.R;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Handler for invalid results.
 */
public class InvalidResultHandler extends ResultHandler {

    InvalidResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        super(activity, result, rawResult);
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_invalid;
    }

}
