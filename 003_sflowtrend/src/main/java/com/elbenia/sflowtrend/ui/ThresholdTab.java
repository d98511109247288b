/*
 * Displays threshold settings for sFlow agents and their interfaces in a sortable table, with a
 * root cause panel below it. A combo box picks the view: all switches, all interfaces, customized
 * thresholds, or one switch. Each reload submits a QueryTask through the QueryRunner. Its
 * execute() fetches ThresholdEntry lists from the LocalClient into a private table model and
 * computes root cause data. Its finish() then switches the shared table model's view, copies the
 * rows across, restores the saved sort and passes the data to the RootCausePanel. The
 * sortColumn/sortOrder fields carry a pending sort between loads. The programmaticChange and
 * updatingView flags stop model reloads and programmatic selections from being reported to the
 * controller as user navigation.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.chartcontrols.ItemFontRenderer;
import com.elbenia.sflowtrend.chartcontrols.ThresholdIndicatorData;
import com.elbenia.sflowtrend.chartcontrols.ThresholdSlider;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.Permission;
import com.elbenia.sflowtrend.config.Role;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.connection.ClientQueryController;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.threshold.ThresholdEntry;
import com.elbenia.sflowtrend.threshold.ThresholdSetting;
import com.elbenia.sflowtrend.threshold.Magnitude;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.ui.dialogs.ThresholdEditDialog;
import com.elbenia.sflowtrend.ui.events.FlagsEvent;
import com.elbenia.sflowtrend.ui.events.FlagsListener;
import com.elbenia.sflowtrend.ui.events.ItemStateEvent;
import com.elbenia.sflowtrend.ui.events.ItemStateListener;
import com.elbenia.sflowtrend.ui.events.ItemsEvent;
import com.elbenia.sflowtrend.ui.events.ItemsListener;
import com.elbenia.sflowtrend.ui.events.NamedEvent;
import com.elbenia.sflowtrend.ui.events.NamedListener;
import com.elbenia.sflowtrend.ui.events.RowsEvent;
import com.elbenia.sflowtrend.ui.events.RowsListener;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.query.QueryRunner;
import com.elbenia.sflowtrend.ui.query.QueryTask;
import com.elbenia.sflowtrend.ui.tabstate.ChartTabState;
import com.elbenia.sflowtrend.ui.tabstate.TabState;
import com.elbenia.sflowtrend.ui.tabstate.ViewTabState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * Serves as the listener for its own combo box and buttons, and for the agent, data and service
 * events it registers for in the constructor. Each callback below is therefore entered either from
 * Swing or from the agent model.
 */
