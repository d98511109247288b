package com.elbenia.sflowtrend.discovery;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.address.IPv4Address;
import com.elbenia.sflowtrend.address.IllegalAddressException;
import com.elbenia.sflowtrend.address.Ipv6Address;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AssignableFromByteArray;
import org.snmp4j.smi.AssignableFromInteger;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * Uses sFlow-MIB over SNMP to setup sFlow monitoring from agents.
 * Assume that if any error occurs when fetching or setting values, then
 * cancel all operations.
 */
public class SFlowWalker extends AbstractOIDGroupWalker {

    /**
     * Sampling precision levels. Each constant reads its default rate from the samplingRate
     * configuration under its own name, and caches rates per interface speed.
     */
    public enum Precision {
        high,
        medium,
        low;

        /**
         * Read once, when the enum class is initialised, so later changes to the configuration do
         * not affect this default.
         */
        private final int defaultRate = Configuration2.samplingRate.getIntForKey( name() );
        /**
         * Cache of rates keyed by whole megabits per second. It is filled lazily and never
         * cleared, so a configuration change for a speed already seen is not picked up.
         */
        private HashMap<Integer,Integer> ratesByKey = new HashMap<Integer,Integer>();

        /**
         * Builds the configuration key "<megabits>.<precision>". For example, speed key 1000 on
         * medium gives "1000.medium".
         */
        private String lookupKey( Integer key ) {
            return key + "." + name();
        }

        /**
         * Find the sampling rate to use for the given interface speed.
         *
         * @param speed interface speed in bits per second.
         * @return packets per sample
         */
        int rateFor( long speed ) {
            // A speed of -1 means the speed is unknown, so the precision default is returned
            // without touching the cache.
            Integer r = defaultRate;
            if ( speed != -1 ) {
                // convert to megabits per second
                int s = (int)(speed / (1000 * 1000));

                // The division truncates, so 1,000,000,000 bps becomes 1000 and 1,500,000 bps
                // becomes 1. Speeds below 1 Mbps all share key 0.
                r = ratesByKey.get( s );
                if ( r == null ) {
                    String key = lookupKey( s );
                    if ( Configuration2.samplingRate.hasKey( key) ) {
                        r = Configuration2.samplingRate.getIntForKey( key );
                    }
                    else {
                        r = defaultRate;
                    }
                }
                // Misses are cached as well, including ones that fell back to the default, so the
                // configuration is consulted at most once per speed.
                ratesByKey.put( s, r );
            }
            return r;
        }
    }
    
    /**
     * Steps of the polling state machine. Terminal states end runStateMachine and map to the
     * AgentState returned to the caller. Non-terminal states have no result and must never be
     * returned.
     */
    private enum State {
        startSFlow(false, null),
        noSFlow(true,AgentState.noSFlow),

        sFlowInfoDone(false,null),

        sFlowRcvrDone(false,null),
        grabSFlowRcvrDone(false,null),

        freeSFlowRcvrDone(false,null),

        sFlowFsDone(false,null),
        sFlowCpDone(false,null),
        grabSFlowFsDone(false,null),
        grabSFlowCpDone(false,null),

        updateSFlowRcvrDone(true,AgentState.updateSFlowRcvrDone),
        noFreeRcvrEntries(true,AgentState.noFreeRcvrEntries),
        sampling(true,AgentState.sampling),
        lostRcvrSlot(true,AgentState.lostRcvrSlot),
        sFlowSetFailed(true,AgentState.sFlowSetFailed),
        snmpError(true, AgentState.snmpError);

        private boolean terminal;
        private AgentState result;

        State(boolean t, AgentState r) {
            terminal = t;
            result = r;
        }
        boolean isTerminal() {
            return terminal;
        }
        AgentState getResult() {
            return result;
        }
    };

    /**
     * Small integer constants. None of the methods shown use them.
     */
    static final int ONE = 1;
    static final int TWO = 2;
    static final int ZERO = 0;

    /**
     * The root of all sFlow Mibs.
     */
    final static OID sFlowRoot = new OID("1.3.6.1.4.1.14706.1.1");

    /**
     * Scalar objects end in ".0". Table columns have the row index appended when they are used.
     */
    final static OID sFlowAgentVersion = new OID(sFlowRoot).append("1.0");
    /**
     * The address type of the sFlow agent on the agent device.
     */
    final static OID sFlowAgentAddressType = new OID(sFlowRoot).append("2.0");
    /**
     * The address of the sFlow agent on the agent device.
     */
    final static OID sFlowAgentAddress = new OID(sFlowRoot).append("3.0");

