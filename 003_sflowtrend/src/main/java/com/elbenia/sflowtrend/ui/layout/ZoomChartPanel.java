package com.elbenia.sflowtrend.ui.layout;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/** The chart panel of the desktop's charts: a JFreeChart panel that zooms with the mouse. */
public class ZoomChartPanel extends ChartPanel {

    private static final long serialVersionUID = 1L;

    public ZoomChartPanel(JFreeChart chart) {
        // Uses ChartPanel's defaults, which include zooming with the mouse.
        super(chart);
    }
}
