/*
 * Collects a current password and a new password typed twice, in a modal dialog built around an
 * OK/Cancel option pane. A caller runs prompt, which blocks until the dialog is hidden, then reads
 * isCancelled and, if that is false, calls getCurrentPassword and getNewPassword. A property
 * listener on the pane sends OK to confirmChange and any other button value to cancelChange. The
 * cancelled flag and the three password fields are shared state that those two methods and the
 * getters reset.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class ChangePasswordDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Every localisation key this dialog looks up starts with this prefix, for example
	 * "changePassword.title" or "changePassword.noMatch".
	 */
	private static final String changePasswordKeyPrefix = "changePassword.";
	
	private static String getDialogTitle() {
		return Localisation.getText(changePasswordKeyPrefix + "title", SFlowTrendUI.getHomeName());
	}

	/**
	 * Starts as true, so a caller that checks it before any OK has been accepted sees a cancelled
	 * dialog.
	 */
	private boolean cancelled = true;
	private JOptionPane optionPane;
	private JLabel messageLabel;

	private JPasswordField currentField = new JPasswordField(10);
	private JPasswordField newField = new JPasswordField(10);
	private JPasswordField confirmField = new JPasswordField(10);
	/**
	 * Index i of this array lines up with index i of labels, and the layout loop in buildLayout
	 * depends on that pairing.
	 */
	private JPasswordField[] passwordFields = new JPasswordField[] { currentField, newField, confirmField };
	private JLabel currentLabel = new JLabel(Localisation.getText(changePasswordKeyPrefix + "current"));
	private JLabel[] labels = new JLabel[] { currentLabel, new JLabel(Localisation.getText(changePasswordKeyPrefix + "new")),
			new JLabel(Localisation.getText(changePasswordKeyPrefix + "confirm")) };

	public ChangePasswordDialog(Frame owner) {
		super(owner, true);
		setLocationRelativeTo(owner);
		buildLayout();
		setResizable(false);
	}

	private void buildLayout() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.LINE_START,
				GridBagConstraints.HORIZONTAL, new Insets(0, 2, 5, 2), 0, 0);
		// The message starts with an empty login argument and is filled in later by prompt.
		messageLabel = new JLabel(Localisation.getText(changePasswordKeyPrefix + "message", ""));
		messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(messageLabel, c);
		
		// Pressing Enter in the current or new field fires this command and moves focus to the
		// next field; the confirm field has no listener, so Enter there does nothing here.
		currentField.setActionCommand(TRAVERSE_COMMAND);
		currentField.addActionListener(this);
		newField.setActionCommand(TRAVERSE_COMMAND);
		newField.addActionListener(this);

		// The message label spans two columns; each row after it puts a right-aligned label in
		// column 0 and a field in column 1 that takes the extra width.
		c.gridwidth = 1;
		for (int i = 0; i < passwordFields.length; i++) {
			labels[i].setLabelFor(passwordFields[i]);
			c.gridy++;
			c.gridx = 0;
			c.weightx = 0.0;
			c.anchor = GridBagConstraints.LINE_END;
			c.fill = GridBagConstraints.NONE;
			panel.add(labels[i], c);
			c.gridx = 1;
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.LINE_START;
			c.fill = GridBagConstraints.HORIZONTAL;
			panel.add(passwordFields[i], c);
		}

		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// match the label's background color
		messageLabel.setBackground(panel.getBackground());

		// The option pane supplies the OK and Cancel buttons, and its value property is how button
		// presses reach this dialog.
		optionPane = new JOptionPane(panel);
		optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);

		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();

				// Only value changes made while the dialog is shown and focused count, so
				// resetting the value in prompt while the dialog is still hidden does not trigger
				// a confirm or cancel.
				if (isVisible() && (e.getSource() == optionPane) && (prop.equals(JOptionPane.VALUE_PROPERTY))
						&& isFocused()) {
					// ok button was pressed.
					if (e.getNewValue().equals(JOptionPane.OK_OPTION)) {
						ChangePasswordDialog.this.confirmChange();
					} else {
						ChangePasswordDialog.this.cancelChange();
					}
				}
			}
		});

		setContentPane(optionPane);
		pack();
	}

	public void prompt(String login) {
		// JOptionPane fires a value change only when the value differs from the last one, so the
		// value is cleared here to let a second OK or Cancel be reported.
		optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
		this.messageLabel.setText(Localisation.getText(changePasswordKeyPrefix + "message", login));
		currentField.requestFocusInWindow();
		setTitle(getDialogTitle());
		setVisible(true);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Returns the text and clears the field, so the next prompt starts empty.
	 */
	public String getCurrentPassword() {
		String password = String.valueOf(currentField.getPassword());
		currentField.setText("");
		return password;
	}

	/**
	 * Clears the confirm field as well as the new field, since both held the same text once
	 * confirmChange has accepted it.
	 */
	public String getNewPassword() {
		String password = String.valueOf(newField.getPassword());
		newField.setText("");
		confirmField.setText("");
		return password;
	}

	private void confirmChange() {
		// Set first and put back to true if the check fails, so the flag is false only when the
		// dialog closes after a match.
		cancelled = false;
		String message = null;
		// Only the new and confirm entries are compared; the current password is not checked here.
		if (String.valueOf(newField.getPassword()).equals(String.valueOf(confirmField.getPassword()))) {
			setVisible(false);
		} else {
			// On a mismatch all three fields are cleared, the error is shown, and the dialog stays
			// open so the user can type them again.
			currentField.setText("");
			newField.setText("");
			confirmField.setText("");
			message = Localisation.getText(changePasswordKeyPrefix + "noMatch");
			JOptionPane.showMessageDialog(this, message, getDialogTitle(), JOptionPane.ERROR_MESSAGE);
			currentField.requestFocusInWindow();
			// Clearing the value lets the next OK press fire a fresh value change.
			optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			cancelled = true;
		}
	}

	private void cancelChange() {
		// Cancelling clears every field so no typed password stays in the dialog for the caller to
		// read.
		cancelled = true;
		currentField.setText("");
		newField.setText("");
		confirmField.setText("");
		setVisible(false);
	}

	private static final String TRAVERSE_COMMAND = "traverse";
	
	/**
	 * Handles only the traverse command: Enter in the current field moves focus to the new field,
	 * and Enter in the new field moves it to the confirm field.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (TRAVERSE_COMMAND.equals(e.getActionCommand())) {
			Object source = e.getSource();
			if (currentField.equals(source)) {
				newField.requestFocusInWindow();
			} else if (newField.equals(source)) {
				confirmField.requestFocusInWindow();
			}
			
		}
	}
}
