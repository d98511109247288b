/*
 * Shows the server's product name, reseller logo, version, connection state, license status and
 * ID, the signed-in user and a sample count, in a bordered box pinned to the top of the panel. The
 * constructor lays these labels out one per row. updateStatus refills most of them from a
 * ServerInfo and hides those with nothing to show; onNamedValue sets the user line and
 * setSampleCount sets the count. setBorder keeps the titled part of whatever border the container
 * assigns, so updateStatus can retitle the frame. newDataAvailable does nothing here.
 */
package com.elbenia.sflowtrend.ui.dashboard;

import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.server.LocalServer.ServerState;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.events.NamedEvent;
import com.elbenia.sflowtrend.ui.events.NamedListener;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

public class StatusPanel extends JPanel implements DashboardMember, NamedListener {
	   private static final long serialVersionUID = 1L;
	   
	   /**
	    * Shared padding put around every row of the box.
	    */
	   private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	   
	   /**
	    * Text that follows the count; it is reused for the post label and all three sample
	    * tooltips.
	    */
	   private static final String SAMPLES_POST_TEXT = Localisation.getText("dashboard.status.samplesPost");
	   
	   private JLabel hostLabel = new JLabel();
	   /**
	    * Starts as "not connected" until updateStatus fills in the host.
	    */
	   private JLabel connectionLabel = new JLabel(Localisation.getText("dashboard.status.notConnected"));
	   private JLabel userLabel = new JLabel();
	   private JLabel licenseLabel = new JLabel();
	   private JLabel licenseIdLabel = new JLabel();
	   private JLabel logoLabel = new JLabel();
	   private JLabel samplesPreLabel = new JLabel(Localisation.getText("dashboard.status.samplesPre") + ' ');
	   /**
	    * Starts at 0; the constructor builds the initial sample tooltips from this text.
	    */
	   private JLabel samplesCountLabel = new JLabel("0");
	   private JLabel samplesPostLabel = new JLabel(SAMPLES_POST_TEXT);
	   
	   /**
	    * Titled part of the border last passed to setBorder, or null if that border has none;
	    * updateStatus changes its title.
	    */
	   private TitledBorder titledBorder;
	   
	   public StatusPanel(String defaultHost, Color lineColor, Color backgroundColor, Insets margin) {
		      super(new GridBagLayout());
		      
		      // The name comes from a localised template with the default host, and
		      // Dashboard.addMember uses it as the frame title.
		      this.setName(Localisation.getText("dashboard.status", defaultHost));
		      
		      JPanel statusPanel = new JPanel(new GridBagLayout());
		      statusPanel.setBorder(BorderFactory.createLineBorder(lineColor));
		      statusPanel.setBackground(backgroundColor);
		      
		      GridBagConstraints gbc = new GridBagConstraints();
		      // All rows share column 0, anchored west with full horizontal weight; each later row
		      // only increments gridy.
		      gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 1.0; gbc.anchor = GridBagConstraints.WEST;
		      
		      Box box = Box.createHorizontalBox();
		      // The application logo is added only when its icon loaded.
		      if(Icons.appLogo != null) {
		    	 	box.add(new JLabel(Icons.appLogo));
		      }
		      hostLabel.setText(defaultHost);
		      box.add(hostLabel);
		      
		      box.setBorder(EMPTY_BORDER); statusPanel.add(box, gbc);
		      // Text is placed left of the reseller icon that updateStatus sets; the label starts
		      // empty.
		      logoLabel.setHorizontalTextPosition(JLabel.LEFT); logoLabel.setHorizontalAlignment(JLabel.LEFT);
		      
		      logoLabel.setBorder(EMPTY_BORDER); 
		      gbc.gridy++; statusPanel.add(logoLabel, gbc);
		      
		      String tooltip = Localisation.getText("dashboard.status.version", SFlowTrend.getVersion());
		      gbc.gridy++; JLabel versionLabel = new JLabel(tooltip); versionLabel.setToolTipText(tooltip);
		      versionLabel.setBorder(EMPTY_BORDER); statusPanel.add(versionLabel, gbc);
		      
		      gbc.gridy++; connectionLabel.setBorder(EMPTY_BORDER);
		      connectionLabel.setToolTipText(connectionLabel.getText());
		      statusPanel.add(connectionLabel, gbc);
		      
		      gbc.gridy++; licenseLabel.setBorder(EMPTY_BORDER); statusPanel.add(licenseLabel, gbc);
		      gbc.gridy++; licenseIdLabel.setBorder(EMPTY_BORDER); statusPanel.add(licenseIdLabel, gbc);
		      gbc.gridy++; userLabel.setBorder(EMPTY_BORDER); statusPanel.add(userLabel, gbc);
		      
		      Box box2 = Box.createHorizontalBox();
		      // Initial tooltip is the count "0", a space and the post text; setSampleCount
		      // rebuilds all three tooltips.
		      samplesPreLabel.setToolTipText(samplesCountLabel.getText() + ' ' + SAMPLES_POST_TEXT);
		      samplesCountLabel.setToolTipText(samplesCountLabel.getText() + ' ' + SAMPLES_POST_TEXT);
		      samplesPostLabel.setToolTipText(samplesCountLabel.getText() + ' ' + SAMPLES_POST_TEXT);
		      
		      box2.add(samplesPreLabel);
		      box2.add(samplesCountLabel);
		      box2.add(samplesPostLabel);
		      
		      gbc.gridy++;
		      box2.setBorder(EMPTY_BORDER);
		      statusPanel.add(box2, gbc);
		      
		      // Outer layout: a 1-pixel strut, then the bordered box stretched across inside the
		      // given margin, then vertical glue at row 2 taking all spare height, which keeps the
		      // box at the top.
		      GridBagConstraints deboss = new GridBagConstraints();
		      deboss.gridwidth = GridBagConstraints.REMAINDER;
		      deboss.gridheight = GridBagConstraints.RELATIVE;
		      deboss.weightx = 1.0;
		      
		      this.add(Box.createVerticalStrut(1), deboss);
		      deboss.fill   = GridBagConstraints.HORIZONTAL;
		      deboss.anchor = GridBagConstraints.NORTHWEST;
		      deboss.insets = margin;
		      this.add(statusPanel, deboss);
		      
		      deboss.gridy = 2;
		      deboss.weighty = 1.0;
		      this.add(Box.createVerticalGlue(), deboss);
		      this.setOpaque(false);
	   }
	   
