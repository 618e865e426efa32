package com.belritra.mobile1.charting.interfaces;

import com.belritra.mobile1.charting.data.Entry;

/**
 * Receives selection changes on a chart, either a selected Entry with its dataset index or a
 * cleared selection.
 */
public interface OnChartValueSelectedListener {

    /**
     * Called when a value has been selected inside the chart.
     * 
     * @param e The selected Entry
     * @param dataSetIndex The index in the datasets array of the data object the Entry is in.
     */
    public void onValueSelected(Entry e, int dataSetIndex);

    /**
     * Called when the selection is cleared, so no Entry is selected any more.
     */
    public void onNothingSelected();
}
