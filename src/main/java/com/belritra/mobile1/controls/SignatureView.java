/*
 * Turns touch events into a single Path: a down starts a new sub-path, and moves and ups add a
 * line segment through every batched point. Each segment's length is added to strokeLength, which
 * isValid compares with the minimum length scaled to the screen's density; reset clears the path
 * and the length together. onDraw and getBitmap draw the same path with the same paint, so the
 * bitmap matches what was shown.
 */
package com.belritra.mobile1.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: draws the strokes made with a finger. A signature counts as valid once its
 * strokes add up to at least MIN_STROKE_LENGTH_DP, so an empty pad, a dot or a short tick is
 * refused.
 */
public class SignatureView extends View {

    private static final float STROKE_WIDTH_DP = 3f;
    private static final float MIN_STROKE_LENGTH_DP = 100f;

    /**
     * Holds every stroke since the last reset, each starting with its own moveTo.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint();
    /**
     * The last point reached; it is also set on a down, so the jump from one stroke's end to the
     * next stroke's start is never counted as length.
     */
    private float lastX;
    private float lastY;
    /**
     * Total drawn length in pixels.
     */
    private float strokeLength;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Events of a second finger and cancel events match no case here and return false, so they
        // add nothing to the path.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the stroke over.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Points batched into this event since the last one are replayed first, so fast
                // strokes keep their shape and full length.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                lineTo(x, y);
                break;
            default:
                return false;
        }

        // Set after the switch so that, after a down, the first segment is measured from the touch
        // point.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private void lineTo(float x, float y) {
        path.lineTo(x, y);
        // A segment from (0, 0) to (30, 40) adds 50px.
        strokeLength += (float) Math.hypot(x - lastX, y - lastY);
        lastX = x;
        lastY = y;
    }

    public void reset() {
        path.reset();
        strokeLength = 0;
        invalidate();
    }

    public boolean isValid() {
        // At density 2 the bar is 200px, so a single 50px segment is not enough.
        return strokeLength >= MIN_STROKE_LENGTH_DP * getResources().getDisplayMetrics().density;
    }

    /**
     * The signature in black on white, at the view's size.
     */
    public Bitmap getBitmap() {
        // The bitmap takes the view's laid-out size, so this is meant to be called after layout.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill gives the signature a background, as the ARGB_8888 bitmap starts out
        // transparent.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
