package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.SFlowTrend;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Localized dialog asking the user whether to reject a server certificate,
 * accept it temporarily or accept it permanently.
 */
public class CertificateDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final int SPACING = 5;
	
	public enum TrustChoice {
		reject, acceptTemporarily, acceptPermanently
	};

	private static String title() {
		return Localisation.getText("certDialog.title", SFlowTrend.getProductName());
	}

	/**
	 * Closing the window without pressing a button leaves this at reject.
	 */
	private TrustChoice choice = TrustChoice.reject;

	/**
	 * @param parent The parent frame for this dialog
	 * @param serverName The name of the server presenting the certificates
	 * @param certs The certificate chain to show the user
	 */
	public CertificateDialog(JFrame parent, String serverName, X509Certificate[] certs) {
		super(parent, title(), true);
		setLocationRelativeTo(parent);
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Box vBox = Box.createVerticalBox();
		// Shows the first (server) certificate in the chain. An empty array throws
		// ArrayIndexOutOfBoundsException here.
		X509Certificate cert = certs[0];
		TextAreaPanel text = new TextAreaPanel(
				Localisation.getText (
					"certDialog.description", SFlowTrend.getProductName(), serverName,
					cert.getSubjectX500Principal(), cert.getIssuerX500Principal()));
		text.setLineWrap(false);
		text.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		vBox.add(text);
		vBox.add (Box.createVerticalStrut(SPACING));
		Box hBox = Box.createHorizontalBox();
		hBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		hBox.add (Box.createHorizontalGlue());
		addChoiceButton(hBox, new JButton(Localisation.getText("certDialog.button.reject")), TrustChoice.reject);
		addChoiceButton(hBox, new JButton(Localisation.getText("certDialog.button.temporary")), TrustChoice.acceptTemporarily);
		addChoiceButton(hBox, new JButton(Localisation.getText("certDialog.button.permanent")), TrustChoice.acceptPermanently);
		vBox.add (hBox);
		vBox.setBorder(BorderFactory.createEmptyBorder(SPACING, SPACING, SPACING, SPACING));
		getContentPane().add(vBox);
	}
	
	/**
	 * Displays the certificate dialog; the user's choice is then available from {@link #getChoice()}.
	 */
	public void showDialog() {
		// Title is re-read from localisation each time the dialog is shown.
		setTitle(title());
		pack();
		setVisible(true);
	}
	
	/**
	 * Each button records its choice and then disposes the dialog. Because the dialog is modal,
	 * showDialog returns only after that.
	 */
	private void addChoiceButton(Box hBox, JButton btn, final TrustChoice ch) {
		btn.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				choice = ch;
				setVisible(false);
				dispose();
			}
		});
		hBox.add(btn);
	}	
	/**
	 * @return The user's choice when the dialog was closed
	 */
	public TrustChoice getChoice() {return choice;}
	
}
