/*
 * Configures an area-chart report component on AbstractChartComponent, supplying the chart type,
 * the renderers and the plot and axis settings that the base class calls back into. When read from
 * JSON, the create factory picks a constructor and then applies the image size. createComponent
 * routes through that same factory, so components built through the base-class hook match
 * deserialized ones.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.chart.render.PathAreaRenderer;
import com.elbenia.sflowtrend.chart.render.StepAreaRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer2;

public class AreaChartSection extends AbstractChartComponent {
	private static final String CHART_TYPE = "AreaChart";
	
	/**
	 * Square spanning -4 to 4 on each axis, so the legend marker is centred on the point where it
	 * is drawn.
	 */
	private static final Shape MARKER_SHAPE = new Rectangle2D.Double(-4, -4, 8, 8);
	private static final Color MARKER_COLOR = Color.BLACK;
	private static final Stroke MARKER_STROKE = new BasicStroke(1);
	
	AreaChartSection () {
		super(CHART_TYPE);
	}
	
	public AreaChartSection (String id, QueryResults queryResults, MetricDimension[] categoryFields,
						     String categoryLabel, MetricDimension[] sectionFields, String seriesLabel,
						     ValueExpression[] valueFields, ReportTimeRange title) {
		super(id, CHART_TYPE, queryResults, categoryFields, categoryLabel,
			  sectionFields, seriesLabel, valueFields, title);
	}
	
	public AreaChartSection (String id, QueryResults queryResults, MetricDimension[] categoryFields,
						     String seriesLabel, ValueExpression[] valueFields, ReportTimeRange title) {
		super(id, CHART_TYPE, queryResults, categoryFields, seriesLabel, valueFields, title);
	}

	/**
	 * JSON names differ from parameter names: categoryFormat fills categoryLabel and seriesFormat
	 * fills seriesLabel. When categoryFields is absent, seriesFields is passed as the category
	 * fields of the shorter constructor. For example, {seriesFields:[a], seriesFormat:"x"} yields
	 * categoryFields [a] with label "x".
	 */
	@JsonCreator
	private static AreaChartSection create (
	    @JsonProperty("id") String id,
	    @JsonProperty("queryResults") QueryResults queryResults,
	    @JsonProperty("categoryFields") MetricDimension[] categoryFields,
	    @JsonProperty("categoryFormat") String categoryLabel,
	    @JsonProperty("seriesFields") MetricDimension[] sectionFields,
	    @JsonProperty("seriesFormat") String seriesLabel,
	    @JsonProperty("valueFields") ValueExpression[] valueFields,
	    @JsonProperty("title") ReportTimeRange title,
	    @JsonProperty("imageWidth") int imageWidth,
	    @JsonProperty("imageHeight") int imageHeight)
	{
		AreaChartSection chart = null;
		
	    if (categoryFields != null)
	        chart = new AreaChartSection(id, queryResults, categoryFields, categoryLabel,
	        		                     sectionFields, seriesLabel, valueFields, title);
	    else
	        chart = new AreaChartSection(id, queryResults, sectionFields, seriesLabel,
	        		                     valueFields, title);
	    
	    // Image size is not a constructor argument, so it is applied after either branch.
	    chart.setImageWidth(imageWidth);
	    chart.setImageHeight(imageHeight);
	    
	    return chart;
	}

	@Override
	protected AbstractChartComponent createComponent (String id, QueryResults queryResults,
	                                                  MetricDimension[] categoryFields, String categoryLabel,
	                                                  MetricDimension[] sectionFields, String seriesLabel, 
	                                                  ValueExpression[] valueFields, ReportTimeRange title,
	                                                  int imageWidth, int imageHeight)
	{
	    // Delegates to the JSON factory, so the null-categoryFields fallback applies here too.
	    return create(id, queryResults, categoryFields, categoryLabel, sectionFields, seriesLabel,
	    		      valueFields, title, imageWidth, imageHeight);
	}

	@Override
	protected AreaRenderer createCategoryRenderer () {
		return new PathAreaRenderer();
	}

	@Override
	protected XYAreaRenderer2 createXYRenderer () {
		// Each legend item from the step renderer is passed through withLegendStyle with the
		// shared square marker, black colour and 1-unit stroke.
		return new StepAreaRenderer() {
			// JFreeChart renderers are Serializable, so the anonymous subclass declares its own
			// version ID.
			private static final long serialVersionUID = 1L;

			@Override
			public LegendItem getLegendItem (int series, int category) {
				LegendItem item = super.getLegendItem(series, category);
				
				return withLegendStyle(item, MARKER_SHAPE, MARKER_COLOR, MARKER_STROKE);
			}
			
		};
	}

	@Override
	protected void customizePlot (Plot plot) {
		// Half-opaque foreground, so areas drawn later do not hide the series behind them.
		plot.setForegroundAlpha(0.5f);
	}
	
	@Override
	protected void customizeCategoryAxis (CategoryAxis axis) {
		// No gap between categories, so adjacent area segments join into one continuous fill.
		axis.setCategoryMargin(0);
	}
}