public class ThresholdTab
  extends JPanel
  implements AgentView, ActionListener, ItemListener, ItemStateListener,
  ItemsListener, RowsListener, FlagsListener, NamedListener {

  private static final long serialVersionUID = 1L;
  /**
   * Prefix of the localisation keys for this tab's labels and dialog titles; the QueryRunner also
   * receives it.
   */
  private static final String THRESHOLD_KEY_PREFIX = "tab.thresholds.";

  private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  private static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

  /**
   * Action commands that actionPerformed compares against to tell the two configuration buttons
   * apart.
   */
  private static final String globalCommand = "global";
  private static final String switchCommand = "switch";

  /**
   * Resolved once when the class loads and shared by every renderer call that finds no data.
   */
  private static final String noDataTooltip = Localisation.getText("tooltip.noData");

  /**
   * Added to the icon height so rows leave room around the edit icon.
   */
  private static final int ROW_PADDING = 4;
  /**
   * Added to the icon width to give the edit column its fixed width.
   */
  private static final int COLUMN_PADDING = 8;

  private final LocalClient dataSource;
  private final SFlowTrendUI controller;
  /**
   * Runs this tab's loader tasks; the RootCausePanel is given the same runner.
   */
  private final QueryRunner thresholdEditor;
  /**
   * Both the primary and the secondary query build a fresh loader, so either submission reloads
   * the table from the current combo selection; there is no tertiary query and the query date is
   * ignored.
   */
  private final QueryRunner.QuerySource querySource;

  // Controls for switch and interface filtering
  private JTable table;
  /**
   * The model the JTable shows. Loader tasks never write to it during execute(); they copy their
   * rows into it in finish().
   */
  private AgentThresholdTableModel switchTableModel;
  private TableRowSorter<AgentThresholdTableModel> rowSorter;
  private JComboBox<Object> viewComboBox;
  /**
   * Replaced by a new instance each time rebuildViewModel runs, after which the combo box is
   * pointed at the new model.
   */
  private DefaultComboBoxModel<Object> viewModel =
    new DefaultComboBoxModel<>();
  private ThresholdCellRenderer cellRenderer;
  // holds current sort state until table model content exists
  private AgentThresholdTableModel.Column sortColumn = AgentThresholdTableModel.Column.agent;
  /**
   * Sort direction paired with sortColumn. Together they record the sort to restore after the next
   * load, and restoreSort consumes them once.
   */
  private SortOrder sortOrder = SortOrder.ASCENDING;

  private JButton switchConfigButton;
  private JButton globalConfigButton;
  private ImageIcon icon;
  private RootCausePanel rootCausePanel;

  /**
   * Starts as guest until onNamedValue reports a role; checked against permission before editing
   * is allowed.
   */
  private Role userRole = Role.guest;
  /**
   * The permission the role must hold to enable the config buttons, the hand cursor on the edit
   * column and edit clicks.
   */
  private Permission permission = Permission.configureServer;

  // to supress row sorter change event fired while reloading for view
  private boolean updatingView = false;
  // when a row selection change is programmatic
  boolean programmaticChange = false;

  /**
   * Builds the top panel, table and split pane, then registers with the agent model. The tab
   * starts hidden with an empty table; rows only appear after a loader is submitted.
   */
  ThresholdTab(SFlowTrendUI controller, LocalClient dataSource) {

    this.controller = controller;
    this.dataSource = dataSource;
    // Created before the query source and the root cause panel, both of which use this runner.
    thresholdEditor = new QueryRunner(controller, dataSource, this, THRESHOLD_KEY_PREFIX);

    querySource = new QueryRunner.QuerySource() {
      @Override
      public QueryTask getPrimaryQuery() {
        return createLoader();
      }
      @Override
      public QueryTask getSecondaryQuery() {
        return createLoader();
      }
      @Override
      public QueryTask getTertiaryQuery() {
        return null;
      }
      @Override
      public void setQueryDate(Date queryDate) { }
    };

    setLayout(new BorderLayout());
    setOpaque(false);
    // Hidden until the controller shows it. Several listeners check isShowing() and do nothing
    // while the tab is hidden.
    setVisible(false);

    icon = Icons.edit;

    // buildTopPanel must run before applyView below, because applyView enables or disables the
    // switch config button that buildTopPanel creates.
    JPanel panel = buildTopPanel();
    panel.setBorder(EMPTY_BORDER);

    // Create new table, sorted model for interfaces
    switchTableModel = new AgentThresholdTableModel(icon);
    table = new JTable(switchTableModel);
    rowSorter = new TableRowSorter<>(switchTableModel);
    table.setRowSorter(rowSorter);

    // Row selection is off; clicks are interpreted by handleClick rather than by selecting rows.
    table.setRowSelectionAllowed(false);
    table.setFillsViewportHeight(true);
    FontMetrics metrics = table.getFontMetrics(table.getFont());
    int preferredRowHeight = metrics.getHeight();
    // Row height is the larger of icon height plus padding and the font height; for example a 16
    // pixel icon gives 20, which wins over a 15 pixel font.
    table.setRowHeight(Math.max(icon.getIconHeight() + ROW_PADDING,
      preferredRowHeight));

    // band from 0 to 100, percent displayed as tooltip
    ThresholdIndicatorData indData = new ThresholdIndicatorData(0, 100,
      AppProps.getInt("threshold.marginal"),
      AppProps.getInt("threshold.critical"));
    // pass indicator to renderer, which sets its value for each cell
    cellRenderer = new ThresholdCellRenderer(indData);
    // Must follow the creation of cellRenderer, because applyView installs it on the aggregated
    // columns. It also runs before the sorter listener is attached, so the initial sort setup
    // triggers no navigation.
    applyView(AgentThresholdTableModel.View.allSwitchesView);

    // the sort changed event is also fired when the table model is
    // reloaded, so navigation is only applied when neither a programmatic
    // change nor a view update is in progress
    rowSorter.addRowSorterListener(new RowSorterListener() {

      public void sorterChanged(RowSorterEvent evt) {

        if(!programmaticChange && evt.getType() == RowSorterEvent.Type.SORTED &&
            !updatingView) {

          // Reports the user's new sort to the controller as a navigation step, using the state
          // rebuilt from the live sort keys.
          controller.applyNavigation(getSelectedTab(), getSortIndex());
        }
      }
    });

    add(panel, BorderLayout.PAGE_START);

    // Stacks the threshold table above the root cause panel.
    JSplitPane horizontalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    add(horizontalSplitPane, BorderLayout.CENTER);

    horizontalSplitPane.setContinuousLayout(true);
    // Gives the table and the root cause panel equal shares of any extra height.
    horizontalSplitPane.setResizeWeight(0.5);

    JScrollPane scrollPane = new JScrollPane(table);
    scrollPane.setOpaque(false);
    horizontalSplitPane.setTopComponent(scrollPane);

    rootCausePanel = new RootCausePanel(dataSource, controller, thresholdEditor);
    horizontalSplitPane.setBottomComponent(rootCausePanel);

    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        handleClick(e);
      }
    });

    table.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        updateCursor(e);
      }
    });

    // if switches added, removed, or their service states change
    ClientAgentController agentModel = dataSource.getAgentModel();
    // The tab listens for agent list and row data changes; the callbacks are onItemsChanged and
    // onRows.
    agentModel.addAgentListener(this);
    agentModel.addDataListener(this);

    // if we need to disbale tab while lacking permission
    agentModel.addServiceListener(this);

    // Attaches the online help topics for the tab, the table and the root cause panel.
    registerAccessibleNames();
  }

  @Override
  public void apply(ServerInfo serverInfo) {
    // nothing
  }

  @Override
  public void setHelpTopic(IntPair pair) {
    // nothing
  }

  /**
   * Maps a combo item to the column layout used for it. The customized thresholds view shares the
   * all-interfaces layout, any ClientSFlowAgent gets the single switch layout, and anything
   * unrecognised also falls back to all interfaces.
   */
  private static AgentThresholdTableModel.View viewOf(Object item) {

    if(item == ObjectScope.allSwitches)
      return AgentThresholdTableModel.View.allSwitchesView;
    else if(item == ObjectScope.allInterfaces)
      return AgentThresholdTableModel.View.allInterfacesView;
    else if(item == ObjectScope.customizedThresholds)
      return AgentThresholdTableModel.View.allInterfacesView;
    else if(item instanceof ClientSFlowAgent)
      return AgentThresholdTableModel.View.singleSwitchView;

    return AgentThresholdTableModel.View.allInterfacesView;
  }

  /**
   * With no incoming state, keeps the current selection and reloads the thresholds; otherwise
   * applies the state, which reloads through showView. Both paths then update the status bar.
   */
  @Override
  public TabState getTab(SFlowTrendUI.TabId tab, TabState tabState) {

    TabState state;
    if(tabState == null) {

      state = getSelectedTab();
      refreshThresholds();
    } else
      state = applyState(tabState);

    refresh();
    controller.getStatusBar().refreshProgress();
    return state;
  }

  /**
   * Clearing the tab reloads it by submitting a primary query built from the current selection.
   */
  @Override
  public void clear() {

    // to re-laod threshold table model
    thresholdEditor.submitPrimary(querySource);
  }

  @Override
  public void getPlaceholder() {
    // not used
  }

  /**
   * Submits a new loader. The loader captures the combo selection when it is created, so this
   * reflects the selection at the moment of the call.
   */
  private void refreshThresholds() {

    thresholdEditor.submitQuery(querySource);
  }

  /**
   * Turns the pending sortColumn into a column index for the given view; if that view lacks the
   * column, the view's default column is used instead. For example, a column missing from
   * singleSwitchView makes indexOf return a negative value, so the default column's index is
   * taken. sortColumn is then cleared so the pending sort is applied only once.
   */
  private void restoreSort(AgentThresholdTableModel.View view) {

    List<RowSorter.SortKey> keys = null;
    if(sortColumn != null) {

      int index = view.indexOf(sortColumn);
      if(index < 0)
        index = view.indexOf(view.getDefaultColumn());
      sortColumn = null;

      keys = new ArrayList<>(1);
      keys.add(new RowSorter.SortKey(index, sortOrder));
    }

    // The model is refreshed before the sort keys are set, so the sorter sorts the newly copied
    // rows.
    switchTableModel.refresh();

    if(keys != null)
      rowSorter.setSortKeys(keys);
  }

  /**
   * Builds a task whose fields capture the combo selection, view and root cause settings at
   * creation time. A later change of selection therefore cannot alter a task that is already
   * queued; it needs a new loader.
   */
  private QueryTask createLoader() {

    QueryTask task = new QueryTask() {

      private final Object selectedItem = viewModel.getSelectedItem();
      private final AgentThresholdTableModel.View view = viewOf(selectedItem);
      // viewOf returns singleSwitchView only for ClientSFlowAgent items, so this cast matches the
      // selected item; all other views leave singleSwitch null.
      private final ClientSFlowAgent singleSwitch = AgentThresholdTableModel.View.singleSwitchView == view ?
        (ClientSFlowAgent)selectedItem : null;
      private final boolean customized = ObjectScope.customizedThresholds == selectedItem;

      // Root cause settings are taken from the panel when the task is built, scoped to the single
      // switch's address or to null for the other views.
      private final RootCausePanel.RootCauseSettings settings =
        rootCausePanel.newState(singleSwitch == null ? null : singleSwitch.getAgent(), customized);

      private RootCausePanel.RootCauseData data = null;
      // A private model collects the rows, so nothing appears in the visible table until finish()
      // copies them.
      private final AgentThresholdTableModel model = new AgentThresholdTableModel(icon);

      @Override
      protected void execute(ClientQueryController controller)
        throws ConnectionException, QueryException {

        List<ThresholdEntry> entries = null;
        // Switch-level views pass 1 as the third argument and the interface views pass 2; only the
        // customized view passes true as the fourth. Any other item in the interfaces view leaves
        // entries null, and the table then stays empty.
        switch(view) {

          case singleSwitchView: {

            NetworkAddress switchId = singleSwitch.getAgent();
            entries = dataSource.getThresholdValues(switchId, -1L, 1, false);
            break;
          }
          case allSwitchesView:
            entries = dataSource.getThresholdValues(null, -1L, 1, false);
            break;
          case allInterfacesView:
            if(selectedItem == ObjectScope.allInterfaces)
              entries = dataSource.getThresholdValues(null, -1L, 2, false);
            else if(customized)
              entries = dataSource.getThresholdValues(null, -1L, 2, true);
        }

        // Rows must be added before the root cause step, because that step reads the model's
        // statistics.
        addRows(entries);

        data = rootCausePanel.computeRootCause(controller,
          settings, model.getStats(), true);
      }

      // Decides for each entry whether it becomes a row and with which agent and interface,
      // according to the captured view. Entries that fail the checks are dropped silently.
      private void addRows(List<ThresholdEntry> entries) {

        if(entries == null)
          return;

        for(ThresholdEntry entry : entries) {

          // figure out whether we have an agent and interface
          // in order to add a row
          boolean addRow =  false;
          ClientSFlowAgent agent = null;
          Interface intf = null;
          switch(view) {

            case singleSwitchView: {

              // skip unset, maximum and zero interface indexes
              long index = entry.getIfIndex();
              if(index != -1L && index != 1073741823L &&
                index != 0L) {

                // Rows in the single switch view keep a null agent; handleClick later substitutes
                // the selected combo agent for them.
                intf = singleSwitch.getInterfaceInfo(index);
                addRow = true;
              }
              break;
            }
            case allSwitchesView:
              if(entry.getAgent() != null) {

                // Entries whose agent address is not known to the client are skipped.
                agent = dataSource.getAgentByAddress(entry.getAgent());
                if(agent != null)
                  addRow = true;
              }
              break;
            case allInterfacesView:
              if(selectedItem == ObjectScope.allInterfaces) {

                // skip unset, maximum and zero interface indexes
                long index = entry.getIfIndex();
                if(index != -1L && index != 1073741823L &&
                  index != 0L) {

                  // In the all-interfaces view a row needs both a usable interface index and a
                  // known agent.
                  agent = dataSource.getAgentByAddress(entry.getAgent());
                  if(agent != null) {

                    intf = agent.getInterfaceInfo(index);
                    addRow = true;
                  }
                }
              } else if(selectedItem == ObjectScope.customizedThresholds) {

                  // may have an interface = -1 meaning configured at agent level
                if(entry.getAgent() != null) {

                  agent = dataSource.getAgentByAddress(entry.getAgent());
                  if(agent != null) {

                    // For these agent-level entries intf stays null while the row still carries
                    // the agent.
                    if(entry.getIfIndex() != -1L)
                      intf = agent.getInterfaceInfo(entry.getIfIndex());
                    addRow = true;
                  }
                }
              }
          }

          // Every row carries the entry's threshold value, whatever agent and interface were
          // resolved.
          if(addRow)
            model.addRow(agent, intf, entry.getThresholdValue());
        }
      }

      @Override
      protected void finish(String title) {

        // Raised while the view is swapped and the rows are copied, so the sort events fired by
        // the reload do not reach the controller as navigation.
        updatingView = true;

        // applyView clears the visible rows even when the view is unchanged, so the copy below
        // replaces the previous contents rather than appending to them.
        applyView(view);
        for(int row = 0; row < model.getRowCount(); row++)
          switchTableModel.addRow(model.getRow(row));

        // Restores any pending sort only after all rows are in place.
        restoreSort(view);

        // Hands the computed root cause data to the panel once the table shows the matching rows.
        rootCausePanel.applyRootCause(data);

        updatingView = false;
      }
    };
    return task;
  }

  /**
   * Returns -1 rather than a count of tabs.
   */
  @Override
  public int getTabCount() {
    return -1;
  }
  @Override
  public SFlowTrendUI.TabId getColumnSpec() {
    return ViewTabState.thresholdsKind;
  }

  /**
   * Builds the state from the live sorter and the combo box. With no sort key, or no view yet, the
   * column is null and the order DESCENDING. The combo holds only ObjectScope values and agents,
   * so a non-agent item is cast straight to ObjectScope.
   */
  @Override
  public ViewTabState getSelectedTab() {

    AgentThresholdTableModel.View view = switchTableModel.getView();

    SortOrder sortOrder = SortOrder.DESCENDING;
    AgentThresholdTableModel.Column sortColumn = null;

    if(view != null) {

      List<? extends RowSorter.SortKey> sortKeys = rowSorter.getSortKeys();
      if(sortKeys.size() > 0) {

        sortColumn = view.getColumn(sortKeys.get(0).getColumn());
        sortOrder = sortKeys.get(0).getSortOrder();
      }
    }

    Object item = viewComboBox.getSelectedItem();
    ClientSFlowAgent singleSwitch = item instanceof ClientSFlowAgent ?
      (ClientSFlowAgent)item : null;
    ObjectScope objects = (singleSwitch == null) ?
      (ObjectScope)item : ObjectScope.singleSwitch;

    return new ViewTabState(objects, singleSwitch == null ? null :
      singleSwitch.getAgent(), sortColumn, sortOrder);
  }

  /**
   * Returns a view label and, when a sort column is set, a label such as the column name followed
   * by the sort order in brackets; any state that is not a ViewTabState yields null.
   */
  @Override
  public ArrayList<Pair<String, String>> getTabLabels(TabState abstractState) {

    if(abstractState == null || !(abstractState instanceof ViewTabState))
      return null;

    String prefix = "tab.state.thresholds.";
    ArrayList<Pair<String, String>> labels = new ArrayList<>(2);
    ViewTabState state = (ViewTabState)abstractState;

    String value = state.getValueLabel();
    labels.add(new Pair<>(prefix + "view", value));
    if(state.getSortColumn() != null) {
      value = state.getSortColumn().toString() + " (" + TabState.sortOrderLabel(state.getSortOrder()) + ")";
      labels.add(new Pair<>(prefix + "sortColumn", value));
    }

    return labels;
  }

  @Override
  public boolean getSortIndex() { return true; }

  /**
   * Decides from the target's scope and the combo model's index of that scope or agent whether the
   * target can be shown here. A NetworkAddress target is first resolved to a known agent, which is
   * null if the address is unknown.
   */
  private boolean isSelectable(Object target) {

    if(target == null)
      return false;

    ObjectScope scope = ObjectScope.fromObject(target);
    ClientSFlowAgent agent = target instanceof NetworkAddress ?
      dataSource.getAgentByAddress((NetworkAddress)target) : null;

    return ( ObjectScope.allSwitches == scope &&
        viewModel.getIndexOf(scope) != 1) ||
      ( ObjectScope.singleSwitch == scope &&
        viewModel.getIndexOf(agent) != -1);
  }

  /**
   * Any ViewTabState is accepted outright; other states depend on whether their target is
   * selectable.
   */
  @Override
  public boolean isSelected(TabState otherState) {

    if(otherState == null)
      return false;
    if(otherState instanceof ViewTabState)
      return true;
    return isSelectable(otherState.getTarget());
  }

  private void registerAccessibleNames() {

    OnlineHelp.setHelpId(this, "thresholds");
    OnlineHelp.setHelpId(table, "thresholds.types");
    OnlineHelp.setHelpId(rootCausePanel, "thresholds.rootCause");
  }

  /**
   * Creates the label, the combo box and the two config buttons. The three fixed scopes are added
   * to the model before the combo box is built, so the combo opens with all switches as its first
   * item.
   */
  private JPanel buildTopPanel() {

    JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(new ComponentLayout());

    panel.add(new JLabel(Localisation.getText(THRESHOLD_KEY_PREFIX + "view")));
    panel.add(Box.createHorizontalStrut(1));

    viewModel.addElement(ObjectScope.allSwitches);
    viewModel.addElement(ObjectScope.allInterfaces);
    viewModel.addElement(ObjectScope.customizedThresholds);

    viewComboBox = new JComboBox<>(viewModel);
    // The prototype sets the combo width independently of the current items, so the layout does
    // not jump when agents are added.
    viewComboBox.setPrototypeDisplayValue("000.000.000.000.000.000");
    viewComboBox.setRenderer(new ItemFontRenderer(viewComboBox.getRenderer()));
    viewComboBox.addItemListener(this);
    panel.add(viewComboBox);

    panel.add(Box.createHorizontalStrut(3));

    globalConfigButton = new JButton(Localisation.getText(THRESHOLD_KEY_PREFIX + "globalConfig"),
      icon);
    globalConfigButton.setActionCommand(globalCommand);
    globalConfigButton.addActionListener(this);
    switchConfigButton = new JButton(Localisation.getText(THRESHOLD_KEY_PREFIX + "switchConfig"),
      icon);
    switchConfigButton.setActionCommand(switchCommand);
    // Disabled until applyView switches to the single switch view and the role allows editing.
    switchConfigButton.setEnabled(false);
    switchConfigButton.addActionListener(this);
    panel.add(globalConfigButton);
    panel.add(Box.createHorizontalStrut(3));
    panel.add(switchConfigButton);

    OnlineHelp.setHelpId(viewComboBox, "thresholds.viewing");
    OnlineHelp.setHelpId(globalConfigButton, "thresholds.defining.global");
    OnlineHelp.setHelpId(switchConfigButton, "thresholds.defining.switch");

    return panel;
  }

  /**
   * Always empties the visible rows first. When the view is new, it records the old sort, switches
   * the model's columns, installs the renderer on aggregated columns and fixes the edit column's
   * width. It then updates the cursor and the switch button and makes the edit column unsortable.
   */
  private void applyView(AgentThresholdTableModel.View newView) {

    switchTableModel.clearRows2();

    AgentThresholdTableModel.View oldView = switchTableModel.getView();
    if(oldView == newView)
      return;

    // The old view's sort is captured only when no sort is pending, so a column requested through
    // showView takes precedence over the one the user last clicked.
    if(sortColumn == null) {

      List<? extends RowSorter.SortKey> sortKeys = rowSorter.getSortKeys();
      if(oldView != null && sortKeys.size() > 0) {

        sortColumn = oldView.getColumn(sortKeys.get(0).getColumn());
        sortOrder = sortKeys.get(0).getSortOrder();
      }
    }
    switchTableModel.setView(newView);

    // Renderer and width settings belong to the table's columns, which change with the view, so
    // they are set again on every view switch.
    for(AgentThresholdTableModel.Column column : newView.getColumns()) {

      if(column.isAggregated())
        table.getColumn(column.toString()).setCellRenderer(cellRenderer);
      if(column == AgentThresholdTableModel.Column.edit) {
        // fixed width for the edit icon column
        TableColumn tableColumn = table.getColumn(column.toString());
        tableColumn.setMaxWidth(icon.getIconWidth() + COLUMN_PADDING);
        tableColumn.setMinWidth(icon.getIconWidth() + COLUMN_PADDING);
      }
    }

    // Updates the cursor at once when the mouse is over the tab, since the columns under it
    // changed without any mouse movement.
    Point pt = getMousePosition();
    if(pt != null) {

      int col = table.columnAtPoint(pt);
      col = table.convertColumnIndexToModel(col);

      int row = table.rowAtPoint(pt);
      boolean validRow = (row >= 0) && (row < table.getRowCount());

      Cursor cursor = (validRow && isEditableColumn(col)) ?
        handCursor : defaultCursor;
      table.setCursor(cursor);
    }

    // Only the single switch view has a switch to configure, and even then only for a role that
    // holds the permission.
    if(newView == AgentThresholdTableModel.View.singleSwitchView)
      switchConfigButton.setEnabled(userRole.hasPermission(permission));
    else
      switchConfigButton.setEnabled(false);

    // The edit icon column holds no sortable value, so sorting is disabled on it when the view
    // contains it.
    int editCol = newView.indexOf(AgentThresholdTableModel.Column.edit);
    if(editCol != -1)
      rowSorter.setSortable(editCol, false);
  }

  /**
   * Applies a navigation state to this tab.
   * @param navState the state to apply, may be null
   * @return the final state of the view granted to the client
   */
  public TabState applyState(TabState navState) {

    // The flag is raised while showView changes the combo selection, so itemStateChanged does not
    // send a second navigation back to the controller.
    if(navState != null) {

      programmaticChange = true;
      if(navState instanceof ViewTabState) {

        ViewTabState viewState = (ViewTabState)navState;
        showView(viewState.getViewKind(), viewState.getSwitchView(),
          viewState.getSortColumn(), viewState.getSortOrder());
      }
      else {
        Object obj = navState.getTarget();
        ObjectScope selectedItem = ObjectScope.fromObject(obj);
        NetworkAddress agent = null;
        // The else belongs to the inner if. A singleSwitch scope without a NetworkAddress target
        // falls back to allSwitches, while every other scope passes through with agent left null.
        if(ObjectScope.singleSwitch == selectedItem)
          if(obj != null && obj instanceof NetworkAddress)
            agent = (NetworkAddress)obj;
          else
            selectedItem = ObjectScope.allSwitches;

        showView(selectedItem, agent, null, SortOrder.DESCENDING);
      }
      programmaticChange = false;
    }

    ViewTabState state = getSelectedTab();
    // Combines the current view and switch with the tab's own sortColumn/sortOrder fields, which
    // still hold any sort that restoreSort has not yet applied.
    return new ViewTabState(state.getViewKind(), state.getSwitchView(), sortColumn, sortOrder);
  }

  /**
   * Appends the value and returns it if it equals the previous selection, otherwise passes the
   * earlier match through. For example, if the agent previously selected is still listed, its
   * agent object is returned and it stays selected.
   */
  private static Object addViewItem(DefaultComboBoxModel<Object> model, Object compValue,
    Object selectedValue, Object lastValue) {

    model.addElement(compValue);
    if(compValue.equals(selectedValue))
      return compValue;
    return lastValue;
  }

  /**
   * Builds a fresh combo model with the three fixed scopes followed by the given agents, keeping
   * the previous selection if it is still present. When it is gone, the combo falls back to all
   * switches, which goes through itemStateChanged.
   */
  private void rebuildViewModel(List<ClientSFlowAgent> agentList) {

    // try to keep user selection for all view types (avoids jump)
    Object selectedValue = viewModel.getSelectedItem();

    Object lastValue = null;

    viewModel = new DefaultComboBoxModel<>();

    lastValue = addViewItem(viewModel,
      ObjectScope.allSwitches, selectedValue, lastValue);
    lastValue = addViewItem(viewModel,
      ObjectScope.allInterfaces, selectedValue, lastValue);
    lastValue = addViewItem(viewModel,
      ObjectScope.customizedThresholds, selectedValue, lastValue);

    for(ClientSFlowAgent agent : agentList)
      lastValue = addViewItem(viewModel, agent, selectedValue, lastValue);

    if(lastValue != null)
      viewModel.setSelectedItem(lastValue);
    // The new model is installed only after the selection is set on it.
    viewComboBox.setModel(viewModel);

    if(lastValue == null) {

      viewComboBox.setSelectedItem(ObjectScope.allSwitches);
    }
    else {

      // Refreshes the status bar only while visible, then drops table rows whose agent is no
      // longer in the list.
      if(isShowing())
        refresh();

      // remove any rows for agents no longer in the list
      switchTableModel.removeRowsNotIn(agentList);
    }
  }

  /**
   * Update status bar from ClientSFlowAgent state
   */
  @Override
  public void refresh() {

    // A selected agent supplies the status message, and its progress is shown only while it is
    // enabled. Every scope view delegates to BookmarkDetails.updateCounterView with the whole data
    // source.
    Object item = viewModel.getSelectedItem();

    // if some agent selected may be disabled
    AgentPanel panel = controller.getStatusBar();
    if(item instanceof ClientSFlowAgent) {

      ClientSFlowAgent agent = (ClientSFlowAgent)item;
      panel.setStatus(agent.getStateMessage());

      boolean enabled = agent.isEnabled();
      panel.setProgressVisible(enabled);
      if(enabled)
        panel.refreshProgress();
    } else
      BookmarkDetails.updateCounterView(panel, dataSource, true);
  }

  /**
   * Handled later on the event thread and ignored while the tab is hidden. A set flag rebuilds the
   * combo from the sorted enabled agents. The status is then refreshed if the event's item is the
   * selected agent, or if any scope view is selected.
   */
  @Override
  public void onItemState(final ItemStateEvent event) {

    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {

        if(!ThresholdTab.this.isShowing())
          return;

        if(event.getFlag()) {

          ArrayList<ClientSFlowAgent> agentList = dataSource.getAgentModel().getEnabledAgents();
          Collections.sort(agentList);
          rebuildViewModel(agentList);
        }
        Object item = viewModel.getSelectedItem();

        if(event.getItem().equals(item) ||
            item instanceof ObjectScope) {

          refresh();
        }
      }
    });
  }

  /**
   * Data row changes only affect the status bar, and only while the tab is visible.
   */
  @Override
  public void onRows(RowsEvent event) {

    if(isShowing())
      refresh();
  }

  /**
   * A null value keeps the current role. The buttons can be switched off here but never back on,
   * because each stays enabled only if it already was. Without permission the edit column shows
   * the grey icon.
   */
  @Override
  public void onNamedValue(NamedEvent event) {

    userRole = event.getValue() == null ? userRole : event.getValue();
    boolean enabled = userRole.hasPermission(permission);
    switchConfigButton.setEnabled(switchConfigButton.isEnabled() && enabled);
    globalConfigButton.setEnabled(globalConfigButton.isEnabled() && enabled);

    if(!enabled)
      switchTableModel.setIcon(Icons.editGrey);
  }

  /**
   * Only user selections of a new item count, and only while visible. The new state goes to the
   * controller rather than triggering a direct reload here.
   */
  @Override
  public void itemStateChanged(ItemEvent e) {

    if(e.getStateChange() != ItemEvent.SELECTED || programmaticChange)
      return;

    if(!isShowing())
      return;

    // centralise handling of refresh on this tabs model selection changing
    controller.show(getSelectedTab());
  }

  /**
   * Rebuilds the combo from the agent list carried by the event, in the order given.
   */
  @Override
  public void onItemsChanged(ItemsEvent event) {
    rebuildViewModel(event.getItems());
  }

  /**
   * Ignored while hidden. An expanded event rebuilds the combo and reloads under
   * programmaticChange so neither step counts as navigation; a selected event only reloads the
   * thresholds; a visible event only reloads the root cause panel.
   */
  @Override
  public void onFlagsChanged(FlagsEvent event) {

    if(!isShowing())
      return;

    if(event.getExpanded()) {

      programmaticChange = true;
      ArrayList<ClientSFlowAgent> agentList = dataSource.getAgentModel().getEnabledAgents();
      Collections.sort(agentList);
      rebuildViewModel(agentList);
      refreshThresholds();
      programmaticChange = false;

      refresh();
    } else if(event.getSelected()) {

      refreshThresholds();
    } else if(event.getVisible()) {

      rootCausePanel.reload();
    }
  }

  /**
   * The global button edits the global threshold; the switch button edits the selected agent and
   * does nothing if a scope is selected.
   */
  @Override
  public void actionPerformed(ActionEvent e) {

    if(e.getActionCommand().equals(globalCommand))
      editThreshold(null, null);

    else if(e.getActionCommand().equals(switchCommand)) {

      Object item = viewModel.getSelectedItem();
      if(item instanceof ClientSFlowAgent)
        editThreshold((ClientSFlowAgent)item, null);
    }
  }

  // uses the global setting when no interface is given, else the switch
  // setting, falling back to the global one if the switch has none
  private final IfCountersThreshold fallbackThreshold(NetworkAddress switchId,
    long ifIndex) throws ConnectionException {

    if(ifIndex == -1L)
      return dataSource.getThreshold(null, -1L).getThreshold();
    ThresholdSetting switchThreshold =
      dataSource.getThreshold(switchId, -1L);
    if(switchThreshold.getThreshold() != null)
      return switchThreshold.getThreshold();
    return dataSource.getThreshold(null, -1L).getThreshold();
  }

  /**
   * Derives the switch address and interface index, chooses dialog titles for the global, switch
   * or interface level, and loads the current setting. It also finds the default shown beside it,
   * saves the dialog's values if confirmed, and reloads in every case, including cancel and
   * connection failure.
   */
  private void editThreshold(ClientSFlowAgent agent, Interface intf) {

    NetworkAddress switchId = null;
    long ifIndex = -1L;
    if(agent != null) {

      switchId = agent.getAgent();
      // The placeholder interface of switch-level rows maps to index -1, so those rows edit the
      // switch setting.
      if(intf != null && intf != AgentThresholdTableModel.NO_INTERFACE)
        ifIndex = intf.getIndex();
    }
    String switchTitle = null;
    String defTitle = null;
    if(agent == null) {

      switchTitle = Localisation.getText(THRESHOLD_KEY_PREFIX + "globalThreshold");
      defTitle = null;
    } else if(ifIndex == -1L) {

      switchTitle = Localisation.getText(THRESHOLD_KEY_PREFIX + "switchThreshold",
        agent);
      defTitle = Localisation.getText(THRESHOLD_KEY_PREFIX + "globalThresholdLabel");
    } else {

      switchTitle = Localisation.getText(THRESHOLD_KEY_PREFIX + "interfaceThreshold",
        agent, intf);
      defTitle = Localisation.getText(THRESHOLD_KEY_PREFIX + "switchThresholdLabel");
    }

    try {
      ThresholdSetting thresh = dataSource.getThreshold(switchId, ifIndex);
      IfCountersThreshold defThreshold = null;
      if(agent != null) {

        // The global level has no default. Otherwise a configured or empty setting shows the
        // fallback from the level above, and an unconfigured but present value is shown as its own
        // default.
        if(thresh.isConfigured() || thresh.getThreshold() == null)
          defThreshold = fallbackThreshold(switchId, ifIndex);
        else
          defThreshold = thresh.getThreshold();
      }
      ThresholdEditDialog editor =
        new ThresholdEditDialog(JOptionPane.getFrameForComponent(this),
          switchTitle, defTitle, thresh.getThreshold(), defThreshold,
          !thresh.isConfigured());
      // Values are written only when the dialog reports that it was confirmed.
      if(editor.showDialog())
        dataSource.setThreshold(switchId, ifIndex, editor.collectValues());
    }
    catch(ConnectionException ex) {

      // Connection failures are passed to the data source's handler under this method's name
      // instead of propagating to the click handler.
      dataSource.handleConnectionException("ThresholdTab.editThreshold", ex);
    }

    refreshThresholds();
  }

  /**
   * Stores the requested sort only when a section is given; it is applied after the next load. An
   * unknown switch address falls back to all switches. The combo is set only when the item
   * differs, so no redundant item event fires. A reload is always submitted.
   */
  public void showView(ObjectScope showMode, NetworkAddress switchId,
      AgentThresholdTableModel.Column section, SortOrder sortOrder) {

    if(section != null) {
      this.sortColumn = section;
      this.sortOrder = sortOrder;
    }

    // find the switch with the target ip address
    Object item;
    if(switchId == null)
      item = showMode;
    else
      item = dataSource.getAgentByAddress(switchId);

    // if no matching switch was found, show all switches
    if(item == null)
      item = ObjectScope.allSwitches;

    Object selectedItem = viewModel.getSelectedItem();
    if(!item.equals(selectedItem))
      viewComboBox.setSelectedItem(item);

    refreshThresholds();
  }

  /**
   * Out-of-range model indices, including -1 from a miss, and a missing view count as not
   * editable.
   */
  private boolean isEditableColumn(int column) {

    AgentThresholdTableModel.View view = switchTableModel.getView();
    if(view != null) {

      if(column < 0 || column >= view.getColumns().length)
        return false;
      AgentThresholdTableModel.Column colType = view.getColumn(column);
      return colType.isEditable();
    }
    return false;
  }

  /**
   * Shows the hand cursor only over a table row in an editable column; over the edit column it
   * also requires the permission.
   */
  private void updateCursor(MouseEvent e) {

    int col = table.columnAtPoint(e.getPoint());
    col = table.convertColumnIndexToModel(col);

    Cursor cursor;
    if(table.rowAtPoint(e.getPoint()) != -1 && col >= 0 &&
      // not editable unless permitted
      (switchTableModel.getView().getColumn(col) !=
      AgentThresholdTableModel.Column.edit ||
      userRole.hasPermission(permission)))
      cursor = isEditableColumn(col) ? handCursor : defaultCursor;
    else
      cursor = defaultCursor;
    table.setCursor(cursor);
  }

  /**
   * Ignores clicks outside the table's cells and outside editable columns. A click on the edit
   * column opens the threshold dialog, while any other column navigates according to the current
   * view.
   */
  private void handleClick(MouseEvent e) {

    int col = table.columnAtPoint(e.getPoint());
    if(col == -1)
      return;
    col = table.convertColumnIndexToModel(col);

    // ignore clicks outside the editable columns
    if(!isEditableColumn(col))
      return;

    int row = table.rowAtPoint(e.getPoint());
    if(row == -1)
      return;
    // Converts to the model row, because the sorter may have reordered the visible rows.
    row = table.convertRowIndexToModel(row);

    Object obj = switchTableModel.getRow(row);
    if(!(obj instanceof AgentThresholdTableModel.AgentThresholdRow))
      return;

    AgentThresholdTableModel.AgentThresholdRow thrRow = (AgentThresholdTableModel.AgentThresholdRow)obj;

    ClientSFlowAgent agent = thrRow.getAgent();
    // Rows from the single switch view carry no agent, so the selected combo agent stands in for
    // them.
    if(agent == null) {

      Object item = viewModel.getSelectedItem();
      if(item instanceof ClientSFlowAgent)
        agent = (ClientSFlowAgent)item;
    }

    AgentThresholdTableModel.View view = switchTableModel.getView();
    AgentThresholdTableModel.Column section = view.getColumn(col);
    if(section == AgentThresholdTableModel.Column.edit) {

      if(userRole.hasPermission(permission))
        editThreshold(agent, thrRow.getInterface());
      return;
    }

    // Navigation targets the single switch view of the clicked row's agent, or all switches when
    // there is no agent.
    ObjectScope viewType = agent == null ? ObjectScope.allSwitches :
      ObjectScope.singleSwitch;
    NetworkAddress target = agent == null ? null : agent.getAgent();

    // context dependent mode traversal
    AgentThresholdTableModel.Column tabSort = section.isAggregated() ? section : null;
    // The single switch view opens a chart for the interface. The all-switches view opens that
    // switch's view. In the all-interfaces view, an aggregated cell opens a chart unless the row
    // is switch-level, which opens the switch view like any other column.
    switch(view) {

      case singleSwitchView:
        openInterfaceEditor(agent, thrRow.getInterface(), section);
        break;
      case allSwitchesView:
        controller.show(new ViewTabState(viewType, target, tabSort,
          SortOrder.DESCENDING));
        break;
      case allInterfacesView:
        if(section.isAggregated()) {

          if(thrRow.getInterface() == AgentThresholdTableModel.NO_INTERFACE)
            controller.show(new ViewTabState(viewType, target, tabSort,
              SortOrder.DESCENDING));
          else
            openInterfaceEditor(agent, thrRow.getInterface(), section);
        } else
          controller.show(new ViewTabState(viewType, target, tabSort,
            SortOrder.DESCENDING));
    }
  }

  /**
   * Rows without an interface do nothing. Otherwise it opens a last-hour chart of the column's
   * group and legend series for the agent and interface, on the flows tab for flow-based groups
   * and on the counters tab for the rest.
   */
  private void openInterfaceEditor(ClientSFlowAgent agent,
      Interface anInterface, AgentThresholdTableModel.Column section) {

    if(anInterface == null)
      return;

    ChartType group = section.getGroup();

    String[] series = new String[] { section.getLegendKey() };
    ChartTabState navState = new ChartTabState(
        group.isFlowBased() ? SFlowTrendUI.TabId.flows : SFlowTrendUI.TabId.counters, agent,
        anInterface, group, null, Boolean.FALSE, null, series, TimeMode.lastHour, null);
    controller.show(navState);
  }

  /**
   * A single component is reused for every aggregated cell; the shared indicator is set to each
   * cell's value just before that cell is painted.
   */
  private static class ThresholdCellRenderer
    extends Box
    implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * A one pixel empty border used in place of the focus highlight, matching the space that
     * border takes.
     */
    private static final Border cellBorder = BorderFactory.createEmptyBorder(1,1,1,1);

    private ThresholdIndicatorData indicator;

    ThresholdCellRenderer(ThresholdIndicatorData indData) {

      super(BoxLayout.X_AXIS);

      // centre
      add(Box.createGlue());

      add(new ThresholdSlider(indData));

      // centre
      add(Box.createGlue());

      indicator = indData;
      setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {

      Color baseCol = UIManager.getColor("Table.alternateRowColor");

      // A fresh copy of the table background, used for rows without the alternate colour.
      Color altCol = new Color(table.getBackground().getRGB());

      if(isSelected) {
        setForeground(table.getSelectionForeground());
        setBackground(table.getSelectionBackground());
      } else {
        setForeground(table.getForeground());
        // When the look and feel defines an alternate row colour, even rows use it and odd rows
        // use the table background; row 0 therefore gets the alternate colour.
        setBackground(baseCol != null && (row % 2 == 0) ? baseCol : altCol);
      }

      if(hasFocus)
        setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
      else
        setBorder(cellBorder);

      // A magnitude of -1 shows an empty indicator with the no-data tooltip. Values that are not a
      // Magnitude leave the indicator and tooltip from the previous render.
      if(value instanceof Magnitude) {

        Magnitude magValue = (Magnitude)value;
        if(magValue.getMagnitude() == -1) {

          indicator.setValue(0);
          setToolTipText(noDataTooltip);
        }
        else {

          indicator.setValue(magValue.getMagnitude());
          // The tooltip shows the indicator's critical level followed by a percent sign.
          setToolTipText(String.valueOf(indicator.getCritical()) + '%');
        }
      }
      return this;
    }
  }
}
