package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.ui.ServicesHost;

import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;

/** Chooses one host that offers services. */
public class HostComboBox extends JComboBox<ServicesHost> {

    private static final long serialVersionUID = 1L;

    public HostComboBox(List<ServicesHost> hosts) {
        super(new Vector<ServicesHost>(hosts));
    }

    public ServicesHost getSelectedHost() {
        return (ServicesHost) getSelectedItem();
    }

    public void clearHosts() {
        removeAllItems();
    }

    /** The first host on the given agent, or null. */
    public ServicesHost findHost(NetworkAddress agent) {
        for (int i = 0; i < getItemCount(); i++) {
            ServicesHost host = getItemAt(i);
            if (host.getAgent() != null && agent.equals(host.getAgent().getAgent())) return host;
        }
        return null;
    }
}
