/*
 * Declares what a chart exposes to helpers: its y range, content offsets and rectangle, x and y
 * deltas, pixel size and view.
 */
package com.belritra.mobile1.charting.interfaces;

import android.graphics.RectF;
import android.view.View;

public interface ChartInterface {

    float getYChartMin();

    float getYChartMax();

    float getOffsetLeft();

    float getOffsetTop();

    float getOffsetRight();

    float getOffsetBottom();

    RectF getContentRect();

    float getDeltaX();

    float getDeltaY();

    int getWidth();

    int getHeight();

    View getChartView();
}
