/*
 * Holds the layer 2 to 4 header fields of one sampled flow on top of the agent, interface and
 * layer data kept by FlowContext. It answers attribute queries, stores and reloads itself in a
 * binary record format. VLAN and priority share one short per side, guarded by a lock flag. The
 * EtherType or a marked layer 2 value shares one int. Client and server attributes are mapped onto
 * the source or destination side by the egress flag that computeEgress derives, so that method
 * must run after the header fields are set and before any client or server query. readFields loads
 * the fields in the same order writeTo emits them and then calls computeEgress.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.core.LayerTable;
import com.elbenia.sflowtrend.core.RecordRegistry;
import com.elbenia.sflowtrend.core.RegistryException;
import com.elbenia.sflowtrend.core.Transport;
import com.elbenia.sflowtrend.support.UnknownNameException;
import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.database.Collector2;
import com.elbenia.sflowtrend.database.Database;
import com.elbenia.sflowtrend.database.Directional;
import com.elbenia.sflowtrend.database.FlowKey;
import com.elbenia.sflowtrend.database.Storable;
import com.elbenia.sflowtrend.database.Table;
import com.elbenia.sflowtrend.database.UnknownFieldException;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.SwitchDatasrcDescriptor;
import com.elbenia.sflowtrend.filter.AbstractFilter;
import com.elbenia.sflowtrend.filter.AgentScoped;
import com.elbenia.sflowtrend.filter.QueryException2;
import com.elbenia.sflowtrend.decode.endpoint.AgentAddress;
import com.elbenia.sflowtrend.decode.endpoint.AgentComponent;
import com.elbenia.sflowtrend.decode.endpoint.Endpoint;
import com.elbenia.sflowtrend.decode.endpoint.InterfaceEndpoint;
import com.elbenia.sflowtrend.decode.endpoint.PortEndpoint;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Set;

/**
 * A flow record keyed by header fields; equals and hashCode cover every stored header field and
 * the layers, so two samples with identical headers act as the same key.
 */
public class FlowRecord extends FlowContext implements Storable<FlowRecord>, Cloneable {
    // layer kinds used to look up protocol numbers
    private static final LayerTable.LayerKind ipKind = LayerTable.LayerKind.IP;
    private static final LayerTable.LayerKind ethernetKind = LayerTable.LayerKind.ETHERNET;

    /**
     * The attributes answered directly by getValue below; project returns the record itself when a
     * request stays within this set.
     */
    private static final Set<Attribute2> baseFields = Attribute2.setOf(
            Attribute2.clientAddr,
            Attribute2.clientIfIndex, Attribute2.clientInterface, Attribute2.clientIP, Attribute2.clientMAC,
            Attribute2.clientPort, Attribute2.clientPriority,
            Attribute2.clientTCPPort, Attribute2.clientUDPPort, Attribute2.clientVLAN,
            Attribute2.destAddr, Attribute2.destIPAddr, Attribute2.destMACAddr, Attribute2.destPriority, Attribute2.destPort,
            Attribute2.destTCPPort, Attribute2.destUDPPort, Attribute2.destVLAN,
            Attribute2.icmpType, Attribute2.ieee802SAP,
            Attribute2.ipProtocol, Attribute2.ipTOS, Attribute2.ipTTL,
            Attribute2.isBroadcast, Attribute2.isGeneve, Attribute2.isGRE, Attribute2.isL3Multicast, Attribute2.isMulticast,
            Attribute2.isNVGRE, Attribute2.isPBB, Attribute2.isQinQ, Attribute2.isRouted, Attribute2.isUnicast,
            Attribute2.isVXLAN, Attribute2.isWireless,
            Attribute2.serverAddr,
            Attribute2.serverIfIndex, Attribute2.serverInterface, Attribute2.serverIP, Attribute2.serverMAC,
            Attribute2.serverPort, Attribute2.serverPriority,
            Attribute2.serverTCPPort, Attribute2.serverUDPPort, Attribute2.serverVLAN,
            Attribute2.srcAddr, Attribute2.srcIPAddr, Attribute2.srcMACAddr, Attribute2.srcPort, Attribute2.srcPriority,
            Attribute2.srcTCPPort, Attribute2.srcUDPPort, Attribute2.srcVLAN);

    /**
     * Starts as this class's fields plus FlowContext's base fields; the static block below adds
     * each layer record's required counters, so getFieldSet also reports attributes that the
     * layers supply.
     */
    private static final Set<Attribute2> allFields = Attribute2.union(baseFields, FlowContext.getBaseFields());

    // constants used to access vlan, priority
    static final int vlanMask = 0xFFF;
    /**
     * VLAN and priority share a 16-bit short: the VLAN sits in bits 0 to 11 and the priority in
     * bits 13 to 15. For example, 0xA064 holds VLAN 100 and priority 5.
     */
    static final int priorityMask = 0xE000;
    static final int priorityShift = 13;

    /**
     * Split the SAP int into its upper and lower 16 bits; a plain EtherType occupies only the
     * lower half.
     */
    private static final int highPortMask = 0xFFFF0000;
    private static final int portMask = 0x0000FFFF;

    /**
     * A marked layer 2 SAP has 0xAA in its top byte and a value byte in bits 16 to 23; the value
     * byte 0xFF means the low 16 bits carry an EtherType.
     */
    private static final int layer2Marker = 0xAA000000;
    private static final int layer2ValueMask = 0x00FF0000;      // layer2 value byte

