/*
 * Shows, for a chosen traffic metric, how the traffic divides among flow keys as a pie chart. Once
 * a pie section has been picked, it also shows a bar chart of that key's shares per agent and
 * interface. The queries run through QueryRunner: computeRootCause builds a RootCauseData holding
 * the pie dataset and an optional drill-down in the task's execute step, and applyRootCause
 * installs it in finish. The field rootCause holds the settings from the controls. While the
 * freeze toggle is on, the computed result is stored but the charts are left alone. Clicking a bar
 * opens the flows tab through the dispatcher. The cursor turns into a hand over clickable items
 * and is re-evaluated after each redraw.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.connection.ClientQueryController;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.core.BoundedTopList;
import com.elbenia.sflowtrend.core.BoundedTopList.RankedEntry;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.SiNumberFormat;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.address.NamePair;
import com.elbenia.sflowtrend.query2.ThresholdFilter.ThresholdMetric;
import com.elbenia.sflowtrend.threshold.MagnitudeSet;
import com.elbenia.sflowtrend.threshold.Magnitude;
import com.elbenia.sflowtrend.n.ifcounters.TrafficShares;
import com.elbenia.sflowtrend.n.ifcounters.TrafficShares.FlowKey;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.ZoomChartPanel;
import com.elbenia.sflowtrend.ui.query.QueryRunner;
import com.elbenia.sflowtrend.ui.query.QueryRunner.QuerySource;
import com.elbenia.sflowtrend.ui.query.QueryTask;
import com.elbenia.sflowtrend.ui.tabstate.ChartTabState;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.chart.text.TextBlockAnchor;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.TextAnchor;

/**
 * Displays the RootCause analysis view which is a combination of a pie-chart and a bar-chart. 
 */
public class RootCausePanel extends JPanel implements ItemListener, ChartMouseListener, ChartProgressListener, ActionListener {
	
	public static final long serialVersionUID = 1L;
	
	/**
	 * This single instance is the pie key for the dropped-entries slice. The click and cursor
	 * handlers compare against it by identity, so that slice can never be drilled into.
	 */
	private static final TrafficShares.FlowKey OTHER_SECTION = new FlowKey(Localisation.getText("other"));

	
	/* 
	 * This is the amount to 'explode' a segment of the PIE chart when it is selected to be analysed as root-cause
	 * in the drilldown bar chart. 
	 */
	private static final double EXPLODE_PERCENT = 0.2;
	
