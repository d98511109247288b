package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.chartcontrols.InfoPanel;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.filter.HostInfo;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * A dialog that displays host information for an address.
 */
public class HostInfoDialog extends BusyDialog {

	private static final long serialVersionUID = 1L;
	private static final String resourcePrefix = "host.";
	/**
	 * Blank result used to clear the panel before each lookup.
	 */
	private static final HostInfo emptyHostInfo = new HostInfo("", "", "", "", "", "", null, null);
	private static final String helpTopic = "hostInfo";

	// Regex to find invalid characters in a host
	private static final Pattern invalidHostPattern = Pattern.compile("[/,*?&=]");

	private InfoPanel resultPanel;

	private static String dialogTitle() {
		return Localisation.getText(resourcePrefix + "title", SFlowTrendUI.getHomeName());
	}

	private JTextField hostField = new JTextField(20);
	private LocalClient service;

	/**
	 * Creates the dialog.
	 * 
	 * @param owner   the dialog's parent
	 * @param service the client service
	 */
	public HostInfoDialog(Frame owner, LocalClient service) {
		// Non-modal, so showHost returns at once and the lookup runs while the dialog is open.
		super(owner, dialogTitle(), false);
		this.service = service;
		// Create the input panel at the top
		ActionListener enterListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				lookUpHost();
			}
		};
		JLabel hostLabel = new JLabel(Localisation.getText(resourcePrefix + "host"));
		hostLabel.setLabelFor(hostField);
		hostField.addActionListener(enterListener);
		// Create the OK button
		JButton okButton = new JButton(Localisation.getText(resourcePrefix + "ok"));
		okButton.addActionListener(enterListener);
		Box inputBox = Box.createHorizontalBox();
		inputBox.add(hostLabel);
		inputBox.add(Box.createHorizontalStrut(5));
		inputBox.add(hostField);
		inputBox.add(Box.createHorizontalStrut(5));
		inputBox.add(okButton);
		Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		inputBox.setBorder(emptyBorder);

		// Create the result panel in the center
		resultPanel = new InfoPanel();
		// Outer empty margin, then the lowered bevel, then inner padding around the panel content.
		CompoundBorder panelBorder = BorderFactory.createCompoundBorder(emptyBorder, BorderFactory
				.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), emptyBorder));
		resultPanel.setBorder(panelBorder);

		// Create the Close and Help buttons
		JButton closeButton = new JButton(Localisation.getText(resourcePrefix + "close"));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				setVisible(false);
			}
		});

		JButton helpButton = new JButton(Localisation.getText("dialog.help"));
		OnlineHelp onlineHelp = new OnlineHelp();
		OnlineHelp.setHelpId(helpButton, helpTopic);
		helpButton.addActionListener(onlineHelp.createSourceListener());

		// Make the button panel (it grows to the right so the buttons will stick to the
		// right-hand edge of the dialog when it's growing).
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(inputBox, BorderLayout.PAGE_START);
		contentPane.add(resultPanel, BorderLayout.CENTER);
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(closeButton);
		buttonBox.add(Box.createHorizontalStrut(5));
		buttonBox.add(helpButton);
		buttonBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPane.add(buttonBox, BorderLayout.PAGE_END);

		// Placed relative to the owner before pack(), so the position is based on the size before
		// packing.
		setLocationRelativeTo(owner);
		// Add a help topic to the dialog
		OnlineHelp.setHelpId(contentPane, helpTopic);
		onlineHelp.enableDialogHelpKey(this, helpTopic);
		pack();
	}

	/**
	 * Looks up the host information.
	 */
	private void lookUpHost() {
		String host = hostField.getText();
		// Clear up the result panel
		resultPanel.setHostInfo(emptyHostInfo);
		// Skip empty input and input with invalid characters
		if (host.length() == 0)
			return;
		// Input with any of these characters is dropped with no lookup and no message.
		if (invalidHostPattern.matcher(host).find())
			return;
		// Look up the host in the background
		setGlassPaneVisible(true);
		new SwingWorker<Boolean, Object>() {
			// Written on the worker thread and read in done(); stays null when the lookup fails,
			// so the cleared panel is left as is.
			HostInfo info = null;

			@Override
			public Boolean doInBackground() {
				try {
					info = service.getHostInfo(host);
					return true;
				} catch (ConnectionException e) {
					// The failure is passed to the service to handle rather than thrown, and false
					// is returned so the panel stays empty.
					service.handleConnectionException("HostInfoDialog.lookUpHost", e);
					return false;
				}
			}

			@Override
			public void done() {
				// done() runs on the event dispatch thread, so the panel is only touched there.
				if (info != null)
					resultPanel.setHostInfo(info);
				// Always hidden again, whether the lookup worked or failed, so the dialog never
				// stays busy.
				setGlassPaneVisible(false);
			}
		}.execute();

	}

	/**
	 * Puts up a dialog to show the information for the given host.
	 * 
	 * @param host the host
	 */
	public void showHost(String host) {
		hostField.setText(host);
		// Shown before the lookup starts so the busy glass pane is visible while the worker runs.
		setVisible(true);
		lookUpHost();
	}

	@Override
	public void setVisible(boolean visible) {
		// The title is rebuilt on each show so it picks up the current localised text and home
		// name.
		if (visible)
			setTitle(dialogTitle());
		super.setVisible(visible);
	}

}
