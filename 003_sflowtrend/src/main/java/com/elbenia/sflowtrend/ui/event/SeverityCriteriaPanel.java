package com.elbenia.sflowtrend.ui.event;

import com.elbenia.sflowtrend.event.CriteriaData;
import com.elbenia.sflowtrend.event.SeverityCriteria;

/**
 * Criteria made from the severity choice alone.
 */
public class SeverityCriteriaPanel extends CriteriaPanel {
    private static final long serialVersionUID = 1L;
    
    @Override
    public CriteriaData buildCriteria() {
        return new SeverityCriteria(getSeverity());
    }
}