    /**
     * Equals 0x3FFFFFFF, the same mask parseFiltered applies to legacy interface indexes once
     * their two flag bits are stripped.
     */
    public static final long maxRecordValue = 1073741823L; // 2^30 - 1
    /**
     * flagKnown marks the forwarding status as known; flagValue, checked only together with
     * flagKnown, means forwarding was allowed.
     */
    public static final byte flagKnown = 0x10;
    public static final byte flagValue = 0x20;

    // storage class IDs (legacy and current)
    private static final int legacyClassId = 1;
    private static final int classId = 4;

    // protocol ID value and their corresponding numeric value
    public static int etherTypeIPv4;
    public static int etherTypeIPv6;
    public static int protoTcp;
    public static int protoUdp;
    public static int protoIcmp;

    static {
        // If a lookup throws, the error is reported and class loading continues; this lookup and
        // any later ones in the sequence keep their default value of 0.
        try {
            etherTypeIPv4 = LayerTable.lookupId(ethernetKind, "IPv4");
            etherTypeIPv6 = LayerTable.lookupId(ethernetKind, "IPv6");
            protoTcp = LayerTable.lookupId(ipKind, "tcp");
            protoUdp = LayerTable.lookupId(ipKind, "udp");
            protoIcmp = LayerTable.lookupId(ipKind, "icmp");
        } catch (UnknownNameException te) {
            Debugger.reportInternalError("FlowRecord.static", te);
        }

        // fields provided by the layer records
        allFields.addAll(new ExtRouterFlowRecord().requiredCounters());
        allFields.addAll(new ExtSwitchRecord().requiredCounters());
        allFields.addAll(new ExtGatewayRecord().requiredCounters());
        allFields.addAll(new WirelessRxRecord().requiredCounters());
        allFields.addAll(new WirelessTxRecord().requiredCounters());
        allFields.addAll(new ExtUserRecord().requiredCounters());
        allFields.addAll(new ExtUrlRecord().requiredCounters());
        allFields.addAll(new ExtMplsRecord().requiredCounters());
        allFields.addAll(new WirelessRecord().requiredCounters());
        allFields.addAll(new QinQRecord().requiredCounters());
        allFields.addAll(new PbbRecord().requiredCounters());
        allFields.addAll(new SampledHeader().requiredCounters());
        allFields.addAll(new GreRecord().requiredCounters());
        allFields.addAll(new ExtNvgreRecord().requiredCounters());
        allFields.addAll(new VxlanRecord().requiredCounters());
    }

    // set once the VLAN/priority fields are fixed
    private boolean locked = false;

    /**
     * The packed VLAN and priority (see vlanMask) for the source side; dstVlanPri has the same
     * layout.
     */
    protected short srcVlanPri;
    protected short dstVlanPri;
    protected AgentComponent srcMacAddr;
    protected AgentComponent dstMacAddr;
    /**
     * Holds either a plain EtherType in the low 16 bits with a zero upper half, or the marked form
     * described at layer2Marker.
     */
    protected int ieee802Sap;

    protected AgentAddress srcIpAddr;
    protected AgentAddress dstIpAddr;

    protected byte ipTos;
    protected byte ipTtl;
    protected byte ipProtocol;
    /**
     * Ports are stored as signed shorts; the getters mask them back into the range 0 to 65535.
     */
    protected short srcPort;
    protected short dstPort;

    // derived fields
    private boolean egress;

    /**
     * Returns the low 16 bits when the upper half is zero, or when the top byte has every bit of
     * 0xAA set and the value byte is 0xFF; otherwise it returns 0. For example, 0x00001234 and
     * 0xAAFF1234 both give 0x1234, while 0xAA030000 gives 0.
     */
    private static int getSapPort(int layer2SAP) {
        if ((layer2SAP & highPortMask) != 0 &&
                               ((layer2SAP & layer2Marker) != layer2Marker ||
                                ((layer2SAP & layer2ValueMask) != layer2ValueMask)))
            // not a plain EtherType and not a 0xAAFFxxxx marked value
            return 0;
        return layer2SAP & portMask;
    }

    /**
     * Leaves every field at its default, with locked false and egress false; parseFiltered fills a
     * fresh instance through readFields.
     */
    public FlowRecord() {
    }

    /**
     * Sets only the agent, interface and flag data through FlowContext; the header fields stay
     * zero or null until the setters run.
     */
    protected FlowRecord(AgentAddress agent, long srcIfIndex, short srcFlags, long dstIfIndex, short dstFlags) {
        super(agent, srcIfIndex, srcFlags, dstIfIndex, dstFlags);
    }

    /**
     * Copies each header field along with the lock and direction state, so the copy needs no new
     * computeEgress call; address objects are shared by reference and not duplicated.
     */
    protected FlowRecord(FlowRecord flow) {
        super(flow);
        this.srcVlanPri = flow.srcVlanPri;
        this.dstVlanPri = flow.dstVlanPri;
        this.srcMacAddr = flow.srcMacAddr;
        this.dstMacAddr = flow.dstMacAddr;
        this.ieee802Sap = flow.ieee802Sap;
        this.srcIpAddr = flow.srcIpAddr;
        this.dstIpAddr = flow.dstIpAddr;
        this.ipTos = flow.ipTos;
        this.ipTtl = flow.ipTtl;
        this.ipProtocol = flow.ipProtocol;
        this.srcPort = flow.srcPort;
        this.dstPort = flow.dstPort;
        this.locked = flow.locked;
        this.egress = flow.egress;
    }

