package com.elbenia.sflowtrend.chart.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.block.AbstractBlock;
import org.jfree.chart.block.BlockFrame;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.text.TextBlockAnchor;
import org.jfree.chart.title.LegendGraphic;
import org.jfree.chart.title.Title;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.Size2D;
import org.jfree.data.Range;

/**
 * Implements an alternative legend display for the chart.
 *
 */
public class ReferenceLegend extends Title {

    private static final long serialVersionUID = 1L;
    // default if no font is given
    private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Optional heading block above the entries; it is null when no axis label is given.
     */
    private AutoBreakLabelBlock referenceBlock;
    private List<LegendEntry> entries = null;

    private RectangleInsets graphicPadding = new RectangleInsets(2.0, 2.0,
            2.0, 2.0);
    private RectangleInsets textPadding = new RectangleInsets(2.0, 2.0, 2.0,
            2.0);

    private RectangleAnchor shapeAnchor = RectangleAnchor.CENTER;
    private RectangleAnchor shapeLocation = RectangleAnchor.CENTER;

    private Font font = DEFAULT_FONT;
    private Paint background = null;
    private Paint textPaint = Color.black;
    private Paint labelPaint = Color.black;

    /**
     * Represents an entry in the legend.
     *
     */
    private class LegendEntry {

        private LegendGraphic graphic = null;
        private Size2D graphicSize;
        private LabelBlock labelBlock = null;
        private Size2D labelSize;
        private AutoBreakLabelBlock textBlock;

        LegendEntry(LegendGraphic graphic, LabelBlock labelBlock,
                AutoBreakLabelBlock text) {
            this.graphic = graphic;
            this.textBlock = text;
            this.labelBlock = labelBlock;
        }

        /**
         * Render the entry.
         *
         *
         * @param g2
         * @param area
         */
        public void draw3(Graphics2D g2, Rectangle2D area) {
            // The entries' bounds are relative to the legend content area, so drawing offsets them
            // by that area's origin.
            if (graphic != null) {
                graphic.draw(g2, offsetBounds(graphic.getBounds(), area));
            }

            if (labelBlock != null) {
                labelBlock.draw(g2, offsetBounds(labelBlock.getBounds(),
                        area));
            }

            // Every entry has a text block; only the graphic and the label are optional.
            textBlock.draw(g2, offsetBounds(textBlock.getBounds(), area));
        }

        /**
         * Calculate the graphic for the label.
         *
         *
         * @param g2
         *
         * @return the size
         */
        Size2D arrangeGraphic(Graphics2D g2) {
            if (graphic != null) {
                graphicSize = graphic.arrange(g2);
            } else {
                graphicSize = new Size2D();
            }

            return graphicSize;
        }

        /**
         * Arrange the label part of the legend.
         *
         *
         * @param g2
         *
         * @return the size
         */
        Size2D arrangeLabel(Graphics2D g2) {
            if (labelBlock != null) {
                labelSize = labelBlock.arrange(g2);
            } else {
                labelSize = new Size2D();
            }

            return labelSize;
        }

        /**
         * Arrange an individual legend entry within the horizontal bounds
         * provided. Labels, if any, have fixed widths, remaining space is
         * assigned to the text block. Legend height is determined by block
         * with largest height.
         *
         *
         * @param g2 graphics.
         * @param constraint calculated size constraints.
         * @param graphicWidth width of all graphics.
         * @param labelWidth width of labels.
         *
         * @return size required by this entry.
         */
        Size2D arrangeEntry(Graphics2D g2, RectangleConstraint constraint, double graphicWidth, double labelWidth) {
            // calculate height
            Size2D textSize = textBlock.arrange(g2, constraint);

            // The graphic and label are sized to the first text line, so they line up with its top
            // rather than stretching over wrapped lines.
            double firstLineHeight = textBlock.getFirstLineHeight(g2);

            // graphic and label take the height of the first text line
            double height = 0;

            if (graphic != null) {
                height = totalHeight(graphic, firstLineHeight);
            }

            if (labelBlock != null) {
                height = Math.max(height, totalHeight(labelBlock,
                        firstLineHeight));
            }

            if (graphic != null) {
                // Every entry gets the widest graphic and label width, so the text column starts
                // at the same x in all rows.
                graphicSize = new Size2D(graphicWidth, height);
            }

            if (labelBlock != null) {
                labelSize = new Size2D(labelWidth, height);
            }

            // now we know the max height.
            return new Size2D(graphicWidth + labelWidth + textSize.getWidth(),
                    Math.max(Math.max(graphicSize.getHeight(),
                    labelSize.getHeight()), textSize.getHeight()));
        }

