/*
 * Stands in for the camera manager of the ZXing barcode scanner library (Apache License 2.0),
 * written from what the scanner screens of this app use: it opens and closes the back camera
 * through android.hardware.Camera, starts and stops the preview on a SurfaceHolder, hands single
 * preview frames (NV21 bytes) to a Handler, and works out the framing rectangle the viewfinder
 * draws.
 */
package com.belritra.mobile1.barcodescanner.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public class CameraManager {

    private Camera camera;
    private boolean previewing;
    private int previewWidth;
    private int previewHeight;
    private final PreviewCallback previewCallback = new PreviewCallback();

    /**
     * Opens the back camera, turns on continuous focus where the camera offers it and records the
     * preview size that frames will have. A second call while the camera is open does nothing.
     */
    public synchronized void openDriver() throws IOException {
        if (camera != null) {
            return;
        }
        Camera theCamera = Camera.open();
        if (theCamera == null) {
            throw new IOException("No back-facing camera");
        }
        Camera.Parameters parameters = theCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                theCamera.setParameters(parameters);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                theCamera.setParameters(parameters);
            }
        }
        Camera.Size size = theCamera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera = theCamera;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.release();
            camera = null;
            previewing = false;
            previewCallback.setHandler(null, 0);
        }
    }

    /**
     * Shows the preview on the given surface. Frames requested before this call are delivered
     * once the preview runs.
     */
    public synchronized void startPreview(SurfaceHolder holder) throws IOException {
        if (camera != null && !previewing) {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
        previewCallback.setHandler(null, 0);
    }

    /**
     * Asks for the next preview frame: it is sent to the handler as message {@code what}, with the
     * NV21 bytes as obj, the frame width as arg1 and its height as arg2. Does nothing while the
     * camera is closed.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null) {
            previewCallback.setHandler(handler, what);
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * The rectangle the user should aim the barcode into, centred in a view of the given size: three
     * quarters of its width and half of its height.
     */
    public Rect getFramingRect(int viewWidth, int viewHeight) {
        int width = viewWidth * 3 / 4;
        int height = viewHeight / 2;
        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    private class PreviewCallback implements Camera.PreviewCallback {
        private Handler handler;
        private int what;

        synchronized void setHandler(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler target;
            int message;
            synchronized (this) {
                target = handler;
                message = what;
                // One frame per request, so the handler is dropped once it has its frame.
                handler = null;
            }
            if (target != null) {
                target.obtainMessage(message, previewWidth, previewHeight, data).sendToTarget();
            }
        }
    }
}
