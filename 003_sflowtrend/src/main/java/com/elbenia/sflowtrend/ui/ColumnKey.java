package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.address.NamePair;

import java.net.UnknownHostException;

/**
 * This class combines switch and interface keys. An instance is used as the keys for interface-based series data;
 * ordering is used for chart presentation.
 * 
 */
public class ColumnKey implements Comparable<ColumnKey> {

    /*
     * Offsets into the series data arrays
     */
    private int seriesIndex = -1;

    // identifier components

    private ClientSFlowAgent switchKey;
    private Interface interfaceKey;
    /**
     * Kept for toString() when the switch lookup in the query constructor fails and leaves
     * switchKey null.
     */
    NamePair entry;

    /**
     * Initializes a new instance containing a raw data-series index. Static reference data elements will be empty. The initial
     * instance is used when the data being charted is not interface-based (e.g., a timeline).
     */
    public ColumnKey(int index) {

        // An index-only key has no switch, interface or entry, so toString() must not reach entry;
        // a non-negative index makes it print "".
        seriesIndex = index;
        interfaceKey = null;
        switchKey = null;
        entry = null;
    }

    /**
     * Initializes a new instance from a query result.
     * 
     * @param entry the data from which to initialize the keys
     * @param localClient the local client which will be used to initialize the switch key
     */
    public ColumnKey(NamePair entry, LocalClient localClient) {

        this.entry = entry;
        // -1 marks a key identified by switch and interface instead of a series index.
        seriesIndex = -1;

        // On a parse failure the error is reported and the remaining keys stay null; the instance
        // is still built.
        try {
            switchKey = localClient.getAgentByAddress(NetworkAddress.parse3(entry.getPrimary()));
            interfaceKey = Interface.create(Long.parseLong(entry.getSecondary()), entry.getPrimaryAlias(), entry.getSecondaryAlias());

        } catch (NumberFormatException e) {
            Debugger.reportInternalError("BarChartKey.BarChartKey", e); //$NON-NLS-1$
        } catch (UnknownHostException e) {
            Debugger.reportInternalError("BarChartKey.BarChartKey", e); //$NON-NLS-1$
        }
    }

    /**
     * This class supports ordering by switch, then by interface. Keys containing only a data series index are first and compared by
     * series index.
     * 
     * @param other the key to be compared to
     * @return negative if ordered before the argument, etc.
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(ColumnKey other) {

        // The series index is compared first, so query keys (index -1) sort before index-only keys
        // with a non-negative index.
        int order = Integer.valueOf(seriesIndex).compareTo(Integer.valueOf(other.seriesIndex));
        if (order == 0) {
            // A null switch key sorts after any non-null one.
            if (switchKey == null)
                order = other.switchKey == null ? 0 : 1;
            else
                order = other.switchKey == null ? -1 : switchKey.compareTo(other.switchKey);
        }

        // Ties on switch fall back to the interface, with the same null-last rule.
        if (order == 0) {
            if (interfaceKey == null)
                order = other.interfaceKey == null ? 0 : 1;
            else
                order = other.interfaceKey == null ? -1 : interfaceKey.compareTo(other.interfaceKey);
        }
        return order;
    }

    /**
     * Returns the switch identifier, if any
     * 
     * @return the switch identifier, if any
     */
    public final ClientSFlowAgent getSwitchKey() {
        return switchKey;
    }

    /**
     * Returns the interface identifier, if any
     * 
     * @return the interface identifier, if any
     */
    public final Interface getInterfaceKey() {
        return interfaceKey;
    }

    /**
     * Provides a printable representation of this object. Note that it can change over time if the underlying switch information changes.
     * 
     * @return a printable representation of this object
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        String str;
        // A negative index means a query key, shown as "switch>interface", or as the raw entry
        // when the switch lookup failed.
        if (seriesIndex < 0)
            if (switchKey != null)
                str = switchKey.toString() + '>' + interfaceKey;
            else
                str = entry.toString();
        else
            str = ""; //$NON-NLS-1$

        return str;
    }
}
