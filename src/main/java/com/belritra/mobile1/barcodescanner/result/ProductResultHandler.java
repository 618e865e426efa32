/*
 * Stands in for the product-code result handler of the ZXing barcode scanner library (Apache
 * License 2.0), written from ResultHandlerFactory, which gives it every PRODUCT result (UPC and
 * EAN codes).
 */
package com.belritra.mobile1.barcodescanner.result;

import android.app.Activity;

import com.belritra.mobile1.R;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

public final class ProductResultHandler extends ResultHandler {

    ProductResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        super(activity, result, rawResult);
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_product;
    }
}
