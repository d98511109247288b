/*
 * Checks the email and syslog action editors built by ActionType: a freshly created panel reports
 * a non-null title, and once setModel supplies an action with its required field the title becomes
 * null. The test then reads the action back with getModel and maps it to its type again with
 * fromAction.
 */
package com.elbenia.sflowtrend.ui.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.event.EmailAction;
import com.elbenia.sflowtrend.event.SyslogEventAction;
import com.elbenia.sflowtrend.support.SyslogSender.SyslogFacility;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The events dialog's action editors: an empty required field is refused, a filled one makes the action. */
class ActionTypeTest {

    /**
     * Loads the resource bundle once for the class, before either test creates a panel.
     */
    @BeforeAll
    static void bundle() {
        Localisation.init("resources/bundles/sFlowTrend");
    }

    @Test
    void emailNeedsRecipients() {
        // The new panel has no recipients yet, so its title is expected to be non-null.
        FormPanel panel = ActionType.email.createPanel();
        assertNotNull(panel.getTitle());
        panel.setModel(new EmailAction("ops@127.0.0.1"));
        assertNull(panel.getTitle());
        assertEquals("ops@127.0.0.1", ((EmailAction) panel.getModel()).getRecipients());
        assertEquals(ActionType.email, ActionType.fromAction(panel.getModel()));
    }

    @Test
    void syslogNeedsAServerAndKeepsPortAndFacility() {
        FormPanel panel = ActionType.syslog.createPanel();
        assertNotNull(panel.getTitle());
        // Index 1 rather than the first constant means the check below can't pass just because the
        // panel fell back to the first facility; the port 1514 is likewise not the standard syslog
        // port 514.
        SyslogFacility facility = SyslogFacility.values()[1];
        panel.setModel(new SyslogEventAction("127.0.0.1", 1514, facility));
        assertNull(panel.getTitle());
        SyslogEventAction action = (SyslogEventAction) panel.getModel();
        assertEquals(1514, action.getPort());
        assertEquals(facility, action.getFacility());
        assertEquals(ActionType.syslog, ActionType.fromAction(action));
    }
}
