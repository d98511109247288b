/*
 * Shows events fetched from LocalClient for a chosen time range in a sortable and filterable
 * table, with a detail pane for the selected event. As a QueryRunner.QuerySource, the class
 * supplies QueryTasks from getPrimaryQuery, getSecondaryQuery and getTertiaryQuery. Each task runs
 * a custom query in execute and passes the results to loadEvents in finish, which merges rows into
 * EventTableModel, reapplies the row filters and restores the pending selection. getSelectedTab
 * captures the tab state (time mode, sort, type, severity, search and selected event id) and
 * applyState restores it. The flags applyingState, updatingRows, applyingFilter and searchFocused
 * keep programmatic changes from pushing navigation back to the host.
 */
package com.elbenia.sflowtrend.ui.event;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.chartcontrols.TimePanel;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.connection.ClientQueryController;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query2.HostIdentifierKind;
import com.elbenia.sflowtrend.query2.FieldMetadata;
import com.elbenia.sflowtrend.query2.InterfaceAttribute;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.BookmarkDetails;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.events.FlagsEvent;
import com.elbenia.sflowtrend.ui.events.FlagsListener;
import com.elbenia.sflowtrend.ui.events.ItemsEvent;
import com.elbenia.sflowtrend.ui.events.ItemsListener;
import com.elbenia.sflowtrend.ui.events.RowsEvent;
import com.elbenia.sflowtrend.ui.events.RowsListener;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;
import com.elbenia.sflowtrend.ui.query.QueryRunner;
import com.elbenia.sflowtrend.ui.query.QueryTask;
import com.elbenia.sflowtrend.ui.table.RowTableModel;
import com.elbenia.sflowtrend.ui.tabstate.EventsTabState;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * Also listens to item events from the detail panels it creates, and to flag changes, which
 * trigger a new query.
 */
public class EventsTab extends JPanel implements AgentView, QueryRunner.QuerySource, ItemListener, FlagsListener {

    private static final long serialVersionUID = 1L;

    /**
     * Medium date and time style for the default locale. The model's cell text, the time column
     * renderer and every detail panel share this one instance, so all of them show times the same
     * way.
     */
    private static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    /**
     * Time modes offered by the selector. custom gets special handling: getSecondaryQuery builds
     * no task for it and getTabLabels shows its period instead of its mode.
     */
    private static final EnumSet<TimeMode> timeRanges =
        EnumSet.of(TimeMode.lastHour, TimeMode.last6Hours, TimeMode.last12Hours,
                TimeMode.last24Hours, TimeMode.today, TimeMode.yesterday,
                TimeMode.thisWeek, TimeMode.lastWeek, TimeMode.custom);

    /**
     * Range used when the selector is created, and again whenever setHelpTopic shows or hides it.
     */
    private static final TimeMode defaultRange = TimeMode.lastHour;

    /**
     * Prefix for the Localisation keys of column headers and filter labels, for example
     * "event.time". It is also passed to QueryRunner, and getTabLabels extends it to
     * "tab.state.event.".
     */
    private static final String eventKeyPrefix = "event.";

    /**
     * Model rows are ClientEvent objects, kept in ascending time order by refresh. The view order
     * comes from the sorter, which defaults to newest first. Each column index is the ordinal of a
     * Column constant.
     */
    private static class EventTableModel extends RowTableModel<ClientEvent> {

        private static final long serialVersionUID8 = 1L;

        private static final ImageIcon normalIcon = Icons.information;

        private static final ImageIcon warningIcon = Icons.signWarning;

        private static final ImageIcon criticalIcon = Icons.critical;

        /**
         * Widest and tallest of the three severity icons. The icon column is fixed at maxIconWidth
         * plus four gaps, and rows are made at least maxIconHeight tall.
         */
        private static final int maxIconWidth = Math.max(criticalIcon.getIconWidth(), Math.max(normalIcon.getIconWidth(), warningIcon.getIconWidth()));

        private static final int maxIconHeight = Math.max(criticalIcon.getIconHeight(), Math.max(normalIcon.getIconHeight(), warningIcon.getIconHeight()));

        /**
         * Each constant's ordinal is its model column index, and valueClass is what getColumnClass
         * reports to the table and sorter for that column.
         */
        enum Column
        {
            severityIcon(ImageIcon.class),
            severity(Severity.class),
            type(EventType.class),
            time(Date.class),
            message(String.class),
            id(Long.class);

            Column(Class<?> valueClass) {
                this.valueClass = valueClass;
            }

            /**
             * Looked up once, when the enum is initialised, under the key "event." plus the
             * constant name, for example "event.message".
             */
            private String label = Localisation.getText(eventKeyPrefix + name());
            private Class<?> valueClass;
        }

        private static final String[] columnNames;
        static {
            columnNames = new String[Column.values().length];
            for (Column col : Column.values()) {
                // The icon column gets a blank header; every other column uses its localised
                // label.
                columnNames[col.ordinal()] = col == Column.severityIcon ? "" : col.label;
            }
        }

