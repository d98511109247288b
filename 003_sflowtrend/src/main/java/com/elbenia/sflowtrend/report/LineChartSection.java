/*
 * Provides the line-chart kind of Chart: it passes its chart type name to the Chart constructors
 * and supplies a JSON factory. It also supplies category and XY line renderers, both with point
 * shapes hidden, so series are drawn as plain lines. Chart calls createChart to rebuild an
 * instance through the same factory that JSON loading uses.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.filter.DataQuery;
import com.elbenia.sflowtrend.database.filter.fields.NumericField;

import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

public class LineChartSection extends Chart {
    
    private static final String LINE_CHART_NAME = "LineChart";
    
    /**
     * Sets only the chart type name and leaves the query, fields and title unset.
     */
    LineChartSection() {
        super(LINE_CHART_NAME);
    }
 
    public LineChartSection(String name, DataQuery dataQuery,
                            Localizable[] categoryFields, String categoryFormat, Localizable[] seriesFields, String seriesFormat,
                            NumericField[] valueFields, ReportTitle title) {
        super(name, LINE_CHART_NAME, dataQuery, categoryFields, categoryFormat, seriesFields, seriesFormat, valueFields, title);
    }

    public LineChartSection(String name, DataQuery dataQuery,
                            Localizable[] categoryFields, String categoryFormat, NumericField[] valueFields,
                            ReportTitle title) {
        super(name, LINE_CHART_NAME, dataQuery, categoryFields, categoryFormat, valueFields, title);
    }
    
    /**
     * When categoryFields is null, the series fields and series format go into the category
     * position of the shorter constructor, so the chart has categories but no separate series.
     * Image width and height are set after construction because no constructor accepts them.
     */
    @JsonCreator    
    private static LineChartSection parseLineChart(@JsonProperty("id") String name, @JsonProperty("queryResults") DataQuery dataQuery,
                                                   @JsonProperty("categoryFields") Localizable[] categoryFields, @JsonProperty("categoryFormat") String categoryFormat,
                                                   @JsonProperty("seriesFields") Localizable[] seriesFields, @JsonProperty("seriesFormat") String seriesFormat,
                                                   @JsonProperty("valueFields") NumericField[] valueFields, @JsonProperty("title") ReportTitle title,
                                                   @JsonProperty("imageWidth") int imageWidth, @JsonProperty("imageHeight") int imageHeight) {
        LineChartSection lineChart;
        if (categoryFields != null)
            lineChart = new LineChartSection(name, dataQuery, categoryFields, categoryFormat, seriesFields, seriesFormat, valueFields, title);
        else
            lineChart = new LineChartSection(name, dataQuery, seriesFields, seriesFormat, valueFields, title);
        
        lineChart.setImageWidth(imageWidth);
        lineChart.setImageHeight(imageHeight);
        
        return lineChart;
    }
    
    /**
     * Goes through the JSON factory so that rebuilt charts get the same null-category handling and
     * image size as charts loaded from JSON.
     */
    @Override
    protected Chart createChart(String name, DataQuery dataQuery,
                                Localizable[] categoryFields, String categoryFormat, Localizable[] seriesFields, String seriesFormat,
                                NumericField[] valueFields, ReportTitle title, int imageWidth, int imageHeight) {
        return parseLineChart(name, dataQuery, categoryFields, categoryFormat, seriesFields, seriesFormat, valueFields, title, imageWidth, imageHeight);
    }
 
    /**
     * Used for category plots; hiding the base shapes leaves only the connecting lines.
     */
    @Override
    protected LineAndShapeRenderer createRenderer() {
        LineAndShapeRenderer r = new LineAndShapeRenderer();
        r.setBaseShapesVisible(false);
        return r;
    }
    
    /**
     * The XY counterpart, also with shapes hidden, so category and XY charts look the same.
     */
    @Override
    protected XYLineAndShapeRenderer createXyRenderer() {
        XYLineAndShapeRenderer r = new XYLineAndShapeRenderer();
        r.setBaseShapesVisible(false);
        return r;
    }
}