    @Override
    public FlowRecord clone() {
        // If the inherited clone throws CloneNotSupportedException, the error is reported and null
        // is returned in place of a copy.
        FlowRecord c = null;
        try {
            c = (FlowRecord) super.clone();
        } catch (CloneNotSupportedException ee) {
            Debugger.reportInternalError("FlowRecord.clone", ee);
        }
        return c;
    }

    /**
     * Bits are only ORed in, so a call with false after one with true still leaves the value bit
     * set; the flags are never cleared here.
     */
    public final void setSrcFlags(boolean forwardAllowed) {
        this.srcFlags |= flagKnown;
        if (forwardAllowed)
            this.srcFlags |= flagValue;
    }

    public final void setDstFlags(boolean forwardAllowed) {
        this.destFlags |= flagKnown;
        if (forwardAllowed)
            this.destFlags |= flagValue;
    }

    // local versions of the sFlow forwarded, rejected, unknown flags
    public final boolean hasSrcFlags() {
        return (this.srcFlags & flagKnown) != 0;
    }

    /**
     * An unknown status counts as allowed, so this is false only when flagKnown is set and
     * flagValue is not.
     */
    public final boolean isSrcAllowed() {
        return (this.srcFlags & flagKnown) == 0 || (this.srcFlags & flagValue) != 0;
    }

    public final boolean hasDstFlags() {
        return (this.destFlags & flagKnown) != 0;
    }

    /**
     * Unlike the source check, this is also false whenever the FlowContext reports the flow as
     * disabled, whatever the flags hold.
     */
    public final boolean isDstAllowed() {
        return !isDisabled() && ((this.destFlags & flagKnown) == 0 || (this.destFlags & flagValue) != 0);
    }

    public final short getSrcVlan() {
        return (short)( srcVlanPri & vlanMask);
    }

    /**
     * Keeps the priority bits and ORs in the VLAN, which is expected to lie in the range 0 to
     * 4095. It also locks the tags, so later IfUnlocked calls and resetTags have no effect.
     */
    public final void setSrcVlan(short iSrcVlan) {
        this.srcVlanPri = (short)((srcVlanPri & priorityMask) | iSrcVlan);
        locked = true;
    }

    public final short getDstVlan() {
        return (short)(dstVlanPri & vlanMask);
    }

    public final void setDstVlan(short iDstVlan) {
        this.dstVlanPri = (short)((dstVlanPri & priorityMask) | iDstVlan);
        locked = true;
    }

    // helper to set vlan field by accessing vlan/priority
    public void setSrcVlanIfUnlocked(short iSrcVlan) {
        // Applies only while nothing has locked the tags yet, and it does not lock them itself, so
        // repeated calls keep overwriting the value until an explicit setter, resetTags or
        // readFields locks them.
        if (!locked)
            this.srcVlanPri = (short) ((srcVlanPri & priorityMask) | iSrcVlan);
    }

    // copies the source tags to the destination and optionally clears them, once
    public void resetTags(boolean vlanAfterDetags, boolean priAfterDetags) {
        // Runs at most once per record, because it locks the tags at the end; after an explicit
        // VLAN or priority setter it does nothing at all.
        if (!locked) {
            // When the priority is not kept after detagging, the destination takes the whole
            // source short, both VLAN and priority. For example, source 0xA064 gives destination
            // 0xA064.
            if (!priAfterDetags)
                this.dstVlanPri = this.srcVlanPri;
            // Clears the source VLAN and priority together, after the copy above has already taken
            // them.
            if (vlanAfterDetags)
                this.srcVlanPri = 0;
            locked = true;
        }
    }

    public final void setSrcPriority(short iSrcPri) {
        // Shifts the priority into bits 13 to 15, for example 5 becomes 0xA000, then casts to
        // short so only the low 16 bits are kept.
        this.srcVlanPri = (short)((srcVlanPri & vlanMask) | (iSrcPri << priorityShift));
        locked = true;
    }

    protected final byte getSrcPriority() {
        // The short is sign-extended to an int, but the mask removes the extended bits, so the
        // result always lies in the range 0 to 7. For example, 0xA064 masks to 0xA000 and shifts
        // down to 5.
        return (byte)((srcVlanPri & priorityMask) >>> priorityShift & 0xFF);
    }

    public final void setDstPriority(short iDstPri) {
        this.dstVlanPri = (short)((dstVlanPri & vlanMask) | (iDstPri << priorityShift));
        locked = true;
    }

    protected final byte getDstPriority() {
        return (byte)((dstVlanPri & priorityMask) >>> priorityShift & 0xFF);
    }

    // helper to set priority field by accessing vlan/priority
    public void setSrcPriorityIfUnlocked(short iSrcPri) {
        if (!locked)
            this.srcVlanPri = (short) ((srcVlanPri & vlanMask) | (iSrcPri << priorityShift));
    }

    public final AgentComponent getSrcMacAddr() {
        return srcMacAddr;
    }

