package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.chart.render.AutoBreakLabelBlock;
import com.elbenia.sflowtrend.chart.render.AbstractQueryResultsDataset;
import com.elbenia.sflowtrend.chart.render.FixedLegendCombinedCategoryPlot;
import com.elbenia.sflowtrend.chart.render.FixedLegendCombinedXYPlot;
import com.elbenia.sflowtrend.chart.render.QueryResultsCategoryDataset;
import com.elbenia.sflowtrend.chart.render.QueryResultsTimeDataset;
import com.elbenia.sflowtrend.chart.render.ReferenceLabelAxis;
import com.elbenia.sflowtrend.chart.render.ReferenceLegend;
import com.elbenia.sflowtrend.database.query.function.AbstractFunction;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.ValueUnit;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.e.servlet.HttpException;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.SiNumberFormat;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.svggen.HtmlSvgGraphics2D;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.text.TextBlockAnchor;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.Range;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Abstract base implementation for charts based on query results
 */
public abstract class AbstractChartComponent implements ReportElement {

	/**
	 * Default image width in pixels; it stays in place until setImageWidth receives a positive
	 * value.
	 */
	private static final int DEFAULT_WIDTH = 680;
	/**
	 * Height of a single sub-plot. LocaleChart multiplies it by the number of stacked sub-plots
	 * and then adds the legend heights. For example, two unit groups give 420 * 2 = 840 pixels
	 * before any legends are added.
	 */
	private static final int DEFAULT_HEIGHT = 420;

	/**
	 * Vertical gap in pixels between the stacked sub-plots of every combined plot.
	 */
	private static final double PLOT_GAP = 30.0;

	/**
	 * Property names for the JSON mapping of the image size fields below.
	 */
	protected static final String IMAGE_WIDTH_KEY = "imageWidth";
	protected static final String IMAGE_HEIGHT_KEY = "imageHeight";

	/**
	 * Property names for the JSON mapping of the field lists and name formats.
	 */
	protected static final String SERIES_FIELDS_KEY = "seriesFields";
	protected static final String SERIES_FORMAT_KEY = "seriesFormat";
	protected static final String CATEGORY_FIELDS_KEY = "categoryFields";
	protected static final String CATEGORY_FORMAT_KEY = "categoryFormat";
	protected static final String VALUE_FIELDS_KEY = "valueFields";

	/**
	 * Child element names that parse reads for the identifier and title. The same "id" text is
	 * also the JSON name of componentId.
	 */
	private static final String ID_KEY2 = "id";
	private static final String TITLE_KEY2 = "title";

	/**
	 * Child elements that parse reads as required integers for the image size.
	 */
	private static final String WIDTH_KEY = "width";
	private static final String HEIGHT_KEY = "height";

	/**
	 * Child element names that parse looks up for the field lists and their name formats.
	 */
	private static final String CATEGORY_FIELDS_NAME = "categoryFields";
	private static final String CATEGORY_FORMAT_NAME = "categoryFormat";
	private static final String SERIES_FIELDS_NAME = "seriesFields";
	private static final String SERIES_FORMAT_NAME = "seriesFormat";
	private static final String VALUE_FIELDS_NAME = "valueFields";

	/**
	 * CSS class on the CSV download link that writeHtmlOrPdf places after every HTML chart.
	 */
	private static final String CHART_CSV_LINK_CLASS = "chartCsvLink";

	/**
	 * Resource that formats each per-field range axis label from a value's short label and its
	 * localized unit.
	 */
	private static final ServerResource AXIS_LABEL_TEXT = ServerResource.reportsAxisLabel;

	/**
	 * Preferred font families, tried in this order by the static initializer.
	 */
	private static final String[] FONT_NAMES = {
		"Arial",
		"Liberation Sans"
	};
	
	/**
	 * Fonts derived once from the chosen base font and shared by every chart of every locale.
	 */
	private static final Font BASE_FONT;
	private static final Font TITLE_FONT;
	private static final Font BOLD_FONT;
	private static final Font PLAIN_FONT;

	private static final Font CATEGORY_LABEL_FONT;
	private static final Font AXIS_LABEL_FONT;
	private static final Font TICK_LABEL_FONT;

	private static final Font NO_DATA_FONT;
	
	/**
	 * Only the bottom position is replaced. Category labels there hang from their top-right corner
	 * and are rotated by -π/6 (30 degrees), so long labels slant instead of colliding; the other
	 * edges keep the standard positions.
	 */
	private static final CategoryLabelPositions CATEGORY_LABEL_POSITIONS =
			CategoryLabelPositions.replaceBottomPosition(CategoryLabelPositions.STANDARD,
			new CategoryLabelPosition(RectangleAnchor.TOP,
					TextBlockAnchor.TOP_RIGHT, TextAnchor.TOP_RIGHT,
					-Math.PI / 6.0, CategoryLabelWidthType.RANGE, 2.0f));

	static {
		// f is left null when no preferred name resolves to a font of that family.
		Font f = null;
		for(String fontName : FONT_NAMES){
			// AWT builds a Font for any name and substitutes a default family when the name is
			// unknown, so creating the font does not by itself prove it is installed.
			f = new Font(fontName, Font.PLAIN, 12);
			// check it has the required family name
			if(f.getFamily(Locale.US).equalsIgnoreCase(fontName)){
				// The first match wins, so earlier names in FONT_NAMES take precedence.
				break;
			}
			// not available, try the next name
			f = null;
		}
		// Neither preferred family is available, so the logical SansSerif font is used.
		if(f == null){
			f = new Font("SansSerif", Font.PLAIN, 12);
		}
		// Every other chart font derives from this one and shares its family. Only bold or plain
		// style changes, plus a 10 point size for tick labels.
		BASE_FONT = f.deriveFont(Font.PLAIN, 12);
		TITLE_FONT = BASE_FONT.deriveFont(Font.BOLD);
		BOLD_FONT = BASE_FONT.deriveFont(Font.BOLD);
		PLAIN_FONT = BASE_FONT;
		CATEGORY_LABEL_FONT = BASE_FONT.deriveFont(Font.BOLD);
		AXIS_LABEL_FONT = BASE_FONT;
		TICK_LABEL_FONT = BASE_FONT.deriveFont(10.0f);
		NO_DATA_FONT = BASE_FONT;
	}

