package com.belritra.mobile1.charting.utils;

/**
 * The chart's legend: one coloured square (form) and label per x value. Sizes and spaces are set
 * in dp and kept in pixels.
 */
public class Legend extends LabelBase {

    public enum LegendPosition {
        BELOW_CHART_CENTER
    }

    private LegendPosition mPosition = LegendPosition.BELOW_CHART_CENTER;

    /**
     * the size of the squares, default 8dp
     */
    private float mFormSize = Utils.convertDpToPixel(8f);

    /**
     * the space between two entries on a line, default 6dp
     */
    private float mXEntrySpace = Utils.convertDpToPixel(6f);

    /**
     * the space between two lines, default 5dp
     */
    private float mYEntrySpace = Utils.convertDpToPixel(5f);

    /**
     * the space between a square and its label
     */
    private float mFormToTextSpace = Utils.convertDpToPixel(5f);

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }

    public void setFormSize(float size) {
        mFormSize = Utils.convertDpToPixel(size);
    }

    public float getFormSize() {
        return mFormSize;
    }

    public void setXEntrySpace(float space) {
        mXEntrySpace = Utils.convertDpToPixel(space);
    }

    public float getXEntrySpace() {
        return mXEntrySpace;
    }

    public void setYEntrySpace(float space) {
        mYEntrySpace = Utils.convertDpToPixel(space);
    }

    public float getYEntrySpace() {
        return mYEntrySpace;
    }

    public float getFormToTextSpace() {
        return mFormToTextSpace;
    }
}