        private EventTableModel() {
            super(columnNames);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return Column.values()[columnIndex].valueClass;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {

            ClientEvent row = getRow(rowIndex);
            Column col = Column.values()[columnIndex];
            switch (col) {
            case time: return row.getTime();
            case id: return row.getId();
            case type: return EventType.forEventType(row.getEventType());
            // The severity column holds the localised label text rather than the Severity value,
            // so its displayed text is also what the sorter sees.
            case severity: return row.getSeverity().toLabel().getLocalisedString(Locale.getDefault());
            case severityIcon:
                // Icon choice: warning and critical have their own icons, and any other severity
                // falls back to the information icon.
                switch (row.getSeverity()) {
                case warning: return warningIcon;
                case critical: return criticalIcon;
                default: return normalIcon;
                }
            case message: return row.getMessage();
            default: return "";
            }
        }

        @Override
        public String getCellText(int rowIndex, int columnIndex) {

            // Dates are formatted with the shared format, so the text matches the time column.
            // null becomes an empty string instead of "null".
            Object value = getValueAt(rowIndex, columnIndex);
            if (value != null && value instanceof Date) {
                return dateTimeFormat.format(value);
            } else {
                return value == null ? "" : String.valueOf(value);
            }
        }

        @Override
        public void refresh() {

            // Keeps model order ascending by time before the base refresh. Collections.sort is
            // stable, so events with equal times keep their insertion order.
            Collections.sort(rows, new Comparator<ClientEvent>() {

                @Override
                public int compare(ClientEvent e1, ClientEvent e2) {
                    return e1.getTime().compareTo(e2.getTime());
                }
            });
            super.refresh();
        }

        /**
         * Linear scan by id that returns the model row or -1, and also -1 for a null id.
         * loadEvents calls it once per incoming row, so merging n rows into a table of m rows
         * costs about n times m comparisons.
         */
        private int indexOfEvent(Long id) {

            if (id == null) return -1;
            int count = getRowCount();
            for (int i = 0; i < count; i++) {
                if (getRow(i).getId() == id.longValue()) return i;
            }
            return -1;
        }

        /**
         * Drops every row whose time is strictly before the cutoff, so with a 10:00 cutoff an
         * event at exactly 10:00 stays. Rows are removed through the list iterator rather than the
         * model, so the change event is fired here, and only when the row count actually dropped.
         */
        private void removeEventsBefore(Date time) {

            int count = getRowCount();
            for (Iterator<ClientEvent> it = rows.iterator(); it.hasNext();) {

                ClientEvent e = it.next();
                if (e.getTime().before(time)) it.remove();
            }
            if (count != getRowCount()) fireTableDataChanged();
        }
    }

    /**
     * Search filter. The entry identifier is the model row index, which is handed to the model's
     * rowMatches together with one Matcher built once and reused for every row.
     */
    private static class MessageFilter extends RowFilter<RowTableModel<?>, Integer> {

        private Matcher matcher;

        private MessageFilter(Pattern pattern) {
            // A null pattern is rejected at construction, so include never sees a missing matcher.
            if (pattern == null) {
                throw new IllegalArgumentException("Pattern must be non-null");
            }
            this.matcher = pattern.matcher("");
        }

        @Override
        public boolean include(Entry<? extends RowTableModel<?>, ? extends Integer> entry) {
            return entry.getModel().rowMatches(entry.getIdentifier(), matcher);
        }
    }

    /**
     * Frame that receives navigation updates and show requests for tab states.
     */
    private final SFlowTrendUI host;

    private final LocalClient model;

    private final QueryRunner queryRunner;

    private final EventTableModel tableModel;

    private final JTable table;

    private final TableRowSorter<EventTableModel> sorter;

    private final JSplitPane splitPane;

    private final JPanel emptyDetailPanel = new JPanel();

    /**
     * Not final because initTimeSelector creates it. It stays hidden until apply or setHelpTopic
     * sees a database duration over 60 minutes.
     */
    private TimePanel timeRangeSelector;

    private final JComboBox<EventType> typeCombo = new JComboBox<EventType>(EventType.values());

    private final JComboBox<EventSeverityFilter> severityCombo = new JComboBox<EventSeverityFilter>(EventSeverityFilter.values());

    private final JTextField searchField = new JTextField("");

    /**
     * True while applyState, or setHelpTopic on a hidden tab, changes widgets itself. Listeners
     * check it so that restored values do not reapply filters, show a tab or push navigation.
     */
    private boolean applyingState = false;

    /**
     * True while the search field has focus. Every keystroke refilters and fires a sorter event,
     * so navigation is held back until focus leaves the field, and focusLost then pushes it once.
     */
    private boolean searchFocused = false;

    /**
     * True during loadEvents, so that clearing rows and reselecting one do not push navigation.
     */
    private boolean updatingRows = false;

    /**
     * True while the row filter is replaced, because a new filter can change the selection and
     * fire selection events.
     */
    private boolean applyingFilter = false;

    /**
     * Event id to reselect after the next loadEvents. applyState, onFlagsChanged and the secondary
     * and tertiary tasks set it. loadEvents clears it after reselecting, and also when a query
     * returns no result.
     */
    private Long selectedEventId = null;

    /**
     * Column widths are fitted to real content only once, on the first load that yields rows.
     */
    private boolean firstLoad = true;

