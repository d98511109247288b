/*
 * Charts one counter of one host over a chosen time range, driven by three combo boxes for host,
 * chart and units plus the time legend. Any user change to these controls passes the current tab
 * state to the inherited host for display, and showing that state comes back through getTab, which
 * restores the controls and submits the primary query to the QueryRunner. getPrimaryQuery captures
 * the selections and time range at that moment; its task runs the host query and then either shows
 * a new counter chart or an error. The updating flag is shared by all code that fills the combos,
 * so that their item events do not start reloads.
 */
package com.elbenia.sflowtrend.ui.hoststats;

import com.elbenia.sflowtrend.chart.CounterChartPanel;
import com.elbenia.sflowtrend.chartcontrols.TimePanel.Bounds;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.connection.ClientQueryController;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.BookmarkDetails;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.ChartKind;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.ConfigSnapshot;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.Selection;
import com.elbenia.sflowtrend.ui.events.RowsEvent;
import com.elbenia.sflowtrend.ui.events.RowsListener;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;
import com.elbenia.sflowtrend.ui.query.QueryRunner;
import com.elbenia.sflowtrend.ui.query.QueryTask;
import com.elbenia.sflowtrend.ui.tabstate.HostTabState;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/** The hosts tab's charts: a chart of one host's counters (CPU, memory, disk, network) over time. */
public class HostChartsPanel extends ChartKind implements AgentView, QueryRunner.QuerySource, RowsListener {

    private static final long serialVersionUID = 1L;
    /**
     * These are the time modes the legend offers, returned by getLegendChoices.
     */
    private static final EnumSet<TimeMode> timeRanges = EnumSet.of(TimeMode.lastHour, TimeMode.last6Hours, TimeMode.last12Hours,
        TimeMode.last24Hours, TimeMode.today, TimeMode.yesterday, TimeMode.thisWeek, TimeMode.lastWeek, TimeMode.custom);

    private final LocalClient client;
    private final QueryRunner runner;
    private final int topN;
    private final JComboBox<Selection> hostCombo = new JComboBox<Selection>();
    private final JComboBox<ChartType> chartCombo = new JComboBox<ChartType>();
    private final JComboBox<ChartColumn> unitsCombo = new JComboBox<ChartColumn>();
    /**
     * True while code, not the user, changes the combos; the reload listener ignores events while
     * it is set.
     */
    private boolean updating;

    public HostChartsPanel(SFlowTrendUI ui, LocalClient client, int topN) {
        super(ui, true, false, client.getServerModel());
        this.client = client;
        this.topN = topN;
        runner = new QueryRunner(ui, client, this, "chart.");
        // A chart type is listed only if at least one host stat category has a field for it; the
        // break stops the same type being added once for each category.
        for (ChartType chart : ChartType.values()) {
            for (HostStatCategory category : HostStatCategory.values()) {
                if (category.hasField(chart)) {
                    chartCombo.addItem(chart);
                    break;
                }
            }
        }
        // Loads the hosts known now before listening, so the combo is filled even if the service
        // list does not change later.
        onRows(new RowsEvent(this, client.getAgentModel().getServices()));
        client.getAgentModel().addServiceListener(this);
        // Adding the first chart type selected it, so this fills the units for that type.
        setUnits();

        ItemListener reload = e -> {
            // A selection change fires a DESELECTED event and then a SELECTED one, so handling
            // only SELECTED gives one reload per change.
            if (e.getStateChange() != ItemEvent.SELECTED || updating) return;
            // The units depend on the chart type, so they are refilled before the state is read.
            if (e.getSource() == chartCombo) setUnits();
            host.show(getSelectedTab());
        };
        hostCombo.addItemListener(reload);
        chartCombo.addItemListener(reload);
        unitsCombo.addItemListener(reload);
        legendPanel.addItemListener(reload);

        JPanel toolBar = new JPanel(new ComponentLayout());
        toolBar.setOpaque(false);
        toolBar.add(hostCombo);
        toolBar.add(Box.createHorizontalStrut(3));
        toolBar.add(chartCombo);
        toolBar.add(Box.createHorizontalStrut(3));
        toolBar.add(unitsCombo);
        toolBar.add(Box.createHorizontalGlue());
        toolBar.setBorder(EMPTY_BORDER);
        legendPanel.setBorder(EMPTY_BORDER);
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(toolBar, BorderLayout.PAGE_START);
        top.add(legendPanel, BorderLayout.CENTER);
        setLayout(new BorderLayout());
        setOpaque(false);
        add(top, BorderLayout.PAGE_START);
        add(cardPanel, BorderLayout.CENTER);
        setName(getColumnSpec().name());
    }

