package com.belritra.mobile1.charting.utils;

import com.belritra.mobile1.charting.data.Entry;

/**
 * Interface for providing custom colors for individual
 * entries.
 * 
 */
public interface ColorFormatter {

    /**
     * Returns the color for the given entry by providing the entry and the dataset-index.
     * 
     * @param dataSetIndex the index of the DataSet the drawn Entry belongs to
     */
    public int getColor(Entry entry, int dataSetIndex);

}
