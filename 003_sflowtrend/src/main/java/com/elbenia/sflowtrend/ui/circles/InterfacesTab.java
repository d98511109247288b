/*
 * Shows a table of per-interface traffic counters for the one sFlow switch chosen in the toolbar
 * selector. The QueryRunner asks this tab for query tasks; the task from createLoader queries one
 * minute of switch counters in execute, then in finish rebuilds the rows from the results, adding
 * interfaces the agent knows but that returned no data. The flags applyingState and refreshing are
 * shared between applyState, the loader and the listeners, so that changes made by code to the
 * selection or sort keys are not treated as user navigation. Clicking the trend column opens a
 * counters chart, or a utilization chart when the table is sorted by utilization. Tab state
 * records the switch and the primary sort column and order.
 */
package com.elbenia.sflowtrend.ui.circles;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.query2.ReportType;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.chartcontrols.FlowSelectorPanel;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.connection.ClientQueryController;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.support.SiNumberFormat;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.ui.AgentPanel;
import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.BookmarkDetails;
import com.elbenia.sflowtrend.ui.ChartKind;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.ConfigSnapshot;
import com.elbenia.sflowtrend.ui.Interface;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.ObjectScope;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.events.FlagsEvent;
import com.elbenia.sflowtrend.ui.events.FlagsListener;
import com.elbenia.sflowtrend.ui.events.ItemStateEvent;
import com.elbenia.sflowtrend.ui.events.ItemStateListener;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.query.QueryRunner;
import com.elbenia.sflowtrend.ui.query.QueryTask;
import com.elbenia.sflowtrend.ui.table.RowTableModel;
import com.elbenia.sflowtrend.ui.tabstate.ChartTabState;
import com.elbenia.sflowtrend.ui.tabstate.InterfacesTabState;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * Interfaces tab
 * 
 */
