package com.elbenia.sflowtrend.ui.event;

import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.table.RowTableModel;

import java.util.EnumSet;

import javax.swing.RowFilter;

/**
 * The visible severity categories used to filter events.
 */
public enum EventSeverityFilter {
    
    /**
     * Sufficient for a top down filter, so no need for rowFilter.
     */
    all(EnumSet.allOf(Severity.class)), 
    /** Hybrid value not having an underlying severity */
    warningCritical(EnumSet.of(Severity.warning, Severity.critical)),                
    /** Highest severity */
    critical(EnumSet.of(Severity.critical))
    ;
    
    private static final String SEVERITY_PREFIX = "event.severity.";
    
    /**
     * The severity this category corresponds to from the underlying data object
     * in the table {@link ClientEvent}.
     */
    private final EnumSet<Severity> severities;

    private final RowFilter<RowTableModel<?>, Integer> rowFilter;

    private final String label;
    
    /**
     * Only callable from the EventSeverityFilter enum class itself.
     */
    private EventSeverityFilter(EnumSet<Severity> severities) {
        this.severities = severities;
        label = Localisation.getText(SEVERITY_PREFIX + name());
        
        // A filter covering every severity needs no RowFilter, so getRowFilter returns null and
        // callers must treat null as "show all".
        if(this.severities.size() == Severity.values().length) {
            rowFilter = null;
        } else {
            rowFilter = new RowFilter<RowTableModel<?>, Integer>() {
                @Override
                public boolean include(Entry<? extends RowTableModel<?>, ? extends Integer> entry) {
                    Object row = entry.getModel().getRow(entry.getIdentifier().intValue());
                    if(row instanceof ClientEvent) {
                        return severities.contains(((ClientEvent) row).getSeverity());
                    }
                    // Rows that are not events are always hidden by a restricting filter.
                    return false;
                }
            };
        }
    }
    
    boolean contains(Severity severity) {
        return severities.contains(severity);
    }
    
    /**
     * @return the severity of this filter with the lowest ordinal.
     */
    Severity getMaxSeverity() {
        Severity severity = null;
        for (Severity s : severities) {
            if(severity == null || s.compareTo(severity) < 0) {
                severity = s;
            }
        }
        return severity;
    }
    
    public static EventSeverityFilter fromSeverity(Severity severity) {
        if(severity == null) {
            return all;
        } else {
            // The search runs from the last constant back, so the narrowest filter containing the
            // severity wins. critical maps to critical, warning maps to warningCritical, and
            // anything else falls to all.
            for(int i = EventSeverityFilter.values().length - 1; i >= 0; i--) {
                if(EventSeverityFilter.values()[i].contains(severity)) {
                    return EventSeverityFilter.values()[i];
                }
            }
            return EventSeverityFilter.all;
        }
    }

    RowFilter<RowTableModel<?>, Integer> getRowFilter() {
        return rowFilter;
    }

    /**
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        return label;
    }
    
}
