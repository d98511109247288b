/*
 * Wraps JavaHelp. loadHelpSet locates and parses a help set into a static field, and each
 * OnlineHelp instance creates its own broker from that field when constructed. An instance created
 * before a successful load has no broker, and every instance method then does nothing or returns
 * null. Help ids are attached to components through CSH's static helpers.
 */
package com.elbenia.sflowtrend.ui;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.logging.Logger;

import javax.help.CSH;
import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.JDialog;
import javax.swing.JRootPane;

public class OnlineHelp {

    private static Logger log = Logger.getLogger("com.elbenia.sflowtrend.ui");
    private static final boolean verbose = false;
    private HelpBroker broker;
    private static HelpSet helpSet;

    static public void loadHelpSet(String helpSetName) {
        ClassLoader cl = OnlineHelp.class.getClassLoader();
        // Searches the class loader's resources for the named help set. If nothing is found, only
        // a warning is logged and any help set loaded earlier is kept.
        URL hsURL = HelpSet.findHelpSet(cl, helpSetName);
        try {
            if (hsURL == null) {
                log.warning("OnLineHelp: could not find help set");
            } else {
                helpSet = new HelpSet(null, hsURL);
            }
        } catch (HelpSetException ex) {
            log.warning("OnlineHelp.setHelpSet: exception creating online help.\nProbable cause: obsolete javahelp extension installed.\nException: " + ex.getLocalizedMessage());
        }
    }

    static public String getHelpId(Component source) {
        return CSH.getHelpIDString(source);
    }

    static public void setHelpId(Component source, String id) {
        CSH.setHelpIDString(source, id);
    }

    static public void copyHelpId(Component target, Component source) {
        // Copies whatever id the source has, which may be null, onto the target.
        CSH.setHelpIDString(target, getHelpId(source));
    }

    public OnlineHelp() throws NullPointerException {
        if (helpSet != null) {
            broker = helpSet.createHelpBroker();
        }
    }

    public void enableHelpKey(JRootPane rootPane, String id) {
        if (broker != null) {
            broker.enableHelpKey(rootPane, id, helpSet);
        }
    }

    public void enableDialogHelpKey(JDialog dialog, String id) {
        if (broker != null) {
            broker.enableHelpKey(dialog.getRootPane(), id, helpSet);
        }
    }

    public void showHelpFor(Component source) {
        showHelp(getHelpId(source), source);
    }

    /**
     * The activation object lets the default broker place the help window relative to the source.
     * Setting the id before showing opens that topic.
     */
    public void showHelp(String id, Object source) {
        if (broker != null) {
            if (broker instanceof DefaultHelpBroker) {
                ((DefaultHelpBroker) broker).setActivationObject(source);
            }
            broker.setCurrentID(id);
            broker.setDisplayed(true);
        }
    }

    /**
     * Returns a listener that lets the user pick a component and then shows its help. It is null
     * without a broker, so callers must check before adding it.
     */
    public ActionListener createTrackingListener() {
        ActionListener result = null;
        if (broker != null) {
            result = new CSH.DisplayHelpAfterTracking(broker);
        }
        return result;
    }

    /**
     * Returns a listener that shows help for the component firing the event. It is null without a
     * broker.
     */
    public ActionListener createSourceListener() {
        ActionListener result = null;
        if (broker != null) {
            result = new CSH.DisplayHelpFromSource(broker);
        }
        return result;
    }
}
