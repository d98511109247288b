/*
 * Severity filter form that turns the chosen EventSeverityFilter into EventCriteria and back. The
 * protected constructor lets subclasses pass glue false and add their own rows below the severity
 * row with the same addRow helper. Subclasses override buildCriteria and setCriteria while reusing
 * getSeverity and the severity half of setCriteria.
 */
package com.elbenia.sflowtrend.ui.event;

import com.elbenia.sflowtrend.event.EventCriteria;
import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.core.Localisation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CriteriaPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    
    protected static final String CRITERIA_PREFIX = "event.criteria.";
    protected static final Insets INSETS = new Insets(2, 5, 2, 5);

    /**
     * Lays out one label/field row in the grid: the label sits right-aligned in the next-to-last
     * cell and the field ends the row. With expand, a glue row with weighty 1 takes spare height,
     * and weighty stays 1 on c afterwards.
     */
    protected static void addRow(JPanel panel, GridBagConstraints c, String label, JComponent field, boolean expand) {
        JLabel l = new JLabel(label, JLabel.TRAILING);
        l.setLabelFor(field);
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.LINE_END;
        panel.add(l, c);
        c.anchor = GridBagConstraints.LINE_START;
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(field, c);
        if (expand) {
            c.weighty = 1.0;
            panel.add(Box.createVerticalGlue(), c);
        }
    }

    private JComboBox<EventSeverityFilter> severityCombo;
    
    public CriteriaPanel() {
        this(true);
    }
    
    /**
     * glue true ends the form after the severity row; subclasses pass false and add glue after
     * their own last row.
     */
    protected CriteriaPanel(boolean glue) {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = INSETS;

        severityCombo = new JComboBox<EventSeverityFilter>(EventSeverityFilter.values());
        addRow(this, c, Localisation.getText(CRITERIA_PREFIX + "severity"), severityCombo, glue);
    }
    
    /**
     * Returns null for the all filter; otherwise it returns the filter's lowest-ordinal severity.
     * Critical gives critical, and warningCritical gives whichever of warning and critical has the
     * lower ordinal.
     */
    protected Severity getSeverity() {
        EventSeverityFilter severity = (EventSeverityFilter) severityCombo.getSelectedItem();
        return severity == EventSeverityFilter.all ? null : severity.getMaxSeverity();
    }

    public EventCriteria buildCriteria() {
        return new EventCriteria(getSeverity());
    }

    /**
     * data must not be null. A null severity selects all; otherwise fromSeverity picks the last
     * filter that contains it, so warning selects warningCritical and critical selects critical.
     */
    public void setCriteria(EventCriteria data) {
        EventSeverityFilter severity = EventSeverityFilter.all;
        if(data.getSeverity() != null) {
            severity = EventSeverityFilter.fromSeverity(data.getSeverity());
        }
        severityCombo.setSelectedItem(severity);
    }
}
