package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.ui.Interface;

import java.util.Collection;

import javax.swing.JComboBox;

/** Chooses one interface of an agent. */
public class InterfaceComboBox extends JComboBox<Interface> {

    private static final long serialVersionUID = 1L;

    /**
     * Replaces the choices (none for null) and selects the given interface if it is among them,
     * else the first.
     */
    public void setInterfaces(Collection<Interface> interfaces, Interface selected) {
        // Emptying the list clears the selection; the first interface added then becomes selected,
        // which is the "else the first" case.
        removeAllItems();
        if (interfaces != null) for (Interface i : interfaces) addItem(i);
        // Only an interface equal to one in the new list is selected, so a stale one leaves the
        // first selected.
        if (selected != null && indexOfInterface(selected) != -1) setSelectedItem(selected);
    }

    public void clearInterfaces() {
        removeAllItems();
    }

    public Interface getSelectedInterface() {
        return (Interface) getSelectedItem();
    }

    /** The index of an interface equal to the given one, or -1. */
    public int indexOfInterface(Interface iface) {
        // Compares with equals, so an equal interface from a freshly loaded list still matches.
        for (int i = 0; i < getItemCount(); i++) if (getItemAt(i).equals(iface)) return i;
        return -1;
    }
}
