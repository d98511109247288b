package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.filter.DataQuery;
import com.elbenia.sflowtrend.database.filter.field.NumericField;
import com.elbenia.sflowtrend.report.chart.ChartOptions;

import java.awt.Color;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;

/**
 * Bar chart
 *
 */
public class BarChart extends Chart {

    /**
     * Constant "BarChart"{@value}.
     */
    private static final String chartType = "BarChart";

    /**
     * Create empty bar chart.
     */
    BarChart() {
        // Package-private no-argument form. The type string is still passed up so the chart keeps
        // its type before any fields are filled in.
        super(chartType);
    }

    /**
     * Create bar chart with category and series fields.
     * @param id chart id.
     * @param results query results
     * @param categoryFields model for category columns
     * @param categoryFormat category format
     * @param seriesFields model for the series columns
     * @param seriesFormat series format
     * @param valueFields model for value columns
     * @param customTitle or null for default
     */
    @SuppressWarnings("rawtypes")
    public BarChart(String id, DataQuery results,
        Localizable[] categoryFields, String categoryFormat,
        Localizable[] seriesFields, String seriesFormat,
        NumericField[] valueFields, ReportTitle customTitle) {
        super(id, chartType, results,
          categoryFields, categoryFormat,
          seriesFields, seriesFormat, valueFields, customTitle);
    }

    /**
     * Create bar chart with a single set of category fields.
     * @param id chart id.
     * @param results query results
     * @param categoryFields model for category columns
     * @param categoryFormat category format
     * @param valueFields model for value columns
     * @param customTitle or null for default
     */
    @SuppressWarnings("rawtypes")
    public BarChart(String id, DataQuery results,
            Localizable[] categoryFields, String categoryFormat,
            NumericField[] valueFields, ReportTitle customTitle) {
        super(id, chartType, results,
                categoryFields, categoryFormat,
                valueFields, customTitle);
    }

    /**
     * Initializes bar chart from JSON.
     * @param id chart id.
     * @param results query results
     * @param categoryFields model for category columns
     * @param categoryFormat category format
     * @param seriesFields model for series columns
     * @param seriesFormat series format
     * @param valueFields model for value columns
     * @param customTitle or null for default
     * @param imageWidth image width
     * @param imageHeight image height
     * @return initialized bar chart
     */
    @JsonCreator
    @SuppressWarnings("rawtypes")
    private static BarChart fromJson(
            @JsonProperty("id") String id,
            @JsonProperty("queryResults") DataQuery results,
            @JsonProperty("categoryFields") Localizable[] categoryFields,
            @JsonProperty("categoryFormat") String categoryFormat,
            @JsonProperty("seriesFields") Localizable[] seriesFields,
            @JsonProperty("seriesFormat") String seriesFormat,
            @JsonProperty("valueFields") NumericField[] valueFields,
            @JsonProperty("title") ReportTitle customTitle,
            @JsonProperty("imageWidth") int imageWidth,
            @JsonProperty("imageHeight") int imageHeight) {
        // With no category fields, the shorter constructor is used and the series fields and
        // format fill its single set of category columns. With category fields present, both sets
        // are passed through unchanged.
        BarChart chart = categoryFields != null
          ? new BarChart(id, results,
              categoryFields, categoryFormat,
              seriesFields, seriesFormat, valueFields, customTitle)
          : new BarChart(id, results,
              seriesFields, seriesFormat, valueFields, customTitle);
        // Image size is applied after construction because neither constructor takes it.
        chart.setImageWidth(imageWidth);
        chart.setImageHeight(imageHeight);
        return chart;
    }

    /**
     * Delegates to fromJson, so charts built through the base class take the same null-category
     * branch and get their image size.
     */
    @Override
    protected Chart createChart(String id, DataQuery results,
              Localizable[] categoryFields, String categoryFormat,
              Localizable[] seriesFields, String seriesFormat,
              NumericField[] valueFields, ReportTitle customTitle,
              int imageWidth, int imageHeight) {
        return fromJson(id, results, categoryFields, categoryFormat,
          seriesFields, seriesFormat, valueFields, customTitle,
          imageWidth, imageHeight);
    }

    /**
     * Flat bars. StandardBarPainter draws a plain fill with no gradient, and shadows are off.
     * Outline drawing is off, so the black outline paint only shows if outlines are switched on
     * later.
     */
    @Override
    public BarRenderer createBarRenderer() {
        BarRenderer renderer = new BarRenderer();
        renderer.setBarPainter(new StandardBarPainter());
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        renderer.setBaseOutlinePaint(Color.black);
        return renderer;
    }

    /**
     * Same styling as the category renderer, so category and XY bar charts look alike.
     */
    @Override
    public XYBarRenderer createXYBarRenderer() {
        XYBarRenderer renderer = new XYBarRenderer();
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        renderer.setBaseOutlinePaint(Color.black);
        return renderer;
    }

    /**
     * The legend is always switched off for bar charts, whatever options are passed in.
     */
    @Override
    protected void configure(ChartOptions chartOptions) {
        chartOptions.setLegendVisible(false);
    }
}
