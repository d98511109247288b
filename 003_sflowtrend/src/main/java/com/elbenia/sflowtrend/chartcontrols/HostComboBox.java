package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.ui.ServicesHost;
import com.elbenia.sflowtrend.ui.events.ColumnsEvent;
import com.elbenia.sflowtrend.ui.events.ListListener;

import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;

/** Chooses one host that offers services; it follows the host list as a list listener of the agent model. */
public class HostComboBox extends JComboBox<ServicesHost> implements ListListener {

    private static final long serialVersionUID = 1L;

    public HostComboBox(List<ServicesHost> hosts) {
        super(new Vector<ServicesHost>(hosts));
    }

    /** Replaces the hosts, keeping the selection where it still is a choice. */
    @Override
    public void onListChanged(ColumnsEvent event) {
        // Read before removeAllItems, which clears the selection.
        Object selected = getSelectedItem();
        removeAllItems();
        for (ServicesHost host : event.getColumns()) addItem(host);
        // Re-selected only if an equal host is still listed. Otherwise the first added host stays
        // selected.
        if (selected != null) setSelectedItem(selected);
    }

    public ServicesHost getSelectedHost() {
        return (ServicesHost) getSelectedItem();
    }

    public void clearHosts() {
        removeAllItems();
    }

    /** The first host on the given agent, or null. */
    public ServicesHost findHost(NetworkAddress agent) {
        // The agent must not be null. Hosts without an agent never match.
        for (int i = 0; i < getItemCount(); i++) {
            ServicesHost host = getItemAt(i);
            if (host.getAgent() != null && agent.equals(host.getAgent().getAgent())) return host;
        }
        return null;
    }
}
