package com.elbenia.sflowtrend.chartcontrols;

import javax.swing.DefaultBoundedRangeModel;

/** The model of a threshold bar: a value in a band, with marginal and critical levels. */
public class ThresholdIndicatorData extends DefaultBoundedRangeModel {

    private static final long serialVersionUID = 1L;
    private final int marginal;
    private final int critical;

    public ThresholdIndicatorData(int min, int max, int marginal, int critical) {
        // Starts at min with no extent, so the value can cover the whole band min..max.
        super(min, 0, min, max);
        this.marginal = marginal;
        this.critical = critical;
    }

    /** The value shown, which callers show as the bar's percent tooltip. */
    public int getCritical() {
        return getValue();
    }

    /** 0 below the marginal level, 1 from marginal, 2 from critical. */
    int getLevel() {
        // Levels start at equality: with marginal 70 and critical 90, the value 70 gives 1 and 90
        // gives 2. The result indexes ThresholdSlider's colours, so it must stay 0..2.
        return getValue() >= critical ? 2 : getValue() >= marginal ? 1 : 0;
    }
}
