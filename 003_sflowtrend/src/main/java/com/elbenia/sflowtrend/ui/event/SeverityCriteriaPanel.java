/*
 * Severity-only criteria form that keeps the inherited glued severity row and wraps its choice in
 * SystemEventCriteria.
 */
package com.elbenia.sflowtrend.ui.event;

import com.elbenia.sflowtrend.event.EventCriteria;
import com.elbenia.sflowtrend.event.SystemEventCriteria;

public class SeverityCriteriaPanel extends CriteriaPanel {
    private static final long serialVersionUID = 1L;
    
    @Override
    public EventCriteria buildCriteria() {
        return new SystemEventCriteria(getSeverity());
    }
}
