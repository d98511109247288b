package com.elbenia.sflowtrend.chart.render;

import java.util.List;

import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.Plot;

/**
 * Combined category plot whose automatic legend shows only the first subplot's items, so shared
 * series are not listed once per subplot.
 */
public class FixedLegendCombinedCategoryPlot
    extends CombinedDomainCategoryPlot
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new plot.
     */
    public FixedLegendCombinedCategoryPlot() {
        super();
    }

    public FixedLegendCombinedCategoryPlot(CategoryAxis domainAxis) {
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
            List plots = getSubplots();
            if (plots != null && plots.size() > 0) {
                result.addAll(((Plot) plots.get(0)).getLegendItems());
            }
        }
        return result;
    }
}
