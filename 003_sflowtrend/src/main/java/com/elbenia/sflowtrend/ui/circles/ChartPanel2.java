/*
 * Displays a time-series chart for one tab, either top-N flow charts or interface counter charts,
 * chosen by the tab id given to one of the two factory methods. The constructor builds a toolbar
 * of agent, interface, chart and units selectors. Their listeners, guarded by the suppressEvents
 * and updating* flags, turn each user change into a ChartTabState handed to the host. The host
 * state comes back through getTab, which calls applyState to push it into the controls and then
 * submits a query. The query runner then asks this panel for tasks through the primary and
 * secondary hooks, which createLoader builds. Each task captures the current selections, runs one
 * of three client queries off the UI thread, and in finish either builds a new chart panel or
 * updates the one in currentChart.
 */
package com.elbenia.sflowtrend.ui.circles;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.ReportType;
import com.elbenia.sflowtrend.chart.CounterChartPanel;
import com.elbenia.sflowtrend.chart.SeriesChartPanel;
import com.elbenia.sflowtrend.chart.TrendPanel;
import com.elbenia.sflowtrend.chart.list.ItemEvent2;
import com.elbenia.sflowtrend.chart.list.ItemEvent2.ItemListener2;
import com.elbenia.sflowtrend.chartcontrols.FlowSelectorPanel;
import com.elbenia.sflowtrend.chartcontrols.IconButton;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.chartcontrols.InterfaceComboBox;
import com.elbenia.sflowtrend.chartcontrols.TimePanel.Bounds;
import com.elbenia.sflowtrend.connection.ClientQueryController;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.FieldType;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.ui.AgentPanel;
import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.ChartKind;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.ConfigSnapshot;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.Interface;
import com.elbenia.sflowtrend.ui.ObjectScope;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.dialogs.CustomTopNDialog;
import com.elbenia.sflowtrend.ui.events.FlagsEvent;
import com.elbenia.sflowtrend.ui.events.FlagsListener;
import com.elbenia.sflowtrend.ui.events.ItemStateEvent;
import com.elbenia.sflowtrend.ui.events.ItemStateListener;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.layout.CustomTopN;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;
import com.elbenia.sflowtrend.ui.query.QueryRunner;
import com.elbenia.sflowtrend.ui.query.QueryRunner.QuerySource;
import com.elbenia.sflowtrend.ui.query.QueryTask;
import com.elbenia.sflowtrend.ui.tabstate.AgentTabState;
import com.elbenia.sflowtrend.ui.tabstate.ChartTabState;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Chart panel showing top-N flow charts or interface counter charts for the
 * selected agent and interface.
 */
public class ChartPanel2 extends ChartKind implements AgentView, QuerySource, FlagsListener, ItemStateListener, ItemListener2 {

    private static final long serialVersionUID = 1L;

    // default metric and field
    private static final TableName   defaultKind  = TableName.flows;
    /**
     * The filter default and the data source returned to the base panel; they are the same for
     * both tabs.
     */
    private static final SFlowField   defaultField = SFlowField.destAddr;
    /**
     * Localisation key for the second series name, which is added only when a percent-of-speed
     * scale applies.
     */
    private static final String utilizationKey = "axis.utilization";

    /**
     * Time modes offered by the legend; any other mode coming from a saved tab state is mapped
     * through rangeMap before it is restored.
     */
    private static final EnumSet<TimeMode> timeRanges = EnumSet.of(TimeMode.lastHour, TimeMode.last6Hours, TimeMode.last12Hours, TimeMode.last24Hours,
            TimeMode.today, TimeMode.yesterday, TimeMode.thisWeek, TimeMode.lastWeek, TimeMode.custom);
    private static final TimeMode          defaultTimeRange = TimeMode.lastHour;
    /**
     * Total map over every TimeMode, so rangeMap.get never returns null for a non-null key:
     * supported modes map to themselves and unsupported ones fall back to lastHour.
     */
    private static final EnumMap<TimeMode, TimeMode> rangeMap         = new EnumMap<TimeMode, TimeMode>(TimeMode.class);
    static {
        // Identity entries for the supported modes.
        for (TimeMode tm : timeRanges)      rangeMap.put(tm, tm);
        // All remaining modes fall back to the last hour, the same value as defaultTimeRange.
        for (TimeMode tm : EnumSet.complementOf(timeRanges)) rangeMap.put(tm, TimeMode.lastHour);
    }

    /**
     * Chart choices for the counters tab; applyState casts every combo item in that tab to
     * ChartType, which holds because no custom entries are added there.
     */
    private static final ChartType[] counterCharts = { ChartType.utilization, ChartType.counters, ChartType.ieee80211FramesCounters,
        ChartType.ieee80211ControlCounters, ChartType.ieee80211ErrorCounters, ChartType.ieee80211AssociationCounters, ChartType.ieee80211QoSCounters };
    /**
     * Chart choices for the flows tab; custom top-N entries may be appended after these in the
     * combo model.
     */
    private static final ChartType[] flowCharts = { ChartType.topSources, ChartType.topDestinations, ChartType.topInputVLANs, ChartType.topOutputVLANs,
        ChartType.topPairs, ChartType.topFlows, ChartType.topInterVLANPairs, ChartType.topConnections, ChartType.topServers, ChartType.topClients,
        ChartType.topProtocols, ChartType.topL2Broadcasts, ChartType.topL3Multicasts, ChartType.topSrcsByNumDests, ChartType.topDestsByNumSrcs,
        ChartType.topDestProtocolsByNumPairs,
        ChartType.topIEEE80211Versions, ChartType.topSSIDs, ChartType.topChannels, ChartType.topCipherSuites };

    /**
     * Passed unchanged to every CounterChartPanel this panel builds.
     */
    private static final int[] gridLayout = { 4, 6, 2, 8, 10, 3 };

    /**
     * Local aliases of the base-class fonts, passed to both chart panel types in the same order.
     */
    private static final Font chartFont   = chartTitleFont;
    private static final Font tickFont    = ChartKind.chartFont;
    private static final Font legendFont  = chartLegendFont;
    private static final Font captionFont = chartSubtitleFont;

    /**
     * A percent-of-speed axis applies only to bits units on a non-wireless interface whose speed
     * is non-zero; the zero check also keeps percentScale from dividing by zero.
     */
    private static boolean isPercentEnabled(ChartColumn units, Interface iface) {
        return (units == ChartColumn.bits) && (iface.getSpeedValue() != 0) && ! iface.isWireless();
    }

    /**
     * Returns null when percent is not enabled, otherwise the factor that turns bits into percent
     * of speed: for a speed of 1,000,000,000 the scale is 1e-7, so 500,000,000 bits becomes 50.
     */
    private static Double percentScale(ChartColumn units, Interface iface) {
        Double scale = null;
        Long speed = iface.getSpeedValue();
        if (isPercentEnabled(units, iface))  scale = 100.0 / (double)(speed);
        return scale;
    }