    public final void setSrcMacAddr(AgentComponent iSrcMac) {
        this.srcMacAddr = iSrcMac;
    }

    public final AgentComponent getDstMacAddr() {
        return dstMacAddr;
    }

    public final void setDstMacAddr(AgentComponent iDstMac) {
        this.dstMacAddr = iDstMac;
    }

    // the raw layer 2 SAP value
    public final int getIeee802Sap() {
        return ieee802Sap;
    }

    // true if the SAP carries the layer 2 marker
    public final boolean hasLayer2Marker() {
        // Tests only that the top byte has every bit of 0xAA set; the value byte is not examined
        // here.
        return (getIeee802Sap() & layer2Marker) == layer2Marker;
    }

    // the EtherType held in the SAP, or 0 if it holds none
    public final int getEtherType() {
        // Returns 0 for SAPs that are neither a plain EtherType nor a marked SAP with the value
        // byte 0xFF (see getSapPort).
        return getSapPort(ieee802Sap);
    }

    /**
     * If the SAP is already in the marked 0xAAFF form, the value is ORed into its low bits. For
     * example, after clearLayer2Sap, passing 0x1234 yields 0xAAFF1234. Any other SAP is replaced
     * outright by the argument.
     */
    public final void setLayer2Value(int layer2Value) {
        if ((ieee802Sap & layer2Marker) == layer2Marker && (ieee802Sap & layer2ValueMask) == layer2ValueMask)
            // already initialized
            this.ieee802Sap |= layer2Value;
        else
            this.ieee802Sap = layer2Value;
    }

    // build the SAP from a layer 2 code and value
    public void setLayer2SapParts(short layer2Code, short layer2Value) {
        // Both parts are widened to int before shifting; with code 0xAA and value 0x03 the result
        // is 0xAA030000, whose EtherType reads as 0.
        this.ieee802Sap = layer2Code << 24 | layer2Value << 16;
    }

    public void clearLayer2Sap() {
        // Produces 0xAAFF0000, which is ready for setLayer2Value to OR in a value; getEtherType
        // returns 0 until that happens.
        this.ieee802Sap = layer2Marker | layer2ValueMask;     // marker with an empty value
    }

    public void setLayer2SapValue(int layer2Sap) {
        // Adds the marker to the argument; only an argument carrying 0xFF in bits 16 to 23, such
        // as 0x00FF1234, lets getEtherType read the low 16 bits back, while 0x1234 alone gives an
        // EtherType of 0.
        this.ieee802Sap = layer2Marker | layer2Sap;
    }

    public final AgentAddress getSrcIpAddr() {
        return srcIpAddr;
    }

    public final void setSrcIpAddr(AgentAddress srcIpAddr) {
        this.srcIpAddr = srcIpAddr;
    }

    public final AgentAddress getDstIpAddr() {
        return dstIpAddr;
    }

    public final void setDstIpAddr(AgentAddress dstIpAddr) {
        this.dstIpAddr = dstIpAddr;
    }

    protected final int getIpTos() {
        // Masks the signed byte so callers get a value in the range 0 to 255; the setter keeps
        // only the low 8 bits, so setIpTos(300) stores 44.
        return ipTos & 0xFF;
    }

    public final void setIpTos(int ipTos) {
        this.ipTos = (byte) ipTos;
    }

    protected final int getIpTtl() {
        return ipTtl & 0xFF;
    }

    public final void setIpTtl(int ipTtl) {
        this.ipTtl = (byte) ipTtl;
    }

    public final int getIpProtocol() {
        return ipProtocol & 0xFF;
    }

    public final void setIpProtocol(int ipProt) {
        this.ipProtocol = (byte) ipProt;
    }

    public final int getSrcPort() {
        // A stored short of -1 reads back as 65535; setSrcPort keeps only the low 16 bits of its
        // argument.
        return srcPort & 0xFFFF;
    }

    public final void setSrcPort(int srcPort) {
        this.srcPort = (short) srcPort;
    }

    public final int getDstPort() {
        return dstPort & 0xFFFF;
    }

    public final void setDstPort(int dstPort) {
        this.dstPort = (short) dstPort;
    }

    // useful predicates used to determine attribute values
    // determine if a wireless layer is present
    public final boolean hasWirelessLayer() {
        // Matches exact classes through getClass, so a subclass of a wireless record would not
        // count as a wireless layer.
        for (FlowRecord2 frec : layers) {
            if (frec.getClass() == WirelessRecord.class || frec.getClass() == WirelessRxRecord.class || frec.getClass() == WirelessTxRecord.class)
                return true;
        }
        return false;
    }

    // determine if a particular layer class is present
    private final boolean hasLayerOfClass(Class<?> fclass) {
        // Uses exact class equality, like hasWirelessLayer, and returns false when there are no
        // layers.
        for (FlowRecord2 frec : layers) {
            if (frec.getClass() == fclass)
                return true;
        }
        return false;
    }

    public boolean matchesSeq(long seqno) {
        // The cast keeps only the low 32 bits of the sequence number, so 0x100000005L matches a
        // destIfIndex of 5.
        return this.destIfIndex == (int) seqno;
    }

