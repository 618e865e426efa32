package com.belritra.mobile1.barcodescanner.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

/**
 * Factory class that can take a decoded barcode result and spit out a
 * {@link ResultHandler} that knows how to display and act on that result.
 */
public final class ResultHandlerFactory {

    private ResultHandlerFactory() {
    }

    /**
     * Only TEXT and PRODUCT results get dedicated handlers; every other parsed type falls through
     * to the invalid-result handler rather than being rejected.
     */
    public static ResultHandler makeResultHandler(Activity activity,
                                                  Result rawResult) {
        ParsedResult result = parseResult(rawResult);
        switch (result.getType()) {
            case TEXT:
                return new TextResultHandler(activity, result, rawResult);
            case PRODUCT:
                return new ProductResultHandler(activity, result, rawResult);
            default:
                return new InvalidResultHandler(activity, result, rawResult);
        }
    }

    private static ParsedResult parseResult(Result rawResult) {
        // ZXing's parser classifies the raw decode into a typed result such as text or product.
        return ResultParser.parseResult(rawResult);
    }

}
