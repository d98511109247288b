package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.n.ifcounters.TrafficShares;

import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.data.general.PieDataset;

/**
 * This tooltip generator is used with JFreeChart pie charts. It is to disambiguate the tooltip for pie slices that are shares
 * apportioned by flow.
 * 
 */
public class PieTooltipGenerator implements PieToolTipGenerator {

    /**
     * Returns the tooltip for a slice; it is the string representation of the series key unless it is a flow key
     * 
     * @param dataset the pie-shaped chart being rendered
     * @param key the key in the collector used to retrieve the data series
     * @return the tooltip to be displayed with this data series
     * @see org.jfree.chart.labels.PieToolTipGenerator#generateToolTip(org.jfree.data.general.PieDataset, java.lang.Comparable)
     */
    public String generateToolTip(final PieDataset dataset, final Comparable key) {

        String tooltip;

        // Only flow keys get the drill-down text with the flow description and slice value; any
        // other key shows its toString().
        if (key instanceof TrafficShares.FlowKey) {
            // intValue() truncates the slice value, e.g. 12.7 is shown as 12.
            Number value = dataset.getValue(key);
            TrafficShares.FlowKey flowKey = (TrafficShares.FlowKey) key;
            tooltip = Localisation.getText("threshold.drillDown.tooltip", flowKey.describe(), value.intValue()); //$NON-NLS-1$
        } else
            tooltip = key.toString();

        return tooltip;
    }
}
