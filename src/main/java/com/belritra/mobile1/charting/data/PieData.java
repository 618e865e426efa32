package com.belritra.mobile1.charting.data;

import java.util.ArrayList;

/**
 * What a pie chart shows: the x labels (one per slice, also the legend labels) and the data set.
 */
public class PieData {

    private final ArrayList<String> mXVals;
    private final PieDataSet mDataSet;

    public PieData(ArrayList<String> xVals, PieDataSet dataSet) {
        mXVals = xVals;
        mDataSet = dataSet;
    }

    public ArrayList<String> getXVals() {
        return mXVals;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }
}
