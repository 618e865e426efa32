/*
 * Persists metric periods as key/value pairs. getAll returns them sorted by value, and getByPKey
 * looks up one period by key. A list of periods can be turned into an array of values as text, or
 * into a LinkedHashMap from key to value text in list order.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Table(name = "MetricPeriods")
public class MetricPeriod extends Model {
    @Column(name = "PKey")
    public Long pKey;

    @Column(name = "Value")
    public Long value;

    public MetricPeriod() {
    }

    public MetricPeriod(long pKey, long value) {
        this.pKey = pKey;
        this.value = value;
    }

    public static MetricPeriod getByPKey(Long pKey) {
        return new Select()
                .from(MetricPeriod.class)
                .where("PKey=?", pKey)
                .executeSingle();
    }

    public static List<MetricPeriod> getAll() {
        return new Select()
                .from(MetricPeriod.class)
                .orderBy("Value")
                .execute();
    }

    /**
     * Uses toString, so each entry is the value in decimal; a period with value 30 becomes "30".
     */
    public static String[] convert(List<MetricPeriod> metricPeriods) {
        List<String> items = new ArrayList<String>();
        for (MetricPeriod metricPeriod : metricPeriods) {
            items.add(metricPeriod.toString());
        }
        return items.toArray(new String[items.size()]);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * A repeated pKey overwrites the earlier entry's text but keeps that entry's original position
     * in the map.
     */
    public static Map<Long, String> Map(List<MetricPeriod> availableMetricPeriods) {
        Map<Long, String> metricPeriods = new LinkedHashMap<Long, String>();

        for (MetricPeriod metricPeriod : availableMetricPeriods) {
            metricPeriods.put(metricPeriod.pKey, String.valueOf(metricPeriod.value));
        }

        return metricPeriods;
    }
}