    private void setUnits() {
        // The earlier flag is put back afterwards, so a call from getTab, which has already set
        // updating, does not clear it before getTab has finished.
        boolean was = updating;
        updating = true;
        unitsCombo.removeAllItems();
        ChartType chart = (ChartType) chartCombo.getSelectedItem();
        if (chart != null) for (ChartColumn column : chart.getFields(false)) unitsCombo.addItem(column);
        updating = was;
    }

    /** Replaces the hosts, keeping the selected one where it is still known. */
    @Override
    public void onRows(RowsEvent event) {
        updating = true;
        Object selected = hostCombo.getSelectedItem();
        hostCombo.removeAllItems();
        for (Selection s : event.getRows()) hostCombo.addItem(s);
        // The previous host stays selected if an equal item is still in the list; otherwise the
        // combo keeps the first host it selected when the first item was added, or none if the
        // list is empty.
        if (selected != null) hostCombo.setSelectedItem(selected);
        updating = false;
    }

    @Override
    public QueryTask getPrimaryQuery() {
        final Selection selection = (Selection) hostCombo.getSelectedItem();
        final ChartType chart = (ChartType) chartCombo.getSelectedItem();
        final ChartColumn units = (ChartColumn) unitsCombo.getSelectedItem();
        // With no host, chart or units chosen, e.g. before any host is known, no query is made.
        if (selection == null || chart == null || units == null) return null;
        final Bounds range = legendPanel.snapshot(!legendPanel.isCustomSelected());
        // The snapshot range is written back into the legend, so the chart and the legend show the
        // same interval.
        legendPanel.setInterval(range.getStart(), range.getEnd());
        final TimePeriod period = legendPanel.getInterval();
        return new QueryTask() {
            private QueryResults result;

            @Override
            protected void execute(ClientQueryController controller) throws QueryException, ConnectionException {
                // The step is multiplied by 60000, taking it as minutes in milliseconds, e.g. 5
                // gives 300000; only the selected host's uuid is queried.
                result = client.runHostQuery(chart.getQuery(), range.getStart(), range.getEnd(), range.getStep() * 60000,
                    Collections.singleton(selection.getUuid()), units.getUnitType(), topN, controller, false);
            }

            @Override
            protected void finish(String error) {
                // A null result with no error message also goes to showError, with a null error.
                if (error == null && result != null) {
                    CounterChartPanel panel = new CounterChartPanel(period.getIntervalCount(), chart.isEnabled(), null,
                        new String[] { units.getAxisLabel(chart) }, chart.toString(), describePeriod(period, true), chart.getLegend(),
                        seriesOrder, chartTitleFont, chartFont, chartLegendFont, chartSubtitleFont, noDataMessage);
                    panel.getModel().setData(result, new ConfigSnapshot(result.getFieldMetadata()));
                    showChart(panel);
                } else {
                    showError(queryErrorMessage, error);
                }
            }

            @Override
            protected Date getLastDate() {
                return range.getEnd();
            }
        };
    }

    @Override
    public QueryTask getSecondaryQuery() {
        // With a custom range the secondary query does nothing, so a fixed period is not queried
        // again; any other mode re-runs the primary query with a fresh range.
        return legendPanel.isCustomSelected() ? null : getPrimaryQuery();
    }

