/*
 * A dashboard panel that draws a horizontal bar chart of interface counter values across all
 * agents for one summary type: frames, errors or utilisation. newDataAvailable runs a one-minute
 * counters-summary query on a SwingWorker thread and fills a new dataset away from the event
 * thread. done() then sets that dataset on the plot and picks the empty-chart message. Each bar's
 * category is a ColumnKey; mouse moves and finished redraws show a hand cursor over bars or labels
 * that carry a switch key, and a left click there opens a chart tab for that switch and interface.
 * Flag changes set the cached dataset on the plot again.
 */
package com.elbenia.sflowtrend.ui.dashboard;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.QueryResults.Row;
import com.elbenia.sflowtrend.query2.ReportType;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.support.SiNumberFormat;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.database.query.function.InterfaceNameResolver;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.database.query.function.MaxFunction;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.database.query.function.IllegalParameterException;
import com.elbenia.sflowtrend.database.query.function.RateFunction;
import com.elbenia.sflowtrend.database.query.function.InterfaceNameFunction;
import com.elbenia.sflowtrend.address.NamePair;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.AppProps;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.ColumnKey;
import com.elbenia.sflowtrend.ui.Interface;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.events.FlagsEvent;
import com.elbenia.sflowtrend.ui.events.FlagsListener;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.ZoomChartPanel;
import com.elbenia.sflowtrend.ui.tabstate.ChartTabState;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.CategoryLabelEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.chart.text.TextBlockAnchor;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleInsets;