    /**
     * Builds one series name, the units axis label, or two when the percent axis applies, so the
     * name count always agrees with whether percentScale returns a scale.
     */
    private static String[] seriesNames(ChartType chartKind, ChartColumn units,
            Interface iface) {
        boolean utilEnabled = isPercentEnabled(units, iface);

        String[] seriesName = new String[utilEnabled ? 2 : 1];
        seriesName[0] = units.getAxisLabel(chartKind);
        if (utilEnabled) seriesName[1] = Localisation.getText(utilizationKey);
        return seriesName;
    }

    /**
     * Flows tab factory: top-N charts with the caller's row limit, starting on top sources.
     */
    static ChartPanel2 newFlowsPanel(SFlowTrendUI host, LocalClient client2, int maxValues) {
        return new ChartPanel2(TabId.flows, host, client2, maxValues, flowCharts, ChartType.topSources);
    }

    /**
     * Counters tab factory: the row limit is fixed at 1 and the default chart is the counters
     * chart.
     */
    static ChartPanel2 newCountersPanel(SFlowTrendUI host, LocalClient client2) {
        return new ChartPanel2(TabId.counters, host, client2, 1, counterCharts, ChartType.counters);
    }

    private final LocalClient      client;
    /**
     * Runs the chart queries; this panel is passed as its query source, so the runner gets its
     * tasks from getPrimaryQuery and getSecondaryQuery.
     */
    private final QueryRunner chartController;
    private final TabId                 tabId;
    /**
     * True only for the flows tab; it controls whether the agent selector shows its extras.
     */
    private final boolean                        flowsMode;
    // top N
    private final int                            maxRows;

    /**
     * The chart currently on screen, or null before the first successful query and after a failed
     * one; its concrete class decides what currentSourceNames returns and whether secondary
     * queries do anything.
     */
    private TrendPanel                   currentChart;
    /**
     * Series selection carried over to the next CounterChartPanel; defaultFilterValues, compared
     * by reference, means no selection to restore.
     */
    private String[]                             selectedSources = defaultFilterValues;
    /**
     * Resolve flag used by the last successful query; secondary queries reuse it so incremental
     * updates resolve addresses the same way as the chart they extend.
     */
    protected boolean                            savedFlag; // whether to resolve IP address or not

    /**
     * Shown together with noDataMessage whenever there is no agent or interface selection to
     * query.
     */
    protected static final String                noSwitchesMessage = Localisation.getText("chart.noSwitches");

    private       JComboBox<Object>            chartCombo;
    private       FlowSelectorPanel           agentBox;
    private       InterfaceComboBox            interfaceBox;
    private       JComboBox<ChartColumn>               unitsCombo;            // units
    /**
     * Set while the controls are changed from code (applyState, setHelpTopic while hidden) so the
     * listeners do not send a new tab state back to the host.
     */
    private boolean                            suppressEvents;

    protected       static final String  chartKey = "chart";
    protected       static final String  unitsKey = "units";

    /**
     * These three flags break the cascade between listeners: an agent change refills the interface
     * box, an interface change refreshes units, and a chart change also refreshes units, and each
     * flag stops a nested listener from showing a state on its own.
     */
    private boolean                            updatingAgents     = false;
    private boolean                            updatingInterfaces = false;
    private boolean                            updatingCharts     = false;