	private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);	
	private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);	
	
	private static final String DRILL_DOWN_KEY = "drillDown";
	
	/**
	 * A magnitude at or above MARGINAL_THRESHOLD counts as triggered and colours a bar yellow; at
	 * or above CRITICAL_THRESHOLD the bar is red.
	 */
	private static final int MARGINAL_THRESHOLD = AppProps.getInt("threshold.marginal");
	private static final int CRITICAL_THRESHOLD = AppProps.getInt("threshold.critical");
		
	private static final Color GREEN = new Color(0,192,0);
	private static final Color YELLOW = new Color(230,230,0);
	private static final Color RED = new Color(178,0,0);
	private static final Color GRAY = Color.gray;
	
	/**
	 * pickTriggeredThreshold falls back to this metric when none of the countable metrics is
	 * triggered.
	 */
	private static final ThresholdMetric DEFAULT_THRESHOLD = ThresholdMetric.utilization;
	private static final String ROOT_CAUSE_PREFIX = "threshold.rootCause.";
	
	private static final String SELECTED_FREEZE_TOOLTIP = 
			Localisation.getText(ROOT_CAUSE_PREFIX+"selectedFreezeToolTip");
	private static final String UNSELECTED_FREEZE_TOOLTIP = 
			Localisation.getText(ROOT_CAUSE_PREFIX+"unselectedFreezeToolTip");
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private final SFlowTrendUI dispatcher;
	/**
	 * This source feeds the TrafficShares queries, the per-interface counter lookups that colour
	 * the bars, and the ColumnKey labels.
	 */
	private final LocalClient dataSource;
	private final QueryRunner taskHandler;

	private ChartPanel pieChartPanel;
	private ChartPanel drillDownChartPanel;
	/**
	 * This instance is replaced in the constructor by a plot that has real axes.
	 */
	private CategoryPlot drillDownPlot = new CategoryPlot();
	
	/* This is the currently selected customisation, agent and switch. It represents the state of
	 * the controls and may differ from that of the displayed chart if updates are frozen. */
	private RootCauseSettings rootCause = null;
	/**
	 * This flag is set while applyRootCause changes the combo from code. It stops itemStateChanged
	 * from submitting a second query for a selection the user did not make.
	 */
	private boolean updatingCombo = false;
	
	private JComboBox<ThresholdMetric> rootCauseCombo;
	private TitledBorder pieBorder;
	private TitledBorder drillDownBorder;
	
	/**
	 * The last cursor set is cached, so setCursor is called only when the hand/default choice
	 * actually changes.
	 */
	private Cursor currentCursor = DEFAULT_CURSOR;
		
	/**
	 * This field is cleared when a computation starts and set once its pie is installed. A null
	 * value makes the pie click handler ignore clicks. It is volatile because the computation may
	 * run off the event thread.
	 */
	private volatile TrafficShares analysis;
	/**
	 * These statistics were supplied with the last applied result. They are passed on to every new
	 * task and feed pickTriggeredThreshold.
	 */
	private MagnitudeSet statistics;
	private JToggleButton freezeToggle;
	private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		

	/**
	 * Constructs the root-cause panel.
	 * 
	 * @param client The client that supplies the data.
	 * @param dispatcher The UI that drill-down selections are shown in.
	 * @param taskHandler Runs the root-cause queries.
	 */

	RootCausePanel(LocalClient client, SFlowTrendUI dispatcher, QueryRunner taskHandler) {
		this.dataSource = client;
		this.dispatcher = dispatcher;
		this.taskHandler = taskHandler;
		
		setLayout(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1;
        // REMAINDER ends the first row, so the control panel sits alone across the full width.
        gc.gridwidth = GridBagConstraints.REMAINDER;    //end row
        gc.anchor = GridBagConstraints.LINE_START;
		
        // createControlPanel must run first, because it creates rootCause, which updateTitles
        // below reads.
        add(createControlPanel(), gc);

		Border border = BorderFactory.createEtchedBorder();
		pieBorder = BorderFactory.createTitledBorder(border);
		
		// The pie starts with a null dataset, so the no-data message shows until the first result
		// is applied.
		pieChartPanel = new ZoomChartPanel(createPieChart(null));
		pieChartPanel.setBorder(pieBorder);
		pieChartPanel.addChartMouseListener(this);
		// With a very large maximum and a zero minimum draw size, JFreeChart renders the chart at
		// the panel's real size instead of scaling a fixed-size buffer.
		pieChartPanel.setMaximumDrawWidth(32767);
		pieChartPanel.setMaximumDrawHeight(32767);
		pieChartPanel.setMinimumDrawWidth(0);
		pieChartPanel.setMinimumDrawHeight(0);
		
		// make the pie chart resize-able
		pieChartPanel.setMinimumSize(new Dimension(100, 100));
		
		// The two charts share the second row side by side, each with weight 1, so they split the
		// width equally and take all the spare height.
		gc.gridwidth = 1;
		gc.weighty = 1;
		
		add(pieChartPanel, gc);
		
		updateTitles();

		CategoryAxis domainAxis = new CategoryAxis();
		// Bottom category labels are slanted by -π/6 and anchored at their top right, so long
		// interface names hang below their bars without overlapping.
		domainAxis.setCategoryLabelPositions(
		    CategoryLabelPositions.replaceBottomPosition(CategoryLabelPositions.STANDARD, 
		            new CategoryLabelPosition(
		                RectangleAnchor.TOP, TextBlockAnchor.TOP_RIGHT,
		                TextAnchor.TOP_RIGHT, -Math.PI / 6.0d, 
		                CategoryLabelWidthType.RANGE, 2.00f)
		    )
		);

		NumberAxis valueAxis = new NumberAxis(Localisation.getText("threshold.drillDown.valueAxis"));
		valueAxis.setNumberFormatOverride(new SiNumberFormat(Locale.getDefault()));
		// The axis is fixed at 0–100 because fillDrillDownData scales each share by 100.
		valueAxis.setRange(0d, 100d);
		
		// The plot starts with no dataset and no renderer; updateDrillDownPlot sets both once
		// there is a drill-down to show.
		drillDownPlot = new CategoryPlot(null, domainAxis, valueAxis, null);
		drillDownPlot.setNoDataMessage(Localisation.getText("threshold.drilldown.noData"));
		
		JFreeChart drillDownChart = new JFreeChart(null, null, drillDownPlot, false);
		// Registering as a progress listener lets chartProgress refresh the cursor after each
		// redraw.
		drillDownChart.addProgressListener(this);
		
		drillDownChartPanel = new ZoomChartPanel(drillDownChart);
		drillDownBorder = BorderFactory.createTitledBorder(border, Localisation.getText("threshold.drillDown.noDataTitle"));
		drillDownChartPanel.setBorder(drillDownBorder);
		drillDownChartPanel.addChartMouseListener(this);
		// Drag-zooming is switched off on the bar chart.
		drillDownChartPanel.setMouseZoomable(false);

		// make the drill-down chart resize-able
		drillDownChartPanel.setMinimumSize(new Dimension(100, 100));
				
		add(drillDownChartPanel, gc);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private JFreeChart createPieChart(PieDataset data) {
		// A new chart is built for every result, and each one registers this panel as a progress
		// listener, so cursor refreshes keep working after setChart.
		PiePlot pieplot = new PiePlot(data);
		
		pieplot.setCircular(true);
		pieplot.setNoDataMessage(Localisation.getText("threshold.noData"));
		pieplot.setToolTipGenerator(new PieTooltipGenerator()); 
				
		JFreeChart chart = new JFreeChart(null, null, pieplot, false);
		chart.addProgressListener(this);

		return chart;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private JPanel createControlPanel() {
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		controlPanel.setOpaque(false);
		
		controlPanel.add(new JLabel(Localisation.getText(ROOT_CAUSE_PREFIX+"analyse")));
		controlPanel.add(Box.createHorizontalStrut(2));
		
		rootCauseCombo = new JComboBox<>();
		// the metrics show by their localised names, as "threshold.utilization"
		rootCauseCombo.setRenderer(new javax.swing.DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean isSelected, boolean hasFocus) {
				return super.getListCellRendererComponent(list, value == null ? null : Localisation.getText("threshold." + ((ThresholdMetric) value).name()), index, isSelected, hasFocus);
			}
		});
		
		// Only countable metrics are offered, so errors and discards can never be selected. That
		// is why the switches below handle just four metrics.
		for(ThresholdMetric thresholdType : ThresholdMetric.values()) {
			if(isCountable(thresholdType))
				rootCauseCombo.addItem(thresholdType);
		}
	
		controlPanel.add(rootCauseCombo);
		// The initial settings cover all agents (null agent), use the combo's first metric, are
		// not customised, have no selected factor and are not frozen.
		rootCause = new RootCauseSettings(null, (ThresholdMetric)rootCauseCombo.getSelectedItem(), false,  null, false);

		// The listener is attached after the items are added. On an empty combo, addItem selects
		// the first item and fires an ItemEvent, which would otherwise submit a query during
		// construction.
		rootCauseCombo.addItemListener(this);
		rootCauseCombo.setMaximumSize(rootCauseCombo.getPreferredSize());
		
		controlPanel.add(Box.createHorizontalStrut(5));
		
		// The toggle shows the grey stop icon when off and the coloured stop icon when selected.
		freezeToggle = new JToggleButton(Localisation.getText(ROOT_CAUSE_PREFIX+"unfrozen"), Icons.signStopGrey);
		
		freezeToggle.setMargin(new Insets(0, 0, 1, 1));
		freezeToggle.setSelectedIcon(Icons.signStop);
		freezeToggle.addActionListener(this);
		
		updateToolTip();
		
		controlPanel.add(freezeToggle);
		controlPanel.add(Box.createHorizontalGlue());

		controlPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		
		return controlPanel;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void updateToolTip() {
		if(freezeToggle.isSelected())
			freezeToggle.setToolTipText(SELECTED_FREEZE_TOOLTIP);
		else
			freezeToggle.setToolTipText(UNSELECTED_FREEZE_TOOLTIP);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private QuerySource createRootCauseTask(final RootCauseSettings settings, final MagnitudeSet statistics) {
		// Only the secondary query carries work, and the primary and tertiary queries are null.
		// finish applies the result only when execute produced data.
		return new QuerySource() {
			
			@Override
			public void setQueryDate(Date queryDate) {
			}
			
			@Override
			public QueryTask  getSecondaryQuery() {
				return new QueryTask() {
			
					RootCauseData data = null;

					@Override
					protected void execute(ClientQueryController controller) throws ConnectionException, QueryException {
						// The threshold is not re-picked here, so the metric the user chose is
						// kept.
						data = computeRootCause(controller, settings, statistics, false);
					}

					@Override
					protected void finish(String message) {
						if(data != null)
							applyRootCause(data);
					}
					
				};
			}
			@Override
			public QueryTask getTertiaryQuery() {
				return null;
			}
			
			@Override
			public QueryTask getPrimaryQuery() {
				return null;
			}
		};
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void actionPerformed(ActionEvent e) {
		// The metric cannot be changed while frozen.
		rootCauseCombo.setEnabled(!freezeToggle.isSelected());
				
		if(!freezeToggle.isSelected()) {
			freezeToggle.setText(Localisation.getText(ROOT_CAUSE_PREFIX+"unfrozen"));

			// On unfreeze, a copy of the current settings with frozen=false is submitted, so the
			// charts catch up with whatever changed while updates were held.
			final RootCauseSettings settings = new RootCauseSettings(rootCause.agent, rootCause.threshold,
					rootCause.customised, rootCause.factor, false);
			final MagnitudeSet statistics = this.statistics;
			
			taskHandler.submitPrimary(createRootCauseTask(settings, statistics));
		}
		else
			freezeToggle.setText(Localisation.getText(ROOT_CAUSE_PREFIX+"frozen", timeFormat.format(new Date())));
		
		updateToolTip();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////// 

	@Override
	public void itemStateChanged(ItemEvent e) {
		// JComboBox fires a DESELECTED event and then a SELECTED event for each change. Only the
		// SELECTED one from this combo is acted on, and never while updatingCombo is set, so each
		// user choice starts exactly one query.
		if(!updatingCombo && 
		   (e.getSource() == rootCauseCombo) &&
		   (e.getStateChange() == ItemEvent.SELECTED)) {
			
			// The metric is written into the shared rootCause object, and that same object is
			// submitted as the task's settings.
			rootCause.threshold = (ThresholdMetric)e.getItem();
			
			final RootCauseSettings settings = rootCause;
			final MagnitudeSet statistics = this.statistics;
			
			taskHandler.submitPrimary(createRootCauseTask(settings, statistics));
		}		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void updateTitles() {	
		String pieTitle;
		
		// There are four title variants: all agents or one agent, each either customised or not.
		// The agent is passed to the localised text as an argument.
		if(rootCause.agent == null) {
			if(rootCause.customised)
				pieTitle = Localisation.getText(ROOT_CAUSE_PREFIX+"customisedAllTitle");
			else
				pieTitle = Localisation.getText(ROOT_CAUSE_PREFIX+"nonCustomisedAllTitle");
		}
		else {
			if(rootCause.customised)
				pieTitle = Localisation.getText(ROOT_CAUSE_PREFIX+"customisedSwitchTitle", rootCause.agent);
			else
				pieTitle = Localisation.getText(ROOT_CAUSE_PREFIX+"nonCustomisedSwitchTitle", rootCause.agent);
		}

		pieBorder.setTitle(pieTitle);
		// updateUI makes the panel lay out and paint again with the new border title.
		pieChartPanel.updateUI();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** The metrics whose traffic can be counted by flows: all but errors and discards. */
	private static boolean isCountable(ThresholdMetric metric) {
		return metric != ThresholdMetric.errors && metric != ThresholdMetric.discards;
	}

	/** The flows chart that shows the traffic of a metric. */
	private static ChartType topicOf(ThresholdMetric metric) {
		// broadcasts maps to topL2Broadcasts, multicasts maps to topL3Multicasts, and every other
		// metric maps to topConnections.
		return metric == ThresholdMetric.broadcasts ? ChartType.topL2Broadcasts
			: metric == ThresholdMetric.multicasts ? ChartType.topL3Multicasts : ChartType.topConnections;
	}

	private static boolean isThresholdTriggered(ThresholdMetric item, MagnitudeSet statistics) {
		switch(item) {
			case utilization:
				// The comparison is inclusive, so a magnitude exactly equal to the marginal
				// threshold counts as triggered.
				return (statistics.getUtilization().getMagnitude() >= MARGINAL_THRESHOLD);
			case unicasts:
				return (statistics.getUnicasts().getMagnitude() >= MARGINAL_THRESHOLD);
			case broadcasts:
				return (statistics.getBroadcasts().getMagnitude() >= MARGINAL_THRESHOLD);
			case multicasts:
				return (statistics.getMulticasts().getMagnitude() >= MARGINAL_THRESHOLD);
				
			default:
				// An uncountable metric is reported as an internal error and treated as not
				// triggered.
				Debugger.reportInternalErrorMessage("RootCausePanel.thresholdTriggered", 
						"Unexpected threshold type: " + item);
		}
		
		return false;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/* Returns the given threshold type if it is triggered, otherwise the first countable threshold type
	 * that is triggered, otherwise the default threshold type. 
	 */
	private static ThresholdMetric pickTriggeredThreshold(ThresholdMetric item, MagnitudeSet statistics) {
		if(isThresholdTriggered(item, statistics))
			return item;
		
		// The metrics are tried in ThresholdMetric declaration order, so when several are
		// triggered, the first one declared wins.
		for(ThresholdMetric thresholdType : ThresholdMetric.values()) {
			if(isCountable(thresholdType))
				if(isThresholdTriggered(thresholdType, statistics))
					return thresholdType;
		}

		return DEFAULT_THRESHOLD;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	RootCauseSettings newState(NetworkAddress agent, boolean customised) {
		// The metric comes from the combo, the frozen flag from the toggle, and the selected
		// factor is carried over from the current settings when there are any.
		return new RootCauseSettings(agent, (ThresholdMetric)rootCauseCombo.getSelectedItem(), customised,
				rootCause == null ? null : rootCause.factor, freezeToggle.isSelected());
	}
		
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	RootCauseData computeRootCause(ClientQueryController controller, RootCauseSettings settings, MagnitudeSet statistics, boolean pickThreshold) throws ConnectionException, QueryException {
		
		// The result keeps the caller's settings object itself, not a copy, so the threshold
		// change below also alters that object.
		RootCauseData data = new RootCauseData();
		data.settings = settings;		
		data.sectionKey = settings.factor;
		data.statistics = statistics;
		
		// A frozen request returns without querying. applyRootCause will store its settings and
		// statistics but leave the charts unchanged.
		if(settings.frozen)
			return data;
		
		// Clearing the analysis makes pie clicks be ignored until this result is applied.
		analysis = null;
		
		if(pickThreshold) {
			ThresholdMetric saved = pickTriggeredThreshold(data.settings.threshold, statistics);
			
			if(!saved.equals(data.settings.threshold))
				data.settings.threshold = saved;
		}
		
		data.pieData = new DefaultPieDataset();
				
		try {
			data.analysis = new TrafficShares(dataSource, data.settings.agent, 
					data.settings.threshold, data.settings.customised, controller);
			
			BoundedTopList<FlowKey, Float> distro = data.analysis.getShares();
			int totalCount = data.analysis.getTotalCount();
			
			for(RankedEntry<FlowKey, Float> entry : distro) 
				data.pieData.setValue(entry.getKey(), Math.round((entry.getValue() / totalCount) * 100.0f)); 
	
			// Entries that fall outside the bounded top list are summed into one "other" slice.
			// For example, 30 dropped out of 200 gives 15. The slice is added only when that sum
			// is positive.
			double otherTotal = distro.getDroppedTotal();
			
			if(otherTotal > 0) 
				data.pieData.setValue(OTHER_SECTION, Math.round((otherTotal / totalCount) * 100.0)); 

		} catch (QueryUnknownFieldException e) {
			// The error is reported and the pie keeps only the slices added before the failure. An
			// empty pie shows the no-data message.
			Debugger.reportInternalError("RootCausePanel.getRootCauseData", e);
		}
		
		// The drill-down is computed only when a section was already chosen, so the selection
		// carries across reloads.
		if(data.sectionKey != null)
			fillDrillDownData(data);

		return data;
	}
		
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void fillDrillDownData(RootCauseData data) {		
		// getSharesFor may return null. The bar fields then stay null, and updateDrillDownPlot
		// shows the no-data title.
		data.drillDownRows = data.analysis.getSharesFor(data.sectionKey);
		
		if(data.drillDownRows != null) {
			data.drillDownData = new DefaultCategoryDataset();
			data.barRenderer = new DrillDownBarRenderer(data.drillDownRows.size());
			
			int barCount = 0;
						
			for(RankedEntry<NamePair, Float> entry : data.drillDownRows) {
				ColumnKey columnKey = new ColumnKey(entry.getKey(), dataSource);
				// Shares are scaled by 100 to fit the 0–100 value axis. For example, 0.25 becomes
				// a bar of 25.
				data.drillDownData.setValue(100 * entry.getValue(), DRILL_DOWN_KEY, columnKey);					
				// Each bar's colour is fixed here, by column position, as the rows are added.
				data.barRenderer.updateBarPaint(barCount, columnKey);
				barCount++;
			}
	
			// pad the chart with empty bars
			for(int i = data.drillDownRows.size(); i < 10; i++)
				data.drillDownData.setValue(0.0, DRILL_DOWN_KEY, new ColumnKey(i));
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	void applyRootCause(RootCauseData data) {
		RootCauseSettings old = rootCause;
		// Settings and statistics are stored even for a frozen result, so a later unfreeze or
		// reload starts from them.
		rootCause = data.settings;
		statistics = data.statistics;
		
		if(rootCause.frozen)
			return;
		
		// equals ignores the factor and compares the agent by identity, so the titles are rebuilt
		// only when the agent object, metric, customised flag or frozen flag changes.
		if(!data.settings.equals(old)) 
			updateTitles();

		// The combo is brought in line with a metric that computeRootCause may have picked, and
		// updatingCombo keeps that change from starting another query.
		if(data.settings.threshold != rootCauseCombo.getSelectedItem()) {
			updatingCombo  = true;
			rootCauseCombo.setSelectedItem(data.settings.threshold);
			updatingCombo = false;
		}

		// A new pie chart replaces the old one, so no section carries an earlier explode offset.
		pieChartPanel.setChart(createPieChart(data.pieData));
		// The analysis is published only after the new pie is in place, which makes clicks count
		// again.
		analysis = data.analysis;
		
		updateDrillDownPlot(data);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void updateDrillDownPlot(RootCauseData data) {
		// The pie plot is fetched from the chart currently shown, because applyRootCause may just
		// have replaced it.
		PiePlot plot = (PiePlot)pieChartPanel.getChart().getPlot();

		if(data.sectionKey == null || data.drillDownRows == null) {
			drillDownPlot.setDataset(null);
			drillDownBorder.setTitle(Localisation.getText("threshold.drillDown.noDataTitle"));
			
			// With no drill-down, the previously exploded slice is pulled back in and the factor
			// is forgotten.
			if(rootCause.factor != null) {
				plot.setExplodePercent(rootCause.factor, 0);
				rootCause.factor = null;
			}
		}
		else  {
			drillDownPlot.setDataset(data.drillDownData);
			drillDownPlot.setRenderer(data.barRenderer);

			drillDownBorder.setTitle(Localisation.getText("threshold.drillDown.title", data.sectionKey.describe()));

			// The previous slice is pulled back only when it is a different key object from the
			// one being exploded.
			if(data.sectionKey != rootCause.factor && rootCause.factor != null)
				plot.setExplodePercent(rootCause.factor, 0);

			plot.setExplodePercent(data.sectionKey, EXPLODE_PERCENT);
			// rootCause may be the same object as data.settings, so recording the factor here
			// updates both.
			rootCause.factor = data.sectionKey;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	void reload() {
		// The current settings and statistics are resubmitted as they are, with no re-picking of
		// the threshold.
		final RootCauseSettings settings = rootCause;
		final MagnitudeSet statistics = this.statistics;
		
		taskHandler.submitPrimary(createRootCauseTask(settings, statistics));
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override 
	public void chartMouseClicked(ChartMouseEvent chartMouseEvent) {
		final JFreeChart chart = chartMouseEvent.getChart();
		final ChartEntity chartEntity = chartMouseEvent.getEntity();
		
		if(chart == pieChartPanel.getChart() && chartEntity instanceof  PieSectionEntity) {
			final FlowKey sectionKey = (FlowKey)((PieSectionEntity)chartMouseEvent.getEntity()).getSectionKey();
			
			// The volatile field is read once, because a running computation may clear it between
			// the check and its use.
			final TrafficShares current = analysis;
			
			// A click starts a drill-down only for a real section that is not already selected,
			// and only when a finished analysis exists.
			if(current != null && sectionKey != OTHER_SECTION && !sectionKey.equals(rootCause.factor)) { 
				
				// The drill-down reuses the current settings and analysis, so only the per-key
				// shares are fetched and no new TrafficShares query runs.
				final RootCauseData clicked = new RootCauseData();
				clicked.settings = rootCause;
				clicked.analysis = current;
				clicked.statistics = statistics;
				clicked.sectionKey = sectionKey;
				
				taskHandler.submitPrimary(new QuerySource() {
					
					@Override
					public QueryTask getSecondaryQuery() {
						return new QueryTask() {
							
							@Override
							protected void execute(ClientQueryController controller) {
								fillDrillDownData(clicked);
							}

							@Override
							protected void finish(String message) {
								updateDrillDownPlot(clicked);
							}
						};
					}
					
					@Override
					public QueryTask getPrimaryQuery() {
						return null;
					}
					
					@Override
					public void setQueryDate(Date queryDate) {
					}
					
					@Override
					public QueryTask getTertiaryQuery() {
						return null;
					}
				});

			}
		}
		else if(chart == drillDownChartPanel.getChart() && chartEntity instanceof  CategoryItemEntity) {
			// Placeholder padding columns have no switch key, so clicking them does nothing.
			ColumnKey columnKey = (ColumnKey)((CategoryItemEntity)chartMouseEvent.getEntity()).getColumnKey();
			ClientSFlowAgent agent = columnKey.getSwitchKey();

			if(agent != null) {			
				Interface intf = columnKey.getInterfaceKey();

				// jump to the flow chart with the following defaults
				// 1 - use rootCause as the traffic drill-down field
				ChartTabState state = new ChartTabState(SFlowTrendUI.TabId.flows, agent, intf, topicOf(rootCause.threshold), null,
						Boolean.valueOf(true), rootCause == null ? null : rootCause.factor.toFilter(), null, TimeMode.lastHour, null);
				dispatcher.show(state);
			}
		}
	}
		
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void updateCursor(JFreeChart chart, ChartEntity entity) {
		boolean isHand = false;
		
		// The hand appears under the same conditions that make a click act, except that the click
		// handler also requires a finished analysis.
		if(chart == pieChartPanel.getChart() && entity instanceof  PieSectionEntity) {
			Comparable<?> sectionKey = ((PieSectionEntity)entity).getSectionKey();
			isHand = sectionKey != OTHER_SECTION && !sectionKey.equals(rootCause.factor);
		}
		else if(chart == drillDownChartPanel.getChart() && entity instanceof  CategoryItemEntity) {
			ColumnKey columnKey = (ColumnKey)((CategoryItemEntity)entity).getColumnKey();
			isHand = columnKey.getSwitchKey() != null;
		}
		
		Cursor newCursor = isHand ? HAND_CURSOR : DEFAULT_CURSOR;

		if(currentCursor != newCursor) {
			currentCursor = newCursor;
			setCursor(newCursor);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override 
	public void chartMouseMoved(ChartMouseEvent chartMouseEvent) {
		updateCursor(chartMouseEvent.getChart(), chartMouseEvent.getEntity());
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public final void chartProgress(ChartProgressEvent chartProgressEvent) {
		// After a redraw, the item under a still mouse may have changed, so the cursor is worked
		// out again from the current mouse position, with child components included.
		if(chartProgressEvent.getType() == ChartProgressEvent.DRAWING_FINISHED) {
			JFreeChart chart =  chartProgressEvent.getChart();
			ChartPanel chartPanel = null;

			if(chart == pieChartPanel.getChart()) {
				chartPanel = pieChartPanel;
			} 
			else if(chart == drillDownChartPanel.getChart())
				chartPanel = drillDownChartPanel;

			if(chartPanel != null) {
				Point p = chartPanel.getMousePosition(true);
			
				if(p != null)
					updateCursor(chart, chartPanel.getEntityForPoint(p.x, p.y));
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
    class RootCauseSettings {
    	/**
    	 * These settings are mutable and often shared. itemStateChanged and computeRootCause
    	 * change threshold in place, and updateDrillDownPlot changes factor.
    	 */
    	NetworkAddress agent;
    	ThresholdMetric threshold;
    	boolean customised;
    	FlowKey factor;
    	boolean frozen;
    	
    	RootCauseSettings(NetworkAddress agent, ThresholdMetric threshold, boolean customised, FlowKey factor, boolean frozen) {
    		this.agent = agent;
    		this.threshold = threshold;
    		this.customised = customised;
    		this.factor = factor;
    		this.frozen = frozen;
    	}
    	
    	@Override
    	public int hashCode() {
    		// The hash uses only agent and threshold, which equals also compares, so equal
    		// settings always hash alike.
    		return agent.hashCode() ^ threshold.hashCode();
    	}

		@Override
    	public boolean equals(Object obj) {
    		if(obj instanceof RootCauseSettings) {
    			RootCauseSettings other = (RootCauseSettings)obj;
    			
    			// The agent is compared by identity and the factor is left out, so a new
    			// drill-down selection alone does not make two settings unequal.
    			return agent == other.agent && threshold == other.threshold && 
    					customised == other.customised && frozen == other.frozen;
    		}
    		
    		return false;
    	}
		
		public String toString() {
			return "agent = " + agent + ", threshold = " + threshold + ", customised = " + customised + ", factor = " + factor + ", frozen = " + frozen;
		}
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    class RootCauseData {
    	/**
    	 * These fields carry one computation's output from the task to the display. Any part that
    	 * was not computed stays null.
    	 */
    	private RootCauseSettings settings;
    	private FlowKey sectionKey;
    	private TrafficShares analysis;
    	private MagnitudeSet statistics;
    	private DefaultPieDataset pieData;
    	private BoundedTopList<NamePair, Float> drillDownRows;
    	private DrillDownBarRenderer barRenderer;
    	private DefaultCategoryDataset drillDownData;
    }
        
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private class DrillDownBarRenderer extends BarRenderer {
    	private static final long serialVersionUID = 0L;
    	
    	/**
    	 * The array holds one colour per real drill-down row, indexed by column.
    	 */
    	private Paint barPaints[];
   	
		private DrillDownBarRenderer(int initialCount) {
			barPaints = new Paint[initialCount];
		
			setDefaultOutlinePaint(Color.black);
			setBarPainter(new StandardBarPainter());
			setShadowVisible(false);
			setDrawBarOutline(true);
		}
		
		/////////////////////////////////////////////////////////////////////////////////////////////
		
		private void updateBarPaint(int index, ColumnKey columnKey) {
			// The colour is red at or above critical, yellow at or above marginal, and green
			// below. Gray is used when there is no switch, the interface index is 0, no counters
			// are found, the metric is unknown or the lookup fails.
			Color barColor = null;
			ClientSFlowAgent agent= columnKey.getSwitchKey();
			
			if(agent != null) {
				long ifIndex = columnKey.getInterfaceKey().getIndex();
				
				if(ifIndex != 0) {
					try {
						MagnitudeSet ifCounters = dataSource.getThresholdValue(agent.getAgent(), ifIndex);
	
						if(ifCounters != null) {
							Magnitude magnitude = null;
							
							// The magnitude is chosen by the panel's current rootCause.threshold
							// at the moment the bar is filled.
							switch(rootCause.threshold) {
								case utilization:
									magnitude = ifCounters.getUtilization();
									break;
									
								case unicasts:
									magnitude = ifCounters.getUnicasts();
									break;
									
								case broadcasts:
									magnitude = ifCounters.getBroadcasts();
									break;
									
								case multicasts:
									magnitude = ifCounters.getMulticasts();
									break;
									
								default:
									Debugger.reportInternalErrorMessage("DrillDownBarRenderer.setbar", 
											"Unknown threshold type " + rootCause.threshold);
							}
							
							if(magnitude != null) {
								if(magnitude.getMagnitude() >= CRITICAL_THRESHOLD)
	    							barColor = RED;
	    						else if(magnitude.getMagnitude() >= MARGINAL_THRESHOLD)
	    							barColor = YELLOW;
	    						else
	    							barColor = GREEN;
	    					}
						}
					}
					catch(ConnectionException e) { } // the bar is left gray
				}
			}
			
			if(barColor == null)
				barColor = GRAY;
			
			barPaints[index] = barColor;
		}
		
		/////////////////////////////////////////////////////////////////////////////////////////////

		@Override
		public Paint getItemPaint(int row, int column) {
			// Columns past the real rows, which are the padding placeholders, fall back to GREEN.
			if(column < barPaints.length)
				return barPaints[column];
			
			return GREEN;
		}
		
		/////////////////////////////////////////////////////////////////////////////////////////////
		
    }
}
