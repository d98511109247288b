/*
 * Modal dialog in which the user chooses the free licence or enters a licence id and, under the
 * advanced options, a key, and sends them to the server through a LocalClient. setLicenseInfo
 * loads the server's licence state and onNamedValue supplies the user's permission; the inputs are
 * editable only when both allow it. Each setVisible call refills the fields from the stored
 * licence id and clears the key. Pressing Set runs the server call in a SwingWorker behind the
 * busy glass pane. Back on the event thread it either shows an invalid-licence message and keeps
 * the dialog open, or hides the dialog.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.Permission;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.support.InvalidLicenseException;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.events.NamedEvent;
import com.elbenia.sflowtrend.ui.events.NamedListener;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

/** <code>JDialog</code> used for setting the product license.
 * <p>
 * Uses a {@link LocalClient} to talk to the server.
 *
 */
public class LicenseDialog extends BusyDialog
    implements ActionListener, ItemListener, NamedListener {

    private static final long serialVersionUID = 1L;

    /**
     * Width of the id field and size of the key area, in text columns and rows.
     */
    private static final int fieldColumns       = 12;
    private static final int keyAreaRows        = 6;
    private static final int keyAreaColumns     = 32;

    /**
     * Action commands that actionPerformed dispatches on, set on the Set and Cancel buttons and
     * the advanced toggle.
     */
    private static final String SET_COMMAND         = "set";
    private static final String CANCEL_COMMAND      = "cancel";
    private static final String ADVANCED_COMMAND    = "advanced";

    private static final String instructionsText =
        Localisation.getText("license.dialog.instructions");
    private static final String advancedText =
        Localisation.getText("license.dialog.advanced");
    /**
     * Toggle labels used while the advanced options are hidden and shown, respectively.
     */
    private static final String advancedOffText =
        Localisation.getText("license.dialog.advancedOff");
    private static final String advancedOnText =
            Localisation.getText("license.dialog.advancedOn");

    private static final String licenseHelpId = "configuration.license";

    /**
     * The title includes the home name from SFlowTrendUI and is rebuilt each time the dialog is
     * shown.
     */
    private static String buildTitle() {
        return Localisation.getText("license.dialog.title",
                                    SFlowTrendUI.getHomeName());
    }

    /**
     * Licence id last reported by the server; it refills the id field when the dialog is shown or
     * the free box is unchecked.
     */
    private String              licenseId;
    private LocalClient         licenseService;
    private JCheckBox           useFreeCheckBox;
    private JTextField          licenseIdField;
    private JTextArea           licenseKeyArea;
    private JLabel              statusLabel;
    private JToggleButton       advancedToggle;
    private TextAreaPanel       advancedLabel;
    private Box                 advancedBox;
    private JButton             setButton;
    private JButton             cancelButton;

    /**
     * Set from the user's permission in onNamedValue.
     */
    private boolean             canSetLicense;
    /**
     * Set from the server's configurable flag in setLicenseInfo; editing needs this and
     * canSetLicense together.
     */
    private boolean             licenseEditable;
    /**
     * True when the server's current licence id equals its free licence id.
     */
    private boolean             usingFreeLicense;
    private String              freeLicenseId;

    /** Construct the dialogue.
     *
     * @param parent   owner frame.
     * @param licenseService interface to the server configuration service.
     */
    public LicenseDialog (Frame parent, LocalClient licenseService) {
        super(parent, buildTitle(), true);

        // Both gates start false and reach the widgets only when updateEnabledState runs.
        this.canSetLicense  = false;
        this.licenseEditable    = false;
        this.usingFreeLicense   = false;
        this.licenseService     = licenseService;

        /* lay out the dialogue */

        final GridBagLayout gb = new GridBagLayout();
        final JPanel panel = new JPanel(gb);
        final Border margin = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        panel.setBorder(BorderFactory.createCompoundBorder(
                            margin,
                            BorderFactory.createCompoundBorder
                                (BorderFactory.createEtchedBorder(), margin)));
        // Each component goes in column 0 on the next row (RELATIVE), anchored at the line start
        // and weighted to take the spare width.
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1.0;

        final TextAreaPanel instructionText =
            new TextAreaPanel(instructionsText);
        instructionText.setLineWrap(false);
        instructionText.setOpaque(false);
        panel.add(instructionText, gbc);

        /* the Use Free License checkbox */

        useFreeCheckBox = new JCheckBox
            (Localisation.getText("license.dialog.useFree"));

        // Checkbox changes go to itemStateChanged, which switches the dialog between free and
        // non-free edit modes.
        useFreeCheckBox.addItemListener(this);
        panel.add(useFreeCheckBox, gbc);

        /* license id field */

        final Box idBox = new Box(BoxLayout.LINE_AXIS);
        final JLabel idLabel =
            new JLabel(Localisation.getText("license.dialog.id"));
        idBox.add(idLabel);
        idBox.add(Box.createHorizontalStrut(5));

        licenseIdField = new JTextField(fieldColumns);
        // The minimum size is pinned to the preferred size so the field keeps its width inside the
        // box layout.
        licenseIdField.setMinimumSize(licenseIdField.getPreferredSize());
        idBox.add(licenseIdField);
        idLabel.setLabelFor(licenseIdField);
        panel.add(idBox, gbc);

        /* status label */

        statusLabel = new JLabel();
        panel.add(statusLabel, gbc);

        /* advanced toggle */

        advancedToggle = new JToggleButton();
        // The toggle keeps its own selected state, which actionPerformed reads to show or hide the
        // advanced box.
        advancedToggle.setActionCommand(ADVANCED_COMMAND);
        advancedToggle.addActionListener(this);
        advancedToggle.setSelected(false);

        panel.add(Box.createVerticalStrut(10), gbc);
        panel.add(advancedToggle, gbc);

        /* advanced text */

        advancedLabel = new TextAreaPanel(advancedText);
        advancedLabel.setLineWrap(false);
        advancedLabel.setOpaque(false);
        panel.add(advancedLabel, gbc);

        /* license key */

        advancedBox = new Box(BoxLayout.LINE_AXIS);
        final JLabel keyLabel =
            new JLabel(Localisation.getText("license.dialog.key"));
        keyLabel.setAlignmentY(Box.TOP_ALIGNMENT);
        advancedBox.add(keyLabel);
        advancedBox.add(Box.createHorizontalStrut(5));

        // The key area uses the id field's font and wraps long keys across lines.
        licenseKeyArea = new JTextArea(keyAreaRows, keyAreaColumns);
        licenseKeyArea.setFont(licenseIdField.getFont());
        licenseKeyArea.setLineWrap(true);
        licenseKeyArea.setMinimumSize(licenseKeyArea.getPreferredSize());
        final JScrollPane scrollKey = new JScrollPane(licenseKeyArea);
        scrollKey.setMinimumSize(scrollKey.getPreferredSize());
        scrollKey.setAlignmentY(Box.TOP_ALIGNMENT);
        advancedBox.add(scrollKey);
        keyLabel.setLabelFor(licenseKeyArea);
        panel.add(advancedBox, gbc);

        // Sets the single column's minimum width to the advanced box's width plus 4, measured
        // while the box is still visible, so the column keeps that width after the box is hidden.
        gb.columnWidths = new int[] { advancedBox.getMinimumSize().width + 4 };

        /* main container */

        final Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.add(panel, BorderLayout.CENTER);

        /* help button */

        final JButton helpButton = new JButton(Localisation.getText("dialog.help"));
        final OnlineHelp help = new OnlineHelp();
        // F1 in the dialog and the Help button both lead to the licence help id.
        help.enableDialogHelpKey(this, licenseHelpId);
        OnlineHelp.setHelpId(helpButton, licenseHelpId);
        helpButton.addActionListener(help.createSourceListener());

        /* button box */

        final Box buttons = Box.createHorizontalBox();
        buttons.add(Box.createHorizontalGlue());

        /* set button */

        setButton = createButton(Localisation.getText("license.dialog.setLicense"),
                                 SET_COMMAND);
        buttons.add(setButton);
        buttons.add(Box.createHorizontalStrut(5));

        cancelButton = createButton(Localisation.getText("dialog.cancel"),
                                    CANCEL_COMMAND);
        buttons.add(cancelButton);
        buttons.add(Box.createHorizontalStrut(5));

        buttons.add(helpButton);
        buttons.setBorder(margin);
        content.add(buttons, BorderLayout.SOUTH);
        // Enter activates Set.
        getRootPane().setDefaultButton(setButton);

        setResizable(false);

        /* hide the advanced options, initially */

        setAdvancedVisible(false);

        // enable context sensitive help (key F1)
        OnlineHelp.setHelpId (content, licenseHelpId);

        // Closing the window is ignored at first; setLicenseInfo allows hiding on close only once
        // a licence is configured.
        setDefaultCloseOperation (DO_NOTHING_ON_CLOSE);

        pack();
    }

    /* helper method for creating the buttons */
    private final JButton createButton(String label, String command) {
        final JButton button = new JButton(label);
        button.setActionCommand(command);
        button.addActionListener(this);

        return button;
    }

    /** Set configuration data to the values in a <code>LicenseInfo</code>
     *  object returned from the server.
     *
     * @param info  <code>LicenseInfo</code> object.
     */
    public void setLicenseInfo(ServerInfo.LicenseInfo info) {

        // The ids are stored first because isUsingFreeLicense compares them.
        licenseId           = info.getLicenseId();
        freeLicenseId       = info.getFreeLicenseId();
        usingFreeLicense    = isUsingFreeLicense();
        useFreeCheckBox.setSelected(usingFreeLicense);

        final LocalisedString error = info.getLicenseError();
        String statusText = "";
        // Without a licence id, or with a licence error, the status is the error text in the
        // default locale, or empty if there is no error. Otherwise it is the expiry date in medium
        // style, or the indefinite-licence text when no expiry is given.
        if (licenseId == null || error != null) {
            if (error != null) {
                statusText = error.localise(Locale.getDefault());
            }
        }
        else {
            final Date expiry = info.getLicenseExpiry();
            if (expiry == null) {
                statusText = Localisation.getText("dashboard.status.indefiniteLicense");
            }
            else {
                final DateFormat dateFormat =
                        DateFormat.getDateInstance(DateFormat.MEDIUM);
                final String expiryDate = dateFormat.format(expiry);
                statusText = Localisation.getText("dashboard.status.licenseValidUntil", expiryDate);
            }
        }
        // The status line stays empty while the free licence is in use or no licence is
        // configured.
        statusLabel.setText((usingFreeLicense || ! info.isLicenseConfigured()) ? "" : statusText);

        licenseEditable = info.isLicenseConfigurable();
        updateEnabledState();
        // Without a configured licence the dialog can be neither cancelled nor closed, so a
        // licence has to be set.
        cancelButton.setEnabled(info.isLicenseConfigured());
        setDefaultCloseOperation(info.isLicenseConfigured() ? HIDE_ON_CLOSE : DO_NOTHING_ON_CLOSE);

        pack();
    }

    /* set edit fields, buttons etc to be consistent with 'free' setting */
    private void setEditMode(boolean setToFree) {
        // In free mode the id field is disabled and the advanced options are collapsed and locked.
        // Otherwise the toggle is enabled only if the key area is editable, as updateEnabledState
        // set it. The status line shows only when neither free mode is chosen nor the free licence
        // is in use.
        licenseIdField.setEnabled(! setToFree);
        statusLabel.setVisible(! setToFree && ! usingFreeLicense);
        if (setToFree) {
            if (advancedToggle.isSelected()) {
                // doClick deselects the toggle and fires ADVANCED_COMMAND, so actionPerformed also
                // hides the advanced box.
                advancedToggle.doClick();
            }
            advancedToggle.setEnabled(false);
        }
        else {
            advancedToggle.setEnabled(licenseKeyArea.isEditable());
        }
    }


    /** Shows or hides the dialogue window.
     *
     * @param visible true or false.
     */
    @Override
    public void setVisible(boolean visible) {

        // Resets the inputs from the stored state when showing and when hiding. The id field is
        // empty under the free licence and the key area is cleared. Changing the checkbox here
        // also fires itemStateChanged.
        useFreeCheckBox.setSelected(usingFreeLicense);
        licenseIdField.setText((usingFreeLicense) ? "" : licenseId);
        licenseKeyArea.setText (null);
        setEditMode(usingFreeLicense);

        /* update the title if we are setting the window visible */

        if (visible) {
            setTitle(buildTitle());
        }
        super.setVisible(visible);
    }

    /* probe the current license settings for "free license" status */
    private boolean isUsingFreeLicense() {

        // False when the server reported no free licence id.
        return (freeLicenseId != null &&
                freeLicenseId.equals(licenseId));
    }

    /* utility method to show/hide advanced options and label */
    private void setAdvancedVisible(boolean visible) {

        // pack() resizes the dialog to match whether the advanced box is shown.
        advancedToggle.setText (visible ? advancedOnText : advancedOffText);
        advancedLabel.setVisible(visible);
        advancedBox.setVisible(visible);
        pack();
    }

    /* update 'enabled' states of dialog items */
    private void updateEnabledState() {
        // Inputs are editable only when the user has permission and the server allows the licence
        // to be configured; otherwise the advanced options are hidden and Set is disabled.
        final boolean enabled = canSetLicense && licenseEditable;
        useFreeCheckBox.setEnabled(enabled);
        licenseIdField.setEditable(enabled);
        licenseKeyArea.setEditable(enabled);

        if (! enabled) {
            setAdvancedVisible(false);
        }
        advancedToggle.setEnabled(enabled);
        setButton.setEnabled(enabled);
    }

    /** Handles responses from the buttons on the dialogue.
     *  <code>SET_COMMAND</code> attempt to install the license;
     *  <code>CANCEL_COMMAND</code> quit the dialogue without doing anything;
     *  <code>ADVANCED_COMMAND</code> switch advanced options on or off.
     *
     * @param e <code>ActionEvent</code> with one of the commands as an
     * action command string.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        final String command = e.getActionCommand();

        if (command.equals(SET_COMMAND)) {

            /* make a SwingWorker to execute the server call */

            setGlassPaneVisible(true);

            // The server call runs off the event thread; the glass pane keeps the dialog busy
            // until done() removes it.
            new SwingWorker<Boolean, Object>() {
                // Holds the failure from doInBackground for done() to inspect; stays null on
                // success.
                Exception lastError = null;

                @Override
                public Boolean doInBackground() {
                    try {
                        // The free licence is set by its id with a null key; otherwise the trimmed
                        // id and key text are sent.
                        if (useFreeCheckBox.isSelected()) {
                            licenseService.setLicense(freeLicenseId, null);
                        }
                        else {
                            licenseService.setLicense
                                   (licenseIdField.getText().trim(),
                                    licenseKeyArea.getText().trim());
                        }
                        return true;
                    }
                    catch (InvalidLicenseException ix) {
                        lastError = ix;
                        return false;
                    }
                    catch (ConnectionException cx) {
                        lastError = cx;
                        return false;
                    }
                }

                @Override
                public void done() {
                    // An invalid licence leaves the dialog open for another try; a connection
                    // failure goes to the LocalClient's handler and the dialog closes; success
                    // closes it too.
                    if (lastError != null &&
                        lastError instanceof InvalidLicenseException) {
                        JOptionPane.showMessageDialog
                            (LicenseDialog.this, lastError.getLocalizedMessage(),
                             Localisation.getText("license.dialog.errorTitle"),
                             JOptionPane.ERROR_MESSAGE);
                        setGlassPaneVisible(false);
                    }

                    else if (lastError != null &&
                             lastError instanceof ConnectionException) {
                        licenseService.handleConnectionException
                            ("LicenseDialog.setLicense", (ConnectionException)lastError);
                        setGlassPaneVisible(false);
                        setVisible(false);
                    } else {
                        setGlassPaneVisible(false);
                        setVisible(false);
                    }
                }
            }.execute();

        } else if (command.equals(CANCEL_COMMAND)) {
            setVisible(false);
        } else if (command.equals(ADVANCED_COMMAND)) {
            // The toggle has already changed its selection when this runs, so its state tells
            // which way to switch.
            setAdvancedVisible(advancedToggle.isSelected());
        }
    }

    /** Handles 'check' and 'uncheck' events on the 'use free' checkbox.
     *
     * @param e <code>ItemEvent</code> from the checkbox.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Checking the box empties the id field; unchecking restores the stored licence id, unless
        // that id is the free one, in which case the field stays empty.
        boolean useFree = (e.getStateChange() == ItemEvent.SELECTED);
        licenseIdField.setText((useFree) ? "" : (usingFreeLicense) ? "" : licenseId);
        setEditMode(useFree);
    }

    /** Updates dialogue to change its 'editable' state if the authenticated
     *  user has changed-licence permission.
     *
     * @param e <code>NamedEvent</code> from the data model.
     */
    @Override
    public void onNamedValue(NamedEvent e) {
        // Runs on each named event, so a change in the authenticated user's permission enables or
        // disables editing straight away.
        canSetLicense = e.getValue().hasPermission(Permission.setLicense);
        updateEnabledState();
    }
}
