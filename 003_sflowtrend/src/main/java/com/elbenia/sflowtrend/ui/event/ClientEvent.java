/*
 * Holds one event read from a query result row and renders it as a detail panel for the events
 * view. The constructor copies the row's event type, severity, message, interface, agent,
 * interface index and threshold fields. createDetailPanel then stacks base rows, threshold rows
 * and follow-up link rows, in that order, into a two-column grid. Threshold rows and the link to a
 * chart around the event time appear only when the row carried a threshold type. Clicking a link
 * hands its prepared tab state to the panel's openTab.
 */
package com.elbenia.sflowtrend.ui.event;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query2.QueryResults.Row;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.event.EventType;
import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.chartcontrols.ThresholdIndicatorData;
import com.elbenia.sflowtrend.chartcontrols.ThresholdSlider;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.threshold.IfCountersThresholdType;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.ui.AppProps;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.Interface;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;
import com.elbenia.sflowtrend.ui.tabstate.ChartTabState;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class ClientEvent { 
    
    /**
     * Localisation key for the follow-up link text; the keys below label the detail rows and the
     * border title.
     */
    private static final String THRESHOLD_CHART_KEY = "event.threshold.ifCounters.chart";
    
    private static final String FOLLOW_UP_KEY = "event.followUp";
    private static final String TITLE_KEY = "event.title";
    private static final String SEVERITY_KEY = "event.severity";

    private static final String TIME_KEY = "event.time";

    private static final String TYPE_KEY = "event.type";

    private static final String ID_KEY = "event.id";
    
    private static final String MESSAGE_KEY = "event.message";
    
    private static final String INTERFACE_KEY = "event.interface";
    
    private static final String THRESHOLD_VALUE_KEY = "event.threshold.value";
    
    private static final String METRIC_KEY = "event.metric";

    /**
     * Event time; shown in the detail panel and used as the centre of the linked chart's hour-long
     * window.
     */
    private Date time;
    private long id;
    private EventType eventType;
    private Severity severity;
    private String message;
    private String interfaceName;
    private String agent;
    /**
     * Interface index from the row; stays 0 when the row holds no number there, and is used to
     * find the interface for the follow-up chart.
     */
    private long ifIndex;
    /**
     * Set only when the row has a non-empty threshold type; null switches off both the threshold
     * rows and the follow-up link.
     */
    private IfCountersThresholdType thresholdType;
    /**
     * Current threshold magnitude shown on the slider; stays 0 when the row holds no number there.
     */
    private int thresholdMagnitude;
    
    /**
     * Padding around every cell of the detail grid.
     */
    private static final Insets INSETS = new Insets(2, 5, 2, 5);

    
    
    /**
     * Reads the fixed fields by SFlowField, and the message and interface from the columns the
     * caller passes. Enum names must match exactly: an unknown event type, severity or threshold
     * type string makes valueOf throw IllegalArgumentException, so no half-built event is
     * returned.
     */
    public ClientEvent(Date time, long id, Row row, MetricDimension messageColumn, MetricDimension interfaceColumn) throws QueryUnknownFieldException, IllegalArgumentException {
        this.time = time;
        this.id = id;
        this.eventType = EventType.valueOf(row.getString(SFlowField.eventType));
        this.severity = Severity.valueOf(row.getString(SFlowField.severity));
        this.message = row.getString(messageColumn);
        this.interfaceName = row.getString(interfaceColumn);
        this.agent = row.getString(SFlowField.agent);
        Object value = row.getObject(SFlowField.ifIndex);
        if(value instanceof Number) {
            this.ifIndex = ((Number)value).longValue();
        }
        String string = row.getString(SFlowField.thresholdType);
        if(string != null && !string.isEmpty()) {
            thresholdType = IfCountersThresholdType.valueOf(string);
        }
        value = row.getObject(SFlowField.currThresholdMagnitude);
        if(value instanceof Number) {
            thresholdMagnitude = ((Number)value).intValue();
        }
    }

    /**
     * Adds one label/value pair as a grid row. The label takes the next-to-last cell (RELATIVE),
     * right-aligned with no extra width; the field ends the row (REMAINDER) and gets all spare
     * width through weightx 1. The field takes the panel background so text areas blend in. With
     * expand, a vertical glue row with weighty 1 soaks up spare height so rows stay at the top;
     * weighty remains set on c afterwards.
     */
    private static void addRow(JPanel panel, GridBagConstraints c, String label, JComponent field, boolean expand) {
        JLabel l = new JLabel(label, JLabel.TRAILING);
        l.setLabelFor(field);
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.LINE_END;
        panel.add(l, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.LINE_START;
        field.setBackground(panel.getBackground());
        panel.add(field, c);
        if(expand) {
            c.weighty = 1.0;
            panel.add(Box.createVerticalGlue(), c);
        }
    }
    
    private static JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.PLAIN));
        return label;
    }
    
    /**
     * Value cell: a non-wrapping, transparent text area in plain font, so long values keep one
     * line and the panel shows behind them.
     */
    private static TextAreaPanel createValueField(String message) {
        TextAreaPanel value = new TextAreaPanel(message);
        value.setLineWrap(false);
        value.setOpaque(false);
        value.setTextFont(value.getTextFont().deriveFont(Font.PLAIN));
        return value;
    }
    
    /**
     * Passes expand only for the last row, so a non-empty list is followed by a single glue row;
     * an empty list adds nothing.
     */
    private static void addRows(JPanel panel, GridBagConstraints c, List<Pair<String, JComponent>> rows) {
        for(int i = 0; i < rows.size(); i++) {
            addRow(panel, c, rows.get(i).getFirst(), rows.get(i).getSecond(), i == rows.size() - 1);
        }
    }
    
    public final long getId() {
        return id;
    }

    public final Date getTime() {
        return time;
    }

    final EventType getEventType() {
        return eventType;
    }

    public final Severity getSeverity() {
        return severity;
    }
    
    public String getMessage() {
        return message;
    }

    /**
     * Builds the panel in a fixed order: five base rows, then any threshold rows, then one
     * clickable follow-up row per link. Only then are they laid out, so the glue lands after the
     * last one. For a threshold event whose agent and interface are found, that is 5 + 3 + 1 = 9
     * rows. The border title fills TITLE_KEY with the text found under event.type.<event type
     * name>.
     */
    public EventDetailPanel createDetailPanel(DateFormat dateFormat) {
        EventDetailPanel panel = new EventDetailPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = INSETS;
        
        List<Pair<String, JComponent>> baseRows = getBaseRows(dateFormat);
        List<Pair<String, JComponent>> thresholdRows = getThresholdRows();
        if(thresholdRows != null) {
            baseRows.addAll(thresholdRows);
        }
        List<Pair<String, TabState>> linkRows = getLinkRows();
        if(linkRows != null) {
            for(Pair<String, TabState> pair : linkRows) {
                JLabel chartLabel = createLabel(pair.getFirst());
                chartLabel.setFont(chartLabel.getFont().deriveFont(EventDetailPanel.getLinkFontStyle()));
                // Each click passes the prepared tab state to the panel, which opens that tab; the
                // hand cursor and link font mark the label as clickable.
                chartLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        panel.openTab(pair.getSecond());
                    }
                });
                chartLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                baseRows.add(new Pair<String, JComponent>(Localisation.getText(FOLLOW_UP_KEY), chartLabel));
            }
        }
        addRows(panel, c, baseRows);
        Border outside = BorderFactory.createEtchedBorder();
        panel.setBorder(
                BorderFactory.createTitledBorder(outside, Localisation.getText(TITLE_KEY, Localisation.getText(TYPE_KEY + '.' + eventType.name()))));
        return panel;
    }

    /**
     * labels and values are parallel arrays: entry i of each forms row i, in the order id, time,
     * type, severity, message. The time is formatted with the caller's DateFormat, and the type
     * and severity use the default locale.
     */
    private List<Pair<String, JComponent>> getBaseRows(DateFormat dateFormat) {
        List<Pair<String, JComponent>> rows = new ArrayList<Pair<String,JComponent>>(5);
        String[] labels = {Localisation.getText(ID_KEY), Localisation.getText(TIME_KEY), Localisation.getText(TYPE_KEY), Localisation.getText(SEVERITY_KEY), Localisation.getText(MESSAGE_KEY)};
        String[] values = {String.valueOf(id), dateFormat.format(time), eventType.getNode().getLocalisedString(Locale.getDefault()), severity.toLabel().getLocalisedString(Locale.getDefault()), message};
        for(int i = 0; i < labels.length; i++) {
            rows.add(new Pair<String, JComponent>(labels[i], createValueField(values[i])));
        }
        return rows;
    }

    /**
     * Adds metric, interface and a threshold slider when thresholdType is set; otherwise it
     * returns an empty list. The slider spans 0 to 100, takes its marginal and critical marks from
     * the application properties and shows thresholdMagnitude. Its tooltip gives the critical mark
     * with a percent sign, so a critical property of 80 reads 80%.
     */
    private List<Pair<String, JComponent>> getThresholdRows() {
        List<Pair<String, JComponent>> rows = new ArrayList<Pair<String,JComponent>>();
        if(thresholdType != null) {
            rows.add(new Pair<String, JComponent>(Localisation.getText(METRIC_KEY), createValueField(thresholdType.toMetric().getLocalisedString(Locale.getDefault()))));
            rows.add(new Pair<String, JComponent>(Localisation.getText(INTERFACE_KEY), createValueField(interfaceName)));
            ThresholdIndicatorData thresholdData = new ThresholdIndicatorData(0, 100, AppProps.getInt("threshold.marginal"), AppProps.getInt("threshold.critical"));
            thresholdData.setValue(thresholdMagnitude);
            ThresholdSlider slider = new ThresholdSlider(thresholdData);
            slider.setToolTipText(String.valueOf(thresholdData.getCritical()) + '%');
            rows.add(new Pair<String, JComponent>(Localisation.getText(THRESHOLD_VALUE_KEY), slider));
        }
        return rows;
    }

    /**
     * @return a list of links to follow up tabs, empty if no follow ups apply.
     */
    private List<Pair<String, TabState>> getLinkRows() {
        List<Pair<String, TabState>> links = new ArrayList<Pair<String,TabState>>();
        if(thresholdType != null) {
            try {
                // Resolves the event's agent from its address text and then the interface by
                // ifIndex; if either is not found, no link is made.
                LocalClient controller = SFlowTrend.getInstance().getController();
                ClientSFlowAgent clientAgent = controller.getAgentByAddress(NetworkAddress.parse3(agent));
                if(clientAgent != null) {
                    Interface interfaze = clientAgent.getInterfaceInfo(ifIndex);
                    if(interfaze != null) {
                        ChartType chartType;
                        String[] legendOverride;
                        // Utilization thresholds open the utilization chart with its own legend;
                        // every other threshold type opens the counters chart with a legend taken
                        // from legend.<threshold type name>.
                        if(thresholdType == IfCountersThresholdType.utilization) {
                            chartType = ChartType.utilization;
                            legendOverride = null;
                        } else {
                            chartType = ChartType.counters;
                            legendOverride = new String[] { Localisation.getText("legend." + thresholdType.name()) };
                        }
                        // Charts the first column that the chart type lists for getFields(false).
                        ChartColumn chartColumn = chartType.getFields(false).get(0);
                        // The window spans 30 minutes either side of the event: subtract 30, then
                        // add 60 to the same calendar. An event at 10:15 gives 09:45 to 10:45.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(getTime());
                        calendar.add(Calendar.MINUTE, -30);
                        Date start = calendar.getTime();
                        calendar.add(Calendar.MINUTE, 60);
                        Date end = calendar.getTime();
                        // Flow-based chart types go to the flows tab, others to the counters tab.
                        SFlowTrendUI.TabId tabId = chartType.isFlowBased() ? SFlowTrendUI.TabId.flows : SFlowTrendUI.TabId.counters;
                        TimePeriod timePeriod = null;
                        // If the period is rejected, the error is reported and the link is still
                        // added, with a null time period.
                        try {
                            timePeriod = new TimePeriod(start, end, 60, 1, false);
                        } catch(IllegalArgumentException e) {
                            Debugger.reportInternalError("ClientEvent.getLinks", e);
                        }
                        ChartTabState state = new ChartTabState(tabId, clientAgent, interfaze, chartType, chartColumn, Boolean.FALSE, null, legendOverride, TimeMode.custom, timePeriod);
                        links.add(new Pair<String, TabState>(Localisation.getText(THRESHOLD_CHART_KEY), state));
                    }
                }
            }  catch(Exception e) {
                // A failure while resolving the agent or building the state is reported and leaves
                // the list empty, so the panel shows no follow-up row instead of failing.
                Debugger.reportInternalError("ClientEvent.getLinks", e);
            }
        }
        return links;
    }
}
