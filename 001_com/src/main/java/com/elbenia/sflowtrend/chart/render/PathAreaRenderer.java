/*
 * Draws each series of a category dataset as one filled area built up across its columns, rather
 * than as a separate polygon per item. drawItem appends three points for each item to a path kept
 * per series in the PathState that initialise returns. Those points are the left edge at the
 * average with the previous value, the centre at the value, and the right edge at the average with
 * the next value. The path is closed and filled when the last column is reached; if that last item
 * is hidden or null, fillRemainingPath closes and fills it instead. Each item still gets its own
 * polygon as a chart entity.
 */
package com.elbenia.sflowtrend.chart.render;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.category.CategoryDataset;

/**
 * Area renderer that collects each series into a single path and fills it
 * at the last column.
 *
 */
public class PathAreaRenderer extends AreaRenderer {

    private static final long serialVersionUID = 1L;

    static public class PathState extends CategoryItemRendererState {

        /**
         * One path per series, keyed by row index. drawItem creates it on the series' first drawn
         * item, so a series with no drawn items has no entry. A new PathState is made on each
         * initialise, so paths do not carry over between renderings.
         */
        public HashMap<Integer, GeneralPath> paths = new HashMap<Integer, java.awt.geom.GeneralPath>();

        public PathState(PlotRenderingInfo info) {
            super(info);
        }
    }

