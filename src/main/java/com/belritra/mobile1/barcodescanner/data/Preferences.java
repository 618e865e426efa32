/*
 * Fixed scanner settings: front light and reverse image are off, and 1D, QR and Data Matrix
 * decoding are on; the private constructor blocks instances.
 */
package com.belritra.mobile1.barcodescanner.data;

public class Preferences {

    public static final boolean KEY_FRONT_LIGHT = false;
    public static final boolean KEY_REVERSE_IMAGE = false;

    public static final boolean KEY_DECODE_1D = true;
    public static final boolean KEY_DECODE_QR = true;
    public static final boolean KEY_DECODE_DATA_MATRIX = true;

    private Preferences() {
    }
}
