package com.elbenia.sflowtrend.chart;

import com.elbenia.sflowtrend.chart.list.ItemEvent2;
import com.elbenia.sflowtrend.chart.list.ItemEvent2.ItemListener2;
import com.elbenia.sflowtrend.chartcontrols.TimePanel;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.ui.ConfigSnapshot;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Paint;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.swing.JPanel;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * A chart of query results over time: one series per key (a flow, a counter) drawn against the
 * results' timestamps. Subclasses make the chart and say which series a row feeds.
 */
public abstract class TrendPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final Paint[] PALETTE = ChartColor.createDefaultPaintArray();

    /** The series data, and the series selected by a click. */
    public class TrendModel {
        private Long selectedId;

        public Long getSelectedId() {
            return selectedId;
        }

        public void setSelectedId(Long id) {
            selectedId = id;
        }

        /** Adds the rows to the series: a delta load extends them (each keeps the period's number of points), a full load starts them. */
        public void setData(QueryResults results, ConfigSnapshot snapshot) {
            TrendPanel.this.snapshot = snapshot;
            MetricDimension time = results.getFieldMetadata().getTimestamp();
            for (QueryResults.Row row : results) {
                try {
                    Object t = row.getObject(time);
                    Date date = t instanceof Date ? (Date) t : new Date(((Number) t).longValue());
                    addRow(row, new Minute(date));
                } catch (QueryUnknownFieldException | RuntimeException e) {
                    // a row without a time or value has nothing to draw
                }
            }
        }
    }

    protected final TimeSeriesCollection dataset = new TimeSeriesCollection();
    protected final LinkedHashMap<String, String[]> keys = new LinkedHashMap<String, String[]>();
    protected ConfigSnapshot snapshot;
    protected Double scale;
    private final TrendModel model = new TrendModel();
    private final int intervalCount;
    private final int[] colourOrder;
    private JFreeChart chart;
    private ChartPanel chartPanel;

    protected TrendPanel(Double scale, int intervalCount, int[] colourOrder) {
        super(new BorderLayout());
        setOpaque(false);
        this.scale = scale;
        this.intervalCount = intervalCount;
        this.colourOrder = colourOrder;
    }

    /** Shows the chart, with the fonts of the tab. */
    protected void setChart(JFreeChart chart, String noDataMessage, Font titleFont, Font tickFont, Font legendFont) {
        this.chart = chart;
        XYPlot plot = chart.getXYPlot();
        plot.setNoDataMessage(noDataMessage);
        if (titleFont != null) chart.getTitle().setFont(titleFont);
        if (tickFont != null) {
            plot.getDomainAxis().setTickLabelFont(tickFont);
            plot.getRangeAxis().setTickLabelFont(tickFont);
        }
        if (legendFont != null && chart.getLegend() != null) chart.getLegend().setItemFont(legendFont);
        chartPanel = new ChartPanel(chart);
        add(chartPanel, BorderLayout.CENTER);
    }

    /** The series of a key, made (in the next colour of the order, keeping the period's points) if new. */
    protected TimeSeries series(String name, String[] keyValues) {
        int index = dataset.getSeriesIndex(name);
        if (index >= 0) return dataset.getSeries(index);
        TimeSeries series = new TimeSeries(name);
        series.setMaximumItemCount(intervalCount);
        dataset.addSeries(series);
        keys.put(name, keyValues);
        int n = dataset.getSeriesCount() - 1;
        if (colourOrder != null && chart != null) {
            chart.getXYPlot().getRenderer().setSeriesPaint(n, PALETTE[colourOrder[n % colourOrder.length] % PALETTE.length]);
        }
        return series;
    }

    protected XYPlot plot() {
        return chart.getXYPlot();
    }

    protected double scaled(double value) {
        return scale == null ? value : value * scale;
    }

    /** Adds one result row to the series it feeds. */
    protected abstract void addRow(QueryResults.Row row, Minute minute) throws QueryUnknownFieldException;

    public TrendModel getModel() {
        return model;
    }

    /** Sets the scale of later values, e.g. 100 / speed to show a rate as a percent of the interface speed. */
    public void setValue(Double scale) {
        this.scale = scale;
    }

    public void setTitles(String title, String subtitle) {
        chart.setTitle(title);
        // the legend is a subtitle too: it stays
        LegendTitle legend = chart.getLegend();
        chart.clearSubtitles();
        if (legend != null) chart.addLegend(legend);
        if (subtitle != null) chart.addSubtitle(new TextTitle(subtitle));
    }

    /** Tells the listener of clicks on series, with the series' key fields and values. */
    public void handleSample(final ItemListener2 listener) {
        chartPanel.addChartMouseListener(new ChartMouseListener() {
            @Override
            public void chartMouseClicked(ChartMouseEvent event) {
                if (!(event.getEntity() instanceof XYItemEntity) || snapshot == null) return;
                String name = (String) dataset.getSeriesKey(((XYItemEntity) event.getEntity()).getSeriesIndex());
                model.setSelectedId((long) name.hashCode());
                String[] values = keys.get(name);
                if (values != null) listener.itemClicked(new ItemEvent2(TrendPanel.this, keyFields(), values));
            }

            @Override
            public void chartMouseMoved(ChartMouseEvent event) {
            }
        });
    }

    /** The key fields of the series, as in the snapshot. */
    protected MetricDimension[] keyFields() {
        ConfigSnapshot.EntryValues[] entries = snapshot.getEntries();
        MetricDimension[] fields = new MetricDimension[entries.length];
        for (int i = 0; i < entries.length; i++) fields[i] = entries[i].getKey();
        return fields;
    }

    /** Shows the time range the user zooms the chart to in the time panel. */
    public void addTrendListener(final TimePanel timePanel) {
        chart.getXYPlot().getDomainAxis().addChangeListener(e -> {
            DateAxis axis = (DateAxis) chart.getXYPlot().getDomainAxis();
            timePanel.setInterval(axis.getMinimumDate(), axis.getMaximumDate());
        });
    }
}
