package com.elbenia.sflowtrend.chart;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.ui.ConfigSnapshot;

import java.awt.Font;
import java.util.Arrays;

import org.jfree.chart.ChartFactory;
import org.jfree.data.time.Minute;

/**
 * The chart of a counters query: the ingress and egress series of each counter, named by the
 * legend, over time. Only the selected series are shown.
 */
public class CounterChartPanel extends TrendPanel {

    private static final long serialVersionUID = 1L;
    private final String[] legend;
    private String[] selected;

    /**
     * @param intervalCount the number of points of the period
     * @param enabled whether series can be chosen
     * @param scale the factor of the values, or null
     * @param seriesNames the names of the value axis: of the values, then of the scaled values (a percent)
     * @param legend the names of the counters, or of the series: the total or the ingress and egress of each counter in turn
     * @param colourOrder the order of the series colours
     */
    public CounterChartPanel(int intervalCount, boolean enabled, Double scale, String[] seriesNames, String title, String subtitle,
            String[] legend, int[] colourOrder, Font titleFont, Font tickFont, Font legendFont, Font captionFont, String noDataMessage) {
        super(scale, intervalCount, colourOrder);
        this.legend = legend == null ? new String[0] : legend;
        setChart(ChartFactory.createTimeSeriesChart(title, null, seriesNames == null || seriesNames.length == 0 ? null : seriesNames[scale == null ? 0 : seriesNames.length - 1],
            dataset, true, true, false), noDataMessage, titleFont, tickFont, legendFont);
        setTitles(title, subtitle);
    }

    /** The names of the series shown. */
    public String[] getSelectedValues() {
        return selected != null ? selected : legend;
    }

    public void setSelectedValues(String[] names) {
        selected = names;
        showSelected();
    }

    private void showSelected() {
        // A counter's name ("Unicasts", from a threshold or the dashboard) selects its in and out series.
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            String name = (String) dataset.getSeriesKey(i);
            boolean shown = selected == null || Arrays.stream(selected).anyMatch(s -> name.equals(s) || name.startsWith(s + " "));
            plot().getRenderer().setSeriesVisible(i, shown);
        }
    }

    @Override
    protected void addRow(QueryResults.Row row, Minute minute) throws QueryUnknownFieldException {
        ConfigSnapshot.LinkTriple[] groups = snapshot.getGroups();
        // with one legend name per counter, the name is its total's, and "In" and "Out" follow it for ingress and egress
        String[] directions = { "", " " + ServerResource.shortLabelIngress.format(), " " + ServerResource.shortLabelEgress.format() };
        for (int g = 0, n = 0; g < groups.length; g++) {
            ValueExpression[] fields = { groups[g].getFirst(), groups[g].getSecond(), groups[g].getThird() };
            for (int k = 0; k < fields.length; k++) {
                ValueExpression field = fields[k];
                if (field == null) continue;
                String name = legend.length == groups.length ? legend[g] + directions[k] : n < legend.length ? legend[n] : field.getName();
                n++;
                series(name, null).addOrUpdate(minute, scaled(row.getDouble(field)));
            }
        }
        showSelected();
    }
}