	/**
	 * tag for report chart object
	 */
	public static final String CHART_TAG = "chart";

	/**
	 * class for chart component element in report
	 */
	private static final String CHART_COMPONENT_CLASS = "chart-component";

	/**
	 * unique identifier for component
	 */
	@JsonProperty(ID_KEY2)
	private String componentId;
	/**
	 * query results
	 */
	@JsonProperty("queryResults")
	private QueryResults queryResults;
	/**
	 * fields used for series selection
	 */
	@JsonProperty(SERIES_FIELDS_KEY)
	private MetricDimension[] seriesFields;
	/**
	 * names format for series names
	 */
	@JsonProperty(SERIES_FORMAT_KEY)
	private String seriesFormat;
	/**
	 * fields used for category selection
	 */
	@JsonProperty(CATEGORY_FIELDS_KEY)
	private MetricDimension[] categoryFields;
	/**
	 * names format for category names
	 */
	@JsonProperty(CATEGORY_FORMAT_KEY)
	private String categoryFormat;
	/**
	 * value fields
	 */
	@JsonProperty(VALUE_FIELDS_KEY)
	private ValueExpression[] valueFields;
	/**
	 * width of image, defaults to 680
	 */
	@JsonProperty(IMAGE_WIDTH_KEY)
	private int imageWidth = DEFAULT_WIDTH;
	/**
	 * height of image
	 */
	@JsonProperty(IMAGE_HEIGHT_KEY)
	private int imageHeight = 0;
	/**
	 * report title
	 */
	@JsonProperty(TITLE_KEY2)
	private ReportTimeRange title;
	/**
	 * chart component type
	 */
	@JsonIgnore
	private String componentType;

	/**
	 * locale charts
	 */
	private Map<Locale, LocaleChart> localeCharts = Collections.synchronizedMap(new HashMap<Locale, LocaleChart>());

	/**
	 * create a dummy component for use in parsing
	 *
	 * @param componentType component type
	 */
	protected AbstractChartComponent(String componentType) {
		// Sets only the type. An instance built this way serves for parsing: parse checks elements
		// against this type and builds the real component through createComponent.
		this.componentType = componentType;
	}

	/**
	 * create non-categorised component
	 *
	 * @param componentId component identifier
	 * @param componentType component type
	 * @param queryResults query results
	 * @param seriesFields series fields
	 * @param seriesFormat series name format
	 * @param valueFields value names and fields
	 * @param title component title
	 */
	protected AbstractChartComponent(String componentId, String componentType,
			QueryResults queryResults,
			MetricDimension[] seriesFields, String seriesFormat,
			ValueExpression[] valueFields, ReportTimeRange title) {
		// Category fields stay null on this path, and LocaleChart takes null category fields to
		// mean a time-based XY chart.
		this.componentId = componentId;
		this.componentType = componentType;
		this.queryResults = queryResults;
		this.seriesFields = seriesFields;
		this.seriesFormat = seriesFormat;
		this.valueFields = valueFields;
		this.title = title;
	}

	/**
	 * create categorised component
	 *
	 * @param componentId component identifier
	 * @param componentType component type
	 * @param queryResults query results
	 * @param categoryFields category fields
	 * @param categoryFormat category name format
	 * @param seriesFields series fields
	 * @param seriesFormat series name format
	 * @param valueFields value fields
	 * @param title component title
	 */
	protected AbstractChartComponent(String componentId, String componentType,
			QueryResults queryResults,
			MetricDimension[] categoryFields, String categoryFormat,
			MetricDimension[] seriesFields, String seriesFormat,
			ValueExpression[] valueFields, ReportTimeRange title) {
		// Delegates first, then sets the category fields. A non-null categoryFields makes
		// LocaleChart build category plots instead of time plots.
		this(componentId, componentType,
				queryResults,
				seriesFields, seriesFormat,
				valueFields, title);
		this.categoryFields = categoryFields;
		this.categoryFormat = categoryFormat;
	}
	
	/**
	 * get XY renderer for this chart type
	 * @return renderer
	 */
	protected abstract AbstractXYItemRenderer createXYRenderer();

	/**
	 * get category renderer for this chart type
	 * @return renderer
	 */
	protected abstract AbstractCategoryItemRenderer createCategoryRenderer();

	/**
	 * customize plot
	 *
	 * Called after all other plot configuration has been done for each plot
	 *
	 * @param plot plot to be customized
	 */
	protected void customizePlot(Plot plot) {}

	/**
	 * customize category axis
	 *
	 * Called after the category axis has been configured
	 *
	 * @param axis category axis
	 */
	protected void customizeCategoryAxis(CategoryAxis axis) {}

	/**
	 * customize dataset for each plot
	 * @param dataset dataset to be customized
	 */
	protected void customizeDataset(QueryResultsTimeDataset dataset) {}

	/**
	 * write chart as HTML or PDF markup
	 *
	 * @param writer destination writer
	 * @param resultId report instance identifier
	 * @param locale locale for formatting
	 * @param mimeType output format
	 * @param embed true if charts should be embedded
	 * @param reportResult result
	 */
	@Override
	public void writeText(PrintWriter writer, String resultId, Locale locale,
			MimeType mimeType, boolean embed, ReportResult reportResult) {
		// Any failure while building or writing the chart, runtime exceptions included, is
		// replaced by error markup in the output.
		try {
			getChart(locale).writeHtmlOrPdf(writer, resultId, mimeType, embed, reportResult);
		} catch (Exception ex) {
			writeError(writer, locale, ex, reportResult);
		}
	}

	/**
	 * Returns the chart cached for this locale, or builds one and caches it. Building runs all
	 * dataset and plot construction, which is where the declared exceptions come from.
	 */
	private LocaleChart getChart(Locale locale) throws QueryUnknownFieldException, NumberFormatException, IllegalFormatException {
		LocaleChart chart = localeCharts.get(locale);
		if (chart == null) {
			chart = new LocaleChart(locale);
			localeCharts.put(locale, chart);
		}
		return chart;
	}
	