    public EventsTab(SFlowTrendUI frame, LocalClient model) {

        this.host = frame;

        this.model = model;

        this.queryRunner = new QueryRunner(frame, model, this, eventKeyPrefix);

        setLayout(new BorderLayout());

        // The component name is taken from the tab id that getColumnSpec returns.
        setName(getColumnSpec().name());

        final ClientAgentController controller = model.getAgentModel();

        // Both controller listeners only update the status-bar counter through refresh, and only
        // while the tab is on screen.
        controller.addServiceListener(new RowsListener() {

            @Override
            public void onRows(RowsEvent event) {

                if (isShowing()) {
                    refresh();
                }
            }
        });

        controller.addDataListener(new ItemsListener() {

            @Override
            public void onItemsChanged(ItemsEvent event) {

                if (isShowing()) {
                    refresh();
                }
            }
        });

        // The model, table and sorter are created before createFilterPanel and applyRowFilters,
        // which use the sorter.
        tableModel = new EventTableModel();

        table = new JTable(tableModel);

        sorter = new TableRowSorter<EventTableModel>(tableModel);

        initTimeSelector();

        // Hidden until a server duration over 60 minutes is known.
        timeRangeSelector.setVisible(false);

        timeRangeSelector.setBorder(EMPTY_BORDER);

        JPanel filterPanel = createFilterPanel();

        filterPanel.setBorder(EMPTY_BORDER);

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        table.setRowSorter(sorter);

        // A new TableRowSorter has no sort keys, so this makes time descending the only key and
        // shows the newest events first.
        List<SortKey> sortKeys = new ArrayList<SortKey>(sorter.getSortKeys());

        sortKeys.add(new SortKey(EventTableModel.Column.time.ordinal(), SortOrder.DESCENDING));

        sorter.setSortKeys(sortKeys);

        // The icon column cannot be sorted; the severity text column sorts the same information.
        sorter.setSortable(EventTableModel.Column.severityIcon.ordinal(), false);

        sorter.addRowSorterListener(new RowSorterListener() {

            @Override
            public void sorterChanged(RowSorterEvent event) {

                // Changing the row filter also fires SORTED events, so only sorts the user makes
                // are reported. Programmatic state changes, row loads and live search typing are
                // all excluded.
                if (!applyingState && event.getType() == RowSorterEvent.Type.SORTED && !updatingRows && !searchFocused) {

                    frame.applyNavigation(getSelectedTab(), getSortIndex());
                }
            }
        });

        table.setFillsViewportHeight(true);

        configureColumns(table);

        // Row height is the larger of the font height and the tallest icon, plus four times the
        // horizontal intercell spacing. For example, a 15-pixel font, 16-pixel icons and a spacing
        // of 1 give 20.
        int rowHeight = table.getFontMetrics(table.getFont()).getHeight();

        table.setRowHeight(Math.max(rowHeight, EventTableModel.maxIconHeight)
                         + (int) table.getIntercellSpacing().getWidth() * 4);

        table.setRowSelectionAllowed(true);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {

                // Adjusting events are skipped. The detail pane follows every settled selection,
                // but navigation is pushed only for selections the user makes.
                if (!e.getValueIsAdjusting()) {

                    updateDetailPane();

                    if (!applyingState && !updatingRows && !applyingFilter) {

                        frame.applyNavigation(getSelectedTab(), getSortIndex());
                    }
                }
            }
        });

        JScrollPane sp = new JScrollPane(table);

        splitPane.setTopComponent(sp);

        splitPane.setBottomComponent(emptyDetailPanel);

        final JPanel tip = new JPanel(new BorderLayout());

        tip.setOpaque(false);

        tip.add(filterPanel, BorderLayout.PAGE_START);

        tip.add(splitPane, BorderLayout.CENTER);

        add(timeRangeSelector, BorderLayout.PAGE_START);

        add(tip, BorderLayout.CENTER);

        // Installs the filters for the initial combo and search values.
        applyRowFilters();

        OnlineHelp.setHelpId(this, "events");

