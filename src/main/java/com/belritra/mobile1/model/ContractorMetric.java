/*
 * Stores one named metric for a contractor and links it to MetricValue rows through the
 * ContractorMetric column. Values added in memory with addMetricValue are written only by saveAll.
 * Reads always go back to the database through getMetricValues. A default value is chosen lazily:
 * the value for the configured default period on period-based metrics, otherwise the first stored
 * value.
 */
package com.belritra.mobile1.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belritra.mobile1.framework.Settings;

import java.util.ArrayList;
import java.util.List;

@Table(name = "ContractorMetrics")
public class ContractorMetric extends Model {

    @Column(name = "ContractorId")
    public String contractorId;

    @Column(name = "Name")
    public String name;

    @Column(name = "MaxValue")
    public double maxValue;

    @Column(name = "Description")
    public String description;

    @Column(name = "IsChartType")
    public boolean isChartType;

    @Column(name = "IsBasedOnPeriod")
    public boolean isBasedOnPeriod;

    /**
     * Holds values waiting for saveAll. getMetricValues ignores this list and queries stored rows
     * only.
     */
    private final List<MetricValue> metricValues = new ArrayList<>();

    public List<MetricValue> getMetricValues() {
        // Returns the MetricValue rows whose ContractorMetric column refers to this metric.
        return getMany(MetricValue.class, "ContractorMetric");
    }

    public void saveAll() {
        // Must come before the loop, so this metric is stored before each value is saved with a
        // reference to it.
        save();
        for (MetricValue mv : metricValues) {
            mv.metric = this;
            mv.save();
        }
    }

    public static List<ContractorMetric> getFor(String contractorId) {
        // Matches the contractor id ignoring case and orders results by metric name. A null
        // contractorId throws NullPointerException.
        return new Select().from(ContractorMetric.class).where("LOWER(ContractorId) = ?", contractorId.toLowerCase()).orderBy("Name").execute();
    }

    public void addMetricValue(MetricValue mv) {
        this.metricValues.add(mv);
    }

    private MetricValue defaultMetricValue;

    public MetricValue getDefaultMetricValue() {
        // Recomputed only while null. When nothing matches, the search runs again on every call.
        if (this.defaultMetricValue == null) setDefaultMetricValue();
        return this.defaultMetricValue;
    }

    public void setDefaultMetricValue() {
        List<MetricValue> metricValues = getMetricValues();
        // No stored values leaves defaultMetricValue unchanged.
        if (metricValues.size() == 0) return;

        if (isBasedOnPeriod) {
            // Period-based metrics take their default from the period id held in Settings.
            final Long PeriodId = Settings.getInstance().getDefaultMetricPeriodId();
            for (MetricValue metricValue : metricValues) {
                if (metricValue.metricPeriodId == PeriodId) {
                    defaultMetricValue = metricValue;
                    break;
                }
            }
        } else {
            // Metrics not based on a period use the first row the query returned.
            defaultMetricValue = metricValues.get(0);
        }
    }

    /**
     * Makes the same choice as setDefaultMetricValue but for the given period and without caching.
     * Returns null when there are no values or none matches.
     */
    public MetricValue getMetricValueForPeriod(Long periodId) {
        List<MetricValue> metricValues = getMetricValues();
        if (metricValues.size() == 0) return null;
        MetricValue metricValue = null;
        if (isBasedOnPeriod) {
            for (MetricValue mv : metricValues) {
                if (mv.metricPeriodId == periodId) {
                    metricValue = mv;
                    break;
                }
            }
        } else {
            metricValue = metricValues.get(0);
        }
        return metricValue;
    }
}
