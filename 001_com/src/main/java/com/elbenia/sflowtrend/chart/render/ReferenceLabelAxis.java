/*
 * Category axis that switches to short numbered reference labels on the ticks when the axis label
 * or any category name is too long. In that case it builds a ReferenceLegend that maps each
 * reference back to its full category name. configure makes this decision and fills the label map;
 * createLabel then reads the map, or uses the default tick labels when the map is null. The axis
 * must belong to a CategoryPlot, since configure casts the plot.
 */
package com.elbenia.sflowtrend.chart.render;

import com.elbenia.sflowtrend.ServerResource;

import java.awt.Font;
import java.awt.Graphics2D;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.text.G2TextMeasurer;
import org.jfree.chart.text.TextBlock;
import org.jfree.chart.text.TextUtils;
import org.jfree.chart.ui.RectangleEdge;

//~--- classes ----------------------------------------------------------------

/**
 * Axis for graphs that have long labels.
 *
 * Will generate reference labels and a legend for them as required.
 *
 */
public class ReferenceLabelAxis extends CategoryAxis {

    private static final long serialVersionUID = 1L;

    /**
     * Lengths are in characters. Going over either limit switches the whole axis to reference
     * labels.
     */
    private static final int MAX_CATEGORY_LABEL_LENGTH = 16;
    private static final int MAX_AXIS_LABEL_LENGTH     = 32;

    private LinkedHashMap<String, String> labels = null;
    private ReferenceLegend legend  = null;
    private String axisLabel;
    private Font   labelFont;
    private Locale locale;

    public ReferenceLabelAxis(String label, Font labelFont, Locale locale) {
        super(label);
        this.axisLabel = label;
        this.labelFont = labelFont;
        this.locale    = locale;
    }

    @Override
    protected TextBlock createLabel(Comparable category, float categoryWidth, RectangleEdge edge, Graphics2D g2) {
        TextBlock result = null;

        // A null map means configure found no long labels, so the normal category text is drawn.
        if (labels == null) {
            result = super.createLabel(category, categoryWidth, edge, g2);
        } else {
            result = TextUtils.createTextBlock(labels.get(category), this.getTickLabelFont(category), this.getTickLabelPaint(category), categoryWidth, this.getMaximumCategoryLabelLines(),
                                               new G2TextMeasurer(g2));
        }

        return result;
    }

    private String referenceLabel(int id) {
        // The reference text comes from a localised resource, formatted with the locale given at
        // construction and the running number.
        return ServerResource.reportsReferenceCategoryLabel.formatFor(locale, id);
    }

    /**
     * Replaces the category labels by reference labels when the axis label
     * or any category label is too long.
     */
    @Override
    public void configure() {
        super.configure();

        boolean longLabels = axisLabel != null?
                axisLabel.length() > MAX_AXIS_LABEL_LENGTH : false;

        // Reference numbers start at 1 and follow the order in which the plot returns categories.
        // The LinkedHashMap keeps that order for the legend entries.
        int id = 1;

        labels = new LinkedHashMap<String, String>();

        for(Object category : ((CategoryPlot) getPlot()).getCategoriesForAxis(this)) {
            if (labels.containsKey(category) == false) {
                labels.put(category.toString(), referenceLabel(id++));
            }

            longLabels |= category.toString().length() > MAX_CATEGORY_LABEL_LENGTH;
        }

        // If nothing was too long, the map is dropped; a legend built by an earlier configure call
        // is left unchanged.
        if (longLabels == false) {
            labels = null;
            return;
        }

        // The full axis label moves into the legend's reference block, which is why the axis label
        // is cleared afterwards. The map's reference labels become the legend's label blocks, and
        // the category names become its text.
        legend = new ReferenceLegend(labels, axisLabel != null?
                new AutoBreakLabelBlock(axisLabel, getLabelFont()) : null, getLabelFont(), labelFont);

        // remove label if one exists
        setLabel(null);
    }

    /**
     * Null until configure first finds a long label.
     */
    public ReferenceLegend getLegend() {
        return legend;
    }
}