	/**
	 * Exposes the shared 12 point plain font to code outside this class.
	 */
	public static Font getPlainFont() {
		return PLAIN_FONT;
	}

	/**
	 * Writes error markup built from the exception and the report result's name.
	 */
	private static void writeError(PrintWriter writer, Locale locale, Throwable exception, ReportResult result) {
		writer.append(ScriptedQuerySection.buildErrorHtml(exception, result.getName(), locale));
		exception.printStackTrace();
	}

	/**
	 * write component output
	 *
	 * @param outputStream destination stream
	 * @param locale locale for formatting
	 * @param type output format
	 * @param embed true if charts should be embedded
	 * @param reportResult result
	 * @throws IOException on write error
	 */
	@Override
	public void writeTo(OutputStream outputStream, Locale locale,
			MimeType type, boolean embed, ReportResult reportResult) throws IOException, HttpException {
		// Dispatches on the requested format. HTML and PDF write markup, PNG and SVG render the
		// image, and CSV dumps the raw query results.
		PrintWriter writer;
		switch (type) {
			case textHtml:
			case applicationPdf:
				// HTML and PDF both go through writeText, with a null result id.
				writer = ReportElement.createWriter(outputStream, type);
				writeText(writer, null, locale, type, embed, reportResult);
				writer.flush();
				break;
			case imagePng:
				try {
					// Failures while building the chart become an HTTP 400 naming this component.
					// An IOException from writing passes through unchanged.
					getChart(locale).writePng(outputStream);
				} catch (QueryUnknownFieldException | NumberFormatException | IllegalFormatException ex) {
					throw new HttpException("AbstractChartComponent.writeData", 400,
							ServerResource.reportsErrorChartImage, componentId);
				}
				break;
			case objectSvg:
				try {
					writer = ReportElement.createWriter(outputStream, type);
					getChart(locale).writeSvg(writer);
					writer.flush();
				} catch (QueryUnknownFieldException | NumberFormatException | IllegalFormatException ex) {
					throw new HttpException("AbstractChartComponent.writeData", 400,
							ServerResource.reportsErrorChartImage, componentId);
				}
				
				break;
			case textCsv:
				writer = ReportElement.createWriter(outputStream, type);
				// CSV output bypasses the chart entirely, so no locale chart is built for it.
				queryResults.writeCsv(writer, locale);
				writer.flush();
				break;
			default:
				// Any other format is rejected with its mime type and the component id.
				throw new HttpException("AbstractChartComponent.writeData", 400,
						ServerResource.reportsErrorMimeType, type.getMimeType(), componentId);
		}
	}