public class InterfacesTab extends JPanel implements AgentView, 
    QueryRunner.QuerySource, ItemListener, ItemStateListener, FlagsListener {
    
    private static final long serialVersionUID = 1L;
    /**
     * Used both as the QueryRunner key prefix and as the prefix of the localisation keys for the
     * column headers.
     */
    private static final String keyPrefix = "interfaces.";
    
    /**
     * Assigned inside createToolbar, which the constructor calls, so it cannot be final;
     * getSortIndex checks it for null.
     */
    private FlowSelectorPanel switchSelector;
    private CountersTableModel tableModel;
    private final JTable table;
    private final TableRowSorter<CountersTableModel> sorter;
    /**
     * Set once a query result has been applied; while false, getTabCount fills the table from the
     * agent's known interfaces whenever the tab is showing.
     */
    private boolean loaded = false;
    /**
     * True only inside the loader's finish, so sorter events fired while rows are cleared and
     * re-added do not reach applyNavigation.
     */
    private boolean refreshing = false;
    /**
     * True while applyState changes the selector and sort keys, so the item and sorter listeners
     * ignore the events this causes.
     */
    private boolean applyingState = false;
    private final SFlowTrendUI mainWindow;
    private final LocalClient session;
    private final QueryRunner refresher;
    
    /**
     * Maps each ifIndex the agent has counters for to its interface details, leaving out the three
     * pseudo interfaces; used both to give inactive interfaces a row and to avoid a lookup per
     * result row.
     */
    private static HashMap<Long,Interface> buildInterfaceMap(ClientSFlowAgent agent) {
        final HashMap<Long,Interface> interfaceMap = new HashMap<Long,Interface>();
        // The agent's counters are loaded before their ids are read.
        agent.loadCounters();
        Set<Long> knownSet = agent.getCounterIds();

        // don't add ALL, INTERNAL, or UNKNOWN interfaces
        knownSet.remove(Interface.ALL.getIndex());
        knownSet.remove(Interface.INTERNAL.getIndex());
        knownSet.remove(Interface.UNKNOWN.getIndex());

        // Each id maps to whatever getInterfaceInfo returns for it.
        for(long id : knownSet) {
            Interface info = agent.getInterfaceInfo(id);
            interfaceMap.put(id, info);
        }
        return interfaceMap;
    }
    
    /**
     * Creates a new Interfaces tab
     * 
     * @param mainWindow    top-level window
     */
    public InterfacesTab(SFlowTrendUI mainWindow, LocalClient session) {
        
        this.mainWindow = mainWindow;
        this.session = session;
        // Registers this tab as the query source, so the runner calls back into getPrimaryQuery
        // and getSecondaryQuery to get its tasks.
        refresher = new QueryRunner(mainWindow, session, this, keyPrefix);
        
        setLayout(new BorderLayout());
        setName(getColumnSpec().name());
        session.getAgentModel().addAgentListener(this);
        
        // createToolbar assigns switchSelector, so it must run before the selector is registered
        // as a state listener below and before setHelpKeys.
        JPanel toolbar = createToolbar(session.getAgentModel());
        toolbar.setOpaque(false);
        toolbar.setBorder(EMPTY_BORDER);
        mainWindow.addStateListener(switchSelector);
        add(toolbar, BorderLayout.PAGE_START);

        tableModel = new CountersTableModel();
        table = new JTable(tableModel);
        sorter = new TableRowSorter<CountersTableModel>(tableModel);
        // Every row shows the same trend icon, so sorting on that column would mean nothing.
        sorter.setSortable(CountersTableModel.Column.trend.ordinal(), false);
        table.setRowSorter(sorter);
        sorter.addRowSorterListener(new RowSorterListener() {
            @Override
            public void sorterChanged(final RowSorterEvent event) {
                // Only a finished user sort is reported to the main window, with the current
                // state; the second argument is true only when a switch is selected.
                if (!applyingState &&
                    event.getType() == RowSorterEvent.Type.SORTED &&
                    !refreshing)
                    mainWindow.applyNavigation(getSelectedTab(), getSortIndex());
            }
        });
        
        table.setFillsViewportHeight(true);
        setupTable(table);
        // include top and bottom insets
        final int fontHeight = table.getFontMetrics(table.getFont()).getHeight();
        // Height is the larger of the font height and the icon height, plus four times the
        // horizontal cell spacing; e.g. font 15, icon 16, spacing 1 gives 16 + 4 = 20 pixels.
        table.setRowHeight(Math.max(fontHeight, CountersTableModel.iconHeight) + (int) table.getIntercellSpacing().getWidth() * 4);
        // Clicks only act on the trend column, so row selection would have no purpose.
        table.setRowSelectionAllowed(false);
        
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setOpaque(false);
        add(scrollPane, BorderLayout.CENTER);
        setHelpKeys();
    }
    
    /**
     * Creates the tab's toolbar
     * 
     * @param session   agent manager
     * @return          tool bar
     */
    private JPanel createToolbar(ClientAgentController session) {

        JPanel toolbar = new JPanel();
        toolbar.setLayout(new ComponentLayout());

        switchSelector = new FlowSelectorPanel(false, true);
        switchSelector.addConfigureActionListener(session);
        // Runs alongside the agent controller's own configure listener and updates the status bar
        // for the switch now selected.
        switchSelector.addConfigureActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent event) {
                    updateSettings(getSwitch());
                }
            });
        
        // Selection changes arrive in itemStateChanged.
        switchSelector.addItemChangeListener(this);
        session.addDataListener(switchSelector);

        JLabel label = new JLabel(Localisation.getText("agent"));
        label.setLabelFor(switchSelector);
        toolbar.add(label);
        toolbar.add(Box.createHorizontalStrut(1));
        toolbar.add(switchSelector);
        toolbar.add(Box.createHorizontalGlue());
        return toolbar;
    }
    
    /**
     * Formats the table
     * 
     * @param table the table to format
     */
    private void setupTable(JTable table) {

        // One renderer is shared by every right-aligned column (utilization and the five counters)
        // and formats their values with SI prefixes in the default locale.
        CounterCellRenderer renderer = new CounterCellRenderer(
                new SiNumberFormat(Locale.getDefault()));
        
        // right align counter columns
        for(CountersTableModel.Column column : CountersTableModel.Column.values()) {
            if(column.rightAligned) {
                // The enum ordinal is the view column index here, which holds because the columns
                // are still in model order before the user can drag them.
                int ix = column.ordinal();
                table.getColumnModel().getColumn(ix).setCellRenderer(renderer);
            }
        }
        
        // capture clicks on the trend column
        MouseAdapter listener = new MouseAdapter() {
            // Model indices; the handlers convert view columns to model columns first, so dragging
            // columns does not break the comparison.
            private final int trendColumn = CountersTableModel.Column.trend.ordinal();
            private final int utilizationColumn = CountersTableModel.Column.utilization.ordinal();
            
            @Override
            public void mouseMoved(MouseEvent e) {
                Point p = e.getPoint();
                int col = table.convertColumnIndexToModel(table.columnAtPoint(p));
                // The tab's cursor, not the table's, switches to a hand only over the trend
                // column.
                if(col == trendColumn)
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                else
                    setCursor(Cursor.getDefaultCursor());
            }
            
            /**
             * Gets the index of the first sort column
             * 
             * @return  the index of the first sort column
             */
            private int getSortColumn() {
                // Only the first key counts; -1 means the table is unsorted.
                List<? extends RowSorter.SortKey> sortKeys = sorter.getSortKeys();
                int ix = -1;
                if(sortKeys.size() >= 1)
                    ix = sortKeys.get(0).getColumn();
                return ix;
            }
            
            @Override
            public void mouseClicked(MouseEvent e) {
                
                Point p = e.getPoint();
                int r = table.rowAtPoint(p);
                int c =  table.columnAtPoint(p);
                
                // ignore clicks outside the valid rows and columns
                if(r == -1 || c == -1) return;
                
                // capture the click's mapped location in the table
                int row = table.convertRowIndexToModel(r);
                int col = table.convertColumnIndexToModel(c);
                if(col == trendColumn &&
                   row >= 0) {
                    // show the counter chart for this interface
                    IFCountersRow interfaceRow = tableModel.getRow(row);
                    ChartType chartDetails = ChartType.counters;
                    int sortCol = getSortColumn();
                    // E.g. with the table sorted by utilization the chart shows utilization;
                    // sorted by errors or unsorted it shows counters.
                    if(sortCol != -1 && utilizationColumn == sortCol)
                        chartDetails = ChartType.utilization;
                    // Opens the counters tab for the current switch and the clicked interface,
                    // showing the last hour.
                    ChartTabState state = new ChartTabState (
                        TabId.counters, getSwitch(), interfaceRow.getInterface(), 
                        chartDetails, null, Boolean.valueOf(false), null, ChartKind.defaultFilterValues, 
                        TimeMode.lastHour, null);
                    mainWindow.show(state);
                }
            }
        };
        
        // One adapter handles both clicks and motion, so the two share the cached column indices.
        table.addMouseListener(listener);
        table.addMouseMotionListener(listener);
        
        BookmarkDetails.fitColumnWidths(table,
                         CountersTableModel.iconWidth);
    }
    
    private void setHelpKeys() {
        OnlineHelp.setHelpId(this, "network.interfaces");
        OnlineHelp.setHelpId(switchSelector, "network.switch");
    }
    
    /**
     * Gets the selected sFlow-enabled switch
     * 
     * @return  the selected sFlow-enabled switch
     */
    ClientSFlowAgent getSwitch() {
        // Null when nothing is selected; createLoader and updateSettings both handle that case.
        return switchSelector.selectedItem();
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void apply(ServerInfo serverInfo) {
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override 
    public void setHelpTopic(IntPair offsets) {}
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public TabState getTab(TabId id, TabState state) {
        // Applies the saved switch and sort first, then updates the status bar and reloads the
        // table for whatever switch is now selected.
        TabState tab = applyState(state);
        refresh();
        refresher.submitQuery(this);
        return tab;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Submits a fresh load rather than clearing directly; with no switch selected that load
        // just empties the table.
        refresher.submitPrimary(this);
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void getPlaceholder() {}
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void setQueryDate(Date date) {}
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public QueryTask getPrimaryQuery() {
        // Primary and secondary loads build the same kind of task, and there is no tertiary load.
        return createLoader();
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public QueryTask getSecondaryQuery() {
        return createLoader();
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public QueryTask getTertiaryQuery() {
        return null;
    }
    
    private QueryTask createLoader() {
        
        // Captured once, so execute and finish work on the same agent even if the selection
        // changes while the query runs.
        final ClientSFlowAgent switchAgent = getSwitch();
        if(switchAgent == null)
            // clear the table if no switch
            return new QueryTask() {
                @Override
                protected void execute(ClientQueryController controller) {}
                @Override
                protected void finish(final String error) {
                    tableModel.clearRows();
                }
            };
        return new QueryTask() {
            
            // Written by execute and read by finish; a null result makes finish treat the load as
            // not loaded.
            HashMap<Long,Interface> interfaceMap = null;
            private QueryResults result = null;
            
            @Override
            protected void execute(ClientQueryController controller)
            throws QueryException, ConnectionException {
                // The window ends at the last data time less the report's query delay and starts
                // one minute before that end.
                long retention = session.getServerModel().getQueryTimeDelay(ReportType.countersSwitch);
                MinuteDate endTime = new MinuteDate(session.getLastDataTime().getTime() - retention);
                MinuteDate startTime = new MinuteDate(endTime);
                startTime.decrementMinute();
                interfaceMap = buildInterfaceMap(switchAgent);
                result = session.runAllInterfacesQuery(ReportType.countersSwitch, startTime, endTime,
                    0, switchAgent.getAgent(), AppProtocol.none, Metric.all,
                    0, null, controller, false, null);
            }
            
            @Override
            protected void finish(final String error) {
                
                // set before clearing the rows so triggered sorter events are ignored
                refreshing = true;
                tableModel.clearRows();
                
                if(result != null) {
                    final Set<Long> updated = new HashSet<Long>();
                    loaded = true;
                    try {
                        // The groups are read by position in IFCountersRow: 0 feeds utilization,
                        // then 1 to 5 feed unicasts, multicasts, broadcasts, discards and errors.
                        ConfigSnapshot maps = new ConfigSnapshot(result.getFieldMetadata());
                        ConfigSnapshot.LinkTriple[] decodedA = maps.getGroups();
                        for(QueryResults.Row row : result) {
                            String ifIndex = row.getString(SFlowField.ifIndex);
                            // Rows without an ifIndex are skipped; a non-numeric one throws
                            // NumberFormatException, which ends the loop and keeps the rows
                            // already added.
                            if(ifIndex.length() > 0) {
                                long ifIndexVal = Long.parseLong(ifIndex);
                                Interface info = interfaceMap.get(ifIndexVal);
                                // Covers ids left out of the map, such as the pseudo interfaces,
                                // by asking the agent directly.
                                if(info == null)
                                    info = switchAgent.getInterfaceInfo(ifIndexVal);
                                IFCountersRow newRow = new IFCountersRow(switchAgent, info, row, decodedA);
                                tableModel.addRow(newRow);
                                // A result holding the same ifIndex twice adds two rows; the set
                                // only decides which map entries still need a row.
                                updated.add(ifIndexVal);
                            }
                        }
                        // add the additional, inactive interfaces
                        for(Long key : interfaceMap.keySet())
                            if(!updated.contains(key))
                                tableModel.addRow(new IFCountersRow(switchAgent, interfaceMap.get(key), null, decodedA));

                        // No rows means no result rows had an ifIndex and the map was empty;
                        // loaded is reset so getTabCount rebuilds from the agent's interfaces the
                        // next time it is called while showing.
                        if(tableModel.getRowCount() == 0) {
                            // no counter data - list the known interfaces only
                            loaded = false;
                            populateRows(switchAgent, interfaceMap);
                        } else {
                            tableModel.refresh();
                            BookmarkDetails.fitColumnWidths(table, CountersTableModel.iconWidth);
                        }
                    } catch (QueryUnknownFieldException ex) {
                        Debugger.reportInternalError("TableTab.getCounterTableData", ex);
                    } catch (NumberFormatException ex) {
                        Debugger.reportInternalError("TableTab.getCounterTableData", ex);
                    }
                } else
                    loaded = false;
                // Cleared only after all row changes, so sorter events raised during the rebuild
                // are ignored.
                refreshing = false;
            }
        };
    }
    
    /**
    * Updates the status line
    * 
    * @param interfaceAgent current interface, or <code>null</code> to 
    *                      summarise all interfaces
    */
    private void updateSettings(ClientSFlowAgent interfaceAgent) {
        // With no switch the status bar shows agent totals, and progress is shown only when there
        // are agents and at least one is online; with a switch it shows that switch's state
        // message and follows its enabled flag.
        AgentPanel statusBar = mainWindow.getStatusBar();

        boolean isEnabled;
        if(interfaceAgent == null) {
            int total = session.getAgentCount();
            // The active count is not requested when there are no agents at all.
            int active = total == 0 ? 0 : session.getActiveAgentCount();
            int connections = session.getTotalAgentCount();
            statusBar.updateCounts(total, active, connections);
            isEnabled = total != 0 && session.getOnlineAgentCount() != 0;
        } else {
            statusBar.setStatus(interfaceAgent.getStateMessage());
            isEnabled = interfaceAgent.isEnabled();
        }
        statusBar.setProgressVisible(isEnabled);
        if(isEnabled)
            // force update
            statusBar.refreshProgress();
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        // Only refreshes the status bar; reloading the table goes through the QueryRunner.
        updateSettings(getSwitch());
    }
    
    /**
     * Applies a saved tab state
     * 
     * @param state     the state to apply, or <code>null</code>
     * @return          the resulting tab state
     */
    public TabState applyState(TabState state) {
        
        if(state != null) {
            
            applyingState = true; // disable event handlers
            
            // select the network device, if supplied
            if(state.getTarget() instanceof NetworkAddress) {
                NetworkAddress target = (NetworkAddress) state.getTarget();
                ClientSFlowAgent agent = session.getAgentByAddress(target);
                // An address with no matching agent leaves the current selection as it was.
                if(agent != null) {
                    switchSelector.setSelectedItem(agent);
                    switchSelector.applySelectionToConfigure();
                }
                if(state instanceof InterfacesTabState) {
                    // sort the columns, if required
                    InterfacesTabState iState = (InterfacesTabState) state;
                    // -1 is stored for an unsorted table, and null sort keys restore that;
                    // otherwise one key is rebuilt with the saved column and order.
                    if(iState.getSortColumn() == -1) {
                        table.getRowSorter().setSortKeys(null);
                    } else {
                        List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>(1);
                        sortKeys.add(new RowSorter.SortKey(iState.getSortColumn(), iState.getSortOrder()));
                        sorter.setSortKeys(sortKeys);
                    }
                }
            }
            
            applyingState = false; // enable event handlers
        }
        // Reads the state back from the controls, so the result shows what was actually applied,
        // including when state was null.
        return getSelectedTab();
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public TabState getSelectedTab() {
        
        // Only the primary sort key is saved; an unsorted table gives column -1 and a null order.
        List<? extends RowSorter.SortKey> sortKeys = sorter.getSortKeys();
        int sortCol = -1;
        SortOrder sortOrder = null;
        if(sortKeys.size() >= 1) {
            sortCol = sortKeys.get(0).getColumn();
            sortOrder = sortKeys.get(0).getSortOrder();
        }
        return new InterfacesTabState(getSwitch(), sortCol, sortOrder);
    }
    
     /**
     * Determines if a selected object is currently being viewed
     * 
     * @param selected  the object to test
     * @return          <code>true</code> if the object is selected
     */
    private boolean matchesSwitch(Object selected) {
       // The instanceof test comes before the cast in the short-circuit chain, so a non-address
       // object returns false without a cast.
       return selected != null &&
           ObjectScope.singleSwitch == ObjectScope.fromObject(selected) &&
           selected instanceof NetworkAddress &&
           switchSelector.containsItem(session.getAgentByAddress((NetworkAddress) selected));
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isSelected(TabState selected) {
        if(selected == null) return false;
        // Any interfaces-type state matches, whatever switch it names.
        if(selected.getTabType() == InterfacesTabState.INTERFACES_TYPE)
            return true;
        return matchesSwitch(selected.getTarget());
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public ArrayList<Pair<String,String>> getTabLabels(TabState state) {

        if(state != null &&
           state instanceof InterfacesTabState) {
            ArrayList<Pair<String,String>> tabLabels = new ArrayList<Pair<String,String>>(1);
            InterfacesTabState tState = (InterfacesTabState) state;
            tabLabels.add(new Pair<String,String>("tab.state.interfaces.agent", tState.getDisplayName()));
            
            // The sort label is added only for a column index within the table and a non-null
            // order, e.g. column 3 ascending reads as the utilization header followed by the
            // ascending label in parentheses.
            int ix = tState.getSortColumn();
            if(ix != -1 &&
               ix < table.getColumnCount() &&
               tState.getSortOrder() != null) {
                String sort = tableModel.getColumnName(ix) + " (" + TabState.sortOrderLabel(tState.getSortOrder()) + ")";
                tabLabels.add(new Pair<String,String>("tab.state.sortColumn", sort));
            }
            return tabLabels;
        }
        // Other state types get no labels.
        return null;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean getSortIndex() {
        // The null check covers calls made before createToolbar has assigned the selector.
        return switchSelector != null &&
               getSwitch() != null;
    }
 
    /** 
     * {@inheritDoc}
     */
    @Override
    public TabId getColumnSpec() {
        return TabId.interfaces;
    }
    
    /**
     * Loads the table and formats it for presentation
     *
     */
    private void populateRows(ClientSFlowAgent agent, Map<Long,Interface> active) {
        
        // Rows get null counters and labels, so IFCountersRow skips counter parsing; a null agent
        // just empties the table between the busy calls.
        mainWindow.setBusy(true);
        tableModel.clearRows();
        if(agent != null) {
            Collection<Interface> interfaces = active.values();
            for(Interface intf : interfaces) {
                IFCountersRow row = new IFCountersRow(agent, intf, null, null);
                tableModel.addRow(row);
            }
            tableModel.refresh();
            BookmarkDetails.fitColumnWidths(table, CountersTableModel.iconWidth);
        }
        mainWindow.setBusy(false);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int getTabCount() {
        
        // load the table when first shown
        if(!loaded &&
           isShowing()) {
            ClientSFlowAgent agent = getSwitch();
            if(agent != null)
                populateRows(agent, buildInterfaceMap(agent));
        }
        // Returns -1 in every case.
        return -1;
    }

    /**
     * Changes the switch selection
     */
    @Override
    public void itemStateChanged(ItemEvent e) {

        // Selecting a switch navigates to a state for it; deselecting empties the table and
        // status. Both are ignored while applyState runs or while the tab is hidden.
        if(e.getStateChange() == ItemEvent.SELECTED) {
            if(!applyingState && isShowing())
                mainWindow.show(getSelectedTab());
        } else if(e.getStateChange() == ItemEvent.DESELECTED) {
            if(!applyingState && isShowing()) {
                loaded = false;
                // tableModel is assigned after createToolbar has wired this listener, hence the
                // null check.
                if(tableModel != null)
                    tableModel.clearRows();
                refresh();
            }
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void onFlagsChanged(FlagsEvent event) {
        if(isShowing()) {
            // A selected flag reloads the table; an expanded flag clears the selector's items and
            // re-shows the status for the switch still selected.
            if(event.getSelected())
                refresher.submitQuery(this);
            if(event.getExpanded()) {
                switchSelector.clearItems();
                if(getSwitch() != null)
                    mainWindow.getStatusBar().setStatus(getSwitch().getStateMessage());
            }
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void onItemState(final ItemStateEvent event) {
        // The handling runs later on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if(isShowing()) {
                    if(event.getFlag())
                        switchSelector.clearItems();

                    ClientSFlowAgent agent = getSwitch();
                    // Only an event about the switch now shown updates the status bar and
                    // configure selection; with no switch selected, equals is false.
                    if(event.getItem().equals(agent)) {
                        updateSettings(agent);
                        switchSelector.applySelectionToConfigure();
                    }
                }
            }
        });
    }
    
    /**
     * Interface statistics table
     * 
     */
    private static class CountersTableModel extends RowTableModel<IFCountersRow> {
        
        private static final long serialVersionUID = 1L;
        /**
         * A single icon is shared by every trend cell, and its size sets the row height and column
         * fitting.
         */
        private static final ImageIcon icon = Icons.trend;
        private static final int iconWidth = icon.getIconWidth();
        private static final int iconHeight = icon.getIconHeight();
        
        /**
         * Constant order is the model column order: the ordinal indexes headers, values, classes,
         * renderers and the sorter, so reordering constants changes all of them together.
         */
        enum Column {
            trend(ImageIcon.class, false),
            ifIndex(Interface.class, false),
            ifSpeed(Interface.Speed.class, false),
            utilization(Integer.class, true),
            unicasts(Long.class, true),
            multicasts(Long.class, true),
            broadcasts(Long.class, true),
            discards(Long.class, true),
            errors(Long.class, true);
            
            private final boolean rightAligned;
            private final String headerName;
            private final Class<?> columnClass;
            
            Column(Class<?> clazz, boolean alignRight) {
                columnClass = clazz;
                rightAligned = alignRight;
                // The header text comes from the key formed by the prefix and the constant name,
                // e.g. the prefix followed by "utilization".
                headerName = Localisation.getText(keyPrefix + name());
            }
        }
        
        private final static String[] columnNames;
        
        static {
            // Headers are stored by ordinal so they line up with the model's column indices.
            columnNames = new String[Column.values().length];
            for(Column column : Column.values())
                columnNames[column.ordinal()] = column.headerName;
        }
        
        public CountersTableModel() {
            
            super(columnNames);
            
            sortIndex = Column.utilization.ordinal();
            selectedRows.add(Column.trend.ordinal());
        }
        
        /** 
         * {@inheritDoc}
         */
        @Override
        public Class<?> getColumnClass(int column) {
            // Integer and Long are Comparable, so the sorter orders those columns numerically
            // rather than as text.
            return Column.values()[column].columnClass;
        }
        
        /**  
         * {@inheritDoc}
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            
            // Counter fields may be null for interfaces with no data; the renderer shows those as
            // the placeholder.
            IFCountersRow row = getRow(rowIndex);
            Column column = Column.values()[columnIndex];
            switch(column)  {
                case trend:
                    return icon;
                case ifIndex:
                    return row.interfaceRecord;
                case ifSpeed:
                    return row.interfaceRecord.getSpeed();
                case utilization:
                    return row.utilization;
                case unicasts:
                    return row.unicasts;
                case multicasts:
                    return row.multicasts;
                case broadcasts:
                    return row.broadcasts;
                case discards:
                    return row.discards;
                case errors:
                    return row.errors;
            }
            // Only reached for a constant the switch does not handle.
            return "";
        }
    }
    
    /**
     * Record that maintains a counter table row state
     */
    class IFCountersRow {
        private ClientSFlowAgent switchModel;
        private Interface interfaceRecord;
        private Integer utilization;
        private Long unicasts;
        private Long multicasts;
        private Long broadcasts;
        private Long discards;
        private Long errors;
        
        /**
         * Creates a new row
         * 
         * @param id        switch
         * @param info      interface details
         * @param counters  interface counters, or <code>null</code> if none available
         */
        public IFCountersRow(ClientSFlowAgent id, Interface info, QueryResults.Row counters, ConfigSnapshot.LinkTriple[] labels) {
            // With null counters every counter field stays null.
            switchModel = id;
            interfaceRecord = info;
            if(counters != null) {
                try {
                    // Each group names two fields, and the larger value is used; e.g. 1200.4 and
                    // 980.6 round to 1200. If a field fails, the fields assigned before it keep
                    // their values and the rest stay null.
                    utilization = computeUtilization(counters.getDouble(labels[0].getSecond()),
                                                     counters.getDouble(labels[0].getThird()));
                    unicasts = Math.round(Math.max(counters.getDouble(labels[1].getSecond()), counters.getDouble(labels[1].getThird())));
                    multicasts = Math.round(Math.max(counters.getDouble(labels[2].getSecond()), counters.getDouble(labels[2].getThird())));
                    broadcasts = Math.round(Math.max(counters.getDouble(labels[3].getSecond()), counters.getDouble(labels[3].getThird())));
                    discards = Math.round(Math.max(counters.getDouble(labels[4].getSecond()), counters.getDouble(labels[4].getThird())));
                    errors = Math.round(Math.max(counters.getDouble(labels[5].getSecond()), counters.getDouble(labels[5].getThird())));
                } catch (QueryUnknownFieldException ex) {
                    Debugger.reportInternalError("IFCountersRow.IFCountersRow", ex);
                } catch (NumberFormatException ex) {
                    Debugger.reportInternalError("IFCountersRow.IFCountersRow", ex);
                }
            }
        }

        /**
         * Gets the enclosing switch of this interface
         * 
         * @return  the enclosing switch of this interface
         */
        final ClientSFlowAgent getSwitch() { return switchModel; }
        
        /**
         * Gets the source interface for this row
         * 
         * @return  the source interface for this row
         */
        final Interface getInterface() { return interfaceRecord; }

        /**
         * Computes the interface utilization
         * 
         * @param bytesIn   number of received bytes
         * @param bytesOut  number of transmitted bytes
         * @return          the interface utilization
         */
        final Integer computeUtilization(double bytesIn, double bytesOut) {

            // Gives 100 divided by the speed, times the larger of in and out, rounded; e.g. speed
            // 1,000,000 and a maximum of 250,000 give 25. A speed of 0 gives 0 instead of dividing
            // by zero.
            int val = (int) Math.round(
                          (interfaceRecord.getSpeedValue().longValue() == 0
                           ? 0.0f : 100.0f / interfaceRecord.getSpeedValue().longValue())
                          * Math.max(bytesIn, bytesOut));
            return val;
        }
        
        /** 
        * {@inheritDoc}
        */
        @Override
        public int hashCode() {
            // Equality and hashing use only the switch and the interface, so two rows for the same
            // interface on the same switch are equal whatever their counters.
            return (getSwitch().hashCode() ^ getInterface().hashCode());
        }

        /** 
        * {@inheritDoc}
        */
        @Override
        public boolean equals(Object other) {
            if (other instanceof IFCountersRow) {
                IFCountersRow otherRow = (IFCountersRow) other;
                return (getSwitch().equals(otherRow.getSwitch()) &&
                        getInterface().equals(otherRow.getInterface()));
            } else
                return false;
        }
    }
    
    /**
     * Right aligns counters and sets placeholder ('-') for <code>null</code> values
     * <p>
     * Requires a localized formatter for numeric values to show the correct 
     * group and decimal separator characters
     * 
     *
     */
    static class CounterCellRenderer extends DefaultTableCellRenderer {
        
        private static final long serialVersionUID = 1L;
        /**
         * Shown for null cells, that is, for interfaces with no counter data.
         */
        protected static Character placeholder = '-';
        private NumberFormat formatter;

        /**
         * Creates a new renderer
         * 
         * @param formatter localized number formatter
         */
        public CounterCellRenderer(NumberFormat formatter) {
            this.formatter = formatter;
            this.setHorizontalAlignment(RIGHT);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            // Non-null values go through the NumberFormat, which expects a Number; the columns
            // given this renderer hold Integer or Long values.
            return super.getTableCellRendererComponent(table,
                                                       value == null ? placeholder : formatter.format(value),
                                                       isSelected,
                                                       hasFocus,
                                                       row,
                                                       column);
        }
    }
}
