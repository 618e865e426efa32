package com.belritra.mobile1.charting.utils;

/**
 * Object representing a selected value on the chart (some Entry instance).
 * 
 * 
 */
public class Highlight {

    /**
     * the x-index of the highlighted value
     */
    private int mXIndex = 0;

    /**
     * the index of the dataset the highlighted value is in
     */
    private int mDataSetIndex = 0;

    /**
     * constructor
     */
    public Highlight(int x, int dataSetIndex) {
        this.mXIndex = x;
        this.mDataSetIndex = dataSetIndex;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    public int getXIndex() {
        return mXIndex;
    }

    // //////////////////////////////////
    // HELPERS

    /**
     * compare if this highlight is equal to another one
     */
    public boolean equalTo(Highlight h) {
        // A null highlight is never equal, so callers can pass a missing previous selection
        // without checks.
        if (h == null)
            return false;
        else {
            // Two highlights match only when both the dataset index and the x-index agree.
            if (this.mDataSetIndex == h.mDataSetIndex && this.mXIndex == h.mXIndex)
                return true;
            else
                return false;
        }
    }
}
