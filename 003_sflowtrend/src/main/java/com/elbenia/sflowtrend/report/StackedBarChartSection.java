/*
 * Provides the stacked-bar kind of Chart: it passes its chart type name to Chart and supplies a
 * JSON factory for building instances. Its category and XY renderers draw bars stacked within each
 * category or x value. Both renderers paint flat fills with no shadow and no outline, so the two
 * plot types look the same.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.filter.DataQuery;
import com.elbenia.sflowtrend.database.filter.fields.NumericField;

import java.awt.Color;

import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;

public class StackedBarChartSection extends Chart {

    private static final String STACKED_BAR_CHART_NAME = "StackedBarChart";

    /**
     * Sets only the chart type name; the query, fields and title are left unset.
     */
    StackedBarChartSection() {
        super(STACKED_BAR_CHART_NAME);
    }

    public StackedBarChartSection(String name, DataQuery dataQuery,
            Localizable[] categoryFields, String categoryFormat, Localizable[] seriesFields, String seriesFormat,
            NumericField[] valueFields, ReportTitle title) {
        super(name, STACKED_BAR_CHART_NAME, dataQuery, categoryFields, categoryFormat, seriesFields, seriesFormat, valueFields, title);
    }

    public StackedBarChartSection(String name, DataQuery dataQuery,
            Localizable[] categoryFields, String categoryFormat, NumericField[] valueFields,
            ReportTitle title) {
        super(name, STACKED_BAR_CHART_NAME, dataQuery, categoryFields, categoryFormat, valueFields, title);
    }

    /**
     * When categoryFields is null, the series fields and format are passed in the category
     * position of the shorter constructor, so the chart gets categories and no separate series.
     * Width and height are applied afterwards because no constructor takes them. createChart uses
     * this same factory, so rebuilt charts follow these rules too.
     */
    @JsonCreator
    private static StackedBarChartSection parseStackedBarChart(@JsonProperty("id") String name, @JsonProperty("queryResults") DataQuery dataQuery,
                                                               @JsonProperty("categoryFields") Localizable[] categoryFields, @JsonProperty("categoryFormat") String categoryFormat,
                                                               @JsonProperty("seriesFields") Localizable[] seriesFields, @JsonProperty("seriesFormat") String seriesFormat,
                                                               @JsonProperty("valueFields") NumericField[] valueFields, @JsonProperty("title") ReportTitle title,
                                                               @JsonProperty("imageWidth") int imageWidth, @JsonProperty("imageHeight") int imageHeight) {
        StackedBarChartSection barChart;
        if (categoryFields != null)
            barChart = new StackedBarChartSection(name, dataQuery, categoryFields, categoryFormat, seriesFields, seriesFormat, valueFields, title);
        else
            barChart = new StackedBarChartSection(name, dataQuery, seriesFields, seriesFormat, valueFields, title);
        
        barChart.setImageWidth(imageWidth);
        barChart.setImageHeight(imageHeight);
        
        return barChart;
    }

    /**
     * Rebuilds through the JSON factory so rebuilt charts and loaded charts are built the same
     * way.
     */
    @Override
    protected Chart createChart(String name, DataQuery dataQuery,
            Localizable[] categoryFields, String categoryFormat, Localizable[] seriesFields, String seriesFormat,
            NumericField[] valueFields, ReportTitle title, int imageWidth, int imageHeight) {
        return parseStackedBarChart(name, dataQuery, categoryFields, categoryFormat, seriesFields, seriesFormat, valueFields, title, imageWidth, imageHeight);
    }
    
    @Override
    public StackedBarRenderer createRenderer() {
        StackedBarRenderer r = new StackedBarRenderer();
        // StandardBarPainter fills bars with a solid color rather than a gradient; the shadow and
        // outline are switched off below.
        r.setBarPainter(new StandardBarPainter());
        r.setShadowVisible(false);
        r.setDrawBarOutline(false);
        r.setBaseOutlinePaint(Color.black);
        return r;
    }

    @Override
    public StackedXYBarRenderer createXyRenderer() {
        StackedXYBarRenderer r = new StackedXYBarRenderer();
        r.setBarPainter(new StandardXYBarPainter());
        r.setShadowVisible(false);
        r.setDrawBarOutline(false);
        r.setBaseOutlinePaint(Color.black);
        return r;
    }
}
