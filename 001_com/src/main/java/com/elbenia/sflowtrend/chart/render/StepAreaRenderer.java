/*
 * Draws each XY series as one filled area between its points and the zero line, with an optional
 * outline, and gives each item a clickable entity. drawItem adds each visible item's point to the
 * series path held in SeriesPathState and closes and fills it at the last item. It also updates
 * the crosshair for every visible item and, when entity info is collected, registers a hotspot
 * built by createPolygon. initialise returns a fresh SeriesPathState and sets reverse series order
 * so the first series is painted last.
 */
package com.elbenia.sflowtrend.chart.render;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.xy.XYDataset;

public class StepAreaRenderer
    extends XYAreaRenderer2
{
    private static final long serialVersionUID = 1L;

    /**
     * Builds the hotspot for one item. The polygon rises from the base at the midpoint with the
     * previous item, passes through the midpoints of the two neighbouring segments and the item's
     * own point, and drops to the base at the midpoint with the next item. For neighbours at 100
     * and 180 px around an item at 140 px, it covers 120 to 160 px.
     */
    private static GeneralPath createPolygon(
        Rectangle2D dataArea,
        XYPlot      plot,
        ValueAxis   domainAxis,
        ValueAxis   rangeAxis,
        XYDataset   dataset,
        int         series,
        int         item,
        double      x1,
        double      y1,
        double      baseY)
    {
        double x0, y0, x2, y2;
        // At the first item the previous index clamps to the item itself, so the left edge sits at
        // the item's own x; the next index clamps the same way at the last item.
        int lastItem = Math.max(item - 1, 0);
        x0 = dataset.getXValue(series, lastItem);
        double yo = dataset.getYValue(series, lastItem);
        // A NaN neighbour counts as zero, matching how drawItem plots NaN.
        y0 = (Double.isNaN(yo) ? 0.0 : yo);
        x0 = domainAxis.valueToJava2D(x0, dataArea, plot.getDomainAxisEdge());
        y0 = rangeAxis.valueToJava2D(y0, dataArea, plot.getRangeAxisEdge());

        int itemCount = dataset.getItemCount(series);
        int nextItem = Math.min(item + 1, itemCount - 1);
        x2 = dataset.getXValue(series, nextItem);
        yo = dataset.getYValue(series, nextItem);
        y2 = (Double.isNaN(yo) ? 0.0 : yo);
        x2 = domainAxis.valueToJava2D(x2, dataArea, plot.getDomainAxisEdge());
        y2 = rangeAxis.valueToJava2D(y2, dataArea, plot.getRangeAxisEdge());

        GeneralPath path = new GeneralPath();
        // In horizontal plots the range value is the screen x, so each coordinate pair is swapped.
        if (plot.getOrientation() == PlotOrientation.HORIZONTAL) {
            moveTo(path, baseY, (x0 + x1) / 2.0);
            lineTo(path, (y0 + y1) / 2.0, (x0 + x1) / 2.0);
            lineTo(path, y1, x1);
            lineTo(path, (y1 + y2) / 2.0, (x1 + x2) / 2.0);
            lineTo(path, baseY, (x1 + x2) / 2.0);
        } else {
            moveTo(path, (x0 + x1) / 2.0, baseY);
            lineTo(path, (x0 + x1) / 2.0, (y0 + y1) / 2.0);
            lineTo(path, x1, y1);
            lineTo(path, (x1 + x2) / 2.0, (y1 + y2) / 2.0);
            lineTo(path, (x1 + x2) / 2.0, baseY);
        }
        path.closePath();
        return path;
    }

    public StepAreaRenderer() {
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof StepAreaRenderer) && super.equals(obj);
    }

    @Override
    public XYItemRendererState initialise(
        Graphics2D             g2,
        Rectangle2D            dataArea,
        XYPlot                 plot,
        XYDataset              dataset,
        PlotRenderingInfo      info)
    {
        plot.setSeriesRenderingOrder(SeriesRenderingOrder.REVERSE);
        XYItemRendererState state = new SeriesPathState(info);
        return(state);
    }

    @Override
    public void drawItem(
        Graphics2D             g2,
        XYItemRendererState    state,
        Rectangle2D            dataArea,
        PlotRenderingInfo      info,
        XYPlot                 plot,
        ValueAxis              domainAxis,
        ValueAxis              rangeAxis,
        XYDataset              dataset,
        int                    series,
        int                    item,
        CrosshairState         crosshairState,
        int                    pass)
    {
        // do nothing if item is not visible
        if (!getItemVisible(series, item)) {
            return;
        }

        PlotOrientation orientation  = plot.getOrientation();
        boolean         isVertical   = orientation == PlotOrientation.VERTICAL ? true : false;
        SeriesPathState pathState    = (SeriesPathState) state;
        GeneralPath     seriesPath   = pathState.path;
        RectangleEdge   xAxisLoc     = plot.getDomainAxisEdge();
        RectangleEdge   yAxisLoc     = plot.getRangeAxisEdge();
        // Java2D position of range value 0: the base line that each area starts from and returns
        // to.
        double baseX = rangeAxis.valueToJava2D(0.0, dataArea, yAxisLoc);
        double xValue = dataset.getXValue(series, item);
        double yValue = dataset.getYValue(series, item);
        if (Double.isNaN(yValue)) {
            yValue = 0.0;
        }
        double x1 = domainAxis.valueToJava2D(xValue, dataArea, xAxisLoc);
        double y1 = rangeAxis.valueToJava2D(yValue, dataArea, yAxisLoc);

        // The first visible item starts the path on the base line and rises to its point; later
        // items join with straight lines. Hidden items return early, so they add no point and the
        // path runs straight across them.
        if (pathState.getPending()) {
            if (isVertical) {
                seriesPath.lineTo(x1, y1);
            } else {
                seriesPath.lineTo(y1, x1);
            }
        } else {
            pathState.setPending(true);
            if (isVertical) {
                moveTo(seriesPath, x1, baseX);
                lineTo(seriesPath, x1, y1);
            } else {
                moveTo(seriesPath, baseX, x1);
                lineTo(seriesPath, y1, x1);
            }
        }

        // At the last item the outline drops to the base and is closed, then filled in pass 0 with
        // the item's paint and stroke; the optional outline uses the series outline stroke and
        // paint instead.
        if (item == pathState.getLastItemIndex()) {
            if (isVertical) {
                lineTo(seriesPath, x1, baseX);
            } else {
                lineTo(seriesPath, baseX, x1);
            }

            seriesPath.closePath();
            if (pass == 0) {
                Paint paint = getItemPaint(series, item);
                Stroke stroke = getItemStroke(series, item);
                g2.setPaint(paint);
                g2.setStroke(stroke);
                g2.fill(seriesPath);
                if (isOutline()) {
                    g2.setStroke(lookupSeriesOutlineStroke(series));
                    g2.setPaint(lookupSeriesOutlinePaint(series));
                    g2.draw(seriesPath);
                }
            }
        }

        // update the crosshair values
        updateCrosshairValues(crosshairState,
                              xValue, yValue,
                              plot.indexOf(dataset),
                              x1, y1,
                              orientation);
        // add an entity for the item...
        if (state.getInfo() != null) {
            // Entities are made only when rendering info is collected. The tooltip and URL are
            // each optional, and the hotspot is the midpoint polygon around this item rather than
            // the whole series area.
            EntityCollection entities = state.getEntityCollection();
            if (entities != null) {
                String tip = null;
                XYToolTipGenerator generator = getToolTipGenerator(series, item);
                if (generator != null) {
                    tip = generator.generateToolTip(dataset, series, item);
                }
                String url = null;
                if (getURLGenerator() != null) {
                    url = getURLGenerator().generateURL(dataset, series, item);
                }
                GeneralPath area = createPolygon(dataArea, plot, domainAxis, rangeAxis,
                    dataset, series, item, x1, y1, baseX);
                XYItemEntity entity = new XYItemEntity(area, dataset, series, item, tip, url);
                entities.add(entity);
            }
        }
    }
}
