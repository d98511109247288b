package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.core.Localisation;

/**
 * Defines the different physical units available
 * <p>
 * The enumerator names are used as the first key to look up the units on the axis.
 * 
 */
public enum ChartColumn {
    // several are duplicated so they can have different labels
    frames(Metric.frames),
    /**
     * packets and frames share Metric.frames, as do several others, so getUnitType() cannot tell
     * them apart; only their labels differ.
     */
    packets(Metric.frames),
    bits(Metric.bits),
    utilization(Metric.utilization),
    bytes(Metric.bytes),
    bytesTotal(Metric.bytes),
    count(Metric.count),
	airUtil(Metric.airUtilization),
	pages(Metric.count),
	operations(Metric.operations),
	duration(Metric.duration),
	// event metrics
	events(Metric.count),
	cpuUtil(Metric.utilization);

    /*
     * Keys shared by all charts
     */
    private static final String unitsPrefix = "units."; //$NON-NLS-1$
    private static final String axisPrefix = "axis."; //$NON-NLS-1$

    /**
     * Database field key used to distinguish column display attributes
     */
    private Metric unitType;

    /**
     * Initializes a new instance from its database key
     * 
     * @param dbKey the unique key for the column value type
     */
    private ChartColumn(Metric dbKey) {

        unitType = dbKey;
    }

    /**
     * Returns the axis label
     * 
     * @param chartKind the kind of chart
     * @return the axis label
     */
    public String getAxisLabel(ChartType chartKind) {

        String axisLabel;
        // Without a chart kind the units label is used instead of an axis label.
        if (chartKind == null)
            axisLabel = toString();

        else if (this == count && chartKind.isCountBased())
            axisLabel = Localisation.getText(axisPrefix + getEnumName() + '.' + chartKind.getRawName());

        else
            axisLabel = Localisation.getText(axisPrefix + getEnumName());

        return axisLabel;
    }

    /**
     * Returns the raw database key
     * 
     * @return the raw database key
     */
    public final Metric getUnitType() {
        return unitType;
    }

    /**
     * Returns a localized string describing the value type
     * 
     * @return a localized string describing the value type
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        // The lookup key is "units." plus the constant name, e.g. "units.bytesTotal".
        return Localisation.getText(unitsPrefix + super.toString());
    }

    /**
     * Returns the raw string describing the enumerator; it is the Java constant identifier for the specific enumerator
     * 
     * @return the raw string describing the value type
     */
    public String getEnumName() {
        // super.toString() is needed because toString() here is overridden to return localized
        // text.
        return super.toString();
    }
}
