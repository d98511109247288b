package com.elbenia.sflowtrend.chart.render;

import java.util.Iterator;
import java.util.List;

import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;

/**
 * Combined plot whose automatic legend shows only the first subplot's items, so subplots that
 * repeat the same series do not repeat legend entries.
 */
public class FixedLegendCombinedXYPlot
    extends CombinedDomainXYPlot
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new plot.
     */
    public FixedLegendCombinedXYPlot() {
        super();
    }

    /**
     * Creates a new plot.
     *
     * @param domainAxis the shared domain axis.
     */
    public FixedLegendCombinedXYPlot(ValueAxis domainAxis) {
        super(domainAxis);
    }

    /**
     * Returns the legend items for the plot.  If no fixed legend items are
     * set, only the legend items of the first subplot are used.
     *
     * @return The legend items.
     */
    @Override
    public LegendItemCollection getLegendItems() {
        LegendItemCollection result = getFixedLegendItems();
        // handle case where fixed legend isn't being used...
        if (result == null) {
            result = new LegendItemCollection();

            // get the legend items for the main plot
            List subplots = getSubplots();
            if (subplots != null) {
                XYPlot subplot;
                // Only the first subplot's items are added; later subplots are still iterated and
                // asked for their items, but those are not added.
                boolean appendNewLegends = false;
                Iterator iterator = subplots.iterator();
                while (iterator.hasNext()) {
                    subplot = (XYPlot) iterator.next();
                    LegendItemCollection more;
                    more = subplot.getLegendItems();
                    if (!appendNewLegends) {
                        result.addAll(more);
                        appendNewLegends = true;
                    }
                }
            }
        }
        return result;
    }
}