    // true if the destination MAC (or the IP, when there is no MAC) is multicast or broadcast
    public boolean isNonUnicastDst() {
        // The destination MAC decides whenever it is present; the IP is consulted only when there
        // is no MAC, and with neither address the result is false.
        return
            this.dstMacAddr != null && (this.dstMacAddr.isMulticast() || this.dstMacAddr.isBroadcast())
                ? true
                : this.dstMacAddr == null && this.dstIpAddr != null && (this.dstIpAddr.isMulticast() || this.dstIpAddr.isBroadcast())
                        ? true : false;
    }

    // all of these helper functions assume that the Egress/Ingress flag has been set
    private final boolean isIpFamily() {
        // Goes through getEtherType, so a marked SAP of the 0xAAFF form whose low bits hold an IP
        // EtherType also counts as IP, whereas computeEgress compares the raw SAP value.
        int etherType = getEtherType();
        return etherType == etherTypeIPv4 || etherType == etherTypeIPv6;
    }

    private final int getClientPort() {
        // An egress flow has its client on the destination side, so the destination port is
        // returned; getServerPort below is the mirror image.
        return egress ? getDstPort() : getSrcPort();
    }

    private final int getServerPort() {
        return egress ? getSrcPort() : getDstPort();
    }

    /**
     * Prefers the IP address and falls back to the MAC; the result is null when both are null.
     */
    private final Endpoint getSrcAddress() {
        if (srcIpAddr != null)
            return srcIpAddr;
        else
            return srcMacAddr;
    }

    private final Endpoint getDstAddress() {
        if (dstIpAddr != null)
            return dstIpAddr;
        else
            return dstMacAddr;
    }

    /**
     * Compares IPs only when both sides have one; otherwise it compares MACs when a source MAC
     * exists, and with neither it returns false, which makes the flow ingress.
     */
    private boolean isSrcBelowDst() {
        if (srcIpAddr != null && dstIpAddr != null)
            return srcIpAddr.compareTo(dstIpAddr) < 0;
        else if (srcMacAddr != null)
            return srcMacAddr.compareTo(dstMacAddr) < 0;
        else
            return false;
    }

    /**
     * Must run after the SAP, protocol, ports and addresses are set, because every client and
     * server attribute and getDirection read the egress flag it produces.
     */
    public void computeEgress() {
            // for TCP/UDP flows the direction follows the port keys; otherwise use address order (egress when src sorts below dst)
        if ((this.ieee802Sap == etherTypeIPv4 || this.ieee802Sap == etherTypeIPv6) && (this.ipProtocol == protoTcp || this.ipProtocol == protoUdp)
                && !(dstMacAddr != null && (dstMacAddr.isMulticast() || dstMacAddr.isBroadcast()))) {
            // The protocol maps to TCP only for protoTcp; any other value reaching this point came
            // through the UDP test above.
            Transport.Protocol proto = this.ipProtocol == protoTcp ? Transport.Protocol.TCP : Transport.Protocol.UDP;
            int srcPort = getSrcPort();
            int dstPort = getDstPort();
            int srcPortKey = Transport.portKey(proto, srcPort);
            int dstPortKey = Transport.portKey(proto, dstPort);
            // The side with the lower port key counts as the server. For example, a source key of
            // 3 against a destination key of 7 gives egress true, so the client is the
            // destination.
            if (srcPortKey != dstPortKey) {
                egress = srcPortKey < dstPortKey;
            } else if (srcPort != dstPort) {
                // With equal keys but different ports, the lower port number is the server side.
                // For example, source port 80 against destination 5000 gives egress true.
                egress = srcPort <= dstPort;
            } else {
                // both ports are the same; fall back to address order
                egress = isSrcBelowDst();
            }
        } else {
            // Covered here: non-IP SAPs, marked SAPs, protocols other than TCP and UDP, and
            // destinations whose MAC is multicast or broadcast.
            egress = isSrcBelowDst();
        }
    }

