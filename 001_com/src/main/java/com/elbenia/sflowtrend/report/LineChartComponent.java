/*
 * A line-chart variant of the shared chart component. The base class handles the data and
 * plotting, and this class supplies only the type name and line renderers for category and XY
 * plots with point markers switched off. Deserialization goes through fromJson. createComponent
 * also calls fromJson, so instances the base class builds through that hook follow the same
 * construction rules as JSON input.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query2.QueryResults;

import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

public class LineChartComponent extends AbstractChartComponent {
    private static final String TYPE_NAME = "LineChart";

	LineChartComponent() {
		super(TYPE_NAME);
	}
	
	/**
	 * This form has two dimension sets, each with its own format: the first fields and format form
	 * the categories, the second form the series.
	 */
	public LineChartComponent(String id, QueryResults results,  MetricDimension[] xAxisFields, String xAxisFormat,  MetricDimension[] yAxisFields, String yAxisFormat, ValueExpression[] aggregators, ReportTimeRange title) {
		super(id, TYPE_NAME, results, xAxisFields, xAxisFormat, yAxisFields, yAxisFormat, aggregators, title);
	}
	

	/**
	 * This form has one dimension set and no separate series fields.
	 */
	public LineChartComponent(String id, QueryResults results, MetricDimension[] xAxisFields, String xAxisFormat, ValueExpression[] aggregators, ReportTimeRange title) {
		super(id, TYPE_NAME, results, xAxisFields, xAxisFormat, aggregators, title);
	}

    @JsonCreator
    private static LineChartComponent fromJson (@JsonProperty("id") String id,
                                                @JsonProperty("queryResults") QueryResults queryResults,
                                                @JsonProperty("categoryFields") MetricDimension[] categoryFields,
                                                @JsonProperty("categoryFormat") String categoryFormat,
                                                @JsonProperty("seriesFields") MetricDimension[] seriesFields,
                                                @JsonProperty("seriesFormat") String seriesFormat,
                                                @JsonProperty("valueFields") ValueExpression[] valueFields,
                                                @JsonProperty("title") ReportTimeRange title,
                                                @JsonProperty("imageWidth") int imageWidth,
                                                @JsonProperty("imageHeight") int imageHeight) {
        LineChartComponent chartComponent;
        // categoryFields picks the constructor. When it is absent, seriesFields and seriesFormat
        // fill the single-dimension slot. For example, JSON with only seriesFields [a] builds the
        // one-dimension form with a as its axis fields, and the valueFields and title pass through
        // unchanged.
        if(categoryFields != null) {
            chartComponent = new LineChartComponent(id, queryResults, categoryFields, categoryFormat, seriesFields, seriesFormat, valueFields, title);
        }
        else {
            chartComponent = new LineChartComponent(id, queryResults, seriesFields, seriesFormat, valueFields, title);
        }
        // The image size is set after construction because neither constructor takes it. With
        // Jackson's default settings, a missing imageWidth or imageHeight arrives here as 0.
        chartComponent.setImageWidth(imageWidth);
        chartComponent.setImageHeight(imageHeight);
        return chartComponent;
    }

    @Override
    protected AbstractChartComponent createComponent(String id, QueryResults queryResults, MetricDimension[] categoryFields, String categoryFormat, MetricDimension[] seriesFields, String seriesFormat, ValueExpression[] valueFields,ReportTimeRange title, int imageWidth, int imageHeight) {
        return fromJson(id, queryResults,categoryFields, categoryFormat,  seriesFields, seriesFormat, valueFields, title, imageWidth, imageHeight);
    }

    @Override
	protected LineAndShapeRenderer createCategoryRenderer() {
		LineAndShapeRenderer renderer = new LineAndShapeRenderer();
		// Turning off the default shapes draws plain lines without a marker at every data point.
		renderer.setDefaultShapesVisible(false);
        return renderer;
	}

	@Override
	protected XYLineAndShapeRenderer createXYRenderer() {
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		// The XY renderer gets the same setting, so time-based and category plots look alike.
		renderer.setDefaultShapesVisible(false);
        return renderer;
	}

}
