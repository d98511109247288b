package com.elbenia.sflowtrend.chart;

import com.elbenia.sflowtrend.query.FieldType;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.ui.ConfigSnapshot;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.data.time.Minute;

/** The top-N chart of a flows query: one series per flow key, the N largest, over time. */
public class SeriesChartPanel extends TrendPanel {

    private static final long serialVersionUID = 1L;
    private final int maxRows;
    private final JPanel legendBar = new JPanel(new FlowLayout(FlowLayout.LEADING));

    /**
     * @param maxRows the most series drawn
     * @param intervalCount the number of points of the period
     * @param scale the factor of the values, or null
     * @param seriesNames the names of the value axis: of the values, then of the scaled values (a percent)
     * @param entries the key fields of the results
     * @param colourOrder the order of the series colours
     */
    public SeriesChartPanel(int maxRows, int intervalCount, Double scale, String[] seriesNames, String title, String subtitle,
            String[] legend, ConfigSnapshot.EntryValues[] entries, Font titleFont, Font tickFont, Font legendFont, Font captionFont,
            int[] colourOrder, String noDataMessage) {
        super(scale, intervalCount, colourOrder);
        this.maxRows = maxRows;
        setChart(ChartFactory.createTimeSeriesChart(title, null, seriesNames == null || seriesNames.length == 0 ? null : seriesNames[scale == null ? 0 : seriesNames.length - 1],
            dataset, true, true, false), noDataMessage, titleFont, tickFont, legendFont);
        setTitles(title, subtitle);
        legendBar.setOpaque(false);
        add(legendBar, java.awt.BorderLayout.PAGE_END);
    }

    /**
     * Adds a button that acts on the selected series: its action command is the series' first key
     * value of the given type, e.g. the address of a host.
     */
    public void addLegend(final FieldType type, String label, String tooltip, final ActionListener listener) {
        JButton button = new JButton(label);
        button.setToolTipText(tooltip);
        button.addActionListener(e -> {
            Long selected = getModel().getSelectedId();
            if (selected == null || snapshot == null) return;
            MetricDimension[] fields = keyFields();
            for (String name : keys.keySet()) {
                if (name.hashCode() != selected.longValue()) continue;
                String[] values = keys.get(name);
                for (int i = 0; i < fields.length && i < values.length; i++) {
                    if (fields[i] instanceof SFlowField && ((SFlowField) fields[i]).getDataType() == type) {
                        listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, values[i]));
                        return;
                    }
                }
            }
        });
        legendBar.add(button);
    }

    @Override
    protected void addRow(QueryResults.Row row, Minute minute) throws QueryUnknownFieldException {
        ConfigSnapshot.EntryValues[] entries = snapshot.getEntries();
        String[] values = new String[entries.length];
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < entries.length; i++) {
            values[i] = row.getString(entries[i].getKey());
            MetricDimension shown = entries[i].getValues() == null || entries[i].getValues().length == 0 ? entries[i].getKey() : entries[i].getValues()[0];
            if (i > 0) name.append(", ");
            // an address not (yet) resolved to a name shows as itself
            String shownValue = row.getString(shown);
            name.append(shownValue.isEmpty() ? values[i] : shownValue);
        }
        if (dataset.getSeriesIndex(name.toString()) < 0 && dataset.getSeriesCount() >= maxRows) return;
        series(name.toString(), values).addOrUpdate(minute, scaled(row.getDouble(snapshot.getGroups()[0].getFirst())));
    }
}