    /**
     * The OID of the administrative String describing the receipient of the
     * datagrams. If this variable is set to a zero length String, the sFlow
     * Receiver is available for use and the rest of the receiver record is
     * irrelevant. When modifying a sFlow Receiver, the Sampler and Poller
     * must be turned off first by setting their sFlowFsReceiver and
     * sFlowCpReceiver to zero.
     * <p>
     * The receipient describes who is in control of the remaining aspects of
     * this sFlow Receiver. Changes of control are allowed when two or more
     * management entities wish to control the same flow sample stream. In such
     * cases there must be a common understanding mechanism supported by
     * 'sflowRcvrOwner' strings of an agreed format.
     * <p>
     * The String must contain enough information for any of the affected parties
     * to contact the others. Since the sFlowRcvrTimeout has granularity of
     * seconds, the managing entity should periodically set this variable to
     * some non-zero value before the timeout expires.
     */
    final static OID sFlowRcvrOwner = new OID(sFlowRoot).append("4.1.2");
    /**
     * The time (in seconds) remaining before the sFlow Receiver will be
     * released and stop sending samples to the destination specified by
     * 'sFlowRcvrAddressType', 'sFlowRcvrAddress' and 'sFlowRcvrPort'.
     * <p>
     * A management entity wanting to maintain control of the sFlow
     * Receiver is responsible for periodically resetting sFlowRcvrTimeout.
     * Setting this variable to zero frees the sFlow Receiver.
     * <p>
     * By allowing write access to this variable, managers have a discovery-free
     * method of asking another manager to vacate a sFlow Receiver. An important
     * example of this is when a user with the appropriate authority wishes to
     * seize a resource.
     * <p>
     * The agent sets this variable to its default timeout when the
     * 'sflowRcvrOwner' is set to a non-zero length String. If an active timeout
     * expires, the sFlowRcvrOwner and all other parameters of this sFlow
     * Receiver are immediately reset to their default value.
     * <p>
     * The agent should set this variable to a positive number of seconds
     * to reflect its default timeout.
     */
    final static OID sFlowRcvrTimeout = new OID(sFlowRoot).append("4.1.3");
    /**
     * The maximum number of bytes that can be sent in a single UDP datagram.
     * The management entity should set this value to avoid fragmentation of the
     * uFlow datagrams. Small values (in particular, zero) mean the agent will 
     * use the maximum datagram size allowed. The default is 1400 bytes.
     */
    final static OID sFlowRcvrMaxDatagramSize = new OID(sFlowRoot).append("4.1.4");
    /**
     * Receiver address type. 1 means IPv4 and 2 means IPv6, matching the values written in
     * createReceiverEntry and changeReceiverAddress.
     */
    final static OID sFlowRcvrAddressType = new OID(sFlowRoot).append("4.1.5");

    /**
     * The outer IP address of the sFlow collector for this set of reports.
     */
    final static OID sFlowRcvrAddress = new OID(sFlowRoot).append("4.1.6");

    /**
     * The destination UDP port for sending sFlow datagrams.
     */
    final static OID sFlowRcvrPort = new OID(sFlowRoot).append("4.1.7");

    /**
     * The sFlow version number to use when sending datagrams to this receiver.
     */
    final static OID sFlowRcvrPacketSize = new OID(sFlowRoot).append("4.1.8");

    /**
     * The source of sFlow data for this Sampler. This can be the ifIndex
     * value of any interface object, or any other data source
     * assigned ifIndex value (e.g. 'the vlan' data source defined
     * in the BRIDGE-MIB).
     * Writing this variable will cause an unconditional reset of
     * this sFlow Sampler.
     */
    final static OID sFlowFsDataSource = new OID(sFlowRoot).append("5.1.3");

    /**
     * The average 1 out-of-N sampling rate for this sFlow Sampler. The sampling
     * rate should be set to some power of 2 in order that the overhead involved
     * in generating pseudo-random intervals can be minimized.
     * <p>
     * The sFlow Sampler should randomize the samples so that it selects 1
     * out of every N packets on average, but not exactly 1 out of every N.
     */
    final static OID sFlowFsSamplingRate = new OID(sFlowRoot).append("5.1.4");

    /**
     * The maximum number of bytes that should be copied from a sampled packet.
     * The agent may have an internal maximum and a minimum amount and may reset 
     * this object to a more appropriate value.
     */
    final static OID sFlowFsMaxHeaderSize = new OID(sFlowRoot).append("5.1.5");

    /**
     * The source of sFlow data for this Poller. This can be the ifIndex
     * value of any interface object, or any other data source
     * assigned ifIndex value (e.g. 'the vlan' data source defined
     * in the BRIDGE-MIB).
     * Writing this variable will cause an unconditional reset of
     * this sFlow Poller.
     */
    final static OID sFlowCpDataSource = new OID(sFlowRoot).append("6.1.3");

    /**
     * The maximum number of seconds between successive samples of the counters
     * associated with this data source.
     */
    final static OID sFlowCpInterval = new OID(sFlowRoot).append("6.1.4");
    