    // attribute value access
    @Override
    public Object getValue(Attribute2 attr) throws UnknownFieldException {
        // Values are boxed according to their source: priorities come back as Byte, VLANs as
        // Short, derived ports as Integer, and the predicates as Boolean.
        switch (attr) {
        default:            // other attributes pass through to the base class
            return super.getValue(attr);
        // flow attributes are derived from flow data
        case clientAddr:
            return egress ? getDstAddress() : getSrcAddress();
        case serverAddr:
            return egress ? getSrcAddress() : getDstAddress();
        case clientIfIndex:
            // Recurses on destIfIndex or srcIfIndex, which fall through to the default branch and
            // are answered by FlowContext.
            return egress ? getValue(Attribute2.destIfIndex) : getValue(Attribute2.srcIfIndex);
        case serverIfIndex:
            return egress ? getValue(Attribute2.srcIfIndex) : getValue(Attribute2.destIfIndex);
        case clientInterface:
            // Builds on the clientIfIndex case, so the interface follows the same egress mapping.
            return new InterfaceEndpoint(getAgent(), getValue(Attribute2.clientIfIndex));
        case serverInterface:
            return new InterfaceEndpoint(getAgent(), getValue(Attribute2.serverIfIndex));
        case clientIP:
            return egress ? getDstIpAddr() : getSrcIpAddr();
        case serverIP:
            return egress ? getSrcIpAddr() : getDstIpAddr();
        case clientMAC:
            return egress ? getDstMacAddr() : getSrcMacAddr();
        case serverMAC:
            return egress ? getSrcMacAddr() : getDstMacAddr();
        case clientPort:
            // The boolean passed to PortEndpoint is true for the source side, as the srcPort and
            // destPort cases below show, so an ingress flow's client port is the source port.
            return new PortEndpoint(this, egress ? false : true);
        case serverPort:
            return new PortEndpoint(this, egress ? true : false);
        case clientPriority:
            return egress ? getDstPriority() : getSrcPriority();
        case serverPriority:
            return egress ? getSrcPriority() : getDstPriority();
        case clientTCPPort:
            // Returns 0 unless the EtherType is IP and the protocol is TCP, so a non-TCP flow
            // never reports a port here; the UDP and server variants follow the same rule.
            return isIpFamily() && getIpProtocol() == protoTcp ? getClientPort() : 0;
        case clientUDPPort:
            return isIpFamily() && getIpProtocol() == protoUdp ? getClientPort() : 0;
        case clientVLAN:
            return egress ? getDstVlan() : getSrcVlan();
        case destAddr:
            return getDstAddress();
        case destIPAddr:
            return getDstIpAddr();
        case destMACAddr:
            return getDstMacAddr();
        case destPriority:
            return getDstPriority();
        case destPort:
            return new PortEndpoint(this, false);
        case destTCPPort:
            return isIpFamily() && getIpProtocol() == protoTcp ? getDstPort() : 0;
        case destUDPPort:
            return isIpFamily() && getIpProtocol() == protoUdp ? getDstPort() : 0;
        case destVLAN:
            return getDstVlan();
        case srcAddr:
            return getSrcAddress();
        case srcIPAddr:
            return getSrcIpAddr();
        case srcMACAddr:
            return getSrcMacAddr();
        case srcPort:
            return new PortEndpoint(this, true);
        case srcPriority:
            return getSrcPriority();
        case srcTCPPort:
            return isIpFamily() && getIpProtocol() == protoTcp ? getSrcPort() : 0;
        case srcUDPPort:
            return isIpFamily() && getIpProtocol() == protoUdp ? getSrcPort() : 0;
        case srcVLAN:
            return getSrcVlan();
        case serverTCPPort:
            return isIpFamily() && getIpProtocol() == protoTcp ? getServerPort() : 0;
        case serverUDPPort:
            return isIpFamily() && getIpProtocol() == protoUdp ? getServerPort() : 0;
        case serverVLAN:
            return egress ? getSrcVlan() : getDstVlan();
        case icmpType:
            // For ICMP flows the type is read from the destination port field; any other flow
            // gives 0.
            return isIpFamily() && getIpProtocol() == protoIcmp ? getDstPort() : 0;
        case ieee802SAP:
            return getIeee802Sap();
        case ipProtocol:
            return getIpProtocol();
        case ipTOS:
            return getIpTos();
        case ipTTL:
            return getIpTtl();
        case isBroadcast:
            // Follows the same precedence as isNonUnicastDst: the MAC decides when present, and
            // the IP only when there is no MAC.
            return
                    this.dstMacAddr != null && dstMacAddr.isBroadcast()
                            ? true
                            : this.dstMacAddr == null && this.dstIpAddr != null && dstIpAddr.isBroadcast()
                               ? true
                               : false;
        case isGeneve:
            return hasLayerOfClass(VxlanRecord.class);
        case isGRE:
             return hasLayerOfClass(GreRecord.class);
        case isMulticast:
            return
                    this.dstMacAddr != null && dstMacAddr.isMulticast()
                            ? true
                            : this.dstMacAddr == null && this.dstIpAddr != null && dstIpAddr.isMulticast()
                               ? true
                               : false;
        case isL3Multicast:
            // Looks only at the destination IP, so this can be true even when the MAC is unicast.
            return
                    this.dstIpAddr != null && dstIpAddr.isMulticast()
                               ? true
                               : false;
        case isNVGRE:
            return hasLayerOfClass(ExtNvgreRecord.class);
        case isPBB:
            return hasLayerOfClass(PbbRecord.class);
        case isQinQ:
            return hasLayerOfClass(QinQRecord.class);
        case isRouted:
            return hasLayerOfClass(ExtRouterFlowRecord.class);
        case isUnicast:
            // With no destination MAC and no destination IP, this is false, as are isBroadcast and
            // isMulticast.
            return
                this.dstMacAddr != null && !(dstMacAddr.isBroadcast() || dstMacAddr.isMulticast())
                            ? true
                            : this.dstMacAddr == null && this.dstIpAddr != null && !(dstIpAddr.isBroadcast() || dstIpAddr.isMulticast())
                               ? true
                               : false;
        case isVXLAN:
            return hasLayerOfClass(VxlanRecord.class);
        case isWireless:
            return hasWirelessLayer();
        }
    }

    @Override
    public Set<Attribute2> getFieldSet() {
        // Returns the shared static set built at class load, not a per-record copy.
        return allFields;
    }

    @Override
    public FlowKey project(Set<Attribute2> fields, AgentScoped scope, boolean filtered) {
        // An empty request also returns here, because containsAll of an empty set is true; this
        // also keeps EnumSet.copyOf below from seeing an empty collection that is not an EnumSet.
        if (baseFields.containsAll(fields))
            return this;
        // only fields this record does not provide go to the base class
        Set<Attribute2> remaining = EnumSet.copyOf(fields);
        // Only the attributes this record cannot answer itself are passed up to FlowContext's
        // projection.
        remaining.removeAll(baseFields);
        return super.project(remaining, scope, filtered);
    }

