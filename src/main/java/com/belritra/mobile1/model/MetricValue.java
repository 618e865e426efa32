/*
 * ActiveAndroid row in the MetricValues table that holds one value of a contractor metric as a
 * number, a date or a string, with a helper that gives display text.
 */
package com.belritra.mobile1.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.belritra.mobile1.framework.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

@Table(name = "MetricValues")
public class MetricValue extends Model {
    @Column(name = "Value")
    public double value;

    /**
     * The CASCADE action removes this row when its ContractorMetric row is deleted.
     */
    @Column(name = "ContractorMetric", onDelete = Column.ForeignKeyAction.CASCADE)
    public ContractorMetric metric;

    @Column(name = "DateValue")
    public Date dateValue;

    @Column(name = "stringValue")
    public String stringValue;

    @Column(name = "MetricPeriodId")
    public long metricPeriodId;

    /**
     * Prefers the date, formatted as month/day/four-digit year, then any non-empty string. The
     * numeric value is never used here, and with neither set it returns "No Data".
     */
    public String getStringData() {
        if (dateValue != null) {
            return new SimpleDateFormat("MM/dd/yyyy").format(dateValue);
        } else if (!Utility.isNullOrEmpty(stringValue)) {
            return stringValue;
        } else {
            return "No Data";
        }
    }
}
