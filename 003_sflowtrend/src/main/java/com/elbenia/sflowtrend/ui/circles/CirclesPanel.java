/*
 * Shows network traffic as a circles chart, where flows between addresses are grouped into
 * clusters by subnet, country or switch, with controls for agent, interface, clustering, labels,
 * units, time range and filter. The constructor builds the controls and wires each selection
 * change to host.show(getSelectedTab()), so every change becomes a new tab state. That state is
 * restored through restoreState, and getTab then asks the QueryRunner to run queries. Each query
 * task copies the control values when it is created, runs queryData in execute, and draws or
 * replaces the single lazily created CirclesChart in finish. The suppressUpdates and
 * updatingInterfaces flags are shared across listeners; they stop programmatic control changes
 * from firing extra host.show calls.
 */
package com.elbenia.sflowtrend.ui.circles;

import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.connection.ClientQueryController;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.circles.CirclesChart;
import com.elbenia.sflowtrend.query2.QuerySpec;
import com.elbenia.sflowtrend.query2.FieldMetadata;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.FieldType;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.circles.ChartFields;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.chart.list.ItemEvent2;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.ChartKind;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.AgentPanel;
import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.Interface;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.ObjectScope;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.events.FlagsEvent;
import com.elbenia.sflowtrend.ui.events.FlagsListener;
import com.elbenia.sflowtrend.ui.events.ItemStateEvent;
import com.elbenia.sflowtrend.ui.events.ItemStateListener;
import com.elbenia.sflowtrend.ui.events.ResultsEvent;
import com.elbenia.sflowtrend.ui.events.ResultsListener;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;
import com.elbenia.sflowtrend.ui.query.QueryRunner;
import com.elbenia.sflowtrend.ui.query.QueryTask;
import com.elbenia.sflowtrend.ui.tabstate.AgentTabState;
import com.elbenia.sflowtrend.ui.tabstate.ClusterTabState;
import com.elbenia.sflowtrend.ui.tabstate.TabState;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.chartcontrols.FlowSelectorPanel;
import com.elbenia.sflowtrend.chartcontrols.InterfaceComboBox;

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

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Serves as a chart tab, an agent and flag listener, and the QuerySource that chartHelper pulls
 * primary and secondary tasks from. It also receives clicks on chart items through ItemListener2.
 */