        private double totalHeight(AbstractBlock block, double height) {
            double height2 = block.getPadding().extendHeight(height);
            double height3 = block.getFrame().getInsets().extendHeight(height2);
            double height4 = block.getMargin().extendHeight(height3);

            return height4;
        }

        /**
         * Layout an entry within graphic, label, text space. Space is
         * calculated from left to right.
         *
         *
         * @param x
         * @param y
         * @param width
         * @param height
         */
        void layoutEntry(double x, double y, double width, double height) {
            if (graphic != null) {
                // Parts are taken from left to right and clipped to the width left, so the text
                // gets whatever remains, possibly zero.
                double gWidth = Math.min(graphicSize.getWidth(), width);

                graphic.setBounds(new Rectangle2D.Double(x, y, gWidth,
                        Math.min(graphicSize.getHeight(), height)));

                x += gWidth;
                width -= gWidth;
            }

            if (labelBlock != null) {
                double lWidth = Math.min(labelSize.getWidth(), width);

                labelBlock.setBounds(new Rectangle2D.Double(x, y, lWidth,
                        Math.min(labelSize.getHeight(), height)));

                x += lWidth;
                width -= lWidth;
            }

            textBlock.setBounds(new Rectangle2D.Double(x, y, width, height));
        }
    }

    public ReferenceLegend(LegendItemSource source, AutoBreakLabelBlock referenceBlock, Font font) {
        this.referenceBlock = referenceBlock;

        if (font != null) {
            this.font = font;
        }

        // Built from the source's legend items at construction time; items added to the source
        // later are not shown.
        LegendItemCollection legend = source.getLegendItems();
        int count = legend.getItemCount();

        entries = new ArrayList<LegendEntry>(count);

        for (int i = 0; i < count; i++) {
            LegendItem item = legend.get(i);

            entries.add(new LegendEntry(createGraphic(item), null,
                    createItemTextBlock(item)));
        }
    }

    public ReferenceLegend(Map<String, String> legend, AutoBreakLabelBlock referenceBlock, Font font,
            Font labelFont) {
        this.referenceBlock = referenceBlock;

        if (font != null) {
            this.font = font;
        }

        entries = new ArrayList<LegendEntry>(legend.size());

        for (Map.Entry<String, String> entry : legend.entrySet()) {
            // The map key (the full category name) becomes the wrapped text, and the value (its
            // reference) becomes the fixed-width label.
            entries.add(new LegendEntry(null, createLabelBlock(entry.getValue(),
                    labelFont), createTextBlock(entry.getKey(), null, null)));
        }
    }

    private LegendGraphic createGraphic(LegendItem item) {
        LegendGraphic result = new LegendGraphic(item.getShape(),
                item.getFillPaint());

        result.setFillPaintTransformer(item.getFillPaintTransformer());
        result.setShapeFilled(item.isShapeFilled());
        result.setLine(item.getLine());
        result.setLineStroke(item.getLineStroke());
        result.setLinePaint(item.getLinePaint());
        result.setLineVisible(item.isLineVisible());
        result.setShapeVisible(item.isShapeVisible());
        result.setShapeOutlineVisible(item.isShapeOutlineVisible());
        result.setOutlinePaint(item.getOutlinePaint());
        result.setOutlineStroke(item.getOutlineStroke());
        result.setPadding(graphicPadding);
        result.setShapeAnchor(shapeAnchor);
        result.setShapeLocation(shapeLocation);

        return result;
    }

    private AutoBreakLabelBlock createItemTextBlock(LegendItem item) {
        return createTextBlock(item.getLabel(), item.getLabelFont(),
                item.getLabelPaint());
    }

