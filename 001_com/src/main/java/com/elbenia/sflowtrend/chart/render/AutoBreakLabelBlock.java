package com.elbenia.sflowtrend.chart.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.jfree.chart.block.AbstractBlock;
import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockResult;
import org.jfree.chart.block.EntityBlockParams;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.text.TextBlock;
import org.jfree.chart.text.TextBlockAnchor;
import org.jfree.chart.text.TextLine;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.Size2D;
import org.jfree.chart.util.PaintUtils;
import org.jfree.chart.util.PublicCloneable;

/**
 * A block for allowing a text string to be placed in a chart.
 * Text wider than the available width is broken into multiple lines,
 * with ellipses marking the break points.
 */
public class AutoBreakLabelBlock extends AbstractBlock implements Block, PublicCloneable {
    private static final long serialVersionUID = 249626098864178017L;
    public static final Paint DEFAULT_PAINT = Color.black;
    public static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 10);
    /**
     * ELLIPSIS ends a broken line and ELLIPSIS_MARKER begins the continuation line.
     */
    private static final String ELLIPSIS = "...";
    private static final String ELLIPSIS_MARKER = ELLIPSIS;

    /** The text to display. */
    private String text;
    /**
     * Null until arrange() runs; setters that change how text looks reset it so it is rebuilt.
     */
    private TextBlock textBlock;
    
    private Font font;
    private String tooltipText;
    private String urlText;

    /** The text paint. */
    private transient Paint paint;

    /** The content alignment. */
    private TextBlockAnchor contentAlignmentPoint;

    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTER;
    
    private RectangleAnchor rectangleAnchor;

    /**
     * Creates a new label block with the specified text.
     *
     * @param text  the text ({@code null} not permitted).
     */
    public AutoBreakLabelBlock(String text) {
        this(text, DEFAULT_FONT, DEFAULT_PAINT);
    }

    /**
     * Creates a new label block with the specified text.
     *
     * @param text  the text ({@code null} not permitted).
     * @param font  the font.
     */
    public AutoBreakLabelBlock(String text, Font font) {
        this(text, font, DEFAULT_PAINT);
    }
    
    /**
     * Creates a new label block.
     *
     * @param text  the text ({@code null} not permitted).
     * @param font  the font.
     * @param paint  the paint.
     */
    public AutoBreakLabelBlock(String text, Font font, Paint paint) {
        this.text = text;
        this.font = font;
        this.paint = paint;
        this.textBlock = null;
        this.tooltipText = null;
        this.urlText = null;
        this.contentAlignmentPoint = TextBlockAnchor.CENTER;
        this.rectangleAnchor = RectangleAnchor.CENTER;
    }

    /**
     * Returns the font that is used to display the text for the title block.
     *
     * @return The font (never {@code null}).
     * 
     * @see #setFont(Font)
     */
    public Font getFont() {
        return this.font;
    }

    /**
     * Sets the font to be used to display the text in the title block.
     *
     * @param font  the font ({@code null} not permitted).
     * 
     * @see #getFont()
     */
    public void setFont(Font font) {
        if (font == null) {
            throw new IllegalArgumentException(
                    "AutoBreakLabelBlock.setFont: null font argument");
        }
        this.font = font;
        this.textBlock = null;
    }

    /**
     * Returns the paint used to display the text.
     *
     * @return The paint (never {@code null}).
     * 
     * @see #setPaint(Paint)
     */
    public Paint getPaint() {
        return this.paint;
    }

    /**
     * Sets the paint used to display the text.
     *
     * @param paint  the paint ({@code null} not permitted).
     * 
     * @see #getPaint()
     */
    public void setPaint(Paint paint) {
        if (paint == null) {
            throw new IllegalArgumentException(
                    "AutoBreakLabelBlock.setPaint: null paint argument");
        }
        
        this.paint = paint;
        this.textBlock = null;
    }
    
    /**
     * @return the tooltipText
     */
    public String getTooltipText() {
        return tooltipText;
    }

    /**
     * @param tooltipText the tooltipText to set
     */
    public void setTooltipText(String tooltipText) {
        this.tooltipText = tooltipText;
    }
    
    public String getUrlText() {
        return urlText;
    }

    public void setUrlText(String urlText) {
        this.urlText = urlText;
    }

    /**
     * Returns the content alignment point.  The point is specified relative 
     * to the inside of the title block's padding.
     *
     * @return The content alignment point (never {@code null}).
     * 
     * @see #setContentAlignmentPoint(TextBlockAnchor)
     */
    public TextBlockAnchor getContentAlignmentPoint() {
        return this.contentAlignmentPoint;
    }

    /**
     * Sets the content alignment point.  The point is specified relative 
     * to the inside of the title block's padding.
     *
     * @param anchor  the anchor point ({@code null} not permitted).
     * 
     * @see #getContentAlignmentPoint()
     */
    public void setContentAlignmentPoint(TextBlockAnchor anchor) {
        if (anchor == null) {
            throw new IllegalArgumentException("AutoBreakLabelBlock.setContentAlignmentPoint: null anchor argument");
        }
        this.contentAlignmentPoint = anchor;
    }

    /**
     * Returns the rectangle anchor point.
     * 
     * @return The rectangle anchor (never null).
     * 
     * @see #setRectangleAnchor(RectangleAnchor)
     */
    public RectangleAnchor getRectangleAnchor() {
       return this.rectangleAnchor;
    }

    /**
     * Sets the horizontal alignment of text in the block.
     * 
     * @param alignment the alignment.
     */
    public void setHorizontalAlignment(HorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
    }

    /**
     * Sets the rectangle anchor point.
     *  
     * @param anchor  the anchor point.
     * 
     * @see #getRectangleAnchor()
     */
    public void setRectangleAnchor(RectangleAnchor anchor) {
        this.rectangleAnchor = anchor;
    }
    
    /**
     * Returns the width text may use. A range uses its upper bound less frame, margin and padding;
     * a fixed width is used as is; no constraint falls back to 10000.
     */
    private double computeAvailableWidth (RectangleConstraint constraint) {
        double availableWidth;
        LengthConstraintType widthConstraint = constraint.getWidthConstraintType();
        if (widthConstraint == LengthConstraintType.RANGE) {
            availableWidth = constraint.getWidthRange().getUpperBound();
            availableWidth = getFrame().getInsets().trimWidth(availableWidth);
            availableWidth = getMargin().trimWidth(availableWidth);
            availableWidth = getPadding().trimWidth(availableWidth);
        } else if (widthConstraint == LengthConstraintType.FIXED) {
            availableWidth = constraint.getWidth();
        } else {
            availableWidth = 10000;
        }
        return availableWidth;
    }
    
    private boolean fitsWidth (String text, Graphics2D g2, double availableWidth) {
        Rectangle2D textBounds = g2.getFontMetrics(this.font).getStringBounds(text, g2);
        if (textBounds.getWidth() <= availableWidth) {
            return true;
        }
        return false;
    }
    
    /**
     * Splits text recursively into lines that fit, each broken line ending with an ellipsis and
     * each continuation starting with one.
     */
    LinkedList<String> breakLines(String text, Graphics2D g2, double availableWidth) {
        FontMetrics fMetrics = g2.getFontMetrics(this.font);
        double textWidth = fMetrics.getStringBounds(text, g2).getWidth();
        if (textWidth <= availableWidth) {
            LinkedList<String> lines = new LinkedList<>();
            lines.add(text);
            return lines;
        }
        
        // estimate the break index proportionally, then adjust it
        double insertWidth = availableWidth - fMetrics.getStringBounds(ELLIPSIS, g2).getWidth();
        // First guess assumes even character width, e.g. 150 of 300 width over 60 chars gives
        // index 30.
        int index = Math.max(0, (int) (insertWidth / textWidth * text.length()));
        
        // The guess is moved forward while one more character still fits, or back until the prefix
        // fits.
        if (fMetrics.getStringBounds(text, 0, index, g2).getWidth() < insertWidth) {
            while (fMetrics.getStringBounds(text, 0, index + 1, g2).getWidth() < insertWidth) {
                index += 1;
            }
        } else {
            do {
                index -= 1;
            } while (index > 0 && fMetrics.getStringBounds(text, 0, index, g2).getWidth() > insertWidth);
        }
        
        // A continuation keeps at least one character beyond the marker so the remainder gets shorter.
        index = Math.max(index, text.startsWith(ELLIPSIS_MARKER) ? ELLIPSIS_MARKER.length() + 1 : 0);
        if (index >= text.length()) {
            LinkedList<String> lines = new LinkedList<>();
            lines.add(text);
            return lines;
        }
        
        // The remainder starts with the marker, so its width includes it when it is broken again.
        LinkedList<String> lines = breakLines(ELLIPSIS_MARKER + text.substring(index), g2, availableWidth);
        lines.addFirst(text.substring(0, index) + ELLIPSIS);
        return lines;
        
    }
    
    @Override
    public Size2D arrange (Graphics2D g2, RectangleConstraint constraint) {
        double availableWidth = computeAvailableWidth(constraint);
        g2.setFont(font);
        this.textBlock = new TextBlock();
        
        // If the text fits on one line with newlines removed, it is drawn as one line; otherwise
        // each newline starts a paragraph broken on its own.
        String trimmedText = this.text.replace("\n", "");
        if (fitsWidth(trimmedText, g2, availableWidth)) {
            this.textBlock.addLine(trimmedText, this.font, this.paint);
        } else {
            String[] paragraphs = this.text.split("\n");
            for (String paragraph : paragraphs) {
                if (fitsWidth(paragraph, g2, availableWidth)) {
                    this.textBlock.addLine(paragraph, this.font, this.paint);
                } else {
                    for (String line : breakLines(paragraph, g2, availableWidth)) {
                        this.textBlock.addLine(line, this.font, this.paint);
                    }
                }
            }
        }
        
        // Alignment is applied after lines are added so all lines share it.
        Size2D contentSize = this.textBlock.calculateDimensions(g2);
        this.textBlock.setLineAlignment(this.horizontalAlignment);
        return new Size2D(calculateTotalWidth(contentSize.getWidth()),
                calculateTotalHeight(contentSize.getHeight()));
    }

    /**
     * Draws the block within the specified area.  The text is aligned
     * horizontally within the block.
     *
     * @param g2  the graphics device.
     * @param area  the area.
     */
    @Override
    public void draw(Graphics2D g2, Rectangle2D area) {
        draw(g2, area, null);
    }

    @Override
    public Object draw(Graphics2D g2, Rectangle2D area, Object params) {
        // Order matters: margin is trimmed before drawing the border, then border and padding, so
        // text sits inside the padding.
        Rectangle2D titleArea = trimMargin(area);
        drawBorder(g2, titleArea);
        titleArea = trimBorder(titleArea);
        titleArea = trimPadding(titleArea);
        
        EntityBlockParams ebp = null;
        StandardEntityCollection entities = null;
        Shape entityArea = null;
        
        if (params instanceof EntityBlockParams) {
            ebp = (EntityBlockParams) params;
            if (ebp.getGenerateEntities()) {
                entities = new StandardEntityCollection();
                entityArea = (Shape) titleArea.clone();
            }
        }

        g2.setPaint(this.paint);
        g2.setFont(this.font);

        Point2D pt = this.rectangleAnchor.getAnchorPoint(titleArea);
        this.textBlock.draw(g2, (float) pt.getX(), (float) pt.getY(),
                this.contentAlignmentPoint);

        BlockResult result = null;
        // An entity is only reported when entities were requested and there is a tooltip or URL to
        // carry.
        if (ebp != null && entities != null) {
            if (this.tooltipText != null || this.urlText != null) {
                entities.add(new ChartEntity(entityArea, this.tooltipText,
                        this.urlText));
                result = new BlockResult();
                result.setEntityCollection(entities);
            }
        }

        return result;
    }

    /**
     * Needs arrange() to have run first; textBlock is null before that.
     */
    double getFirstLineHeight (Graphics2D g2) {
        @SuppressWarnings("unchecked")
        List<TextLine> textLines = this.textBlock.getLines();
        if (textLines.size() > 0) {
          return textLines.get(0).calculateDimensions(g2).getHeight();
        }
        return 0;
    }
    
    @Override
    public int hashCode() {
        // Hashes only the text, which stays consistent with equals since equal blocks have equal
        // text.
        return this.text.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AutoBreakLabelBlock)) {
            return false;
        }
        AutoBreakLabelBlock that = (AutoBreakLabelBlock) obj;
        return this.text.equals(that.text)
            && this.font.equals(that.font)
            && PaintUtils.equal(this.paint, that.paint)
            && Objects.equals(this.tooltipText, that.tooltipText)
            && Objects.equals(this.urlText, that.urlText)
            && this.contentAlignmentPoint.equals(that.contentAlignmentPoint)
            && this.rectangleAnchor.equals(that.rectangleAnchor)
            && super.equals(obj);
    }
    
    /**
     * Clones the block.
     *
     * @return A clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
