package com.belritra.mobile1.charting.data;

/**
 * One value of a chart, at the x index of its label.
 */
public class Entry {

    private float mVal;
    private int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