    @Override
    public Directional.Direction getDirection() {
        // Reads the egress flag, so it reports ingress until computeEgress has run.
        return egress ? Directional.Direction.egress : Directional.Direction.ingress;
    }

    @Override
    public Table<FlowContext,FlowData> getFlowTable(Database database) {
        try {
            // The table is cast to the flow table type; if the lookup throws QueryException2, the
            // error is reported and null is returned.
            return (Table<FlowContext,FlowData>) database.getTable(Collector2.flows);
        } catch (QueryException2 qe) {
            Debugger.reportInternalError("FlowRecord.getDBTable", qe);
            return null;

        }
    }

    @Override
    public AbstractDatasrcDescriptor getRecordKey() {
        // Both interface indexes are widened as unsigned values, so an ifIndex of -1 becomes
        // 4294967295; the third argument is true when the flow is not disabled.
        return new SwitchDatasrcDescriptor(srcIfIndex & 0xFFFFFFFFL, destIfIndex & 0xFFFFFFFFL, !isDisabled());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FlowRecord) {
            FlowRecord that = (FlowRecord) obj;
            // Compares every serialized field plus the layers; the derived egress flag and the
            // lock flag are left out, so records differing only in those compare equal.
            return ((this.agent != null ? this.agent.equals(that.agent) : that.agent == null) &&
                    this.srcIfIndex == that.srcIfIndex && this.srcFlags == that.srcFlags &&
                    this.destIfIndex == that.destIfIndex && this.destFlags == that.destFlags &&
                    this.srcVlanPri == that.srcVlanPri && this.dstVlanPri == that.dstVlanPri &&
                    (this.srcMacAddr != null ? this.srcMacAddr.equals(that.srcMacAddr) : that.srcMacAddr == null) &&
                    (this.dstMacAddr != null ? this.dstMacAddr.equals(that.dstMacAddr) : that.dstMacAddr == null) &&
                    this.ieee802Sap == that.ieee802Sap &&
                    (this.srcIpAddr != null ? this.srcIpAddr.equals(that.srcIpAddr) : that.srcIpAddr == null) &&
                    (this.dstIpAddr != null ? this.dstIpAddr.equals(that.dstIpAddr) : that.dstIpAddr == null) &&
                    this.ipTos == that.ipTos &&
                    this.ipTtl == that.ipTtl & this.ipProtocol == that.ipProtocol &&
                    this.srcPort == that.srcPort & this.dstPort == that.dstPort &&
                    sameLayers(that.layers));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // XORs the same fields that equals compares; the short and byte fields are sign-extended
        // to int before mixing.
        return (agent != null ? agent.hashCode() : 0) ^ srcIfIndex ^ srcFlags ^ destIfIndex ^ destFlags ^ srcVlanPri ^ dstVlanPri ^
                (srcMacAddr != null ? srcMacAddr.hashCode() : 0) ^ (dstMacAddr != null ? dstMacAddr.hashCode() : 0) ^ ieee802Sap ^
                (srcIpAddr != null ? srcIpAddr.hashCode() : 0) ^ (dstIpAddr != null ? dstIpAddr.hashCode() : 0) ^
                ipTos ^ ipTtl ^ ipProtocol ^ srcPort ^ dstPort ^ layersHash();
    }

    // Storable interface
    // register for historic ID and current flow Class ID
    @Override
    public int getClassId() {
        return classId;
    }

    @Override
    public void registerClassIds(RecordRegistry<FlowRecord> registry) throws RegistryException {
        // Both IDs are registered for this prototype, so the registry can route legacy and current
        // records to parseFiltered.
        registry.registerClass(this, legacyClassId);
        registry.registerClass(this, classId);
    }

    // write a record to a data stream
    @Override
    public void writeTo(DataOutput output) throws IOException {
        // The write order must match the current-format branch of parseFiltered followed by
        // readFields: agent, both ifIndex and flag pairs, the tag shorts, MACs, SAP, IPs, ToS,
        // TTL, protocol, ports and then the layers.
        RecordRegistry.writeHeader(output, this);
        AgentAddress.write(agent, output);
        output.writeInt(srcIfIndex);
        output.writeByte(srcFlags);
        output.writeInt(destIfIndex);
        output.writeByte(destFlags);
        output.writeShort(srcVlanPri);
        output.writeShort(dstVlanPri);
        AgentComponent.write(srcMacAddr, output);
        AgentComponent.write(dstMacAddr, output);
        output.writeInt(ieee802Sap);
        AgentAddress.write(srcIpAddr, output);
        AgentAddress.write(dstIpAddr, output);
        output.writeByte(ipTos);
        output.writeByte(ipTtl);
        output.writeByte(ipProtocol);
        output.writeShort(srcPort);
        output.writeShort(dstPort);
        writeLayers(output);
    }

