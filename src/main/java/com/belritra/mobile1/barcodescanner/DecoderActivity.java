/*
 * Stands in for the decoder activity of the ZXing barcode scanner library (Apache License 2.0),
 * written from its subclasses in activities (AddItemBarcodeScanActivity, LoadInOutActivity,
 * RapidScanActivity, ItemBarcodeScanActivity, CreatePalletActivity) and IDecoderActivity.
 * Subclasses call super.onCreate and then set their own layout, which holds a SurfaceView with id
 * preview_view and a ViewfinderView with id viewfinder_view; so the camera is opened in onResume,
 * once the layout exists, and released in onPause. Each requested preview frame (NV21 bytes) is
 * decoded with zxing on a decode thread; a frame without a barcode requests the next one, and a
 * decoded barcode comes back to the main thread through handleDecode. After a barcode the scanner
 * waits until the subclass calls restartScanner.
 */
package com.belritra.mobile1.barcodescanner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.BaseActivity;
import com.belritra.mobile1.barcodescanner.camera.CameraManager;
import com.belritra.mobile1.barcodescanner.data.Preferences;
import com.belritra.mobile1.barcodescanner.result.InvalidResultHandler;
import com.belritra.mobile1.barcodescanner.result.ResultHandler;
import com.belritra.mobile1.barcodescanner.result.ResultHandlerFactory;
import com.belritra.mobile1.framework.Utility;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public abstract class DecoderActivity extends BaseActivity implements IDecoderActivity, SurfaceHolder.Callback {

    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    /**
     * Pause before scanning again after a barcode of a kind the scanner does not accept.
     */
    private static final int INVALID_RESULT_DELAY = 2000;

    private CameraManager cameraManager;
    private ViewfinderView viewfinderView;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();

    /**
     * Main-thread handler: gets the decode outcome of each frame from the decode thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case DECODE_SUCCEEDED:
                    handleDecode((Result) message.obj, null);
                    break;
                case DECODE_FAILED:
                    restartScanner();
                    break;
            }
        }
    };

    /**
     * Subclasses must call this first and then set their layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        multiFormatReader.setHints(getDecodeHints());
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraManager = new CameraManager();
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);
        surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();

        try {
            cameraManager.openDriver();
        } catch (IOException | RuntimeException e) {
            Utility.logException("ETrack_CameraManager", e, "Camera could not be opened for scanning");
            showShortToast(getString(R.string.scanner_camera_unavailable));
            finish();
            return;
        }

        decodeThread = new HandlerThread("BarcodeDecoder");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };

        // The preview can only start once the surface exists; the first frame is requested now
        // and arrives when the preview runs.
        if (hasSurface) {
            startPreview(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
        restartScanner();
    }

    @Override
    protected void onPause() {
        if (cameraManager != null) {
            cameraManager.stopPreview();
            cameraManager.closeDriver();
        }
        if (decodeThread != null) {
            decodeThread.quit();
            try {
                decodeThread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            decodeThread = null;
            decodeHandler = null;
        }
        // A decode that finished while the thread was stopping must not reach the subclass.
        handler.removeCallbacksAndMessages(null);
        if (!hasSurface && surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            cameraManager.startPreview(holder);
        } catch (IOException e) {
            Utility.logException("ETrack_CameraManager", e, "Camera preview could not be started");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Asks the camera for the next frame to decode. Does nothing while the camera is closed, so it
     * is safe from delayed callbacks that run after the screen has been paused.
     */
    public void restartScanner() {
        if (cameraManager != null && decodeHandler != null) {
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    /**
     * Runs on the decode thread: the whole frame is searched, the viewfinder rectangle only helps
     * the user aim.
     */
    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            // No barcode in this frame.
        } finally {
            multiFormatReader.reset();
        }
        if (rawResult != null) {
            handler.obtainMessage(DECODE_SUCCEEDED, rawResult).sendToTarget();
        } else {
            handler.sendEmptyMessage(DECODE_FAILED);
        }
    }

    /**
     * The formats follow the fixed scanner Preferences.
     */
    private Map<DecodeHintType, Object> getDecodeHints() {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if (Preferences.KEY_DECODE_1D) {
            formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
        }
        if (Preferences.KEY_DECODE_QR) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        if (Preferences.KEY_DECODE_DATA_MATRIX) {
            formats.add(BarcodeFormat.DATA_MATRIX);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return hints;
    }

    /**
     * A barcode of a kind the result factory does not accept is reported and scanning resumes
     * after a pause; any other barcode goes to the subclass as text.
     */
    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
        if (resultHandler instanceof InvalidResultHandler) {
            showShortToast(getString(resultHandler.getDisplayTitle()));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartScanner();
                }
            }, INVALID_RESULT_DELAY);
        } else {
            onScanSuccess(rawResult.getText());
        }
    }

    protected abstract void onScanSuccess(String barcode);

    @Override
    public ViewfinderView getViewfinder() {
        return viewfinderView;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public CameraManager getCameraManager() {
        return cameraManager;
    }
}
