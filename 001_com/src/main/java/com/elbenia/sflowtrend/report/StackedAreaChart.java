/*
 * Report chart that stacks series as filled areas, on either a category plot or a time (XY) plot.
 * Instances come from the public constructors or from the Jackson factory fromJson, which picks a
 * constructor by whether category dimensions were given and then sets the image size.
 * createComponent sends the base class's creation requests through that same factory. Category
 * plots use StackedCategoryPathRenderer, and time plots use a StackedStepAreaRenderer whose legend
 * items are restyled with a square marker and a thin black outline. The category axis margin is
 * set to zero so that adjacent categories leave no gap between the stacked areas.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.chart.render.StackedCategoryPathRenderer;
import com.elbenia.sflowtrend.chart.render.StackedStepAreaRenderer;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query2.QueryResults;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;

/**
 * A stacked area chart component of a report.
 */
public class StackedAreaChart extends AbstractChartComponent {

    private static final String CHART_TYPE = "StackedAreaChart";

    // Legend marker: an 8x8 square centred on the origin
    private final static Shape MARKER_SHAPE = new Rectangle2D.Double(-4.0, -4.0, 8.0, 8.0);

    /**
     * Outline colour and stroke applied only to the legend markers of the XY renderer, not to the
     * plotted areas.
     */
    private final static Color OUTLINE_COLOR = Color.BLACK;
    private final static Stroke OUTLINE_STROKE = new BasicStroke(1.0f);

    /**
     * Builds a component that holds only the chart type, with no id, query results or dimensions
     * set.
     */
    StackedAreaChart() {
        super(CHART_TYPE);
    }

    /**
     * Create a report stacked area chart using full information from the query result
     */
    public StackedAreaChart(String id, QueryResults queryResult, MetricDimension[] categoryDimensions, String categoryFormat,
                            MetricDimension[] seriesDimensions, String seriesFormat, ValueExpression[] valueDimensions, ReportTimeRange timeRange) {
        super(id, CHART_TYPE, queryResult, categoryDimensions, categoryFormat, seriesDimensions, seriesFormat, valueDimensions, timeRange);
    }

    /**
     * Create a report chart for the case where there are no category dimensions.
     */
    public StackedAreaChart(String id, QueryResults queryResult, MetricDimension[] seriesDimensions, String seriesFormat,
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
    private static StackedAreaChart fromJson(@JsonProperty(value = ID_KEY) String id,
                                             @JsonProperty(value = QUERY_RESULTS_KEY) QueryResults queryResult,
                                             @JsonProperty(value = "categoryFields") MetricDimension[] categoryDimensions,
                                             @JsonProperty(value = "categoryFormat") String categoryFormat,
                                             @JsonProperty(value = "seriesFields") MetricDimension[] seriesDimensions,
                                             @JsonProperty(value = "seriesFormat") String seriesFormat,
                                             @JsonProperty(value = "valueFields") ValueExpression[] valueDimensions,
                                             @JsonProperty(value = TITLE_KEY) ReportTimeRange timeRange,
                                             @JsonProperty(value = "imageWidth") int imageWidth,
                                             @JsonProperty(value = "imageHeight") int imageHeight) {
        StackedAreaChart newItem;
        // Only a missing "categoryFields" array (null) selects the series-only constructor; an
        // empty array still takes the full constructor.
        if (categoryDimensions != null) {
            newItem = new StackedAreaChart(id, queryResult, categoryDimensions, categoryFormat, seriesDimensions, seriesFormat,
                    valueDimensions, timeRange);
        } else {
            newItem = new StackedAreaChart(id, queryResult, seriesDimensions, seriesFormat, valueDimensions, timeRange);
        }
        // Size is applied after construction because neither constructor takes it; under Jackson's
        // default handling a missing int property arrives here as 0.
        newItem.setImageWidth(imageWidth);
        newItem.setImageHeight(imageHeight);
        return newItem;
    }

    @Override
    public StackedAreaRenderer createCategoryRenderer() {
        return new StackedCategoryPathRenderer();
    }

    @Override
    public StackedXYAreaRenderer2 createXYRenderer() {
        // An anonymous subclass, so that only the legend entries change while the area drawing
        // stays with StackedStepAreaRenderer.
        return new StackedStepAreaRenderer() {
            // JFreeChart renderers are Serializable, so the anonymous subclass declares its own
            // serialVersionUID.
            private static final long serialVersionUID = 1L;

            @Override
            public LegendItem getLegendItem(int dataset, int series) {
                // The legend item built by the parent renderer is passed to withLegendStyle with
                // the 8x8 square marker, black outline and 1-pixel stroke.
                LegendItem legendItem = super.getLegendItem(dataset, series);
                return withLegendStyle(legendItem, MARKER_SHAPE, OUTLINE_COLOR, OUTLINE_STROKE);
            }
        };
    }

    @Override
    protected void customizeCategoryAxis(CategoryAxis categoryAxis) {
        // A margin of 0 leaves no space between categories, so each stacked area runs straight
        // into the next.
        categoryAxis.setCategoryMargin(0);
    }
}
