package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.Query;

import java.awt.Font;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * General purpose confirmation dialog
 */
public class ConfirmDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;
	public static final String DONT_TELL_KEY = "dialog.dontTell";
	public static final String DONT_WARN_KEY = "dialog.dontWarn";

	/**
	 * Creates a confirmation dialog for a query
	 * @param parent The parent frame for this dialog
	 * @param title The title of this dialog
	 * @param query The {@link Query} to be confirmed
	 * @param args Any arguments required by the query's warning localisation key
	 */
	public ConfirmDialog (Frame parent, String title, Query query, Object ... args) {
		// Query-based confirmations always show the "don't warn" checkbox and take their option
		// type from the query level.
		this(
			parent, title,
			createMessagePanel(Localisation.getText(query.getWarningKey(), args)),
			query.getLevel(), true, DONT_WARN_KEY
		);
	}

	private static TextAreaPanel createMessagePanel (String txt) {
		TextAreaPanel msg = new TextAreaPanel (txt);
		msg.setOpaque(false);
		msg.setLineWrap(false);
		msg.setAlignmentX(LEFT_ALIGNMENT);
		msg.setTextFont(msg.getTextFont().deriveFont(Font.BOLD));
		return msg;
	}

	/**
	 * Creates a dialog box to confirm an activity
	 * @param parent The parent frame for this dialog
	 * @param title The title of this dialog
	 * @param message A text message to confirm
	 * @param optionType The option type of the dialog (see {@linkplain JOptionPane})
	 * @param showDontAsk If true, show a "don't ask me again checkbox" with label
	 * <code>dontAskKey</code>
	 * @param dontAskKey A localisation key for the "don't ask me again checkbox"
	 */
	public ConfirmDialog (Frame parent, String title, JComponent message, int optionType, boolean showDontAsk, String dontAskKey) {
		super (parent, title, true);
		Box p = Box.createVerticalBox();
		p.add(message);
		p.add(Box.createVerticalStrut(5));
		if (showDontAsk) {
			dontAskBox = new JCheckBox(Localisation.getText(dontAskKey));
			dontAskBox.setFont(dontAskBox.getFont().deriveFont(Font.PLAIN));
			dontAskBox.setSelected(false);
			p.add (dontAskBox);
			p.add(Box.createVerticalStrut(5));
		}
		// The checkbox sits inside the message, so it is shown above the option buttons.
		final JOptionPane optionPane = new JOptionPane (p);
		optionPane.setOptionType (optionType);
		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange (PropertyChangeEvent e) {
				String prop = e.getPropertyName();
				// Ignores events while hidden and events not raised by this option pane.
				if (!isVisible() || (e.getSource() != optionPane))
					return;
				if (prop.equals(JOptionPane.VALUE_PROPERTY)) {
					Object r = e.getNewValue();
					// Only the first option (OK/Yes) confirms
					confirmed = r.equals(JOptionPane.OK_OPTION) || r.equals(JOptionPane.YES_OPTION);
					// Read only when an option is chosen. Closing from the window frame sets no
					// value, so checked stays false.
					if (dontAskBox != null) checked = dontAskBox.isSelected();
					else checked = false;
					setVisible(false);
				}
			}
		});
		setContentPane (optionPane);
		// Done after the option pane exists so the message takes its background colour.
		message.setBackground(optionPane.getBackground());
		setResizable (false);
		pack();
		setLocationRelativeTo (parent);
	}

	/**
	 * Field initialisers run before the constructor body, so these are the values left when no
	 * option is ever chosen.
	 */
	private boolean confirmed = false;
	private boolean checked = false;
	private JCheckBox dontAskBox;

	/**
	 * @return True if the OK/Yes button was pressed, false otherwise
	 */
	public boolean isConfirmed () {return confirmed;}
	
	/**
	 * @return True if the "don't ask me again" checkbox was ticked
	 */
	public boolean isChecked() {return checked;}
	
}
