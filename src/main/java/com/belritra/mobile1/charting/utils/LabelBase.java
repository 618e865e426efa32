package com.belritra.mobile1.charting.utils;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * base class for axis objects (labels)
 * 
 */
public abstract class LabelBase {

    /**
     * the size of the x-label text, default 10
     */
    private float mTextSize = 10f;

    /**
     * the text color to use
     */
    private int mTextColor = Color.BLACK;

    /**
     * the custom typeface to be set
     */
    private Typeface mTypeface;

    /**
     * constructor
     */
    public LabelBase() {

        // Stored in pixels, so the 10dp default scales with screen density.
        mTextSize = Utils.convertDpToPixel(10f);
    }

    /**
     * set the size of the label text, default size = 10dp, max = 16dp, min = 6dp (the grid density is applied to these
     * values)
     * 
     * @param size the text size in dp
     */
    public void setTextSize(float size) {

        // Sizes outside 6 to 16dp are clamped rather than rejected, so a size of 20 is drawn as
        // 16dp and 2 as 6dp.
        if (size > 16f)
            size = 16f;
        if (size < 6f)
            size = 6f;
        // Converted once here; getTextSize returns pixels, not the dp value passed in.
        mTextSize = Utils.convertDpToPixel(size);
    }

    /**
     * returns the size of the label text in pixels
     */
    public float getTextSize() {
        return mTextSize;
    }

    public void setTypeface(Typeface t) {
        mTypeface = t;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
