/*
 * Each constant links an Action subclass to the form that edits it. fromAction picks the constant
 * for an existing action, and createPanel returns a new form for it. A form's setModel fills its
 * fields from an action or clears them on null. getTitle returns the text of the error to show, or
 * null when the form is complete. getModel builds a new action from the current fields, with the
 * text fields trimmed. toString gives the localised label, so the constants can be placed straight
 * into a combo box.
 */
package com.elbenia.sflowtrend.ui.event;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.event.Action;
import com.elbenia.sflowtrend.event.EmailAction;
import com.elbenia.sflowtrend.event.SyslogEventAction;
import com.elbenia.sflowtrend.support.SyslogSender;
import com.elbenia.sflowtrend.support.SyslogSender.SyslogFacility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The kinds of action an event can trigger, each with the panel that edits it.
 */
public enum ActionType {

    email, syslog;

    private static final String ACTION_PREFIX = "event.action.";

    /** The type of the given action, or null for an action of no known type. */
    public static ActionType fromAction(Action action) {
        // Checks EmailAction first, then SyslogEventAction; an action of any other class gives
        // null.
        return action instanceof EmailAction ? email : action instanceof SyslogEventAction ? syslog : null;
    }

    public FormPanel createPanel() {
        // Every constant other than email gets the syslog form.
        return this == email ? new EmailPanel() : new SyslogPanel();
    }

    @Override
    public String toString() {
        // The key is the prefix plus the constant's name, e.g. "event.action.syslog".
        return Localisation.getText(ACTION_PREFIX + name());
    }

    private static final class EmailPanel extends FormPanel {
        private static final long serialVersionUID = 1L;
        private final JTextField recipients = new JTextField(30);

        EmailPanel() {
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = insets;
            addRow(this, c, Localisation.getText(ACTION_PREFIX + "email.recipients"), recipients, true);
        }

        /** The error to show, or null when the recipients are given. */
        @Override public String getTitle() {
            // Text that is only spaces counts as empty.
            return recipients.getText().trim().isEmpty() ? Localisation.getText(ACTION_PREFIX + "email.noRecipients") : null;
        }
        /**
         * The recipients text is stored as one trimmed string, with no splitting or checking of
         * addresses.
         */
        @Override public Action getModel() { return new EmailAction(recipients.getText().trim()); }
        /** A null model clears the panel. */
        @Override public void setModel(Action model) { recipients.setText(model == null ? "" : ((EmailAction) model).getRecipients()); }
        @Override public void refresh() { recipients.requestFocusInWindow(); }
    }

    private static final class SyslogPanel extends FormPanel {
        private static final long serialVersionUID = 1L;
        private final JTextField server = new JTextField(20);
        /**
         * The port starts at the default port and stays within 1 to 65535 in steps of 1; the int
         * bounds make the spinner hold Integer values, which getModel casts.
         */
        private final JSpinner port = new JSpinner(new SpinnerNumberModel(SyslogSender.DEFAULT_PORT, 1, 65535, 1));
        /**
         * The facilities are listed in their declared order, so index 0 is the first declared
         * facility.
         */
        private final JComboBox<SyslogFacility> facility = new JComboBox<>(SyslogFacility.values());

        SyslogPanel() {
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = insets;
            addRow(this, c, Localisation.getText(ACTION_PREFIX + "syslog.server"), server, false);
            addRow(this, c, Localisation.getText(ACTION_PREFIX + "syslog.port"), port, false);
            addRow(this, c, Localisation.getText(ACTION_PREFIX + "syslog.facility"), facility, true);
        }

        /** The error to show, or null when a server is given. */
        @Override public String getTitle() {
            return server.getText().trim().isEmpty() ? Localisation.getText(ACTION_PREFIX + "syslog.noServer") : null;
        }
        @Override public Action getModel() {
            return new SyslogEventAction(server.getText().trim(), (Integer) port.getValue(), (SyslogFacility) facility.getSelectedItem());
        }
        /** A null model clears the panel back to its first values. */
        @Override public void setModel(Action model) {
            if (model == null) {
                server.setText("");
                port.setValue(SyslogSender.DEFAULT_PORT);
                // Selects the first listed facility, the same as a newly built form.
                facility.setSelectedIndex(0);
                return;
            }
            // A model of any class other than SyslogEventAction fails here with
            // ClassCastException.
            SyslogEventAction action = (SyslogEventAction) model;
            server.setText(action.getServer());
            port.setValue(action.getPort());
            facility.setSelectedItem(action.getFacility());
        }
        @Override public void refresh() { server.requestFocusInWindow(); }
    }
}
