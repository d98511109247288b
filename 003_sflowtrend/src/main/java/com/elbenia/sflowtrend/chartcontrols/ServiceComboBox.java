package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.ui.services.ServiceEntry;

import java.util.List;
import java.util.Objects;

import javax.swing.JComboBox;

/** Chooses one service: a protocol, alone or on one data source. */
public class ServiceComboBox extends JComboBox<ServiceEntry> {

    private static final long serialVersionUID = 1L;

    /** Replaces the choices; null leaves none. */
    public void setServices(List<ServiceEntry> services) {
        removeAllItems();
        // After refilling, the first service is selected; an empty or null list leaves no
        // selection.
        if (services != null) for (ServiceEntry s : services) addItem(s);
    }

    public ServiceEntry getSelectedService() {
        return (ServiceEntry) getSelectedItem();
    }

    /** The service of the given protocol and data source index, or null. */
    public ServiceEntry findService(AppProtocol protocol, Long dsIndex) {
        for (int i = 0; i < getItemCount(); i++) {
            ServiceEntry s = getItemAt(i);
            // The protocol is compared by reference. The index uses Objects.equals, so equal Long
            // values match as different instances, and null matches only a service without an
            // index.
            if (s.getServiceType() == protocol && Objects.equals(s.getDsIndex(), dsIndex)) return s;
        }
        return null;
    }
}