    /**
     * Local copy of one receiver table row. The owner defaults to "" so that a row with no owner
     * column counts as free in findFreeReceiver.
     */
    private static class ReceiverEntry {
        int index;
        String owner = "";
        int timeout;
        int maxDatagramSize;
        int addressType;
        InetAddress address;
        int port;
        int packetSize;

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("SFlowRcvrEntry(");
            sb.append(index).append(',').append(owner).append(',')
                    .append(timeout).append(',')
                    .append(maxDatagramSize).append(',')
                    .append(addressType).append(',')
                    .append(address).append(',')
                    .append(port).append(',')
                    .append(packetSize).append(')');
            return sb.toString();
        }
    }

    /**
     * A walked sampler or poller table. Rows are grouped by the index prefix (the data source) and
     * then by the last index component (the instance number). The root is the column whose value
     * names the receiver bound to a row.
     */
    private static class IndexedTable {
        private OID root;
        private HashMap<OID,HashMap<Integer,Row>> rows = new HashMap<OID,HashMap<Integer,Row>>();

        IndexedTable( OID r ) {
            root = r;
        }
        
        void putRows( OID k, HashMap<Integer,Row> t ) {
            rows.put( k, t );
        }
        HashMap<Integer,Row> getRows( OID k ) {
            return rows.get( k );
        }
        Set<OID> getIndexes() {
            return rows.keySet();
        }
        OID getRoot() {
            return root;
        }
    }

    /**
     * One table row, with column values held as strings keyed by column OID. Values written back
     * later are keyed by the full instance OID, not by the column OID.
     */
    private static class Row {
        private HashMap<OID,String> columns = new HashMap<OID,String>();
        OID index;
        int rowIndex;

        void putColumn( OID oid, String value ) {
            columns.put( oid, value );
        }
        String getColumn( OID oid ) {
            return columns.get( oid );
        }
        public String toString() {
            StringBuilder sb = new StringBuilder(256);
            sb.append(index).append(": ").append(rowIndex);
            sb.append('(');
            for ( OID oid : columns.keySet() ) {
                sb.append(oid).append('=').append(columns.get(oid)).append(' ');
            }
            sb.append(')');
            return sb.toString();
        }
    }
    
    private Precision precision = Precision.medium;

    private IfTable config;
    private SFlowAgentInfo agentInfo;
    /**
     * Filled by walkReceiverTable and keyed by receiver index. It stays null until the first walk.
     */
    private HashMap<Integer,ReceiverEntry> receivers;
    /**
     * -1 until a receiver slot is chosen or passed in by the caller.
     */
    private int receiverIndex = -1;
    private IndexedTable flowSamplerTable, counterPollerTable;
    private SFlowConfig receiverSpec;

    private final TableUtils tableUtils;

    public SFlowWalker(Snmp s, Target<UdpAddress> t) {
        super(s,t);
        tableUtils = new TableUtils(s,new DefaultPDUFactory(PDU.GET));
    }
    
    /**
     * Runs the full setup: read agent info, find or seize a receiver slot, claim it, then bind
     * flow samplers and counter pollers to it. The walker keeps the spec, the interface table and
     * the chosen index for later calls.
     */
    public AgentState startPolling( SFlowConfig receiverSpec, IfTable config ) throws IOException {
        this.receiverSpec = receiverSpec;
        this.config = config;
        State result = runStateMachine( State.startSFlow );
        return result.getResult();
    }

    /**
     * Frees the given slot by clearing its owner string. Under the sFlow MIB this releases the
     * receiver and resets the rest of its row.
     */
    public AgentState releaseReceiver( int index ) throws IOException {
        receiverIndex = index;
        return clearReceiverOwner();
    }

    /**
     * Only the address type, address and port of an already claimed slot are rewritten. The owner,
     * timeout and samplers are left as they are.
     */
    public AgentState changeReceiverAddress( int index, SFlowConfig receiverSpec ) throws IOException {
        // Use just the IP address without specifying receivers, ports, or samling rates
        this.receiverSpec = receiverSpec;
        receiverIndex = index;
        InetAddress ra = this.receiverSpec.getAddress();
        // 1 = IPv4, 2 = IPv6
        int addressType = (ra.getClass() == Inet4Address.class) ? 1 : 2;

        PDU pdu = (target.getVersion() == SnmpConstants.version3 )
            ? new ScopedPDU() : new PDU();
        pdu.setType( PDU.SET );

        pdu.add( new VariableBinding(
                    new OID(sFlowRcvrAddressType).append(receiverIndex),
                    new org.snmp4j.smi.Integer32(addressType) ));

        pdu.add( new VariableBinding(
                    new OID(sFlowRcvrAddress).append(receiverIndex),
                    new org.snmp4j.smi.OctetString(ra.getAddress()) ));

        pdu.add( new VariableBinding(
                    new OID(sFlowRcvrPort).append(receiverIndex),
                    new org.snmp4j.smi.Integer32(this.receiverSpec.getPort()) ));

        if ( logger.isLoggable( Level.FINE ) ) {
            StringBuilder sb = new StringBuilder();
            sb.append(this).append(" ChangeReceiverAddress: initiate change to ")
                .append(ra).append(":").append(this.receiverSpec.getPort());
            logger.fine( sb.toString() );
        }
        ResponseEvent rsp = snmp.send( pdu, target );
        if ( isErrorResponse( rsp ) ) {
            handleSnmpError( rsp );
            // The agent answers inconsistentValue when the slot has been freed or taken, so this
            // is reported as a lost slot rather than a generic SNMP error.
            if ( SnmpErrorStatus.inconsistentValue == getErrorStatus() ) {
                // the receiver entry has been cleared by another manager
                return AgentState.lostRcvrSlot;
            }
            else {
                return AgentState.snmpError;
            }
        }
        else {
            if ( logger.isLoggable( Level.FINE ) ) {
                StringBuilder sb = new StringBuilder();
                sb.append(this).append(" ChangeReceiverAddress: reply ");
                for ( VariableBinding vb : rsp.getResponse().getVariableBindings() ) {
                    OID oid = vb.getOid();
                    Variable v = vb.getVariable();
                    sb.append("oid=").append(oid).append(" obj=").append(v.toString()).append(" ");
                }
                logger.fine( sb.toString() );
            }
        }

        return AgentState.updateSFlowRcvrDone;
    }

    /**
     * Rewrites only the receiver port of the given slot. The same lost-slot handling as the
     * address change applies.
     */
    public AgentState changeReceiverPort( int index, SFlowConfig receiverSpec ) throws IOException {
        // Change just the port without specifying IP address, receivers, or samling rates
        this.receiverSpec = receiverSpec;
        receiverIndex = index;

        PDU pdu = (target.getVersion() == SnmpConstants.version3 )
            ? new ScopedPDU() : new PDU();
        pdu.setType( PDU.SET );

        pdu.add( new VariableBinding(
                    new OID(sFlowRcvrPort).append(receiverIndex),
                    new org.snmp4j.smi.Integer32(this.receiverSpec.getPort()) ));

        if ( logger.isLoggable( Level.FINE ) ) {
            StringBuilder sb = new StringBuilder();
            sb.append(this).append(" ChangeReceiverPort: initiate port change to ")
                .append(this.receiverSpec.getPort());
            logger.fine( sb.toString() );
        }
        ResponseEvent rsp = snmp.send( pdu, target );
        if ( isErrorResponse( rsp ) ) {
            handleSnmpError( rsp );
            if ( SnmpErrorStatus.inconsistentValue == getErrorStatus() ) {
                // the receiver entry has been cleared by another manager
                return AgentState.lostRcvrSlot;
            }
            else {
                return AgentState.snmpError;
            }
        }
        else {
            if ( logger.isLoggable( Level.FINE ) ) {
                StringBuilder sb = new StringBuilder();
                sb.append(this).append(" ChangeReceiverPort: reply ");
                for ( VariableBinding vb : rsp.getResponse().getVariableBindings() ) {
                    OID oid = vb.getOid();
                    Variable v = vb.getVariable();
                    sb.append("oid=").append(oid).append(" obj=").append(v.toString()).append(" ");
                }
                logger.fine( sb.toString() );
            }
        }

        return AgentState.updateSFlowRcvrDone;
    }
    
    /**
     * Determine the sampling rate to use for the interface with the
     * given ifIndex.
     *
     * @param ifIndex the index to select the correct sampling rate.
     * @return packets/sample
     */
    private int samplingRateFor( int ifIndex ) {
        // Falls back to the precision default when the ifIndex is not in the interface table.
        Integer r = null;

        IfTable.IfEntry e = config.getEntry( ifIndex );
        if ( e != null ) {
            long s = e.getSpeed();
            r = precision.rateFor( s );
        }
        
        if ( r == null ) {
            r = precision.defaultRate;
        }
        return r;
    }

    public void setPrecision( Precision p ) {
        // A null precision is ignored and the current one is kept.
        if ( precision != p && p != null ) {
            precision = p;
        }
    }
    
    public SFlowAgentInfo getAgentInfo() {
        return agentInfo;
    }

    /**
     * Lists every receiver except the one this walker holds, as "address (owner)". The list is
     * empty before the receiver table has been walked.
     */
    public ArrayList<String> getOtherReceivers() {
        ArrayList<String> addresses = new ArrayList<String>();
        if ( receivers != null ) {
            for ( ReceiverEntry e : receivers.values() ) {
                if ( e.index != receiverIndex ) {
                    String ro = ((e.address == null ) ? "unknown address" : e.address.getHostAddress())
                            + " (" + e.owner + ")";
                    addresses.add( ro );
                }
            }
        }
        return addresses;
    }

    public int getReceiverIndex() {
        return receiverIndex;
    }
    
    /**
     * Reads the agent version, address type and address in one GET. A missing address or any
     * exception value (for example noSuchObject) is treated as no sFlow support. An unknown
     * address type, or an address with a bad length, is treated as an SNMP error with badValue.
     */
    private State fetchAgentInfo() throws IOException {
        PDU pdu = (target.getVersion() == SnmpConstants.version3 )
            ? new ScopedPDU() : new PDU();

        pdu.addOID( new VariableBinding( sFlowAgentVersion ) );
        pdu.addOID( new VariableBinding( sFlowAgentAddressType ) );
        pdu.addOID( new VariableBinding( sFlowAgentAddress ) );

        ResponseEvent rsp = snmp.send( pdu, target );
        if ( isErrorResponse( rsp ) ) {
            handleSnmpError( rsp );
            return State.snmpError;
        }

        pdu = rsp.getResponse();
        boolean success = true;
        int cols = pdu.size();
        byte[] aa = null;
        String version = null;
        int addressType = 0;

        for ( int idx = 0; idx < cols; ++idx ) {
            VariableBinding vb = pdu.get( idx );
            OID oid = vb.getOid();
            Variable v = vb.getVariable();
            if ( v.isException() ) {
                // sormething went wrong
                logger.warning(
                        toString() + ": " + v.getSyntaxString()
                            + " when accessing oid " + oid );
                success = false;
            }
            else if ( sFlowAgentVersion.equals( oid ) ) {
                version = v.toString();
            }
            else if ( sFlowAgentAddressType.equals( oid )
                    && v instanceof AssignableFromInteger ) {
                addressType = v.toInt();
            }
            else if ( sFlowAgentAddress.equals( oid )
                    && v instanceof AssignableFromByteArray ) {
                aa = ((AssignableFromByteArray)v).toByteArray();
            }
        }

        if ( !success || aa == null ) {
            return State.noSFlow;
        }
        else {
            try {
                NetworkAddress na;
                if ( addressType == 1 ) {
                    na = IPv4Address.fromBytes( aa );
                }
                else if ( addressType == 2 ) {
                    na = Ipv6Address.intern( aa );
                }
                else {
                    logger.warning( toString() + ": illegal sFlow agent address type" );
                    setErrorStatus( SnmpErrorStatus.badValue );
                    return State.snmpError;
                }
                agentInfo = new SFlowAgentInfo( na, addressType, version );
                return State.sFlowInfoDone;
            }
            catch ( IllegalAddressException e ) {
                logger.warning( toString() + ": illegal sFlow agent address: "
                        + e.getMessage() );
                setErrorStatus( SnmpErrorStatus.badValue );
                return State.snmpError;
            }
        }
    }

    /**
     * Loops until a terminal state is reached. Each step returns the next state, so the order is:
     * info, receivers, slot choice, optional forced free, claim, samplers, pollers, sampling.
     */
    private State runStateMachine( State current ) throws IOException {
        while ( ! current.isTerminal() ) {
            if ( logger.isLoggable( Level.FINEST ) ) {
                logger.fine( toString() + " " + current );
            }
            switch ( current ) {
                case startSFlow:
                    current = fetchAgentInfo();
                    break;
                case sFlowInfoDone:
                    current = walkReceiverTable();
                    break;
                case sFlowRcvrDone:
                    // A slot we already own, or one that is empty, is preferred over taking one
                    // from another manager.
                    int emptyIdx = findFreeReceiver();
                    if ( emptyIdx != -1 ) {
                        receiverIndex = emptyIdx;
                        current = createReceiverEntry();
                    }
                    else if ( receiverSpec.isUseForce()
                            && receivers != null
                            && ! receivers.isEmpty() ) {
                        // With force, the lowest-numbered receiver is seized even though another
                        // owner holds it. Its owner is cleared first, then it is claimed as a
                        // fresh entry.
                        ArrayList<Integer> keys = new ArrayList<Integer>( receivers.keySet() );
                        Collections.sort( keys );
                        receiverIndex = keys.get( 0 );
                        current = freeReceiverEntry();
                    }
                    else {
                        current = State.noFreeRcvrEntries;
                    }
                    break;
                case freeSFlowRcvrDone:
                    current = createReceiverEntry();
                    break;
                case grabSFlowRcvrDone:
                    // get the flow samplers
                    flowSamplerTable = new IndexedTable(sFlowFsDataSource);
                    OID[] fsColumns = { sFlowFsDataSource, sFlowFsSamplingRate, sFlowFsMaxHeaderSize };
                    current = walkTable( flowSamplerTable, fsColumns, State.sFlowFsDone );
                    break;
                case sFlowFsDone:
                    current = configureFlowSamplers();
                    break;
                case grabSFlowFsDone:
                    // get the counter pollers
                    counterPollerTable = new IndexedTable(sFlowCpDataSource);
                    OID[] cpColumns = { sFlowCpDataSource, sFlowCpInterval };
                    current = walkTable( counterPollerTable, cpColumns, State.sFlowCpDone );
                    break;
                case sFlowCpDone:
                    current = configureCounterPollers();
                    break;
                case grabSFlowCpDone:
                    current = State.sampling;
                    break;
                default:
                    break;
            }
            if ( logger.isLoggable( Level.FINEST ) ) {
                logger.fine( toString() + " " + current );
            }
        }
        if ( logger.isLoggable( Level.FINEST ) ) {
            logger.fine( toString() + " " + current );
        }
        return current;
    }
    
    /**
     * Rebuilds the receivers map from scratch on every walk. Any error row aborts the whole walk,
     * leaving the map partly filled.
     */
    private State walkReceiverTable() {
        receivers = new HashMap<Integer, ReceiverEntry>();
        OID[] columns = { sFlowRcvrOwner, sFlowRcvrTimeout, sFlowRcvrMaxDatagramSize,
            sFlowRcvrAddressType, sFlowRcvrAddress, sFlowRcvrPort, sFlowRcvrPacketSize };
        List<TableEvent> tl = tableUtils.getTable( target, columns, null, null );
        for ( TableEvent e : tl ) {
            if ( e.isError() ) {
                handleRetrievalError( e );
                return State.snmpError;
            }
            ReceiverEntry rcvr = new ReceiverEntry();
            // The receiver index is the last component of the row index.
            int index = e.getIndex().last();
            rcvr.index = index;
            receivers.put( rcvr.index, rcvr );
            for ( VariableBinding b : e.getColumns() ) {
                // Columns the agent did not return come back as null and are skipped, so those
                // fields keep their defaults.
                if ( b == null ) {
                    continue;
                }
                OID oid = b.getOid();
                Variable v = b.getVariable();
                // Prefix matching depends on the order of these checks. The owner and timeout
                // columns are not prefixes of each other, so the order is not significant for
                // them.
                if ( oid.startsWith( sFlowRcvrOwner ) ) {
                    rcvr.owner = v.toString();
                } else if ( oid.startsWith( sFlowRcvrTimeout ) ) {
                    rcvr.timeout = v.toInt();
                } else if ( oid.startsWith( sFlowRcvrMaxDatagramSize ) ) {
                    rcvr.maxDatagramSize = v.toInt();
                } else if ( oid.startsWith( sFlowRcvrAddressType ) ) {
                    if ( v instanceof AssignableFromInteger ) {
                        rcvr.addressType = v.toInt();
                    }
                    else {
                        logger.warning( toString() + ": illegal sFlow receiver address type, index=" + index );
                    }
                } else if ( oid.startsWith( sFlowRcvrAddress ) ) {
                    try {
                        if ( v instanceof AssignableFromByteArray ) {
                            rcvr.address = InetAddress.getByAddress( ((AssignableFromByteArray)v).toByteArray() );
                        }
                    } catch (UnknownHostException ex) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(this).append(" SFlowRcvrTableObserver.update: ");
                        sb.append(ex.getMessage());
                        logger.warning( sb.toString() );
                    }
                } else if ( oid.startsWith( sFlowRcvrPort ) ) {
                    rcvr.port = v.toInt();
                } else if ( oid.startsWith( sFlowRcvrPacketSize ) ) {
                    rcvr.packetSize = v.toInt();
                }
            }
        }
        return State.sFlowRcvrDone;
    }

    /**
     * Returns the lowest index whose owner is this agent's name or is empty, or -1 if there is
     * none. Checking keys in sorted order makes the choice repeatable across walks.
     */
    private int findFreeReceiver() {
        int freeReceiver = -1;
        ArrayList<Integer> keyList = new ArrayList<Integer>( receivers.keySet() );
        Collections.sort( keyList );
        int i = 0;
        while ( freeReceiver == -1 && i < keyList.size() ) {
            int key = keyList.get( i++ );
            ReceiverEntry e = receivers.get( key );
            if ( e.owner.equals( SFlowConfig.getAgentName() )
                    || e.owner.equals("") ) {
                // use existing entry
                freeReceiver = e.index;
            }
        }
        return freeReceiver;
    }

    /**
     * Setting the owner to an empty string frees the slot. notWritable means the agent refuses
     * changes through this community or user.
     */
    private State freeReceiverEntry() throws IOException {
        PDU pdu = (target.getVersion() == SnmpConstants.version3 )
                ? new ScopedPDU() : new PDU();
        pdu.setType( PDU.SET );
        pdu.add( new VariableBinding(
                new OID(sFlowRcvrOwner).append(receiverIndex),
                new org.snmp4j.smi.OctetString("") ) );

        ResponseEvent rsp = snmp.send( pdu, target );
        if ( isErrorResponse( rsp ) ) {
            handleSnmpError( rsp );
            if ( SnmpErrorStatus.notWritable == getErrorStatus() ) {
                return State.sFlowSetFailed;
            }
            else {
                return State.snmpError;
            }
        }
        PDU rv = rsp.getResponse();
        if ( logger.isLoggable( Level.FINEST ) ) {
            StringBuilder sb = new StringBuilder();
            sb.append(toString()).append(" freeSFlowRcvrEntry: (");
            for ( VariableBinding vb : rv.getVariableBindings() ) {
                sb.append(" oid=").append(vb.getOid()).append(" obj=")
                    .append(vb.getVariable());
            }
            sb.append(')');
            logger.finest( sb.toString() );
        }
        return State.freeSFlowRcvrDone;
    }

    /**
     * Claims the slot by writing the owner together with the whole receiver configuration in one
     * SET, so the agent applies all of them or none of them. The local entry is then refreshed
     * from the values the agent echoes back.
     */
    private State createReceiverEntry() throws IOException {
        PDU pdu = (target.getVersion() == SnmpConstants.version3 )
            ? new ScopedPDU() : new PDU();
        pdu.setType( PDU.SET );

        InetAddress ra = receiverSpec.getAddress();
        // 1 = IPv4, 2 = IPv6
        int addressType = (ra.getClass() == Inet4Address.class) ? 1 : 2;
        pdu.add( new VariableBinding(
                new OID(sFlowRcvrOwner).append(receiverIndex),
                new org.snmp4j.smi.OctetString( SFlowConfig.getAgentName() ) ));

        pdu.add( new VariableBinding(
                new OID(sFlowRcvrTimeout).append(receiverIndex),
                new org.snmp4j.smi.Integer32(receiverSpec.getReceiverTimeout()) ));

        pdu.add( new VariableBinding(
                new OID(sFlowRcvrMaxDatagramSize).append(receiverIndex),
                new org.snmp4j.smi.Integer32(receiverSpec.getDatagramSize()) ));

        pdu.add( new VariableBinding(
                new OID(sFlowRcvrAddressType).append(receiverIndex),
                new org.snmp4j.smi.Integer32(addressType) ));

        pdu.add( new VariableBinding(
                new OID(sFlowRcvrAddress).append(receiverIndex),
                new org.snmp4j.smi.OctetString(ra.getAddress()) ));

        pdu.add( new VariableBinding(
                new OID(sFlowRcvrPort).append(receiverIndex),
                new org.snmp4j.smi.Integer32(receiverSpec.getPort()) ));

        pdu.add( new VariableBinding(
                new OID(sFlowRcvrPacketSize).append(receiverIndex),
                new org.snmp4j.smi.Integer32(receiverSpec.getVersion()) ));
        
        ResponseEvent rsp = snmp.send( pdu, target );
        if ( isErrorResponse( rsp ) ) {
            handleSnmpError( rsp );
            if ( SnmpErrorStatus.notWritable == getErrorStatus() ) {
                return State.sFlowSetFailed;
            }
            else {
                return State.snmpError;
            }
        }
        ReceiverEntry e = receivers.get( receiverIndex );
        PDU rv = rsp.getResponse();
        for ( VariableBinding vb : rv.getVariableBindings() ) {
            OID oid = vb.getOid();
            Variable v = vb.getVariable();
            if ( oid.startsWith( sFlowRcvrOwner ) )
            {
                e.owner = v.toString();
            }
            else if ( oid.startsWith( sFlowRcvrTimeout ) )
            {
                e.timeout = v.toInt();
            }
            else if( oid.startsWith( sFlowRcvrMaxDatagramSize ) )
            {
                e.maxDatagramSize = v.toInt();
            }
            else if ( oid.startsWith( sFlowRcvrAddressType ) )
            {
                e.addressType = v.toInt();
            }
            else if ( oid.startsWith( sFlowRcvrAddress ) )
            {
                try
                {
                    // In this case, v should be an OctetString object
                    e.address = InetAddress.getByAddress( ((OctetString)v).getValue() );
                }
                catch (UnknownHostException ex)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(this).append(" grabSFlowRcvrEntry: ");
                    sb.append(ex.getMessage());
                    logger.warning( sb.toString() );
                }
            }
            else if ( oid.startsWith( sFlowRcvrPort ) )
            {
                e.port = v.toInt();
            }
            else if( oid.startsWith( sFlowRcvrPacketSize ) )
            {
                e.packetSize = v.toInt();
            }
        }
        return State.grabSFlowRcvrDone;
    }

    /**
     * Walks the given columns into the table. For an index a.b.n, the instance n becomes rowIndex
     * and a.b becomes the grouping key. The columns are assumed to come back in the same order as
     * cols.
     */
    private State walkTable( IndexedTable tbl, OID[] cols, State nextState ) {
        List<TableEvent> tl = tableUtils.getTable( target, cols, null, null );
        for ( TableEvent e : tl ) {
            if ( e.isError() ) {
                handleRetrievalError( e );
                return State.snmpError;
            }
            Row r = new Row();
            OID indexBase = e.getIndex();
            r.rowIndex = indexBase.removeLast();
            r.index = indexBase;
            VariableBinding[] cv = e.getColumns();
            for ( int colIdx = 0; colIdx < cols.length; ++colIdx ) {
                if ( cv[colIdx] != null ) {
                    r.putColumn( cols[colIdx], cv[colIdx].getVariable().toString() );
                }
            }

            HashMap<Integer,Row> data = tbl.getRows( r.index );
            if ( data == null ) {
                data = new HashMap<Integer,Row>();
                tbl.putRows(r.index, data);
            }
            data.put( r.rowIndex, r );
        }
        return nextState;
    }

    /**
     * For each data source, in sorted order, binds one sampler row to our receiver and sets its
     * sampling rate from the interface speed. Data sources with no usable row are left untouched.
     */
    private State configureFlowSamplers() throws IOException {
        ArrayList<OID> dsis = new ArrayList<OID>( flowSamplerTable.getIndexes() );
        Collections.sort( dsis );
        for ( OID dsi : dsis ) {
            HashMap<Integer, Row> rows = flowSamplerTable.getRows( dsi );
            Row row = findMatchingRow( rows, flowSamplerTable.root );
            if ( row != null ) {
                PDU pdu = (target.getVersion() == SnmpConstants.version3 )
                    ? new ScopedPDU() : new PDU();
                pdu.setType( PDU.SET );
                
                // The full instance suffix, that is the data source index plus the instance
                // number, is needed to address this row's columns.
                OID rowId = new OID(row.index).append(row.rowIndex);
                pdu.add( new VariableBinding(
                        new OID(flowSamplerTable.root).append(rowId),
                        new org.snmp4j.smi.Integer32(receiverIndex) ));

                // The data source's last index component is used as the ifIndex for looking up the
                // interface speed.
                int ifIndex = row.index.last();
                pdu.add( new VariableBinding(
                        new OID(sFlowFsSamplingRate).append(rowId),
                        new org.snmp4j.smi.Integer32(samplingRateFor( ifIndex )) ));

                ResponseEvent rsp = snmp.send( pdu, target );
                if ( isErrorResponse( rsp ) ) {
                    handleSnmpError( rsp );
                    if ( SnmpErrorStatus.notWritable == getErrorStatus() ) {
                        return State.sFlowSetFailed;
                    }
                    else {
                        return State.snmpError;
                    }
                }

                // update the local copy to reflect the change
                PDU rv = rsp.getResponse();
                // The reply bindings are read by position, in the same order as the SET. The
                // suffix check ensures a value is recorded only for this row.
                VariableBinding e0 = rv.get(0);
                OID nidx = e0.getOid();
                Variable v0 = e0.getVariable();
                if ( nidx.startsWith( flowSamplerTable.root )
                        && nidx.rightMostCompare(rowId.size(),rowId) == 0 ) {
                    row.putColumn( nidx, v0.toString() );
                }

                VariableBinding e1 = rv.get(1);
                OID samplingRateOid = e1.getOid();
                Variable v1 = e1.getVariable();
                if ( samplingRateOid.startsWith( sFlowFsSamplingRate )
                        && samplingRateOid.rightMostCompare(rowId.size(),rowId) == 0 ) {
                    row.putColumn( samplingRateOid, v1.toString() );
                }
            }
        }

        return State.grabSFlowFsDone;
    }

    /**
     * Same as for flow samplers, but sets the counter polling interval from the spec instead of a
     * sampling rate.
     */
    private State configureCounterPollers() throws IOException {
        ArrayList<OID> cpis = new ArrayList<OID>( counterPollerTable.getIndexes() );
        Collections.sort( cpis );
        for ( OID cpi : cpis ) {
            HashMap<Integer, Row> rows = counterPollerTable.getRows( cpi );
            Row row = findMatchingRow( rows, counterPollerTable.getRoot() );
            if ( row != null ) {
                PDU pdu = (target.getVersion() == SnmpConstants.version3 )
                    ? new ScopedPDU() : new PDU();
                pdu.setType( PDU.SET );
                
                OID rowId = new OID(row.index).append(row.rowIndex);
                pdu.add( new VariableBinding(
                        new OID(counterPollerTable.getRoot()).append(rowId),
                        new org.snmp4j.smi.Integer32(receiverIndex) ));

                pdu.add( new VariableBinding(
                        new OID(sFlowCpInterval).append(rowId),
                        new org.snmp4j.smi.Integer32(receiverSpec.getPollingInterval()) ));

                ResponseEvent rsp = snmp.send( pdu, target );
                if ( isErrorResponse( rsp ) ) {
                    handleSnmpError( rsp );
                    if ( SnmpErrorStatus.notWritable == getErrorStatus() ) {
                        return State.sFlowSetFailed;
                    }
                    else {
                        return State.snmpError;
                    }
                }

                // update the local copy to reflect the change
                PDU rv = rsp.getResponse();
                VariableBinding v0 = rv.get(0);
                OID nidx = v0.getOid();
                Variable v = v0.getVariable();
                if ( nidx.startsWith( counterPollerTable.root )
                        && nidx.rightMostCompare(rowId.size(),rowId) == 0 ) {
                    row.putColumn( nidx, v.toString() );
                }

                v0 = rv.get(1);
                OID rate = v0.getOid();
                v = v0.getVariable();
                if ( rate.startsWith( sFlowCpInterval )
                        && rate.rightMostCompare(rowId.size(),rowId) == 0 ) {
                    row.putColumn( rate, v.toString() );
                }
            }
        }
        return State.grabSFlowCpDone;
    }

    /**
     * Picks a row whose receiver column already names our receiver or is "0" (unassigned). With
     * force, and no such row, the last row visited is taken instead. HashMap order makes that
     * choice arbitrary.
     */
    private Row findMatchingRow( HashMap<Integer, Row> rows, OID column ) {
        Row row = null;
        Iterator<Integer> it = rows.keySet().iterator();
        Integer rid = null;
        while ( it.hasNext() && row == null ) {
            rid = it.next();
            Row r = rows.get( rid );
            String rv = r.getColumn( column );
            if ( rv.equals( String.valueOf(receiverIndex) )
                    || rv.equals("0") ) {
                row = r;
            }
        }
        if ( row == null && receiverSpec.isUseForce() ) {
            row = rows.get( rid );
        }
        return row;
    }

    /**
     * Keeps the slot alive by rewriting its timeout before it expires. inconsistentValue means
     * another manager has cleared the slot.
     */
    public AgentState renewLease( int index, SFlowConfig s ) throws IOException {
        receiverIndex = index;
        receiverSpec = s;
        if ( logger.isLoggable(Level.FINE) ) {
            logger.fine( this + ": renewLease" );
        }
        PDU pdu = (target.getVersion() == SnmpConstants.version3 )
            ? new ScopedPDU() : new PDU();
        pdu.setType( PDU.SET );
        pdu.add( new VariableBinding(
                new OID(sFlowRcvrTimeout).append(receiverIndex),
                new org.snmp4j.smi.Integer32(receiverSpec.getReceiverTimeout()) ));

        ResponseEvent rsp = snmp.send( pdu, target );
        if ( isErrorResponse( rsp ) ) {
            handleSnmpError( rsp );
            if ( SnmpErrorStatus.inconsistentValue == getErrorStatus() ) {
                // the receiver entry has been cleared by another manager
                return AgentState.lostRcvrSlot;
            }
            else {
                return AgentState.snmpError;
            }
        }
        return AgentState.updateSFlowRcvrDone;
    }

    private AgentState clearReceiverOwner() throws IOException {
        PDU pdu = (target.getVersion() == SnmpConstants.version3 )
            ? new ScopedPDU() : new PDU();
        pdu.setType( PDU.SET );
        pdu.add( new VariableBinding(
                new OID(sFlowRcvrOwner).append(receiverIndex),
                new org.snmp4j.smi.OctetString("") ) );

        ResponseEvent rsp = snmp.send( pdu, target );
        if ( isErrorResponse( rsp ) ) {
            handleSnmpError( rsp );
            if ( SnmpErrorStatus.notWritable == getErrorStatus() ) {
                return AgentState.sFlowSetFailed;
            }
            else {
                return AgentState.snmpError;
            }
        }
        return AgentState.sFlowDisabled;
    }

    @Override
    public String toString() {
        // The identity hash tells apart several walkers polling the same target in the logs.
        return "SFlowWalker (" + System.identityHashCode( this ) + "): " + target.getAddress();
    }
}
