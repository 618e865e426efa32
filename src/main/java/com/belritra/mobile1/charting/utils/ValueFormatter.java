package com.belritra.mobile1.charting.utils;

/**
 * Generic interface for a value-formatter. You can create your own formatter by implementing this interface.
 * 
 */
public interface ValueFormatter {

    /**
     * Called when drawing any label, used to change numbers into formatted strings.
     * 
     * @param value the value to be formatted
     */
    public String getFormattedValue(float value);

}
