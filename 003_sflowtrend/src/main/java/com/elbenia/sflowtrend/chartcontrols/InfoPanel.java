/*
 * Builds a two-column grid of captions and value labels for one host, then fills the values from a
 * HostInfo. The constructor adds one caption and one empty label per key, and setHostInfo writes
 * the host's fields into those labels.
 */
package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.filter.HostInfo;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows what the server knows of a host: its addresses, name, switch port, vendor and country.
 */
public class InfoPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * The order must match the getters in setHostInfo, because values[i] is paired with KEYS[i]
     * only by index.
     */
    private static final String[] KEYS = { "l3Address", "l2Address", "dnsName", "agentIf", "macVendor", "country" };

    private final JLabel[] values = new JLabel[KEYS.length];

    public InfoPanel() {
        super(new GridLayout(0, 2, 10, 2));
        for (int i = 0; i < KEYS.length; i++) {
            add(new JLabel(Localisation.getText("host.info." + KEYS[i])));
            add(values[i] = new JLabel());
        }
    }

    public void setHostInfo(HostInfo info) {
        String[] texts = { info.getL3Address(), info.getL2Address(), info.getDnsName(), info.getAgentIf(),
                info.getMacVendor(), info.getCountry() };
        for (int i = 0; i < texts.length; i++) {
            // A null field sets empty text, so no value from a previously shown host stays
            // visible.
            values[i].setText(texts[i] == null ? "" : texts[i]);
        }
    }
}
