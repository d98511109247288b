package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.address.NetworkAddress;

/**
 * Entry in the drop-down that lets the user select whether a threshold applies to all switches, a specific switch
 * only, or the threshold is customized for each port.
 * 
 */
public enum ObjectScope {
    allSwitches,
    allInterfaces,
    customizedThresholds,
    /**
     * The selected scope is a specific switch, not necessarily the current switch.
     */
    singleSwitch;

    private static final String thresholdsPrefix = "tab.thresholds."; //$NON-NLS-1$

    /**
     * Returns an enumerator corresponding to the given object selected from the switch list.
     * 
     * @param selected the selected item in the switch key list
     * @return an ObjectScope enumerator corresponding to the selected item
     */
    public static ObjectScope fromObject(Object selected) {
        // Null input gives null, and any type not handled below maps to allSwitches rather than
        // null.
        ObjectScope scope = null;
        if (selected != null) {
            if (selected instanceof ObjectScope) {
                scope = (ObjectScope) selected;

            } else if (selected instanceof ClientSFlowAgent) {
                ClientSFlowAgent switchRef = (ClientSFlowAgent) selected;
                // The three shared "all" agents are matched by identity, so an equal but separate
                // agent object counts as a single switch.
                if (switchRef == ClientSFlowAgent.agentAll || switchRef == ClientSFlowAgent.hostAll
                        || switchRef == ClientSFlowAgent.wapAll)
                    scope = allSwitches;
                else
                    scope = singleSwitch;

            } else if (selected instanceof NetworkAddress) {
                NetworkAddress agentAddress = (NetworkAddress) selected;
                // Addresses are matched with equals(), so an address built elsewhere that equals
                // one of the "all" agents' addresses still maps to allSwitches.
                if (agentAddress.equals(ClientSFlowAgent.agentAll.getAgent())
                        || agentAddress.equals(ClientSFlowAgent.hostAll.getAgent())
                        || agentAddress.equals(ClientSFlowAgent.wapAll.getAgent()))
                    scope = allSwitches;
                else
                    scope = singleSwitch;

            } else
                scope = allSwitches;
        }
        return scope;
    }

    /**
     * Returns the localized string corresponding to this enumerator
     * 
     * @return the localized string corresponding to this enumerator
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        // The lookup key is the prefix plus the constant name, e.g. "tab.thresholds.singleSwitch",
        // so renaming a constant changes its key.
        return Localisation.getText(thresholdsPrefix + super.toString());
    }
}
