package com.elbenia.sflowtrend.ui.event;

import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.event.IfCountersThresholdCriteria;
import com.elbenia.sflowtrend.event.SystemEventCriteria;
import com.elbenia.sflowtrend.ui.table.RowTableModel;

import javax.swing.RowFilter;

/**
 * The kinds of event the events tab filters on and the events dialog makes criteria for.
 */
public enum EventType {

    all, system, ifCounters;

    private static final String CRITERIA_PREFIX = "event.criteria.";

    /** The kind shown for a server event type; events of no kind here count as all. */
    public static EventType forEventType(com.elbenia.sflowtrend.event.EventType type) {
        // A null type throws NullPointerException from the switch.
        switch (type) {
        case system: return system;
        case ifCountersThresholdFalling:
        case ifCountersThresholdRising: return ifCounters;
        // Any other server event type is shown under all.
        default: return all;
        }
    }

    /** The kind whose criteria panel makes criteria of the given class. */
    public static EventType fromClass(Class<?> criteria) {
        // Exact class comparison: a subclass of either criteria class maps to all.
        return criteria == IfCountersThresholdCriteria.class ? ifCounters
            : criteria == SystemEventCriteria.class ? system : all;
    }

    public CriteriaPanel createPanel(LocalClient client) {
        switch (this) {
        case system: return new SeverityCriteriaPanel();
        case ifCounters: return new IfCountersCriteriaPanel(client);
        default: return new CriteriaPanel();
        }
    }

    /** Null for all, which hides no event. */
    RowFilter<RowTableModel<?>, Integer> getRowFilter() {
        if (this == all) return null;
        return new RowFilter<RowTableModel<?>, Integer>() {
            @Override
            public boolean include(Entry<? extends RowTableModel<?>, ? extends Integer> entry) {
                Object row = entry.getModel().getRow(entry.getIdentifier().intValue());
                // Under every filter except all, rows that are not ClientEvent are hidden.
                return row instanceof ClientEvent && forEventType(((ClientEvent) row).getEventType()) == EventType.this;
            }
        };
    }

    @Override
    public String toString() {
        // The shown name comes from the key event.criteria.<name>; a missing key throws.
        return Localisation.getText(CRITERIA_PREFIX + name());
    }
}
