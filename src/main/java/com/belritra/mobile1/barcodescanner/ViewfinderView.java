/*
 * Stands in for the viewfinder view of the ZXing barcode scanner library (Apache License 2.0),
 * written from what the scanner screens of this app use: a view laid over the camera preview
 * that darkens everything outside the framing rectangle and marks the rectangle with a border and
 * a red centre line.
 */
package com.belritra.mobile1.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.belritra.mobile1.barcodescanner.camera.CameraManager;

public class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_WIDTH = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the activity has handed over its camera manager.
        if (cameraManager == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        Rect frame = cameraManager.getFramingRect(width, height);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(FRAME_WIDTH);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);

        paint.setColor(Color.RED);
        int middle = frame.centerY();
        canvas.drawLine(frame.left, middle, frame.right, middle, paint);
    }
}
