/*
 * Report chart that draws values as bars, on either a category plot or a time (XY) plot. Instances
 * come from the public constructors or from the Jackson factory fromJson, which picks a
 * constructor by whether category dimensions were given and then sets the image size.
 * createComponent sends the base class's creation requests through that same factory, so both
 * routes build alike. Both renderer factories give flat bars with no shadow and no outline.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.chart.render.QueryResultsTimeDataset;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query2.QueryResults;

import java.awt.Color;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;

public class BarChart extends AbstractChartComponent {

    private static final String CHART_TYPE = "BarChart";

    /**
     * Builds a component that holds only the chart type, with no id, query results or dimensions
     * set.
     */
    BarChart() {
        super(CHART_TYPE);
    }

    /**
     * Create a report bar chart using full information from the query result
     */
    public BarChart(String id, QueryResults queryResult, MetricDimension[] categoryDimensions, String categoryFormat,
                    MetricDimension[] seriesDimensions, String seriesFormat, ValueExpression[] valueDimensions, ReportTimeRange timeRange) {
        super(id, CHART_TYPE, queryResult, categoryDimensions, categoryFormat, seriesDimensions, seriesFormat, valueDimensions, timeRange);
    }

    /**
     * Create a report chart for the case where there are no category dimensions.
     */
    public BarChart(String id, QueryResults queryResult, MetricDimension[] seriesDimensions, String seriesFormat,
                    ValueExpression[] valueDimensions, ReportTimeRange timeRange) {
        super(id, CHART_TYPE, queryResult, seriesDimensions, seriesFormat, valueDimensions, timeRange);
    }

    @Override
    protected AbstractChartComponent createComponent(String id,
                                                     QueryResults queryResult, MetricDimension[] categoryDimensions, String categoryFormat,
                                                     MetricDimension[] seriesDimensions, String seriesFormat, ValueExpression[] valueDimensions, ReportTimeRange timeRange,
                                                     int imageWidth, int imageHeight) {
        // Delegates to fromJson so a component built here gets the same constructor choice and
        // image size as one read from JSON.
        return fromJson(id, queryResult, categoryDimensions, categoryFormat, seriesDimensions, seriesFormat, valueDimensions, timeRange,
                imageWidth, imageHeight);
    }

    @JsonCreator
    private static BarChart fromJson(@JsonProperty(value = ID_KEY) String id,
                                     @JsonProperty(value = QUERY_RESULTS_KEY) QueryResults queryResult,
                                     @JsonProperty(value = "categoryFields") MetricDimension[] categoryDimensions,
                                     @JsonProperty(value = "categoryFormat") String categoryFormat,
                                     @JsonProperty(value = "seriesFields") MetricDimension[] seriesDimensions,
                                     @JsonProperty(value = "seriesFormat") String seriesFormat,
                                     @JsonProperty(value = "valueFields") ValueExpression[] valueDimensions,
                                     @JsonProperty(value = TITLE_KEY) ReportTimeRange timeRange,
                                     @JsonProperty(value = "imageWidth") int imageWidth,
                                     @JsonProperty(value = "imageHeight") int imageHeight) {
        BarChart newItem;
        // Only a missing "categoryFields" array (null) selects the series-only constructor; an
        // empty array still takes the full constructor with no categories.
        if (categoryDimensions != null) {
            newItem = new BarChart(id, queryResult, categoryDimensions, categoryFormat, seriesDimensions, seriesFormat,
                    valueDimensions, timeRange);
        } else {
            newItem = new BarChart(id, queryResult, seriesDimensions, seriesFormat, valueDimensions, timeRange);
        }
        // Size is applied after construction because neither constructor takes it; under Jackson's
        // default handling a missing int property arrives here as 0.
        newItem.setImageWidth(imageWidth);
        newItem.setImageHeight(imageHeight);
        return newItem;
    }

    @Override
    public BarRenderer createCategoryRenderer() {
        BarRenderer renderer = new BarRenderer();

        // Paints each bar as a flat fill in its series colour.
        renderer.setBarPainter(new StandardBarPainter());
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        // This paint takes effect only if bar outlines are switched back on, since the line above
        // turns them off.
        renderer.setDefaultOutlinePaint(Color.black);

        return renderer;
    }

    @Override
    public XYBarRenderer createXYRenderer() {
        XYBarRenderer renderer = new XYBarRenderer();

        // Same styling as the category renderer, applied to the XY bar renderer used for
        // time-based plots.
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        renderer.setDefaultOutlinePaint(Color.black);

        return renderer;
    }

    @Override
    protected void customizeDataset(QueryResultsTimeDataset dataset) {
        dataset.updateOffsets(false);
    }
}