	/**
	 * enable anti-aliasing and interpolation
	 *
	 * @param graphics Graphics2D context to be updated
	 */
	public static void applyRenderingHints(Graphics2D graphics) {
		// PNG and SVG output both call this, so they render with the same hints.
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	@Override
	public void paint(Graphics2D g2d, Locale locale) {
		try {
			// Draws into the given context using the image width and the locale chart's computed
			// height.
			getChart(locale).draw2(g2d);
		} catch (QueryUnknownFieldException ex) {
			
		}
	}

	/**
	 * get component identifier
	 *
	 * @return component identifier
	 */
	@Override
	public String getId() {
		return componentId;
	}

	/**
	 * get component name
	 *
	 * @return component name
	 */
	@Override
	public String name() {
		return componentType;
	}

	/**
	 * set image width, ignored unless positive
	 * @param width width in pixels
	 */
	public void setImageWidth(int width) {
		// Zero or negative widths are ignored, and the previous width is kept.
		if(width > 0){
			this.imageWidth = width;
		}
	}

	/**
	 * set image height, defaults to computed value
	 * @param height height in pixels
	 */
	public void setImageHeight(int height) {
		// Ignored unless positive. The default of zero means LocaleChart keeps the height it
		// computed.
		if(height> 0){
			this.imageHeight = height;
		}
	}

	@Override
	public AbstractChartComponent parse(Element element, Namespace namespace) throws IllegalNodeException {
		// The root element must carry this component's type name in the given namespace.
		if(!XmlUtil.isNamed(element, componentType, namespace)){
			throw new IllegalNodeException("AbstractChartCOmponent","create",
					element.getQualifiedName(), "Illegal top-level element");
		}
		String id = element.getChildText(ID_KEY2, namespace);
		// The title element is optional; when it is absent, getChildText yields null and that is
		// what ReportTimeRange receives.
		ReportTimeRange rtr = new ReportTimeRange(element.getChildText(TITLE_KEY2, namespace));
		Element resultsElement = element.getChild("QueryResults", namespace);
		// The QueryResults child is mandatory, because every chart draws from it.
		if(resultsElement == null){
			throw new IllegalNodeException("AbstractChartCOmponent","createComponentFromXML",
					element.getQualifiedName(),"No query results found");
		}
		QueryResults results = new QueryResults(resultsElement, namespace);
		// Category fields are optional. A null result makes the built component a time-based
		// chart.
		MetricDimension[] categoryFields = readFields(element, namespace, CATEGORY_FIELDS_NAME);
		String categoryFormat = element.getChildText(CATEGORY_FORMAT_NAME, namespace);
		MetricDimension[] seriesFields = readFields(element, namespace, SERIES_FIELDS_NAME);
		String seriesFormat = element.getChildText(SERIES_FORMAT_NAME, namespace);
		ValueExpression[] valueFields = readValueFields(element, namespace, VALUE_FIELDS_NAME);
		// Series and value lists are required. An empty element yields an empty array, which
		// passes this check.
		if(seriesFields == null || valueFields == null){
			throw new IllegalNodeException("AbstractChartCOmponent","create",
					element.getQualifiedName(),"Series or Value fields definition not found");
		}
		// Width and height must be present and numeric. A missing or non-numeric value throws
		// NumberFormatException from Integer.valueOf, not IllegalNodeException.
		int width = Integer.valueOf(element.getChildText(WIDTH_KEY, namespace));
		int height = Integer.valueOf(element.getChildText(HEIGHT_KEY, namespace));

		// Each subclass builds its own component type from the parsed parts.
		return createComponent(id, results, categoryFields, categoryFormat,
				seriesFields, seriesFormat, valueFields, rtr, width, height);
	}

	protected abstract AbstractChartComponent createComponent(String id, QueryResults results,
			MetricDimension[] categoryFields, String categoryFormat,
			MetricDimension[] seriesFields, String seriesFormat,
			ValueExpression[] valueFields, ReportTimeRange rtr, int width, int height);

	/**
	 * Returns null when the tag is absent. When it is present, each child element becomes one
	 * dimension through AbstractFunction.createFromXml, in document order, so an empty tag gives
	 * an empty array.
	 */
	private static MetricDimension[] readFields(Element element, Namespace namespace, String tag) throws IllegalNodeException {
		MetricDimension[] fields;
		Element e = element.getChild(tag, namespace);
		if(e != null){
			List<MetricDimension> list = new ArrayList<>();
			for(Element child : e.getChildren()){
				list.add(AbstractFunction.createFromXml(child, namespace));
			}
			fields = list.toArray(new MetricDimension[list.size()]);
		} else {
			fields = null;
		}
		return fields;
	}

	private static ValueExpression[] readValueFields(Element element, Namespace namespace, String tag) throws IllegalNodeException {
		ValueExpression[] fields;
		// Parses the children as general dimensions, then narrows each one to ValueExpression. The
		// first element of another kind aborts the whole parse with IllegalNodeException.
		MetricDimension[] vexpr = readFields(element, namespace, tag);
		if(vexpr != null){
			fields = new ValueExpression[vexpr.length];
			for (int i = 0; i < vexpr.length; i++) {
				if(vexpr[i] instanceof ValueExpression){
					fields[i] = (ValueExpression)vexpr[i];
				} else {
					throw new IllegalNodeException("AbstrractChartComponent",
							"xmlToFieldOrFnArray", tag,
							"field " + vexpr[i] + " is not a ValueFieldOrFn");
				}
			}
		} else {
			fields = null;
		}
		return fields;
	}
	
	/**
	 * Copies a legend item with a new shape, outline paint and outline stroke, and forces the
	 * shape outline visible. Label, tooltip, URL, fill and line settings are carried over from the
	 * original.
	 */
	protected static LegendItem withLegendStyle(LegendItem legendItem, Shape shape, Paint p, Stroke s) {
		return new LegendItem(legendItem.getLabel(), legendItem.getDescription(),
			legendItem.getToolTipText(), legendItem.getURLText(),
			legendItem.isShapeVisible(), shape, legendItem.isShapeFilled(), legendItem.getFillPaint(),
			true, p, s, legendItem.isLineVisible(), legendItem.getLine(), legendItem.getLineStroke(), legendItem.getLinePaint());
	}

	/**
	 * chart built for one locale
	 */
	private class LocaleChart {
		
		private Locale locale;
		/**
		 * Combined plot built once by the constructor and reused by every later draw of this
		 * locale.
		 */
		private Plot plot;
		/**
		 * Series legend subtitle; layoutBlocks creates it only when at least one sub-plot has
		 * data.
		 */
		private ReferenceLegend titleBlock = null;
		/**
		 * Category axis legend placed in the footer; it is set only for category charts.
		 */
		private ReferenceLegend footerBlock = null;
		/**
		 * Palette and shape cursor. Grouped builders advance it so that later unit groups continue
		 * the colour sequence.
		 */
		private SeriesStyles styles = new SeriesStyles();
		private String noDataMessage;
		/**
		 * Starts at the per-plot height, is multiplied by the number of sub-plots, grows by the
		 * legend heights, and is finally replaced by imageHeight when one was set.
		 */
		private int chartHeight = DEFAULT_HEIGHT;

		LocaleChart(Locale locale) throws QueryUnknownFieldException, NumberFormatException, IllegalFormatException {
			this.locale = locale;
			noDataMessage = ServerResource.reportsNoData.formatFor(locale);
			// Category fields select a category axis on the domain; otherwise the domain is time.
			if (categoryFields != null) {
				// The axis is given the formatted category field names together with the bold
				// category label font.
				ReferenceLabelAxis cat = new ReferenceLabelAxis(formatSeriesNames(categoryFields, categoryFormat), CATEGORY_LABEL_FONT, locale);
				cat.setLabelFont(AXIS_LABEL_FONT);
				cat.setTickLabelFont(TICK_LABEL_FONT);
				cat.setCategoryLabelPositions(CATEGORY_LABEL_POSITIONS);
				// A category label may wrap onto up to 10 lines.
				cat.setMaximumCategoryLabelLines(10);
				customizeCategoryAxis(cat);
				// no series fields: one plot per value unit, otherwise one plot per value field
				if (seriesFields.length == 0) {
					buildGroupedCategoryPlot(groupByAxis(valueFields), cat);
				} else {
					buildCategoryPlotPerField(cat);
				}
			} else {
				DateAxis time = new DateAxis(ServerResource.reportsAxisTime.formatFor(locale));
				time.setLabelFont(AXIS_LABEL_FONT);
				time.setTickLabelFont(TICK_LABEL_FONT);
				// Restricts automatic tick spacing to the fixed steps in createTickUnits.
				time.setStandardTickUnits(createTickUnits());
				time.setVerticalTickLabels(true);
				// no series fields: one plot per value unit, otherwise one plot per value field
				if (seriesFields.length == 0) {
					buildGroupedXYPlot(groupByAxis(valueFields), time);
				} else {
					buildXYPlotPerField(time);
				}
			}
			// an explicit image height replaces the computed one
			if (imageHeight != 0) {
				// This runs after layoutBlocks, so an explicit height also discards the legend
				// heights added there, and plots and legends then share the given height.
				chartHeight = imageHeight;
			}
		}
		
		/**
		 * Common look for legend blocks: a white background, a line border, and bottom-centred
		 * placement. The optional reference label uses the bold title font with 2 pixel padding.
		 */
		private void styleLegend(ReferenceLegend legend) {
			legend.setBackground(Color.white);
			legend.setFrame(new LineBorder());
			legend.setPosition(RectangleEdge.BOTTOM);
			legend.setHorizontalAlignment(HorizontalAlignment.CENTER);
			AutoBreakLabelBlock block = legend.getReferenceBlock();
			if(block != null){
				block.setFont(TITLE_FONT);
				block.setPadding(new RectangleInsets(2,2,2,2));
			}
		}

		/**
		 * compute block heights
		 *
		 * @param setInSubTitle true to add a legend subtitle
		 * @param rangeButNoLabels label for the subtitle legend, or null
		 * @param axisLabels footer legend, or null
		 */
		private void layoutBlocks(boolean setInSubTitle, String rangeButNoLabels, ReferenceLegend axisLabels) {
			// A throwaway 10x10 image supplies a Graphics2D with font metrics, because arrange
			// must measure text before any real output exists.
			Graphics2D g2D = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).createGraphics();
			// Width is capped at the image width and height is effectively unbounded, so arrange
			// reports the height the block needs once it wraps to that width.
			RectangleConstraint constraint = new RectangleConstraint(new Range(0.0, imageWidth), new Range(0.0, 10000.0));
			// No series legend is created when no sub-plot has data.
			if(setInSubTitle){
				AutoBreakLabelBlock labelBlock = null;
				if(rangeButNoLabels != null){
					labelBlock = new AutoBreakLabelBlock(rangeButNoLabels, BOLD_FONT);
				}
				titleBlock = new ReferenceLegend(plot, labelBlock, PLAIN_FONT);
				titleBlock.setMargin(new RectangleInsets(2,2,2,2));
				styleLegend(titleBlock);
				// The measured height is added to the chart, so the legend takes extra space
				// instead of squeezing the plots.
				chartHeight += titleBlock.arrange(g2D, constraint).getHeight();
			}
			if(axisLabels != null){
				axisLabels.setMargin(new RectangleInsets(5,5,5,5));
				styleLegend(axisLabels);
				chartHeight += axisLabels.arrange(g2D, constraint).getHeight();
				// Kept for createChart, which adds it as a second subtitle.
				footerBlock = axisLabels;
			}
			g2D.dispose();
		}

		/**
		 * build a non-categorised plot with more than one value axis
		 *
		 * @param valuesByAxis value expressions grouped by axis/unit
		 * @param domainAxis domain axis
		 */
		private void buildGroupedXYPlot(Map<ValueUnit, List<ValueExpression>> valuesByAxis,
				ValueAxis domainAxis) throws QueryUnknownFieldException, NumberFormatException {

			boolean hasAnyData = false;
			// All unit groups share one time axis and stack vertically.
			CombinedDomainXYPlot combinedPlot = new CombinedDomainXYPlot(domainAxis);
			combinedPlot.setGap(PLOT_GAP);

			// One sub-plot per unit, in the first-appearance order produced by groupByAxis. For
			// example, values in bits/s, bytes/s and bits/s yield two sub-plots, and the first
			// holds both bits/s values.
			for (Map.Entry<ValueUnit, List<ValueExpression>> entry : valuesByAxis.entrySet()) {
				XYPlot xyPlot = new XYPlot();
				NumberAxis rangeAxis = new NumberAxis(entry.getKey().localize(locale));
				rangeAxis.setLabelFont(AXIS_LABEL_FONT);
				rangeAxis.setTickLabelFont(TICK_LABEL_FONT);
				// The storage flag of the unit is passed to SiNumberFormat for the tick labels.
				rangeAxis.setNumberFormatOverride(new SiNumberFormat(locale, entry.getKey().isStorage()));
				xyPlot.setRangeAxis(rangeAxis);
				QueryResultsTimeDataset dataset =
						new QueryResultsTimeDataset(queryResults, entry.getValue(), locale);
				// Data counts as present here when a dataset has at least one series.
				hasAnyData |= dataset.getSeriesCount() > 0;
				AbstractXYItemRenderer renderer = createXYRenderer();
				// The advance flag is true, so the next group's series continue the palette
				// instead of restarting it, and colours differ between sub-plots.
				styleRenderer(renderer, dataset.getSeriesCount(), true, dataset.hasOtherSeries());
				xyPlot.setRenderer(renderer);
				// The dataset customization hook runs before the dataset is attached to the plot.
				customizeDataset(dataset);
				xyPlot.setDataset(dataset);
				xyPlot.setNoDataMessageFont(NO_DATA_FONT);
				xyPlot.setNoDataMessage(noDataMessage);
				customizePlot(xyPlot);
				combinedPlot.add(xyPlot);
			}

			plot = combinedPlot;
			chartHeight *= valuesByAxis.keySet().size();

			// legend goes in a subtitle
			layoutBlocks(hasAnyData, null, null);
		}

		/**
		 * build non-categorised plot where series are distributed by
		 * value expression
		 *
		 * @param domainAxis domain axis
		 */
		private void buildXYPlotPerField(ValueAxis domainAxis) throws QueryUnknownFieldException, NumberFormatException, IllegalFormatException {
			boolean hasAnyData = false;
			// Starts as null; each dataset's series keys are handed to the next dataset's
			// constructor.
			List keys = null;
			CombinedDomainXYPlot combinedPlot = new FixedLegendCombinedXYPlot(domainAxis);
			combinedPlot.setGap(PLOT_GAP);
			for (ValueExpression veoi : valueFields) {
				XYPlot xyPlot = new XYPlot();
				// The axis label combines the value's short label with its localized unit.
				String axisLabel = AXIS_LABEL_TEXT.formatFor(locale, veoi.getShortLabel(locale), veoi.getUnit().localize(locale));
				NumberAxis rangeAxis = new NumberAxis(axisLabel);
				rangeAxis.setLabelFont(AXIS_LABEL_FONT);
				rangeAxis.setTickLabelFont(TICK_LABEL_FONT);
				rangeAxis.setNumberFormatOverride(new SiNumberFormat(locale, veoi.getUnit().isStorage()));
				xyPlot.setRangeAxis(rangeAxis);
				QueryResultsTimeDataset dataset =
						new QueryResultsTimeDataset(queryResults, keys, seriesFields, seriesFormat,
								veoi, locale);
				keys = dataset.getSeriesKeys();
				hasAnyData |= dataset.getSeriesCount() > 0;
				AbstractXYItemRenderer renderer = createXYRenderer();
				// The advance flag is false, so each field restarts at the same palette index, and
				// row i gets the same colour and shape in every sub-plot.
				styleRenderer(renderer, dataset.getSeriesCount(), false, dataset.hasOtherSeries());
				xyPlot.setRenderer(renderer);
				customizeDataset(dataset);
				xyPlot.setDataset(dataset);
				xyPlot.setNoDataMessageFont(NO_DATA_FONT);
				xyPlot.setNoDataMessage(noDataMessage);
				customizePlot(xyPlot);
				combinedPlot.add(xyPlot);
			}

			plot = combinedPlot;
			// One sub-plot per value field; for example, three fields give 420 * 3 = 1260 pixels
			// before legends.
			chartHeight *= valueFields.length;
			// legend with series names goes in a subtitle
			layoutBlocks(hasAnyData, formatSeriesNames(seriesFields, seriesFormat), null);
		}

		/**
		 * build a categorized plot with more than one value axis
		 *
		 * @param valuesByAxis value expressions grouped by axis/unit
		 * @param categoryAxis category axis
		 */
		private void buildGroupedCategoryPlot(Map<ValueUnit, List<ValueExpression>> valuesByAxis,
				ReferenceLabelAxis categoryAxis) throws QueryUnknownFieldException, NumberFormatException, IllegalFormatException {
			boolean hasAnyData = false;

			// All unit groups share the category axis and stack vertically.
			CombinedDomainCategoryPlot combinedPlot = new CombinedDomainCategoryPlot(categoryAxis);
			combinedPlot.setGap(PLOT_GAP);

			for (Map.Entry<ValueUnit, List<ValueExpression>> entry : valuesByAxis.entrySet()) {
				CategoryPlot categoryPlot = new CategoryPlot();
				NumberAxis rangeAxis = new NumberAxis(entry.getKey().localize(locale));
				rangeAxis.setLabelFont(AXIS_LABEL_FONT);
				rangeAxis.setTickLabelFont(TICK_LABEL_FONT);
				rangeAxis.setNumberFormatOverride(new SiNumberFormat(locale, entry.getKey().isStorage()));
				categoryPlot.setRangeAxis(rangeAxis);
				QueryResultsCategoryDataset dataset
						= new QueryResultsCategoryDataset(queryResults,
								categoryFields, categoryFormat, entry.getValue(), locale);
				// Data is detected by the category count, unlike the XY builders, which count
				// series.
				hasAnyData |= dataset.getColumnCount() > 0;
				AbstractCategoryItemRenderer renderer = createCategoryRenderer();
				// In a category dataset each row is a series, so the row count sizes the paint and
				// shape arrays.
				styleRenderer(renderer, dataset.getRowCount(), true, dataset.hasOtherSeries());
				categoryPlot.setRenderer(renderer);
				categoryPlot.setDataset(dataset);
				categoryPlot.setNoDataMessageFont(NO_DATA_FONT);
				categoryPlot.setNoDataMessage(noDataMessage);
				customizePlot(categoryPlot);
				combinedPlot.add(categoryPlot);
			}
			plot = combinedPlot;
			chartHeight = chartHeight * valuesByAxis.keySet().size();

			// category axis legend goes in the footer
			layoutBlocks(hasAnyData, null, categoryAxis.getLegend());
		}

		/**
		 * build categorized plot where series are distributed by value expressions
		 */
		private void buildCategoryPlotPerField(ReferenceLabelAxis categoryAxis) throws QueryUnknownFieldException, NumberFormatException, IllegalFormatException {
			boolean hasAnyData = false;
			// Starts as null; each dataset's series keys are handed to the next dataset.
			List keys = null;

			CombinedDomainCategoryPlot combinedPlot = new FixedLegendCombinedCategoryPlot(categoryAxis);
			combinedPlot.setGap(PLOT_GAP);

			for (ValueExpression veoi : valueFields) {
				CategoryPlot categoryPlot = new CategoryPlot();
				String axisLabel = AXIS_LABEL_TEXT.formatFor(locale, veoi.getShortLabel(locale), veoi.getUnit().localize(locale));
				NumberAxis rangeAxis = new NumberAxis(axisLabel);
				rangeAxis.setLabelFont(AXIS_LABEL_FONT);
				rangeAxis.setTickLabelFont(TICK_LABEL_FONT);
				rangeAxis.setNumberFormatOverride(new SiNumberFormat(locale, veoi.getUnit().isStorage()));
				categoryPlot.setRangeAxis(rangeAxis);
				QueryResultsCategoryDataset dataset
						= new QueryResultsCategoryDataset(queryResults,
								keys, categoryFields, categoryFormat, seriesFields, seriesFormat, veoi, locale);
				keys = dataset.getSeriesKeys();
				hasAnyData |= dataset.getColumnCount() > 0;
				AbstractCategoryItemRenderer renderer = createCategoryRenderer();
				// As in the XY per-field case, not advancing keeps row colours identical across
				// sub-plots.
				styleRenderer(renderer, dataset.getRowCount(), false, dataset.hasOtherSeries());
				categoryPlot.setRenderer(renderer);
				categoryPlot.setDataset(dataset);
				categoryPlot.setNoDataMessageFont(NO_DATA_FONT);
				categoryPlot.setNoDataMessage(noDataMessage);
				customizePlot(categoryPlot);
				combinedPlot.add(categoryPlot);
			}
			plot = combinedPlot;
			chartHeight = chartHeight * valueFields.length;

			// Category charts with series fields get both a series legend subtitle and a category
			// footer.
			layoutBlocks(hasAnyData, formatSeriesNames(seriesFields, seriesFormat), categoryAxis.getLegend());
		}

		/**
		 * The date axis picks among these steps, from 1 minute up to 7 days. Every step uses a
		 * short date-time format from the JVM default locale, not the chart locale.
		 */
		private TickUnitSource createTickUnits() {
			TickUnits tu = new TickUnits();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			tu.add(new DateTickUnit(DateTickUnitType.MINUTE, 1, df));
			tu.add(new DateTickUnit(DateTickUnitType.MINUTE, 2, df));
			tu.add(new DateTickUnit(DateTickUnitType.MINUTE, 5, df));
			tu.add(new DateTickUnit(DateTickUnitType.MINUTE, 10, df));
			tu.add(new DateTickUnit(DateTickUnitType.MINUTE, 15, df));
			tu.add(new DateTickUnit(DateTickUnitType.MINUTE, 20, df));
			tu.add(new DateTickUnit(DateTickUnitType.MINUTE, 30, df));
			tu.add(new DateTickUnit(DateTickUnitType.HOUR, 1, df));
			tu.add(new DateTickUnit(DateTickUnitType.HOUR, 2, df));
			tu.add(new DateTickUnit(DateTickUnitType.HOUR, 4, df));
			tu.add(new DateTickUnit(DateTickUnitType.HOUR, 6, df));
			tu.add(new DateTickUnit(DateTickUnitType.HOUR, 12, df));
			tu.add(new DateTickUnit(DateTickUnitType.DAY, 1, df));
			tu.add(new DateTickUnit(DateTickUnitType.DAY, 7, df));
			return tu;
		}

		/**
		 * group value expressions by axis
		 *
		 * @param valueExprs value expressions
		 * @return map of axes with value expressions
		 */
		private LinkedHashMap<ValueUnit, List<ValueExpression>> groupByAxis(ValueExpression[] valueExprs) {
			// A LinkedHashMap keeps units in the order they first appear, so sub-plot order
			// follows the value field order. Grouping relies on ValueUnit equality.
			LinkedHashMap<ValueUnit, List<ValueExpression>> axisMap = new LinkedHashMap<>();
			for (ValueExpression veoi : valueExprs) {
				List<ValueExpression> axisSeries = axisMap.get(veoi.getUnit());
				if (axisSeries == null) {
					axisSeries = new ArrayList<>();
					axisMap.put(veoi.getUnit(), axisSeries);
				}
				axisSeries.add(veoi);
			}
			return axisMap;
		}

		/**
		 * update renderer paints and shapes
		 *
		 * @param renderer renderer
		 * @param rows rows in data
		 * @param advance true to move the style index past these rows
		 * @param hasOther true if last row is "OTHER"
		 */
		private void styleRenderer(AbstractRenderer renderer, int rows, boolean advance, boolean hasOther) {

			// Data bounds include hidden series as well. Auto-population is turned off, so only
			// the paints and shapes set below are used.
			renderer.setDataBoundsIncludesVisibleSeriesOnly(false);
			renderer.setAutoPopulateSeriesPaint(false);
			renderer.setAutoPopulateSeriesShape(false);
			// When hasOther is true, the last row gets the default colour. For example, with
			// rows=4 and hasOther true, rows 0 to 2 take palette colours and row 3 takes the
			// default.
			Paint[] paints = styles.createPaints(rows, hasOther);
			Shape[] shapes = styles.createShapes(rows);
			for(int row=0; row < rows; row++){
				renderer.setSeriesPaint(row, paints[row]);
				renderer.setSeriesShape(row, shapes[row]);
			}
			// Moving the cursor past these rows makes the next plot start on fresh colours and
			// shapes.
			if(advance){
				styles.advance(rows);
			}
		}

		/**
		 * format series names
		 *
		 * @param seriesFields fields used to select series
		 * @param seriesFormat output format
		 * @return formatted names
		 */
		private String formatSeriesNames(MetricDimension[] seriesFields,
				String seriesFormat) {
			// formatPattern turns the user format into a pattern for the given field count, and
			// the short labels are substituted as its arguments. String.format can throw
			// IllegalFormatException, which the callers declare.
			String fmt = AbstractQueryResultsDataset.formatPattern(seriesFormat, seriesFields.length);
			String[] names = new String[seriesFields.length];
			for (int f = 0; f < seriesFields.length; f++) {
				names[f] = seriesFields[f].getShortLabel(locale);
			}
			return String.format(fmt, (Object[]) names);
		}

		private void writePng(OutputStream outputStream) throws IOException, HttpException {
			// The buffer uses the computed chart height, so the PNG matches the height written
			// into the img tag.
			BufferedImage buffer = new BufferedImage(imageWidth, chartHeight,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = buffer.createGraphics();
			// The base font is set so that text drawn without an explicit font still uses the
			// chart family.
			g2d.setFont(BASE_FONT);

			applyRenderingHints(g2d);
			draw2(g2d);
			g2d.dispose();
			// ImageIO.write returns false when no writer accepts the image. That case is logged
			// and reported as an HTTP 400.
			if (ImageIO.write(buffer, "png", outputStream)) {
				outputStream.flush();
			} else {
				Debugger.reportInternalErrorText("AbstractChartComponent.Chart.writeChartImage", "could not create chart image");
				throw new HttpException("AbstractChartComponent.Chart.writeChartImage",
						400,
						ServerResource.reportsErrorChartImage,
						componentId);
			}
		}

		private SVGGraphics2D createSvg() {
			// Batik records drawing calls as SVG elements in a DOM document with the SVG
			// namespace.
			DOMImplementation domImpl = SVGDOMImplementation.getDOMImplementation();
			Document document = domImpl.createDocument("http://www.w3.org/2000/svg", "svg", null);
			SVGGeneratorContext context = SVGGeneratorContext.createDefault(document);
			SVGGeneratorContext.GraphicContextDefaults graphicContext = new SVGGeneratorContext.GraphicContextDefaults();
			graphicContext.setFont(BASE_FONT);
			// Coordinates are written with up to 12 significant digits.
			context.setPrecision(12);
			context.setGraphicContextDefaults(graphicContext);
			HtmlSvgGraphics2D svgGraphics = new HtmlSvgGraphics2D(context);
			applyRenderingHints(svgGraphics);
			// The canvas size and the drawing area both come from the image width and the computed
			// height.
			Rectangle2D.Double r = new Rectangle2D.Double(0, 0, imageWidth, chartHeight);
			svgGraphics.setSVGCanvasSize(r.getBounds().getSize());
			svgGraphics.setUnsupportedAttributes(null);
			drawChart(svgGraphics, r);
			return svgGraphics;
		}

		/**
		 * A new JFreeChart wraps the shared plot and blocks for each draw. Its built-in legend is
		 * off, because legends come only from the subtitles.
		 */
		private JFreeChart createChart() {
			JFreeChart chart = new JFreeChart(title.formatTitle(locale), TITLE_FONT, plot, false);
			// A null background leaves the area unpainted, so the ARGB PNG stays transparent
			// behind the plots.
			chart.setBackgroundPaint(null);
			if (titleBlock != null) {
				chart.addSubtitle(titleBlock);
			}
			if(footerBlock != null){
				chart.addSubtitle(footerBlock);
			}
			return chart;
		}

		/**
		 * Draws the chart into an area of image width by computed height.
		 */
		void draw2(Graphics2D g2d) {
			drawChart(g2d, new Rectangle2D.Double(0,0,imageWidth, chartHeight));
		}

		private void drawChart(Graphics2D g2d, Rectangle2D r) {
			JFreeChart chart = createChart();
			try {
				chart.draw(g2d, r);
			} finally {
				// the plot and legend blocks are shared, so detach this chart after drawing
				plot.removeChangeListener(chart);
				// These removals run in a finally block, so a failure during drawing still unhooks
				// the chart.
				if (titleBlock != null) {
					titleBlock.removeChangeListener(chart);
				}
				if (footerBlock != null) {
					footerBlock.removeChangeListener(chart);
				}
			}
		}

		private void writeSvg(PrintWriter writer) throws IOException {
			SVGGraphics2D svgGraphics = createSvg();
			org.w3c.dom.Element root = svgGraphics.getRoot();
			// add class and unique id
			root.setAttributeNS(null, "class", CHART_COMPONENT_CLASS);
			// The id joins type and component id in the same way as the id on the img and object
			// tags.
			root.setAttributeNS(null, "id", componentType + "-" + componentId);
			//
			// fixup font
			//
			String fontFamily = root.getAttributeNS(null, "font-family");
			// When the base font resolved to Liberation Sans, the SVG names Arial instead; any
			// other family is left unchanged.
			if (fontFamily.equalsIgnoreCase("'liberation sans'")) {
				root.setAttributeNS(null, "font-family", "'Arial'");
			}
			// Streams the root with its children to the writer, then releases the graphics.
			svgGraphics.stream(root, writer);
			svgGraphics.dispose();
		}


		void writeHtmlOrPdf(PrintWriter writer, String resultId,
				MimeType mimeType, boolean embed, ReportResult reportResult) throws IOException {
			switch (mimeType) {
				case textHtml:
					// Embedded output puts the SVG inline; otherwise an img tag references the PNG
					// rendering of this component.
					if (embed) {
						writeSvg(writer);
					} else {
						// reference image
						writer.append("<img src=\"")
								.append(reportResult.buildUrl(componentId, resultId, MimeType.imagePng, true))
								.append("\" alt=\"Report section ")
								.append(componentId)
								.append("\" width=\"");
						// The size attributes use the same width and height that writePng renders
						// with.
						writer.print(imageWidth);
						writer.append("\" height=\"");
						writer.print(chartHeight);
						writer.append("\" class =\"").append(componentType)
								.append(' ').append(CHART_COMPONENT_CLASS).append("\" id=\"");
						writer.append(componentType).append('-').append(componentId).append("\"></img>\n");
					}
					// The CSV link follows both the embedded and the referenced form.
					writer.append("<p><a href=\"")
							.append(reportResult.buildUrl(componentId, resultId,
									MimeType.textCsv, true))
							.append("\" class=\"")
							.append(CHART_CSV_LINK_CLASS)
							.append("\">")
							.append(ServerResource.reportsCSVLink.formatFor(locale))
							.append("</a></p>");
					break;
				case applicationPdf:
					// reference the chart as an SVG object
					writer.append("<object type=\"")
							.append(MimeType.objectSvg.getMimeType())
							.append("\" data=\"")
							.append(CHART_TAG)
							.append(':')
							.append(componentId)
							.append("\" width=\"");
					writer.print(imageWidth);
					writer.append("\" height=\"");
					writer.print(chartHeight);
					writer.append("\" class =\"").append(componentType)
							.append(' ').append(CHART_COMPONENT_CLASS).append("\" id=\"");
					writer.append(componentType).append('-').append(componentId).append("\"></object>");
					break;
				// Any other type writes nothing.
				default:
			}
		}

	}

	/**
	 * Per-chart style cursor. The index moves only when advance is called, and paints and shapes
	 * are both taken relative to it.
	 */
	private static class SeriesStyles {
		
		private int index = 0;
		private Shape[] shapes;
		
		private SeriesStyles(){
			// Uses JFreeChart's standard series shapes, cycled by index.
			this.shapes = DefaultDrawingSupplier.createStandardSeriesShapes();
		}
		
		private void advance(int count){
			index += count;
		}
		
		private Paint[] createPaints(int count, boolean other) {
			Paint[] paints = new Paint[count];
			// With other set, the last slot is reserved for the default colour and is not taken
			// from the palette.
			int stop = other ? count-1 : count;
			for(int i=0; i < stop; i++){
				// The index wraps around the palette. For example, with 8 palette colours, index 5
				// and i=4 select colour 1.
				int paletteIndex = (index + i) % ChartColors.PALETTE.length;
				paints[i] = ChartColors.PALETTE[paletteIndex];
			}
			if(other){
				paints[count - 1] = ChartColors.DEFAULT_COLOR;
			}
			return paints;
		}
		
		private Shape[] createShapes(int count){
			Shape[] result = new Shape[count];
			for(int i=0; i < count; i++){
				// Shapes wrap modulo their own count, independently of the palette length.
				int shapeIndex = (index + i) % shapes.length;
				result[i] = shapes[shapeIndex];
			}
			return result;
		}
		
	}
}
