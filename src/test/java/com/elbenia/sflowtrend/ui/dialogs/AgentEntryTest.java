package com.elbenia.sflowtrend.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.config.AgentInfo;
import com.elbenia.sflowtrend.config.AgentState;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.datasrc.HostDatasrcDescriptor;
import com.elbenia.sflowtrend.query.DataSources;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The device dialog's row for a live agent, and the client's agent it is built from. */
class AgentEntryTest {

    private static NetworkAddress address;

    @BeforeAll
    static void bundle() throws Exception {
        Localisation.init("resources/bundles/sFlowTrend");
        address = NetworkAddress.parse3("192.0.2.1");
    }

    /** A switch agent as first listed (no SNMP state yet) shows yellow to a connected client. */
    @Test
    void newSwitchAgentShowsYellow() {
        ClientSFlowAgent agent = new ClientSFlowAgent(null, info(null));
        assertEquals(AgentEntry.Status.yellow, new AgentEntry(agent, true).getStatusColor());
    }

    /** An agent listed without names or data sources takes up the host data source an update brings. */
    @Test
    void updateGivesAnAgentWithoutNamesOrDataSourcesItsHostCounters() {
        ClientSFlowAgent agent = new ClientSFlowAgent(null, info(null));
        agent.update(info(new DataSources(address) {{
            dataSources.put(new Datasrc(1, Datasrc.DsClass.entPhysicalEntity), new HostDatasrcDescriptor("host-a", UUID.randomUUID()));
        }}));
        assertTrue(agent.hasHostCounters());
    }

    /** An enabled switch agent without names or SNMP state. */
    private static AgentInfo info(DataSources sources) {
        return new AgentInfo(address, address, null, null, false, null, true, false, false, true, null,
                new AgentState(true, null, null, null, null), sources);
    }
}
