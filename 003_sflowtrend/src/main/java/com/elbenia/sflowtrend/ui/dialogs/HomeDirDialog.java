/*
 * Asks the user to pick a home directory in a modal dialog. It shows a localised message naming
 * the default path, a read-only path field, and a button that opens a directory chooser. The
 * constructor installs a JOptionPane as the content pane and blocks in setVisible(true) until a
 * pane listener records the pressed button and hides the dialog. Callers read isConfirmed and
 * getPath only after construction returns.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class HomeDirDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private JTextField pathField;

    private TextAreaPanel messageLabel;

    private static String dialogTitle() {
        return Localisation.getText("chooseHomeDir.title",
                SFlowTrendUI.getHomeName());
    }

    /**
     * Starts true and changes only when the pane reports a chosen value, so a close that never
     * sets the pane's value leaves it true.
     */
    private boolean confirmed = true;

    public HomeDirDialog(Frame ancestor, File defaultHomeDir) {
        super(ancestor, dialogTitle(), true);
        confirmed = true;
        messageLabel = new TextAreaPanel(Localisation.getText(
                "chooseHomeDir.error", SFlowTrendUI.getHomeName(),
                defaultHomeDir.getAbsolutePath()));
        messageLabel.setOpaque(false);
        Box box = Box.createVerticalBox();
        box.add(messageLabel);
        box.add(Box.createVerticalStrut(5));
        JLabel label = new JLabel(
                Localisation.getText("options.directory",
                        SFlowTrendUI.getHomeName()),
                SwingConstants.TRAILING);
        pathField = new JTextField(16);
        pathField.setEditable(false);
        // The field must hold a path before the button is used, because the chooser opens at
        // whatever directory the field names.
        setPath(defaultHomeDir);
        JButton changeButton = new JButton(Localisation.getText("options.change"));
        changeButton.addActionListener(new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // A null result means the chooser was cancelled, so the previous path stays in the
                // field.
                File selectedFile =
                        chooseDirectory(new File(pathField.getText()),
                                HomeDirDialog.this);
                if (selectedFile != null) {
                    setPath(selectedFile);
                }
            }

        });
        JPanel contentPanel = new JPanel();
        contentPanel.add(label);
        contentPanel.add(pathField);
        contentPanel.add(changeButton);
        box.add(contentPanel);
        box.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        Object[] textLabels = new Object[] {
            Localisation.getText("dialog.ok"),
            Localisation.getText("dialog.exit")
        };
        // Custom labels replace the standard OK/Cancel buttons, so the pane's value becomes one of
        // these label strings, with OK preselected.
        final JOptionPane pane = new JOptionPane(box,
                JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null,
                textLabels, textLabels[0]);
        pane.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent pce) {
                String prop = pce.getPropertyName();
                // The isVisible check ignores value changes that arrive once the dialog is already
                // hidden, so a choice is handled at most once while shown.
                if (isVisible() && (pce.getSource() == pane)
                        && prop.equals(JOptionPane.VALUE_PROPERTY)) {
                    Object value = pce.getNewValue();
                    // Only the OK label confirms: pressing Exit sets confirmed to false.
                    confirmed = value.equals(textLabels[0]);
                    setVisible(false);
                }
            }

        });
        SFlowTrendUI.centerDialog(this, ancestor);
        setContentPane(pane);
        setResizable(false);
        pack();
        // Because the dialog is modal, this call blocks until the listener hides the dialog, so
        // the constructor returns only after a choice is made.
        setVisible(true);
    }

    /**
     * Returns the directory chosen in a directories-only open dialog titled like the home dialog,
     * or null if the user does not approve.
     */
    public static File chooseDirectory(File defaultHomeDir, Component parent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setCurrentDirectory(defaultHomeDir);
        chooser.setApproveButtonText(Localisation.getText("dialog.ok"));
        chooser.setDialogTitle(dialogTitle());
        File selectedFile;
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            selectedFile = chooser.getSelectedFile();
        } else {
            selectedFile = null;
        }
        return selectedFile;
    }

    /**
     * Holds the absolute path of the last directory chosen, or of the default if none was chosen.
     */
    public String getPath() {
        return pathField.getText();
    }

    private void setPath(File file) {
        pathField.setText(file.getAbsolutePath());
    }

    public boolean isConfirmed() {
        return confirmed;
    }

}
