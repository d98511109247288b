/*
 * Swing panel for a services tab, offering a host, service, chart and units chooser above a time
 * legend and a chart area, for either counter charts or top-N flow charts. Each combo's choice
 * fills the next one: a host selection reloads the services, a service selection reloads the chart
 * types, and a chart selection reloads the units. Only a finished change then passes a
 * ServiceTabState to host.show. The flags updating, hostChanging, serviceChanging and
 * chartChanging are shared by the listeners, so a cascade of programmatic combo changes ends in at
 * most one show instead of one per combo. Queries run through QueryRunner, which asks this panel
 * for a primary (full) or secondary (delta) QueryTask. Each task captures the selection when it is
 * created and, in finish, builds or updates currentChart.
 */
package com.elbenia.sflowtrend.ui.services;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.ReportType;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.chart.CounterChartPanel;
import com.elbenia.sflowtrend.chart.SeriesChartPanel;
import com.elbenia.sflowtrend.chart.TrendPanel;
import com.elbenia.sflowtrend.chart.list.ItemEvent2;
import com.elbenia.sflowtrend.chart.list.ItemEvent2.ItemListener2;
import com.elbenia.sflowtrend.chartcontrols.HostComboBox;
import com.elbenia.sflowtrend.chartcontrols.ServiceComboBox;
import com.elbenia.sflowtrend.chartcontrols.TimePanel.Bounds;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.connection.ClientQueryController;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.FieldType;
import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.BookmarkDetails;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.ChartKind;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.ConfigSnapshot;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.ServicesHost;
import com.elbenia.sflowtrend.ui.events.FlagsEvent;
import com.elbenia.sflowtrend.ui.events.FlagsListener;
import com.elbenia.sflowtrend.ui.events.ItemStateEvent;
import com.elbenia.sflowtrend.ui.events.ItemStateListener;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.layout.SortedComboBoxModel;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;
import com.elbenia.sflowtrend.ui.query.QueryRunner;
import com.elbenia.sflowtrend.ui.query.QueryRunner.QuerySource;
import com.elbenia.sflowtrend.ui.query.QueryTask;
import com.elbenia.sflowtrend.ui.tabstate.ChartTabState;
import com.elbenia.sflowtrend.ui.tabstate.ServiceTabState;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel shared by the services counters view and the services flows view. viewType, passed in by
 * the two factory methods, selects help ids, the chart types offered and the tab type reported.
 */
