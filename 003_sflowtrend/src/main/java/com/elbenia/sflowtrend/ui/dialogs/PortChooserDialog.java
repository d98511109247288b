/*
 * Asks the user for a port number between 1 and 65535 in a modal dialog. The constructors build
 * the label and spinner once. Each showDialog call wraps them in a new option pane, optionally
 * after an error box about the default port, and blocks until accept or cancel disposes the
 * dialog. Callers then read isCancelled and getPort. On an initial run the buttons are OK and Exit
 * instead of OK and Cancel.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class PortChooserDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private static String titleText() { 
        return Localisation.getText("choosePort.title",
                                    SFlowTrendUI.getHomeName()); }
    
    /**
     * Highest port the spinner allows; the lowest is 1.
     */
    private static final int MAX_PORT = 65535;

    /**
     * -1 until showDialog sets it; after a cancel it keeps the default passed to showDialog.
     */
    private int port = -1;

    /**
     * Shared body reused by every option pane that showDialog creates.
     */
    private Box content = Box.createVerticalBox();

    private JLabel label;
    private JSpinner portSpinner;
    
    private boolean cancelled = true;

    public PortChooserDialog(Frame owner) {
        super(owner, true);
        portSpinner = new JSpinner(new SpinnerNumberModel(1, 1, MAX_PORT, 1));
        initialize(owner);
    }

    public PortChooserDialog(Dialog owner) {
        super(owner, true);
        portSpinner = new JSpinner(new SpinnerNumberModel(1, 1, MAX_PORT, 1));
        initialize(owner);
    }

    private void initialize(Component owner) {
        // Closing is left to the listener so the window's close button counts as a cancel.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelled = true;
                close();
            }
        });

        SFlowTrendUI.centerDialog(this, owner);
        
        cancelled = true;

        label = new JLabel(Localisation.getText("choosePort.newPort",
                                                String.valueOf(MAX_PORT)));
        label.setFont(label.getFont().deriveFont(Font.PLAIN));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // The "#" pattern shows the number without grouping separators, e.g. 8080 rather than
        // 8,080.
        portSpinner.setEditor(new JSpinner.NumberEditor(portSpinner, "#"));
        
        Box hb = Box.createHorizontalBox();
        hb.add(portSpinner);
        hb.add(Box.createHorizontalGlue());
        hb.setAlignmentX(Component.LEFT_ALIGNMENT);

        content.add(label);
        content.add(Box.createVerticalStrut(5));
        content.add(hb);

        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    private JOptionPane createOptionPane(boolean initialRun) {
        final JOptionPane optionPane;
        final Object okValue;
        // With custom options the pane's value is the chosen label object, so okValue is the OK
        // label; with standard buttons the value is the Integer OK_OPTION.
        if (initialRun) {
            Object[] options = { Localisation.getText("dialog.ok"),
                                 Localisation.getText("dialog.exit") };
            optionPane = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE,
                                         JOptionPane.OK_CANCEL_OPTION, null,
                                         options, options[0]);
            okValue = options[0];
        } else {
            optionPane = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE,
                                         JOptionPane.OK_CANCEL_OPTION);
            okValue = JOptionPane.OK_OPTION;
        }
        
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent e) {

                String prop = e.getPropertyName();
                if (isVisible()
                        && (e.getSource() == optionPane)
                        && isFocused()
                        && prop.equals(JOptionPane.VALUE_PROPERTY)) {
                    Object result = e.getNewValue();
                    // Anything other than the OK value, including Exit, cancels.
                    boolean exit = !result.equals(okValue);
                    if (!exit) accept(); else cancel();
                    // Resetting lets a repeated press on the same button fire again.
                    optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
                }
            }
        });
        return optionPane;
    }
    
    public int getPort() { return port; }

    public boolean isCancelled() { return cancelled; }
    
    /**
     * Resets cancelled, loads defaultPort into the spinner and replaces the content pane with a
     * fresh option pane. The error box, if asked for, appears before the dialog does. setVisible
     * blocks because the dialog is modal.
     */
    public void showDialog(int defaultPort, boolean showError, boolean initialRun) {
        cancelled = false;
        this.port = defaultPort;
        portSpinner.setValue(port);
        portSpinner.requestFocusInWindow();
        setContentPane(createOptionPane(initialRun));
        pack();
        if (showError)
            JOptionPane.showMessageDialog(this,
                                          Localisation.getText("choosePort.openPortError",
                                                               String.valueOf(defaultPort)),
                                          titleText(),
                                          JOptionPane.ERROR_MESSAGE);
        setTitle(titleText());
        setVisible(true);
    }    

    private void accept() {
        cancelled = false;
        // A SpinnerNumberModel built from int values holds Integer values, so the cast holds.
        port = (Integer) portSpinner.getValue();
        close();
    }
    
    private void cancel() {
        cancelled = true;
        close();
    }

    /**
     * Disposing hides the modal dialog, which lets showDialog return.
     */
    public void close() { dispose(); }
}