public class CirclesPanel extends ChartKind implements AgentView, QueryRunner.QuerySource,
        FlagsListener, ItemStateListener, ResultsListener, ItemEvent2.ItemListener2 {
    private static final long serialVersionUID = 1L;

    /**
     * Each clustering choice pairs the top-flows query type sent to the server with the key string
     * handed to CirclesChart. Subnet and country share the key "nonip", while switchAgent uses
     * "unknown".
     */
    public static enum ClusterMode {
        subnet(QuerySpec.TopFlowsFields.TopFlowsType.topFlowsAndSubnets, "nonip"),
        country(QuerySpec.TopFlowsFields.TopFlowsType.topFlowsAndCountries, "nonip"),
        switchAgent(QuerySpec.TopFlowsFields.TopFlowsType.topFlowsAndSwitches, "unknown");

        private static final SFlowField sourceAddressField;
        private static final SFlowField destAddressField;

        private static final MetricDimension sourceAddressKey;
        private static final MetricDimension destAddressKey;
        private static final MetricDimension sourcePortKey;
        private static final MetricDimension destPortKey;

        private static final String clusterPrefix = "cluster.";

        static {
            sourceAddressField = SFlowField.srcAddr;
            destAddressField = SFlowField.destAddr;

            // The address keys are the same SFlowField constants as the address fields. In
            // buildClusterQuery, equality with them marks a resolved column as the plain address
            // rather than the cluster column.
            sourceAddressKey = sourceAddressField;
            destAddressKey = destAddressField;
            sourcePortKey = SFlowField.srcPort;
            destPortKey = SFlowField.destPort;
        }

        /**
         * The flows table whose reporting delay sets the time window for every cluster mode.
         */
        private static final TableName metric = TableName.flows;


        /**
         * The TopFlowsType passed to the circles queries for this mode.
         */
        private QuerySpec.TopFlowsFields.TopFlowsType dataKind;

        private final String key;

        private ClusterMode(QuerySpec.TopFlowsFields.TopFlowsType dataKind, String key) {
            this.dataKind = dataKind;
            this.key = key;
        }

        private QuerySpec.TopFlowsFields.TopFlowsType getDataKind() { return dataKind; }

        /**
         * Returns the time delay the server model reports for the flows table. getWindowMillis
         * uses it as the window size for the legend range.
         */
        public final static long windowOf(TableDefinitions report) {
            return report.getTimeDelay(metric);
        }

        /**
         * Works out which resolved key columns hold the source and destination clusters, then
         * packs them with the address, port and value fields that CirclesChart draws. A cluster is
         * left null when the results carry no such column.
         */
        private static ChartFields buildClusterQuery(ValueField units, boolean aggregate, QueryResults data) {
            MetricDimension sourceCluster = null;
            MetricDimension destCluster = null;
            // Each key field pairs an unresolved field with the function arguments it was resolved
            // into. Only the source and destination address entries matter here.
            FieldMetadata.KeyField[] entries = data.getFieldMetadata().getKeyFields();
            for(int entry = 0; entry < entries.length; entry++) {
                FieldMetadata.KeyField e = entries[entry];
                // When a resolved column is not the bare address, it is taken as the cluster
                // column. Because the loop keeps overwriting, the last such column wins if there
                // are several.
                if(e.getUnresolved().equals(sourceAddressField)) {
                    FunctionArgument[] cols = e.getResolved();
                    for(int col = 0; col < cols.length; col++)
                        if(!cols[col].equals(sourceAddressKey)) sourceCluster = cols[col];
                } else if(e.getUnresolved().equals(destAddressField)) {
                    FunctionArgument[] cols = e.getResolved();
                    for(int col = 0; col < cols.length; col++)
                        if(!cols[col].equals(destAddressKey)) destCluster = cols[col];
                }
            }
            // The eleven positional arguments go in order: the two clusters, then source address,
            // destination address, source port and destination port, each as a field and key pair,
            // then the value field and null.
            return new ChartFields(sourceCluster, destCluster, SFlowField.srcAddr, aggregate ? sourceAddressKey : sourceAddressField, SFlowField.destAddr, aggregate ? destAddressKey : destAddressField, SFlowField.srcPort, sourcePortKey, SFlowField.destPort, destPortKey, units, null);
        }

        /**
         * Passed to CirclesChart on creation and again on every setData call.
         */
        String getKey() { return key; }

        /**
         * Shown in the cluster combo box, for example the text for key "cluster.subnet".
         */
        @Override
        public String toString() { return Localisation.getText(clusterPrefix + name()); }
    }

    /**
     * Sets which label layers the chart draws. The two flags are copied into each query task and
     * passed to CirclesChart; for example, clustersAndHosts sets both to true.
     */
    public static enum LabelMode {
        noLabels(false, false),
        clusters(true, false),
        hosts(false, true),
        clustersAndHosts(true, true);

        private static final String labelPrefix = "labels.";

        /**
         * Read directly by the query task in createUpdateTask when it builds or updates the chart.
         */
        boolean showClusters;
        boolean showHosts;

        private LabelMode(boolean showClusters, boolean showHosts) {
            this.showClusters = showClusters;
            this.showHosts = showHosts;
        }

        @Override
        public String toString() { return Localisation.getText(labelPrefix + name()); }
    }

    /**
     * Data source and default filter field that ChartKind asks for through getDataSource and
     * getFilterDefault.
     */
    private static final TableName metricField = TableName.flows;
    private static final SFlowField directionField = SFlowField.destAddr;

    /**
     * The time ranges offered in the legend; getLegendChoices returns exactly this set.
     */
    private static final EnumSet<TimeMode> timeRanges = EnumSet.of(TimeMode.last5Mins, TimeMode.last10Mins, TimeMode.last15Mins, TimeMode.last30Mins, TimeMode.lastHour1Int, TimeMode.custom);

    private static final TimeMode defaultTimeRange = TimeMode.last15Mins;

    /**
     * Maps every TimeMode to one this chart supports. restoreState uses it so a tab saved from
     * another chart with an unsupported range still opens with a valid one.
     */
    private static final EnumMap<TimeMode,TimeMode> rangeMap = new EnumMap<TimeMode,TimeMode>(TimeMode.class);

    static {
        // Supported modes map to themselves.
        for(TimeMode mode : timeRanges)
            rangeMap.put(mode, mode);
        // Every other mode falls back to lastHour1Int; for example, a saved tab with a range
        // outside the six listed opens at lastHour1Int.
        for(TimeMode mode : EnumSet.complementOf(timeRanges))
            rangeMap.put(mode, TimeMode.lastHour1Int);
    }

    private static final Font titleFont = circlesTitleFont;
    private static final Font labelFont = circlesFont;
    private static final Font axisFont = circlesSubtitleFont;
    private static final Font legendFont;

    static {
        legendFont = circlesLegendFont;
    }

    /**
     * Error detail shown when no switch or interface is selected, or when the switch selector is
     * empty.
     */
    protected static final String noSwitchesMessage = Localisation.getText("chart.noSwitches");

    private final LocalClient source;
    private final QueryRunner chartHelper;
    /**
     * Passed unchanged to the CirclesChart constructor.
     */
    private final int sampleCount;
    /**
     * Passed as the result-size limit to each of the three circles queries.
     */
    private final int maxPoints;

    private FlowSelectorPanel switchSelector;
    private InterfaceComboBox interfaceSelector;
    /**
     * Set while InterfaceListener rebuilds the interface list, so the interface combo's own
     * listener does not call host.show for the items it sets.
     */
    private boolean updatingInterfaces;
    private JComboBox<ClusterMode> clusterCombo;
    private JComboBox<ChartColumn> unitsCombo;
    private JComboBox<LabelMode> labelCombo;
    private CirclesChart chartView;

    /**
     * Records the address-resolution option in use when the last chart was drawn.
     */
    protected boolean lastStacked;

    /**
     * When true, the combo and legend listeners skip host.show. restoreState and setHelpTopic set
     * it around programmatic changes, so restoring one tab does not open new ones.
     */
    private boolean suppressUpdates = false;

    /**
     * The order matters. Listeners are registered first, buildControlPanel creates the selectors
     * that later methods read, and assignComponentNames runs last because it needs every control
     * to exist.
     */
    public CirclesPanel(SFlowTrendUI ui, LocalClient source, int sampleCount, int maxPoints) {
        super(ui, true, true, source.getServerModel());

        this.source = source;
        // The "chart." prefix is handed to QueryRunner along with this panel, which acts as the
        // source of the query tasks.
        this.chartHelper = new QueryRunner(ui, source, this, "chart.");

        this.sampleCount = sampleCount;
        this.maxPoints = maxPoints;

        // The component name comes from the tab id, TabId.circles.
        setName(getColumnSpec().name());

        // Registers for subnet manager events. onResults re-queries only while subnet clustering
        // is selected.
        source.getSubnetManager().addListener(this);

        ClientAgentController agentModel = source.getAgentModel();
        agentModel.addAgentListener(this);

        JPanel controls = buildControlPanel(agentModel);
        controls.setBorder(EMPTY_BORDER);
        controls.setOpaque(false);

        // A newly selected time range opens a tab for the current state, unless a restore is in
        // progress.
        legendPanel.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED && !suppressUpdates)
                    host.show(getSelectedTab());
            }
        });
        // The legend stays hidden until apply finds a database window longer than an hour.
        legendPanel.setVisible(false);
        legendPanel.setBorder(EMPTY_BORDER);

        JPanel filterAreaPanel = new JPanel(new BorderLayout());
        filterAreaPanel.setOpaque(false);
        filterAreaPanel.add(legendPanel, BorderLayout.PAGE_START);

        filterList.setBorder(EMPTY_BORDER);
        filterList.addApplyListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                host.show(getSelectedTab());
            }
        });

        // Toggling the filter updates the filter visibility and flips the filter list. It then
        // shows a tab so the query is rerun with or without the filter text.
        filterToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                updateFilterVisibility();
                // The list visibility is flipped here instead of being set from the toggle state.
                // Keeping the two in step depends on they starting out matching.
                filterList.setVisible(!filterList.isVisible());
                host.show(getSelectedTab());
            }
        });

        updateFilterTooltip();

        JPanel filterBoxPanel = new JPanel(new BorderLayout());
        filterBoxPanel.setOpaque(false);
        filterBoxPanel.add(filterList, BorderLayout.PAGE_START);
        // Layout from top to bottom: controls, legend, filter list, then cardPanel, which holds
        // the chart or the error view.
        filterBoxPanel.add(cardPanel, BorderLayout.CENTER);
        filterAreaPanel.add(filterBoxPanel, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(controls, BorderLayout.PAGE_START);
        add(filterAreaPanel, BorderLayout.CENTER);

        assignComponentNames();
    }

    /**
     * Adds the controls left to right in this order: filter toggle, agent, interface, cluster,
     * label, units. Each one except the filter toggle gets a linked JLabel and a small strut after
     * it. The listeners on the combos only act on SELECTED events while the panel is showing and
     * no restore is running.
     */
    protected JPanel buildControlPanel(ClientAgentController agentModel) {
        JPanel controls = new JPanel();
        controls.setLayout(new ComponentLayout());
        controls.setAlignmentX(Component.LEFT_ALIGNMENT);

        controls.add(filterToggle);
        controls.add(Box.createHorizontalStrut(3));

        switchSelector = new FlowSelectorPanel(false, false);
        switchSelector.setExtrasVisible(true);
        switchSelector.addConfigureActionListener(agentModel);
        // The configure action first reaches the agent model, added above, and then updates the
        // status bar through refresh.
        switchSelector.addConfigureActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                refresh();
            }
        });
        // Rebuilds the interface list whenever the chosen switch changes; see InterfaceListener.
        switchSelector.addItemChangeListener(new InterfaceListener());
        agentModel.addDataListener(switchSelector);

        host.addStateListener(switchSelector);

        JLabel switchLabel = new JLabel(Localisation.getText("agent"));
        switchLabel.setLabelFor(switchSelector);
        controls.add(switchLabel);
        controls.add(Box.createHorizontalStrut(1));
        controls.add(switchSelector);
        controls.add(Box.createHorizontalStrut(3));

        interfaceSelector = new InterfaceComboBox();
        interfaceSelector.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                if(itemEvent.getStateChange() == ItemEvent.SELECTED && !suppressUpdates && isShowing() && !updatingInterfaces)
                    host.show(getSelectedTab());
            }
        });
        // The interface list is rebuilt each time its popup opens, so it matches the counters of
        // the switch selected at that moment. The current interface is passed so it stays
        // selected.
        interfaceSelector.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
                interfaceSelector.setInterfaces(buildInterfaceChoices(), getSelectedInterface());
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
            }
        });
        JLabel interfaceLabel = new JLabel(Localisation.getText("interface"));
        interfaceLabel.setLabelFor(interfaceSelector);
        controls.add(interfaceLabel);
        controls.add(Box.createHorizontalStrut(1));
        controls.add(interfaceSelector);
        controls.add(Box.createHorizontalStrut(3));

        clusterCombo = new JComboBox<ClusterMode>(ClusterMode.values());
        // A combo is disabled when there is nothing to choose. Clusters have three modes, so the
        // combo is enabled.
        clusterCombo.setEnabled(clusterCombo.getItemCount() > 1);
        clusterCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                if(itemEvent.getStateChange() == ItemEvent.SELECTED && !suppressUpdates && isShowing())
                    host.show(getSelectedTab());
            }
        });
        JLabel clusterLabel = new JLabel(Localisation.getText("cluster"));
        clusterLabel.setLabelFor(clusterCombo);
        controls.add(clusterLabel);
        controls.add(Box.createHorizontalStrut(1));
        controls.add(clusterCombo);
        controls.add(Box.createHorizontalStrut(3));

        labelCombo = new JComboBox<LabelMode>(LabelMode.values());
        labelCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                if(itemEvent.getStateChange() == ItemEvent.SELECTED && !suppressUpdates && isShowing())
                    host.show(getSelectedTab());
            }
        });
        JLabel labelLabel = new JLabel(Localisation.getText("label"));
        labelLabel.setLabelFor(labelCombo);
        controls.add(labelLabel);
        controls.add(Box.createHorizontalStrut(1));
        controls.add(labelCombo);
        controls.add(Box.createHorizontalStrut(3));

        unitsCombo = new JComboBox<ChartColumn>();
        unitsCombo.addItem(ChartColumn.bytes);
        unitsCombo.addItem(ChartColumn.frames);
        // With bytes and frames the units combo has two items and is enabled.
        unitsCombo.setEnabled(unitsCombo.getItemCount() > 1);
        unitsCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                if(itemEvent.getStateChange() == ItemEvent.SELECTED && !suppressUpdates && isShowing())
                    host.show(getSelectedTab());
            }
        });
        JLabel unitsLabel = new JLabel(Localisation.getText("units"));
        unitsLabel.setLabelFor(unitsCombo);
        controls.add(unitsLabel);
        controls.add(Box.createHorizontalStrut(1));
        controls.add(unitsCombo);

        return controls;
    }

    private void assignComponentNames() {
        OnlineHelp.setHelpId(this, "network.circles");
        OnlineHelp.setHelpId(switchSelector, "network.switch");
        OnlineHelp.setHelpId(interfaceSelector, "network.interface");

        OnlineHelp.setHelpId(clusterCombo, "network.circles.cluster");
        OnlineHelp.setHelpId(labelCombo,   "network.circles.label");
        OnlineHelp.setHelpId(unitsCombo, "network.circles.units");
        OnlineHelp.setHelpId(legendPanel, "network.circles.time");

        OnlineHelp.setHelpId(filterToggle, "network.circles.filter");
        OnlineHelp.setHelpId(filterList, "network.circles.filter");
    }

    /**
     * Falls back to agentAll before buildControlPanel has created the selector.
     */
    ClientSFlowAgent getSelectedSwitch() {
        return switchSelector == null ? ClientSFlowAgent.agentAll : switchSelector.selectedItem();
    }

    Interface getSelectedInterface() {
        return interfaceSelector == null ? Interface.ALL : interfaceSelector.getSelectedInterface();
    }

    /**
     * Assumes unitsCombo already exists; it is only called after construction.
     */
    ChartColumn getSelectedUnits() {
        return (ChartColumn)unitsCombo.getSelectedItem();
    }

    /**
     * Returns an empty list when no switch is selected. agentAll gives only Interface.ALL. A
     * specific switch gives Interface.ALL plus one entry per counter id, after its counters are
     * loaded.
     */
    private ArrayList<Interface> buildInterfaceChoices() {
        ClientSFlowAgent agent = getSelectedSwitch();
        ArrayList<Interface> indices = new ArrayList<Interface>();
        if(agent != null) {
            indices.add(Interface.ALL);
            if(agent != ClientSFlowAgent.agentAll) {
                agent.loadCounters();
                for(Long cid : agent.getCounterIds())
                    indices.add(agent.getInterfaceInfo(cid));
            }
        }
        return indices;
    }

    /**
     * A list with at most one interface is refilled while the panel is showing. The return value
     * is 0 when a custom range is selected and -1 otherwise.
     */
    @Override
    public int getTabCount() {
        int icount = interfaceSelector.getItemCount();
        if(isShowing() && icount <= 1)
            interfaceSelector.setInterfaces(buildInterfaceChoices(), getSelectedInterface());

        if(legendPanel.isCustomSelected())
            return 0;
        else
            return -1;
    }

    @Override
    public TabId getColumnSpec() {
        return TabId.circles;
    }

    /**
     * Captures every control into one ClusterTabState. The constructor listeners and itemClicked
     * pass such a state to host.show.
     */
    @Override
    public TabState getSelectedTab() {
        return new ClusterTabState(getSelectedSwitch(), getSelectedInterface(), getSelectedUnits(), filterToggle.isSelected(), filterList.getFilterText(), legendPanel.getSelectedRange(), legendPanel.getInterval(), (ClusterMode)clusterCombo.getSelectedItem(), (LabelMode)labelCombo.getSelectedItem());
    }

    /**
     * True only once the switch selector exists and a switch is selected.
     */
    @Override
    public boolean getSortIndex() { return switchSelector != null && getSelectedSwitch() != null; }

    /**
     * Rounds the database duration up to whole days for the legend range. For example, 2000
     * minutes gives 2000/1440 = 1, and the remainder of 560 adds one more, so the range is 2 days.
     */
    @Override
    public void apply(ServerInfo config) {
        final int MINUTES_IN_DAY = 24 * 60;
        int windowMinutes = config.getDatabaseDuration();
        int days = windowMinutes / MINUTES_IN_DAY;
        if((windowMinutes % MINUTES_IN_DAY) != 0) days++;
        legendPanel.setRange(days, config.getServerTime(), getWindowMillis());
        // A window of 60 minutes or less leaves the legend as it was; this method never hides it.
        if(windowMinutes > 60) legendPanel.setVisible(true);
    }

    /**
     * While the panel is hidden, updateLegend may change the legend selection. Suppressing updates
     * keeps the legend listener from opening a tab for that change.
     */
    @Override
    public void setHelpTopic(IntPair tabId) {
        if(!isShowing()) suppressUpdates = true;
        updateLegend(tabId);
        if(!isShowing()) suppressUpdates = false;
    }

    /**
     * With no switch or with all switches, the status bar shows agent counts, and the active count
     * is forced to 0 when there are no agents. A single switch shows its own state message.
     */
    protected void applySwitchSelection(ClientSFlowAgent selectedSwitch) {
        AgentPanel statusBar = host.getStatusBar();
        if(selectedSwitch == null || selectedSwitch == ClientSFlowAgent.agentAll) {
            int agentCount = source.getAgentCount();
            statusBar.updateCounts(agentCount, agentCount == 0 ? 0 : source.getActiveAgentCount(), source.getTotalAgentCount());

            // The progress indicator is hidden when there are no agents or none of them is online.
            statusBar.setProgressVisible(!(agentCount == 0 || source.getOnlineAgentCount() == 0));
        } else {
            statusBar.setStatus(selectedSwitch.getStateMessage());
            statusBar.setProgressVisible(selectedSwitch.isEnabled());
        }
    }

    @Override
    public void refresh() {
        applySwitchSelection(getSelectedSwitch());
    }

    @Override
    protected EnumSet<TimeMode> getLegendChoices() { return timeRanges; }

    @Override
    protected TimeMode getLegendPosition() { return defaultTimeRange; }

    @Override
    protected boolean isLegendVisible() { return false; }

    /**
     * The legend range uses the flows table delay from the server model as its window.
     */
    private long getWindowMillis() { return ClusterMode.windowOf(source.getServerModel()); }

    @Override
    protected TableName getDataSource() { return metricField; }

    @Override
    protected SFlowField getFilterDefault() { return directionField; }

    /**
     * Maps a tab target to an entry in the switch selector, or returns null. An all-switches or
     * all-interfaces scope maps to agentAll if the selector offers it. A NetworkAddress maps to
     * the agent at that address, but only if the selector lists that agent. Any other target
     * returns null.
     */
    protected ClientSFlowAgent resolveSwitch(Object target) {
        if(target == null) return null;
        if(switchSelector == null) return null;

        ObjectScope scope = ObjectScope.fromObject(target);
        if((ObjectScope.allSwitches == scope || ObjectScope.allInterfaces == scope)
                && switchSelector.containsItem(ClientSFlowAgent.agentAll)) return ClientSFlowAgent.agentAll;

        if(target instanceof NetworkAddress) {
            ClientSFlowAgent targetAgent = source.getAgentByAddress((NetworkAddress)target);
            if(targetAgent == null) {
                return null;
            }
            return switchSelector.containsItem(targetAgent) ? targetAgent : null;
        } else return null;
    }


    @Override
    public boolean isSelected(TabState tabState) {
        if(tabState == null) return false;
        // A tab of this chart type always matches; other tabs match only if their target resolves
        // to a switch here.
        if(tabState.getTabType() == getColumnSpec()) return true;
        ClientSFlowAgent targetAgent = resolveSwitch(tabState.getTarget());
        return targetAgent != null;
    }

    /**
     * Restores the controls from the tab, updates the status bar and submits the query. The
     * returned state reflects the controls after the restore.
     */
    @Override
    public TabState getTab(TabId tid, TabState restoreTab) {
        TabState tabState = restoreState(restoreTab);
        refresh();
        chartHelper.submitQuery(this);
        return tabState;
    }

    /**
     * Submits only the primary task, which rebuilds the chart with createUpdateTask(false).
     */
    @Override
    public void clear() {
        chartHelper.submitPrimary(this);
    }

    @Override
    public void getPlaceholder() { }

    @Override
    public QueryTask getPrimaryQuery() { return createUpdateTask(false); }

    @Override
    public QueryTask getSecondaryQuery() { return createUpdateTask(true); }

    @Override
    public QueryTask getTertiaryQuery() { return null; }

    /**
     * The anchor date is passed to the legend, which supplies the period that the next task
     * copies.
     */
    @Override
    public void setQueryDate(Date anchorDate) {
        if(legendPanel != null)
            legendPanel.setAnchor(anchorDate);
    }

    /**
     * Both selections are needed before any query task does work.
     */
    private boolean canShowChart() {
        return getSelectedSwitch() != null && getSelectedInterface() != null;
    }

    /**
     * Chooses one of three circles queries: all agents, with a null agent; every interface of one
     * agent; or one interface by its index. Each passes the agent name MIB field from the current
     * options.
     */
    private QueryResults queryData(ClusterMode clusterMode, ClientSFlowAgent flow, Interface iface, Date start, Date end, int interval, Metric key, String filter, ClientQueryController worker, boolean circles) throws ConnectionException, QueryException {
        QuerySpec.TopFlowsFields.TopFlowsType dataKind = clusterMode.getDataKind();
        QueryResults data;
        if(flow.equals(ClientSFlowAgent.agentAll)) {
            data = source.runMultiAgentCirclesQuery(dataKind, start, end, interval, null, key, maxPoints, filter, worker, circles, Options.getInstance().getAgentNamePolicy().getMibField());
        } else if(iface == Interface.ALL) {
            // Interface.ALL is compared by identity, so the catch-all entry must be that same
            // object.
            data = source.runAllCirclesQuery(dataKind, start, end, interval, flow.getAgent(), key, maxPoints, filter, worker, circles, Options.getInstance().getAgentNamePolicy().getMibField());
        } else {
            data = source.runCirclesQuery(dataKind, start, end, interval, flow.getAgent(), iface.getIndex(), key, maxPoints, filter, worker, circles, Options.getInstance().getAgentNamePolicy().getMibField());
        }
        return data;
    }

    /**
     * Builds one of three tasks. When nothing is selected, the task just shows an error. A
     * secondary task on a custom range, or before any chart exists, does nothing and keeps the
     * last query date. Otherwise the task runs the query and draws it.
     */
    private QueryTask createUpdateTask(final boolean secondary) {
        if(!canShowChart()) {
            return new QueryTask() {
                @Override
                protected void execute(ClientQueryController worker) { /* no query to perform at this time */ }
                @Override
                protected void finish(String failure) { showError(noDataMessage, noSwitchesMessage); }
            };
        } else if(secondary && (legendPanel.isCustomSelected() || chartView == null))
            return new QueryTask() {
                // Reports chartHelper's previous query date so that a skipped refresh does not
                // move it forward.
                private final Date lastDate = chartHelper.getLastQueryDate();
                @Override
                protected Date getLastDate() { return lastDate; }
                @Override
                protected void execute(ClientQueryController worker) { }
                @Override
                protected void finish(String failure) { }
            };
        else return new QueryTask() {
            // The controls are copied when the task is created. execute and finish then work from
            // those values even if the user changes the controls while the query runs.
            private final ClientSFlowAgent selectedSwitch = getSelectedSwitch();
            private final Interface selectedInterface = getSelectedInterface();
            private final ChartColumn units = getSelectedUnits();
            private final ClusterMode clusterMode = (ClusterMode)clusterCombo.getSelectedItem();
            private final Metric fieldKey = units.getUnitType();
            private final TimePeriod period = legendPanel.getInterval();
            // Start and end are copied into new Date objects, so later changes to the period
            // cannot alter the query window.
            private final Date start = new Date(period.getStart().getTime());
            private final Date end = new Date(period.getEnd().getTime());
            private final int intervalMillis = period.getIntervalMillis();
            // The option to resolve IP addresses is also used as the aggregate flag for
            // buildClusterQuery and is stored in lastStacked.
            private final boolean circles = Options.getInstance().isResolveIpAddr();
            // A filter is sent only while the filter area is visible; otherwise it is null.
            private final String filter = isFilterVisible() ? filterList.getFilterText() : null;
            private final LabelMode labelMode = (LabelMode)labelCombo.getSelectedItem();
            private final boolean showClusters = labelMode.showClusters;
            private final boolean showHosts = labelMode.showHosts;

            // Stays null until execute succeeds; finish treats null as a failure.
            private QueryResults query = null;

            private Date lastDate = null;

            @Override
            protected Date getLastDate() { return lastDate; }

            @Override
            protected void execute(ClientQueryController worker) throws QueryException, ConnectionException {
                query = queryData(clusterMode, selectedSwitch, selectedInterface, start, end, intervalMillis, fieldKey, filter, worker, circles);
                // Set only after the query returns, so a failed run reports no last date.
                lastDate = end;
            }

            @Override
            protected void finish(String failure) {
                // Draws only when the query returned results and no failure text was reported.
                if(query != null && failure == null) {
                    lastStacked = circles;

                    // Frames count with framesTotal; any other unit uses bytesTotal.
                    ValueField counter = units == ChartColumn.frames ? ValueField.framesTotal : ValueField.bytesTotal;
                    ChartFields fields = ClusterMode.buildClusterQuery(counter, circles, query);

                    // The chart is created only once, with the fonts and sample count. Later runs
                    // reuse it and only replace its data and labels.
                    if(chartView == null) {
                        chartView = new CirclesChart(sampleCount, fields, clusterMode.getKey(), showClusters, showHosts, FieldType.address, seriesOrder, titleFont, labelFont, axisFont, legendFont);
                        chartView.setActionListener(CirclesPanel.this);
                    }

                    chartView.setData(query, fields, clusterMode.getKey(), showClusters, showHosts);

                    // An empty or missing filter gives no filter line in the title.
                    String filterDescription = (filter == null || filter.length() == 0) ? null : Localisation.getText("chart.filter", filter);
                    chartView.setTitle(describePeriod(period, false), filterDescription);
                    showChart(chartView);
                } else {
                    showError(queryErrorMessage, failure);
                    // Dropping the chart means the next secondary task does nothing until a
                    // primary task creates a new one.
                    chartView = null;
                }
            }
        };
    }

    /**
     * Applies a saved tab to the controls while updates are suppressed, so none of the changes
     * opens another tab. Any part of the state that is missing, or not offered by the controls,
     * leaves that control as it is.
     */
    public TabState restoreState(TabState tabState) {
        suppressUpdates = true;

        // With no state, only the interface list and the switch configure state are refreshed.
        if(tabState == null) {
            suppressUpdates = false;

            interfaceSelector.setInterfaces(buildInterfaceChoices(), getSelectedInterface());
            switchSelector.applySelectionToConfigure();
            return getSelectedTab();
        }

        ClientSFlowAgent targetAgent = resolveSwitch(tabState.getTarget());
        // touched is true only when the target switch differs from the current one. Only when it
        // is false are the configure state and interface list refreshed here.
        boolean touched = targetAgent != null && !targetAgent.equals(getSelectedSwitch());
        if(targetAgent != null) switchSelector.setSelectedItem(targetAgent);
        if(!touched) {
            switchSelector.applySelectionToConfigure();
            interfaceSelector.setInterfaces(buildInterfaceChoices(), getSelectedInterface());
        }

        if(tabState instanceof AgentTabState) {
            AgentTabState agentTabState = (AgentTabState)tabState;
            // The saved interface is chosen only if it appears in the current list.
            Interface nextIface = agentTabState.resolveInterface(targetAgent);
            if(interfaceSelector.indexOfInterface(nextIface) != -1)
                interfaceSelector.setSelectedItem(nextIface);

            // The units, cluster and label combos are each set by scanning for an equal item, so a
            // value the combo lacks is ignored.
            ChartColumn targetUnits = agentTabState.getUnits();
            if(targetUnits != null) {
                for(int item = 0; item < unitsCombo.getItemCount(); item++)
                    if(targetUnits.equals(unitsCombo.getItemAt(item))) {
                        unitsCombo.setSelectedIndex(item); break;
                    }
            }

            // The filter toggle is set only when the state records it. The tooltip is refreshed in
            // every case.
            if(agentTabState.getShowFilter() != null) {
                this.filterToggle.setSelected(agentTabState.getShowFilter());
                updateFilterVisibility();
            }

            updateFilterTooltip();

            if(agentTabState.getFilter() != null)
                filterList.setFilterText(agentTabState.getFilter());

            // The saved range is mapped through rangeMap and applied only while the legend is
            // visible.
            TimeMode tabMode = agentTabState.getTimeMode();
            if(tabMode != null) {
                TimeMode chartMode = rangeMap.get(tabMode);
                if(chartMode != null && legendPanel.isVisible())
                    legendPanel.restoreState(rangeMap.get(tabMode), agentTabState.getPeriod());
            }

            // Cluster and label modes exist only in ClusterTabState, so other agent tab states
            // keep the current choices.
            if(tabState instanceof ClusterTabState) {
                ClusterTabState clusterTabState = (ClusterTabState)tabState;
                ClusterMode targetStyle = clusterTabState.getCluster();
                if(targetStyle != null) {
                    for(int item = 0; item < clusterCombo.getItemCount(); item++)
                        if(targetStyle.equals(clusterCombo.getItemAt(item))) {
                            clusterCombo.setSelectedIndex(item); break;
                        }
                }

                LabelMode targetLabels = clusterTabState.getLabel();
                if(targetLabels != null) {
                    for(int item = 0; item < labelCombo.getItemCount(); item++)
                        if(targetLabels.equals(labelCombo.getItemAt(item))) {
                            labelCombo.setSelectedIndex(item); break;
                        }
                }
            }
        }

        // Updates are resumed before the final state is read and returned.
        suppressUpdates = false;
        return getSelectedTab();
    }

    /**
     * Builds localised key and value pairs that describe a cluster tab, and returns null for any
     * other kind of state. Keys under "tab.state.chart." are shared with other charts, while
     * cluster and label use "tab.state.circles.".
     */
    @Override
    public ArrayList<Pair<String,String>> getTabLabels(TabState tabState) {
        if(tabState == null || !(tabState instanceof ClusterTabState)) return null;

        ArrayList<Pair<String,String>> labels = new ArrayList<Pair<String,String>>();

        String prefix = "tab.state.chart.";
        ClusterTabState clusterTabState = (ClusterTabState)tabState;
        labels.add(new Pair(prefix + "agent", clusterTabState.getDisplayName()));
        Interface iface = clusterTabState.resolveInterface(clusterTabState.resolve(source.getAgentModel()));
        // When the interface cannot be resolved, its numeric ifIndex is shown instead.
        String ifaceLabel = iface == null ? "" + clusterTabState.getIfIndex() : iface.toString();
        labels.add(new Pair(prefix + "interface", ifaceLabel));
        labels.add(new Pair(prefix + "units", clusterTabState.getUnits().toString()));
        // A custom range shows the actual period; any other range shows the mode's own text.
        String periodLabel = clusterTabState.getTimeMode() == TimeMode.custom ? clusterTabState.getPeriod().toString() : clusterTabState.getTimeMode().toString();
        labels.add(new Pair(prefix + "time", periodLabel));

        // The filter text is listed only when the filter was shown and is not empty; otherwise the
        // value is "".
        String filterDescription = clusterTabState.getFilter();
        String advanced = "";
        if(clusterTabState.getShowFilter() && filterDescription != null && filterDescription.length() > 0)
            advanced = filterDescription;
        labels.add(new Pair(prefix + "filter", advanced));

        prefix = "tab.state.circles.";
        labels.add(new Pair(prefix + "cluster", clusterTabState.getCluster().toString()));
        labels.add(new Pair(prefix + "label", clusterTabState.getLabel().toString()));

        return labels;
    }

    @Override
    public void onItemState(final ItemStateEvent event) {
        // Deferred onto the Swing event thread, and skipped if the panel is no longer showing by
        // then.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if(isShowing()) {
                    ClientSFlowAgent selectedSwitch = getSelectedSwitch();
                    if(switchSelector != null) {
                        // A set flag means the agent list changed, so the selector reloads the
                        // model. The configure state is reapplied only when the changed item is
                        // the selected switch.
                        if(event.getFlag()) switchSelector.setAgentModel(source.getAgentModel());
                        if((event.getItem()).equals(selectedSwitch)) switchSelector.applySelectionToConfigure();
                    }
                    applySwitchSelection(selectedSwitch);
                }
            }
        });
    }

    /**
     * Ignored while hidden. Each flag adds its own step: selected clears the interfaces, expanded
     * reloads agents and the status bar, and visible or expanded resubmits the query.
     */
    @Override
    public void onFlagsChanged(FlagsEvent ievent) {
        if(!isShowing()) return;

        if(ievent.getSelected()) {
            interfaceSelector.clearInterfaces();
        }
        if(ievent.getExpanded()) {
            switchSelector.setAgentModel(source.getAgentModel());
            refresh();
        }
        if(ievent.getVisible() || ievent.getExpanded())
            chartHelper.submitQuery(this);
    }

    /**
     * Only subnet clustering re-queries on these results; country and switch modes ignore them.
     */
    @Override
    public void onResults(ResultsEvent event) {
        if(isShowing() && ((ClusterMode)clusterCombo.getSelectedItem()) == ClusterMode.subnet)
            chartHelper.submitQuery(this);
    }

    /**
     * A click on a chart item opens a new tab with the filter shown. The filter text comes from
     * the clicked item, and every other control keeps its current value.
     */
    @Override
    public void itemClicked(ItemEvent2 event) {
        String filterDescription = filterList.buildFilter(event.getFlags(), event.getValue(), true);
        TabState target = new ClusterTabState(getSelectedSwitch(), getSelectedInterface(), getSelectedUnits(), true, filterDescription, legendPanel.getSelectedRange(), legendPanel.getInterval(), (ClusterMode)clusterCombo.getSelectedItem(), (LabelMode) labelCombo.getSelectedItem());
        host.show(target);
    }


    /**
     * Keeps the interface list in step with the switch selector. On DESELECTED it remembers the
     * current interface and empties the list. On the following SELECTED it rebuilds the list for
     * the new switch, selects the remembered interface if present, and then forgets it.
     */
    class InterfaceListener implements ItemListener {
        private Interface lastSelection = null;

        @Override
        public void itemStateChanged(ItemEvent e) {
            if(e.getStateChange() == ItemEvent.SELECTED) {
                // Both rebuilds are bracketed by updatingInterfaces, so the interface combo's
                // listener ignores them.
                updatingInterfaces = true;
                interfaceSelector.setInterfaces(buildInterfaceChoices(), lastSelection);
                updatingInterfaces = false;

                lastSelection = null;
                if(!suppressUpdates && isShowing()) host.show(getSelectedTab());
            } else if(e.getStateChange() == ItemEvent.DESELECTED) {
                // The interface is saved here, because the next line clears the list.
                lastSelection = getSelectedInterface();    /* preserve the interface selection, if possible */
                updatingInterfaces = true;
                interfaceSelector.setInterfaces(null, null);
                updatingInterfaces = false;

                if(!suppressUpdates && isShowing()) {
                    // An empty switch selector shows the no-switches error, and the status bar
                    // then shows counts for all agents.
                    if(switchSelector.itemCount() == 0)
                        showError(noDataMessage, noSwitchesMessage);

                    applySwitchSelection(null);
                }
            }
        }
    }
}
