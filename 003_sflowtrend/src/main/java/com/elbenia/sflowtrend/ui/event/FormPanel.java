/*
 * Abstract base for form panels, each with a title, an Action model it can get and set, and a
 * refresh; addRow is a shared grid helper that places a label and its field on one row.
 */
package com.elbenia.sflowtrend.ui.event;

import com.elbenia.sflowtrend.event.Action;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base for criteria forms. Subclasses supply a title and swap their Action in and out.
 */
public abstract class FormPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    
    /**
     * Cell padding shared by all subclasses.
     */
    protected static Insets insets = new Insets(2, 5, 2, 5);
    
    public abstract String getTitle();
    public abstract Action getModel();
    public abstract void setModel(Action model);
    public abstract void refresh();
    
    /**
     * The label goes in the next-to-last cell, anchored at the line end, and the field ends the
     * row. With expand, a glue row with weighty 1 takes spare height, and weighty stays set on c.
     */
    protected static void addRow(JPanel panel, GridBagConstraints c, String label, JComponent field, boolean expand) {
        JLabel l = new JLabel(label, 11);
        l.setLabelFor(field);
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.LINE_END;
        panel.add(l, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.LINE_START;
        panel.add(field, c);
        if(expand) {
            c.weighty = 1.0;
            panel.add(Box.createVerticalGlue(), c);
        }
    }

}
