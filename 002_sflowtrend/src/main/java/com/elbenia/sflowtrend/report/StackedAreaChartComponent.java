/*
 * Builds a stacked-area report component on ChartBase, supplying the type name, the renderers and
 * a category-axis setting. fromJson picks the category-based constructor when categoryFields is
 * present and the series-only one otherwise, then applies the image size; createChart reuses that
 * path. Category datasets use CategoryStackedAreaRenderer. XY datasets use an
 * XYStackedAreaRenderer whose legend items are passed through applyOutline with the marker shape,
 * colour and stroke held in the static fields.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.model.BaseEntity;
import com.elbenia.sflowtrend.model.query.QueryResults;
import com.elbenia.sflowtrend.model.query.fields.MapEntity;
import com.elbenia.sflowtrend.report.chart.CategoryStackedAreaRenderer;
import com.elbenia.sflowtrend.report.chart.XYStackedAreaRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;

public class StackedAreaChartComponent extends ChartBase {

    private static final String TYPE_NAME = "StackedAreaChart";
    /**
     * Legend marker: an 8 by 8 square centred on the origin, since it spans -4 to +4 on both axes.
     */
    private static final Shape MARKER_SHAPE = new Rectangle2D.Double(-4.0,
			-4.0, 8.0, 8.0);
	/**
	 * Outline colour and a stroke of width 1.0, passed with the marker to applyOutline for each XY
	 * legend item.
	 */
	private static final Color OUTLINE_COLOR = Color.BLACK;
    private static final Stroke OUTLINE_STROKE = new BasicStroke(1.0f);

    StackedAreaChartComponent() {
    	super(TYPE_NAME);
    }

    public StackedAreaChartComponent(String componentId, QueryResults queryResults,
                                     BaseEntity[] categoryFields, String categoryFormat,
                                     BaseEntity[] seriesFields, String seriesFormat,
                                     MapEntity[] valueFields,
                                     ChartTitle title) {
        super(componentId, TYPE_NAME, queryResults, categoryFields, categoryFormat,
                seriesFields, seriesFormat, valueFields, title);
    }

    public StackedAreaChartComponent(String componentId, QueryResults queryResults,
                                     BaseEntity[] seriesFields, String seriesFormat,
                                     MapEntity[] valueFields,
                                     ChartTitle title) {
        super(componentId, TYPE_NAME, queryResults, seriesFields, seriesFormat,
                valueFields, title);
    }

    /**
     * Jackson factory. Only a null categoryFields selects the series-only constructor, which drops
     * categoryFormat; an empty array still selects the category constructor. The image size is
     * applied after construction in both cases.
     */
    @JsonCreator
    private static StackedAreaChartComponent fromJson(
    		@JsonProperty("id") String componentId,
			@JsonProperty("queryResults") QueryResults queryResults,
			@JsonProperty("categoryFields") BaseEntity[] categoryFields,
			@JsonProperty("categoryFormat") String categoryFormat,
			@JsonProperty("seriesFields") BaseEntity[] seriesFields,
			@JsonProperty("seriesFormat") String seriesFormat,
			@JsonProperty("valueFields") MapEntity[] valueFields,
			@JsonProperty("title") ChartTitle title,
			@JsonProperty("imageWidth") int imageWidth,
			@JsonProperty("imageHeight") int imageHeight) {
    	
    	StackedAreaChartComponent component;
        if (categoryFields != null) {
        	component = new StackedAreaChartComponent(componentId, queryResults, categoryFields,
        	        categoryFormat, seriesFields, seriesFormat, valueFields,
        	        title);
        }
        else {
        	component = new StackedAreaChartComponent(componentId, queryResults, seriesFields,
        			seriesFormat, valueFields, title);        	
        }
        component.setImageWidth(imageWidth);
        component.setImageHeight(imageHeight);
        return component;
    }

	/**
	 * Builds a new instance of this same type through fromJson, so it follows exactly the same
	 * constructor choice and image size handling as JSON input.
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
	public StackedAreaRenderer createRenderer() {
		// Returns CategoryStackedAreaRenderer with no further settings; how the areas are drawn is
		// defined in that class.
		return new CategoryStackedAreaRenderer();
	}

	@Override
	public StackedXYAreaRenderer2 createXYRenderer() {
		// Anonymous subclass that changes only the legend items; the renderer classes are
		// Serializable, so the subclass declares its own serialVersionUID.
		return new XYStackedAreaRenderer() {

			private static final long serialVersionUID = 1L;

			@Override
			public LegendItem getLegendItem(int datasetIndex, int series) {
				// Takes the legend item the base renderer builds and passes it to applyOutline
				// with the square marker, black colour and 1.0 stroke; the legend shows whatever
				// applyOutline returns.
				return applyOutline(super.getLegendItem(datasetIndex, series),
						StackedAreaChartComponent.MARKER_SHAPE,
						StackedAreaChartComponent.OUTLINE_COLOR,
						StackedAreaChartComponent.OUTLINE_STROKE);
			}

		};
	}

    /**
     * In JFreeChart, the category margin is the share of axis length reserved for gaps between
     * categories, so 0 lets the areas of neighbouring categories meet.
     */
    @Override
    protected void configureAxis (CategoryAxis categoryAxis) {
        // no gap between categories
        categoryAxis.setCategoryMargin (0);
    }

}