    /**
     * The toolbar is built first because it creates the selector combos that applyLabels and the
     * listeners use; the legend, filter list and card panel come from the base class.
     */
    private ChartPanel2(TabId tabId, SFlowTrendUI host,
            LocalClient client, int maxValues, ChartType[] predefinedCharts,
            ChartType defaultChart) {
        super(host, true, true, client.getServerModel());
        this.tabId = tabId;
        this.flowsMode = tabId == TabId.flows;
        this.client = client;
        // The "chart." argument is passed through to the query runner unchanged.
        this.chartController = new QueryRunner(host, client, this, "chart.");
        this.maxRows = maxValues;
        setName(tabId.name());

        ClientAgentController agentModel = client.getAgentModel();
        // Registers this panel for agent events from the client's agent model.
        agentModel.addAgentListener(this);

        JPanel chartPanel = buildToolbar(agentModel, predefinedCharts, defaultChart);
        chartPanel.setBorder(EMPTY_BORDER);
        chartPanel.setOpaque(false);

        // A legend selection change shows the current state again, which leads to a new query; it
        // is skipped while suppressEvents is set so restoring a saved period does not start one.
        legendPanel.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    if (! suppressEvents) host.show(getSelectedTab());
                }
            }
        });
        legendPanel.setBorder(EMPTY_BORDER);
        // The legend stays hidden until apply sees a database duration above 60.
        legendPanel.setVisible(false);

        JPanel chartPanelArea = new JPanel(new BorderLayout());
        chartPanelArea.setOpaque(false);
        chartPanelArea.add(legendPanel, BorderLayout.PAGE_START);

        // Applying a filter shows the current state, so the new filter text goes into the next
        // query.
        filterList.addApplyListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                host.show(getSelectedTab());
            }
        });
        // Toggling the filter updates the base-class visibility state first, then flips the list
        // and shows the state so the query uses or drops the filter.
        filterToggle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                updateFilterVisibility();
                filterList.setVisible(! filterList.isVisible());
                host.show(getSelectedTab());
            }
        });
        // Sets the toggle's tooltip for the initial filter state.
        updateFilterTooltip();

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setOpaque(false);
        filterList.setBorder(EMPTY_BORDER);
        mainPanel.add(filterList, BorderLayout.PAGE_START);
        mainPanel.add(cardPanel, BorderLayout.CENTER);
        chartPanelArea.add(mainPanel, BorderLayout.CENTER);

        // The toolbar sits at the top and the legend, filter list and charts fill the rest.
        setLayout(new BorderLayout());
        add(chartPanel, BorderLayout.PAGE_START);
        add(chartPanelArea, BorderLayout.CENTER);

        applyLabels();
    }

    /**
     * Builds the selectors and their listeners; the chart and units combos get their initial
     * values before their listener is attached, so building the panel does not fire a chart
     * change.
     */
    private JPanel buildToolbar(ClientAgentController agentModel, ChartType[] predefinedCharts, ChartType defaultChart) {
        JPanel toolBar = new JPanel();
        toolBar.setLayout(new ComponentLayout());
        toolBar.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Filters apply only to flow-based charts, so the toggle starts disabled for the counters
        // default.
        filterToggle.setEnabled(defaultChart.isFlowBased());
        toolBar.add(filterToggle);
        toolBar.add(Box.createHorizontalStrut(3));

        // switch box
        agentBox = new FlowSelectorPanel(false, true);
        // The agent selector's extras are shown only in the flows tab.
        agentBox.setExtrasVisible(flowsMode);
        agentBox.setAgentModel(agentModel);
        // The configure action only refreshes the status bar for the selected agent.
        agentBox.addConfigureActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                applyTimeRange(selectedSwitch());
            }
        });
        // AgentListener refills the interface list whenever the agent selection changes.
        agentBox.addItemChangeListener(new AgentListener());
        agentModel.addDataListener(agentBox);
        // The agent box also receives data and state events directly from the agent model and the
        // host.
        host.addStateListener(agentBox);

        JLabel label = new JLabel(Localisation.getText("agent"));
        label.setLabelFor(agentBox);
        toolBar.add(label);
        toolBar.add(Box.createHorizontalStrut(1));
        toolBar.add(agentBox);
        toolBar.add(Box.createHorizontalStrut(3));

        // interfaces box
        interfaceBox = new InterfaceComboBox();
        // One listener handles both interface selection and popup opening, so the list is rebuilt
        // from the current agent just before it is shown.
        InterfaceListener interfaceListener = new InterfaceListener();
        interfaceBox.addItemListener(interfaceListener);
        interfaceBox.addPopupMenuListener(interfaceListener);

        JLabel ifLabel = new JLabel(Localisation.getText("interface"));
        ifLabel.setLabelFor(interfaceBox);
        toolBar.add(ifLabel);
        toolBar.add(Box.createHorizontalStrut(1));
        toolBar.add(interfaceBox);
        toolBar.add(Box.createHorizontalStrut(3));

        // chart selector
        chartCombo = new JComboBox<Object>();
        JLabel chartsLabel = new JLabel(Localisation.getText("chart"));
        chartsLabel.setLabelFor(chartCombo);
        toolBar.add(chartsLabel);
        toolBar.add(Box.createHorizontalStrut(1));
        toolBar.add(chartCombo);

        // Only the flows tab offers custom top-N charts, and only when the host supplies a dialog
        // for the default chart's kind.
        if (tabId == TabId.flows) {
            CustomTopNDialog customTopN = host.getCustomTopNDialog(defaultChart.getKind());
            String tooltip = "chart.custom.tooltip";
            if (customTopN == null) {
                // With no dialog, the ".disabled" tooltip key is used and the button stays
                // disabled.
                tooltip = tooltip + ".disabled";
            }
            JButton customButton = new IconButton("+/-", Localisation.getText(tooltip), Icons.edit, null);
            OnlineHelp.setHelpId(customButton, "network.topn.charts.custom");
            customButton.setEnabled(customTopN != null);
            if (customTopN != null) {
                // Predefined charts come first, followed by the dialog's custom entries.
                chartCombo.setModel(buildChartModel(predefinedCharts, customTopN.getEntries()));
                customButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        // The model is rebuilt only when the dialog reports a change.
                        if (customTopN.showDialog()) {
                            DefaultComboBoxModel<Object> customList = buildChartModel(predefinedCharts, customTopN.getEntries());
                            Object customSelected = chartCombo.getSelectedItem();
                            CustomTopN old = customTopN.getEditing();
                            // When nothing was being edited and the old selection still exists, it
                            // is kept by selecting it before the model is installed, so no
                            // selection event fires.
                            if (old == null && customList.getIndexOf(customSelected) != -1) {
                                // added items maintaining previous selection
                                customList.setSelectedItem(customSelected);
                                chartCombo.setModel(customList);
                            } else { // selected existing item or edit
                                // For an edit, the edited entry is reselected; otherwise the new
                                // model's own selection is used.
                                Object selection = (old == null) ? customList.getSelectedItem() : old;
                                // Clearing the selection before installing the model and then
                                // selecting makes the combo see a change and fire SELECTED, so the
                                // chart listener shows the edited or new chart.
                                customList.setSelectedItem(null);
                                chartCombo.setModel(customList);
                                customList.setSelectedItem(selection);
                            }
                        }
                    }
                });
            }
            toolBar.add(customButton);
        } else {
            // The counters tab has no custom entries, so the model holds only the predefined
            // charts.
            chartCombo.setModel(buildChartModel(predefinedCharts, null));
        }
        toolBar.add(Box.createHorizontalStrut(3));

        // units selector
        unitsCombo = new JComboBox<ChartColumn>();
        JLabel unitsLabel = new JLabel(Localisation.getText("units"));
        unitsLabel.setLabelFor(unitsCombo);
        toolBar.add(unitsLabel);
        toolBar.add(Box.createHorizontalStrut(1));
        toolBar.add(unitsCombo);

        toolBar.add(Box.createHorizontalGlue());

        // seed the defaults just before registering as the listener
        ChartSelectionListener chartListener = new ChartSelectionListener();
        chartCombo.setSelectedItem(defaultChart);
        // The row count covers the predefined charts; appended custom entries may need scrolling.
        chartCombo.setMaximumRowCount(predefinedCharts.length);
        chartCombo.addItemListener(chartListener);

        // Fills the units combo for the default chart before its listener is added, so the initial
        // units do not trigger a show.
        refreshUnits();

        unitsCombo.addItemListener(chartListener);
        return toolBar;
    }

    /**
     * Assigns online help ids; the combo ids depend on the tab, while the legend and filter ids
     * are shared by both tabs.
     */
    protected void applyLabels() {
        switch (tabId) {
            case flows: { // traffic flows
                OnlineHelp.setHelpId(this,         "network.topn");
                OnlineHelp.setHelpId(agentBox,     "network.switch");
                OnlineHelp.setHelpId(interfaceBox, "network.interface");
                OnlineHelp.setHelpId(chartCombo,   "network.topn.charts");
                OnlineHelp.setHelpId(unitsCombo,   "network.topn.units");
                break;
            }
            case counters: { // interface counters
                OnlineHelp.setHelpId(this, "network.counters");
                OnlineHelp.setHelpId(agentBox,     "network.switch");
                OnlineHelp.setHelpId(interfaceBox, "network.interface");
                OnlineHelp.setHelpId(chartCombo,   "network.counters.charts");
                OnlineHelp.setHelpId(unitsCombo,   "network.counters.units");
                break;
            }
        }
        OnlineHelp.setHelpId(legendPanel,    "time");
        OnlineHelp.setHelpId(filterToggle, "network.topn.filters");
        OnlineHelp.setHelpId(filterList,  "network.topn.filters");
    }

    // supply chart-specific hooks to the base panel
    @Override
    protected EnumSet<TimeMode> getLegendChoices() { return timeRanges; }
    @Override
    protected TimeMode        getLegendPosition()      { return defaultTimeRange; }
    @Override
    protected boolean                  isLegendVisible()         { return true; }
    /**
     * Lag passed to the legend range: the selected chart's total, or 1000 when no chart is
     * selected.
     */
    private long    chartInterval() {
        ChartType chartType = selectedChart();
        if (chartType == null) return 1000l;
        return chartType.getTotal();
    }
    @Override
    protected TableName   getDataSource()            { return defaultKind; }
    @Override
    protected SFlowField   getFilterDefault()    { return defaultField; }

    /**
     * Converts the database duration into whole days, rounding up: 2000 gives 2000 / 1440 = 1 with
     * remainder 560, so days becomes 2. The legend is shown only when the duration exceeds 60.
     */
    @Override
    public void apply(ServerInfo serverParams) {
        final int dayMin = 1440;
        int duration=serverParams.getDatabaseDuration();
        int days=duration/dayMin;
        if(duration % dayMin != 0)
            days++;
        legendPanel.setRange(days, serverParams.getServerTime(), chartInterval());
        if (duration > 60) {
            legendPanel.setVisible(true);
        }
    }

    /**
     * Applies the given interval; while hidden, without showing a new tab state.
     * @param range
     */
    @Override
    public void setHelpTopic(IntPair range) {

        // While the panel is not showing, the legend update must not send a state to the host, so
        // events are suppressed around it.
        if (isShowing() == false) suppressEvents = true;

        updateLegend(range);

        if (isShowing() == false) suppressEvents = false;
    }

    /**
     * Updates the status bar: for no agent or the all-agents entry it shows client-wide counts,
     * otherwise the agent's state message.
     */
    private void        applyTimeRange(ClientSFlowAgent config) {
        AgentPanel statusBar = host.getStatusBar();
        if ((config == null) || (config == ClientSFlowAgent.agentAll)) {
            int totalConfigs = client.getAgentCount();
            // With zero agents the active count is reported as 0 without asking the client.
            statusBar.updateCounts(totalConfigs, totalConfigs == 0 ? 0 : client.getActiveAgentCount(), client.getTotalAgentCount());
            // Progress is visible only when agents exist and at least one is online.
            statusBar.setProgressVisible((totalConfigs != 0) && (client.getOnlineAgentCount() != 0));
        } else {
            statusBar.setStatus(config.getStateMessage());
            statusBar.setProgressVisible(config.isEnabled());
        }
    }

    @Override
    public void refresh() {
        ClientSFlowAgent selected = selectedSwitch();
        applyTimeRange(selected);
    }

    /**
     * Maps a tab-state target to an entry of the agent box. All-switch or all-interface scopes map
     * to agentAll only if the box offers it, and an address maps to its agent only if the box
     * contains it. Everything else, including a null target or a missing box, gives null.
     */
    protected ClientSFlowAgent switchFor(Object target) {
        ClientSFlowAgent result = null;
        if (target == null) {
        } else if (agentBox == null) {
        } else {
            ObjectScope scope = ObjectScope.fromObject(target);
            if ((scope == ObjectScope.allSwitches || scope == ObjectScope.allInterfaces) && agentBox.containsItem(ClientSFlowAgent.agentAll)) {
                // select all switches
                result = ClientSFlowAgent.agentAll;
            } else if (target instanceof NetworkAddress) {
                ClientSFlowAgent config = client.getAgentByAddress(((NetworkAddress)target));
                if (config == null) {
                } else if ( agentBox.containsItem(config)) {
                    result = config;
                }
            } else {
            }
        }
        return result;
    }

    /**
     * With a null state it refreshes the lists and reports the current UI state. Otherwise it
     * selects the state's agent, interface, chart, units, filter and time period, in that order,
     * because each later choice depends on the earlier ones. It always returns a ChartTabState
     * built from the resulting controls.
     */
    public TabState applyState(TabState state) {
        // update the UI state to represent the state object, or extract the state from the UI
        suppressEvents = true;
        // Captures the visible series before any control changes, so a state without columns keeps
        // the current selection.
        selectedSources = currentSourceNames();

        if (state == null) {
            // no state to apply: refresh the lists and report the current state
            suppressEvents = false;
            interfaceBox.setInterfaces(interfaceItems(), selectedInterface());
            agentBox.applySelectionToConfigure();
            return getSelectedTab();
        } else {
            // The target may not resolve to an entry of the box, in which case the agent selection
            // is left alone.
            ClientSFlowAgent agent = switchFor(state.getTarget());

            // When the agent changes, its selection event already rebuilds the interface list
            // through AgentListener; the lists are refreshed here only when it does not change.
            boolean agentChanged = (agent != null) && (! agent.equals(selectedSwitch()));
            if (agent != null) agentBox.setSelectedItem(agent);

            if (! agentChanged) {
                agentBox.applySelectionToConfigure();
                interfaceBox.setInterfaces(interfaceItems(), selectedInterface());
            }
            if (state instanceof AgentTabState) {
                // apply the tab state
                AgentTabState agentState = (AgentTabState)state;
                Interface iface = selectedInterface();
                Interface ifDetail = agentState.resolveInterface(agent);

                // The saved interface is selected only if the rebuilt list contains it; otherwise
                // iface stays the current interface.
                if (interfaceBox.indexOfInterface(ifDetail) != -1) {
                    interfaceBox.setSelectedItem(ifDetail);
                    iface = selectedInterface();
                }
                // Only ChartTabState carries a chart and series columns; other agent states supply
                // only the units.
                ChartType        utilChart = null;
                String[] sourceNames = null;
                if (agentState instanceof ChartTabState) {
                    utilChart = ((ChartTabState)agentState).getChart();
                    sourceNames = ((ChartTabState)agentState).getColumns();
                }
                ChartColumn utilUnits = agentState.getUnits();

                // The saved chart is applied only when the state belongs to this tab type.
                if ((utilChart != null) && (getColumnSpec() == agentState.getTabType())) {
                    if (utilChart.isFlowBased()) {
                        // A custom chart is looked up by name among the combo's custom entries;
                        // when no entry matches, the user is told and the customFlows constant is
                        // still selected below.
                        if (utilChart == ChartType.customFlows) {
                            String name = ((ChartTabState)agentState).getCustom();
                            boolean found = false;
                            for (int i = 0; i < chartCombo.getItemCount(); i++) {
                                Object item = chartCombo.getItemAt(i);
                                if (item instanceof CustomTopN) {
                                    CustomTopN customItem = (CustomTopN)item;
                                    if (customItem.getName().equals(name)) {
                                        chartCombo.setSelectedItem(item);
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if (! found) {
                                host.showMessage(Localisation.getText("chart.custom.notFound", name), SFlowTrendUI.getHomeName(), 1);
                            }

                        }
                        // Flow charts reset the series selection, since it only applies to counter
                        // charts.
                        chartCombo.setSelectedItem(utilChart);
                        selectedSources = defaultFilterValues;
                    } else if (iface == Interface.INTERNAL || iface == Interface.UNKNOWN) {
                        // internal
                    } else { // select the interface and sources
                        chartCombo.setSelectedItem(utilChart);
                        if (sourceNames != null)
                            selectedSources = sourceNames;
                    }
                } else if (getColumnSpec() == TabId.counters && utilUnits != null) { // switched from another chart type
                    int charts = chartCombo.getItemCount();
                    for (int i = 0; i < charts; i++) {
                        ChartType counterChart = (ChartType)chartCombo.getItemAt(i);
                        if (counterChart.getFields(counterChart.isWireless()).contains(utilUnits)) {
                            utilChart = counterChart;
                            break;
                        }
                    }
                    if (utilChart != null) {
                        chartCombo.setSelectedItem(utilChart);
                        if (sourceNames != null)
                            selectedSources = sourceNames;
                    }
                }

                // The saved units are applied only if the chart now selected offers them.
                if (utilUnits != null && selectedChart().getFields(selectedChart().isWireless()).contains(utilUnits)) {
                    unitsCombo.setSelectedItem(utilUnits);
                }

                // update filter state
                filterToggle.setEnabled(selectedChart().isFlowBased());
                // The saved filter visibility is applied only when present, so an older state
                // keeps the current toggle.
                if (agentState.getShowFilter() != null) {
                    filterToggle.setSelected(agentState.getShowFilter());
                    updateFilterVisibility();
                }
                updateFilterTooltip();
                // A null filter leaves the current filter text unchanged.
                if (agentState.getFilter() != null) {
                    filterList.setFilterText(agentState.getFilter());
                }

                TimeMode timeRange = agentState.getTimeMode();
                if (timeRange != null) {
                    // rangeMap turns an unsupported mode into lastHour; the saved period is
                    // restored only while the legend is visible.
                    timeRange = rangeMap.get(timeRange);
                    if (timeRange != null) {
                        if (legendPanel.isVisible()) {
                            legendPanel.restoreState(timeRange, agentState.getPeriod());
                        }
                    }
                }
            }
        }

        // The returned state is read from the controls after everything is applied, with the
        // series columns chosen above.
        suppressEvents = false;
        ChartTabState newState = (ChartTabState)getSelectedTab();
        newState.setColumns(selectedSources);
        return newState;
    }

    /**
     * Snapshots every control into a new ChartTabState; the custom name is set only when a custom
     * entry is selected.
     */
    @Override
    public TabState getSelectedTab() {
        CustomTopN custom = selectedCustomChart();
        return new ChartTabState(tabId, selectedSwitch(), selectedInterface(),
            selectedChart(), (custom == null) ? null : selectedCustomChart().getName(), selectedUnits(),
            filterToggle.isSelected(), filterList.getFilterText(),
            currentSourceNames(), legendPanel.getSelectedRange(), legendPanel.getInterval());
    }
    @Override
    public ArrayList<Pair<String, String>> getTabLabels(TabState state) {
        // return a list of key/value pairs that help label the tab.
        // where state is known to contain an instance of the same Tab type, e.g. ChartTabState.
        // return a null if no special labelling is required
        ArrayList<Pair<String, String>> labels = null;
        // Labels are built only for ChartTabState; any other state returns null.
        if (state != null && state instanceof ChartTabState) {
            labels = new ArrayList<Pair<String, String>>();
            AgentTabState agentState = (AgentTabState)state;
            String stateKey = "tab.state.chart.";
            labels.add(new Pair<String, String>(stateKey + "agent", agentState.getDisplayName()));
            Interface detail = agentState.resolveInterface(agentState.resolve(client.getAgentModel()));
            // Falls back to the raw interface index when the saved interface no longer resolves.
            String itemLabel = "" + ((detail == null) ? agentState.getIfIndex() : detail.toString());
            labels.add(new Pair<String, String>(stateKey + "interface", itemLabel));

            labels.add(new Pair<String, String>(stateKey + unitsKey, agentState.getUnits().toString()));
            // A custom time mode is labelled with its period, any other mode with its own name.
            String period = (agentState.getTimeMode() == TimeMode.custom) ? agentState.getPeriod().toString() : agentState.getTimeMode().toString();
            labels.add(new Pair<String, String>(stateKey + "time", period));
            String filter = agentState.getFilter();
            // The filter label is empty unless the filter is shown and non-empty.
            labels.add(new Pair<String, String>(stateKey + "filter", agentState.getShowFilter() && (filter != null) && (filter.length() > 0) ? filter : ""));

            // A custom chart name is appended in parentheses, so a custom entry named "web" gives
            // the chart label followed by "(web)".
            String custom = ((ChartTabState)state).getCustom();
            if (custom == null) custom = "";
            else custom = '(' + custom + ')';
            labels.add(new Pair<String, String>("tab.state.chart." + chartKey, ((ChartTabState)state).getChart().toString() + custom));
        }
        return labels;
    }

    @Override
    public TabId getColumnSpec() {
        return tabId;
    }

    /**
     * Any counters or flows state is accepted whatever its target; other tab types are accepted
     * only when their target maps to an agent in the box.
     */
    @Override
    public boolean isSelected(TabState state) {
        boolean result = false;

        if (state == null) {
        } else if ( (state.getTabType() == TabId.counters) || (state.getTabType() == TabId.flows)) {
            result = true;
        } else {
            ClientSFlowAgent config = switchFor(state.getTarget());
            if (config != null) result = true;
        }

        return result;
    }

    @Override
    public boolean getSortIndex() {
        // True when the agent box exists and has a selection.
        return ((agentBox != null) && (selectedSwitch() != null));
    }

    @Override
    public int getTabCount() {
        // While showing with at most one interface entry, the list is rebuilt from the selected
        // agent; the return value is the progress ratio from chartWidth.
        int ifCount = interfaceBox.getItemCount();
        if (isShowing() && ifCount <= 1) {
            interfaceBox.setInterfaces(interfaceItems(), selectedInterface());
        }
        return chartWidth();
    }

    @Override
    public void onItemState(final ItemStateEvent event) {
        // The update is posted to the Swing event thread, and the showing check runs there.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (isShowing()) {
                    ClientSFlowAgent selected = selectedSwitch();
                    // may have to update the switch box model and selection
                    if (agentBox != null) {
                        // A set flag empties the agent box; reapplying the configure selection
                        // happens only when the event concerns the selected agent.
                        if (event.getFlag()) {
                            agentBox.clearItems();
                        }
                        if (event.getItem().equals(selected)) {
                            agentBox.applySelectionToConfigure();
                        }
                    }

                    applyTimeRange(selected);
                }
            }
        });
    }

    @Override
    public void onFlagsChanged(FlagsEvent event) {
        // Nothing is done while the panel is not showing.
        if (! isShowing()) {
        } else {

            if (interfaceBox != null) {
                // clear out the current interface list
                if (event.getSelected()) {
                    // A selected flag empties the interface list, which is rebuilt the next time
                    // it is needed.
                    interfaceBox.clearInterfaces();
                }
            }

            if (agentBox != null) {
                // An expanded flag empties the agent list and refreshes the status bar.
                if (event.getExpanded()) {
                    // clear out the current agent list
                    agentBox.clearItems();
    
                    // request an update of the switch box
                    refresh();
                }
            }
    
            // re-run the chart query
            if (event.getVisible()) {
                // A visible flag re-runs the chart query with this panel as its source.
                chartController.submitQuery(this);
            }
        }
    }

    ClientSFlowAgent selectedSwitch() {
        // Before the toolbar exists the all-agents entry is assumed.
        return (agentBox == null) ? ClientSFlowAgent.agentAll : agentBox.selectedItem();
    }

    Interface selectedInterface() {
        return (interfaceBox == null) ? Interface.ALL : interfaceBox.getSelectedInterface();
    }

    /**
     * Any selected item that is not a ChartType, a custom entry or null, is reported as
     * customFlows.
     */
    ChartType selectedChart() {
        Object chartItem = chartCombo.getSelectedItem();
        if (chartItem instanceof ChartType) {
            return (ChartType)chartItem;
        }
        return ChartType.customFlows;
    }

    /**
     * Returns the custom entry when one is selected, otherwise null.
     */
    CustomTopN selectedCustomChart() {
        Object chartItem = chartCombo.getSelectedItem();
        if (chartItem == null) return null;
        else if (chartItem instanceof CustomTopN) return (CustomTopN)chartItem;
        return null;
    }

    ChartColumn selectedUnits() {
        return (ChartColumn)unitsCombo.getSelectedItem();
    }

    /**
     * Only counter charts let the user pick series; with no chart or a series chart, the default
     * marker is returned.
     */
    private String[] currentSourceNames() {
        // the names of the charts that are actually visible
        String[] sourceNames = null;

        if (currentChart == null) {
            sourceNames = defaultFilterValues;
        } else if (currentChart instanceof SeriesChartPanel) {
            sourceNames = defaultFilterValues;
        } else {
            sourceNames = ((CounterChartPanel)currentChart).getSelectedValues();
        }

        return sourceNames;
    }

    /** used for the retrieval progress bar's elapsed-time ratio */
    protected int chartWidth() {
        // Returns -1 when there is no chart, no completed query, the panel is hidden, or a
        // single-period range that is not custom is selected.
        if (currentChart == null) return -1;
        if (chartController.getLastQueryDate() == null) return -1;
        if (! isShowing())   return -1;
        if ((legendPanel.getPeriodCount() == 1) && (! legendPanel.isCustomSelected()) ) return -1;

        return legendPanel.percentElapsed(chartController.getLastQueryDate(), client.getLastActivity());
    }

    /**
     * Flow charts get an ALL entry first, then one entry per counter id of the selected agent; the
     * all-agents entry gets no per-interface items. A counter chart on an agent with counter ids
     * 0, 3 and 1073741823 lists only interface 3.
     */
    private ArrayList<Interface> interfaceItems() {
        ClientSFlowAgent selectedDetail = selectedSwitch();
        ArrayList<Interface> interfaces = new ArrayList<Interface>();
        ChartType selectedChart = selectedChart();

        if (selectedDetail == null) {
        } else if (selectedChart == null) {
        } else {
            ClientSFlowAgent multiDetail = selectedDetail;
            if (multiDetail == null)  {
            } else if (selectedChart.isFlowBased()) {
                // the "all interfaces" entry comes first, for flow charts only
                interfaces.add(Interface.ALL);
            } 
            if (multiDetail != ClientSFlowAgent.agentAll) {
                // Counters are loaded before their ids are read.
                multiDetail.loadCounters();
                for (Long ifIndex : multiDetail.getCounterIds()) {
                    Interface iface = multiDetail.getInterfaceInfo(ifIndex);
                    // Counter charts skip the two indices listed below.
                    if (selectedChart.isFlowBased() == false) {
                        // don't add the internal or unknown interfaces in counters mode
                        if ((ifIndex == 1073741823l) || (ifIndex == 0l)) continue;
                    }
                    interfaces.add(iface);
                }
            }
        }
        return interfaces;
    }

    /**
     * Predefined charts keep their array order and are followed by the custom entries; a null list
     * adds none.
     */
    private static DefaultComboBoxModel<Object> buildChartModel(ChartType[] predefinedCharts, ArrayList<CustomTopN> customCharts) {
        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
        for (ChartType c : predefinedCharts) {
            model.addElement(c);
        }
        if (customCharts != null) {
            // add the new items, if any
            for (CustomTopN custom : customCharts) {
                model.addElement(custom);
            }
        }
        return model;
    }

    /**
     * The units come from the chart's fields for a wireless or wired interface. Air utilisation is
     * removed for a non-wireless interface or the ALL entry. A null interface keeps every field.
     */
    private static DefaultComboBoxModel<ChartColumn> buildUnitModel(Object chartType, Interface ifDetail) {
        DefaultComboBoxModel<ChartColumn> model = new DefaultComboBoxModel<ChartColumn>();
        boolean isWireless = ((ifDetail != null) && ifDetail.isWireless());
        for (ChartColumn units : ((ChartType)chartType).getFields(isWireless)) {
            model.addElement(units);
        }
        if ((ifDetail != null) && ((isWireless == false) || ifDetail.equals(Interface.ALL)))
            model.removeElement(ChartColumn.airUtil);
        return model;
    }

    /**
     * Keeps the current units when the new model offers them. Otherwise it takes the model's first
     * entry, which a DefaultComboBoxModel selects on its first add, clears it and selects it after
     * installing the model so the units listener gets a SELECTED event. The combo is enabled only
     * when there is more than one choice.
     */
    private void refreshUnits() {
        DefaultComboBoxModel<ChartColumn> unitModel = buildUnitModel(selectedChart(), selectedInterface());

        ChartColumn selectedUnits = selectedUnits();
        if (unitModel.getIndexOf(selectedUnits) == -1) {
            // selected item does not exist in the new model
            selectedUnits = null;
            if (unitModel.getSize() > 0) {
                selectedUnits = (ChartColumn) unitModel.getSelectedItem();
                unitModel.setSelectedItem(null);
            }
            unitsCombo.setModel(unitModel);
            unitsCombo.setSelectedItem(selectedUnits);
        } else {
            unitModel.setSelectedItem(selectedUnits);
            unitsCombo.setModel(unitModel);
        }

        unitsCombo.setEnabled(unitsCombo.getItemCount() > 1);
    }

    @Override
    public TabState getTab(TabId id, TabState state) {
        // The state is applied before the status bar is refreshed and the query is submitted, so
        // the query reads the restored controls.
        TabState newState = applyState(state);
        refresh();
        chartController.submitQuery(this);
        return newState;
    }

    @Override
    public void clear() {
        // Clearing resubmits the primary query, which rebuilds the chart.
        chartController.submitPrimary(this);
    }

    @Override
    public void getPlaceholder() {
        // no need for a placeholder
    }

    @Override
    public QueryTask getPrimaryQuery() {
        // A primary load covers the whole legend range and builds a new chart.
        return createLoader(false);
    }

    @Override
    public QueryTask getSecondaryQuery() {
        // A secondary load extends the current chart with data since the last query.
        return createLoader(true);
    }
    @Override
    public QueryTask getTertiaryQuery() {
        // No third query is used.
        return null;
    }

    @Override
    public void setQueryDate(Date queryDate) {
        // Anchors the legend at the date of the query.
        if (legendPanel != null)
            legendPanel.setAnchor(queryDate);
    }

    private boolean hasSelection() {
        // Both an agent and an interface must be selected before a real query task is built.
        boolean hasSelection = (selectedSwitch() != null) && (selectedInterface() != null);
        return hasSelection;
    }

    /**
     * Builds one of three tasks: an error task with no selection, a no-op secondary task for
     * custom ranges or when no chart exists, or a real query over the computed range. It returns
     * null when there is nothing to load, including a secondary request before any query has
     * completed.
     */
    private QueryTask createLoader(final boolean secondary) {
        if (! hasSelection()) {
            // Runs nothing and shows the no-switches message when it finishes.
            return new QueryTask() {
    
                @Override
                protected void execute(ClientQueryController queryController) {
                }
                @Override
                protected void finish(String errorText) {
                    showError(noDataMessage, noSwitchesMessage);
                }
            };
        } else if (secondary && (legendPanel.isCustomSelected() || (currentChart == null))) {
            // Keeps the runner's last query date so a skipped refresh does not lose it.
            return new QueryTask() {
                private final Date lastDate = chartController.getLastQueryDate();
        
                @Override
                protected Date getLastDate() { return lastDate; }
    
                @Override
                protected void execute(ClientQueryController queryController) { }
    
                @Override
                protected void finish(String errorText) { }
            };
        } else {
            // determine the date range
            Bounds range = null;
            if (secondary) {
                // No earlier query means no range to extend.
                if (chartController.getLastQueryDate() == null) return null;
                else {
                    Date now = new Date(client.getLastDataTime().getTime());
                    // The visible range is worked out from the client's last data time and the
                    // last query date.
                    range = legendPanel.computeVisible(now, chartController.getLastQueryDate());
                }
            } else {
                // The primary range is taken from the legend, and the legend's interval is set to
                // match it.
                range = legendPanel.snapshot(! legendPanel.isCustomSelected());
                legendPanel.setInterval(range.getStart(), range.getEnd());
            }
    
            // A range that is not partial has nothing to load.
            if (! range.isPartial()) {
                // nothing to load
                return null;
            } else {
                final Bounds runRange = range;
                final TimePeriod tRange = legendPanel.getInterval();
        
                // capture the current values, in case they are changed while the task runs
                QueryTask task = new QueryTask() {
                    // Primary queries read the current address resolution option; secondary ones
                    // reuse the flag of the chart they extend.
                    private final boolean flag     = secondary ? savedFlag : Options.getInstance().isResolveIpAddr();
                    private final ClientSFlowAgent agent    = selectedSwitch();
                    private final Interface iface     = selectedInterface();
                    private final ChartType   chart    = selectedChart();
                    private final CustomTopN custom   = selectedCustomChart();
                    private final ReportType reportQuery   = chart.getQuery();
                    private final ChartColumn  units = selectedUnits();
                    // The chart's selected id is saved now and reapplied after the new data is
                    // set, so a refresh keeps the user's selection.
                    final Long   trafficKey = (currentChart == null) ? null : currentChart.getModel().getSelectedId();

                    private final NetworkAddress agentAddress = agent.getAgent();
                    private final Metric     fieldKey   = units.getUnitType();
                    private final String       filter  = getFilterValue(chart);
                    private final Date         start   = runRange.getStart();
                    private final Date         end     = runRange.getEnd();
                    private final int          step    = runRange.getStep();

                    private       QueryResults flows;
                    Date lastDate = null;
        
                    @Override
                    protected Date getLastDate() { return lastDate; }
    
                    @Override
                    protected void execute(ClientQueryController queryController) throws QueryException, ConnectionException {
                        // The step is multiplied by 60000, from minutes to milliseconds, before it
                        // is passed to the client query.
                        flows = queryData(agentAddress, iface, reportQuery, custom, start, end, step * 60000, fieldKey, filter,
                            queryController, flag);
                        lastDate = end;
                    }
        
                    @Override
                    protected void finish(String errorText) {
                        // Success needs both results and no error text; otherwise the error is
                        // shown and currentChart is cleared, so the next secondary request falls
                        // back to a no-op.
                        if ((flows != null) && (errorText == null)) {
                            lastDate = end;
                            savedFlag = flag;
    
                            // build the chart visuals
                            String filterText = (filter == null || filter.length() == 0) ? null : Localisation.getText("chart.filter", filter);
                            
                            final ConfigSnapshot caption = new ConfigSnapshot(flows.getFieldMetadata());
                            Double scale = percentScale(units, iface);

                            // A secondary update over a partial range keeps the current chart and
                            // only resets its scale.
                            if (secondary && (! runRange.isFull())) {
                                currentChart.setValue(scale);
                            } else {
                                String topName = chart.toString();
                                String subText = null;
                                if (chart.isFlowBased()) {
                                    String[] legendText;
                                    // Custom charts take legend names from their key fields,
                                    // predefined ones from the chart type.
                                    if (chart == ChartType.customFlows) {
                                        // get the names of the keys (value fields)
                                        legendText = custom.getKeyNameArray();
                                    } else {
                                        legendText = chart.getLegend();
                                    }
                                    // Flow charts become series charts with maxRows rows and one
                                    // column per legend interval.
                                    currentChart = new SeriesChartPanel(maxRows, tRange.getIntervalCount(),
                                            scale, seriesNames(chart, units, iface), topName, subText,
                                            legendText,
                                            caption.getEntries(),
                                            chartFont, tickFont, legendFont, captionFont, seriesOrder, noDataMessage);
                                    // Flow charts reset the series selection and add a
                                    // host-information legend using the base-class listener.
                                    selectedSources = defaultFilterValues;
                                    ((SeriesChartPanel)currentChart).addLegend(FieldType.address, Localisation.getText("host.info"), Localisation.getText("host.info"), showHostListener);
                                } else {
                                    currentChart = new CounterChartPanel(tRange.getIntervalCount(), chart.isEnabled(),
                                            scale, seriesNames(chart, units, iface), topName, subText,
                                            chart.getLegend(), gridLayout, chartFont, tickFont, legendFont, captionFont, noDataMessage);
                                    // Counter charts restore the carried-over series unless it is
                                    // null or the default marker.
                                    if ((selectedSources == null) || (selectedSources == defaultFilterValues)) {
                                    } else {
                                        ((CounterChartPanel)currentChart).setSelectedValues(selectedSources);
                                    }
                                }
                                showChart(currentChart);
                                OnlineHelp.setHelpId(currentChart, chart.getKeyPrefix());
                                // The new chart is shown, given its help id and registered for
                                // samples; it follows the legend only while the legend is showing.
                                currentChart.handleSample(ChartPanel2.this);
                                if (legendPanel.isShowing()) {
                                    currentChart.addTrendListener(legendPanel);
                                }
                            }
                            // Titles, data and the saved selected id are applied on both the
                            // new-chart and update paths.
                            currentChart.setTitles(describePeriod(tRange, true), filterText);
                            currentChart.getModel().setData(flows, caption);
                            currentChart.getModel().setSelectedId(trafficKey);
                            // The progress bar gets the elapsed ratio, or -1 from chartWidth.
                            host.getStatusBar().setProgress(chartWidth());
                        } else {
                            showError(queryErrorMessage, errorText);
                            currentChart = null;
                        }
                    }
                };
                return task;
            }
        }
    }

    private QueryResults queryData(NetworkAddress agentAddress, Interface iface, ReportType reportQuery, CustomTopN custom, Date start, Date end, int step, Metric fieldKey,
            String filterText, ClientQueryController queryController, boolean resolve) throws QueryException, ConnectionException {
        QueryResults result = null;
        // A chart without custom entries passes an empty key-field array.
        SFlowField[] customFields = (custom == null) ? new SFlowField[0] : custom.getKeyFields();
        // The all-agents address runs a multi-agent query without agent or interface, the ALL
        // interface runs an all-interfaces query for the agent, and any other interface queries
        // its index alone.
        if (agentAddress.equals(ClientSFlowAgent.agentAll.getAgent())) {
            result = client.runMultiAgentQuery(reportQuery, start, end, step, null, null, fieldKey, maxRows, filterText, queryController, resolve, customFields);
        } else if (iface == Interface.ALL) {
            result = client.runAllInterfacesQuery(reportQuery, start, end, step, agentAddress, AppProtocol.none, fieldKey, maxRows, filterText, queryController, resolve, customFields);
        } else {
            result = client.runSingleInterfaceQuery(reportQuery, start, end, step, agentAddress, iface.getIndex(), fieldKey, maxRows, filterText, queryController, resolve, customFields);
        }
        return result;
    }


    /**
     * @param e the item that was clicked on
     */
    @Override
    public void itemClicked(ItemEvent2 e) {
        // In a flow chart, a click builds a filter from the clicked item and drills down to
        // connections for endpoint rankings or flows otherwise, keeping agent, interface, units
        // and time. In a counter chart it only records the visible series in the host's stored
        // state.
        ChartType c = selectedChart();
        if (c.isFlowBased()) {
            String filterKey = filterList.buildFilter(e.getFlags(), e.getValue(), true);
            c = (c.isEndpointRanking()) ? ChartType.topConnections : ChartType.topFlows;
            TabState chartState = new ChartTabState(tabId, selectedSwitch(), selectedInterface(),
                c, selectedUnits(), true, filterKey, null, legendPanel.getSelectedRange(), legendPanel.getInterval());
            host.show(chartState);
        } else {
            // counter data view - update list of visible series
            TabState tabState = host.getTabState(tabId);
            if (tabState != null && tabState instanceof ChartTabState)
                ((ChartTabState)tabState).setColumns(currentSourceNames());
        }
    }

    // listen for changes to the agent selection, so the chart can be reset
    // and for changes to the interface selection
    class AgentListener implements java.awt.event.ItemListener {
        /**
         * Interface and series saved when an agent is deselected and reapplied when the next one
         * is selected, then cleared.
         */
        private Interface iface = null;
        private String[] sources = defaultFilterValues;

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // update the interfaces for the selected item
                updatingAgents = true;
                // The flag stops InterfaceListener from showing a state while the list is refilled
                // for the new agent.
                ArrayList<Interface> interfaces = interfaceItems();
                interfaceBox.setInterfaces(interfaces, iface);
                updatingAgents = false;

                // The saved values are used once only.
                iface = null;
                sources = defaultFilterValues;

                // Shows the new agent with the default series, unless events are suppressed or the
                // panel is hidden.
                if (! suppressEvents && isShowing()) {
                    ChartTabState chartState = (ChartTabState)getSelectedTab();
                    chartState.setColumns(sources);
                    host.show(chartState);
                }
            } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                // Saves the interface and series before the list is emptied, so they survive the
                // switch.
                iface = selectedInterface();
                sources = currentSourceNames();

                updatingAgents = true;
                // Empties the interface list while the old agent is deselected.
                interfaceBox.setInterfaces(null, null);
                updatingAgents = false;

                if (! suppressEvents && isShowing()) {
                    // With no agents left, the no-switches error is shown.
                    if (agentBox.itemCount() == 0) {
                        showError(noDataMessage, noSwitchesMessage);
                    }
                    applyTimeRange(null);
                }
            }
        }
    }

    /**
     * Refreshes units on an interface change and shows the new state, except while an agent change
     * is refilling the list.
     */
    class InterfaceListener implements java.awt.event.ItemListener, PopupMenuListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // update the chart units
                updatingInterfaces = true;
                // A chart change already refreshes units itself, so it is skipped while
                // updatingCharts is set.
                if (updatingCharts == false) refreshUnits();
                updatingInterfaces = false;

                if ((! suppressEvents) && isShowing()) {
                    // The agent listener shows its own state after refilling, so a selection made
                    // during that refill does not show one too.
                    if (updatingAgents == false) {
                        host.show(getSelectedTab());
                    }
                } else {
                }
            }
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // The list is rebuilt just before the popup opens, keeping the current interface
            // selected.
            interfaceBox.setInterfaces(interfaceItems(), selectedInterface());
        }
        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        }
        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
        }
    };

    /**
     * Handles both the chart and the units combos; both listeners are the same object, so the
     * event source decides the path.
     */
    private class ChartSelectionListener implements java.awt.event.ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // A units change shows the new state unless it came from refreshUnits during a chart
            // change or events are suppressed.
            if (e.getSource().equals(unitsCombo)) {
                // util chart units
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (! updatingCharts) {
                        if (! suppressEvents) {
                            host.show(getSelectedTab());
                        }
                    }
                }
            } else if (e.getSource().equals(chartCombo)) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Set first so the units refresh below does not show a state of its own.
                    updatingCharts = true;
                    ChartType newChart = selectedChart();
                    // The legend lag follows the chart's total.
                    legendPanel.setLagMillis(newChart.getTotal());
                    if (newChart.isFlowBased()) {
                        // reset filter view
                        filterToggle.setEnabled(true);
                        filterList.setVisible(filterToggle.isSelected());
                        agentBox.setExtrasVisible(flowsMode);
                    } else {
                        filterToggle.setEnabled(false);
                        filterList.setVisible(false);
                        agentBox.setExtrasVisible(flowsMode);
                    }
                    updateFilterVisibility();

                    // Units are refreshed for the new chart before the state is shown, so the
                    // state carries valid units.
                    refreshUnits();
                    // The state is shown only when no interface change is in progress; the flag is
                    // cleared on both paths.
                    if (updatingInterfaces == false) { // interfaceBox has not updated charts
                        updatingCharts = false;
                        if (! suppressEvents) {
                            ChartTabState chartState = (ChartTabState)getSelectedTab();
                            // A new chart starts with the default series selection.
                            chartState.setColumns(defaultFilterValues);
                            host.show(chartState);
                        }
                    } else {
                        updatingCharts = false;
                    }
                }
            }
        }
    }
}
