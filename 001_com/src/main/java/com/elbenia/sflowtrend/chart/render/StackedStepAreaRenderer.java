/*
 * Draws stacked XY areas from a TableXYDataset, one filled outline per series. Each drawItem call
 * adds a point at the cumulative stack top for that series and item, and at the series' last item
 * the outline is closed down to the zero line and filled. initialise returns a SeriesPathState
 * without calling the superclass and sets reverse series order. The highest series, whose outline
 * spans from zero to the full stack, is therefore painted first, and each lower series is painted
 * over it.
 */
package com.elbenia.sflowtrend.chart.render;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYDataset;

public class StackedStepAreaRenderer
    extends StackedXYAreaRenderer2
{
    private static final long serialVersionUID = 1L;

    /**
     * Sums the y values of series 0 to series-1 at one item, negatives into index 0 and positives
     * into index 1, skipping NaN. For values 5, -2 and 3 in series 0 to 2, a call for series 3
     * gives [-2, 8]; a call for series 0 gives [0, 0].
     */
    private static double[] sumSignedValues(
        TableXYDataset dataset, int series, int item)
    {
        int seriesCount  = series;
        double[] values   = new double[2];
        for (int s = 0; s < seriesCount; s++) {
            double yValue = dataset.getYValue(s, item);
            if (!Double.isNaN(yValue)) {
                if (yValue >= 0) {
                    values[1] += yValue;
                } else {
                    values[0] += yValue;
                }
            }
        }
        return values;
    }

    public StackedStepAreaRenderer() {
        this(null, (XYURLGenerator) null);
    }

    public StackedStepAreaRenderer(
        XYToolTipGenerator toolTipGenerator,
        XYURLGenerator     urlGenerator)
    {
        super(toolTipGenerator, urlGenerator);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof StackedStepAreaRenderer) && super.equals(obj);
    }

    @Override
    public XYItemRendererState initialise(
        Graphics2D g2,
        Rectangle2D dataArea,
        XYPlot plot,
        XYDataset dataset,
        PlotRenderingInfo info)
    {
        plot.setSeriesRenderingOrder(SeriesRenderingOrder.REVERSE);
        SeriesPathState state = new SeriesPathState(info);
        return(state);
    }

    @Override
    public void drawItem(
        Graphics2D g2,
        XYItemRendererState state,
        Rectangle2D dataArea,
        PlotRenderingInfo info,
        XYPlot plot,
        ValueAxis domainAxis,
        ValueAxis rangeAxis,
        XYDataset dataset,
        int series,
        int item,
        CrosshairState crosshairState,
        int pass)
    {
        float y1, baseY;
        double xValue, yValue;
        double[] values1;
        // The cast needs a TableXYDataset, so any other dataset type throws ClassCastException
        // here.
        TableXYDataset tableDataset = (TableXYDataset) dataset;

        RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
        RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
        baseY = (float) rangeAxis.valueToJava2D(0.0, dataArea, yAxisLocation);

        SeriesPathState stackedPathRenderState = (SeriesPathState) state;
        GeneralPath seriesPath = stackedPathRenderState.path;

        xValue = dataset.getXValue(series, item);
        yValue = dataset.getYValue(series, item);
        // A NaN value counts as zero, so at that item this series' top follows the stack below it.
        if (Double.isNaN(yValue)) {
            yValue = 0;
        }
        values1 = sumSignedValues(tableDataset, series, item);
        // The top of this series is its value added to the same-sign sum below it; on [-2, 8], a
        // value of 3 plots at 11 while -1 plots at -3.
        y1 = (float) rangeAxis.valueToJava2D(yValue + (yValue >= 0 ? values1[1] :
            values1[0]), dataArea, yAxisLocation);
        float x = (float) domainAxis.valueToJava2D(xValue, dataArea, xAxisLocation);

        if (getRoundXCoordinates()) {
            x = (float) Math.round(x);
        }

        boolean isVertical = plot.getOrientation() == PlotOrientation.VERTICAL;

        // The pending flag means the path already has a start point; otherwise the path begins on
        // the zero line and rises to this item's top.
        if (stackedPathRenderState.getPending()) {
            if (isVertical) {
                seriesPath.lineTo(x, y1);
            }
            else {
                seriesPath.lineTo(y1, x);
            }
        }
        else {
            stackedPathRenderState.setPending(true);
            if (isVertical) {
                seriesPath.moveTo(x, baseY);
                seriesPath.lineTo(x, y1);
            }
            else {
                seriesPath.moveTo(baseY, x);
                seriesPath.lineTo(y1, x);
            }
        }

        // Closing and filling wait for the last item index reported by the state, and the fill
        // happens only in pass 0.
        if (item == stackedPathRenderState.getLastItemIndex()) {
            if (isVertical) {
                seriesPath.lineTo(x, baseY);
            }
            else {
                seriesPath.lineTo(baseY, x);
            }
            seriesPath.closePath();

            Paint paint = getItemPaint(series, item);
            if (pass == 0) {
                g2.setPaint(paint);
                g2.fill(seriesPath);
            }
        }
    }
}