	   @Override
	   public void setBorder(Border border) {
	    	// Each border change, including the one Dashboard.addMember sets, looks up
	    	// titledBorder again.
	    	super.setBorder(border);
	    	this.titledBorder = findTitledBorder(border);
	   }
	    
	   /**
	    * Depth-first search. A TitledBorder is returned as is; for a compound the inside is
	    * searched before the outside; any other border gives null. For Dashboard's
	    * margin-around-titled compound the match is found on the inside.
	    */
	   private static final TitledBorder findTitledBorder(Border b) {
	    	if (b instanceof TitledBorder) return (TitledBorder)b;
	    	else if (b instanceof CompoundBorder) {
	    		TitledBorder tb = findTitledBorder(((CompoundBorder)b).getInsideBorder());
	    		if (tb == null) tb = findTitledBorder(((CompoundBorder)b).getOutsideBorder());
	    		return tb;
	    	} else return null;
	   }
	   
	   @Override
	   public synchronized void newDataAvailable() { }
	   
	   public void setSampleCount(double count) {
		   // The cast truncates toward zero: 12.9 shows as 12 and -0.5 as 0, and values beyond the
		   // int range clamp to Integer.MAX_VALUE or MIN_VALUE.
		   int whole = (int)count;
		   String countText = String.valueOf(whole);
		   String tooltip = countText + ' ' + SAMPLES_POST_TEXT;
		   
		   samplesCountLabel.setText(countText);
		   samplesPreLabel.setToolTipText(tooltip);
		   samplesCountLabel.setToolTipText(tooltip);
		   samplesPostLabel.setToolTipText(tooltip);
	   }
	
