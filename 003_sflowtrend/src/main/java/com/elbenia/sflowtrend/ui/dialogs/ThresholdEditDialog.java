/*
 * Edits interface counter thresholds for utilization, unicasts, broadcasts, multicasts, errors and
 * discards. Each is a value plus how many minutes out of how many must exceed it. The constructor
 * copies either the own or the inherited thresholds and lays out one ThresholdRow per threshold in
 * a grid. When inherited values exist, a checkbox switches between editing the own values and
 * showing the inherited ones disabled. Callers call showDialog, which blocks until the modal
 * dialog closes and reports confirmation, then collectValues for the edited copy, or null when
 * inheritance is ticked.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.threshold.Threshold;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;

public class ThresholdEditDialog implements ActionListener, ItemListener {
    private static final String OK_COMMAND = "ok";
    private static final String CANCEL_COMMAND = "cancel";
    
    private static final String HELP_TOPIC_KEY = "thresholds.defining";

    private static final int GAP = 5;
    private static final int MAX_ITEMS = 16;
    /**
     * Combo choices 1 through 16; a combo's selected index is its value minus one, which
     * loadValues and saveValues rely on.
     */
    private static final Integer[] ITEM_VALUES = new Integer[MAX_ITEMS];
    static {
        for (int i = 0; i < MAX_ITEMS; i++) {
            ITEM_VALUES[i] = i + 1;
        }
    }
    
    private static String dialogTitle() {
        return Localisation.getText("tab.thresholds.editDialogTitle", SFlowTrendUI.getHomeName());
    }
    
    private IfCountersThreshold values;
    private JDialog dialog;
    private JCheckBox inheritCheckBox = null;
    /**
     * Rows in display order; each writes into the matching Threshold of values.
     */
    private List<ThresholdRow> rows = new ArrayList<ThresholdRow>();
    private JPanel panel;
    /**
     * Set by Cancel, Escape or the window close button; OK leaves it false.
     */
    private boolean cancelled = false;

    public ThresholdEditDialog(Frame parent, String titleCompoundText, String checkText, IfCountersThreshold values, 
                               IfCountersThreshold inheritedValues, boolean currentlyInherited) {
        // When inherited, editing starts from a copy of the inherited thresholds, so unticking the
        // checkbox offers them as the starting point for own values.
        if (currentlyInherited) {
            this.values = inheritedValues.copy();
        }
        else {
            this.values = values.copy();
        }
        JButton okButton = createButton(Localisation.getText("dialog.ok"), OK_COMMAND); 
        JButton cancelButton = createButton(Localisation.getText("dialog.cancel"), CANCEL_COMMAND);
        
        JButton helpButton = new JButton(Localisation.getText("dialog.help"));
        OnlineHelp onlineHelp = new OnlineHelp();
        OnlineHelp.setHelpId(helpButton, HELP_TOPIC_KEY);
        helpButton.addActionListener(onlineHelp.createSourceListener());
        
        Box buttonBox = Box.createHorizontalBox();
        buttonBox.setAlignmentX(0);
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(okButton);
        buttonBox.add(Box.createHorizontalStrut(GAP));
        buttonBox.add(cancelButton);
        buttonBox.add(Box.createHorizontalStrut(GAP));
        buttonBox.add(helpButton);
        buttonBox.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
        
        this.panel = new JPanel(new GridBagLayout());
        this.panel.setAlignmentX(0);
        // Rows start enabled unless inheritance is active. Only utilization caps its spinner, at
        // 100 percent; the frame counts are unbounded. Inherited thresholds are null when there is
        // nothing to inherit.
        this.rows.add(
                new ThresholdRow(Localisation.getText("threshold.utilization"),Localisation.getText("threshold.value.percent"), this.values.getUtilization(), (inheritedValues == null ? null : inheritedValues.getUtilization()), !currentlyInherited, 100));
        this.rows.add(
                new ThresholdRow(Localisation.getText("threshold.unicasts"),Localisation.getText("threshold.value.frames"), this.values.getUnicasts(), (inheritedValues == null ? null : inheritedValues.getUnicasts()), !currentlyInherited, null));
        this.rows.add(
                new ThresholdRow(Localisation.getText("threshold.broadcasts"),Localisation.getText("threshold.value.frames"), this.values.getBroadcasts(), (inheritedValues == null ? null : inheritedValues.getBroadcasts()), !currentlyInherited, null));
        this.rows.add(
                new ThresholdRow(Localisation.getText("threshold.multicasts"),Localisation.getText("threshold.value.frames"), this.values.getMulticasts(), (inheritedValues == null ? null : inheritedValues.getMulticasts()), !currentlyInherited, null));
        this.rows.add(
                new ThresholdRow(Localisation.getText("threshold.errors"),Localisation.getText("threshold.value.frames"), this.values.getErrors(), (inheritedValues == null ? null : inheritedValues.getErrors()), !currentlyInherited, null));
        this.rows.add(
                new ThresholdRow(Localisation.getText("threshold.discards"),Localisation.getText("threshold.value.frames"), this.values.getDiscards(), (inheritedValues == null ? null : inheritedValues.getDiscards()), !currentlyInherited, null));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        // gbc is shared by all rows, and addTo resets gridwidth and anchor per cell; GAP/2 is
        // integer division, giving 2-pixel horizontal insets.
        gbc.insets = new Insets(0, GAP/2, 4, GAP/2);
        for (ThresholdRow r : this.rows) r.addTo(this.panel, gbc);
        
        // Modal, so setVisible in showDialog blocks until the dialog is hidden or disposed.
        this.dialog = new JDialog(parent, true);
        this.dialog.getRootPane().setDefaultButton(okButton);
        SFlowTrendUI.centerDialog(this.dialog, parent);
        
        CompoundBorder border = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(GAP * 2, 0, 0, 0), BorderFactory.createTitledBorder(titleCompoundText));
        this.panel.setBorder(border);
        Container content = dialog.getContentPane();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        // The checkbox exists only with inherited values; otherwise inheritCheckBox stays null and
        // collectValues returns the edited thresholds.
        if (inheritedValues != null) {            
            this.inheritCheckBox = new JCheckBox(checkText, currentlyInherited);
            this.inheritCheckBox.setAlignmentX(0);
            this.inheritCheckBox.setBorder(BorderFactory.createEmptyBorder(2 * GAP, 4 * GAP, 1, 4 * GAP));
            this.inheritCheckBox.addItemListener(this);
            content.add(this.inheritCheckBox);
        }
        content.add(this.panel);
        content.add(buttonBox);
        
        onlineHelp.enableDialogHelpKey(dialog, HELP_TOPIC_KEY);
        // The window close button goes through the listener below so it counts as cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                cancelled = true;
                ThresholdEditDialog.this.dialog.dispose();
            }
        });
        
        // Hook on ESC key
        JComponent rootPane = dialog.getRootPane();
        // Escape marks the dialog cancelled and hides it, which also ends the modal wait in
        // showDialog.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
        rootPane.getActionMap().put("escape", new AbstractAction (){
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                dialog.setVisible(false);
            }
            
        });
        dialog.setResizable(false);
        dialog.pack();
    }

    /**
     * Returns true when OK, or Enter on the default OK button, closed the dialog, and false for
     * Cancel, Escape or window close.
     */
    public boolean showDialog() {
        dialog.setTitle(dialogTitle());
        dialog.setVisible(true);
        return !cancelled;
    }
    
    /**
     * Returns null when the inherit checkbox is ticked. Otherwise it copies each row's widgets
     * into its Threshold and returns the edited copy, even after a cancel, so showDialog's result
     * decides whether to use it.
     */
    public IfCountersThreshold collectValues() {
        if (this.inheritCheckBox != null && this.inheritCheckBox.isSelected()) return null;
        for (ThresholdRow r : this.rows) r.saveValues(); 
        return this.values;
    }
    
    private final JButton createButton(String title, String command) {
        JButton button = new JButton(title);
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }
    
    /**
     * Enabling or disabling rows also swaps what they display; see setEnabledState.
     */
    private void setRowsEnabled(boolean enabled) {
        this.panel.setEnabled(enabled);
        for (ThresholdRow r : this.rows) r.setEnabledState(enabled);
    }
    
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // OK and Cancel both close the dialog; only Cancel sets the flag.
        if (e.getActionCommand().equals(CANCEL_COMMAND)) this.cancelled = true;
        dialog.dispose();
    }

    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Ticking disables the rows and shows inherited values; unticking re-enables them with the
        // own values.
        if (e.getItemSelectable() == this.inheritCheckBox) {
            setRowsEnabled(!this.inheritCheckBox.isSelected());
        }
    }
    
    
    /**
     * One grid line: title, value spinner with its unit, and combos for minutes exceeded and total
     * minutes. target is the Threshold being edited and source the inherited one shown while
     * disabled.
     */
    private static class ThresholdRow {
        private String title;
        private String unit;
        private Threshold target;
        private Threshold source;
        private JSpinner spinner;
        private JComboBox<Integer> minsExceededCombo = new JComboBox<Integer>(ITEM_VALUES);
        private JComboBox<Integer> totalMinsCombo = new JComboBox<Integer>(ITEM_VALUES);
        /**
         * False while the constructor runs, so its first setEnabledState cannot save the spinner's
         * initial 0 and the first combo entries over target.
         */
        private boolean initialized = false;

        ThresholdRow(String title, String unit, Threshold target, Threshold source, boolean enabled, Integer max) {
            this.title = title;
            this.unit = unit;
            this.target = target;
            this.source = source;
            // Spinner starts at 0 with minimum 0 and step 1; a null max leaves it unbounded, and
            // those spinners get a 5-column field for larger counts.
            spinner = new JSpinner(new SpinnerNumberModel(new Integer(0), new Integer(0), max, new Integer(1)));
            JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner);
            spinner.setEditor(editor);
            if (max == null) editor.getTextField().setColumns(5);
            setEnabledState(enabled);
            initialized = true;
        }
        
        /**
         * Adds eight cells; the last uses REMAINDER so the next row starts on a new grid line.
         * Title and spinner align to the end, the rest to the start.
         */
        void addTo(JPanel panel, GridBagConstraints gbc) {
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.LINE_END;
            panel.add(new JLabel(this.title), gbc);
            panel.add(this.spinner, gbc);
            gbc.anchor = GridBagConstraints.LINE_START;
            panel.add(new JLabel(this.unit), gbc);
            panel.add(new JLabel(Localisation.getText("threshold.minsExceeded")), gbc);
            panel.add(this.minsExceededCombo, gbc);
            panel.add(new JLabel(Localisation.getText("threshold.totalMins")), gbc);
            panel.add(this.totalMinsCombo, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(new JLabel(Localisation.getText("threshold.minutes")), gbc);
        }
        
        /**
         * Enabling shows target's values for editing. Disabling first stores the current edits
         * into target, then shows source, so ticking and unticking the checkbox brings back the
         * user's edits.
         */
        void setEnabledState(boolean enabled) {
            this.spinner.setEnabled(enabled);
            this.minsExceededCombo.setEnabled(enabled);
            this.totalMinsCombo.setEnabled(enabled);
            if (enabled) {
                this.loadValues(this.target);
            }
            else {
                saveValues();
                loadValues(this.source);
            }
        }
        
        private void loadValues(Threshold t) {
            // The value is cast to int for the spinner's Integer model; periodsExceeded 3 selects
            // index 2, which shows 3.
            this.spinner.setValue((int) t.getValue());
            this.minsExceededCombo.setSelectedIndex(t.getPeriodsExceeded() - 1);
            this.totalMinsCombo.setSelectedIndex(t.getTotalPeriods() - 1);
        }

        void saveValues() {
            if (!this.initialized) return;
            // Inverse of loadValues: index 2 is stored as 3 periods.
            this.target.setValue(((Number) this.spinner.getValue()).longValue());
            this.target.setTotalPeriods(this.totalMinsCombo.getSelectedIndex() + 1);
            this.target.setPeriodsExceeded(this.minsExceededCombo.getSelectedIndex() + 1);
        }
    }

}
