/*
 * Builds one swipeable page per contractor metric, showing its name, a description with the period
 * length, and the value as text, as a pie chart or, for the metric named "VOC Score", as a star
 * chart. instantiateItem inflates a page and fills the labels. It then picks the value for the
 * selected period, or the metric's default when none was given, and hands both to setMetricData,
 * which chooses the display. The inflated layout itself is the page key that isViewFromObject
 * compares and destroyItem removes. The adapter also registers itself as each pie chart's
 * selection listener.
 */
package com.belritra.mobile1.adapters;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.BaseActivity;
import com.belritra.mobile1.charting.charts.PieChart;
import com.belritra.mobile1.charting.charts.StarChart;
import com.belritra.mobile1.charting.data.Entry;
import com.belritra.mobile1.charting.data.PieData;
import com.belritra.mobile1.charting.data.PieDataSet;
import com.belritra.mobile1.charting.interfaces.OnChartValueSelectedListener;
import com.belritra.mobile1.charting.utils.Highlight;
import com.belritra.mobile1.charting.utils.Legend;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.ContractorMetric;
import com.belritra.mobile1.model.MetricValue;
import com.belritra.mobile1.model.data.MetricPeriod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MetricPagerAdapter extends PagerAdapter implements OnChartValueSelectedListener {
    private final List<ContractorMetric> metrics;
    /**
     * Null means no period was chosen; then labels use the default period from Settings and values
     * use getDefaultMetricValue.
     */
    private MetricPeriod selectedMetricPeriod;

    private BaseActivity activity;

    public MetricPagerAdapter(BaseActivity activity, List<ContractorMetric> metrics, MetricPeriod metricPeriod) {
        this.activity = activity;
        this.metrics = metrics;
        this.selectedMetricPeriod = metricPeriod == null ? null : metricPeriod;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with no parent, then added to the container below; the same layout is returned
        // as the page key.
        RelativeLayout layout = (RelativeLayout)
                activity.getLayoutInflater().inflate(R.layout.row_metric, null);

        ContractorMetric contractorMetric = metrics.get(position);

        setMetricDataLabels(layout, contractorMetric);

        MetricValue metricValue = selectedMetricPeriod != null ?
                contractorMetric.getMetricValueForPeriod(selectedMetricPeriod.pKey) :
                contractorMetric.getDefaultMetricValue();

        setMetricData(layout, contractorMetric, metricValue);

        container.addView(layout);
        return layout;
    }

    private void setMetricData(RelativeLayout layout, ContractorMetric contractorMetric, MetricValue metricValue) {
        // A missing value for the chosen period shows the text "No Data" instead of a chart.
        if (metricValue == null) {
            setMetricString(layout, "No Data");
        } else if (contractorMetric.isChartType) {
            setMetricChart(layout, contractorMetric, metricValue);
        } else {
            setMetricString(layout, metricValue.getStringData());
        }
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0.equals(arg1);
    }

    @Override
    public int getCount() {
        return metrics.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void setMetricDataLabels(RelativeLayout layout, ContractorMetric contractorMetric) {
        // The day count in the description comes from the selected period's value or, when none is
        // selected, from the period found by the default period id in Settings.
        String periodDays = selectedMetricPeriod == null ?
                String.valueOf(MetricPeriod.getByPKey(Settings.getInstance().getDefaultMetricPeriodId())) :
                String.valueOf(selectedMetricPeriod.value);

        TextView metricNameView = (TextView) layout.findViewById(R.id.metric_name);
        metricNameView.setText(contractorMetric.name);
        metricNameView.setVisibility(View.VISIBLE);
        TextView metricDescriptionView = (TextView) layout.findViewById(R.id.metric_description);
        // With a description of "On-time rate" and a 30-day period this reads "On-time rate for
        // last 30 days".
        metricDescriptionView.setText(String.format("%s for last %s days", contractorMetric.description, periodDays));
        metricDescriptionView.setVisibility(View.VISIBLE);
    }

    private void setMetricString(RelativeLayout layout, String metricString) {
        TextView stringData = (TextView) layout.findViewById(R.id.metric_string_data);
        stringData.setVisibility(View.VISIBLE);
        stringData.setText(metricString);
        // Hides the pie chart so a text page shows only the string.
        layout.findViewById(R.id.metric_chart).setVisibility(View.GONE);
    }

    private void setMetricChart(RelativeLayout layout, ContractorMetric contractorMetric, MetricValue metricValue) {
        layout.findViewById(R.id.metric_string_data).setVisibility(View.GONE);
        // Only an exact name match of "VOC Score" takes the star chart branch; every other chart
        // metric gets a pie chart with the star chart hidden.
        if(contractorMetric.name.compareTo("VOC Score") != 0){
            layout.findViewById(R.id.star_chart).setVisibility(View.GONE);
            setPieChart(layout, metricValue.value, contractorMetric.maxValue);

        }else{
            StarChart sChart = (StarChart)layout.findViewById(R.id.star_chart);
            sChart.setVisibility(View.VISIBLE);
            sChart.setStarChart(layout, metricValue.value, contractorMetric.maxValue);
        }
    }

    private void setPieChart(RelativeLayout layout, double keyValue, double baseValue) {
        PieChart chart = (PieChart) layout.findViewById(R.id.metric_chart);
        chart.setVisibility(View.VISIBLE);
        chart.setHoleColor(Color.rgb(235, 235, 235));
        chart.setHoleRadius(60f);
        chart.setDescription("");
        chart.setDrawYValues(true);
        chart.setDrawCenterText(false);
        chart.setDrawHoleEnabled(false);
        chart.setRotationAngle(0);
        chart.setDrawXValues(false);
        chart.setRotationEnabled(false);
        chart.setUsePercentValues(true);
        chart.setOnChartValueSelectedListener(this);
        chart.setValueTextColor(Color.BLACK);

        setChartData(chart, keyValue, baseValue);

        // Animates both axes over 1500 ms and spins the pie from 0 to 90 degrees over 1000 ms.
        chart.animateXY(1500, 1500);
        chart.spin(1000, 0, 90);

        Legend l = chart.getLegend();
        l.setFormSize(15f);
        l.setTextSize(15f);
        l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(5f);
    }

    private void setChartData(PieChart chart, double value, double maxValue) {
        ArrayList<Entry> yValues = new ArrayList<>();
        // Two slices: the value and the rest up to the maximum. With value 3.5 and maximum 5 they
        // are 3.5 and 1.5, drawn as 70% and 30% since percent values are on.
        yValues.add(new Entry((float) value, 0));
        yValues.add(new Entry((float) (maxValue - value), 1));

        // The first legend label is built from a string resource, with the value at two decimals
        // and the maximum at none; the second slice gets the fixed label "NOT SHOWN".
        ArrayList<String> xValues = new ArrayList<>(
                Arrays.asList(String.format(activity.getString(R.string.metric_chart_legend), Utility.format(value, 2), Utility.format(maxValue, 0)), "NOT SHOWN"));

        PieDataSet pieDataSet = new PieDataSet(yValues, "");
        pieDataSet.setSliceSpace(2f);

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.rgb(62, 129, 245));
        colors.add(Color.rgb(208, 207, 203));

        pieDataSet.setColors(colors);

        PieData pieData = new PieData(xValues, pieDataSet);
        chart.setData(pieData);

        // Clears any earlier highlight before highlighting entry 0 of data set 0, then redraws the
        // chart with the new data.
        chart.highlightValues(null);
        chart.highlightTouch(new Highlight(0, 0));
        chart.invalidate();
    }


    @Override
    public void onValueSelected(Entry e, int dataSetIndex) {

    }

    @Override
    public void onNothingSelected() {

    }
}
