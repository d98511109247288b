/*
 * Draws a stacked category area chart by building one closed outline per series across all columns
 * and filling it once the last column is reached. initialise hands out a fresh PathRendererState
 * for each draw and forces descending row order. drawItem, called per series and column, extends
 * that series' path to the top of its stack. Each outline runs from the zero line up to the
 * cumulative top, so it also covers the series beneath it; drawing higher series first lets each
 * lower series paint over them, leaving visible bands.
 */
package com.elbenia.sflowtrend.chart.render;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.util.SortOrder;
import org.jfree.data.DataUtils;
import org.jfree.data.category.CategoryDataset;

public class StackedCategoryPathRenderer
    extends StackedAreaRenderer
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds one <code>GeneralPath</code> per series, keyed by the series
     * index.
     */
    public static class PathRendererState
        extends CategoryItemRendererState
    {
        /**
         * Filled in by drawItem as columns arrive; a missing entry means the series' first column
         * has not been drawn yet in this pass.
         */
        public HashMap<Integer, GeneralPath> paths;

        public PathRendererState(PlotRenderingInfo info) {
            super(info);
            paths = new HashMap<Integer, GeneralPath>();
        }
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof StackedCategoryPathRenderer) && super.equals(obj);
    }

    @Override
    public CategoryItemRendererState initialise(
        Graphics2D         g2,
        Rectangle2D        dataArea,
        CategoryPlot       plot,
        int                width,
        PlotRenderingInfo  info)
    {
        // The superclass state is used only to copy the visible-series array, which the stack sums
        // and percentage totals need.
        CategoryItemRendererState superState = super.initialise(g2, dataArea, plot, width, info);
        plot.setRowRenderingOrder(SortOrder.DESCENDING);
        PathRendererState state = new PathRendererState(info);
        state.setVisibleSeriesArray(superState.getVisibleSeriesArray());
        return(state);
    }

    @Override
    public void drawItem(
        Graphics2D         g2,
        CategoryItemRendererState state,
        Rectangle2D        dataArea,
        CategoryPlot       plot,
        CategoryAxis       domainAxis,
        ValueAxis          rangeAxis,
        CategoryDataset    dataset,
        int                series,
        int                column,
        int                pass)
    {
        // do not draw if the series is invisible
        if (!isSeriesVisible(series))  return;

        float x, y0, y1;
        double value = 0.0;

        Number n = dataset.getValue(series, column);
        if (n != null) {
            value = n.doubleValue();
            // Percent mode divides by the column total of the visible series; values 30 and 10 in
            // one column become 0.75 and 0.25.
            if (getRenderAsPercentages()) {
                value = value / DataUtils.calculateColumnTotal(
                    dataset, column, state.getVisibleSeriesArray());
            }
        }

        double[] stackValues = getStackValues(dataset, series, column,
            state.getVisibleSeriesArray());

        // getStackValues gives the negative and positive sums of the series stacked below. A
        // positive value builds on the positive sum and a negative one on the negative sum, so
        // sums [-2, 8] with value 3 give a top of 11.
        double valueL = value >= 0.0 ? stackValues[1] : stackValues[0];
        double total = value + valueL;

        RectangleEdge location = plot.getDomainAxisEdge();
        double xx = domainAxis.getCategoryMiddle(column,
            getColumnCount() , dataArea, location);
        x = (float) xx;
        y0 = (float) rangeAxis.valueToJava2D(0.0, dataArea,
            plot.getRangeAxisEdge());

        PathRendererState pathState = (PathRendererState)state;
        GeneralPath path = pathState.paths.get(series);
        // A series with no path yet starts on the zero line and rises to its first top; later
        // columns join with straight lines.
        boolean firstPoint = false;
        if (path == null) {
            firstPoint = true;
            path = new GeneralPath();
            pathState.paths.put(series,  path);
        }

        y1 = (float) rangeAxis.valueToJava2D(total, dataArea,
            plot.getRangeAxisEdge());

        boolean isVertical = plot.getOrientation() == PlotOrientation.VERTICAL;
        if (!firstPoint) {
            if (isVertical) {
                path.lineTo(x, y1);
            }
            else {
                path.lineTo(y1, x);
            }
        }
        else {
            if (isVertical) {
                path.moveTo(x, y0);
                path.lineTo(x, y1);
            }
            else {
                path.moveTo(y0, x);
                path.lineTo(y1, x);
            }
        }

        // Only at the last column is the outline brought back to the zero line, closed and filled,
        // and only in pass 0. This needs each series' columns to arrive in ascending order so that
        // the path is complete by then.
        if (column == getColumnCount() - 1) {
            // close the path, up to the x-axis and back to 0...
            if (isVertical) {
                path.lineTo(x, y0);
            }
            else {
                path.lineTo(y0, x);
            }
            path.closePath();

            Paint itemPaint = getItemPaint(series, column);
            if (pass == 0) {
                g2.setPaint(itemPaint);
                g2.fill(path);
            }
        } else if (pass == 1){
            drawItemLabel(g2, plot.getOrientation(), dataset,
              series, column, xx, y1, (value < 0.0));
        }
    }
}
