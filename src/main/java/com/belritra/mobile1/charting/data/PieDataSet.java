package com.belritra.mobile1.charting.data;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * The slices of a pie chart, with their colours and the gap between slices.
 */
public class PieDataSet {

    private final ArrayList<Entry> mYVals;
    /**
     * the data set's name; the legend shows the x values instead
     */
    private final String mLabel;

    /**
     * the gap between two slices, in degrees
     */
    private float mSliceSpace = 0f;

    private ArrayList<Integer> mColors = new ArrayList<>();

    public PieDataSet(ArrayList<Entry> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public ArrayList<Entry> getEntries() {
        return mYVals;
    }

    public void setSliceSpace(float degrees) {
        mSliceSpace = degrees;
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }

    /**
     * Colours are used in turn: entry i gets colour i, repeating when there are fewer colours.
     */
    public void setColors(ArrayList<Integer> colors) {
        mColors = colors;
    }

    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    /**
     * The sum of the values' sizes, which the slices share.
     */
    public float getYValueSum() {
        float sum = 0f;
        for (Entry entry : mYVals) {
            sum += Math.abs(entry.getVal());
        }
        return sum;
    }
}
