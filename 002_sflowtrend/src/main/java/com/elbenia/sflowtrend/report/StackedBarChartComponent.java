/*
 * Builds a stacked-bar report component on ChartBase, supplying the type name and the two
 * renderers. fromJson picks the category-based constructor when categoryFields is present and the
 * series-only one otherwise, then applies the image size. createChart reuses that same path.
 * Category datasets get a StackedBarRenderer and XY datasets a StackedXYBarRenderer, both styled
 * as flat bars with no shadow or outline.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.model.BaseEntity;
import com.elbenia.sflowtrend.model.query.QueryResults;
import com.elbenia.sflowtrend.model.query.fields.MapEntity;

import java.awt.Color;

import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;

public class StackedBarChartComponent extends ChartBase {

    /**
     * Type name handed to ChartBase by every constructor; it equals the "StackedBarChart" subtype
     * name registered on ReportComponent.
     */
    private static final String id = "StackedBarChart";

    StackedBarChartComponent() {
    	super(id);
    }

    public StackedBarChartComponent(String componentId, QueryResults queryResults,
                                    BaseEntity[] categoryFields, String categoryFormat,
                                    BaseEntity[] seriesFields, String seriesFormat,
                                    MapEntity[] valueFields,
                                    ChartTitle title) {
        super(componentId, id, queryResults, categoryFields, categoryFormat, seriesFields, seriesFormat, valueFields,
                title);
    }

    public StackedBarChartComponent(String componentId, QueryResults queryResults,
                                    BaseEntity[] seriesFields, String seriesFormat,
                                    MapEntity[] valueFields,
                                    ChartTitle title) {
        super(componentId, id, queryResults, seriesFields, seriesFormat, valueFields,
                title);
    }

    /**
     * Jackson factory. A null categoryFields selects the series-only constructor, so
     * categoryFormat is dropped in that case; a non-null array, even an empty one, selects the
     * category constructor. Width and height are set afterwards in both cases.
     */
    @JsonCreator
    private static StackedBarChartComponent fromJson(
			@JsonProperty("id") String componentId,
			@JsonProperty("queryResults") QueryResults queryResults,
        	@JsonProperty("categoryFields") BaseEntity[] categoryFields,
        	@JsonProperty("categoryFormat") String categoryFormat,
        	@JsonProperty("seriesFields") BaseEntity[] seriesFields,
        	@JsonProperty("seriesFormat") String seriesFormat,
        	@JsonProperty("valueFields") MapEntity[] valueFields,
        	@JsonProperty("title")ChartTitle title,
        	@JsonProperty("imageWidth") int imageWidth,
        	@JsonProperty("imageHeight") int imageHeight) {
    	
    	StackedBarChartComponent component;
    	if(categoryFields != null) {
    		component = new StackedBarChartComponent(componentId, queryResults, categoryFields, categoryFormat,
    	        seriesFields, seriesFormat, valueFields, title);
    	}
    	else {
    		component = new StackedBarChartComponent(componentId, queryResults,
    	        seriesFields, seriesFormat, valueFields, title);    		
    	}
    	component.setImageWidth(imageWidth);
    	component.setImageHeight(imageHeight);
    	return component;
    }
    
    /**
     * Builds a new component of this type through fromJson, so values passed here are handled
     * exactly as JSON input would be.
     */
    @Override
	protected ChartBase createChart(String componentId, QueryResults queryResults,
			BaseEntity[] categoryFields, String categoryFormat, BaseEntity[] seriesFields,
			String seriesFormat, MapEntity[] valueFields,
        	ChartTitle title, int imageWidth, int imageHeight) {
    	return fromJson(componentId, queryResults, categoryFields, categoryFormat,
    	        seriesFields, seriesFormat, valueFields,
    	        title, imageWidth, imageHeight);
    }

    @Override
    public StackedBarRenderer createRenderer() {
    	// StackedBarRenderer stacks each category's series values into one bar. The flat painter,
    	// hidden shadow and disabled outline give plain filled segments; the outline paint only
    	// matters if outlines are switched on later.
    	final StackedBarRenderer renderer = new StackedBarRenderer();

        renderer.setBarPainter(new StandardBarPainter());
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);  
        renderer.setDefaultOutlinePaint(Color.black);

        return renderer;
    }

    @Override
    public StackedXYBarRenderer createXYRenderer() {
        // XY counterpart with the same styling, used when the data is an XY dataset.
        final StackedXYBarRenderer renderer = new StackedXYBarRenderer();

        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);  
        renderer.setDefaultOutlinePaint(Color.black);

        return renderer;
    }

}