        setOpaque(false);
    }

    /**
     * Replaces the bottom of the split pane with a newly built detail panel for the selected
     * event, or with the empty panel when nothing is selected.
     */
    private void updateDetailPane() {

        int row = table.getSelectedRow();

        // Swapping the bottom component can move the divider, so its position is saved here and
        // restored at the end.
        int dividerLocation = splitPane.getDividerLocation();

        if (row >= 0) {

            // The selection is a view index, which is converted to a model index because sorting
            // and filtering reorder rows.
            row = table.convertRowIndexToModel(row);

            ClientEvent event = tableModel.getRow(row);

            EventDetailPanel panel = event.createDetailPanel(dateTimeFormat);

            // Items chosen in the detail panel reach itemStateChanged, which shows the chosen tab
            // state.
            panel.addItemListener(this);

            JScrollPane sp = new JScrollPane(panel);

            splitPane.setBottomComponent(sp);

        } else {
            // restore the empty pane
            splitPane.setBottomComponent(emptyDetailPanel);
        }

        splitPane.setDividerLocation(dividerLocation);
    }

    private void initTimeSelector() {

        timeRangeSelector = new TimePanel(timeRanges, defaultRange, false, true);

        // Picking a range shows a new tab state built from the current widgets. Only the SELECTED
        // half of each change counts, and restored states are ignored.
        timeRangeSelector.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {

                if (e.getStateChange() == ItemEvent.SELECTED && !applyingState) {

                    EventsTab.this.host.show(getSelectedTab());
                }
            }
        });

        timeRangeSelector.setOpaque(false);
    }

    @Override
    public void setQueryDate(Date date) {

        // Guards against the selector not yet existing when the anchor date arrives.
        if (timeRangeSelector != null) {

            timeRangeSelector.setAnchor(date);
        }
    }

    private JPanel createFilterPanel() {

        JPanel panel = new JPanel();
        panel.setLayout(new ComponentLayout());
        panel.setOpaque(false);

        // Shared by both combos. A combo fires DESELECTED then SELECTED for one change, so
        // checking for SELECTED refilters only once.
        ItemListener itemListener = new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {

                if (e.getStateChange() == ItemEvent.SELECTED && !applyingState) {

                    applyRowFilters();
                }
            }
        };

        severityCombo.addItemListener(itemListener);

        typeCombo.addItemListener(itemListener);

        JLabel severityLabel = new JLabel(Localisation.getText(eventKeyPrefix + "severity"));
        severityLabel.setLabelFor(severityCombo);
        panel.add(severityLabel);
        panel.add(Box.createHorizontalStrut(1));
        panel.add(severityCombo);

        JLabel typeLabel = new JLabel(Localisation.getText(eventKeyPrefix + "type"));
        typeLabel.setLabelFor(typeCombo);
        panel.add(Box.createHorizontalStrut(3));
        panel.add(typeLabel);
        panel.add(Box.createHorizontalStrut(1));
        panel.add(typeCombo);

        searchField.setColumns(30);

        // Refilters on every edit, so the search applies as the user types, except while
        // applyState sets the text.
        searchField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {

                if (!applyingState) applyRowFilters();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {

                if (!applyingState) applyRowFilters();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

                if (!applyingState) applyRowFilters();
            }
        });

        // Enter moves focus to the next component in the traversal order. Losing focus then
        // triggers focusLost, which pushes navigation with the finished search.
        searchField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                Container root = searchField.getFocusCycleRootAncestor();
                Component next = root.getFocusTraversalPolicy().getComponentAfter(root, searchField);
                if (next != null) {
                    next.requestFocusInWindow();
                }
            }
        });

        searchField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {

                searchFocused = true;
            }

            @Override
            public void focusLost(FocusEvent e) {

                searchFocused = false;

                host.applyNavigation(getSelectedTab(), getSortIndex());
            }
        });

        JLabel searchLabel = new JLabel(Localisation.getText(eventKeyPrefix + "search"));
        searchLabel.setLabelFor(searchField);
        panel.add(Box.createHorizontalStrut(1));
        panel.add(searchLabel);
        panel.add(Box.createHorizontalStrut(3));
        panel.add(searchField);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * Installs a time renderer that uses the shared date format, then fits widths. At construction
     * the table has no rows, so only header widths count at that point.
     */
    private void configureColumns(JTable eventsTable) {

        int timeColIndex = EventTableModel.Column.time.ordinal();

        eventsTable.getColumnModel().getColumn(timeColIndex).setCellRenderer(new DefaultTableCellRenderer() {

            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {

                String s;
                if (value != null && value instanceof Date) {
                    s = dateTimeFormat.format(value);
                } else {
                    s = value == null ? "" : String.valueOf(value);
                }
                return super.getTableCellRendererComponent(table, s, isSelected, hasFocus, row, column);
            }
        });

        fitColumnWidths();
    }

    /**
     * For each view column, the width is the widest preferred renderer width over all visible rows
     * and the header, plus one intercell gap. Filtered-out rows are not measured.
     */
    private void fitColumnWidths() {

        int colCount = table.getColumnCount();
        int rowCount = table.getRowCount();
        int gap = table.getIntercellSpacing().width;
        for(int viewCol = 0;viewCol < colCount;viewCol++) {
            int width = 0;
            for (int row = 0; row < rowCount; row++) {

                TableCellRenderer renderer = table.getCellRenderer(row, viewCol);
                Object value = table.getValueAt(row, viewCol);

                Component component = renderer.getTableCellRendererComponent(
                        table, value, false, false, row, viewCol);

                width = Math.max(component.getPreferredSize().width, width);
            }

            TableColumn column = table.getColumnModel().getColumn(viewCol);

            if (table.getTableHeader() != null) {
                TableCellRenderer headerRenderer = column.getHeaderRenderer();
                if (headerRenderer == null) {
                    headerRenderer = table.getTableHeader().getDefaultRenderer();
                }
                Object headerValue = column.getHeaderValue();
                Component headerComp = headerRenderer.getTableCellRendererComponent(
                        table, headerValue, false, false, 0, viewCol);
                width = Math.max(width, headerComp.getPreferredSize().width);
            }

            width += gap;
            column.setPreferredWidth(width);

            // every column except the message column keeps at least its fitted width
            int modelCol = table.convertColumnIndexToModel(viewCol);
            if (EventTableModel.Column.message.ordinal() != modelCol) {

                column.setMinWidth(width);
                if (EventTableModel.Column.severityIcon.ordinal() == modelCol) {
                	column.setMinWidth(EventTableModel.maxIconWidth + gap * 4);
                	column.setMaxWidth(EventTableModel.maxIconWidth + gap * 4);
                }
            }
        }
    }

    /**
     * Builds one row filter from the type combo, severity combo and search field. A getRowFilter
     * result of null means that control does not restrict rows.
     */
    private void applyRowFilters() {

        applyingFilter = true;

        List<RowFilter<? super EventTableModel, ? super Integer>> rowFilters = new ArrayList<RowFilter<? super EventTableModel, ? super Integer>>(3);

        RowFilter<? super EventTableModel, ? super Integer> rowFilter = typeCombo.getItemAt(typeCombo.getSelectedIndex()).getRowFilter();
        if (rowFilter != null) rowFilters.add(rowFilter);

        rowFilter = severityCombo.getItemAt(severityCombo.getSelectedIndex()).getRowFilter();
        if (rowFilter != null) rowFilters.add(rowFilter);

        RowFilter<? super EventTableModel, ? super Integer> stringRowFilter = null;
        try {
            // A blank or whitespace-only search adds no filter. Otherwise the untrimmed text is
            // compiled as a case-insensitive regular expression.
            if (searchField.getText().trim().length() > 0) {
                stringRowFilter = new MessageFilter(Pattern.compile(searchField.getText(), Pattern.CASE_INSENSITIVE));
            }
        } catch (PatternSyntaxException e1) {
            // an invalid pattern applies no search filter
        }
        if (stringRowFilter != null) rowFilters.add(stringRowFilter);

        // No filters clear the sorter's filter, one filter is installed as it is, and two or three
        // are combined with andFilter, so a row must pass all of them.
        if (rowFilters.size() == 0) {
            sorter.setRowFilter(null);
        } else if (rowFilters.size() == 1) {
            sorter.setRowFilter(rowFilters.get(0));
        } else {
            sorter.setRowFilter(RowFilter.andFilter(rowFilters));
        }

        applyingFilter = false;
    }

    /**
     * Restores a saved state and returns the state actually in effect. Anything that is not an
     * EventsTabState leaves the widgets alone and returns the current state.
     */
    public TabState applyState(TabState tabState) {

        TabState selectedTab = null;

        if (tabState == null || !(tabState instanceof EventsTabState)) {
            selectedTab = getSelectedTab();
        } else {

            applyingState = true;
            final EventsTabState state = (EventsTabState)tabState;
            final TimeMode t = state.getTimeMode();

            // The time mode is restored only while the selector is visible; otherwise the default
            // range stays.
            if (t != null && timeRangeSelector.isVisible()) {
                timeRangeSelector.restoreState(t, state.getPeriod());
            }
            // A sort column of -1 means there was no sort key and clears sorting. Otherwise the
            // saved column and order become the only key.
            if (state.getSortColumn() == -1) {

                table.getRowSorter().setSortKeys(null);

            } else {

                final List<SortKey> sortKeys = new ArrayList<SortKey>(1);

                sortKeys.add(new SortKey(state.getSortColumn(), state.getSortOrder()));

                sorter.setSortKeys(sortKeys);
            }
            // The filter listeners are blocked while applyingState is true, so the restored type,
            // severity and search take effect when loadEvents next calls applyRowFilters.
            if (state.getTypeKey() != null) {
                typeCombo.setSelectedItem(state.getTypeKey());
            }

            if (state.getSeverity() != null) {
                severityCombo.setSelectedItem(state.getSeverity());
            }

            if (state.getSearch() != null) {
                searchField.setText(state.getSearch());
            }

            // The saved event may not be loaded yet, so its id is kept and reselected after the
            // next load. When no id was saved, the current selection is kept instead.
            selectedEventId = state.getId();

            if (selectedEventId == null) {
                selectedEventId = getSelectedEventId();
            }

            applyingState = false;

            // The returned state carries the pending id, because the table may not show that row
            // yet.
            selectedTab = getSelectedTab();

            ((EventsTabState)selectedTab).setId(selectedEventId);
        }

        return selectedTab;
    }

    @Override
    public TabState getTab(SFlowTrendUI.TabId tabType, TabState state) {

        // Applies the state, updates the counter, then starts a query whose results reselect the
        // pending event.
        TabState selected = applyState(state);

        refresh();

        queryRunner.submitQuery(this);

        return selected;
    }

    @Override
    public void clear() {

        queryRunner.submitPrimary(this);
    }

    @Override
    public void getPlaceholder() {

        queryRunner.submitSecondary(this);
    }

    /**
     * Maps the agent name option to the identifier kind used in queries. Any value not listed is
     * reported as an internal error, and null is passed on to runCustomQuery.
     */
    private static HostIdentifierKind getAgentNamePolicy() {

        switch (Options.getInstance().getAgentNamePolicy()) {

        case address:
            return HostIdentifierKind.snmpAddress;
        case agent:
            return HostIdentifierKind.agentAddress;
        case dnsName:
            return HostIdentifierKind.dnsName;
        case sysName:
            return HostIdentifierKind.sysName;
        }

        Debugger.reportInternalErrorMessage("EventsTab.getAgentNamePolicy",
            "Unknown agent name policy: " + Options.getInstance().getAgentNamePolicy());

        return null;
    }

    /**
     * Maps the port name option the same way, also reporting any value not listed and returning
     * null for it.
     */
    private static InterfaceAttribute getInterfaceNamePolicy() {

        switch (Options.getInstance().getPortNamePolicy()) {
        case ifIndex:
            return InterfaceAttribute.ifIndex;
        case ifName:
            return InterfaceAttribute.ifName;
        case ifAlias:
            return InterfaceAttribute.ifAlias;
        }

        Debugger.reportInternalErrorMessage("EventsTab.getInterfaceNamePolicy",
            "Unknown port name policy: " + Options.getInstance().getPortNamePolicy());

        return null;
    }

    /**
     * Merges query results into the table. A null result empties the table and forgets the pending
     * selection. With clear set, existing rows are dropped first; without it, new rows are
     * appended.
     */
    private void loadEvents(QueryResults result, Date start, Date end, boolean live, boolean clear) {

        updatingRows = true;

        if (result == null) {

            table.clearSelection();

            tableModel.clearRows();

            selectedEventId = null;

        } else {

            if (clear) {

                table.clearSelection();

                tableModel.clearRows();
            }

            MetricDimension messageColumn = null;

            MetricDimension interfaceColumn = null;

            // Only the first resolved column of the message and agentInterface keys is used; a
            // key that is absent leaves its column null for ClientEvent.
            for (FieldMetadata.KeyField keyField : result.getFieldMetadata().getKeyFields()) {

                if (keyField.getUnresolved() == SFlowField.message) {
                    messageColumn = keyField.getResolved()[0];
                } else if (keyField.getUnresolved() == SFlowField.agentInterface) {
                    interfaceColumn = keyField.getResolved()[0];
                }
            }

            // Each row is kept only if its time falls in range and its id is new. For example,
            // with start 10:00 and end 11:00, a row at 09:59 is skipped; one at 11:00:30 is
            // skipped unless live; and one already in the table is skipped, which absorbs overlaps
            // between incremental queries.
            for (QueryResults.Row row : result) {

                try {
                    Date time = null;
                    // The event time may arrive as a Date or as a number of milliseconds. Rows
                    // without a usable time are skipped.
                    Object timeObj = row.getObject(SFlowField.eventTime);
                    if (timeObj != null) {
                        if (timeObj instanceof Number) {
                            time = new Date(((Number)timeObj).longValue());
                        } else if (timeObj instanceof Date) {
                            time = (Date)timeObj;
                        }
                    }
                    if (time == null) continue;

                    long id = ((Number)row.getObject(SFlowField.id)).longValue();

                    // skip values before the start
                    if (time.before(start)) continue;

                    // if not fetching live data, don't add values after the end
                    if (!live && time.after(end)) continue;

                    // check it's not already in the table
                    if (tableModel.indexOfEvent(id) != -1) continue;

                    ClientEvent event = new ClientEvent(time, id, row, messageColumn, interfaceColumn);

                    tableModel.addRow(event);

                } catch (QueryUnknownFieldException e) {

                    Debugger.reportInternalError("EventsTable.updateEventsTable", e);

                } catch (IllegalArgumentException e) {

                    Debugger.reportInternalError("EventsTable.updateEventsTable", e);
                }
            }
            // Sorting the model comes first, then the filters are reapplied, which also puts the
            // filters restored by applyState into effect, and only then is the pending id looked
            // up in the view.
            tableModel.refresh();

            applyRowFilters();

            if (selectedEventId != null) {

                selectEventRow(selectedEventId);

                selectedEventId = null;

                int row = table.getSelectedRow();

                if (row != -1) scrollToRow(row);
            }

            // Widths are fitted once, on the first load that yields rows, so the user's later
            // column resizing is kept.
            if (firstLoad && tableModel.getRowCount() > 0) {

                fitColumnWidths();

                firstLoad = false;
            }
        }

        updatingRows = false;
    }

    @Override
    public QueryTask getPrimaryQuery() {

        // The field initialisers run when getPrimaryQuery creates the task, so the range is fixed
        // at that moment even if the selector changes while the query runs.
        return new QueryTask() {

            private final TimePeriod timePeriod = timeRangeSelector.getInterval();

            private final Date start = timePeriod.getStart();

            private final Date end = timePeriod.getEnd();

            private final boolean live = timeRangeSelector.getSelectedRange().isLive();

            private QueryResults result = null;

            private Date lastDate = null;

            @Override
            protected Date getLastDate() {

                return lastDate;
            }

            @Override
            protected void execute(ClientQueryController clientQuery) throws ConnectionException, QueryException {

                result = model.runCustomQuery(start, end, clientQuery, getAgentNamePolicy(), getInterfaceNamePolicy());

                clientQuery.hideView();

                // Records the end of the fetched range as the task's last date.
                lastDate = end;
            }

            @Override
            protected void finish(String errorMessage) {

                // With no selection, the divider is reset to the middle before a full reload
                // replaces every row.
                if (table.getSelectedRow() == -1) {

                    splitPane.setDividerLocation(0.5);
                }

                loadEvents(result, start, end, live, true);
            }
        };
    }

    /**
     * Called to keep a relative range current. A custom range never moves, so it needs no task.
     */
    @Override
    public QueryTask getSecondaryQuery() {

        final TimeMode timeMode = timeRangeSelector.getSelectedRange();

        if (timeMode == TimeMode.custom) return null;

        final TimePeriod period = timeRangeSelector.getInterval();

        // For live ranges no query is made: rows older than the new window start are dropped. The
        // removal fires a data change that loses the selection, so the previous selection is
        // reselected by id.
        if (timeMode.isLive()) {

            final Long selectedId = getSelectedEventId();

            tableModel.removeEventsBefore(period.getStart());

            if (selectedId != null) selectEventRow(selectedId);

            return null;

        } else {

            final Date lastQueryDate = queryRunner.getLastQueryDate();

            final Date start = period.getStart();

            // A fixed range is refetched only when the last fetched date is at or before the new
            // start. For example, for yesterday, a last query ending at 00:00 with a new start of
            // 00:00 triggers a reload, while a last date after the start does not.
            if (lastQueryDate == null || lastQueryDate.after(start))
            {
                return null;
            }

            return new QueryTask() {

                private QueryResults result = null;

                private Date lastDate = null;

                private Date end = null;

                @Override
                protected Date getLastDate() {

                    return lastDate;
                }

                @Override
                protected void execute(ClientQueryController clientQuery)  throws ConnectionException, QueryException {

                    // The query end is built from the period end through MinuteDate and
                    // nextMinute, and that value is recorded as the last date.
                    MinuteDate queryEnd = new MinuteDate(period.getEnd());

                    queryEnd.nextMinute();

                    end = queryEnd;

                    result = model.runCustomQuery(start, end, clientQuery, getAgentNamePolicy(), getInterfaceNamePolicy());

                    lastDate = end;
                }

                @Override
                protected void finish(String errorMessage) {

                    if (result == null) {

                        lastDate = null; // retry the time range

                    } else {

                        selectedEventId = getSelectedEventId();

                        lastDate = end;
                    }

                    // timeMode is not live in this branch, so rows after the end are dropped, and
                    // clear replaces all rows.
                    loadEvents(result, start, end, timeMode.isLive(), true);
                }
            };
        }
    }

    /**
     * Incremental fetch for live ranges. The start is the last fetched date, or the window start
     * when nothing has been fetched yet. The end comes from the newest data time, adjusted with
     * nextMinute.
     */
    @Override
    public QueryTask getTertiaryQuery() {

        if (timeRangeSelector.getSelectedRange().isLive()) {

            final Date lastQueryDate = queryRunner.getLastQueryDate();

            final Date start = lastQueryDate == null ? timeRangeSelector.getInterval().getStart() : lastQueryDate;

            final Date lastDataTime = model.getLastDataTime();

            final MinuteDate end = new MinuteDate(lastDataTime);

            end.nextMinute();

            // No task is built when there is nothing new to fetch.
            if (start.after(end)) return null;

            return new QueryTask() {

                private QueryResults result = null;

                // Starts at the previous date, so the runner still sees the old position until
                // execute succeeds.
                private Date lastDate = lastQueryDate;

                @Override
                protected Date getLastDate() {

                    return lastDate;
                }

                @Override
                protected void execute(ClientQueryController clientQuery) throws ConnectionException, QueryException {

                    result = model.runCustomQuery(start, end, clientQuery, getAgentNamePolicy(), getInterfaceNamePolicy());

                    // The next fetch starts from the last data time rather than from end, so
                    // fetches overlap. loadEvents drops the repeated events by id.
                    lastDate = lastDataTime;
                }

                @Override
                protected void finish(String errorMessage) {

                    // A failed fetch keeps the rows already shown and retries from the same start.
                    if (result == null) {

                        lastDate = lastQueryDate;

                        return;
                    }

                    selectedEventId = getSelectedEventId();

                    // Appends with live set and clear unset, so rows newer than end are kept and
                    // existing rows are not removed.
                    loadEvents(result, start, end, true, false);
                }
            };
        }

        return null;
    }

    @Override
    public SFlowTrendUI.TabId getColumnSpec() {

        // The same id is used as the component name in the constructor.
        return EventsTabState.EVENTS_TYPE;
    }

    /**
     * Selects the row for an id if it is loaded. If the current filter hides that row, its view
     * index is -1 and nothing is selected.
     */
    private void selectEventRow(Long id) {

        int modelRow = tableModel.indexOfEvent(id);

        if (modelRow != -1) {

            int viewRow = table.convertRowIndexToView(modelRow);

            if (viewRow >= 0 && viewRow < table.getRowCount()) {

                table.setRowSelectionInterval(viewRow, viewRow);
            }
        }
    }

    private void scrollToRow(int selectedRow) {

        // The row is a view index; the rectangle covers its first column with spacing included.
        Rectangle rect = table.getCellRect(selectedRow, 0, true);

        if (rect != null) table.scrollRectToVisible(rect);
    }

    @Override
    public int getTabCount() {

        return timeRangeSelector.isCustomSelected() ? 0 : -1;
    }

    /**
     * Returns the model id of the selected view row, or null when nothing is selected or the row
     * does not map back into the view.
     */
    private Long getSelectedEventId() {

        Long id = null;

        int viewRow = table.getSelectedRow();

        if (viewRow != -1 && viewRow < table.getRowCount()) {

            int modelRow = table.convertRowIndexToModel(viewRow);
            if (table.convertRowIndexToView(modelRow) != -1) {
                id = tableModel.getRow(modelRow).getId();
            }
        }

        return id;
    }

    /**
     * Snapshots the widgets as a new state. Only the primary sort key is kept; with no keys, the
     * column is -1 and the order is null, which applyState turns back into an unsorted table.
     */
    @Override
    public TabState getSelectedTab() {

        int sortColumn = -1;

        SortOrder sortOrder = null;

        List<? extends SortKey> sortKeys = sorter.getSortKeys();

        if (sortKeys.size() >= 1) {

            sortColumn = sortKeys.get(0).getColumn();

            sortOrder = sortKeys.get(0).getSortOrder();
        }

        final Long selectedId = getSelectedEventId();

        return new EventsTabState(timeRangeSelector.getSelectedRange(), timeRangeSelector.getInterval(),
                sortColumn, sortOrder, (EventType)typeCombo.getSelectedItem(), (EventSeverityFilter)severityCombo.getSelectedItem(), searchField.getText(), selectedId);
    }

    @Override
    public boolean isSelected(TabState tab) {

        // Any events state matches, whatever its contents.
        return tab instanceof EventsTabState;
    }

    @Override
    public boolean getSortIndex() {

        return true;
    }

    /**
     * Only updates the counter view in the status bar; the table is reloaded by queries, not by
     * this method.
     */
    @Override
    public void refresh() {

        BookmarkDetails.updateCounterView(model.getMainWindow().getStatusBar(), model, true);
    }

    /**
     * Converts the database duration in minutes to whole days, rounding up. For example, 1500
     * minutes gives 1500 / 1440 = 1 with 60 left over, so 2 days. The selector is shown only for
     * durations over 60 minutes.
     */
    @Override
    public void apply(ServerInfo info) {

        final int limit = info.getDatabaseDuration(); // minutes

        final int MINUTES = 24 * 60;

        int days = limit / MINUTES;

        if (limit % MINUTES != 0) days++;

        timeRangeSelector.setRange(days, info.getServerTime(), model.getServerModel().getTimeDelay(TableName.events));

        timeRangeSelector.setVisible(limit > 60);
    }

    @Override
    public void setHelpTopic(IntPair pair) {

        final int limit = pair.getFirst(); // minutes

        final int MINUTES = 24 * 60;

        int days = limit / MINUTES;

        if (limit % MINUTES != 0) days++;

        // When the tab is not on screen, selector changes must not show a tab, so the listener is
        // blocked for the duration of this method.
        if (!isShowing()) applyingState = true;

        // Showing the selector starts it at the default range, and hiding it resets it there.
        // While it stays visible, the current range is kept and only the number of days is
        // updated.
        if (limit > 60) {

            if (!timeRangeSelector.isVisible()) {

                timeRangeSelector.setVisible(true);

                timeRangeSelector.setPeriod(defaultRange, days);

            } else {

                timeRangeSelector.setPeriod(timeRangeSelector.getSelectedRange(), days);
            }

        } else if (timeRangeSelector.isVisible()) {

            timeRangeSelector.setVisible(false);

            timeRangeSelector.setPeriod(defaultRange, days);
        }

        if (!isShowing()) applyingState = false;
    }

    /**
     * Builds pairs of a localisation key and a display value describing a state, or null for other
     * state types. A custom range shows its period instead of its mode name.
     */
    @Override
    public ArrayList<Pair<String, String>> getTabLabels(TabState tab) {

        if (tab == null || !(tab instanceof EventsTabState)) return null;

        ArrayList<Pair<String, String>> list = new ArrayList<Pair<String, String>>();

        EventsTabState state = (EventsTabState)tab;

        String prefix = "tab.state." + eventKeyPrefix;

        String value = state.getTimeMode() == TimeMode.custom ?
                state.getPeriod().toString() :
                state.getTimeMode().toString();

        list.add(new Pair<String, String>(prefix + "time", value));

        list.add(new Pair<String, String>(prefix + "type", state.getTypeKey() == null ? "" : state.getTypeKey().toString()));

        list.add(new Pair<String, String>(prefix + "severity", state.getSeverity().toString()));

        list.add(new Pair<String, String>(prefix + "search", state.getSearch()));

        int sortColumn = state.getSortColumn();

        // The sort line is added only when the column index is inside the table and an order is
        // set. The column name comes from the model, because sort keys use model indices.
        if (sortColumn != -1 && sortColumn < table.getColumnCount()) {

            if (state.getSortOrder() != null) {

                value = tableModel.getColumnName(sortColumn)
                + " (" + TabState.sortOrderLabel(state.getSortOrder()) + ")";
                list.add(new Pair<String, String>(prefix + "sortColumn", value));
            }
        }

        Long id = state.getId();

        list.add(new Pair<String, String>(prefix + "selectedId", id == null ? "" : String.valueOf(id)));

        return list;
    }

    /**
     * Receives selections from the detail panels; a selected item that is a tab state is shown by
     * the host.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {

        if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof TabState) {

            host.show((TabState)e.getItem());
        }
    }

    /**
     * An expanded or selected flag triggers a new query while the tab is visible, keeping the
     * current selection to restore after the reload.
     */
    @Override
    public void onFlagsChanged(FlagsEvent event) {

        if (event.getExpanded() || event.getSelected()) {

            if (isShowing()) {

                selectedEventId = getSelectedEventId();

                queryRunner.submitQuery(this);
            }
        }
    }
}
