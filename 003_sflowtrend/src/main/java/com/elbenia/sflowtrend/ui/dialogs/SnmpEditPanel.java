/*
 * Builds a panel for editing SNMP settings: a version combo at the top and, below it, a card
 * panel. The card panel switches between a v2c grid (read and read-write community plus a note)
 * and a v3 grid (user name, then an auth and a privacy section, each with a checkbox, a password
 * field and a protocol combo). The panel is its own item listener, so version changes swap cards
 * and fill in default values, and checkbox changes enable or disable the dependent fields.
 * setConfig loads a Config into the fields, getConfig builds a new Config from the fields of the
 * selected version, and edit wraps the panel in a modal OK/Cancel dialog whose outcome decides
 * whether getConfig returns null.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.snmp.Config;
import com.elbenia.sflowtrend.snmp.Config.SnmpAlgorithm;
import com.elbenia.sflowtrend.snmp.Config.SnmpVersion;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Panels for editing SNMP settings. You can use a single SnmpEditPanel together 
 * with JOptionPane to show it in dialog, or you can use predefined 
 * edit() method that shows JDialog with the panel.
 */
public class SnmpEditPanel extends JPanel implements ItemListener {

    private static final long serialVersionUID = 1L;
    /** Prefix for snmp edit locale properties  */
    private static final String KEY_PREFIX = "editSnmp.";
    /** Default community string */
    private static final String DEFAULT_COMMUNITY = "public";
    /** Default username for SNMPv3 */
    private static final String DEFAULT_USER = "initial";
    /** dialog title */
    private static String dialogTitle() {
        // Built on each call from the localised title text, with the home name passed as its
        // argument.
        return Localisation.getText(KEY_PREFIX + "title", 
                SFlowTrendUI.getHomeName());
    }

    // Labels
    private final JLabel[] v2Labels = {
            new JLabel(Localisation.getText(KEY_PREFIX + "rCommunity")),
            new JLabel(Localisation.getText(KEY_PREFIX + "rwCommunity")),
            null
    };

    /**
     * Auth and privacy labels are kept as fields so updateAuthEnabled and updatePrivacyEnabled can
     * enable and disable them together with their inputs.
     */
    private final JLabel authPassLabel = new JLabel(
            Localisation.getText(KEY_PREFIX + "authPass"));
    private final JLabel authProtoLabel = new JLabel(
            Localisation.getText(KEY_PREFIX + "authProto"));
    private final JLabel privacyPassLabel = new JLabel(
            Localisation.getText(KEY_PREFIX + "privacyPass"));
    private final JLabel privProtoLabel = new JLabel(
            Localisation.getText(KEY_PREFIX + "privProto"));
    /**
     * Entries line up index by index with v3Components in the constructor. The null slots are the
     * checkbox rows, whose checkboxes carry their own text, so buildGrid leaves column 0 empty
     * there.
     */
    private final JLabel[] v3Labels = {
            new JLabel(Localisation.getText(KEY_PREFIX + "userName")),
            null, // auth checkbox
            authPassLabel, 
            authProtoLabel,
            null, // privacy checkbox, 
            privacyPassLabel,
            privProtoLabel,
    };

    // Fields
    private final JComboBox<SnmpVersion> versionCombo = new JComboBox<SnmpVersion>(SnmpVersion.values());

    // V2c
    private final JTextField communityField = new JTextField();
    private final JTextField rwCommunityField = new JTextField();

    // V3
    private final JTextField userField = new JTextField();
    /**
     * Toggling this runs updateAuthEnabled through itemStateChanged, which also drives the privacy
     * checkbox.
     */
    private final JCheckBox authCheck = new JCheckBox(
            Localisation.getText(KEY_PREFIX + "useAuth"));
    private final JPasswordField authPassField = new JPasswordField();
    private final JComboBox<SnmpAlgorithm> authProtoCombo = new JComboBox<SnmpAlgorithm>(SnmpAlgorithm.getAuthProtocols());
    private final JCheckBox privacyCheck = new JCheckBox(
            Localisation.getText(KEY_PREFIX + "usePrivacy"));
    private final JPasswordField privacyPassField = new JPasswordField();
    private final JComboBox<SnmpAlgorithm> privProtoCombo = new JComboBox<SnmpAlgorithm>(SnmpAlgorithm.getPrivProtocols());

