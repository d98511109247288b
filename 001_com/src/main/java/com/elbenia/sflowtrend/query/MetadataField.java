package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.ServerResource;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Columns that describe a result row rather than hold its data: isOther marks the row that sums
 * everything outside the top entries (it has no key), noData marks a row that has no values.
 */
public enum MetadataField implements MetricDimension {
    isOther,
    noData;

    public static final ServerResource labels = ServerResource.metadataFieldLabel;

    /**
     * Looks up a field by key; null if there is none.
     */
    public static MetadataField fromKey(String key) {
        // Compares with the enum name exactly, case included.
        for (MetadataField field : values()) {
            if (field.name().equals(key)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Whether the row with this key and value is of the kind this field marks.
     */
    public Boolean valueMatches(ValueSource key, Cursor value) {
        switch (this) {
            case isOther:
                // A row without a key is the overflow row of a sorted result table.
                return key == null;
            case noData:
                return value == null;
        }
        // Not reached for the present constants; a constant added without a case here matches
        // nothing.
        return Boolean.FALSE;
    }

    /**
     * Metadata fields are told apart from other dimensions by being a rate.
     */
    @Override
    public boolean isSummary() { return false; }

    @Override
    public boolean isAggregate() { return false; }

    @Override
    public boolean isCumulative() { return false; }

    @Override
    public boolean isRate() { return true; }

    @Override
    public boolean isFunction() { return false; }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getLabel(Locale locale) {
        // The long label is the raw name; only the short label is localized.
        return name();
    }

    @Override
    public String getShortLabel(Locale locale) {
        return labels.formatKey(locale, name());
    }

    @Override
    public Set<SFlowField> getKeys() {
        // Metadata fields depend on no key fields.
        return EnumSet.noneOf(SFlowField.class);
    }
}
