/*
 * Contract a scanning activity fulfils for the decoder: it supplies the viewfinder, a handler and
 * the camera manager, and it receives each decoded result with its bitmap.
 */
package com.belritra.mobile1.barcodescanner;

import android.graphics.Bitmap;
import android.os.Handler;

import com.belritra.mobile1.barcodescanner.camera.CameraManager;
import com.google.zxing.Result;

public interface IDecoderActivity {
    public ViewfinderView getViewfinder();

    public Handler getHandler();

    public CameraManager getCameraManager();

    public void handleDecode(Result rawResult, Bitmap barcode);

}