    @Override
    public CategoryItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot, int index, PlotRenderingInfo featurePainter) {
        // The base initialise still runs for its own setup. Only its returned state is dropped and
        // replaced by a PathState, because drawItem and fillRemainingPath cast the state to that
        // type.
        super.initialise(g2, dataArea, plot, index, featurePainter);

        return new PathState(featurePainter);
    }

    @Override
    public boolean equals(Object object) {
        return (object instanceof PathAreaRenderer) && super.equals(object);
    }

    private void fillRemainingPath(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea,
                                   CategoryPlot plot, ValueAxis rangeAxis, int row, int column) {
        GeneralPath path = ((PathState) state).paths.get(row);

        // Only the last column closes a path, and only if an earlier item of this series started
        // one; for any other hidden or null item nothing is drawn.
        if (column != getColumnCount() - 1 || path == null) {
            return;
        }

        float zero = (float) rangeAxis.valueToJava2D(0.0, dataArea, plot.getRangeAxisEdge());
        Point2D current = path.getCurrentPoint();

        // Drops from the path's last point straight to the zero baseline. For example, with the
        // path ending at (300, 120) and zero at y = 400 in a vertical plot, the segment runs to
        // (300, 400); horizontal plots swap x and y.
        if (plot.getOrientation() == PlotOrientation.VERTICAL) {
            path.lineTo((float) current.getX(), zero);
        } else {
            path.lineTo(zero, (float) current.getY());
        }

        path.closePath();
        g2.setPaint(getItemPaint(row, column));
        g2.setStroke(getItemStroke(row, column));
        g2.fill(path);
    }

    @Override
    public void drawItem(Graphics2D g2,
                         CategoryItemRendererState state,
                         Rectangle2D dataArea,
                         CategoryPlot plot,
                         CategoryAxis domainAxis,
                         ValueAxis rangeAxis,
                         CategoryDataset dataset,
                         int row,
                         int column,
                         int pass) {

        // nothing is drawn if the item is not visible
        if (!getItemVisible(row, column)) {
            fillRemainingPath(g2, state, dataArea, plot, rangeAxis, row, column);
            return;
        }

        Number n = dataset.getValue(row, column);

        if (n == null) {
            fillRemainingPath(g2, state, dataArea, plot, rangeAxis, row, column);
            return;
        }

        PlotOrientation orientation = plot.getOrientation();
        RectangleEdge   domainAxisLocation = plot.getDomainAxisEdge();
        int columnCount = dataset.getColumnCount();
        float start = (float) domainAxis.getCategoryStart(column, columnCount, dataArea, domainAxisLocation);
        float middle = (float) domainAxis.getCategoryMiddle(column, columnCount, dataArea, domainAxisLocation);
        float end = (float) domainAxis.getCategoryEnd(column, columnCount, dataArea, domainAxisLocation);

        // Category edges and centre are rounded to whole pixels, and these rounded values feed the
        // path, the entity polygon and the crosshair.
        start = Math.round(start);
        middle = Math.round(middle);
        end = Math.round(end);

        // TRUNCATE cuts the area off at the centre of the first and last categories instead of
        // running it to their outer edges.
        if (getEndType() == org.jfree.chart.renderer.AreaRendererEndType.TRUNCATE) {
            if (column == 0) {
                start = middle;
            } else if (column == getColumnCount() - 1) {
                end = middle;
            }
        }

        double v = n.doubleValue();

        // pretend the area started at the first x-coord
        double previousv = 0D;

        // Without a previous value the left edge starts at the baseline; LEVEL instead keeps it
        // level with this item's value.
        if (getEndType() == org.jfree.chart.renderer.AreaRendererEndType.LEVEL) {
            previousv = v;
        }

        if (column > 0) {
            Number previous = dataset.getValue(row, column - 1);

            if (previous != null) {
                // With a previous value the left edge sits halfway between the two. Previous 10
                // and current 20 give 15, which is also the right-edge value the previous item
                // computed, so adjacent items meet at the same height.
                previousv = (previous.doubleValue() + v) / 2d;
            }
        }

        double nextv = 0D;

        // The right edge averages with the next value in the same way. It stays at 0 when the next
        // value is null, and at the last column it stays at 0 unless the end type is LEVEL.
        if (column < dataset.getColumnCount() - 1) {
            Number next = dataset.getValue(row, column + 1);

            if (next != null) {
                nextv = (next.doubleValue() + v) / 2d;
            }
        } else if (getEndType() == org.jfree.chart.renderer.AreaRendererEndType.LEVEL) {
            nextv = v;
        }

        RectangleEdge rangeAxisLocation = plot.getRangeAxisEdge();
        // The three values and the baseline are turned into Java2D coordinates along the range
        // axis; zero is the line the area is filled down to.
        float pY = (float) rangeAxis.valueToJava2D(previousv, dataArea, rangeAxisLocation);
        float yy1 = (float) rangeAxis.valueToJava2D(v, dataArea, rangeAxisLocation);
        float nY = (float) rangeAxis.valueToJava2D(nextv, dataArea, rangeAxisLocation);
        float zero = (float) rangeAxis.valueToJava2D(0.0, dataArea, rangeAxisLocation);
        double labelX = middle;
        double labelY = yy1;
        boolean newPath = false;
        PathState PathState = (PathState) state;
        GeneralPath path = PathState.paths.get(row);

        // The first drawn item of a series starts the path on the baseline at its left edge. Later
        // items only add lineTo segments, which join the previous item's right edge to this item's
        // left edge.
        if (path == null) {
            newPath = true;
            path = new GeneralPath();
            PathState.paths.put(row, path);
        }

        boolean vertical = plot.getOrientation() == PlotOrientation.VERTICAL;

        if (vertical) {
            if (newPath) {
                path.moveTo(start, zero);
            }

            path.lineTo(start, pY);
            path.lineTo(middle, yy1);
            path.lineTo(end, nY);
        } else {
            if (newPath) {
                path.moveTo(zero, start);
            }

            // In horizontal plots the value runs along x and the category along y, so every point
            // is the vertical case with its coordinates swapped.
            path.lineTo(pY, start);
            path.lineTo(yy1, middle);
            path.lineTo(nY, end);

            // item label coordinates are swapped for horizontal plots
            double temp = labelX;

            labelX = labelY;
            labelY = temp;
        }

        // draw the item...
        if (column == getColumnCount() - 1) {
            if (vertical) {
                path.lineTo(end, zero);
            } else {
                path.lineTo(zero, end);
            }

            path.closePath();
            g2.setPaint(getItemPaint(row, column));
            g2.setStroke(getItemStroke(row, column));
            g2.fill(path);
        }

        // draw the item label if there is one...
        if (isItemLabelVisible(row, column)) {
            // The label sits at the item's centre and value. The last argument tells the base
            // class whether the value is negative.
            drawItemLabel(g2,
                          orientation,
                          dataset,
                          row,
                          column,
                          labelX,
                          labelY,
                          n.doubleValue() < 0.0);
        }

        // submit the current data point as a crosshair candidate
        int datasetIndex = plot.indexOf(dataset);

        // The crosshair is given the rounded category centre and the Java2D y of the value as its
        // position.
        updateCrosshairValues(state.getCrosshairState(),
                              dataset.getRowKey(row),
                              dataset.getColumnKey(column),
                              v,
                              datasetIndex,
                              middle,
                              yy1,
                              orientation);

        // add an entity for the item...
        EntityCollection entities = state.getEntityCollection();

        if (entities != null) {
            // A separate closed polygon for this item alone, running from the baseline through its
            // three points and back. Tooltips and clicks therefore resolve to one item, even
            // though the painted area is a single shape per series.
            GeneralPath area = new GeneralPath();

            if (vertical) {
                area.moveTo(start, zero);
                area.lineTo(start, pY);
                area.lineTo(middle, yy1);
                area.lineTo(end, nY);
                area.lineTo(end, zero);
            } else {
                area.moveTo(zero, start);
                area.lineTo(pY, start);
                area.lineTo(yy1, middle);
                area.lineTo(nY, end);
                area.lineTo(zero, end);
            }

            area.closePath();
            addItemEntity(entities, dataset, row, column, area);
        }
    }
}