	/**
	 * serverInfo, its license and its product name are dereferenced without checks, so none may be
	 * null.
	 */
	public void updateStatus(ServerInfo serverInfo, boolean isConnecting) {
		final ServerInfo.LicenseInfo license   = serverInfo.getLicense();
		
		/* Update the host name and title */
		String currentName    = getName();
		String serverProduct  = serverInfo.getProductName();
		// When the product differs from the current component name, the name is rebuilt from the
		// localised template and the frame title is set to the bare product name.
		if (!serverProduct.equals(currentName)) {
			setName(Localisation.getText("dashboard.status", serverProduct));
			if (this.titledBorder != null) {
				this.titledBorder.setTitle(serverProduct);
			}
		}
		hostLabel.setText(serverProduct);

		/* Update the license information */
		String licenseID     = license.getLicenseId();
		// A license counts as free only when its ID matches the free ID; a null ID is neither free
		// nor paid.
		boolean   licensedFree = (licenseID != null && licenseID.equals(license.getFreeLicenseId()));
		
		// The ID line is hidden when there is no license or a free one, and otherwise shows the
		// localised ID as both text and tooltip.
		if (licenseID == null || licensedFree) {
			licenseIdLabel.setVisible(false);
		} else {
			String licenseIdText = Localisation.getText("dashboard.status.licenseID", licenseID);			
			licenseIdLabel.setText(licenseIdText);
			licenseIdLabel.setToolTipText(licenseIdText);
			licenseIdLabel.setVisible(true);
		}
		
		LocalisedString licenseIssue = license.getLicenseError();
		String licenseLabel   = null;
		String licenseTooltip = null;
		// Three outcomes. No error with a non-free ID shows the expiry date in the default
		// locale's MEDIUM format, or the indefinite text. Any error shows its localised message,
		// with the tooltip wrapped in the server-state template. Otherwise the line is hidden.
		if (licenseIssue == null && licenseID != null && !licensedFree) {
			// Only when there is no license error and a non-free license is in use
			Date LicenseExpiry = license.getLicenseExpiry();
			if (LicenseExpiry == null) {
				licenseLabel = Localisation.getText("dashboard.status.indefiniteLicense");
				licenseTooltip = licenseLabel;
			} else {
				String licenseExpiryDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(LicenseExpiry);
				licenseLabel = Localisation.getText("dashboard.status.licenseValidUntil", licenseExpiryDate);
				licenseTooltip = licenseLabel;
			}
		} else if (licenseIssue != null) {
			licenseLabel = licenseIssue.localise(Locale.getDefault());
			licenseTooltip = Localisation.getText(serverInfo.getServerState().getKey(), licenseLabel);
		}

		if (licenseLabel != null) {
			this.licenseLabel.setText(licenseLabel);
			this.licenseLabel.setToolTipText(licenseTooltip);
			this.licenseLabel.setVisible(true);
		} else {
			this.licenseLabel.setVisible(false);
		}
		
		/* Reseller logo? */
		String resourcePrefix = SFlowTrend.getResellerPrefix(license.getResellerId());
		
		// With no reseller prefix the logo is hidden; a MissingResourceException from the lookups
		// hides it as well.
		if (resourcePrefix != null) {
			try {
			    URL url  = getClass().getResource(Localisation.getText(resourcePrefix + "logo"));
			    logoLabel.setText(Localisation.getText("dashboard.status.providedBy"));
			    logoLabel.setIcon(new ImageIcon(url, "reseller logo"));
			    logoLabel.setVisible(true);
			} catch (MissingResourceException mre) {
				this.logoLabel.setVisible(false);
			}
		} else {
			this.logoLabel.setVisible(false);
		}
		
		/* Update the server connection information */
		
		if (isConnecting) {
			// While connecting, the connection line is hidden instead of showing the previous
			// state.
			this.connectionLabel.setVisible(false);
		} else {
			String hostname = serverInfo.getHostname();
			String connectionLabel = Localisation.getText("dashboard.status.connected", hostname);
			
			ServerState state = serverInfo.getServerState();
			
			String tooltipText = connectionLabel + ". ";
			
			String stateText = "";
			
			// Only a stopped server with a license error puts that error into the state message;
			// every other case fills the template with an empty string.
			if (state == ServerState.stopped && licenseIssue != null) {
				stateText = licenseIssue.localise(Locale.getDefault());
			}
			
			// Tooltip is the connected text, a period and space, then the state message.
			tooltipText +=  Localisation.getText(state.getKey(), stateText);
			
			this.connectionLabel.setText(connectionLabel);
			this.connectionLabel.setToolTipText(tooltipText);
			this.connectionLabel.setVisible(true);
		}
	   }

	   @Override
		public void onNamedValue(NamedEvent event) {
			String userName = event.getName();
			// A null or empty user name hides the line instead of showing an empty greeting.
			if (userName == null || userName.equals("")) {
				this.userLabel.setVisible(false);
			} else {
				String signedInAs = Localisation.getText("dashboard.status.user", userName);
				this.userLabel.setText(signedInAs);
				this.userLabel.setVisible(true);
			}
		}
}
