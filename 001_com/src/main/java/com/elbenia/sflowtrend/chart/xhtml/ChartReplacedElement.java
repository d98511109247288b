/*
 * Draws a named chart into a PDF template sized for the element, then places that template on the
 * page. Layout sets the location through setLocation. paint then converts sizes from layout dots
 * to PDF points using the output device's dots-per-point, and draws the chart on the template's
 * Graphics2D under a scale transform. Finally it adds the template at a position measured from the
 * page's bottom edge.
 */
package com.elbenia.sflowtrend.chart.xhtml;

import com.elbenia.sflowtrend.report.AbstractChartComponent;
import com.elbenia.sflowtrend.report.ReportResult;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.util.Locale;

import org.xhtmlrenderer.css.style.CalculatedStyle;
import org.xhtmlrenderer.layout.LayoutContext;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextReplacedElement;
import org.xhtmlrenderer.render.BlockBox;
import org.xhtmlrenderer.render.PageBox;
import org.xhtmlrenderer.render.RenderingContext;

/**
 * Draws a named chart into the PDF output as a template.
 */
public class ChartReplacedElement implements ITextReplacedElement {
    /**
     * Position in layout dots, updated by setLocation before paint reads it.
     */
    private Point location = new Point(0, 0);
    private ReportResult            chartRenderer;
    private String                  chartName;
    private Locale                  locale;
    private int                     width;
    private int                     height;
    /**
     * Dots per pixel as supplied by the factory; paint divides it by dots per point to scale the
     * chart.
     */
    private int                     scale;
    
    public ChartReplacedElement(ReportResult chartRenderer, String chartName, Locale locale, int width, int height, int scale) {
        this.chartRenderer = chartRenderer;
        this.chartName = chartName;
        this.locale = locale;
        this.width = width;
        this.height = height;
        this.scale = scale;
    }
    
    @Override
    public void detach(LayoutContext c) {
        
    }

    @Override
    public int getBaseline() {
        return 0;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public Point getLocation() {
        return location;
    }

    @Override
    public boolean hasBaseline() {
        return false;
    }

    @Override
    public boolean isRequiresInteractivePaint() {
        return false;
    }

    @Override
    public void setLocation(int x, int y) {
        location.x = x;
        location.y = y;
    }

    @Override
    public void paint(RenderingContext rc, ITextOutputDevice outputDevice, BlockBox box) {
        PdfContentByte cb = outputDevice.getWriter().getDirectContent();
        float conv = outputDevice.getDotsPerPoint();
        // Example: 800 dots at 20 dots per point give a template 40 points wide.
        float templateWidth = width / conv;
        float templateHeight = height / conv;
        PdfTemplate template = cb.createTemplate(templateWidth, templateHeight);

        Graphics2D dots = template.createGraphics(templateWidth, templateHeight);
        
        AbstractChartComponent.applyRenderingHints(dots);
        
        AffineTransform transform = dots.getTransform();
        // The chart is drawn in pixel units, and this factor maps them to points; e.g. 20 dots per
        // pixel at 20 dots per point gives a scale of 1.
        float scale = this.scale / conv;
        transform.scale(scale, scale);
        dots.setTransform(transform);
        
        chartRenderer.drawComponent(chartName, dots, locale);

        // Disposing finishes the template graphics before the template is placed.
        dots.dispose();
        
        PageBox pageBox = rc.getPage();
        
        // PDF coordinates grow upward from the bottom, so y is flipped to the page bottom minus
        // the top offset and height, plus the bottom margin, border and padding; x adds the left
        // margin, border and padding, and both are divided by conv to get points.
        cb.addTemplate(template, 
                (location.x + pageBox.getMarginBorderPadding(rc, CalculatedStyle.Edge.LEFT)) / conv, 
                (pageBox.getBottom() - location.y - height + pageBox.getMarginBorderPadding(rc, CalculatedStyle.Edge.BOTTOM)) / conv);
    }
}
