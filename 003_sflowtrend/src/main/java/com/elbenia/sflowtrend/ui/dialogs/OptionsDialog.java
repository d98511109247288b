/*
 * Builds and runs a modal, tabbed Swing dialog for two groups of settings. The first group is view
 * preferences held in an Options object: agent and port naming policies, address resolution,
 * alerts, warnings and the client proxy. The second is server settings held in ServerOptions:
 * global SNMP parameters, the sFlow receiver address and port, the server proxy, e-mail and
 * exception reporting. showDialog must run first, because it stores the controller, the Options
 * and the ServerOptions that every getter and tab builder reads, builds each tab, and enables tabs
 * by the user's Role. The OK action validates input, builds a new ServerOptions only when
 * isChanged finds a difference, and passes it to the main window's saveOptions. The nested
 * ProxyPanel and EmailPanel turn their fields into ProxySettings and EmailConfig, and AddressItem
 * wraps each entry of the receiver address combo box.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.chartcontrols.StyledTabbedPane;
import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.Permission;
import com.elbenia.sflowtrend.config.Role;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.config.ServerOptions;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.support.Base64Codec;
import com.elbenia.sflowtrend.support.EmailConfig;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.ProxySettings;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.snmp.Config;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.layout.SortedComboBoxModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dialog for configuring global sFlow and other options.  The dialog shows the following:
 * <ul>
 * <li>The sFlow receiver address and the current sFlow port</li>
 * <li>A "change" button to change the port</li>
 * <li>Check boxes for hostname resolution, 
 * showing alerts and reporting exceptions, etc.</li>
 * <li>A panel for editing the global SNMP settings</li>
 * <li>Proxy and e-mail settings</li>
 * </ul>
 * @see com.elbenia.sflowtrend.ui.SFlowTrendUI
 * @see com.elbenia.sflowtrend.config.ServerOptions
 */
@SuppressWarnings("serial")
public class OptionsDialog implements ActionListener {
	
	/**
	 * actionPerformed uses these commands to tell the OK, Cancel and two Change buttons apart; the
	 * Help button has its own listener and no command.
	 */
	private static final String OK_COMMAND = "ok";
	private static final String CANCEL_COMMAND = "cancel";
	private static final String CHANGE_PORT_COMMAND = "changePort";
	private static final String CHANGE_DIR_COMMAND = "changeDir";

	private static final int GAP_SIZE = 20;
	/**
	 * Starting value of the proxy port spinner. applyConfig replaces it for a manual proxy, and
	 * the spinner model keeps every value within 1 to 65535.
	 */
	private static final int DEFAULT_PORT = 8080;
	/**
	 * Gap in pixels between the buttons in the button bar, and between the tab pane and the button
	 * bar.
	 */
	private static final int BUTTON_GAP = 5;
	private static final int INDENT = 20;
	
	/**
	 * Field rows get 6 above, 3 below and 6 to the right. INDENTED_INSETS moves the no-proxy hosts
	 * area INDENT (20) pixels in from the left.
	 */
	private static final Insets FIELD_INSETS = new Insets(6, 0, 3, 6);
	private static final Insets INDENTED_INSETS = new Insets(6, INDENT, 0, 6);
	
	/**
	 * Character set used to turn the typed e-mail password into bytes before it is Base64-encoded
	 * in EmailPanel.buildConfig.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	/**
	 * Recreated on every showDialog call. It is the owner or parent of the port chooser, the
	 * directory chooser, SNMP validation messages and the e-mail test dialog.
	 */
	private JDialog dialog;
	private LocalClient controller;
	/**
	 * Assigned only when the sFlow tab has both a server config and an address list. While these
	 * are null, getSelectedAddress, isHostnameSelected and getPort fall back to currentConfig.
	 */
	private JComboBox<AddressItem> addressCombo;
	private JTextField portField;
	/**
	 * Assigned only when showDialog receives a non-null ServerOptions. The OK action skips SNMP
	 * validation while it is null.
	 */
	private SnmpEditPanel snmpPanel;
	private JTextField directoryField;
	private JCheckBox resolveCheckBox;
	private JCheckBox restoreWarningsCheckBox;
	private JCheckBox showAlertsCheckBox;
	private JCheckBox exceptionsCheckBox;
	/**
	 * Each radio button's action command is its enum constant's toString, and the getters parse
	 * the selection back with valueOf, so the two must stay matched.
	 */
	private ButtonGroup agentNameGroup;
	private ButtonGroup portNameGroup;
	/**
	 * Computed only on the first showDialog call, so a later call on the same instance keeps that
	 * first title whatever preferencesOnly is.
	 */
	private String title = null;
	/**
	 * Starts true and is reset to true by each showDialog; only the OK action sets it to false.
	 */
	private boolean cancelled = true;
	private ServerOptions currentConfig;
	private Options settings;
	/**
	 * clientProxyPanel exists only for a remote server, and serverProxyPanel only with the
	 * configureServer permission. A null panel skips validation, and its getter returns null.
	 */
	private ProxyPanel clientProxyPanel;
	private ProxyPanel serverProxyPanel;
	private EmailPanel emailPanel;

	/**
	 * Builds a right-aligned OK, Cancel and Help bar. OK and Cancel go to this class's
	 * actionPerformed, and Help goes to the caller's listener.
	 */
	private Box createButtonBar(ActionListener helpListener) {
		JButton okBtn = new JButton(Localisation.getText("dialog.ok"));
		okBtn.setActionCommand(OK_COMMAND);
		okBtn.addActionListener(this);
		JButton cancelBtn = new JButton(Localisation.getText("dialog.cancel"));
		cancelBtn.setActionCommand(CANCEL_COMMAND);
		cancelBtn.addActionListener(this);
		JButton helpBtn = new JButton(Localisation.getText("dialog.help"));
		helpBtn.addActionListener(helpListener);
	
		Box btnBox = Box.createHorizontalBox();
		// The leading glue takes all spare width, which pushes the three buttons against the right
		// edge.
		btnBox.add(Box.createHorizontalGlue());
		btnBox.add(okBtn);
		btnBox.add(Box.createHorizontalStrut(BUTTON_GAP));
		btnBox.add(cancelBtn);
		btnBox.add(Box.createHorizontalStrut(BUTTON_GAP));
		btnBox.add(helpBtn);
		btnBox.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		
		// showDialog creates the dialog before calling this, so OK becomes the root pane's default
		// button and Enter triggers it.
		if (dialog != null) {
			dialog.getRootPane().setDefaultButton(okBtn);
		}
		return btnBox;
	}

	/**
	 * Adds a component to the container using the given GridBagConstraints.
	 * @param comp  component to add
	 * @param container  container to add the component to
	 * @param gridBag  grid bag constraints to use
	 * @param anchor  one of the GridBagConstraints anchor constants
	 * @param fill  one of the GridBagConstraints fill constants
	 * @param gridWidth  one of the GridBagConstraints grid width constants
	 */
	private static void addConstrained(JComponent comp, JPanel container, GridBagConstraints gridBag,
			int anchor, int fill, int gridWidth, double weightX) {
		// Writes into the caller's constraints object instead of a copy, so anchor, fill, width
		// and weight stay set for any later add that reuses it. GridBagLayout clones the
		// constraints at the moment of adding.
		gridBag.anchor = anchor;
		gridBag.fill = fill;
		gridBag.gridwidth = gridWidth;
		gridBag.weightx = weightX;
		container.add(comp, gridBag);
	}

