package com.elbenia.sflowtrend.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.elbenia.sflowtrend.TestServer;
import com.elbenia.sflowtrend.cache.ThresholdFeedTest;
import com.elbenia.sflowtrend.ui.TabsTest;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.api.model.AgentConfigInfo;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.records.FlowCollector;
import com.elbenia.sflowtrend.server.LocalServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** Walks an SNMP agent stand-in on 127.0.0.1 (snmp4j's own command responder answering from a table). */
class SnmpDiscoveryTest {

    /**
     * Prefix of the sFlow MIB; the suffixes below pick the agent scalars (1.0 to 3.0), the
     * receiver table (4.1), the flow sampler table (5.1) and the counter poller table (6.1).
     */
    private static final String SFLOW = "1.3.6.1.4.1.14706.1.1.";
    // flow sampler / counter poller row index: data source ifIndex.1, instance 1
    private static final String DS = ".1.3.6.1.2.1.2.2.1.1.1.1";

    /** The agent's MIB: answers GET, GETNEXT, GETBULK from the table and stores SETs. */
    static class TableAgent implements CommandResponder {
        /**
         * A TreeMap keeps OIDs in SNMP lexicographic order, so higherEntry yields the next object,
         * which is what GETNEXT and GETBULK need.
         */
        final TreeMap<OID, Variable> mib = new TreeMap<>();
        final Snmp snmp;
        final UdpAddress address;

        /**
         * Binds a UDP transport to the given address and answers requests on it; with port 0 the
         * system picks a free port, and address then holds the port actually bound, which target()
         * needs.
         */
        TableAgent(String listen) throws Exception {
            DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(listen));
            snmp = new Snmp(transport);
            snmp.addCommandResponder(this);
            snmp.listen();
            address = transport.getListenAddress();
        }

        void put(String oid, Variable value) {
            mib.put(new OID(oid), value);
        }

        Variable get(String oid) {
            return mib.get(new OID(oid));
        }

        @Override
        public synchronized <A extends Address> void processPdu(CommandResponderEvent<A> event) {
            PDU request = event.getPDU();
            PDU response = new PDU();
            response.setType(PDU.RESPONSE);
            response.setRequestID(request.getRequestID());
            List<OID> next = new ArrayList<>();
            for (VariableBinding vb : request.getVariableBindings()) {
                // A SET stores each value, replacing any earlier one, and echoes the binding back
                // as its answer.
                if (request.getType() == PDU.SET) {
                    mib.put(vb.getOid(), vb.getVariable());
                    response.add(vb);
                } else if (request.getType() == PDU.GET) {
                    // An OID missing from the map answers noSuchInstance instead of failing the
                    // whole request.
                    Variable v = mib.get(vb.getOid());
                    response.add(new VariableBinding(vb.getOid(), v != null ? v : Null.noSuchInstance));
                } else {
                    next.add(vb.getOid());
                }
            }
            // GETNEXT is one repetition; GETBULK's repetitions interleave the columns
            int repetitions = request.getType() == PDU.GETBULK ? Math.max(1, request.getMaxRepetitions()) : 1;
            // Each repetition moves every collected OID to the next one in the map, so a GETBULK
            // over columns A and B answers A.1, B.1, A.2, B.2. For GET and SET next stays empty
            // and no repetition runs; a max-repetitions of 0 still gives one.
            for (int r = 0; r < repetitions && !next.isEmpty(); r++) {
                for (int i = 0; i < next.size(); i++) {
                    Map.Entry<OID, Variable> entry = next.get(i) == null ? null : mib.higherEntry(next.get(i));
                    // Past the map's last OID a column answers endOfMibView under its own OID;
                    // after that its entry is null, and later repetitions answer endOfMibView
                    // under OID 0.
                    response.add(entry == null ? new VariableBinding(next.get(i) == null ? new OID("0") : next.get(i), Null.endOfMibView)
                            : new VariableBinding(entry.getKey(), entry.getValue()));
                    next.set(i, entry == null ? null : entry.getKey());
                }
            }
            try {
                // The response is sent through the dispatcher with the request's security settings
                // and state reference, which tie it to the request; any failure surfaces as
                // IllegalStateException.
                event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                        event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                        event.getStateReference(), new StatusInformation());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            // Marking the event processed tells snmp4j that the request has been answered.
            event.setProcessed(true);
        }
    }

    private TableAgent agent;
    private Snmp snmp;

    @BeforeEach
    void start() throws Exception {
        agent = new TableAgent("127.0.0.1/0");
        snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
        // listen() starts the client's transport so it can receive the responses to its requests.
        snmp.listen();
    }

    @AfterEach
    void stop() throws Exception {
        // Closing both sessions after every test releases their UDP ports.
        snmp.close();
        agent.snmp.close();
    }

    private static CommunityTarget<UdpAddress> target(UdpAddress address) {
        CommunityTarget<UdpAddress> target = new CommunityTarget<>(address, new OctetString("public"));
        // SNMP v2c with community public; a 500 ms timeout and no retries make an unanswered
        // request fail after a single half-second wait.
        target.setVersion(SnmpConstants.version2c);
        target.setTimeout(500);
        target.setRetries(0);
        return target;
    }

    /** A switch with interfaces 1 and 2, an sFlow agent at 127.0.0.1 and a free receiver slot. */
    static void fillSwitch(TableAgent agent) {
        // MIB-II system group: sysDescr, sysObjectID, sysContact, sysName and sysLocation, read
        // back by SysQuery.
        agent.put("1.3.6.1.2.1.1.1.0", new OctetString("Test switch"));
        agent.put("1.3.6.1.2.1.1.2.0", new OID("1.3.6.1.4.1.99"));
        agent.put("1.3.6.1.2.1.1.4.0", new OctetString("noc"));
        agent.put("1.3.6.1.2.1.1.5.0", new OctetString("switch-1"));
        agent.put("1.3.6.1.2.1.1.6.0", new OctetString("rack 4"));
        // ifTable columns ifIndex (1), ifType (3) and ifSpeed (5) for interfaces 1 and 2; ifType 6
        // is Ethernet.
        agent.put("1.3.6.1.2.1.2.2.1.1.1", new Integer32(1));
        agent.put("1.3.6.1.2.1.2.2.1.1.2", new Integer32(2));
        agent.put("1.3.6.1.2.1.2.2.1.3.1", new Integer32(6));
        agent.put("1.3.6.1.2.1.2.2.1.3.2", new Integer32(6));
        agent.put("1.3.6.1.2.1.2.2.1.5.1", new Gauge32(100000000L));
        // 4,294,967,295 is the largest Gauge32, the value ifSpeed holds when a link is faster than
        // it can express.
        agent.put("1.3.6.1.2.1.2.2.1.5.2", new Gauge32(4294967295L));
        // ifXTable columns ifName (1), ifHighSpeed (15, in Mbit/s) and ifAlias (18); interface 2's
        // 10000 gives 10,000,000,000 bit/s, and only interface 1 has an alias.
        agent.put("1.3.6.1.2.1.31.1.1.1.1.1", new OctetString("eth0"));
        agent.put("1.3.6.1.2.1.31.1.1.1.1.2", new OctetString("eth1"));
        agent.put("1.3.6.1.2.1.31.1.1.1.15.1", new Gauge32(100));
        agent.put("1.3.6.1.2.1.31.1.1.1.15.2", new Gauge32(10000));
        agent.put("1.3.6.1.2.1.31.1.1.1.18.1", new OctetString("uplink"));
        agent.put(SFLOW + "1.0", new OctetString("1.3;Test;1.0"));
        agent.put(SFLOW + "2.0", new Integer32(1));
        agent.put(SFLOW + "3.0", new OctetString(new byte[] {127, 0, 0, 1}));
        // a free receiver slot: owner, timeout, max datagram, address type, address, port, version
        agent.put(SFLOW + "4.1.2.1", new OctetString(""));
        agent.put(SFLOW + "4.1.3.1", new Integer32(0));
        agent.put(SFLOW + "4.1.4.1", new Integer32(1400));
        agent.put(SFLOW + "4.1.5.1", new Integer32(1));
        agent.put(SFLOW + "4.1.6.1", new OctetString(new byte[4]));
        agent.put(SFLOW + "4.1.7.1", new Integer32(6343));
        agent.put(SFLOW + "4.1.8.1", new Integer32(5));
        // Sampler and poller rows exist only for interface 1's data source, with receiver 0 before
        // the claim; SFlowWalker writes its receiver and rate into these columns.
        agent.put(SFLOW + "5.1.3" + DS, new Integer32(0));
        agent.put(SFLOW + "5.1.4" + DS, new Integer32(0));
        agent.put(SFLOW + "5.1.5" + DS, new Integer32(128));
        agent.put(SFLOW + "6.1.3" + DS, new Integer32(0));
        agent.put(SFLOW + "6.1.4" + DS, new Integer32(0));
    }

    @Test
    void walkFillsSystemAndInterfacesAndClaimsAReceiverSlot() throws Exception {
        fillSwitch(agent);
        CommunityTarget<UdpAddress> target = target(agent.address);

        // The walks run in order, and SFlowWalker uses the IfTable that IfTableWalker built; each
        // returns an AgentState, which is asserted before the results are read.
        SysQuery system = new SysQuery(snmp, target);
        assertEquals(AgentState.systemDone, system.walk());
        assertEquals("Test switch", system.getSystemInfo().getDescr());
        assertEquals("switch-1", system.getSystemInfo().getSysName());
        assertEquals("noc", system.getSystemInfo().getContact());
        assertEquals("rack 4", system.getSystemInfo().getLocation());

        IfTableWalker interfaces = new IfTableWalker(snmp, target);
        assertEquals(AgentState.ifTableDone, interfaces.walkIfTable());
        IfTable table = interfaces.getIfTable();
        assertEquals(2, table.size());
        assertEquals("eth0", table.getEntry(1).getName());
        assertEquals("uplink", table.getEntry(1).getAlias());
        assertEquals(100000000L, table.getEntry(1).getSpeed());
        // ifSpeed saturated: ifHighSpeed (Mbit/s) gives the speed
        assertEquals(10000000000L, table.getEntry(2).getSpeed());

        SFlowWalker sflow = new SFlowWalker(snmp, target);
        // SFlowWalker claims free receiver row 1, then binds interface 1's sampler and poller to
        // it and returns sampling.
        assertEquals(AgentState.sampling, sflow.startPolling(new SFlowConfig(InetAddress.getByName("127.0.0.1"), 6343), table));
        assertEquals(1, sflow.getReceiverIndex());
        // The claim writes an owner string beginning with sFlowTrend into the slot whose owner was
        // empty, together with the receiver's address and port.
        assertTrue(agent.get(SFLOW + "4.1.2.1").toString().startsWith("sFlowTrend"));
        assertEquals(new OctetString(new byte[] {127, 0, 0, 1}), agent.get(SFLOW + "4.1.6.1"));
        assertEquals(6343, agent.get(SFLOW + "4.1.7.1").toInt());
        // sampler and poller bound to receiver 1; 100 Mbit/s at medium precision samples 1 in 500
        assertEquals(1, agent.get(SFLOW + "5.1.3" + DS).toInt());
        assertEquals(500, agent.get(SFLOW + "5.1.4" + DS).toInt());
        assertEquals(1, agent.get(SFLOW + "6.1.3" + DS).toInt());
    }

    @Test
    void anAgentThatDoesNotAnswerTimesOut() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // A socket that is bound but never read gives the query a live port that sends no
            // answer, so it waits out the 500 ms timeout and reports snmpError with timedOut.
            SysQuery system = new SysQuery(snmp, target(new UdpAddress(silent.getLocalAddress(), silent.getLocalPort())));
            assertEquals(AgentState.snmpError, system.walk());
            assertEquals(SnmpErrorStatus.timedOut, system.getErrorStatus());
        }
    }

    @Test
    void aTakenReceiverTableLeavesNoFreeSlot() throws Exception {
        // Only the sFlow scalars and one receiver row's owner and timeout are present; unlike the
        // free slot of fillSwitch, this row has an owner and a non-zero timeout.
        agent.put(SFLOW + "1.0", new OctetString("1.3;Test;1.0"));
        agent.put(SFLOW + "2.0", new Integer32(1));
        agent.put(SFLOW + "3.0", new OctetString(new byte[] {127, 0, 0, 1}));
        agent.put(SFLOW + "4.1.2.1", new OctetString("other manager"));
        agent.put(SFLOW + "4.1.3.1", new Integer32(300));
        SFlowWalker sflow = new SFlowWalker(snmp, target(agent.address));
        // An empty IfTable is enough here; the owner read afterwards is unchanged, so no SET
        // claimed the row.
        assertEquals(AgentState.noFreeRcvrEntries, sflow.startPolling(new SFlowConfig(InetAddress.getByName("127.0.0.1"), 6343), new IfTable()));
        assertEquals("other manager", agent.get(SFLOW + "4.1.2.1").toString());
    }

    /**
     * From the server's start: an agent found from its sFlow counters (collection switched on behind
     * the licence) gets SNMP once its settings are posted with snmpConfig, as one added by the API.
     */
    @Test
    void postedSettingsStartAnAgentFoundFromItsTraffic() throws Exception {
        TableAgent device = new TableAgent("127.0.0.1/161");
        try {
            fillSwitch(device);
            // Interface 7 is added to match the interface in the counters datagram sent below.
            device.put("1.3.6.1.2.1.2.2.1.1.7", new Integer32(7));
            device.put("1.3.6.1.2.1.2.2.1.3.7", new Integer32(6));
            device.put("1.3.6.1.2.1.2.2.1.5.7", new Gauge32(100000000L));
            device.put("1.3.6.1.2.1.31.1.1.1.1.7", new OctetString("eth7"));
            device.put("1.3.6.1.2.1.31.1.1.1.18.7", new OctetString("to core"));
            // Collection is off without a licence, so the collector's flag is switched on by
            // reflection for the datagram below to be handled.
            LocalServer server = TestServer.start();
            ((FlowCollector) ThresholdFeedTest.field(server, "flowCollector")).setFlag(true);
            AggregatorSpec database = (AggregatorSpec) ThresholdFeedTest.field(server, "database");
            NetworkAddress local = NetworkAddress.of(InetAddress.getByName("127.0.0.1"));
            // one counters sample of interface 7 (100 Mbit/s) from agent 127.0.0.1
            byte[] counters = TabsTest.counters(1, 0);
            // The port comes from the server's own sFlowPort field, not from the test's
            // configuration.
            try (DatagramSocket s = new DatagramSocket()) {
                s.send(new DatagramPacket(counters, counters.length, InetAddress.getByName("127.0.0.1"),
                        (Integer) ThresholdFeedTest.field(server, "sFlowPort")));
            }
            for (int i = 0; i < 100 && server.getEvents().stream().noneMatch(a -> local.equals(a.getAgentAddress())); i++) {
                Thread.sleep(100);
            }
            // The posted list names this agent's address as both agent and SNMP address, with no
            // SNMP parameters; this is what starts the server's walk of the device.
            server.setAgentList(List.of(new AgentConfigInfo(local, local, true, null, true, true)));
            // The server walks the device on its own, so the test polls up to 200 × 100 ms = 20 s
            // for interface 7's name.
            for (int i = 0; i < 200 && !"eth7".equals(name(database, local)); i++) {
                Thread.sleep(100);
            }
            assertEquals("eth7", name(database, local));
            assertEquals("to core", database.getIfAlias(local, 7));
            // The server also claimed the device's free receiver slot, as SFlowWalker did in the
            // first test.
            assertTrue(device.get(SFLOW + "4.1.2.1").toString().startsWith("sFlowTrend"));
        } finally {
            device.snmp.close();
        }
    }

    /**
     * Any exception from getIfName becomes null, so the polling loop keeps waiting instead of
     * failing, and the final assertion reports null.
     */
    static String name(AggregatorSpec database, NetworkAddress agent) {
        try {
            return database.getIfName(agent, 7);
        } catch (Exception ex) {
            return null;
        }
    }
}
