/*
 * Shows a modal Swing dialog that asks for a user name and password, and in connect mode also for
 * a server, an HTTPS flag and a port, then reports whether the user confirmed. A caller runs
 * promptLogin or promptConnect. Each one resets the state, builds a two-column GridBag panel,
 * wraps it in a JOptionPane used as the content pane, shows any error first, sets focus, then
 * blocks in setVisible(true) until the pane's value change calls accept or cancel. After a true
 * return, the getters read the fields. In connect mode the checkbox listener keeps a separate port
 * for plain HTTP and for HTTPS.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.AppProps;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

/**
 * The ActionListener serves three commands set on components: restoring the default port, toggling
 * the advanced row, and moving focus when Enter is pressed.
 */
public class ConnectDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Upper bound of the port spinner model, whose lower bound is 1.
	 */
	private static final int MAX_PORT = 65535;

	private static final String CONNECT_PREFIX = "connect.";
	private static final String LOGIN_PREFIX = "login.";

	private static final String ADVANCED_ACTION = "advanced";
	private static final String DEFAULT_ACTION = "default";
	private static final String TRAVERSE_ACTION = "traverse";

	private static final String ADVANCED_ON_TEXT = Localisation.getText(CONNECT_PREFIX + "advancedOn");
	private static final String ADVANCED_OFF_TEXT = Localisation.getText(CONNECT_PREFIX + "advancedOff");

	/**
	 * Decides whether accept copies the spinner value into selectedPort; each prompt method sets
	 * it.
	 */
	private boolean loginMode = true;

	/**
	 * Starts true and becomes false only in accept, so any other way of closing the dialog makes
	 * the prompt return false.
	 */
	private boolean cancelled = true;

	/**
	 * Stays -1 until accept runs in connect mode; promptLogin never changes it.
	 */
	private int selectedPort = -1;
	/**
	 * currentPort holds the plain HTTP port and alternatePort the HTTPS port, whichever one the
	 * checkbox is not showing.
	 */
	private int currentPort;
	private int alternatePort;

	private JTextField serverField = new JTextField();
	private JTextField userField = new JTextField();
	private JPasswordField passwordField = new JPasswordField();
	private JCheckBox httpsCheckBox;
	private JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(1, 1, MAX_PORT, 1));

	private Box advancedBox;
	private JToggleButton advancedToggle;

	private String title;
	private String host;

	/**
	 * Only fixes the title and stores the host; the prompt methods build the fields.
	 */
	public ConnectDialog(JFrame parent, String host) {
		super(parent, "", true);
		title = Localisation.getText(LOGIN_PREFIX + "title", host);
		setTitle(title);
		setLocationRelativeTo(parent);
		setResizable(false);

		// The "#" pattern shows ports with no grouping separator, for example 8080 rather than
		// 8,080.
		portSpinner.setEditor(new JSpinner.NumberEditor(portSpinner, "#"));

		this.host = host;
	}

	/**
	 * Adds one label per newline-separated line, so "a\nb" takes two rows; gbc.gridy ends one past
	 * the last label. An empty message adds nothing.
	 */
	private static void addMessage(String message, JPanel panel, GridBagConstraints gbc) {
		StringTokenizer tok = new StringTokenizer(message, "\n");
		int cnt = tok.countTokens();
		for (int i = 0; i < cnt; ++i) {
			JLabel label = new JLabel(tok.nextToken());
			label.setAlignmentX(0.0f);
			panel.add(label, gbc);
			gbc.gridy++;
		}
	}

	/**
	 * Label cells take weight 0 and align to the end, while field cells take weight 1 and stretch,
	 * so the fields absorb any extra width.
	 */
	private void addCredentialFields(String user, JPanel panel, GridBagConstraints gbc) {
		JLabel[] labels = { new JLabel(Localisation.getText(LOGIN_PREFIX + "user")),
				new JLabel(Localisation.getText(LOGIN_PREFIX + "password")) };
		JTextField[] fields = { userField, passwordField };
		// A null user appears as an empty field.
		userField.setText(user == null ? "" : user);
		userField.setActionCommand(TRAVERSE_ACTION);
		userField.addActionListener(this);

		gbc.gridwidth = 1;
		for (int i = 0; i < fields.length; ++i) {
			labels[i].setLabelFor(fields[i]);
			gbc.gridy++;
			gbc.gridx = 0;
			gbc.weightx = 0.0;
			gbc.anchor = GridBagConstraints.LINE_END;
			gbc.fill = GridBagConstraints.NONE;
			panel.add(labels[i], gbc);
			gbc.gridx = 1;
			gbc.weightx = 1.0;
			gbc.anchor = GridBagConstraints.LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			panel.add(fields[i], gbc);
		}
	}

	/**
	 * Adds the toggle row and a hidden row holding the port label, spinner and default button; the
	 * row appears only once the toggle is selected.
	 */
	private void addAdvancedPort(int port, JPanel panel, GridBagConstraints gbc) {
		advancedToggle = new JToggleButton(ADVANCED_OFF_TEXT);
		advancedToggle.setSelected(false);
		advancedToggle.setActionCommand(ADVANCED_ACTION);
		advancedToggle.addActionListener(this);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.NONE;
		panel.add(advancedToggle, gbc);

		portSpinner.setValue(port);
		JButton defaultButton = new JButton(Localisation.getText("connect.default"));
		defaultButton.setActionCommand(DEFAULT_ACTION);
		defaultButton.addActionListener(this);

		advancedBox = Box.createHorizontalBox();
		JLabel portLabel = new JLabel(Localisation.getText("connect.port"));
		portLabel.setLabelFor(portSpinner);
		advancedBox.add(portLabel);
		advancedBox.add(Box.createHorizontalStrut(10)); // spacer
		advancedBox.add(portSpinner);
		advancedBox.add(Box.createHorizontalStrut(10)); // spacer
		advancedBox.add(defaultButton);
		advancedBox.add(Box.createHorizontalGlue()); // filler
		advancedBox.setAlignmentX(0.0f);
		advancedBox.setVisible(false);
		gbc.gridy++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(advancedBox, gbc);
	}

	/**
	 * Acts only on VALUE_PROPERTY changes from this pane while the dialog is visible and focused;
	 * OK_OPTION accepts, and any other new value cancels.
	 */
	private JOptionPane createOptionPane(JPanel panel) {
		final JOptionPane optionPane = new JOptionPane(panel);
		optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();
				if (isVisible() && (e.getSource() == optionPane) && isFocused() && prop.equals(JOptionPane.VALUE_PROPERTY)) {
					if (e.getNewValue().equals(JOptionPane.OK_OPTION)) {
						accept();
					} else {
						cancel();
					}
				}
			}
		});

		return optionPane;
	}

	public boolean promptLogin(String user, Exception ex) {
		loginMode = true;
		// Resetting here keeps an earlier OK from making this prompt return true.
		cancelled = true;

		JPanel panel = new JPanel(new GridBagLayout());
		// The starting gridwidth of 2 lets message lines span both the label and field columns.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(0, 2, 5, 2), 0, 0);

		addMessage(Localisation.getText(LOGIN_PREFIX + "message"), panel, gbc);
		addCredentialFields(user, panel, gbc);

		setContentPane(createOptionPane(panel));

		pack();

		if (ex != null) {
			// The error appears in its own modal box before the login dialog is shown.
			JOptionPane.showMessageDialog(ConnectDialog.this, ex.getLocalizedMessage(), title, JOptionPane.ERROR_MESSAGE);
		}

		// Focus goes to the first field the caller has not filled in.
		if ((user == null) || user.equals("")) {
			userField.requestFocusInWindow();
		} else {
			passwordField.requestFocusInWindow();
		}

		// Blocks because the dialog is modal, until accept or cancel hides it.
		setVisible(true);

		return !cancelled;
	}

	public boolean promptConnect(String user, String server, int port, boolean https, boolean hostEditable, Exception ex) {
		loginMode = false;
		cancelled = true;

		// when it is known whether we are in https mode, we can remember
		// the respective port for when the checkbox is toggled at runtime.
		//
		if (https) {
			currentPort = AppProps.getInt("client.serverPort");
			// Whichever scheme is not in use gets its port from AppProps.
			alternatePort = port;
		} else {
			currentPort = port;
			alternatePort = AppProps.getInt("client.https.serverPort");
		}

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 5, 2),
				0, 0);

		addMessage(Localisation.getText(CONNECT_PREFIX + "message", host), panel, gbc);

		gbc.gridwidth = 1;
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.fill = GridBagConstraints.NONE;
		JLabel serverLabel = new JLabel(Localisation.getText(CONNECT_PREFIX + "server"));
		serverLabel.setLabelFor(serverField);
		panel.add(serverLabel, gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(serverField, gbc);
		serverField.setText(server == null ? "" : server);
		// A disabled server field also gets no Enter listener, so focus traversal starts at the
		// user field.
		serverField.setEnabled(hostEditable);
		if (hostEditable) {
			serverField.setActionCommand(TRAVERSE_ACTION);
			serverField.addActionListener(this);
		}

		addCredentialFields(user, panel, gbc);

		httpsCheckBox = new JCheckBox(Localisation.getText("connect.https"), https);
		// Each toggle saves the spinner value for the scheme being left: with port 8080 and HTTPS
		// off, ticking stores 8080 in currentPort and shows alternatePort; unticking stores the
		// shown value in alternatePort and restores 8080.
		httpsCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					currentPort = (Integer) portSpinner.getValue();
					portSpinner.setValue(alternatePort);
				} else {
					alternatePort = (Integer) portSpinner.getValue();
					portSpinner.setValue(currentPort);
				}
			}
		});
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.LINE_START;
		panel.add(httpsCheckBox, gbc);

		addAdvancedPort(port, panel, gbc);

		setContentPane(createOptionPane(panel));

		pack();

		if (ex != null) {
			JOptionPane.showMessageDialog(ConnectDialog.this,
					Localisation.getText(CONNECT_PREFIX + "connectionError", server, String.valueOf(port)) + ex.getLocalizedMessage(), title,
					JOptionPane.ERROR_MESSAGE);
		}

		// Focus goes to the server field first, then the user field, then the password field,
		// depending on which are empty.
		if ((server == null) || server.equals("")) {
			serverField.requestFocusInWindow();
		} else if ((user == null) || user.equals("")) {
			userField.requestFocusInWindow();
		} else {
			passwordField.requestFocusInWindow();
		}

		setVisible(true);

		return !cancelled;
	}

	public String getServer() {
		// Surrounding whitespace is removed, so " host " gives "host".
		return serverField.getText().trim();
	}

	public boolean isHttps() {
		return httpsCheckBox.isSelected();
	}

	public int getPort() {
		// Gives the spinner value captured in accept, not the spinner's current value.
		return selectedPort;
	}

	public String getUser() {
		return userField == null ? null : userField.getText().trim();
	}

	public String getPassword() {
		// Reading the password empties the field, so a second call returns an empty string.
		String pass = null;
		if (passwordField != null) {
			pass = String.valueOf(passwordField.getPassword());
			passwordField.setText("");
		}
		return pass;
	}

	private void accept() {
		// The flag must be set before the dialog is hidden, because hiding ends the modal block
		// and the prompt then returns !cancelled.
		cancelled = false;
		setVisible(false);
		if (!loginMode) {
			selectedPort = (Integer) portSpinner.getValue();
		}
	}

	private void cancel() {
		cancelled = true;
		// Clearing both fields leaves no typed credentials behind after a cancel.
		if (userField != null) {
			userField.setText("");
			passwordField.setText("");
		}
		setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();

		if (DEFAULT_ACTION.equals(action)) {
			// Restores the HTTPS default port when HTTPS is ticked, the plain HTTP default port otherwise.
			portSpinner.setValue(httpsCheckBox.isSelected() ? AppProps.getInt("client.https.serverPort") : Integer.valueOf(AppProps.getProperty2("client.serverPort")));
		}

		else if (ADVANCED_ACTION.equals(action)) {
			// Only advancedToggle carries this command, so the cast holds.
			JToggleButton button = (JToggleButton) e.getSource();
			if (button.isSelected()) {
				advancedBox.setVisible(true);
				button.setText(ADVANCED_ON_TEXT);
			} else {
				advancedBox.setVisible(false);
				button.setText(ADVANCED_OFF_TEXT);
			}
			// The dialog is not resizable, so pack is what grows or shrinks it to fit the advanced
			// row.
			pack();
		}

		else if (TRAVERSE_ACTION.equals(action)) {
			// Enter in the server field moves focus to the user field, and Enter in the user field
			// moves it to the password field.
			if (serverField.equals(e.getSource())) {
				userField.requestFocusInWindow();
			} else if (userField.equals(e.getSource())) {
				passwordField.requestFocusInWindow();
			}
		}
	}
}