    private AutoBreakLabelBlock createTextBlock(String name, Font font,
            Paint paint) {
        AutoBreakLabelBlock result = new AutoBreakLabelBlock(name,
                (font != null) ? font : this.font,
                (paint != null) ? paint : this.textPaint);

        result.setPadding(textPadding);
        result.setHorizontalAlignment(HorizontalAlignment.LEFT);
        result.setRectangleAnchor(RectangleAnchor.LEFT);
        result.setContentAlignmentPoint(TextBlockAnchor.CENTER_LEFT);

        return result;
    }

    private LabelBlock createLabelBlock(String name, Font font) {
        LabelBlock labelBlock = new LabelBlock(name, font, this.labelPaint);

        labelBlock.setPadding(this.textPadding);
        labelBlock.setTextAnchor(RectangleAnchor.LEFT);
        labelBlock.setContentAlignmentPoint(TextBlockAnchor.CENTER_LEFT);

        return labelBlock;
    }

    public void setBackground(Paint paint) {
        this.background = paint;
    }

    public void setTextPaint(Paint paint) {
        this.textPaint = paint;
    }

    public AutoBreakLabelBlock getReferenceBlock() {
        return referenceBlock;
    }

    /**
     * Arranges the legend out to determine what graphic and label widths
     * to provide to each entry.
     *
     *
     * @param g2
     * @param constraint
     *
     * @return the total size
     */
    public Size2D arrange(Graphics2D g2, RectangleConstraint constraint) {
        // determine graphic and label widths (maximums)
        double graphicWidth = 0;
        double labelWidth = 0;

        // each entry will prepare its graphic and label widths.
        // the remaining space is consumed by the text block.
        for (LegendEntry entry : entries) {
            graphicWidth = Math.max(graphicWidth,
                    entry.arrangeGraphic(g2).getWidth());
            labelWidth = Math.max(labelWidth,
                    entry.arrangeLabel(g2).getWidth());
        }

        // arrange entries so we know the dimensions.
        Size2D content = arrangeEntries(g2, toContentConstraint(constraint),
                graphicWidth, labelWidth);

        return new Size2D(calculateTotalWidth(content.getWidth()),
                calculateTotalHeight(content.getHeight()));
    }

    /**
     * Takes the graphic and label columns out of the available width, never going below zero.
     * Height becomes a range up to the given maximum.
     */
    private static RectangleConstraint constrainWidth(RectangleConstraint constraint, double width, double height) {
        if (constraint.getWidthConstraintType() == LengthConstraintType.FIXED) {
            return new RectangleConstraint(Math.max((constraint.getWidth()
                    - width), 0.0), null, LengthConstraintType.FIXED,
                    0.0, new Range(0.0, height), LengthConstraintType.RANGE);
        }

        if (constraint.getWidthConstraintType() == LengthConstraintType.RANGE) {
            // get range from original dimensions
            Range range = constraint.getWidthRange();

            // The target width is not clamped, so it may go negative when the columns are wider
            // than the constraint.
            return new RectangleConstraint(constraint.getWidth() - width, new Range(Math.max(
                    range.getLowerBound() - width, 0.0), Math.max(
                            range.getUpperBound() - width, 0.0)),
                                    LengthConstraintType.RANGE, 0.0, new Range(0.0, height),
                                    LengthConstraintType.RANGE);
        }

        return new RectangleConstraint(0.0, null, LengthConstraintType.NONE, 0.0, new Range(0.0, height),
                LengthConstraintType.RANGE);

    }

    private static RectangleConstraint constrainHeight(RectangleConstraint constraint, double height) {
        // width is unchanged, height is limited to the given height
        return new RectangleConstraint(constraint.getWidth(),
                constraint.getWidthRange(), constraint.getWidthConstraintType(), 0.0,
                new Range(0.0, height), LengthConstraintType.RANGE);

    }

    private static Rectangle2D offsetBounds(Rectangle2D bounds, Rectangle2D offset) {
        return new Rectangle2D.Double(bounds.getX() + offset.getX(), bounds.getY() + offset.getY(), bounds.getWidth(),
                bounds.getHeight());
    }