    /**
     * Holds the v2c and v3 grids under the names of their SnmpVersion constants, so
     * itemStateChanged can show a card by the selected version's name.
     */
    private final JPanel cardPanel;
    
    /**
     * Shared by every grid cell and also added into the label column width, so the column's
     * minimum covers both the widest label and its padding.
     */
    private static final Insets GAP_INSETS = new Insets(4, 2, 4, 2);
    /** Flag indicating if panel was cancelled and no config will be returned */
    private boolean cancelled = false;

    /**
     * Constructs new SnmpEditPanel with no predefined config
     */
    public SnmpEditPanel() {

        setOpaque(false);

        JLabel jlVersion = new JLabel(Localisation.getText(KEY_PREFIX + 
                "version"));

        // A label that has not been laid out has zero width, so the maximum effectively starts at
        // 0 and is set by the preferred widths in the loops below.
        int labelWidth = jlVersion.getWidth();

        // find label with max sizes
        for (JLabel jl : v2Labels){
            // Null slots are checkbox rows and have no label to measure.
            if (jl != null) {
                labelWidth = Math.max(labelWidth, 
                        (int) jl.getPreferredSize().getWidth());
            }
        }
        for (JLabel jl : v3Labels){
            if (jl != null) {
                labelWidth = Math.max(labelWidth, 
                        (int) jl.getPreferredSize().getWidth());
            }
        }
        // For example, a widest label of 120 pixels gives 120 + 2 + 2 = 124 for column 0.
        labelWidth += GAP_INSETS.left + GAP_INSETS.right; // add margins

        // The same array is given to all three grids, so column 0 has the same minimum width in
        // each and the version label lines up with the card labels.
        final int[] columnWidths = {labelWidth};

        // add textarea note for v2
        TextAreaPanel note = new TextAreaPanel(
                Localisation.getText(KEY_PREFIX + "v2note")
        );
        note.setLineWrap(false);
        note.setOpaque(false);

        // The note is last so that buildGrid gives it weighty 1 and it takes the leftover height;
        // the matching v2Labels entry is null.
        JComponent[] v2Components = {
                communityField,
                rwCommunityField,
                note // note at the end!!!
        };
        // This order must match v3Labels row for row.
        JComponent[] v3Components = {
                userField,
                authCheck,
                authPassField,
                authProtoCombo,
                privacyCheck,
                privacyPassField,
                privProtoCombo
        };

        JPanel panel2c = buildGrid(v2Labels, v2Components, columnWidths);
        JPanel panel3  = buildGrid(v3Labels, v3Components, columnWidths);

        // Cards are keyed by enum name; only v2c and v3 get a card.
        cardPanel = new JPanel(new CardLayout());
        cardPanel.setOpaque(false);
        cardPanel.add(panel2c, SnmpVersion.v2c.name());
        cardPanel.add(panel3,  SnmpVersion.v3.name());

        // Registered before the second constructor calls setConfig, so a version change made there
        // fires itemStateChanged and shows the matching card.
        authCheck.addItemListener(this);
        privacyCheck.addItemListener(this);
        versionCombo.addItemListener(this);

        // SNMP version chooser
        JLabel[] vLabels = {jlVersion};
        JComponent[] vFields = {versionCombo};
        // The version row goes through the same grid builder so that its label column matches the
        // cards below.
        JPanel versionPanel = buildGrid(vLabels, vFields, columnWidths);

        setLayout(new BorderLayout());
        add(versionPanel, BorderLayout.PAGE_START);
        add(cardPanel, BorderLayout.CENTER);
    }