public class ServicesChartsPanel
extends ChartKind
implements AgentView, QuerySource, ItemStateListener, FlagsListener, ItemListener2 {
    private static final long serialVersionUID = 1;
    private static final ChartType chartPrototype = ChartType.httpTopXFF;
    private static final ChartColumn unitsPrototype = ChartColumn.operations;
    private static final TableName hostCategory = TableName.services;
    private static final SFlowField serviceCategory = SFlowField.httpHost;
    /**
     * Time modes the legend offers. restoreState only re-applies a saved time mode that is in this
     * set.
     */
    private static final EnumSet<TimeMode> timeRanges = EnumSet.of(TimeMode.lastHour, new TimeMode[]{TimeMode.last6Hours, TimeMode.last12Hours, TimeMode.last24Hours, TimeMode.today, TimeMode.yesterday, TimeMode.thisWeek, TimeMode.lastWeek, TimeMode.custom});
    /**
     * Mode the legend starts on, returned from getLegendPosition.
     */
    private static final TimeMode defaultTimeRange = TimeMode.lastHour;
    private static final String keyPrefix = "servicesCharts.";
    /**
     * Detail shown when a full query is asked for before every combo has a selection.
     */
    private static final String noHostsMessage = Localisation.getText("chart.noHosts");
    private static final Font titleFont = chartTitleFont;
    private static final Font tickFont = ChartKind.chartFont;
    private static final Font legendFont = chartLegendFont;
    private static final Font axisFont = chartSubtitleFont;
    /**
     * Either servicesCounters or servicesFlows. It is returned as the column spec and stored in
     * every tab state this panel builds.
     */
    private final SFlowTrendUI.TabId viewType;
    private final LocalClient context;
    private final QueryRunner chartHelper;
    /**
     * Top-N limit passed to every query and to SeriesChartPanel. The counters view fixes it at 1.
     */
    private final int topLimit;
    private HostComboBox hostCombo;
    private ServiceComboBox serviceCombo;
    private JComboBox<ChartType> chartCombo;
    private JComboBox<ChartColumn> unitsCombo;
    /**
     * Chart currently displayed. It is null until the first full query succeeds and is set back to
     * null when a query fails, which makes the next delta request a no-op task.
     */
    private TrendPanel currentChart;
    /**
     * Column selection of a counter chart. defaultFilterValues is checked by identity, so that
     * same instance means no real selection.
     */
    private String[] selectedFilters = defaultFilterValues;
    /**
     * Resolve flag of the last query that finished, so a delta query appends data resolved the
     * same way as the data already shown.
     */
    protected boolean lastUseDefault;
    /**
     * True while restoreState or an off-screen legend update changes controls, so combo and legend
     * listeners do not call host.show.
     */
    private boolean updating = false;
    /**
     * True while a host selection reloads the service combo, so the service listener does not show
     * a tab of its own.
     */
    private boolean hostChanging = false;
    /**
     * True while a service selection rebuilds the chart combo, so the chart listener leaves the
     * single show to the service listener.
     */
    private boolean serviceChanging = false;
    /**
     * True while a chart change rebuilds the units combo, so the units listener does not show an
     * extra tab.
     */
    private boolean chartChanging = false;

    /**
     * Counter view. It uses a top limit of 1, since counter charts need no ranking.
     */
    static ServicesChartsPanel forCounters(SFlowTrendUI mainWindow, LocalClient context) {
        return new ServicesChartsPanel(SFlowTrendUI.TabId.servicesCounters, mainWindow, context, 1);
    }

    /**
     * Flow view. topLimit sets how many top items each query and series chart holds.
     */
    static ServicesChartsPanel forFlows(SFlowTrendUI mainWindow, LocalClient context, int topLimit) {
        return new ServicesChartsPanel(SFlowTrendUI.TabId.servicesFlows, mainWindow, context, topLimit);
    }

    /**
     * The construction order matters: chartHelper and the agent listener are set up first,
     * buildControls creates the combos, and setupTitles runs last because it sets help ids on
     * chartCombo and unitsCombo.
     */
    private ServicesChartsPanel(SFlowTrendUI.TabId viewType, SFlowTrendUI mainWindow, LocalClient context, int topLimit) {
        super(mainWindow, true, true, context.getServerModel());
        this.viewType = viewType;
        this.context = context;
        this.topLimit = topLimit;
        this.chartHelper = new QueryRunner(mainWindow, context, this, "chart.");
        ClientAgentController model = context.getAgentModel();
        // Registered before buildControls assigns hostCombo, which is why onItemState and
        // onFlagsChanged test hostCombo for null.
        model.addAgentListener(this);
        JPanel controls = this.buildControls(model);
        controls.setBorder(EMPTY_BORDER);
        this.legendPanel.addItemListener(new ItemListener(){

            @Override
            public void itemStateChanged(ItemEvent e) {
                // State change 1 is ItemEvent.SELECTED. Picking a time range re-shows the tab with
                // the current selection, except during a programmatic update.
                if (e.getStateChange() == 1 && !ServicesChartsPanel.this.updating) {
                    ServicesChartsPanel.this.host.show(ServicesChartsPanel.this.getSelectedTab());
                }
            }
        });
        this.legendPanel.setBorder(EMPTY_BORDER);
        // Hidden until apply sees a database duration above 60 minutes.
        this.legendPanel.setVisible(false);
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setOpaque(false);
        rightPanel.add(this.legendPanel, "First");
        this.filterList.addApplyListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                // Applying a filter re-shows the current selection so a new query picks up the
                // filter text.
                ServicesChartsPanel.this.host.show(ServicesChartsPanel.this.getSelectedTab());
            }
        });
        this.filterToggle.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                // Toggling the filter list re-shows the tab so the captured tab state includes the
                // new toggle state.
                ServicesChartsPanel.this.updateFilterVisibility();
                ServicesChartsPanel.this.filterList.setVisible(!ServicesChartsPanel.this.filterList.isVisible());
                ServicesChartsPanel.this.host.show(ServicesChartsPanel.this.getSelectedTab());
            }
        });
        this.updateFilterTooltip();
        JPanel filterPanel = new JPanel(new BorderLayout());
        filterPanel.setOpaque(false);
        this.filterList.setBorder(EMPTY_BORDER);
        filterPanel.add(this.filterList, "First");
        filterPanel.add(this.cardPanel, "Center");
        rightPanel.add(filterPanel, "Center");
        this.setLayout(new BorderLayout());
        this.add(controls, "First");
        this.add(rightPanel, "Center");
        this.setupTitles();
    }

    /**
     * Builds the control row left to right: filter toggle, then host, service, chart and units
     * combos, each with a label. Each combo is filled before its listener is attached, so the
     * first fill fires no cascade. The service combo, for example, is loaded from the selected
     * host before serviceListener is added.
     */
    private JPanel buildControls(ClientAgentController model) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new ComponentLayout());
        panel.add(this.filterToggle);
        panel.add(Box.createHorizontalStrut(3));
        JLabel hostLabel = new JLabel(Localisation.getText("servicesCharts.host"));
        panel.add(hostLabel);
        panel.add(Box.createHorizontalStrut(1));
        // Hosts are collected from the agents the model holds now. The combo is then registered as
        // a table listener so that later changes reach it.
        this.hostCombo = new HostComboBox(ServicesHost.collectServices(model.getAgents()));
        model.addTableListener(this.hostCombo);
        hostLabel.setLabelFor(this.hostCombo);
        this.hostCombo.addItemListener(new ItemListener(){

            @Override
            public void itemStateChanged(ItemEvent e) {
                // On a new host, the services are reloaded under hostChanging, so the service
                // listener skips its own show. A user change then resets the saved columns to
                // defaults and shows the tab once.
                if (e.getStateChange() == 1) {
                    ServicesChartsPanel.this.hostChanging = true;
                    ServicesChartsPanel.this.loadServices((ServicesHost)e.getItem());
                    ServicesChartsPanel.this.hostChanging = false;
                    if (!ServicesChartsPanel.this.updating && ServicesChartsPanel.this.isShowing()) {
                        ServiceTabState tabState = (ServiceTabState)ServicesChartsPanel.this.getSelectedTab();
                        tabState.setColumns(defaultFilterValues);
                        ServicesChartsPanel.this.host.show(tabState);
                    }
                } else if (e.getStateChange() == 2 && !ServicesChartsPanel.this.updating && ServicesChartsPanel.this.isShowing() && ServicesChartsPanel.this.hostCombo.getItemCount() == 0) {
                    ServicesChartsPanel.this.hostChanging = true;
                    ServicesChartsPanel.this.serviceCombo.setServices(null);
                    ServicesChartsPanel.this.hostChanging = false;
                    ServicesChartsPanel.this.host.show(ServicesChartsPanel.this.getSelectedTab());
                }
            }
        });
        panel.add(this.hostCombo);
        panel.add(Box.createHorizontalStrut(3));
        JLabel serviceLabel = new JLabel(Localisation.getText("servicesCharts.service"));
        panel.add(serviceLabel);
        panel.add(Box.createHorizontalStrut(1));
        this.serviceCombo = new ServiceComboBox();
        this.loadServices(this.hostCombo.getSelectedHost());
        serviceLabel.setLabelFor(this.serviceCombo);
        ItemListener serviceListener = new ItemListener(){
            // Chart chosen under the previous service. Switching to another service keeps that
            // chart type when the new service also offers it.
            private ChartType previousChart = null;

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == 1) {
                    ServicesChartsPanel.this.serviceChanging = true;
                    // Rebuilds the chart list under serviceChanging, so the chart listener does
                    // not show a tab. The chart actually selected is then remembered for the next
                    // switch.
                    ServicesChartsPanel.this.updateChartOptions((ServiceEntry)e.getItem(), this.previousChart);
                    this.previousChart = (ChartType)ServicesChartsPanel.this.chartCombo.getSelectedItem();
                    ServicesChartsPanel.this.serviceChanging = false;
                    // A service change caused by a host change is shown by the host listener
                    // instead, which avoids a second show.
                    if (ServicesChartsPanel.this.isShowing() && !ServicesChartsPanel.this.updating && !ServicesChartsPanel.this.hostChanging) {
                        ServicesChartsPanel.this.host.show(ServicesChartsPanel.this.getSelectedTab());
                    }
                } else if (ServicesChartsPanel.this.isShowing() && !ServicesChartsPanel.this.updating && ServicesChartsPanel.this.serviceCombo.getItemCount() == 0) {
                    ServicesChartsPanel.this.serviceChanging = true;
                    this.previousChart = null;
                    ServicesChartsPanel.this.updateChartOptions(null, null);
                    ServicesChartsPanel.this.serviceChanging = false;
                    if (!ServicesChartsPanel.this.hostChanging) {
                        ServicesChartsPanel.this.host.show(ServicesChartsPanel.this.getSelectedTab());
                    }
                }
            }
        };
        this.serviceCombo.addItemListener(serviceListener);
        panel.add(this.serviceCombo);
        panel.add(Box.createHorizontalStrut(3));
        SelectionListener selectionListener = new SelectionListener();
        JLabel chartLabel = new JLabel(Localisation.getText("servicesCharts.chart"));
        panel.add(chartLabel);
        panel.add(Box.createHorizontalStrut(1));
        this.chartCombo = new JComboBox<>();
        this.chartCombo.setPrototypeDisplayValue(chartPrototype);
        chartLabel.setLabelFor(this.chartCombo);
        // Fills the chart combo for the first service before selectionListener is attached, then
        // the units combo follows from whichever chart ends up selected.
        this.updateChartOptions((ServiceEntry)this.serviceCombo.getSelectedItem(), null);
        this.chartCombo.addItemListener(selectionListener);
        panel.add(this.chartCombo);
        panel.add(Box.createHorizontalStrut(3));
        JLabel unitsLabel = new JLabel(Localisation.getText("servicesCharts.units"));
        panel.add(unitsLabel);
        panel.add(Box.createHorizontalStrut(1));
        this.unitsCombo = new JComboBox<>();
        this.unitsCombo.setPrototypeDisplayValue(unitsPrototype);
        unitsLabel.setLabelFor(this.unitsCombo);
        this.updateUnitsCombo();
        this.unitsCombo.addItemListener(selectionListener);
        panel.add(this.unitsCombo);
        ChartType chartType = (ChartType)this.chartCombo.getSelectedItem();
        // The filter toggle only makes sense for flow-based charts. restoreState reapplies the
        // same rule.
        this.filterToggle.setEnabled(chartType != null && chartType.isFlowBased());
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Attaches online help ids to the panel, legend and combos for the current view. Only the
     * flows view gives the units combo its own help id.
     */
    private void setupTitles() {
        switch (this.viewType) {
            case servicesCounters: {
                OnlineHelp.setHelpId(this, "services.counters");
                OnlineHelp.setHelpId(this.legendPanel, "time");
                OnlineHelp.setHelpId(this.chartCombo, "services.counters.charts");
                break;
            }
            case servicesFlows: {
                OnlineHelp.setHelpId(this, "services.topn");
                OnlineHelp.setHelpId(this.chartCombo, "services.topn.httpCharts");
                OnlineHelp.setHelpId(this.unitsCombo, "services.topn.units");
                OnlineHelp.setHelpId(this.legendPanel, "time");
                break;
            }
        }
    }

    /**
     * Fills the service combo for one host. ROOT stands for all hosts, so its services are merged
     * from every other entry in the host combo. A null host leaves the combo empty, which in turn
     * empties the chart and units combos through their listeners.
     */
    private void loadServices(ServicesHost selectedHost) {
        ArrayList<ServiceEntry> serviceEntries;
        if (selectedHost == ServicesHost.ROOT) {
            // the root entry collects the services of every other host
            int i;
            ArrayList<ServicesHost> hostList = new ArrayList<ServicesHost>();
            for (i = 0; i < this.hostCombo.getItemCount(); ++i) {
                ServicesHost h = this.hostCombo.getItemAt(i);
                // ROOT is skipped so that it does not add its own entry to the merged list.
                if (h.equals(selectedHost)) continue;
                hostList.add(h);
            }
            // Root entries come from collectTypes, and a single host uses collectTypesWithIndex.
            // runQuery sends entries that carry a ds index to a data-source query.
            serviceEntries = ServiceEntry.collectTypes(hostList);
        } else if (selectedHost != null) {
            serviceEntries = ServiceEntry.collectTypesWithIndex(selectedHost);
        } else {
            serviceEntries = new ArrayList<>();
        }
        this.serviceCombo.setServices(serviceEntries);
    }

    @Override
    public void onItemState(final ItemStateEvent e) {
        SwingUtilities.invokeLater(new Runnable(){

            @Override
            public void run() {
                if (ServicesChartsPanel.this.isShowing() && ServicesChartsPanel.this.hostCombo != null && e.getFlag()) {
                    ServicesChartsPanel.this.hostCombo.clearHosts();
                }
            }
        });
    }

    @Override
    public void onFlagsChanged(FlagsEvent flagsEvent) {
        if (this.isShowing()) {
            if (this.hostCombo != null && flagsEvent.getExpanded()) {
                this.hostCombo.clearHosts();
            }
            ChartType chartType = (ChartType)this.chartCombo.getSelectedItem();
            if (flagsEvent.getVisible() && chartType != null) {
                this.chartHelper.submitQuery(this);
            }
        }
    }

    @Override
    public QueryTask getPrimaryQuery() {
        return this.createLoader(false);
    }

    @Override
    public QueryTask getSecondaryQuery() {
        return this.createLoader(true);
    }

    @Override
    public QueryTask getTertiaryQuery() {
        return null;
    }

    /**
     * Picks one of three query routes. ROOT runs a multi-agent query by service type. An entry
     * with a ds index runs a data-source query on that host's agent address for an
     * entLogicalEntity data source. An entry with only a service type runs an all-interfaces query
     * on that agent. An entry with neither throws a QueryException.
     */
    private QueryResults runQuery(ServicesHost selectedHost, ServiceEntry service, ReportType reportType, Date start, Date end, int poll, Metric fieldKey, String filter, ClientQueryController controller, boolean useDefault) throws QueryException, ConnectionException {
        try {
            if (selectedHost == ServicesHost.ROOT) {
                return this.context.runMultiAgentQuery(reportType, start, end, poll, null, service.getServiceType(), fieldKey, this.topLimit, filter, controller, useDefault, null);
            }
            if (service.getDsIndex() != null) {
                return this.context.runDataSourceQuery(reportType, start, end, poll, selectedHost.getAgent().getAddress(), new Datasrc(service.getDsIndex(), Datasrc.DsClass.entLogicalEntity), fieldKey, this.topLimit, filter, controller, useDefault);
            }
            if (service.getServiceType() != null) {
                return this.context.runAllInterfacesQuery(reportType, start, end, poll, selectedHost.getAgent().getAddress(), service.getServiceType(), fieldKey, this.topLimit, filter, controller, useDefault, null);
            }
            throw new QueryException("ServicesCharts.runQuery", ServerResource.queryNoServiceOrDatasource);
        }
        catch (Exception err) {
            if (err instanceof QueryException) {
                throw (QueryException)err;
            }
            if (err instanceof ConnectionException) {
                throw (ConnectionException)err;
            }
            return null;
        }
    }

    /**
     * Every one of the four combos must have a selection before a real query is built.
     * getSortIndex reports the same test.
     */
    private boolean isComplete() {
        return this.hostCombo.getSelectedItem() != null && this.serviceCombo.getSelectedItem() != null && this.chartCombo.getSelectedItem() != null && this.unitsCombo.getSelectedItem() != null;
    }

    /**
     * Returns one of five results. An incomplete selection gets a task that only shows the
     * no-hosts message. A delta with a custom range or no chart gets a no-op task. A delta before
     * any query has run gets null. A delta or full load whose bounds are not partial also gets
     * null. Any other request gets a task that runs the query and then draws the chart.
     */
    private QueryTask createLoader(final boolean delta) {
        final Bounds bounds;
        if (!this.isComplete()) {
            return new QueryTask(){

                @Override
                protected void execute(ClientQueryController controller) {
                }

                @Override
                protected void finish(String error) {
                    ServicesChartsPanel.this.showError(noDataMessage, noHostsMessage);
                }
            };
        }
        if (delta && (this.legendPanel.isCustomSelected() || this.currentChart == null)) {
            // No-op delta task. Its getLastDate returns the last query date captured at creation,
            // so nothing is fetched and that date is carried forward.
            return new QueryTask() {
                private final Date lastDate;
                {
                    this.lastDate = ServicesChartsPanel.this.chartHelper.getLastQueryDate();
                }

                @Override
                protected Date getLastDate() {
                    return this.lastDate;
                }

                @Override
                protected void execute(ClientQueryController controller) {
                }

                @Override
                protected void finish(String error) {
                }
            };
        }
        if (delta) {
            // A delta needs a previous query to start from. Without one no task is returned.
            if (ServicesChartsPanel.this.chartHelper.getLastQueryDate() == null) {
                return null;
            }
            // The delta window runs from the last query date up to the server's last data time, as
            // computed by the legend.
            Date now = new Date(ServicesChartsPanel.this.context.getLastDataTime().getTime());
            bounds = this.legendPanel.computeVisible(now, ServicesChartsPanel.this.chartHelper.getLastQueryDate());
        } else {
            // A full load takes a snapshot of the legend's range and writes it back as the
            // interval. The period read just below therefore matches the bounds being queried.
            bounds = this.legendPanel.snapshot(!this.legendPanel.isCustomSelected());
            this.legendPanel.setInterval(bounds.getStart(), bounds.getEnd());
        }
        // Only bounds that report isPartial go on to a query. In all other cases no task is
        // created.
        if (!bounds.isPartial()) {
            return null;
        }
        // Captured now for use in finish: it gives the chart's interval count and the title text.
        final TimePeriod period = this.legendPanel.getInterval();
        return new QueryTask() {
            private final boolean resolve;
            private final ServicesHost host;
            private final ServiceEntry service;
            private final ChartType chart;
            private final ReportType reportType;
            private final ChartColumn units;
            final Long currentId;
            private final Metric fieldKey;
            private final String filterArg;
            private final Date startDate;
            private final Date endDate;
            private final int step;
            private QueryResults result;
            Date lastDate;
            {
                // Every selection is copied when the task is built, so combo changes made while
                // the query runs do not mix into its result. A delta reuses lastUseDefault so its
                // rows resolve like the data already in the chart.
                this.resolve = delta ? ServicesChartsPanel.this.lastUseDefault : Options.getInstance().isResolveIpAddr();
                this.host = ServicesChartsPanel.this.hostCombo.getSelectedHost();
                this.service = (ServiceEntry)ServicesChartsPanel.this.serviceCombo.getSelectedItem();
                this.chart = (ChartType)ServicesChartsPanel.this.chartCombo.getSelectedItem();
                this.reportType = this.chart.getQuery();
                this.units = (ChartColumn)ServicesChartsPanel.this.unitsCombo.getSelectedItem();
                // Selected id of the chart being replaced or extended, put back after the new data
                // is set.
                this.currentId = ServicesChartsPanel.this.currentChart == null ? null : ServicesChartsPanel.this.currentChart.getModel().getSelectedId();
                this.fieldKey = this.units.getUnitType();
                this.filterArg = ServicesChartsPanel.this.getFilterValue(this.chart);
                this.startDate = bounds.getStart();
                this.endDate = bounds.getEnd();
                this.step = bounds.getStep();
                this.result = null;
                this.lastDate = null;
            }

            @Override
            protected Date getLastDate() {
                return this.lastDate;
            }

            @Override
            protected void execute(ClientQueryController controller) throws QueryException, ConnectionException {
                // step is in minutes and the poll argument is in milliseconds. A step of 5, for
                // example, gives 5 * 60000 = 300000.
                this.result = ServicesChartsPanel.this.runQuery(this.host, this.service, this.reportType, this.startDate, this.endDate, this.step * 60000, this.fieldKey, this.filterArg, controller, this.resolve);
                this.lastDate = this.endDate;
            }

            @Override
            protected void finish(String error) {
                // A failure shows the error and drops the chart. The next secondary request then
                // returns a no-op task until a full load succeeds.
                if (this.result == null || error != null) {
                    ServicesChartsPanel.this.showError(queryErrorMessage, error);
                    ServicesChartsPanel.this.currentChart = null;
                    return;
                }
                this.lastDate = this.endDate;
                // Saved only after success, so a later delta task reuses the resolve mode of the
                // data actually on screen.
                ServicesChartsPanel.this.lastUseDefault = this.resolve;
                // An empty or null filter gives no filter subtitle.
                String filterDetail = this.filterArg == null || this.filterArg.length() == 0 ? null : Localisation.getText("chart.filter", this.filterArg);
                ConfigSnapshot snapshot = new ConfigSnapshot(this.result.getFieldMetadata());
                // a new chart is only built for a full query, a delta query just adds data
                if (!delta || bounds.isFull()) {
                    if (this.chart.isFlowBased()) {
                        // Flow-based charts are series charts with topLimit rows and one slot per
                        // period interval. They carry no column selection, so selectedFilters goes
                        // back to the shared default instance.
                        ServicesChartsPanel.this.currentChart = new SeriesChartPanel(ServicesChartsPanel.this.topLimit, period.getIntervalCount(), null, ServicesChartsPanel.buildFilterArgs(this.chart, this.units), this.chart.toString(), null, this.chart.getLegend(), snapshot.getEntries(), titleFont, tickFont, legendFont, axisFont, seriesOrder, noDataMessage);
                        ServicesChartsPanel.this.selectedFilters = defaultFilterValues;
                        ((SeriesChartPanel)ServicesChartsPanel.this.currentChart).addLegend(FieldType.address, Localisation.getText("host.info"), Localisation.getText("host.info"), ServicesChartsPanel.this.showHostListener);
                    } else {
                        // The counter chart's interval order depends on the chart's enabled flag:
                        // seriesOrder when it is enabled, legendOrder otherwise.
                        int[] intervals = this.chart.isEnabled() ? seriesOrder : legendOrder;
                        ServicesChartsPanel.this.currentChart = new CounterChartPanel(period.getIntervalCount(), this.chart.isEnabled(), null, ServicesChartsPanel.buildFilterArgs(this.chart, this.units), "", "", this.chart.getLegend(), intervals, titleFont, tickFont, legendFont, axisFont, noDataMessage);
                        // defaultFilterValues is compared by identity here. The saved column selection is
                        // re-applied only when it holds real values.
                        if (ServicesChartsPanel.this.selectedFilters != null && ServicesChartsPanel.this.selectedFilters != defaultFilterValues) {
                            ((CounterChartPanel)ServicesChartsPanel.this.currentChart).setSelectedValues(ServicesChartsPanel.this.selectedFilters);
                        }
                    }
                    // The new chart is shown and given help and sample handling. The legend is
                    // added as a trend listener only when it is on screen.
                    ServicesChartsPanel.this.showChart(ServicesChartsPanel.this.currentChart);
                    OnlineHelp.setHelpId(ServicesChartsPanel.this.currentChart, this.chart.getKeyPrefix());
                    ServicesChartsPanel.this.currentChart.handleSample(ServicesChartsPanel.this);
                    if (ServicesChartsPanel.this.legendPanel.isShowing()) {
                        ServicesChartsPanel.this.currentChart.addTrendListener(ServicesChartsPanel.this.legendPanel);
                    }
                }
                // Runs for both full and delta results: titles and data are refreshed on the
                // chart, whether it is new or kept.
                ServicesChartsPanel.this.currentChart.setTitles(ServicesChartsPanel.this.describePeriod(period, true), filterDetail);
                ServicesChartsPanel.this.currentChart.getModel().setData(this.result, snapshot);
                // Restores the selection captured from the previous chart, so refreshing data does
                // not lose the user's highlighted item.
                ServicesChartsPanel.this.currentChart.getModel().setSelectedId(this.currentId);
                // Progress comes from getPointCount, which is -1 when no progress applies.
                ServicesChartsPanel.this.host.getStatusBar().setProgress(ServicesChartsPanel.this.getPointCount());
            }
        };
    }

    /**
     * A single-element array holding the axis label of the chosen units for this chart type.
     */
    private static String[] buildFilterArgs(ChartType chartType, ChartColumn column) {
        String[] filterArg = new String[]{column.getAxisLabel(chartType)};
        return filterArg;
    }

    @Override
    public void setQueryDate(Date date) {
        if (this.legendPanel != null) {
            this.legendPanel.setAnchor(date);
        }
    }

    /**
     * Falls back to 1000 ms when no chart type is selected. Otherwise the chart type's getTotal
     * value is used.
     */
    private long getIntervalMillis() {
        ChartType chartType = (ChartType)this.chartCombo.getSelectedItem();
        if (chartType == null) {
            return 1000L;
        }
        return chartType.getTotal();
    }

    /**
     * Converts the database duration from minutes to whole days, rounding up. For example, 2000
     * minutes gives 1 day with 560 minutes left over, so 2 days. The legend is shown once the
     * duration exceeds 60 minutes and is never hidden here.
     */
    @Override
    public void apply(ServerInfo config) {
        int minutesPerDay = 1440;
        int dbInterval = config.getDatabaseDuration();
        int days = dbInterval / minutesPerDay;
        if (dbInterval % minutesPerDay != 0) {
            ++days;
        }
        this.legendPanel.setRange(days, config.getServerTime(), this.getIntervalMillis());
        if (dbInterval > 60) {
            this.legendPanel.setVisible(true);
        }
    }

    @Override
    public void setHelpTopic(IntPair idRange) {
        // updating is raised only while off screen, so legend events caused by updateLegend do not
        // show a hidden tab. An on-screen update still reacts normally.
        if (!this.isShowing()) {
            this.updating = true;
        }
        this.updateLegend(idRange);
        if (!this.isShowing()) {
            this.updating = false;
        }
    }

    @Override
    public TabState getTab(SFlowTrendUI.TabId tabDef, TabState current) {
        TabState tabState = this.restoreState(current);
        this.refresh();
        this.chartHelper.submitQuery(this);
        return tabState;
    }

    @Override
    public void clear() {
        this.chartHelper.submitPrimary(this);
    }

    @Override
    public void getPlaceholder() {
    }

    /**
     * An on-screen panel with an empty service combo reloads services from the selected host
     * first. It then returns the same progress value as getPointCount.
     */
    @Override
    public int getTabCount() {
        if (this.isShowing() && this.serviceCombo.getItemCount() < 1) {
            this.loadServices(this.hostCombo.getSelectedHost());
        }
        return this.getPointCount();
    }

    @Override
    public SFlowTrendUI.TabId getColumnSpec() {
        return this.viewType;
    }

    @Override
    public TabState getSelectedTab() {
        ServiceEntry selectedEntry = (ServiceEntry)this.serviceCombo.getSelectedItem();
        return new ServiceTabState(this.viewType, (ServicesHost)this.hostCombo.getSelectedItem(), selectedEntry == null ? null : selectedEntry.getServiceType(), selectedEntry == null ? null : selectedEntry.getDsIndex(), (ChartType)this.chartCombo.getSelectedItem(), (ChartColumn)this.unitsCombo.getSelectedItem(), this.filterToggle.isSelected(), this.filterList.getFilterText(), this.getFilters(), this.legendPanel.getSelectedRange(), this.legendPanel.getInterval());
    }

    /**
     * Accepts a ServicesHost, a host name String or an NetworkAddress. It returns the matching combo
     * entry, or null for null, no match or any other type.
     */
    private ServicesHost findHost(Object selectedItem) {
        if (selectedItem == null) {
            return null;
        }
        // hostCombo is null only before buildControls has assigned it.
        if (this.hostCombo != null) {
            int i;
            String name;
            if (selectedItem instanceof ServicesHost) {
                // A ServicesHost is matched through the sorted model. The combo's own instance is
                // returned, not the argument.
                i = ((SortedComboBoxModel)this.hostCombo.getModel()).indexOfItem(selectedItem);
                return i == -1 ? null : this.hostCombo.getItemAt(i);
            }
            if (selectedItem instanceof String) {
                name = (String)selectedItem;
                for (int i2 = 0; i2 < this.hostCombo.getItemCount(); ++i2) {
                    String hostName = this.hostCombo.getItemAt(i2).getName();
                    // Names must match exactly, and the first matching entry is returned.
                    if (hostName == null || !hostName.equals(name)) continue;
                    return this.hostCombo.getItemAt(i2);
                }
            } else if (selectedItem instanceof NetworkAddress) {
                NetworkAddress target = (NetworkAddress)selectedItem;
                for (int i3 = 0; i3 < this.hostCombo.getItemCount(); ++i3) {
                    NetworkAddress address = this.hostCombo.getItemAt(i3).getAgent().getAddress();
                    if (address == null || !address.equals(target)) continue;
                    return this.hostCombo.getItemAt(i3);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Applies a saved tab state to the controls with updating raised, so none of the combo
     * listeners calls host.show. The columns of the current chart are saved first. With no saved
     * state it just reloads services and returns the live selection.
     */
    private TabState restoreState(TabState current) {
        this.updating = true;
        this.selectedFilters = this.getFilters();
        if (current == null) {
            this.updating = false;
            this.loadServices(this.hostCombo.getSelectedHost());
            return this.getSelectedTab();
        }
        ServicesHost host = this.findHost(current.getTarget());
        // When the host really changes, setSelectedItem fires the host listener, which reloads the
        // services itself. loadServices is therefore called here only when the host stays the
        // same.
        boolean hostChanged = host != null && !host.equals(this.hostCombo.getSelectedHost());
        if (host != null) {
            this.hostCombo.setSelectedItem(host);
        }
        if (!hostChanged) {
            this.loadServices(this.hostCombo.getSelectedHost());
        }
        if (current instanceof ServiceTabState) {
            ServiceTabState dbState = (ServiceTabState)current;
            // JComboBox.setSelectedItem leaves an uneditable combo's selection unchanged when no
            // equal item is in the list. A saved service this host no longer offers therefore
            // keeps the current choice.
            ServiceEntry entry = new ServiceEntry(dbState.getService(), dbState.getDsIndex());
            this.serviceCombo.setSelectedItem(entry);
            ChartType savedChart = dbState.getChart();
            String[] filters = dbState.getColumns();
            if (savedChart != null) {
                this.chartCombo.setSelectedItem(savedChart);
                // A flow-based chart takes no column selection. A counter chart takes the saved
                // columns when there are any.
                if (savedChart.isFlowBased()) {
                    this.selectedFilters = defaultFilterValues;
                } else if (filters != null) {
                    this.selectedFilters = filters;
                }
            }
            ChartType selectedChart = (ChartType)this.chartCombo.getSelectedItem();
            ChartColumn savedMode = dbState.getUnits();
            // Saved units are re-selected only when the selected chart offers them as fields.
            if (savedMode != null && selectedChart != null && selectedChart.getFields(false).contains(savedMode)) {
                this.unitsCombo.setSelectedItem(savedMode);
            }
            this.filterToggle.setEnabled(selectedChart != null && selectedChart.isFlowBased());
            if (dbState.getShowFilter() != null) {
                this.filterToggle.setSelected(dbState.getShowFilter());
                this.updateFilterVisibility();
            }
            this.updateFilterTooltip();
            if (dbState.getFilter() != null) {
                this.filterList.setFilterText(dbState.getFilter());
            }
            TimeMode timeMode = dbState.getTimeMode();
            // The saved time mode is restored only when the legend is visible and the mode is one
            // this panel offers.
            if (timeMode != null && this.legendPanel.isVisible() && timeRanges.contains(timeMode)) {
                this.legendPanel.restoreState(timeMode, dbState.getPeriod());
            }
        }
        // updating is cleared before the state is captured. The column selection, which
        // getSelectedTab does not read, is then set on the returned state.
        this.updating = false;
        ServiceTabState selectedTab = (ServiceTabState)this.getSelectedTab();
        selectedTab.setColumns(this.selectedFilters);
        return selectedTab;
    }

    @Override
    public boolean isSelected(TabState current) {
        if (current == null) {
            return false;
        }
        if (current.getTabType() == this.getColumnSpec()) {
            return true;
        }
        ServicesHost match = this.findHost(current.getTarget());
        return match != null;
    }

    @Override
    public boolean getSortIndex() {
        return this.isComplete();
    }

    @Override
    public ArrayList<Pair<String, String>> getTabLabels(TabState current) {
        if (current == null || !(current instanceof ServiceTabState)) {
            return null;
        }
        ArrayList<Pair<String, String>> xtra = new ArrayList<Pair<String, String>>();
        ServiceTabState ts = (ServiceTabState)current;
        String prefix = "tab.state.servicesCharts.";
        // The host name is used when present. Otherwise the agent's display name is labelled under
        // the agent key.
        if (ts.getHostname() != null) {
            xtra.add(new Pair<String, String>(prefix + "host", ts.getHostname()));
        } else {
            xtra.add(new Pair<String, String>(prefix + "agent", ts.getDisplayName()));
        }
        String service = "";
        if (ts.getService() != null) {
            ServiceEntry entry = new ServiceEntry(ts.getService(), ts.getDsIndex());
            service = entry.toString();
        }
        xtra.add(new Pair<String, String>(prefix + "service", service));
        xtra.add(new Pair<String, String>(prefix + "chart", ts.getChart() == null ? "" : ts.getChart().toString()));
        xtra.add(new Pair<String, String>(prefix + "units", ts.getUnits() == null ? "" : ts.getUnits().toString()));
        // A custom range shows its period and any other mode shows the mode itself.
        String iv = ts.getTimeMode() == TimeMode.custom ? ts.getPeriod().toString() : ts.getTimeMode().toString();
        xtra.add(new Pair<String, String>(prefix + "time", iv));
        String filter = ts.getFilter();
        // The filter text is listed only when the filter was shown and is non-empty.
        String fn = ts.getShowFilter().booleanValue() && filter != null && filter.length() > 0 ? filter : "";
        xtra.add(new Pair<String, String>(prefix + "filter", fn));
        return xtra;
    }

    @Override
    public void refresh() {
        BookmarkDetails.updateCounterView(this.context.getMainWindow().getStatusBar(), this.context, false);
    }

    @Override
    protected EnumSet<TimeMode> getLegendChoices() {
        return timeRanges;
    }

    @Override
    protected TimeMode getLegendPosition() {
        return defaultTimeRange;
    }

    @Override
    protected boolean isLegendVisible() {
        return true;
    }

    @Override
    protected TableName getDataSource() {
        return hostCategory;
    }

    @Override
    protected SFlowField getFilterDefault() {
        return serviceCategory;
    }

    /**
     * Returns -1 when there is no chart, no query has run yet, or the panel is hidden. It also
     * returns -1 for a single preset period. Otherwise it returns the legend's elapsed percentage
     * between the last query date and the client's last activity.
     */
    protected int getPointCount() {
        if (this.currentChart == null || this.chartHelper.getLastQueryDate() == null || !this.isShowing()) {
            return -1;
        }
        if (this.legendPanel.getPeriodCount() == 1 && !this.legendPanel.isCustomSelected()) {
            return -1;
        }
        return this.legendPanel.percentElapsed(this.chartHelper.getLastQueryDate(), this.context.getLastActivity());
    }

    @Override
    public void itemClicked(ItemEvent2 itemEvent) {
        ChartType chartType = (ChartType)this.chartCombo.getSelectedItem();
        if (chartType == null) {
            return;
        }
        if (chartType.isFlowBased()) {
            // drill down into the clicked item by opening a filtered tab
            String filter = this.filterList.buildFilter(itemEvent.getFlags(), itemEvent.getValue(), true);
            ServiceEntry service = (ServiceEntry)this.serviceCombo.getSelectedItem();
            ChartType oldChart = service == null ? null : service.getDefaultChart();
            ServiceTabState tabState = new ServiceTabState(this.viewType, this.hostCombo.getSelectedHost(), service == null ? null : service.getServiceType(), service == null ? null : service.getDsIndex(), oldChart, (ChartColumn)this.unitsCombo.getSelectedItem(), true, filter, null, this.legendPanel.getSelectedRange(), this.legendPanel.getInterval());
            this.host.show(tabState);
        } else {
            // A click on a counter chart stores the chart's current column selection in this
            // view's tab state, when that state is a ChartTabState.
            TabState tabState2 = this.host.getTabState(this.viewType);
            if (tabState2 != null && tabState2 instanceof ChartTabState) {
                ((ChartTabState)tabState2).setColumns(this.getFilters());
            }
        }
    }

    /**
     * A counter chart gives its selected values. Any other case gives the shared
     * defaultFilterValues instance, which the identity checks elsewhere rely on.
     */
    private String[] getFilters() {
        if (this.currentChart != null && !(this.currentChart instanceof SeriesChartPanel)) {
            return ((CounterChartPanel)this.currentChart).getSelectedValues();
        }
        return defaultFilterValues;
    }

    /**
     * Rebuilds the chart list for a service and this view. If the new list contains oldChart it
     * stays selected. Otherwise the model's first entry is chosen. For example, with [A, B]
     * offered, B is kept when B was the previous chart, but A is chosen when C was. With no
     * service the combo is emptied.
     */
    private void updateChartOptions(ServiceEntry serviceEntry, ChartType oldChart) {
        DefaultComboBoxModel<ChartType> model = serviceEntry == null ? new DefaultComboBoxModel<ChartType>() : new DefaultComboBoxModel<ChartType>(serviceEntry.getCharts(this.getColumnSpec()));
        if (model.getIndexOf(oldChart) == -1) {
            ChartType currentChart = null;
            if (model.getSize() > 0) {
                currentChart = (ChartType)model.getSelectedItem();
                // The model's selection is cleared before it is installed. The following
                // setSelectedItem on the combo is then a real change, so the chart listener fires
                // and rebuilds the units.
                model.setSelectedItem(null);
                this.chartCombo.setModel(model);
                this.chartCombo.setSelectedItem(currentChart);
            } else {
                // Removing the items fires a deselect, and the chart listener then empties the
                // units combo.
                this.chartCombo.removeAllItems();
            }
        } else {
            model.setSelectedItem(oldChart);
            this.chartCombo.setModel(model);
        }
        // The drop-down shows every chart type without scrolling.
        this.chartCombo.setMaximumRowCount(this.chartCombo.getItemCount());
    }

    /**
     * Builds the units list from the chart's fields. A null chart gives an empty model.
     */
    private static DefaultComboBoxModel<ChartColumn> createUnitsModel(ChartType chart) {
        DefaultComboBoxModel<ChartColumn> result = new DefaultComboBoxModel<ChartColumn>();
        if (chart != null) {
            for (ChartColumn column : chart.getFields(false)) {
                result.addElement(column);
            }
        }
        return result;
    }

    /**
     * Keeps the selected units when the new chart offers them, and otherwise picks the model's
     * first entry. The combo is enabled only with more than one choice, so a chart with a single
     * unit shows it disabled.
     */
    private void updateUnitsCombo() {
        DefaultComboBoxModel<ChartColumn> model = ServicesChartsPanel.createUnitsModel((ChartType)this.chartCombo.getSelectedItem());
        ChartColumn currentVal = (ChartColumn)this.unitsCombo.getSelectedItem();
        if (model.getIndexOf(currentVal) == -1) {
            ChartColumn currentMode = null;
            if (model.getSize() > 0) {
                currentMode = (ChartColumn)model.getSelectedItem();
                model.setSelectedItem(null);
            }
            this.unitsCombo.setModel(model);
            this.unitsCombo.setSelectedItem(currentMode);
        } else {
            model.setSelectedItem(currentVal);
            this.unitsCombo.setModel(model);
        }
        this.unitsCombo.setEnabled(this.unitsCombo.getItemCount() > 1);
    }

    /**
     * Listener shared by the chart and units combos. It tells them apart by the event source.
     */
    private class SelectionListener
    implements ItemListener {
        private SelectionListener() {
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getSource().equals(ServicesChartsPanel.this.unitsCombo)) {
                // Units changes are ignored while a chart change rebuilds the list or during
                // updating. Otherwise a new selection, or a list emptied out, re-shows the tab.
                if (!ServicesChartsPanel.this.chartChanging && !ServicesChartsPanel.this.updating && (e.getStateChange() == 1 || ServicesChartsPanel.this.unitsCombo.getItemCount() == 0)) {
                    ServicesChartsPanel.this.host.show(ServicesChartsPanel.this.getSelectedTab());
                }
            } else if (e.getSource().equals(ServicesChartsPanel.this.chartCombo)) {
                if (e.getStateChange() == 1) {
                    ServicesChartsPanel.this.chartChanging = true;
                    ChartType newChart = (ChartType)ServicesChartsPanel.this.chartCombo.getSelectedItem();
                    // A newly selected chart is never null here, and its total sets the legend's
                    // lag before the units list is rebuilt.
                    ServicesChartsPanel.this.legendPanel.setLagMillis(newChart.getTotal());
                    ServicesChartsPanel.this.updateUnitsCombo();
                    ServicesChartsPanel.this.chartChanging = false;
                    // A chart change caused by a service change is shown by the service listener
                    // instead. A user change also resets the saved columns to defaults.
                    if (!ServicesChartsPanel.this.updating && !ServicesChartsPanel.this.serviceChanging) {
                        ServiceTabState tabState = (ServiceTabState)ServicesChartsPanel.this.getSelectedTab();
                        tabState.setColumns(defaultFilterValues);
                        ServicesChartsPanel.this.host.show(tabState);
                    }
                } else {
                    // On deselection only the units list is rebuilt. The tab is re-shown only when
                    // the chart combo has been emptied.
                    ServicesChartsPanel.this.chartChanging = true;
                    ServicesChartsPanel.this.updateUnitsCombo();
                    ServicesChartsPanel.this.chartChanging = false;
                    if (!ServicesChartsPanel.this.updating && !ServicesChartsPanel.this.serviceChanging && ServicesChartsPanel.this.chartCombo.getItemCount() == 0) {
                        ServicesChartsPanel.this.host.show(ServicesChartsPanel.this.getSelectedTab());
                    }
                }
            }
        }
    }
}