public class TopNChart extends ZoomChartPanel
implements FlagsListener, ChartMouseListener, DashboardMember
{
    /**
     * Every bar is added under this one series key, so all bars are painted with the single
     * seriesPaint set on series 0.
     */
    private static final String seriesKey = "x";
    private static final long serialVersionUID = 1L;
    private static final String chartKeyPrefix = "dashboard.chart.";
    private static final String axisKeyPrefix = "dashboard.chart.axis.";

    private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    /**
     * Read once when the class loads; this is both the row limit passed to the query and the
     * category count the padding fills up to.
     */
    private static final int topN = AppProps.getInt("dashboard.topn");

    /**
     * Used as row keys to read the switch-side and agent-side interface labels that go into each
     * bar's NamePair.
     */
    private static final MetricDimension switchInterfaceField = new InterfaceNameFunction(null, SFlowField.agentInterface);
    private static final MetricDimension agentInterfaceField = new InterfaceNameResolver(null, SFlowField.agentInterface);

    /**
     * Built once in the static block; if a constructor there throws IllegalParameterException, the
     * error is reported and the remaining fields stay null.
     */
    private static ValueExpression utilCounter;
    private static ValueExpression framesCounter;
    private static ValueExpression errorsCounter;
    static {
	try {
	    // Utilisation takes the larger of its in and out values; frames and errors take the larger
	    // of in and out inside a RateFunction.
	    utilCounter = new MaxFunction(ValueField.utilIn, ValueField.utilOut);
	    framesCounter = new RateFunction(new MaxFunction(ValueField.framesIn, ValueField.framesOut));
	    errorsCounter = new RateFunction(new MaxFunction(ValueField.errorsAndDiscardsIn, ValueField.errorsAndDiscardsOut));
	}
	catch(IllegalParameterException ex) {
	    Debugger.reportInternalError("TopNBar.<static>", ex);
	}
    }

    private LocalClient client;
    private SFlowTrendUI ui;
    private String noDataMessage, zeroDataMessage;
    private String[] filters;

    private DefaultCategoryDataset dataset = null;
    private CategoryPlot plot;

    private ChartType chartType;

    /**
     * Tracks the cursor last applied, so setCursor runs only when the cursor changes.
     */
    private Cursor currentCursor = defaultCursor;
    private Metric summaryType;

    /**
     * The counters table delay, subtracted from the client's last data time to set where each
     * query window ends.
     */
    private long timeOffset;

    public TopNChart(LocalClient client,
	    SFlowTrendUI ui,
	    Metric summaryType,
	    ChartType chartType,
	    String[] filters,
	    Paint seriesPaint,
	    Paint outlinePaint,
	    Paint backgroundPaint,
	    Insets insets,
	    String noDataMessage,
	    String zeroDataMessage)
    {
	// The chart is passed in later with setChart, once the plot and its axes are built.
	super(null);
	this.client = client;
	this.ui = ui;
	this.summaryType = summaryType;
	this.chartType = chartType;
	this.filters = filters;
	timeOffset = client.getServerModel().getTimeDelay(TableName.counters);
	this.noDataMessage = noDataMessage;
	this.zeroDataMessage = zeroDataMessage;

	CategoryAxis axis = new CategoryAxis();
	// Left-side category labels are anchored on their right edge so they sit against the axis; the
	// label width is measured relative to the range area with ratio 2.0.
	CategoryLabelPosition position =
	    new CategoryLabelPosition(RectangleAnchor.RIGHT,
		    TextBlockAnchor.CENTER_RIGHT,
		    CategoryLabelWidthType.RANGE,
		    2.0f);
	axis.setCategoryLabelPositions(CategoryLabelPositions.replaceLeftPosition(CategoryLabelPositions.STANDARD, position));

	// Keys are built from the summary type's string form; a type whose string is utilSummary, for
	// example, looks up "dashboard.chart.utilSummary" and "dashboard.chart.axis.utilSummary".
	String title = Localisation.getText(chartKeyPrefix + summaryType.toString());
	String rangeTitle = Localisation.getText(axisKeyPrefix + summaryType.toString());

	BarRenderer renderer = new BarRenderer();
	renderer.setBarPainter(new StandardBarPainter());
	renderer.setShadowVisible(false);
	renderer.setDrawBarOutline(true);
	renderer.setSeriesPaint(0, seriesPaint);
	renderer.setDefaultOutlinePaint(Color.black);

	NumberAxis numericalAxis = new NumberAxis(rangeTitle);
	numericalAxis.setNumberFormatOverride(new SiNumberFormat(Locale.getDefault()));

	// The plot starts with no dataset, so noDataMessage shows until the first newDataAvailable
	// completes.
	plot = new CategoryPlot(null, axis, numericalAxis, renderer);
	plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
	plot.setOrientation(PlotOrientation.HORIZONTAL);
	plot.setNoDataMessage(noDataMessage);
	plot.setOutlinePaint(outlinePaint);
	plot.setBackgroundPaint(backgroundPaint);
	plot.setInsets(new RectangleInsets(insets.top, insets.left, insets.bottom, insets.right));

	// The chart has no title and no legend; the localised title is only used as the component
	// name.
	JFreeChart chart = new JFreeChart(null, null, plot, false);

	setName(title);
	setChart(chart);
	// Zoom and the popup menu are turned off, so left clicks are handled only as navigation in
	// chartMouseClicked.
	setMouseZoomable(false);
	setMinimumSize(new Dimension(100, 100));
	setMaximumDrawHeight(Integer.MAX_VALUE);
	setMaximumDrawWidth(Integer.MAX_VALUE);
	setPopupMenu(null);
	addChartMouseListener(this);
	// Registering for progress events lets chartProgress refresh the cursor after each redraw.
	chart.addProgressListener(this);
	setOpaque(false);
    }

    /**
     * Each call starts a separate worker; results are applied in done() on the event thread in the
     * order the workers finish.
     */
    @Override
    public synchronized void newDataAvailable() {
	(new SwingWorker<Boolean, Object>() {
	    // The worker fills its own dataset, so the chart's current data is not touched until
	    // done() publishes it.
	    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	    boolean noData;

	    @Override
	    public Boolean doInBackground() throws ExecutionException {
		// The window runs from one minute before max up to max, where max is the last data time
		// minus the counters delay.
		final MinuteDate max = new MinuteDate(client.getLastDataTime().getTime() - timeOffset);
		final MinuteDate start = new MinuteDate(max.getTime());
		start.decrementMinute();

		try {
		    // The query asks for at most topN rows for the chosen summary type; the other
		    // selectors are left empty.
		    QueryResults resultsFromDB = 
			client.runMultiAgentQuery(ReportType.countersSummary,
				start,
				max,
				0,
				null,
				null,
				summaryType,
				topN,
				null,
				null,
				false,
				null);

		    boolean foundAgents = false;
		    int currentDSIndex = 0;
		    for(Row nextResult : resultsFromDB) {
			final String nextAgent = nextResult.getString(SFlowField.agent);
			final String nextIfIndex = nextResult.getString(SFlowField.ifIndex);
			// Rows with an empty agent name are skipped and do not set foundAgents.
			if(nextAgent.length() > 0) {
			    foundAgents = true;
			    final double yValue;
			    // Only the three summary types map to a value expression; any other type gives 0,
			    // so it adds no bars.
			    switch (summaryType) {
			    case framesSummary:
				yValue = nextResult.getDouble(framesCounter);
				break;
			    case errorsSummary:
				yValue = nextResult.getDouble(errorsCounter);
				break;
			    case utilSummary:
				yValue = nextResult.getDouble(utilCounter);
				break;
			    default:
				yValue = 0;
			    }

			    // Zero values add no bar; currentDSIndex counts the bars actually added.
			    if (yValue != 0) {
				currentDSIndex++;
				String switchLabel = nextResult.getString(switchInterfaceField);
				String agentLabel = nextResult.getString(agentInterfaceField);

				NamePair key = new NamePair(nextAgent,
					nextIfIndex,
					switchLabel,
					agentLabel);

				// The ColumnKey holds the NamePair and client, and the click and cursor handlers
				// read the switch key from it.
				dataset.setValue(yValue,
					seriesKey,
					new ColumnKey(key, client));
			    }
			}
		    }

		    // pad the chart with empty entries up to topN when some values were found.
		    if(currentDSIndex > 0) {
			// The padding brings the chart up to topN categories whenever at least one bar was
			// found. For example, with topN 10 and 3 bars, keys 3 to 9 are added with value 0.
			// Each padding key is built from a distinct index, so the entries stay separate.
			for(int i = currentDSIndex; i < topN; i++) {
			    dataset.setValue(0,
				    seriesKey,
				    new ColumnKey(i));
			}
		    }

		    // This is true only when agent rows came back but every value was zero; that case
		    // shows zeroDataMessage, while no agent rows at all leaves the empty dataset showing
		    // noDataMessage.
		    noData = foundAgents && currentDSIndex == 0;

		    return true;
		}
		catch(ConnectionException ex) {
		    // Connection failures go to the client's handler first; both catch blocks rethrow as
		    // ExecutionException, which done() does not report again.
		    client.handleConnectionException("TopNBar.newDataAvailable().SwingWorker.doInBackground()", ex);
		    throw new ExecutionException(ex);
		}
		catch(Exception ex) {
		    Debugger.reportInternalError("TopNBar.newDataAvailable", ex);
		    throw new ExecutionException(ex);
		}
	    }

	    @Override
	    public void done() {
		// The cached dataset is replaced before the result is checked, but the plot only receives
		// it after a successful run.
		TopNChart.this.dataset = dataset;
		try {
		    // get() rethrows any failure from doInBackground wrapped in an ExecutionException.
		    if(get().equals(true)) {
			TopNChart.this.plot.setDataset(TopNChart.this.dataset);
			if(noData) {
			    TopNChart.this.plot.setNoDataMessage(zeroDataMessage);
			}
			else {
			    TopNChart.this.plot.setNoDataMessage(noDataMessage);
			}
		    }
		}
		catch(Exception exp) {
		    // ignore any exceptions that are clearly due to connections going
		    // down or interruption of the database query.
		    if(!(exp instanceof ExecutionException || exp instanceof InterruptedException)) {
			Debugger.reportInternalError("TopNBar.newDataAvailable().SwingWorker.done()", exp);
		    }
		}
	    }
	}).execute();
    }

    /**
     * Bars and axis labels both map to their ColumnKey; any other entity, including null, gives
     * null. The casts depend on every column key being a ColumnKey, as in the datasets built
     * above.
     */
    private static ColumnKey categoryOf(final ChartEntity ent) {
	if(ent instanceof CategoryItemEntity)
	    return (ColumnKey) ((CategoryItemEntity) ent).getColumnKey();
	if(ent instanceof CategoryLabelEntity)
	    return (ColumnKey) ((CategoryLabelEntity) ent).getKey();
	return null;
    }

    /**
     * Only left clicks on a bar or label whose key has a switch key open a tab.
     */
    @Override
    public final synchronized void chartMouseClicked(ChartMouseEvent event) {
	final MouseEvent trigger = event.getTrigger();
	if (trigger.getButton() == MouseEvent.BUTTON1) {
	    final ChartEntity ent = event.getEntity();
	    final ColumnKey key = categoryOf(ent);
	    if (key != null) {
		final ClientSFlowAgent switchData = key.getSwitchKey();
		if (switchData != null) {
		    final Interface iface = key.getInterfaceKey();
		    // The tab is the flows tab or the counters tab depending on the chart type, covers the
		    // last hour, and keeps this chart's filters.
		    ChartTabState ts =
			new ChartTabState((chartType.isFlowBased() ? TabId.flows : TabId.counters),
				switchData,
				iface,
				chartType,
				null,
				false,
				null,
				filters,
				TimeMode.lastHour,
				null);
		    ui.show(ts);
		}
	    }
	}
    }

    /**
     * A hand cursor shows exactly when a click at that point would open a tab, since both use the
     * same key and switch-key test.
     */
    private void updateCursor(final ChartEntity ent) {
	final ColumnKey key = categoryOf(ent);
	final boolean hasKey = (key != null && key.getSwitchKey() != null);
	final Cursor newCursor = hasKey ? handCursor : defaultCursor;

	if (currentCursor != newCursor) {
	    currentCursor = newCursor;
	    setCursor(newCursor);
	}
    }

    @Override
    public final synchronized void chartMouseMoved(ChartMouseEvent event) {
	updateCursor(event.getEntity());
    }

    /**
     * After each redraw the bars may have moved under a pointer that has not moved, so the cursor
     * is recomputed for the current mouse position; getMousePosition returns null when the pointer
     * is outside.
     */
    @Override
    public final void chartProgress(ChartProgressEvent event) {
	super.chartProgress(event);
	if (event.getType() == ChartProgressEvent.DRAWING_FINISHED) {
	    Point pt = getMousePosition(true);
	    if (pt != null) {
		ChartEntity entity = getEntityForPoint(pt.x, pt.y);
		updateCursor(entity);
	    }
	}
    }

    /**
     * This only acts when the panel is showing, the flags report expanded or selected, and a
     * dataset exists. The cached dataset is set on the plot again through invokeLater so the
     * change runs on the event thread.
     */
    @Override
    public synchronized void onFlagsChanged(final FlagsEvent flags) {
	if (isShowing() &&
		(flags.getExpanded() || flags.getSelected()) &&
		plot != null &&
		dataset != null) {
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    plot.setDataset(dataset);
		}
	    });
	}
    }
}