    @Override
    public QueryTask getTertiaryQuery() {
        return null;
    }

    @Override
    public void setQueryDate(Date date) {
        legendPanel.setAnchor(date);
    }

    @Override
    public void apply(ServerInfo info) {
        // Divides by 1440 rounding up, e.g. 1441 gives 2 and 0 gives 0.
        int days = (info.getDatabaseDuration() + 1439) / 1440;
        legendPanel.setRange(days, info.getServerTime(), client.getServerModel().getTimeDelay(TableName.hostCounters));
        // The legend is hidden unless the duration is over 60; exactly 60 hides it.
        legendPanel.setVisible(info.getDatabaseDuration() > 60);
    }

    @Override
    public TabState getTab(TabId id, TabState state) {
        if (state instanceof HostTabState) {
            HostTabState hostState = (HostTabState) state;
            updating = true;
            // Every host whose uuid matches is selected in turn, so the last match wins; items
            // without a uuid are skipped, and with no match the selection is left unchanged.
            for (int i = 0; i < hostCombo.getItemCount(); i++) {
                if (hostCombo.getItemAt(i).hasUuid() && hostCombo.getItemAt(i).getUuid().equals(hostState.getUuid())) hostCombo.setSelectedIndex(i);
            }
            // The chart is set before setUnits refills the units, and the saved units are chosen
            // only after that, since refilling would drop them.
            if (hostState.getChart() != null) chartCombo.setSelectedItem(hostState.getChart());
            setUnits();
            if (hostState.getUnits() != null) unitsCombo.setSelectedItem(hostState.getUnits());
            if (hostState.getTimeMode() != null) legendPanel.restoreState(hostState.getTimeMode(), hostState.getPeriod());
            updating = false;
        }
        // The primary query is submitted for any state, including one that is not a HostTabState.
        runner.submitPrimary(this);
        return getSelectedTab();
    }

    @Override
    public TabState getSelectedTab() {
        // With no host selected, the flag passed is true.
        Selection selection = (Selection) hostCombo.getSelectedItem();
        // HostTabState's flag picks the selection's primary (physical) or secondary side
        return new HostTabState(selection, selection == null || selection.hasPrimary(), (ChartType) chartCombo.getSelectedItem(),
            (ChartColumn) unitsCombo.getSelectedItem(), defaultFilterValues, legendPanel.getSelectedRange(), legendPanel.getInterval());
    }

    @Override
    public int getTabCount() {
        return -1;
    }

    @Override
    public void clear() {
        runner.submitPrimary(this);
    }

    @Override
    public void getPlaceholder() {
        runner.submitSecondary(this);
    }

    @Override
    public TabId getColumnSpec() {
        return TabId.hostCharts;
    }

    @Override
    public boolean isSelected(TabState tab) {
        return tab instanceof HostTabState;
    }

    @Override
    public boolean getSortIndex() {
        // True only while a host is selected.
        return hostCombo.getSelectedItem() != null;
    }

    @Override
    public ArrayList<Pair<String, String>> getTabLabels(TabState tab) {
        return null;
    }

    @Override
    public void refresh() {
        BookmarkDetails.updateCounterView(host.getStatusBar(), client, true);
    }

    @Override
    public void setHelpTopic(IntPair range) {
        updateLegend(range);
    }

    @Override
    protected SFlowField getFilterDefault() {
        return SFlowField.hostname;
    }

    @Override
    protected EnumSet<TimeMode> getLegendChoices() {
        return timeRanges;
    }

    @Override
    protected TimeMode getLegendPosition() {
        return TimeMode.lastHour;
    }

    @Override
    protected boolean isLegendVisible() {
        return false;
    }

    @Override
    protected TableName getDataSource() {
        // Also the table whose time delay apply passes to the legend.
        return TableName.hostCounters;
    }
}