    private Size2D arrangeEntries(Graphics2D g2, RectangleConstraint constraint,
            double graphicWidth, double labelWidth) {
        double minHeight = 0;
        double maxHeight = 0;

        if (constraint.getHeightConstraintType() == LengthConstraintType.FIXED) {
            minHeight = constraint.getHeight();
            maxHeight = minHeight;
        } else if (constraint.getHeightConstraintType() == LengthConstraintType.RANGE) {
            minHeight = constraint.getHeightRange().getLowerBound();
            maxHeight = constraint.getHeightRange().getUpperBound();
        } else {
            minHeight = 0.0;
            // something ludicrous
            maxHeight = 10000;
        }

        // prepare remaining space, shrinking maximum height
        constraint = constrainWidth(constraint, graphicWidth + labelWidth,
                maxHeight);

        // reference section, if any
        Size2D refSize = null;
        double width = 0;
        // Remaining height is counted down from maxHeight; maxHeight minus remHeight is the y
        // offset of the next entry.
        double remHeight = maxHeight;

        if (referenceBlock != null) {
            refSize = referenceBlock.arrange(g2, constraint);
            width = refSize.getWidth() + graphicWidth + labelWidth;
            // if there is a reference, then siphon off some of the height
            remHeight = Math.max(maxHeight - refSize.getHeight(), 0.0);
        }

        // limit the entries to the height left over
        constraint = constrainHeight(constraint, remHeight);

        // arrange each entry below the previous one, shrinking the
        // remaining height
        for (LegendEntry entry : entries) {
            // given each entry a graphic and label width, it will require
            // how much to display
            Size2D entrySize = entry.arrangeEntry(g2, constraint, graphicWidth,
                    labelWidth);

            // layout the entry in the x direction graphic, label, and space
            // remaining for the text.
            entry.layoutEntry(0, maxHeight - remHeight, entrySize.width,
                    entrySize.height);

            // now we know a width and height it will require on the canvas,
            // so we will shrink the constraints
            width = Math.max(width, entrySize.getWidth());
            // Clamped at zero, so entries past the available height are all placed at the bottom
            // edge with no height limit left.
            remHeight = Math.max(remHeight - entrySize.getHeight(), 0.0);
            constraint = constrainHeight(constraint, remHeight);
        }

        // update location of reference block
        if ((referenceBlock != null) && (refSize != null)) {
            // The reference block sits in the text column, right of the graphic and label columns,
            // and spans the widest text.
            referenceBlock.setBounds(new Rectangle2D.Double(graphicWidth + labelWidth, 0.0, width - graphicWidth
                    - labelWidth, refSize.getHeight()));
        }

        // reported height is the greater of the minimum height specified
        // and total height of entries
        double totalHeight = Math.max(minHeight, maxHeight - remHeight);

        // total dimensions.
        return new Size2D(width, totalHeight);
    }

    /**
     * Renders the entire legend, with the reference block first then each
     * entry.
     *
     *
     * @param g2
     * @param area
     */
    @Override
    public void draw(Graphics2D g2, Rectangle2D area) {
        draw(g2, area, null);
    }

    @Override
    public Object draw(Graphics2D g2, Rectangle2D area, Object params) {
        // Cloned so trimming the margin, insets and padding does not change the caller's
        // rectangle.
        Rectangle2D box = trimMargin((Rectangle2D) area.clone());

        if (background != null) {
            g2.setPaint(background);
            g2.fill(box);
        }

        BlockFrame frame = getFrame();

        frame.draw(g2, box);

        // The insets are trimmed in place on box, so the padding trim below works on the area
        // inside the frame.
        frame.getInsets().trim(box);

        Rectangle2D content = trimPadding(box);

        if (referenceBlock != null) {
            // have the bounds of where it will be rendered.
            // offset by the target area.
            referenceBlock.draw(g2, offsetBounds(referenceBlock.getBounds(), content));
        }

        // render the entries
        for (LegendEntry entry : entries) {
            entry.draw3(g2, content);
        }

        return null;
    }
}
