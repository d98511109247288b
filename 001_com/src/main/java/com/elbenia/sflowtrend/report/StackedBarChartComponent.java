/*
 * A stacked-bar variant of the shared chart component. The base class handles the data and
 * plotting, and this class supplies the type name and flat, shadowless stacked-bar renderers for
 * both category and XY plots. Deserialization goes through fromJson. The base class's
 * createComponent hook also calls fromJson, so every construction route applies the same choice
 * between the one-dimension and two-dimension forms and the same image sizing.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query2.QueryResults;

import java.awt.Color;

import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;

public class StackedBarChartComponent extends AbstractChartComponent {
    private static final String TYPE_NAME = "StackedBarChart";

    StackedBarChartComponent() {
        super(TYPE_NAME);
    }

    /**
     * This form has two dimension sets with separate formats: the first gives the categories and
     * the second gives the stacked series.
     */
    public StackedBarChartComponent(String id, QueryResults results,  MetricDimension[] xAxisFields, String xAxisFormat,  MetricDimension[] yAxisFields, String yAxisFormat, ValueExpression[] values, ReportTimeRange title) {
        super(id, TYPE_NAME, results, xAxisFields, xAxisFormat, yAxisFields, yAxisFormat, values, title);
    }

    /**
     * This form has one dimension set and no separate series fields.
     */
    public StackedBarChartComponent(String id, QueryResults results, MetricDimension[] xAxisFields, String xAxisFormat,  ValueExpression[] values, ReportTimeRange title) {
        super(id, TYPE_NAME, results, xAxisFields, xAxisFormat, values, title);
    }

    @JsonCreator
    private static StackedBarChartComponent fromJson(@JsonProperty("id") String id,
                                                    @JsonProperty("queryResults") QueryResults queryResults,
                                                    @JsonProperty("categoryFields") MetricDimension[] categoryFields,
                                                    @JsonProperty("categoryFormat") String categoryFormat,
                                                    @JsonProperty("seriesFields") MetricDimension[] seriesFields,
                                                    @JsonProperty("seriesFormat") String seriesFormat,
                                                    @JsonProperty("valueFields") ValueExpression[] valueFields,
                                                    @JsonProperty("title") ReportTimeRange title,
                                                    @JsonProperty("imageWidth") int imageWidth,
                                                    @JsonProperty("imageHeight") int imageHeight) {
        StackedBarChartComponent chartComponent;
        // A null categoryFields selects the one-dimension form, and seriesFields and seriesFormat
        // then fill its axis slot. For example, JSON with only seriesFields [a] stacks values over
        // a, with the value fields and title unchanged.
        if(categoryFields != null) {
            chartComponent = new StackedBarChartComponent(id, queryResults, categoryFields, categoryFormat, seriesFields, seriesFormat, valueFields, title);
        }
        else {
            chartComponent = new StackedBarChartComponent(id, queryResults, seriesFields, seriesFormat, valueFields, title);
        }
        // Neither constructor takes the image size, so it is applied afterwards. A property
        // missing from the JSON arrives as 0 under Jackson's default settings.
        chartComponent.setImageWidth(imageWidth);
        chartComponent.setImageHeight(imageHeight);
        return chartComponent;
    }

    @Override
    protected AbstractChartComponent createComponent(String id, QueryResults queryResults, MetricDimension[] categoryFields, String categoryFormat, MetricDimension[] seriesFields, String seriesFormat, ValueExpression[] valueFields, ReportTimeRange title, int imageWidth, int imageHeight) {
        return fromJson(id,queryResults,categoryFields,categoryFormat,seriesFields,seriesFormat,valueFields,title,imageWidth,imageHeight);
    }


    @Override
    public StackedBarRenderer createCategoryRenderer() {
        StackedBarRenderer renderer = new StackedBarRenderer();
        // StandardBarPainter fills bars with flat colour instead of JFreeChart's default gradient.
        renderer.setBarPainter(new StandardBarPainter());
        renderer.setShadowVisible(false);

        // Outline drawing is off, so the black outline paint only takes effect if outlines are
        // switched on later.
        renderer.setDrawBarOutline(false);
        renderer.setDefaultOutlinePaint(Color.black);
        return renderer;
    }

    @Override
    public StackedXYBarRenderer createXYRenderer() {
        StackedXYBarRenderer renderer = new StackedXYBarRenderer();
        // The XY renderer mirrors the category renderer's painter, shadow and outline settings, so
        // both plot kinds look the same.
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setShadowVisible(false);

        renderer.setDrawBarOutline(false);
        renderer.setDefaultOutlinePaint(Color.black);
        return renderer;
    }
}
