/*
 * Builds a bar-chart report component on top of ChartBase, contributing only the type name, the
 * two renderers and one chart setting. JSON input goes through fromJson, which picks the
 * category-based or the series-only constructor by whether categoryFields is present and then
 * applies the image size. createChart sends its arguments down that same path. createRenderer
 * serves category datasets and createXYRenderer serves XY datasets; both are set up as flat bars
 * without shadow or outline.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.model.BaseEntity;
import com.elbenia.sflowtrend.model.query.QueryResults;
import com.elbenia.sflowtrend.model.query.fields.MapEntity;
import com.elbenia.sflowtrend.report.chart.ChartBlock;

import java.awt.Color;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;

public class BarChartComponent extends ChartBase {

    /**
     * Type name passed to ChartBase by every constructor; it equals the "BarChart" subtype name
     * registered on ReportComponent for JSON.
     */
    private static final String TYPE_NAME = "BarChart";

    /**
     * Package-private constructor that sets only the type name; every other field keeps whatever
     * ChartBase gives it.
     */
    BarChartComponent() {
    	super(TYPE_NAME);
    }

    public BarChartComponent(String componentId, QueryResults queryResults,
                             BaseEntity[] categoryFields, String categoryFormat,
                             BaseEntity[] seriesFields, String seriesFormat,
                             MapEntity[] valueFields,
                             ChartTitle title) {
        super(componentId, TYPE_NAME, queryResults, categoryFields, categoryFormat,
                seriesFields, seriesFormat, valueFields, title);
    }

    public BarChartComponent(String componentId, QueryResults queryResults,
            BaseEntity[] seriesFields, String seriesFormat,
            MapEntity[] valueFields, ChartTitle title) {
        super(componentId, TYPE_NAME, queryResults, seriesFields, seriesFormat,
        		valueFields, title);
    }

    /**
     * Jackson factory for this type. Only a null categoryFields selects the series-only
     * constructor, and then categoryFormat is dropped; an empty array still selects the category
     * constructor. imageWidth and imageHeight are primitives, so with default Jackson settings a
     * document without them passes 0 to the setters.
     */
    @JsonCreator
    private static BarChartComponent fromJson(
			@JsonProperty("id") String componentId,
			@JsonProperty("queryResults") QueryResults queryResults,
			@JsonProperty("categoryFields") BaseEntity[] categoryFields,
			@JsonProperty("categoryFormat") String categoryFormat,
			@JsonProperty("seriesFields") BaseEntity[] seriesFields,
			@JsonProperty("seriesFormat") String seriesFormat,
			@JsonProperty("valueFields") MapEntity[] valueFields,
			@JsonProperty("title") ChartTitle title,
			@JsonProperty("imageWidth") int imageWidth,
			@JsonProperty("imageHeight") int imageHeight
		) {
    	
    	BarChartComponent component;
        if (categoryFields != null) {
        	component = new BarChartComponent(componentId, queryResults, categoryFields,
        	        categoryFormat, seriesFields, seriesFormat, valueFields, title);
        }
        else {
        	component = new BarChartComponent(componentId, queryResults, seriesFields,
        			seriesFormat, valueFields, title);        	
        }
        component.setImageWidth(imageWidth);
        component.setImageHeight(imageHeight);
        return component;
    }

	/**
	 * Builds a new component of this same type by delegating to fromJson, so constructor choice
	 * and image size handling match JSON input exactly.
	 */
	@Override
	protected ChartBase createChart(String componentId,
			QueryResults queryResults, BaseEntity[] categoryFields,
			String categoryFormat, BaseEntity[] seriesFields,
			String seriesFormat, MapEntity[] valueFields,
			ChartTitle title, int imageWidth, int imageHeight) {
        return fromJson(componentId, queryResults, categoryFields,
        		  categoryFormat, seriesFields, seriesFormat, valueFields,
        		  title, imageWidth, imageHeight);
	}

    @Override
    public BarRenderer createRenderer() {
        final BarRenderer renderer = new BarRenderer ();

        // StandardBarPainter fills bars with flat colour; with shadow and outline both off, each
        // bar is a plain filled rectangle. The default outline paint only takes effect if outline
        // drawing is switched on later.
        renderer.setBarPainter (new StandardBarPainter ());
        renderer.setShadowVisible (false);
        renderer.setDrawBarOutline (false);
        renderer.setDefaultOutlinePaint (Color.black);

        return renderer;
    }

    @Override
    public XYBarRenderer createXYRenderer() {
        // Same styling as createRenderer, applied to the XY renderer used for XY datasets.
        final XYBarRenderer renderer = new XYBarRenderer ();

        renderer.setBarPainter (new StandardXYBarPainter ());
        renderer.setShadowVisible (false);
        renderer.setDrawBarOutline (false);
        renderer.setDefaultOutlinePaint (Color.black);

        return renderer;
    }

	@Override
	protected void configureChart(ChartBlock chart) {
		// Bar charts switch off the ChartBlock despeckle option; neither stacked chart component
		// here overrides configureChart.
		chart.setDespeckle(false);
	}

}