	/**
	 * Adds a component with a label to the container using the given GridBagConstraints.
	 * @param container  container to add the component to
	 * @param gridBag  grid bag constraints to use
	 * @param labelText  text for the label
	 * @param comp  the component to add
	 * @param fill  one of the GridBagConstraints fill constants for the component
	 * @param gridWidth  grid width of the component
	 */
	private static void addLabeled(JPanel container, GridBagConstraints gridBag, String labelText, 
			JComponent comp, int fill, int gridWidth) {
		// TRAILING alignment puts the label text against the field it names, on the label's right
		// in a left-to-right layout.
		JLabel label = new JLabel(labelText, SwingConstants.TRAILING);
		label.setLabelFor(comp);
		addLabelAndComponent(container, gridBag, label, comp, fill, gridWidth);
	}
	
	/**
	 * Adds a label and a component as a pair. gridx is left alone, so with the default RELATIVE
	 * value the pair follows the previous cells on the same gridy row.
	 */
	private static void addLabelAndComponent(JPanel container, GridBagConstraints gridBag, JLabel label, 
			JComponent comp, int fill, int gridWidth) {
		label.setLabelFor(comp);
		// The label gets weight 0 and no fill, and the component gets weight 1, so extra
		// horizontal space goes to the fields rather than the labels.
		addConstrained(label, container, gridBag, GridBagConstraints.LINE_END, 
				GridBagConstraints.NONE, 1, 0);

		addConstrained(comp, container, gridBag, GridBagConstraints.LINE_START, fill, gridWidth, 1);
	}