    /**
     * Constructs new SnmpEditPanel with given config
     * @param startConfig SNMP configuration
     */
    public SnmpEditPanel(Config startConfig) {
        // this() must run first so that the components and listeners exist before setConfig fills
        // them.
        this();
        setConfig(startConfig);
    }
    
    /**
     * Sets the border title
     * @param title new border title
     */
    public void setBorderTitle(String title){
        setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), title));
    }

    /**
     * Shows modal snmp dialog with panel inside.
     * @param parentDialog parent dialog
     * @param startConfig start snmp config
     * @return resulted configuration
     */
    public Config edit(JDialog parentDialog, Config startConfig) {

        // Preset to true so that every way out except a validated OK, such as Cancel or the window
        // close button, leaves getConfig returning null.
        cancelled = true;

        // startConfig must not be null, because setConfig reads its version directly.
        setConfig(startConfig);

        final JDialog dlg = new JDialog(parentDialog, dialogTitle(), true);
        dlg.setLocationRelativeTo(parentDialog);
        dlg.setResizable(false);
        // Closing from the title bar disposes the dialog without changing the pane value, so
        // cancelled stays true.
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        final JOptionPane optionPane = new JOptionPane(this);
        optionPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String propName = e.getPropertyName();

                // isVisible here is this panel's, because the anonymous listener has no such
                // method. Value changes are handled only while the panel is visible and the dialog
                // window has focus.
                if (isVisible()
                        && (e.getSource() == optionPane)
                        && (propName.equals(JOptionPane.VALUE_PROPERTY))) {
                    if (dlg.isFocused()) {

                        // The new value is compared with the Integer OK_OPTION; any other value
                        // takes the else branch.
                        if (e.getNewValue().equals(JOptionPane.OK_OPTION)) {

                            // This is cleared only once validation passes; if validation fails, the pane
                            // value is reset so that the user can press OK again.
                            if (validateInput(dlg)) {
                                // Cleared before dispose so that the getConfig call after
                                // setVisible returns builds a Config.
                                cancelled = false;
                                dlg.dispose();
                            } else
                                optionPane.setValue(
                                        JOptionPane.UNINITIALIZED_VALUE);
                        }
                        else {
                            cancelled = true;

                            dlg.dispose();
                        }
                    }
                }
            }
        });

        dlg.setContentPane(optionPane);
        dlg.pack();
        // The dialog is modal, so this call blocks until one of the dispose calls above, and only
        // then does getConfig run.
        dlg.setVisible(true);

        return getConfig();
    }

    /**
     * labels and components are parallel arrays indexed up to components.length, so labels must be
     * at least that long. Row i places the label, right-aligned, in column 0 and the component in
     * column 1, which takes all of the extra width.
     */
    private static JPanel buildGrid(JLabel[] labels, JComponent[] components,
            int[] columnWidths) {
        GridBagLayout gbl;
        JPanel panel = new JPanel(gbl = new GridBagLayout());
        panel.setOpaque(false);
        gbl.columnWidths = columnWidths;
        // One constraints object is reused for every cell, so each cell sets gridx, weightx, fill
        // and anchor again to overwrite what the previous cell left.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 0, 
                GridBagConstraints.LINE_START, 
                GridBagConstraints.NONE, GAP_INSETS, 0, 0);
        for (int i = 0; i < components.length; i++) {
            /* Label. */
            gbc.gridx = 0;
            gbc.gridy = i;
            if (labels[i] != null) {
                gbc.weightx = 0;
                gbc.anchor = GridBagConstraints.LINE_END;
                gbc.fill = GridBagConstraints.NONE;
                // Links the label to its component, so the label's mnemonic and accessibility
                // point to that field.
                labels[i].setLabelFor(components[i]);
                panel.add(labels[i], gbc);
            }

            /* Following JComponent. */
            gbc.gridx = 1;
            gbc.weightx = 1;
            // JPasswordField extends JTextField, so password fields stretch horizontally as well;
            // checkboxes, combos and the note keep their preferred width.
            if (components[i] instanceof JTextField){
                gbc.fill = GridBagConstraints.HORIZONTAL;
            } else {
                gbc.fill = GridBagConstraints.NONE;
            }
            // Only the last row gets vertical weight, which pushes the earlier rows to the top of
            // the card.
            if (i == components.length - 1) { // last element takes the remaining height
                gbc.weighty = 1;
            }
            gbc.anchor = GridBagConstraints.LINE_START;
            panel.add(components[i], gbc);
        }

        return panel;
    }

    /**
     * Sets the given SNMP configuration
     * @param obj
     */
    public void setConfig(Config obj) {
        // The combo is set first because a version change runs itemStateChanged, which may put
        // defaults into empty fields. The lines below then overwrite those defaults with the
        // config's values.
        versionCombo.setSelectedItem(obj.getVersion());

        if (SnmpVersion.v2c == obj.getVersion()) {
            communityField.setText(obj.getCommunity());
            rwCommunityField.setText(obj.getRwCommunity());
            // Turning auth off makes updateAuthEnabled clear the auth password and uncheck
            // privacy. The explicit call also refreshes the enabled state when setSelected changes
            // nothing and fires no event.
            authCheck.setSelected(false);
            privacyCheck.setSelected(false);
            updateAuthEnabled();
        } else if (SnmpVersion.v3 == obj.getVersion()) {
            userField.setText(obj.getUserName());
            // The final updateAuthEnabled applies the dependency between the sections: a config
            // with privacy on but auth off loads with privacy unchecked and both passwords
            // cleared.
            authCheck.setSelected(obj.isUseAuth());
            authPassField.setText(obj.getAuthPass());
            authProtoCombo.setSelectedItem(obj.getAuthProto());
            privacyCheck.setSelected(obj.isUsePrivacy());
            privacyPassField.setText(obj.getPrivacyPass());
            privProtoCombo.setSelectedItem(obj.getPrivProto());
            updateAuthEnabled();
        }
    }

    /**
     * Returns the SNMP configuration
     * @return snmp configuration
     */
    public Config getConfig() {
        // Set by edit when the dialog ends without a validated OK.
        if (cancelled) {
            return null;
        }
        // Comparison is by enum identity; the v2c branch returns only the two trimmed community
        // strings.
        if (SnmpVersion.v2c == versionCombo.getSelectedItem()) {
            return new Config(
                    SnmpVersion.v2c, 
                    communityField.getText().trim(),
                    rwCommunityField.getText().trim()
            );
        } else if (SnmpVersion.v3 == versionCombo.getSelectedItem()) {
            String user = userField.getText().trim();
            if (user.length() == 0) {
                user = "";
            }
            return new Config(
                    SnmpVersion.v3,
                    user,
                    authCheck.isSelected(),
                    String.valueOf(authPassField.getPassword()).trim(),
                    (SnmpAlgorithm)authProtoCombo.getSelectedItem(),
                    privacyCheck.isSelected(),
                    String.valueOf(privacyPassField.getPassword()).trim(),
                    (SnmpAlgorithm)privProtoCombo.getSelectedItem(),
                    false
            );
        }
        // Reached for any version other than v2c and v3.
        return null;
    }

    /**
     * Validates the user entered data
     * @param parent parent dialog
     * @return true if valid
     */
    public boolean validateInput(JDialog parent) {
        // Only v3 input is checked, so v2c always passes.
        if (SnmpVersion.v3 == versionCombo.getSelectedItem()) {
            String msgCode = null;
            JComponent focusThis = null;

            // Checks run in the order user name, auth, privacy, and only the first failure is
            // reported.
            if (String.valueOf(userField.getText()).trim().length() == 0) {
                msgCode = "noUserName";
                focusThis = userField;
            } else if (authCheck.isSelected() &&
                    (String.valueOf(authPassField.getPassword()).trim().length() == 0 ||
                            String.valueOf(authPassField.getPassword()).trim().getBytes().length < 8)
            ) {
                msgCode = "badAuthPass";
                focusThis = authPassField;
            } else if (privacyCheck.isSelected() &&
                    (String.valueOf(privacyPassField.getPassword()).trim().length() == 0 ||
                            String.valueOf(privacyPassField.getPassword()).trim().getBytes().length < 8)
            ) {
                msgCode = "badPrivacyPass";
                focusThis = privacyPassField;
            }

            if (msgCode == null) {
                return true;
            } else {
                // Shows the error titled like the parent dialog, then moves focus to the field
                // that failed.
                JOptionPane.showMessageDialog(
                        parent,
                        Localisation.getText(KEY_PREFIX + msgCode),
                        parent.getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                if (focusThis != null) {
                    focusThis.requestFocusInWindow();
                }
                return false;
            }
        }
        return true;
    }

    /** Enable / disable auth related elements */
    private void updateAuthEnabled(){

        boolean isAuth = authCheck.isSelected();

        authPassField.setEnabled(isAuth);
        authPassLabel.setEnabled(isAuth);

        authProtoCombo.setEnabled(isAuth);
        authProtoLabel.setEnabled(isAuth);

        privacyCheck.setEnabled(isAuth);

        // privacyCheck.setSelected(false) fires its own event, while the explicit
        // updatePrivacyEnabled call below also covers the case where privacy was already
        // unchecked.
        if (!isAuth){
            authPassField.setText("");
            privacyCheck.setSelected(false);
        }

        // updating privacy
        updatePrivacyEnabled();
    }

    /** Enable / disable privacy related elements */
    private void updatePrivacyEnabled(){

        // Privacy can only be checked while auth is on, because updateAuthEnabled disables and
        // unchecks it otherwise.
        boolean isPrivacy = privacyCheck.isSelected();

        privacyPassField.setEnabled(isPrivacy);
        privacyPassLabel.setEnabled(isPrivacy);

        privProtoCombo.setEnabled(isPrivacy);
        privProtoLabel.setEnabled(isPrivacy);

        if (!isPrivacy) {
            // Clears the privacy password as soon as privacy is turned off, so a stale password is
            // not later read by getConfig.
            privacyPassField.setText("");
        }
    }

    @Override
    public void itemStateChanged(ItemEvent ie) {
        Object source = ie.getSource();

        // JComboBox fires a DESELECTED event for the old item as well, so the version branch acts
        // only on SELECTED. The checkboxes react to both states.
        boolean isSelected = (ie.getStateChange() == ItemEvent.SELECTED);
        
        if (source == authCheck) {
            updateAuthEnabled();
        }
        else
        if (source == privacyCheck) {
            updatePrivacyEnabled();
        }
        else
        if (isSelected && source == versionCombo) {
            SnmpVersion version = (SnmpVersion)ie.getItem();
            if (SnmpVersion.v2c.equals(version)){
                // Defaults are only filled into empty fields: switching to v2c with blank
                // communities sets both to "public", and switching to v3 with a blank user sets
                // "initial". Text the user already typed is kept.
                if (communityField.getText().trim().length() == 0) {
                    communityField.setText(DEFAULT_COMMUNITY);
                }
                if (rwCommunityField.getText().trim().length() == 0) {
                    rwCommunityField.setText(DEFAULT_COMMUNITY);
                }
            }
            else
            if (SnmpVersion.v3.equals(version)) {
                if (userField.getText().trim().length() == 0) {
                    userField.setText(DEFAULT_USER);
                }
            }

            ((CardLayout) cardPanel.getLayout()).show(cardPanel, 
                    ((SnmpVersion) ie.getItem()).name());
        }
    }
}
