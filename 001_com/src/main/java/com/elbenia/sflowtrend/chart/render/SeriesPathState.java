package com.elbenia.sflowtrend.chart.render;

import java.awt.geom.GeneralPath;

import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

/**
 * State for persistent path. Only the path and pending data set are given
 * back.
 *
 */
public class SeriesPathState extends XYItemRendererState {

    /**
     * Public so the renderer can add to the path across items of one series before drawing it.
     */
    public GeneralPath path    = new GeneralPath();
    /**
     * True while the path holds segments that have not been drawn yet.
     */
    private boolean    pending = false;

    /**
     * Constructor.
     *
     * @param p2d
     */
    public SeriesPathState(PlotRenderingInfo p2d) {
        super(p2d);
    }

    /**
     * Get pending data.
     *
     * @return true if data is pending.
     */
    public boolean getPending() {
        return pending;
    }

    /**
     * Set pending state.
     *
     * @param pending to set.
     */
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Start a new series pass. Used to clear the path.
     *
     *
     * @param dataset
     * @param series
     * @param firstItem
     * @param lastItem
     * @param pass
     * @param passCount
     */
    @Override
    public void startSeriesPass(XYDataset dataset, int series, int firstItem, int lastItem, int pass, int passCount) {
        // Reset before each series pass so segments from the previous series or pass do not carry
        // into this one.
        path.reset();
        pending = false;
        super.startSeriesPass(dataset, series, firstItem, lastItem, pass, passCount);
    }
}