	/**
	 * Stacks the agent-name panel, the port-name panel and the resolve box in a single column:
	 * gridx is 0 and gridy keeps its default RELATIVE value, so each add lands below the last.
	 */
	private JComponent createViewTab() {
		JPanel viewTab = new JPanel(new GridBagLayout());
		viewTab.setOpaque(false);
		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.gridx = 0;
		gridBag.fill = GridBagConstraints.HORIZONTAL;
		gridBag.weightx = 1;
		
		viewTab.add(createAgentNamePanel(), gridBag);
		viewTab.add(createPortNamePanel(), gridBag);
		
		resolveCheckBox = new JCheckBox(Localisation.getText("options.resolveIPAddrs"));
		resolveCheckBox.setOpaque(false);
		resolveCheckBox.setSelected(settings.isResolveIpAddr());
		Box resolveBox = Box.createHorizontalBox();
		resolveBox.add(resolveCheckBox);
		resolveBox.add(Box.createHorizontalGlue());
		resolveBox.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), 
				Localisation.getText("options.resolveAddrsTitle")));
		
		// Only the last row gets vertical weight, so spare height collects under it and PAGE_START
		// keeps the boxes packed at the top.
		gridBag.weighty = 1;
		gridBag.anchor = GridBagConstraints.PAGE_START;
		viewTab.add(resolveBox, gridBag);
		
		OnlineHelp.setHelpId(viewTab, "configuration.options.view");
		return viewTab;
	}

	/**
	 * Adds one radio button per AgentNamePolicy constant, in declaration order, and preselects the
	 * one that equals the stored policy.
	 */
	private JComponent createAgentNamePanel() {
		Options.AgentNamePolicy[] policies = Options.AgentNamePolicy.values();
		agentNameGroup = new ButtonGroup();
		Box namePanel = Box.createVerticalBox();
		
		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.gridx = 0;
		gridBag.anchor = GridBagConstraints.LINE_START;
		gridBag.weightx = 1.0;
		gridBag.weighty = 1.0;
		namePanel.add(new JLabel(Localisation.getText("options.agentNamePolicy")));
		
		JRadioButton radioBtn;
		Options.AgentNamePolicy actual = settings.getAgentNamePolicy();
		for (Options.AgentNamePolicy policy : policies) {
			radioBtn = new JRadioButton(Localisation.getText(policy.getPreferenceKey()));
			radioBtn.setOpaque(false);
			// getAgentNamePolicy turns this command back into the enum with valueOf.
			radioBtn.setActionCommand(policy.toString());
			if (actual == policy) {
				radioBtn.setSelected(true);
			}
			agentNameGroup.add(radioBtn);
			namePanel.add(radioBtn);
		}

		namePanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), 
				Localisation.getText("options.agentNamePolicyTitle")));
		return namePanel;
	}
	
	/**
	 * Uses the same pattern as the agent-name panel, this time for PortNamePolicy and
	 * portNameGroup.
	 */
	private Box createPortNamePanel() {
		Options.PortNamePolicy[] policies = Options.PortNamePolicy.values();
		portNameGroup = new ButtonGroup();
		Box namePanel = Box.createVerticalBox();
		namePanel.add(new JLabel(Localisation.getText("options.portNamePolicy")));
		
		JRadioButton radioBtn;
		Options.PortNamePolicy actual = settings.getPortNamePolicy();
		for (Options.PortNamePolicy policy : policies) {
			radioBtn = new JRadioButton(Localisation.getText(policy.getPreferenceKey()));
			radioBtn.setOpaque(false);
			radioBtn.setActionCommand(policy.toString());
			if (actual == policy) {
				radioBtn.setSelected(true);
			}
			portNameGroup.add(radioBtn);
			namePanel.add(radioBtn);
		}

		namePanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), 
				Localisation.getText("options.portNamePolicyTitle")));
		return namePanel;
	}
	
	/**
	 * When currentConfig is null the tab is left empty and snmpPanel stays unassigned.
	 */
	private JPanel createSnmpTab(ServerOptions currentConfig) {
		JPanel snmpTab = new JPanel();
		snmpTab.setOpaque(false);
		snmpTab.setLayout(new GridBagLayout());
		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.gridx = 0;
		gridBag.fill = GridBagConstraints.HORIZONTAL;
		gridBag.weightx = 1;
		gridBag.weighty = 1;
		gridBag.anchor = GridBagConstraints.PAGE_START;
		
		if (currentConfig != null) {
			snmpPanel = new SnmpEditPanel(currentConfig.getGlobalSnmpParams());
			snmpPanel.setBorderTitle(Localisation.getText("options.snmpTitle"));
			snmpTab.add(snmpPanel, gridBag);
		}
		
		OnlineHelp.setHelpId(snmpTab, "configuration.options.snmp");
		return snmpTab;
	}
	
	/**
	 * Builds the warnings, alerts and optional exception-reporting boxes, followed by the home
	 * directory panel.
	 */
	private JPanel createAdvancedTab(ServerOptions currentConfig, String svrDir, boolean localServer, 
			boolean connected, Role role) {
		JPanel advancedPanel = new JPanel(new GridBagLayout());
		advancedPanel.setOpaque(false);
		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.gridx = 0;
		gridBag.fill = GridBagConstraints.HORIZONTAL;
		gridBag.weightx = 1;
		gridBag.anchor = GridBagConstraints.PAGE_START;
		
		Box warningsBox = Box.createHorizontalBox();
		restoreWarningsCheckBox = new JCheckBox(Localisation.getText("options.restoreWarnings"));
		restoreWarningsCheckBox.setOpaque(false);
		// Always starts unchecked, unlike the alerts box below, which mirrors the stored setting.
		restoreWarningsCheckBox.setSelected(false);
		warningsBox.add(restoreWarningsCheckBox);
		warningsBox.add(Box.createHorizontalGlue());
		warningsBox.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), 
				Localisation.getText("options.warnings")));
		advancedPanel.add(warningsBox, gridBag);

		Box alertsBox = Box.createHorizontalBox();
		showAlertsCheckBox = new JCheckBox(Localisation.getText("options.showAlerts"));
		showAlertsCheckBox.setOpaque(false);
		showAlertsCheckBox.setSelected(settings.isShowAlerts());
		alertsBox.add(showAlertsCheckBox);
		alertsBox.add(Box.createHorizontalGlue());
		alertsBox.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), 
				Localisation.getText("options.alerts")));
		advancedPanel.add(alertsBox, gridBag);

		// Without configureServer the exceptions box is not built, exceptionsCheckBox stays null,
		// and isChanged ignores exception reporting.
		if (role.hasPermission(Permission.configureServer)) {
			advancedPanel.add(createExceptionsPanel(currentConfig.isReportExceptions()), gridBag);
		}
		
		// Set just before the last add, so the directory panel absorbs any extra height.
		gridBag.weighty = 1.0;
		advancedPanel.add(createDirectoryPanel(svrDir, localServer, connected, role), gridBag);
		OnlineHelp.setHelpId(advancedPanel, "configuration.options.advanced");
		return advancedPanel;
	}
	
	/**
	 * Builds up to two proxy panels: one for the client and one for the server.
	 */
	private JPanel createProxyTab(ServerOptions currentConfig, Set<ProxySettings.ProxyType> validProxies, 
			boolean localServer, Role role) {
		JPanel proxyPanel = new JPanel(new GridBagLayout());
		proxyPanel.setOpaque(false);
		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.gridx = 0;
		gridBag.fill = GridBagConstraints.HORIZONTAL;
		gridBag.weightx = 1;
		gridBag.weighty = 1;
		gridBag.anchor = GridBagConstraints.PAGE_START;
		
		// The client panel receives null as its set of valid types, so it offers all three proxy
		// choices. The server panel offers only the types the server reports.
		if (! localServer) {
			clientProxyPanel = new ProxyPanel(Localisation.getText("options.client.proxy.config"), 
					Localisation.getText("options.client.proxy.info"), 
					null, settings.getProxySettings());
			proxyPanel.add(clientProxyPanel, gridBag);
		}
		if (role.hasPermission(Permission.configureServer)) {
			serverProxyPanel = new ProxyPanel(Localisation.getText("options.server.proxy.config"), 
					Localisation.getText("options.server.proxy.info"), 
					validProxies, currentConfig.getProxyConfig());
			proxyPanel.add(serverProxyPanel, gridBag);
		}
		
		OnlineHelp.setHelpId(proxyPanel, "configuration.options.proxy");
		return proxyPanel;
	}
	
	/**
	 * With no server config the tab stays empty and gets no help id. emailPanel is then left
	 * unassigned, and getEmailConfig returns null.
	 */
	private JComponent createEmailTab(ServerOptions currentConfig) {
		JPanel emailTab = new JPanel(new GridBagLayout());
		emailTab.setOpaque(false);
		
		if (currentConfig != null) {
			GridBagConstraints gridBag = new GridBagConstraints();
			gridBag.fill = GridBagConstraints.HORIZONTAL;
			gridBag.weightx = 1;
			gridBag.weighty = 1;
			gridBag.anchor = GridBagConstraints.PAGE_START;
			
			emailPanel = new EmailPanel(Localisation.getText("options.email.config"), 
					Localisation.getText("options.email.info"), 
					currentConfig.getEmailConfig());
			OnlineHelp.setHelpId(emailTab, "configuration.options.email");
			emailTab.add(emailPanel, gridBag);
		}
		return emailTab;
	}
	
	/**
	 * Shows the client home directory in a read-only field that cannot take focus. Only the Change
	 * button, through HomeDirDialog, can change its text.
	 */
	private JComponent createDirectoryPanel(String svrDir, boolean localServer, boolean connected, Role role) {
		String appName = SFlowTrendUI.getHomeName();
		File homeDir = SFlowTrend.getHomeDir();
		// An unknown home directory shows an empty field, and getDirectory then returns a File
		// built from empty text.
		directoryField = new JTextField(homeDir == null ? "" : homeDir.getAbsolutePath(), 
				16);
		directoryField.setEditable(false);
		directoryField.setFocusable(false);
		JPanel dirPanel = new JPanel(new GridBagLayout());
		dirPanel.setOpaque(false);
		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.insets = FIELD_INSETS;
		gridBag.gridy = 0;
		// The label wording depends on whether the server runs locally.
		String dirText = Localisation.getText(localServer ? 
				"options.directory" : "options.clientDirectory", appName);
		addLabeled(dirPanel, gridBag, dirText, directoryField, GridBagConstraints.HORIZONTAL, 1);
		JButton changeBtn = new JButton(Localisation.getText("options.change"));
		changeBtn.setMaximumSize(changeBtn.getPreferredSize());
		changeBtn.setActionCommand(CHANGE_DIR_COMMAND);
		changeBtn.addActionListener(this);
		// The button needs no spare width, so weightx is zeroed for it and then restored.
		// addLabeled left it at 1.
		double wx = gridBag.weightx;
		gridBag.weightx = 0;
		// The button requires a connection. For a local server it also requires configureServer;
		// for a remote one it does not. For example, connected, local and without the permission
		// gives a disabled button.
		changeBtn.setEnabled(connected && (localServer && role.hasPermission(Permission.configureServer) || !localServer));
		dirPanel.add(changeBtn, gridBag);
		gridBag.weightx = wx;
		
		TextAreaPanel warningText = new TextAreaPanel();
		warningText.setLineWrap(false);
		warningText.setOpaque(false);
		// The warning text goes on the next row and spans three columns, so it sits under the
		// label, field and button.
		gridBag.gridy++;
		gridBag.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBag.gridwidth = 3;
		gridBag.fill = GridBagConstraints.HORIZONTAL;
		dirPanel.add(warningText, gridBag);
		// For a remote server, a third row also shows the server's own home directory, read-only.
		if (! localServer) {
			warningText.setText(Localisation.getText("options.homeDir.clientWarning", appName));
			JTextField svrDirField = new JTextField(svrDir, 16);
			svrDirField.setEditable(false);
			gridBag.gridwidth = 1;
			gridBag.gridy++;
			addLabeled(dirPanel, gridBag, Localisation.getText("options.svrDirectory", appName), 
						svrDirField, GridBagConstraints.HORIZONTAL, 1);
		} else {
			warningText.setText(Localisation.getText("options.homeDir.warning", appName));
		}
		
		gridBag.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.gridy++;
		dirPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		dirPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), 
				Localisation.getText("options.directoryConfig")));
		return dirPanel;
	}	
	
	/**
	 * gridx 0 with a RELATIVE gridy stacks the check box above its explanatory text.
	 */
	private JComponent createExceptionsPanel(boolean exceptionsEnabled) {
		JPanel innerPanel = new JPanel(new GridBagLayout());
		innerPanel.setOpaque(false);
		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.insets = FIELD_INSETS;
		gridBag.gridx = 0;
		gridBag.gridy = GridBagConstraints.RELATIVE;
		gridBag.weightx = 1.0;
		gridBag.anchor = GridBagConstraints.LINE_START;
		exceptionsCheckBox = new JCheckBox(Localisation.getText("options.exceptions", 
							SFlowTrendUI.getHomeName()), exceptionsEnabled);
		exceptionsCheckBox.setOpaque(false);
		innerPanel.add(exceptionsCheckBox, gridBag);
		TextAreaPanel infoText = new TextAreaPanel();
		infoText.setLineWrap(false);
		infoText.setOpaque(false);
		infoText.setText(Localisation.getText("options.exceptions.info", SFlowTrendUI.getHomeName()));
		innerPanel.add(infoText, gridBag);
		innerPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), 
				Localisation.getText("options.exceptions.title")));
		return innerPanel;
	}
	
	/**
	 * Fills the receiver address combo with every server address plus the optional NAT host name.
	 * Collections.sort uses AddressItem.compareTo, so numeric addresses come first and names last.
	 */
	private JPanel createAdvancedSFlowTab(String title, ServerOptions currentConfig, List<InetAddress> ipAddrs,
			String natAddress) {
		JPanel advancedPanel = null;
		if (currentConfig != null && ipAddrs != null) {
			LinkedList<AddressItem> allAddrs = new LinkedList<AddressItem>();
			for (InetAddress addr : ipAddrs) {
				allAddrs.add(new AddressItem(NetworkAddress.of(addr)));
			}
			if (natAddress != null) {
				allAddrs.add(new AddressItem(natAddress));
			}
			Collections.sort(allAddrs);
			addressCombo = new JComboBox<AddressItem>(new SortedComboBoxModel(allAddrs));
			AddressItem addrItem = null;
			InetAddress addr = currentConfig.getReceiverAddress();
			// The NAT name is preselected only when the config uses NAT and the server reports a
			// NAT name; otherwise the configured receiver address is used. If neither applies,
			// nothing is preselected.
			if (currentConfig.isUseNatAddress() && natAddress != null) {
				addrItem = new AddressItem(natAddress);
			} else if (addr != null) {
				NetworkAddress inetAddr = NetworkAddress.of(addr);
				addrItem = new AddressItem(inetAddr);
			}
			if (addrItem != null) {
				// The selection matches the list entry through AddressItem.equals, because this is
				// a newly built item. The prototype value sizes the combo to the selected item's
				// text.
				addressCombo.setSelectedItem(addrItem);
				addressCombo.setPrototypeDisplayValue(addrItem);
			}
			// Read-only; only the Change button's PortChooserDialog writes a new number here.
			portField = new JTextField(String.valueOf(currentConfig.getSFlowPort()), 5);
			portField.setEditable(false);
			portField.setFocusable(false);
			JButton changePortBtn = new JButton(Localisation.getText("options.change"));
			changePortBtn.setActionCommand(CHANGE_PORT_COMMAND);
			changePortBtn.addActionListener(this);
			
			advancedPanel = new JPanel(new GridBagLayout());
			advancedPanel.setOpaque(false);
			GridBagConstraints gridBag = new GridBagConstraints();
			gridBag.insets = FIELD_INSETS;
			gridBag.weighty = 0;
			gridBag.gridy = 0;
			addLabeled(advancedPanel, gridBag, Localisation.getText("options.address"), 
						addressCombo, GridBagConstraints.HORIZONTAL, 1);
			// The port row takes the spare height, so the two rows stay together at the top of the
			// bordered panel.
			gridBag.weighty = 1;
			gridBag.gridy++;
			addLabeled(advancedPanel, gridBag, Localisation.getText("options.port"), 
						portField, GridBagConstraints.HORIZONTAL, 1);
			// weightx is zeroed so the Change button keeps its natural width beside the port
			// field.
			gridBag.weightx = 0;
			advancedPanel.add(changePortBtn, gridBag);
			advancedPanel.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createEtchedBorder(), title));
		}
		// The wrapper keeps the bordered panel at the top of the tab. With no config or address
		// list the tab is empty.
		JPanel advancedTab = new JPanel(new GridBagLayout());
		advancedTab.setOpaque(false);
		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.fill = GridBagConstraints.HORIZONTAL;
		gridBag.weightx = 1;
		gridBag.weighty = 1;
		gridBag.anchor = GridBagConstraints.PAGE_START;
		if (advancedPanel != null) {
			advancedTab.add(advancedPanel, gridBag);
		}
		OnlineHelp.setHelpId(advancedTab, "configuration.options.advancedSFlow");
		return advancedTab;
	}
	
	/**
	 * Stores the caller's objects, builds all six tabs, applies permissions, wires the help, close
	 * and Escape handling, then shows the modal dialog.
	 */
	public void showDialog(Frame parentFrame, LocalClient controller, Options viewSettings, 
			ServerOptions currentConfig, ServerInfo svrInfo, boolean connected, boolean preferencesOnly) {
		this.controller = controller;
		this.settings = viewSettings;
		final boolean localServer = this.controller.isLocal();
		Role role = this.controller.getUserRole();
		// Reset on every showing, so any way of closing other than OK reads as cancelled.
		cancelled = true;
		this.currentConfig = currentConfig;
		
		if (title == null) {
			title = Localisation.getText(preferencesOnly ? "preferences.title" : "options.title", 
					SFlowTrendUI.getHomeName());
		}
		// The dialog is modal, so the setVisible call at the end blocks until the dialog is
		// disposed.
		dialog = new JDialog(parentFrame, title, true);
		final JTabbedPane tabPane = new StyledTabbedPane();
		
		JComponent tabComp = createViewTab();
		tabPane.addTab(Localisation.getText("options.tab.view"), tabComp);
		tabComp = createSnmpTab(currentConfig);
		tabPane.addTab(Localisation.getText("options.tab.snmp"), tabComp);
		// Keeps these tab components so their indexes can be looked up once all tabs are added.
		JComponent snmpTabComp = tabComp;
		tabComp = createAdvancedTab(currentConfig, svrInfo.getHomeDir(), localServer, connected, role);
		tabPane.addTab(Localisation.getText("options.tab.advanced"), tabComp);
		tabComp = createProxyTab(currentConfig, svrInfo.getValidProxyTypes(), localServer, role);
		tabPane.addTab(Localisation.getText("options.tab.proxy"), tabComp);
		JComponent proxyTabComp = tabComp;
		tabComp = createEmailTab(currentConfig);
		tabPane.addTab(Localisation.getText("options.tab.email"), tabComp);
		JComponent emailTabComp = tabComp;
		tabComp =  createAdvancedSFlowTab(Localisation.getText("options.advancedSFlow"), 
				currentConfig, svrInfo.getIpAddresses(), svrInfo.getNatReceiverAddress());
		tabPane.addTab(Localisation.getText("options.tab.advancedSFlow"), tabComp);
		JComponent addressTabComp = tabComp;
		// SNMP, sFlow and e-mail tabs need configureServer. The proxy tab is also enabled for a
		// remote server, since it then holds the client panel; for example, a remote user without
		// the permission gets a proxy tab holding only the client panel.
		try {
			tabPane.setEnabledAt(tabPane.indexOfComponent(snmpTabComp), role.hasPermission(Permission.configureServer));
			tabPane.setEnabledAt(tabPane.indexOfComponent(addressTabComp), role.hasPermission(Permission.configureServer));
			tabPane.setEnabledAt(tabPane.indexOfComponent(proxyTabComp), role.hasPermission(Permission.configureServer) || ! localServer);
			tabPane.setEnabledAt(tabPane.indexOfComponent(emailTabComp), role.hasPermission(Permission.configureServer));
		} catch (IndexOutOfBoundsException ex) {
			Debugger.reportInternalError("OptionsDialog.showDialog", ex);
		}
		OnlineHelp onlineHelp = new OnlineHelp();
		// Help opens the topic of whichever tab is selected when the button is pressed.
		Box btnBox = createButtonBar(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				onlineHelp.showHelpFor(tabPane.getSelectedComponent());
			}
			
		});
		tabPane.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent evt) {
				// Copies the newly selected tab's help id onto the tab pane each time the user
				// switches tabs.
				OnlineHelp.copyHelpId(tabPane, tabPane.getSelectedComponent());
			}
		});

		Container content = dialog.getContentPane();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(tabPane);
		content.add(Box.createVerticalStrut(BUTTON_GAP));
		content.add(btnBox);
		SFlowTrendUI.centerDialog(dialog, parentFrame);
		dialog.setResizable(false);
		// Closing from the window frame is routed through the listener below, which marks the
		// dialog cancelled before disposing it.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowClosing(WindowEvent event) {
				cancelled = true;
				dialog.dispose();
			}
		
		});
		final JComponent rootPane = dialog.getRootPane();
		// Escape anywhere in the dialog does the same as the Cancel button.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
		rootPane.getActionMap().put("escape", new AbstractAction() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent evt) {
				cancelled = true;
				dialog.dispose();
			}
			
		});

		// The dialog is packed before help setup and display. setVisible then blocks until the
		// dialog is disposed, by Cancel, Escape, the frame's close button or close().
		dialog.pack();
		onlineHelp.enableDialogHelpKey(dialog, "configuration.options");
		dialog.setVisible(true);
	}
	
	public void close() {
		dialog.dispose();
	}
	
	/**
	 * Reads the selected radio button's command and parses it back to the enum.
	 */
	public Options.AgentNamePolicy getAgentNamePolicy() {
		return Options.AgentNamePolicy.valueOf(agentNameGroup.getSelection().getActionCommand());
	}

	public Options.PortNamePolicy getPortNamePolicy() {
		return Options.PortNamePolicy.valueOf(portNameGroup.getSelection().getActionCommand());
	}

	public boolean isResolveAddrs() {
		return resolveCheckBox.isSelected();
	}

	private Config getSnmpSettings() {
		return snmpPanel.getConfig();
	}
	
	/**
	 * Builds a File from the field text: the original home directory, or the one last chosen with
	 * the Change button.
	 */
	public File getDirectory() {
		return new File(directoryField.getText());
	}
	
	public boolean isRestoreWarnings() {
		return restoreWarningsCheckBox.isSelected();
	}
	
	/**
	 * Falls back to the stored receiver address when no combo was built. A host-name entry has no
	 * NetworkAddress and yields null, as does a conversion that throws UnknownHostException.
	 */
	private InetAddress getSelectedAddress() {
		if (addressCombo == null) {
			return currentConfig.getReceiverAddress();
		}
		Object obj = addressCombo.getSelectedItem();
		InetAddress selectedAddress = null;
		if (obj != null && obj instanceof AddressItem) {
			AddressItem addrItem = (AddressItem) obj;
			try {
				selectedAddress = addrItem.getAddress() == null ? null : addrItem.getAddress().toInetAddress();
			} catch (UnknownHostException ex) {
			}
		}
		return selectedAddress;
	}
	
	/**
	 * True only when the selected combo entry is the NAT host name. Without a combo, it falls back
	 * to the stored NAT flag.
	 */
	private boolean isHostnameSelected() {
		if (addressCombo == null) {
			return currentConfig.isUseNatAddress();
		}
		boolean nameOnly = false;
		Object obj = addressCombo.getSelectedItem();
		if (obj != null && obj instanceof AddressItem) {
			AddressItem addrItem = (AddressItem) obj;
			nameOnly = addrItem.isNameOnly();
		}
		return nameOnly;
	}
	
	/**
	 * The field is only ever filled from int values, so parseInt receives digits.
	 */
	private int getPort() {
		return portField == null ? currentConfig.getSFlowPort() : Integer.parseInt(portField.getText());
	}
	
	/**
	 * Returns null when the exceptions box was not built because the user lacks configureServer.
	 */
	private Boolean getExceptionsSelected() {
		return exceptionsCheckBox != null ? exceptionsCheckBox.isSelected() : null;
	}
	
	public boolean isShowAlerts() {
		return showAlertsCheckBox.isSelected();
	}
	
	/**
	 * Always false without a server config. Otherwise the checks run in order and short-circuit at
	 * the first difference; for example, a port changed from 6343 to 6344 returns true. Proxy,
	 * e-mail and exception settings count only when their widget exists.
	 */
	public boolean isChanged() {
		return currentConfig != null && (! currentConfig.getGlobalSnmpParams().equals(getSnmpSettings()) || 
			currentConfig.getSFlowPort() != getPort() ||
			isAddressChanged() ||
			serverProxyPanel != null && ! currentConfig.getProxyConfig().equals(serverProxyPanel.buildConfig()) ||
			emailPanel != null && ! emailPanel.buildConfig().equals(currentConfig.getEmailConfig()) ||
			exceptionsCheckBox != null && currentConfig.isReportExceptions() != exceptionsCheckBox.isSelected());
	}
	
	/**
	 * Compares the address choice with the config in three cases. If the config uses NAT, a change
	 * means a numeric entry is now selected. If the config has no address, a change means any
	 * address is selected. Otherwise the selected address must differ from the stored one.
	 */
	private boolean isAddressChanged() {
		if (currentConfig == null) {
			return false;
		}
		if (currentConfig.isUseNatAddress()) {
			return ! isHostnameSelected();
		} else if (currentConfig.getReceiverAddress() == null) {
			return getSelectedAddress() != null;
		} else {
			return ! currentConfig.getReceiverAddress().equals(getSelectedAddress());
		}
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		String cmd = evt.getActionCommand();
		// The chooser starts at the current port; the field changes only if the user confirms.
		if (CHANGE_PORT_COMMAND.equals(cmd)) {
			PortChooserDialog dlg = new PortChooserDialog(dialog);
			dlg.showDialog(getPort(), false, false);
			if (! dlg.isCancelled()) {
				portField.setText(String.valueOf(dlg.getPort()));
			}
		} else if (CHANGE_DIR_COMMAND.equals(cmd)) {
			File newDir = HomeDirDialog.chooseDirectory(new File(directoryField.getText()), dialog);
			if (newDir != null) {
				directoryField.setText(newDir.getAbsolutePath());
			}
		} else if (OK_COMMAND.equals(cmd)) {
			// Set before validation. If a check fails, the dialog stays open with cancelled
			// already false until it is closed some other way.
			cancelled = false;
			// Each present panel must pass validation in turn: SNMP first, then the client proxy,
			// then the server proxy. Absent panels count as valid.
			if (snmpPanel == null || snmpPanel.validateInput(dialog)) {
				if (clientProxyPanel == null || clientProxyPanel.isProxyValid()) {
					if (serverProxyPanel == null || serverProxyPanel.isProxyValid()) {
						ServerOptions cfg = null;
						// cfg stays null when nothing on the server side differs, and saveOptions
						// then receives null for the server options.
						if (isChanged()) {
							boolean exceptionsSelected = getExceptionsSelected();
							// The last argument is true when the exceptions choice differs from
							// the stored one or the stored config already records it as
							// configured.
							cfg = new ServerOptions(getSelectedAddress(),
					    			getPort(), isHostnameSelected(), getSnmpSettings(), 
					    			getServerProxy(), getEmailConfig(), exceptionsSelected,
					    			exceptionsSelected != currentConfig.isReportExceptions() ||
					    			currentConfig.isReportExceptionsConfigured());
						}
						// This branch does not dispose the dialog; the main window receives both
						// the dialog and this object.
						controller.getMainWindow().saveOptions(controller, this, dialog, settings, cfg);
					}
				}
			}		
		} else if (CANCEL_COMMAND.equals(cmd)) {
			cancelled = true;
			dialog.dispose();
		}
	}

	/**
	 * Null when the client panel is absent, that is, when the server is local.
	 */
	public ProxySettings getClientProxy() {
		return clientProxyPanel == null ? null : clientProxyPanel.buildConfig();
	}
	
	private ProxySettings getServerProxy() {
		return serverProxyPanel == null ? null : serverProxyPanel.buildConfig();
	}
	
	private EmailConfig getEmailConfig() {
		return emailPanel != null ? emailPanel.buildConfig() : null;
	}

	/**
	 * One titled panel for a single proxy configuration: radio buttons for none, system default or
	 * manual, then server, port and no-proxy host fields that are enabled only for manual.
	 */
	private static class ProxyPanel extends JPanel implements ActionListener {

		private static final long serialVersionUID = 1L;
		private static final String DEFAULT_PROXY_COMMAND = "defaultProxy";
		private static final String NO_PROXY_COMMAND = "noProxy";
		private static final String MANUAL_PROXY_COMMAND = "manualProxy";

		private JRadioButton noProxyButton = new JRadioButton(Localisation.getText("options.noProxy"));
		private JRadioButton defaultProxyButton = new JRadioButton(Localisation.getText("options.defaultProxy"));
		private JRadioButton manualProxyButton = new JRadioButton(Localisation.getText("options.manualProxy"));
		private JTextField proxyServerField = new JTextField(20);
		private JSpinner proxyPortSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_PORT, 1, 65535, 1));
		private JTextArea noProxyHostsArea = new JTextArea(5, 20);

		/**
		 * Lays out a comment row, the allowed radio rows, a four-column server and port row, and
		 * the hosts area. applyConfig runs last, so all of these widgets exist when it sets them;
		 * config must be non-null.
		 */
		ProxyPanel(String title, String commentText, Set<ProxySettings.ProxyType> validProxies, ProxySettings currentConfig) {
			super(new GridBagLayout());
			setOpaque(false);
			
			GridBagConstraints gridBag = new GridBagConstraints();
			gridBag.gridx = 0;
			gridBag.gridy = 0;
			gridBag.gridwidth = GridBagConstraints.REMAINDER;
			gridBag.anchor = GridBagConstraints.LINE_START;

			addCommentLabel(commentText, gridBag);
			
			ButtonGroup proxyGroup = new ButtonGroup();
			// A null validProxies offers all three types. Otherwise only the types in the set get
			// a button.
			if (validProxies == null || validProxies.contains(ProxySettings.ProxyType.none)) {
				addRadioButton(noProxyButton, proxyGroup, gridBag, NO_PROXY_COMMAND);
			}
			if (validProxies == null || validProxies.contains(ProxySettings.ProxyType.systemDefault)) {
				addRadioButton(defaultProxyButton, proxyGroup, gridBag, DEFAULT_PROXY_COMMAND);
			}
			if (validProxies == null || validProxies.contains(ProxySettings.ProxyType.manual)) {
				addRadioButton(manualProxyButton, proxyGroup, gridBag, MANUAL_PROXY_COMMAND);
			}
			
			// The server row is label, field, label, spinner. Only the spinner gets weight, so
			// spare width goes to its right.
			gridBag.gridwidth = 1;
			gridBag.insets = FIELD_INSETS;
			gridBag.anchor = GridBagConstraints.LINE_END;
			JLabel label = new JLabel(Localisation.getText("options.proxy.server"));
			label.setLabelFor(proxyServerField);
			add(label, gridBag);
			gridBag.gridx++;
			add(proxyServerField, gridBag);
			gridBag.gridx++;
			label = new JLabel(Localisation.getText("options.proxy.port"));
			label.setLabelFor(proxyPortSpinner);
			add(label, gridBag);
			gridBag.gridx++;
			gridBag.anchor = GridBagConstraints.LINE_START;
			// The "#" pattern shows the port without grouping separators, so 8080 appears as 8080
			// and not 8,080.
			proxyPortSpinner.setEditor(new JSpinner.NumberEditor(proxyPortSpinner, "#"));
			gridBag.weightx = 1;
			add(proxyPortSpinner, gridBag);
			
			gridBag.gridwidth = GridBagConstraints.REMAINDER;
			gridBag.gridx = 0;
			gridBag.gridy++;
			gridBag.weightx = 0;
			label = new JLabel(Localisation.getText("options.proxy.noProxyHosts"));
			add(label, gridBag);
			gridBag.gridy++;
			gridBag.insets = INDENTED_INSETS;
			noProxyHostsArea.setFont(proxyServerField.getFont());
			// The area never scrolls sideways; long host lists scroll vertically instead.
			JScrollPane scrollPane = new JScrollPane(noProxyHostsArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			label.setLabelFor(scrollPane);
			add(scrollPane, gridBag);
			gridBag.gridy++;
			
			setAlignmentX(Component.LEFT_ALIGNMENT);
			setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title));

			applyConfig(currentConfig);
		}

		/**
		 * Each radio button takes a full row of its own, and gridy then advances.
		 */
		private void addRadioButton(AbstractButton button, ButtonGroup proxyGroup, GridBagConstraints gridBag, 
				String cmd) {
			button.setAlignmentX(Component.LEFT_ALIGNMENT);
			button.setOpaque(false);
			button.setActionCommand(cmd);
			button.addActionListener(this);
			proxyGroup.add(button);
			add(button, gridBag);
			gridBag.gridy++;
		}

		/**
		 * FIELD_INSETS are applied only for this add, and the caller's insets are restored
		 * afterwards.
		 */
		private void addCommentLabel(String commentText, GridBagConstraints gridBag) {
			TextAreaPanel textArea = new TextAreaPanel(commentText);
			textArea.setLineWrap(false);
			textArea.setOpaque(false);

			Insets saved = gridBag.insets;
			gridBag.insets = FIELD_INSETS;
			add(textArea, gridBag);
			gridBag.insets = saved;
			gridBag.gridy++;
		}

		/**
		 * Selects the button for the stored type. Only manual fills and enables the fields. The
		 * host list is shown one entry per line, each line but the last ending in ";": the hosts a
		 * and b give "a;" then "b".
		 */
		private void applyConfig(ProxySettings config) {
			switch (config.getType()) {
				case none:
					noProxyButton.setSelected(true);
					setFieldsEnabled(false);
					break;
				case systemDefault:
					defaultProxyButton.setSelected(true);
					setFieldsEnabled(false);
					break;
				case manual:
					manualProxyButton.setSelected(true);
					proxyServerField.setText(config.getServer());
					proxyPortSpinner.setValue(config.getPort());
					StringBuilder buf = new StringBuilder();
					boolean first = true;
					for (String line : config.getNoProxyHosts()) {
						if (! first) {
							buf.append(";\n");
						} else {
							first = false;
						}
						buf.append(line);
					}
					noProxyHostsArea.setText(buf.toString());
					setFieldsEnabled(true);
					break;
			}
		}
		
		/**
		 * Only a manual proxy is checked. checkHostName may block while it resolves the name.
		 */
		private boolean isProxyValid() {
			if (manualProxyButton.isSelected()) {
				if (! checkHostName(proxyServerField.getText().trim(), "options.proxy.invalidServer")) {
					return false;
				}
			}
			return true;
		}

		/**
		 * For manual, the hosts text is split on runs of whitespace, semicolons and commas and
		 * joined with "|". For example, "a;\nb, c" gives "a|b|c", text with a leading separator
		 * such as " a" gives "|a", and an empty area gives "".
		 */
		ProxySettings buildConfig() {
			if (defaultProxyButton.isSelected()) {
				return new ProxySettings(ProxySettings.ProxyType.systemDefault);
			} else if (noProxyButton.isSelected()) {
				return new ProxySettings(ProxySettings.ProxyType.none);
			} else {
				String server = proxyServerField.getText().trim();
				return new ProxySettings(ProxySettings.ProxyType.manual, server, 
						((Integer) proxyPortSpinner.getValue()).intValue(), String.join("|", noProxyHostsArea.getText().split("[\\s;,]+")));
			}
		}

		/**
		 * A name that cannot be resolved, an invalid argument or a security refusal all produce
		 * the same error message, which quotes the host, and the method returns false.
		 */
		private boolean checkHostName(String host, String msgKey) {
			try {
				// create inet address to check for errors...
				InetAddress.getByName(host);
				return true;
			} catch (UnknownHostException ex) {
				JOptionPane.showMessageDialog(ProxyPanel.this, Localisation.getText(msgKey, host), 
						Localisation.getText("options.proxyError.title", SFlowTrendUI.getHomeName()), JOptionPane.ERROR_MESSAGE);
				return false;
			} catch (IllegalArgumentException ex) {
				JOptionPane.showMessageDialog(ProxyPanel.this, Localisation.getText(msgKey, host), 
						Localisation.getText("options.proxyError.title", SFlowTrendUI.getHomeName()), JOptionPane.ERROR_MESSAGE);
				return false;
			} catch (SecurityException ex) {
				JOptionPane.showMessageDialog(ProxyPanel.this, Localisation.getText(msgKey, host), 
						Localisation.getText("options.proxyError.title", SFlowTrendUI.getHomeName()), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		private void setFieldsEnabled(boolean enabled) {
			proxyServerField.setEnabled(enabled);
			proxyPortSpinner.setEnabled(enabled);
			noProxyHostsArea.setEnabled(enabled);
		}

		/**
		 * Switching between the three choices enables the fields only for a manual proxy.
		 */
		@Override
		public void actionPerformed(ActionEvent evt) {
			String cmd = evt.getActionCommand();
			if (cmd.equals(DEFAULT_PROXY_COMMAND) || cmd.equals(NO_PROXY_COMMAND)) {
				setFieldsEnabled(false);
			} else if (cmd.equals(MANUAL_PROXY_COMMAND)) {
				setFieldsEnabled(true);
			}
		}

	}

	/**
	 * Edits the server's SMTP settings and runs a test send. It is an inner class so it can reach
	 * the dialog and the controller.
	 */
	private class EmailPanel extends JPanel implements ActionListener {
		
		private static final long serialVersionUID = 1L;
		
		private static final String TEST_COMMAND = "test";

		private JTextField serverField;
		private JSpinner portSpinner;
		private JTextField senderField;
		private JTextField senderAddressField;
		private JCheckBox authCheckBox;
		private JComboBox<EmailConfig.SmtpEncryption> encryptionCombo = 
				new JComboBox<EmailConfig.SmtpEncryption>(EmailConfig.SmtpEncryption.values());
		private JLabel usernameLabel;
		private JTextField usernameField;
		private JLabel passwordLabel;
		private JPasswordField passwordField = new JPasswordField();
		private JLabel domainLabel;
		private JTextField domainField;
		/**
		 * Holds the password from the incoming config. The password field starts empty, and
		 * buildConfig keeps this value whenever nothing new is typed.
		 */
		private String savedPassword;
		
		/**
		 * Rows from top to bottom: comment; server and port; sender name and address;
		 * authentication and encryption; username and password; domain; and the Test button.
		 */
		EmailPanel(String title, String commentText, EmailConfig config) {
			super(new GridBagLayout());
			this.setOpaque(false);
			
			GridBagConstraints gridBag = new GridBagConstraints();
			gridBag.insets = FIELD_INSETS;
			gridBag.fill = GridBagConstraints.HORIZONTAL;
			gridBag.gridy = 0;
			gridBag.gridwidth = GridBagConstraints.REMAINDER;
			gridBag.anchor = GridBagConstraints.LINE_START;

			addCommentLabel(commentText, gridBag);
			gridBag.gridy++;
			
			serverField = new JTextField(config.getServer());
			portSpinner = new JSpinner(new SpinnerNumberModel(config.getPort(), 1, 65535, 1));
			portSpinner.setEditor(new JSpinner.NumberEditor(portSpinner, "#"));
			senderField = new JTextField(config.getSender());
			senderAddressField = new JTextField(config.getSenderAddress());
			
			authCheckBox = new JCheckBox(Localisation.getText("options.email.authentication"));
			authCheckBox.setOpaque(false);
			authCheckBox.setSelected(config.isAuthentication());
			authCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					updateAuthFieldsEnabled();
				}
			});
			
			// This runs before the listener below is added, so preselecting the stored encryption
			// does not overwrite the stored port.
			encryptionCombo.setSelectedItem(config.getEncryption());
			encryptionCombo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// Picking an encryption resets the port to that encryption's port and replaces
					// any value the user typed.
					portSpinner.setValue(((EmailConfig.SmtpEncryption) encryptionCombo.getSelectedItem()).getPort());
				}
				
			});
			usernameField = new JTextField(config.getUsername());
			
			domainField = new JTextField(config.getDomain());
			// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the second field of each
			// pair ends its row.
			addLabeled(EmailPanel.this, gridBag, Localisation.getText("options.email.server"), 
					serverField, GridBagConstraints.HORIZONTAL, 1);
			addLabeled(EmailPanel.this, gridBag, Localisation.getText("options.email.smtpPort"), 
					portSpinner, GridBagConstraints.NONE, 0);
			gridBag.gridy++;
			addLabeled(EmailPanel.this, gridBag, Localisation.getText("options.email.sender"), 
					senderField, GridBagConstraints.HORIZONTAL, 1);
			addLabeled(EmailPanel.this, gridBag, Localisation.getText("options.email.senderAddr"), 
					senderAddressField, GridBagConstraints.HORIZONTAL, 0);
			
			gridBag.gridy++;
			// The check box starts in column 1, under the fields. gridx then goes back to RELATIVE
			// so the encryption pair follows it.
			gridBag.gridx = 1;
			addConstrained(authCheckBox, EmailPanel.this, gridBag, GridBagConstraints.LINE_START, 
					GridBagConstraints.HORIZONTAL, 1, 1);
			gridBag.gridx = GridBagConstraints.RELATIVE;
			addLabeled(EmailPanel.this, gridBag, Localisation.getText("options.email.encryption"), 
					encryptionCombo, GridBagConstraints.NONE, 0);
			
			gridBag.gridy++;
			usernameLabel = new JLabel(Localisation.getText("options.email.username"), SwingConstants.TRAILING);
			addLabelAndComponent(EmailPanel.this, gridBag, usernameLabel, 
					usernameField, GridBagConstraints.HORIZONTAL, 1);
			passwordLabel = new JLabel(Localisation.getText("options.email.password"), SwingConstants.TRAILING);
			addLabelAndComponent(EmailPanel.this, gridBag, passwordLabel, 
					passwordField, GridBagConstraints.HORIZONTAL, 0);
			
			gridBag.gridy++;
			domainLabel = new JLabel(Localisation.getText("options.email.domain"), SwingConstants.TRAILING);
			addLabelAndComponent(EmailPanel.this, gridBag, domainLabel, 
					domainField, GridBagConstraints.HORIZONTAL, 1);

			JButton testButton = new JButton(Localisation.getText("options.email.test"));
			testButton.setActionCommand(TEST_COMMAND);
			testButton.addActionListener(this);
			gridBag.gridy++;
			addConstrained(testButton, EmailPanel.this, gridBag, GridBagConstraints.LINE_END, 
					GridBagConstraints.NONE, 0, 0);
			
			setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title));
			// Called once the labels exist, so the authentication fields start enabled or disabled
			// to match the check box.
			updateAuthFieldsEnabled();
			
			// Username and password get the widest preferred width among the port spinner,
			// encryption combo, check box and username field, which lines up their column.
			int prefWidth = Math.max(portSpinner.getPreferredSize().width,
					Math.max(encryptionCombo.getPreferredSize().width, 
							Math.max(authCheckBox.getPreferredSize().width, usernameField.getPreferredSize().width)));
			Dimension dim = usernameField.getPreferredSize();
			dim.width = prefWidth;
			usernameField.setPreferredSize(dim);
			dim = passwordField.getPreferredSize();
			dim.width = prefWidth;
			passwordField.setPreferredSize(dim);
			
			savedPassword = config.getPassword();
		}
		
		private void addCommentLabel(String commentText, GridBagConstraints gridBag) {
			TextAreaPanel textArea = new TextAreaPanel(commentText);
			textArea.setLineWrap(false);
			textArea.setOpaque(false);

			Insets saved = gridBag.insets;
			gridBag.insets = FIELD_INSETS;
			add(textArea, gridBag);
			gridBag.insets = saved;
			gridBag.gridy++;
		}

		private void updateAuthFieldsEnabled() {
			boolean enabled = authCheckBox.isSelected();
			usernameLabel.setEnabled(enabled);
			usernameField.setEnabled(enabled);
			passwordLabel.setEnabled(enabled);
			passwordField.setEnabled(enabled);
			domainLabel.setEnabled(enabled);
			domainField.setEnabled(enabled);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (evt.getActionCommand().equals(TEST_COMMAND)) {
				// The modal test dialog is shown from a later event, so this handler returns and
				// the worker starts before the dialog's setVisible blocks.
				final TestDialog dlg = new TestDialog(dialog);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						dlg.setGlassPaneVisible(true);
						dlg.setVisible(true);
					}
					
				});
				new SwingWorker<String, Object>() {
					
					@Override
					public String doInBackground() {
						String result;
						try {
							// Runs on a worker thread with a config built from the current fields.
							// A connection failure is handed to the controller and produces a null
							// result.
							result = controller.testEmailConfiguration(buildConfig());
						} catch (ConnectionException ex) {
							controller.handleConnectionException("OptionsDialog.actionPerformed", ex);
							result = null;
						}
						return result;
					}
	
					@Override
					public void done() {
						try {
							String result = get();
							// An empty result means the test passed; any other text is the failure
							// detail. A null result from a connection failure closes the dialog.
							if (result == null) {
								dlg.dispose();
							} else {
								dlg.showResult(result.length() == 0, result);
							}
						} catch (InterruptedException ex) {
							Debugger.reportInternalError("OptionsDialog.EmailPanel.TestDialog.actionPerformed.SwingWorker.done", ex);
						} catch (ExecutionException ex) {
							Debugger.reportInternalError("OptionsDialog.EmailPanel.TestDialog.actionPerformed.SwingWorker.done", ex);
						}						
					}
					
				}.execute();
			}
		}
		
		/**
		 * Builds an EmailConfig from the fields. A typed password is Base64-encoded from its UTF-8
		 * bytes; an empty field keeps savedPassword.
		 */
		private EmailConfig buildConfig() {
			String passwordText;
			char[] password = passwordField.getPassword();
			if (password != null && password.length > 0) {
				passwordText = Base64Codec.encodeBase64(new String(password), UTF8);
			} else {
				passwordText = savedPassword;
			}
			EmailConfig config = new EmailConfig(serverField.getText(), 
					((Integer) portSpinner.getValue()).intValue(), senderField.getText(), 
					senderAddressField.getText(), (EmailConfig.SmtpEncryption) encryptionCombo.getSelectedItem(), 
					authCheckBox.isSelected(), usernameField.getText(), passwordText,
					domainField.getText());
			// Clears the char array that getPassword returned once the password has been encoded.
			Arrays.fill(password, '\0');
			return config;
		}
		
		/**
		 * A busy dialog that shows a buttonless "testing" message and later turns it into the test
		 * result.
		 */
		private class TestDialog extends BusyDialog {
			
			private static final long serialVersionUID = 1L;
			
			private JOptionPane optionPane = new JOptionPane(Localisation.getText("options.email.test.dialog.testing"), 
					JOptionPane.INFORMATION_MESSAGE);
			/**
			 * Captures the pane's options before the constructor empties them, so showResult can
			 * put them back.
			 */
			private Object[] dialogOptions = optionPane.getOptions();
			
			TestDialog(JDialog owner) {
				super(owner, Localisation.getText("options.email.test.dialog.title", SFlowTrendUI.getHomeName()), true);
				
				// With no buttons and DO_NOTHING_ON_CLOSE, the user cannot close the dialog while
				// the test runs.
				optionPane.setOptions(new Object[0]);
				setContentPane(optionPane);
				SFlowTrendUI.centerDialog(this, OptionsDialog.this.dialog);
				setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				optionPane.addPropertyChangeListener(new PropertyChangeListener() {

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						// A button press changes the pane's "value" property. The dialog then
						// disposes itself, but only once it is showing.
						if (isVisible() && evt.getSource() == optionPane && evt.getPropertyName().equals("value")) {
							dispose();
						}
					}
					
				});
				pack();
			}
			
			/**
			 * On success it shows a short message. On failure it switches to an error icon and
			 * shows the failure text in a 24 by 60 scrollable area. Either way it restores the
			 * buttons, repacks, allows closing and turns the glass pane off.
			 */
			void showResult(boolean success, String msg) {
				if (success) {
					optionPane.setMessage(Localisation.getText("options.email.test.dialog.testSuccess"));
				} else {
					optionPane.setMessageType(JOptionPane.ERROR_MESSAGE);
					Object[] message = new Object[2];
					message[0] = Localisation.getText("options.email.test.dialog.testFail");
					JTextArea textArea = new JTextArea(msg, 24, 60);
					textArea.setEditable(false);
					message[1] = new JScrollPane(textArea);
					optionPane.setMessage(message);
				}
				optionPane.setOptions(dialogOptions);
				pack();
				setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				setGlassPaneVisible(false);
			}
			
		}
		
	}
	
	/**
	 * One combo entry, holding either a numeric NetworkAddress or a host name, with nameOnly
	 * recording which kind.
	 */
	private class AddressItem implements Comparable<AddressItem> {
		
		private NetworkAddress address;
		private String hostName;
		private boolean nameOnly;
		
		/**
		 * Both constructors reject null, so compareTo, equals and hashCode can use the held field
		 * without checks.
		 */
		private AddressItem(NetworkAddress addr) {
			if (addr == null) {
				throw new IllegalArgumentException("address cannot be null");
			}
			this.address = addr;
			this.hostName = null;
			this.nameOnly = false;
		}
		
		private AddressItem(String hostName) {
			if (hostName == null) {
				throw new IllegalArgumentException("address cannot be null");
			}
			this.address = null;
			this.hostName = hostName;
			this.nameOnly = true;
		}

		/**
		 * Numeric addresses sort before host names. Within each kind the order is that of
		 * NetworkAddress or of the host-name string.
		 */
		@Override
		public int compareTo(AddressItem other) {
			if (nameOnly) {
				return other.isNameOnly() ? hostName.compareTo(other.hostName) : 1;
			} else {
				return other.nameOnly ? -1 : address.compareTo(other.address);
			}
		}

		@Override
		public boolean equals(Object ref) {
			if (ref instanceof AddressItem) {
				AddressItem other = (AddressItem) ref;
				// Items of different kinds are never equal, even when their displayed text
				// matches; items of the same kind compare the field that kind holds.
				return nameOnly ? other.nameOnly ? hostName.equals(other.hostName) : false : other.nameOnly ? false : 
					address.equals(other.address);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Hashes the same field that equals compares, so the two stay consistent.
			return nameOnly ? hostName.hashCode() : address.hashCode();
		}
		
		private NetworkAddress getAddress() {
			return address;
		}
		
		private boolean isNameOnly() {
			return nameOnly;
		}

		@Override
		public String toString() {
			// The combo box displays this text: the host name, or the address's own text.
			return address == null ? hostName : address.toString();
		}
		
	}
	
}
