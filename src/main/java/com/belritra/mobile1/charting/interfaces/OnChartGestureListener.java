/*
 * Callbacks for long-press, double-tap, single-tap and fling gestures on a chart, each passed the
 * raw MotionEvent(s).
 */
package com.belritra.mobile1.charting.interfaces;

import android.view.MotionEvent;

public interface OnChartGestureListener {

    void onChartLongPressed(MotionEvent me);

    void onChartDoubleTapped(MotionEvent me);

    void onChartSingleTapped(MotionEvent me);

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);
}
