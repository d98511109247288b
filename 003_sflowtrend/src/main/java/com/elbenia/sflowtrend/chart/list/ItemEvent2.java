package com.elbenia.sflowtrend.chart.list;

import com.elbenia.sflowtrend.query.MetricDimension;

import java.util.EventListener;
import java.util.EventObject;

/** A click on one series of a chart: the series' key fields and their values. */
public class ItemEvent2 extends EventObject {

    private static final long serialVersionUID = 1L;

    /** Hears of clicks on chart series. */
    public interface ItemListener2 extends EventListener {
        void itemClicked(ItemEvent2 e);
    }

    /**
     * Parallel to value: flags[i] is the field whose value is value[i]. Both arrays are kept as
     * passed, so later changes to them show through.
     */
    private final MetricDimension[] flags;
    private final String[] value;

    public ItemEvent2(Object source, MetricDimension[] flags, String[] value) {
        super(source);
        this.flags = flags;
        this.value = value;
    }

    /** The key fields of the series. */
    public MetricDimension[] getFlags() {
        return flags;
    }

    /** The series' values of the key fields, in the same order. */
    public String[] getValue() {
        return value;
    }
}