    /**
     * Expects the buffer to be positioned just after the interface and flag fields, which
     * parseFiltered has already consumed.
     */
    protected void readFields(ByteBuffer data, AgentAddress agent, int srcIfIndex, byte srcFlags, int destIfIndex, byte destFlags)
            throws BufferUnderflowException, RegistryException {
        this.agent = agent;
        this.srcIfIndex = srcIfIndex;
        this.srcFlags = srcFlags;
        this.destIfIndex = destIfIndex;
        this.destFlags = destFlags;
        srcVlanPri = data.getShort();
        dstVlanPri = data.getShort();
        // Locks the tags as soon as they are loaded, so later IfUnlocked calls and resetTags leave
        // the stored values unchanged.
        locked = true;
        srcMacAddr = AgentComponent.read(data);
        dstMacAddr = AgentComponent.read(data);
        ieee802Sap = data.getInt();
        srcIpAddr = AgentAddress.read(data);
        dstIpAddr = AgentAddress.read(data);
        ipTos = data.get();
        ipTtl = data.get();
        ipProtocol = data.get();
        srcPort = data.getShort();
        dstPort = data.getShort();
        // The layers are read next, and computeEgress runs last, once every header field it needs
        // is in place.
        readLayers(data);
        computeEgress();
    }

    // read a record
    @Override
    public <ValueType> FlowRecord parseFiltered(ByteBuffer data, int classType, AbstractFilter<FlowRecord,ValueType> filter, RecordRegistry<FlowRecord> registry)
            throws BufferUnderflowException, RegistryException {
        // The assertion is checked only when assertions are enabled; otherwise any class type
        // other than classId takes the legacy branch.
        assert (classType == classId || classType == legacyClassId) : "FlowRecord.loadFrom: unknown classID " + classType;

        // load the agent and interface indexes, and apply any agent/ifIndex filters
        AgentAddress agent = AgentAddress.read(data);
        int srcIfIndex;
        byte srcFlags;
        int destIfIndex;
        byte destFlags;
        // The current format stores each ifIndex as a full int followed by a separate flags byte.
        if (classType == classId) {
            srcIfIndex = data.getInt();
            srcFlags = data.get();
            destIfIndex = data.getInt();
            destFlags = data.get();
        } else {
            srcIfIndex = data.getInt();
            // Legacy records keep the two top bits of each ifIndex as the flags, so the flags come
            // out in the range 0 to 3 and are then cleared from the ifIndex. For example,
            // 0x80000005 gives srcFlags 2 and srcIfIndex 5.
            srcFlags = (byte) ((srcIfIndex & 0xC0000000) >>> 30 & 0xFF);
            srcIfIndex &= 0x3FFFFFFF;
            destIfIndex = data.getInt();
            destFlags = (byte) ((destIfIndex & 0xC0000000) >>> 30 & 0xFF);
            destIfIndex &= 0x3FFFFFFF;
        }

        // The record is dropped only when the filter rejects both interfaces; on a drop, null is
        // returned and the buffer is left just after the interface fields.
        if (filter != null
                && !filter.acceptsAgentAt(agent, srcIfIndex & 0xFFFFFFFFL)
                && !filter.acceptsAgentAt(agent, destIfIndex & 0xFFFFFFFFL))
            // quick filter: neither interface is accepted
            return null;

        // A fresh record is created only once the filter has accepted at least one of its
        // interfaces, and readFields fills and locks it.
        FlowRecord flow = new FlowRecord();
        flow.readFields(data, agent, srcIfIndex, srcFlags, destIfIndex, destFlags);
        return flow;
    }

    @Override
    public FlowRecord parseFrom(ByteBuffer data, int classType, RecordRegistry<FlowRecord> registry)
                        throws BufferUnderflowException, RegistryException {
        // The same parsing path with no filter, so this never returns null because of filtering.
        return parseFiltered(data, classType, null, registry);
    }

    @Override
    public StringBuilder describeTo(StringBuilder sb) {
        sb.append("FlowRecord: flow from ").append(agent);

        int ethertype = getEtherType();
        // Shows the decoded EtherType when getEtherType yields one; otherwise it prints the raw
        // SAP in hex, for example "layer2SAP aa030000".
        if (ethertype != 0)
            sb.append(": EtherType ").append(ethertype);
        else
            sb.append(": layer2SAP ").append(Integer.toHexString(ieee802Sap));

        appendField(sb, ", ToS ", getIpTos());
        appendField(sb, ", TTL ", getIpTtl());
        appendField(sb, ", proto ", ipProtocol & 0xFF);

        // The interface index is printed unsigned and the flags as a value from 0 to 255, followed
        // by the source VLAN, priority, addresses and port.
        sb.append(":\n    (if ").append(srcIfIndex & 0xFFFFFFFFL).append(':').append(srcFlags & 0xFF);
        appendField(sb, "/VLAN:", getSrcVlan());
        appendField(sb, "/Pri:", getSrcPriority());
        appendAddress(sb, "/", srcMacAddr);
        appendAddress(sb, "/", srcIpAddr);
        appendField(sb, "/port ", srcPort & 0xFFFF);

        sb.append(")->\n    (if ").append(destIfIndex & 0xFFFFFFFFL).append(':').append(destFlags & 0xFF);
        appendField(sb, "/VLAN:", getDstVlan());
        appendField(sb, "/Pri:", getDstPriority());
        appendAddress(sb, "/", dstMacAddr);
        appendAddress(sb, "/", dstIpAddr);
        appendField(sb, "/port ", dstPort & 0xFFFF);

        sb.append(')');

        // The layer descriptions are appended after the closing parenthesis of the destination
        // side.
        appendLayers(sb);
        return sb;
    }
}
