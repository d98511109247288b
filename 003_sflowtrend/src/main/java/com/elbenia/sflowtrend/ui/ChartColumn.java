package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.database.FieldKey;

/**
 * Defines the different physical units available
 * <p>
 * The enumerator names are used as the first key to look up the units on the axis.
 * 
 */
public enum ChartColumn {
    // several are duplicated so they can have different labels
    frames(FieldKey.frames),
    /**
     * packets and frames share FieldKey.frames, as do several others, so getUnitType() cannot tell
     * them apart; only their labels differ.
     */
    packets(FieldKey.frames),
    bits(FieldKey.bits),
    utilization(FieldKey.utilization),
    bytes(FieldKey.bytes),
    bytesTotal(FieldKey.bytes),
    count(FieldKey.count),
	airUtil(FieldKey.airUtilization),
	pages(FieldKey.count),
	operations(FieldKey.operations),
	duration(FieldKey.duration),
	// event metrics
	events(FieldKey.count),
	cpuUtil(FieldKey.utilization);

    /*
     * Keys shared by all charts
     */
    private static final String unitsPrefix = "units."; //$NON-NLS-1$
    private static final String axisPrefix = "axis."; //$NON-NLS-1$

    /**
     * Database field key used to distinguish column display attributes
     */
    private FieldKey unitType;

    /**
     * Initializes a new instance from its database key
     * 
     * @param dbKey the unique key for the column value type
     */
    private ChartColumn(FieldKey dbKey) {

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
    public final FieldKey getUnitType() {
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
