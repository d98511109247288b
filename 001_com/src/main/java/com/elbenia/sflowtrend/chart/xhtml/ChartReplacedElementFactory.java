/*
 * Creates chart elements for object elements whose type is the SVG MIME type and whose data
 * attribute is "chart:" followed by a chart name. Any other element yields null, leaving it to
 * other factories. The size comes from CSS when given, otherwise from the width and height
 * attributes multiplied by dots per pixel.
 */
package com.elbenia.sflowtrend.chart.xhtml;

import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.report.ReportResult;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.xhtmlrenderer.extend.ReplacedElement;
import org.xhtmlrenderer.extend.ReplacedElementFactory;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.layout.LayoutContext;
import org.xhtmlrenderer.render.BlockBox;
import org.xhtmlrenderer.simple.extend.FormSubmissionListener;

/**
 * Creates chart elements for SVG object tags whose data has the form "chart:&lt;name&gt;".
 */
public class ChartReplacedElementFactory implements ReplacedElementFactory {
    /**
     * Group 1 captures the chart name, which is everything after "chart:" and at least one
     * character.
     */
    private static final Pattern CHART_DATA_PATTERN = Pattern.compile("^chart:(.+)$");

    private ReportResult chartRenderer;
    private Locale locale;

    
    public ChartReplacedElementFactory(ReportResult chartRenderer, Locale locale) {
        this.chartRenderer = chartRenderer;
        this.locale = locale;
    }
    
    @Override
    public ReplacedElement createReplacedElement(LayoutContext c, BlockBox box, UserAgentCallback uac, int cssWidth, int cssHeight) {
        org.w3c.dom.Element element = box.getElement();
        // The element name and the type are compared case-insensitively.
        if (element.getNodeName().equalsIgnoreCase("object")
         && element.getAttribute("type").equalsIgnoreCase(
            MimeType.objectSvg.getMimeType())) {
            String data = element.getAttribute("data");
            Matcher matcher = CHART_DATA_PATTERN.matcher(data);
            if (matcher.matches() && matcher.groupCount() == 1) {
                int dpp = c.getDotsPerPixel();
                // A CSS size of -1 means none was set, so the attribute in pixels is used; e.g.
                // width="400" at 20 dots per pixel gives 8000. An absent attribute reads as an
                // empty string, and parseInt throws NumberFormatException.
                int eleWidth = cssWidth == -1
                    ? Integer.parseInt(element.getAttribute("width")) * dpp
                    : cssWidth;
                int eleHeight = cssHeight == -1
                    ? Integer.parseInt(element.getAttribute("height")) * dpp
                    : cssHeight;
                // Dots per pixel is passed as the element's scale.
                return new ChartReplacedElement(chartRenderer, matcher.group(1), locale, eleWidth, eleHeight, dpp);
            }
        }
        // Returning null lets other factories handle the element.
        return null;
    }

    /**
     * The factory keeps no per-element state, so there is nothing to remove or reset.
     */
    @Override
    public void remove(org.w3c.dom.Element e) {
        
    }

    @Override
    public void reset() {
        
    }

    @Override
    public void setFormSubmissionListener(FormSubmissionListener listener) {
        
    }

}
