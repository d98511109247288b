package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.ServerResource;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The times of a result period: its end time ("time") and its start and end.
 */
public enum TimeField implements MetricDimension {
    time,
    startTime,
    endTime;

    /**
     * Resource bundle used for the short labels, keyed by field name.
     */
    public static final ServerResource labels = ServerResource.timeFieldLabel;

    /**
     * Looks up a field by name; null if there is none.
     */
    public static TimeField fromName(String name) {
        // Names are matched exactly, case included; unlike valueOf, an unknown name or null gives
        // null instead of an exception.
        for (TimeField field : values()) {
            if (field.name().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Time fields are told apart from other dimensions by being cumulative and not percent.
     */
    @Override
    public boolean isSummary() { return false; }

    @Override
    public boolean isAggregate() { return false; }

    @Override
    public boolean isCumulative() { return true; }

    @Override
    public boolean isRate() { return false; }

    @Override
    public boolean isFunction() { return false; }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getLabel(Locale locale) {
        // The long label is the raw field name in every locale; only the short label comes from
        // the resource bundle.
        return name();
    }

    @Override
    public String getShortLabel(Locale locale) {
        return labels.formatKey(locale, name());
    }

    @Override
    public Set<SFlowField> getKeys() {
        // A time field depends on no key field, so callers get an empty set.
        return EnumSet.noneOf(SFlowField.class);
    }
}
