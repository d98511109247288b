package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.KeyLoader;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.Table;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.SwitchDatasrcDescriptor;
import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.query2.Filterable;
import com.elbenia.sflowtrend.query2.QueryParseException;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.address.HardwareAddress;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.address.ProtocolDescription;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.ProtocolName;
import com.elbenia.sflowtrend.support.ProtocolPrecedence;
import com.elbenia.sflowtrend.support.UnknownNameException;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Set;

/**
 * FlowRecord - a flow record that adds layer 2, layer 3 and layer 4 fields
 * (VLAN, priority, MAC and IP addresses, layer-2 SAP, ToS, TTL, protocol and
 * ports) to the interface information of the base record.
 */
public class FlowRecord extends AbstractFlowRecord implements KeyLoader<FlowRecord>, Cloneable {

    /** protocol name spaces *****************************************************/
    private static final ProtocolName.ProtocolId          ipType = ProtocolName.ProtocolId.IP;
    private static final ProtocolName.ProtocolId          ethernetType
	                                         = ProtocolName.ProtocolId.ETHERNET;

    private static final Set<SFlowField>      ownAttributes;
    static {
    	Set<SFlowField> own = SFlowField.of(
                                    SFlowField.clientAddr,
    								SFlowField.clientIfIndex,
    								SFlowField.clientInterface,
    								SFlowField.clientIP,
    								SFlowField.clientMAC,
    								SFlowField.clientPort,
    								SFlowField.clientPriority,
    								SFlowField.clientTCPPort,
    								SFlowField.clientUDPPort,
    								SFlowField.clientVLAN,
    								SFlowField.destAddr,
									SFlowField.destIPAddr,
									SFlowField.destMACAddr,
									SFlowField.destPriority,
									SFlowField.destPort,
									SFlowField.destTCPPort,
									SFlowField.destUDPPort,
									SFlowField.destVLAN,
		                            SFlowField.icmpType,
		                            SFlowField.ieee802SAP,
		                            SFlowField.ipProtocol,
		                            SFlowField.ipTOS,
		                            SFlowField.ipTTL,
				                    SFlowField.isBroadcast,
				                    SFlowField.isGeneve,
				                    SFlowField.isGRE,
				                    SFlowField.isL3Multicast,
				                    SFlowField.isMPLS,
				                    SFlowField.isMulticast,
				                    SFlowField.isNVGRE,
				                    SFlowField.isPBB,
				                    SFlowField.isQinQ,
				                    SFlowField.isRouted,
				                    SFlowField.isUnicast,
				                    SFlowField.isVXLAN,
									SFlowField.isWireless,
    								SFlowField.serverAddr,
    								SFlowField.serverIfIndex,
    								SFlowField.serverInterface,
    								SFlowField.serverIP,
    								SFlowField.serverMAC,
    								SFlowField.serverPort,
    								SFlowField.serverPriority,
    								SFlowField.serverTCPPort,
    								SFlowField.serverUDPPort,
    								SFlowField.serverVLAN,
									SFlowField.srcAddr,
									SFlowField.srcIPAddr,
									SFlowField.srcMACAddr,
									SFlowField.srcPort,
									SFlowField.srcPriority,
									SFlowField.srcTCPPort,
									SFlowField.srcUDPPort,
									SFlowField.srcVLAN);
    	ownAttributes = own;
    }
    private static final Set<SFlowField>	allAttributes
    											= SFlowField.unionOf(
    													ownAttributes,
    													AbstractFlowRecord.getInterfaceFields());

    /**
     * returns the low 16 bits of a layer-2 SAP value (the EtherType) when
     * the upper bits are clear or carry the 0xAA../0x..FF.. SAP marker;
     * otherwise returns 0.
     */
    private static int extractPort(int layer2Sap) {
	// Returns the low 16 bits when the upper half is zero or carries both the 0xAA marker in the
	// top byte and 0xFF in the second byte; any other upper content yields 0. Example: 0x00000800
	// gives 0x0800, 0xAAFF0800 gives 0x0800, 0xAA030000 gives 0.
	if (((layer2Sap & highPortMask) != 0)
	     && (((layer2Sap & layer2Marker) != layer2Marker)
		 || ((layer2Sap & layer2SapMask) != layer2SapMask))) {
	    return 0;
	} else {
	    return layer2Sap & portMask;
	}
    }

    /** flow fields *****************************************************/
    private boolean 		directionSet = false;
    protected short 		srcVlanTag;		// layer2 priority and vLan-ID
    protected	short 		dstVlanTag;
    protected HardwareAddress	srcMacAddr;          // hardware stuff
    protected HardwareAddress 	dstMacAddr;
    protected int     		layer2Sap;		// layer2 protocol info
    protected NetworkAddress 	srcIpAddr;
    protected NetworkAddress 	dstIpAddr;
    protected byte      	ipTos;			// layer3 fields
    protected byte 		ipTtl;
    protected byte 		ipProtocol;
    protected short		srcPort;		// layer4 info, if UDP/TCP
    protected short		dstPort;

    /**
     * Recomputed by resolveDirection; it starts false, so the source is the client until then.
     */
    private boolean reversed;		// true when the destination side is the client

    /** protocol numbers looked up once at class load. */
    public static int ipv4EtherType, ipv6EtherType,
                       tcpProtocol, udpProtocol, icmpProtocol;

    static final int vlanMask = 0xFFF,		// low 12 bits of the tag
    				   priorityMask  = 0xE000,
    				   priorityShift = 13;		// top three bits.

    /** masks for the upper and lower 16 bits of a layer-2 SAP value. */
    private static final int highPortMask = 0xffff0000,
                             portMask = 0x0000FFFF;

    /** marker bits of a layer-2 SAP value and the mask of its second byte. */
    private static final int layer2Marker = 0xAA000000,
                             layer2SapMask = 0x00ff0000;

    /**
     * Upper bound for counter values, 30 bits.
     */
    public static final long maxCounter = 0x3fffffffL;

    /**
     * flag bits kept in the interface status bytes.
     */
    public static final byte flagLowerSet = 0x10,  flagUpperSet = 0x20;

    /**
     * class ids handled by this loader: the legacy and the current format.
     */
    private static final int classIdOld = 1, classIdNew = 4;

    static {	// load the enet & ip proto numbers
        // On a missing protocol name the error is reported and the remaining numbers stay 0.
        try {
	    ipv4EtherType = ProtocolName.getProtocolNumber(ethernetType, "IPv4");
	    ipv6EtherType = ProtocolName.getProtocolNumber(ethernetType, "IPv6");
	    tcpProtocol = ProtocolName.getProtocolNumber(ipType, "tcp");
	    udpProtocol = ProtocolName.getProtocolNumber(ipType, "udp");
	    icmpProtocol = ProtocolName.getProtocolNumber(ipType, "icmp");
	} catch (UnknownNameException ex) {
	    Debugger.reportInternalError("FlowRecord.static", ex);
	}
        // Each extended record type adds its fields so getFields lists everything queryable from a
        // flow; this requires unionOf to return a mutable set.
        allAttributes.addAll(new ExtRouterFlowRecord().counterTypes());
        allAttributes.addAll(new ExtGatewayFlowRecord().counterTypes());
        allAttributes.addAll(new ExtMplsFlowRecord().counterTypes());
        allAttributes.addAll(new ExtNATAddrFlowRecord().counterTypes());
        allAttributes.addAll(new Ext80211RxFlowRecord().counterTypes());
        allAttributes.addAll(new Ext80211TxFlowRecord().counterTypes());
        allAttributes.addAll(new ExtNATPortFlowRecord().counterTypes());
        allAttributes.addAll(new ExtVniEgressFlowRecord().counterTypes());
        allAttributes.addAll(new ExtVniIngressFlowRecord().counterTypes());
        allAttributes.addAll(new Ieee80211FlowRecord().counterTypes());
        allAttributes.addAll(new Ext8021adFlowRecord().counterTypes());
        allAttributes.addAll(new Ext8021ahFlowRecord().counterTypes());
        allAttributes.addAll(new ExtVXLANFlowRecord().counterTypes());
        allAttributes.addAll(new ExtGreFlowRecord().counterTypes());
        allAttributes.addAll(new ExtNvgreFlowRecord().counterTypes());
        allAttributes.addAll(new ExtGeneveFlowRecord().counterTypes());
     }

    /* ------------------------------------------------------------------------- */

    public FlowRecord() {
    }

    /**
     * initializes the flow from an agent address and the source and
     * destination interface indexes and status.
     */
    protected FlowRecord(NetworkAddress agent, long srcIfIndex,
						 short srcIfStatus, long destIfIndex,
						 short destIfStatus) {
	super(agent, srcIfIndex, srcIfStatus, destIfIndex, destIfStatus);

    }

    /**
     * copies the fields of the argument.
     */
    protected FlowRecord(FlowRecord o) {
	// Copies references, not address objects, so both records share them.
	super(o);
	this.srcVlanTag = o.srcVlanTag;
	this.dstVlanTag = o.dstVlanTag;
	this.srcMacAddr = o.srcMacAddr;
	this.dstMacAddr = o.dstMacAddr;
	this.layer2Sap = o.layer2Sap;
	this.srcIpAddr = o.srcIpAddr;
	this.dstIpAddr = o.dstIpAddr;
	this.ipTos = o.ipTos;
	this.ipTtl = o.ipTtl;
	this.ipProtocol = o.ipProtocol;
	this.srcPort = o.srcPort;
	this.dstPort = o.dstPort;
	this.directionSet = o.directionSet;
	this.reversed = o.reversed;
    }
    /**
     * makes a shallow copy of this record
     */
    @Override
    public FlowRecord clone() {
	FlowRecord x = null;
	try {
	    // A shallow copy; address objects and extended records are shared with the original.
	    x =  (FlowRecord)super.clone();
	} catch (CloneNotSupportedException ex) {
	    Debugger.reportInternalError("FlowRecord.clone", ex);
	}
	return x;
    }

    /** accessors for the lower/upper flag bits of the source and destination
     * status bytes.
     */
    public final void setSrcBit(boolean on) {
    	// The lower flag marks the bit as given; the upper flag holds its value. Setting false
    	// leaves an earlier true upper flag in place.
    	this.srcIfType |= flagLowerSet;
    	if (on) this.srcIfType |= flagUpperSet;
    }
    public final void setDstBit(boolean on) {
    	this.flags |= flagLowerSet;
    	if (on) this.flags |= flagUpperSet;
    }
    public final boolean hasSrcBit() {
    	return (this.srcIfType & flagLowerSet) != 0;
    }
    public final boolean isSrcValid() {
    	// Valid when the bit was never given, or was given as true.
    	return (this.srcIfType &  flagLowerSet) == 0
    			|| (this.srcIfType & flagUpperSet) != 0;
    }
    public final boolean hasDstBit() {
    	return (this.flags & flagLowerSet) != 0;
    }

    /** isDstValid returns whether the destination side of the flow is valid:
     * never for records with the primary flag set, otherwise when the lower
     * flag is clear or the upper flag is set.
     */
    public final boolean isDstValid() {
    	// A record with the primary flag set never reports a valid destination, whatever the bits
    	// say.
    	return !isPrimaryFlagSet()  && (((this.flags & flagLowerSet) == 0)
    			|| ((this.flags & flagUpperSet) != 0));
    }

    /**
     * The VLAN id takes the low 12 bits of the tag and the priority the
     * top three bits.
     */
    public final short getSrcVlan() {
	return (short)(srcVlanTag & vlanMask);
    }
    public final void setSrcVlan(short val) {
	// The priority bits are kept and val is ORed in unmasked, so a value above 0xFFF bleeds into
	// the priority bits.
	srcVlanTag = (short)((srcVlanTag & priorityMask) | val);
	this.directionSet = true;
    }
    public final short getDstVlan() {
	return (short)(dstVlanTag & vlanMask);
    }
    public final void setDstVlan(short val) {
	dstVlanTag = (short)((dstVlanTag & priorityMask) | val);
    	this.directionSet = true;
    }
    /**
     * sets the source VLAN unless the direction has already been set.
     */
    public void setSrcVlanDefault(short val) {
    	// Defaults apply only before any explicit tag setter or load has fixed the direction.
    	if(!directionSet) {
    		this.srcVlanTag = (short)((srcVlanTag & priorityMask) | val);
    	}
    }
    /**
     * Unless the direction was already set, copies the source tag to the
     * destination (when clearDst is false), clears the source tag (when
     * clearSrc is true) and marks the direction as set.
     */
    public void initDirection(boolean clearSrc, boolean clearDst) {
    	// Runs once: after the first call, or any explicit tag setter, further calls do nothing.
    	if(!this.directionSet) {
    		if (!clearDst ) {
    			this.dstVlanTag = this.srcVlanTag;
    		}
    		if (clearSrc) {
    			this.srcVlanTag = 0;
    		}
    		directionSet = true;
    	}
    }
	public final void setSrcPriority(short value) {
		// Priority goes in the top three bits of the 16-bit tag; value is not masked, so values
		// above 7 are cut off by the short cast.
		this.srcVlanTag = (short)((srcVlanTag & vlanMask) | (value << priorityShift));
    	this.directionSet = true;
	}
	protected final byte getSrcPriority(){
        // Unsigned shift after masking yields 0 to 7 even though the tag short may be negative.
        return (byte)(((srcVlanTag & priorityMask) >>> priorityShift)& 0xff);
	}
	public final void setDstPriority(short value) {
    	this.dstVlanTag = (short)((dstVlanTag & vlanMask) | (value << priorityShift));
    	this.directionSet = true;
	}
	protected final byte getDstPriority(){
        byte dstPriority = (byte)(((dstVlanTag & priorityMask) >>> priorityShift)& 0xff);
		return dstPriority;
	}
	/**
	 * sets the priority bits of the source tag unless the direction has
	 * already been set.
	 * @param priority
	 */
	public void setDstPriorityDefault(short priority){
	 	if (!directionSet){
	   		 // This default writes into the source tag, not the destination tag, and only before
	   		 // the direction is set.
	   		 this.srcVlanTag = (short)((srcVlanTag & vlanMask) | (priority << priorityShift));
	   	}
	}

    /** return the MAC address contained in the hardware address field. */
    public final HardwareAddress getSrcMac() {
		return srcMacAddr;
	    }
    public final void setSrcMac(HardwareAddress hAddr) {
		this.srcMacAddr = hAddr;
	    }
    public final HardwareAddress getDstMac() {
		return dstMacAddr;
	    }
    public final void setDstMac(HardwareAddress hAddr) {
		this.dstMacAddr = hAddr;
	    }

    /** the raw layer-2 SAP value, and whether it carries the SAP marker bits.
     */
    public final int getLayer2Sap() {
	return layer2Sap;
    }
    public final boolean hasLayer2Sap() {
	return (getLayer2Sap() & layer2Marker) == layer2Marker;
    }
    public final int getEtherType() {
	return extractPort(layer2Sap);
    }
    public final void setLayer2Sap(int value) {
	// When the full 0xAAFF marker is already present the value is ORed into the low bits rather
	// than replacing the marker; otherwise the whole field is overwritten.
	if (((layer2Sap & layer2Marker) == layer2Marker)
                   && ((layer2Sap & layer2SapMask) == layer2SapMask)) {
	    // marker already present: only fill in the low bits.
	    layer2Sap |= value;
	} else {
	    layer2Sap = value;
	}
    }
    /** sets the DSAP and SSAP into the upper two bytes */
    public void setLayer2SapPair(short dsap, short ssap) {
	// The shorts are shifted without masking, so a negative or wider-than-8-bit ssap spills into
	// the dsap byte.
	layer2Sap = (dsap << 24) | (ssap << 16);
    }

    /**
     * sets the layer-2 SAP to the marker value with no low-order type.
     */
    public void setNoLayer2Sap() {
	// Marker with second byte 0xFF and no type, so getEtherType returns 0 and hasLayer2Sap is
	// true.
	layer2Sap = 0xAAFF0000;
    }
    /** sets the layer-2 SAP to the marker combined with the given value */
    public void setLayer2SapValue(int val) {
	layer2Sap = layer2Marker | val;
    }

    /** layer-3 info. */
    public final NetworkAddress getSrcIp() {
	return srcIpAddr;
    }
    public final void setSrcIp(NetworkAddress sAddr) {
	this.srcIpAddr = sAddr;
    }
    public final NetworkAddress getDstIp() {
	return dstIpAddr;
    }
    public final void setDstIp(NetworkAddress dAddr) {
	this.dstIpAddr = dAddr;
    }

    /** the IP TOS and time-to-live */
    protected final int getIpTos() {
	return ipTos & 0xFF;
    }
    public final void setIpTos(int val) {
	ipTos = (byte)val;
    }
    protected final int getIpTtl() {
	return ipTtl & 0xFF;
    }
    public final void setIpTtl(int val) {
	ipTtl = (byte)val;
    }

    public final int getIpProtocol() {
	return ipProtocol & 0xFF;
    }
    public final void setIpProtocol(int val) {
	ipProtocol = (byte)val;
    }

    public final int getSrcPort() {
	return srcPort & 0xFFFF;
    }
    public final void setSrcPort(int val) {
	srcPort = (short)val;
    }
    public final int getDstPort() {
	return dstPort & 0xFFFF;
    }
    public final void setDstPort(int val) {
	dstPort = (short)val;
    }

    /** whether any extended record is one of the 802.11 wireless records.
     */
    public final boolean hasWirelessInterface() {
        FlowRecord2[] exts = extendedRecords;
        for (FlowRecord2 ext : exts) {
            Class<?> sense = ext.getClass();
            if ((sense == Ieee80211FlowRecord.class) ||
                (sense == Ext80211RxFlowRecord.class) ||
                (sense == Ext80211TxFlowRecord.class)) {
                return true;
            }
        }
        return false;
    }

    /**
     * whether an extended record of exactly this class is present.
     */
    private final boolean hasLayerOfType(Class<?> layer) {
        FlowRecord2[] exts = extendedRecords;
        for (FlowRecord2 ext : exts) {
            if (ext.getClass() == layer) {
                return true;
            }
        }
        return false;
    }

    /**
     * returns whether the destination interface index matches the argument.
     */
    public boolean matchesDstIfIndex(long ifIndex) {
	    // The argument is narrowed to int, so an index above 0x7FFFFFFF compares by its low 32
	    // bits against the signed stored index.
	    return (destIfIndex == (int)ifIndex);
    }

    /** true when the destination is multicast or broadcast.  The MAC address
     * decides when present; the IP address is only looked at without one.
     */
    public boolean isMulticastDest() {
        // have a HW address, ignore what's in the IP field.
        return ((dstMacAddr != null)
                 && (dstMacAddr.isMulticast() || dstMacAddr.isBroadcast()))
                || ((dstMacAddr == null)
                    && (dstIpAddr != null)
                    && (dstIpAddr.isMulticast() || dstIpAddr.isBroadcast()));

    }

    /**
     * returns the port of the client side of the flow.
     */
    private final int getClientPort() {
	return  reversed ?getDstPort() : getSrcPort();
    }
    /**
     * returns the port of the server side of the flow.
     */
    private final int getServerPort() {
	return reversed ? getSrcPort() : getDstPort();
    }

    /**
     * returns the IP address of a side if present, otherwise its MAC address.
     */
    private final AbstractAddress getSrcAddress() {
    	return (this.srcIpAddr != null) ? (AbstractAddress)srcIpAddr : (AbstractAddress)srcMacAddr;
    }
    private final AbstractAddress getDstAddress() {
		return (this.dstIpAddr != null) ? (AbstractAddress)dstIpAddr : (AbstractAddress)dstMacAddr;
    }
    /**
     * Compares IPs when both exist, else MACs; with no source MAC the result is false, so the
     * source stays the client.
     */
    private boolean isSrcBeforeDst() {
	    return (srcIpAddr != null && dstIpAddr != null)
		? srcIpAddr.compareTo(dstIpAddr) < 0
			: (srcMacAddr != null ? srcMacAddr.compareTo(dstMacAddr) < 0 : false);
    }
    /**
     * decides which side is the client: for TCP/UDP over IP to a non-multicast
     * destination by port precedence, then port number, otherwise by address order.
     */
    public void resolveDirection() {
	// Port-based ordering applies only to TCP or UDP over IP; a multicast or broadcast destination
	// MAC forces address ordering because the destination cannot be a server.
	if (((layer2Sap == ipv4EtherType) || (layer2Sap == ipv6EtherType)
	     || (srcIpAddr != null))
	    && ((ipProtocol == tcpProtocol) || (ipProtocol == udpProtocol))
	    && !((dstMacAddr != null)
		&& (dstMacAddr.isMulticast() || dstMacAddr.isBroadcast()))) {
	    ProtocolPrecedence.TransportProtocol p = (ipProtocol == tcpProtocol)
		? ProtocolPrecedence.TransportProtocol.TCP : ProtocolPrecedence.TransportProtocol.UDP;
	    int sPort = getSrcPort(), dPort = getDstPort();
	    int sp = ProtocolPrecedence.getPrecedence(p, sPort),
                dp = ProtocolPrecedence.getPrecedence(p, dPort);
	    if (sp != dp) {
		// The side with the higher precedence is the server; reversed means the destination is the
		// client. Example: src precedence 1, dst 5 gives reversed true.
		reversed = (sp < dp);
	    } else if (sPort != dPort) {
		// With equal precedence the lower port is taken as the server; equal ports fall through to
		// address order.
		reversed = (sPort <= dPort);
	    } else {
		reversed = isSrcBeforeDst();
	    }
	} else {
	    reversed = isSrcBeforeDst();
	}
    }


    /**
     * readValue returns the value of a field of this record; fields not
     * handled here are passed to the superclass.
     */
    @Override
    public Object readValue(SFlowField field) throws QueryUnknownFieldException {
    	Object result;

	switch (field) {
		case clientAddr :
			result = this.reversed ? getDstAddress() : getSrcAddress();
			break;
		case clientIfIndex:
    		// Client fields read the destination side when reversed, and the source side
    		// otherwise; server fields are the mirror image.
    		result = this.reversed ? readValue(SFlowField.destIfIndex) : readValue(SFlowField.srcIfIndex);
    		break;
    	case clientInterface:
    		result = new AgentInterface(this.getAgent(), readValue(SFlowField.clientIfIndex));
    		break;
		case clientIP :
 			result = this.reversed ? this.getDstIp() : this.getSrcIp();
			break;
    	case clientMAC:
    		result = this.reversed ?  this.getDstMac() : this.getSrcMac();
    		break;
    	case clientPort:
			// The boolean selects the source side when true, so true XOR reversed picks the client
			// side.
			result = new ProtocolDescription(this, true ^ this.reversed);
			break;
		case clientPriority:
			result = this.reversed ?  this.getDstPriority() : this.getSrcPriority();
			break;
		case clientTCPPort:
			// Protocol-specific port fields read 0 when the protocol does not match.
			result = this.getIpProtocol() == tcpProtocol ? this.getClientPort() : 0;
			break;
		case clientUDPPort:
			result = this.getIpProtocol() == udpProtocol ? this.getClientPort() : 0;
			break;
		case clientVLAN:
			result = this.reversed ?  this.getDstVlan() : this.getSrcVlan();
			break;
    	case destAddr:
    		result = this.getDstAddress();
    		break;
    	case destIPAddr:
    		result = this.getDstIp();
    		break;
    	case destMACAddr:
    		result = this.getDstMac();
    		break;
    	case destPriority:
    		result = this.getDstPriority();
    		break;
    	case destPort:
				result = new ProtocolDescription(this, false);
			break;
    	case destTCPPort:
			result = this.getIpProtocol() == tcpProtocol ? this.getDstPort() : 0;
			break;
    	case destUDPPort:
			result = this.getIpProtocol() == udpProtocol ? this.getDstPort() : 0;
			break;
    	case destVLAN:
			result = this.getDstVlan();
			break;
    	case icmpType:
			// ICMP type is held in the destination port field.
			result = this.getIpProtocol() == icmpProtocol ? this.getDstPort() : 0;
    		break;
    	case ieee802SAP:
    		result = this.getLayer2Sap();
    		break;
    	case ipProtocol:
    		result = this.getIpProtocol();
    		break;
    	case ipTOS:
    		result = this.getIpTos();
    		break;
    	case ipTTL:
    		result = this.getIpTtl();
    		break;
    	case isBroadcast:
			// As with isMulticastDest, the MAC decides when present; IP is only consulted without
			// one.
			result = (this.dstMacAddr != null && this.dstMacAddr.isBroadcast()) ||
					(this.dstMacAddr == null && this.dstIpAddr != null && this.dstIpAddr.isBroadcast());
    		break;
    	case isWireless:
			result = this.hasWirelessInterface();
    		break;
    	case isGeneve:
    		result = this.hasLayerOfType(ExtGeneveFlowRecord.class);
    		break;
    	case isGRE:
    		result = this.hasLayerOfType(ExtGreFlowRecord.class);
    		break;
    	case isL3Multicast:
    		result = (this.dstIpAddr != null && this.dstIpAddr.isMulticast());
    		break;
    	case isMulticast:
			result = (this.dstMacAddr != null && this.dstMacAddr.isMulticast()) ||
					(this.dstMacAddr == null && this.dstIpAddr != null &&this.dstIpAddr.isMulticast());
    		break;
    	case isMPLS:
    		result = this.hasLayerOfType(ExtMplsFlowRecord.class);
    		break;
    	case isNVGRE:
    		result = this.hasLayerOfType(ExtNvgreFlowRecord.class);
    		break;
    	case isPBB:
    		result = this.hasLayerOfType(Ext8021ahFlowRecord.class);
    		break;
    	case isQinQ:
    		result = this.hasLayerOfType(Ext8021adFlowRecord.class);
    		break;
    	case isRouted:
    		result = this.hasLayerOfType(ExtRouterFlowRecord.class);
    		break;
    	case isUnicast:
			result = (this.dstMacAddr != null && !this.dstMacAddr.isBroadcast() && !this.dstMacAddr.isMulticast()) ||
					(this.dstMacAddr == null && this.dstIpAddr != null && !this.dstIpAddr.isBroadcast() && !this.dstIpAddr.isMulticast());
    		break;
    	case isVXLAN:
    		result = this.hasLayerOfType(ExtVXLANFlowRecord.class);
    		break;

    	case serverAddr:
    		result = this.reversed ? this.getSrcAddress() : this.getDstAddress();
    		break;
    	case serverIfIndex:
    		result = this.reversed ? readValue(SFlowField.srcIfIndex) : readValue(SFlowField.destIfIndex);
    		break;
    	case serverInterface:
    		result = new AgentInterface(this.getAgent(), readValue(SFlowField.serverIfIndex));
    		break;
    	case serverIP:
			result = this.reversed ? this.getSrcIp() : this.getDstIp();
    		break;
    	case serverMAC:
    		result = this.reversed ? this.getSrcMac() : this.getDstMac();
    		break;
    	case serverPort:
    		result = new ProtocolDescription(this, this.reversed);
    		break;
    	case serverPriority:
    		result = this.reversed ? this.getSrcPriority(): this.getDstPriority();
    		break;
    	case serverTCPPort:
			result = getIpProtocol() == tcpProtocol ? this.getServerPort() : 0;
    		break;
    	case serverUDPPort:
			result = getIpProtocol() == udpProtocol ? this.getServerPort() : 0;
    		break;
    	case serverVLAN:
    		result = this.reversed ? this.getSrcVlan(): this.getDstVlan();
    		break;

    	case srcAddr:
    		result = this.getSrcAddress();
    		break;
    	case srcIPAddr:
    		result = this.getSrcIp();
    		break;
    	case srcMACAddr:
    		result = this.getSrcMac();
    		break;
    	case srcPort:
    		result = new ProtocolDescription(this, true);
    		break;
    	case srcPriority:
    		result = this.getSrcPriority();
    		break;
    	case srcTCPPort:
			result = this.getIpProtocol() == tcpProtocol ?this.getSrcPort() : 0;
    		break;
    	case srcUDPPort:
			result = this.getIpProtocol() == udpProtocol ? this.getSrcPort() : 0;
    		break;
    	case srcVLAN:
    		result = this.getSrcVlan();
    		break;
    	default:
    		result = super.readValue(field);
    		break;
    	}
    	return result;
    }

    /**
     * returns all fields readable from flow records, including those of
     * the extended records.
     */
	@Override
	public Set<SFlowField> getFields() {
		return allAttributes;
	}

    /**
     * returns this record when it supplies all requested fields itself,
     * otherwise asks the superclass for the remaining ones.
     */
    @Override
    public ValueSource withFields(Set<SFlowField> fields, Filterable filter, boolean decode) {
    	ValueSource result;
    	// Returns this record when it alone can supply every requested field; otherwise only the
    	// fields it lacks are forwarded, so copyOf needs a non-empty set or an EnumSet.
    	if (ownAttributes.containsAll(fields)) {
    		result = this;
    	} else {
    		EnumSet<SFlowField> forwarderFields = EnumSet.copyOf(fields);
	    	forwarderFields.removeAll(ownAttributes);
	    	result = super.withFields(forwarderFields, filter, decode);
    	}
    	return result;
    }

	/** egress when the destination side is the client, otherwise ingress. */
	@Override
	public ValueField.Direction getDefaultDirection() {
		return this.reversed ?  ValueField.Direction.egress: ValueField.Direction.ingress;
	}

	/**
     * returns the flows table of the aggregator spec, or null if it
     * cannot be obtained.
     */
    @Override
    public Table<AbstractFlowRecord, AbstractFlowData> createAggregator(AggregatorSpec spec) {
    	Table<AbstractFlowRecord, AbstractFlowData> result;
		try {
			result = (Table<AbstractFlowRecord, AbstractFlowData>) spec.getTable(TableName.flows);
		} catch (QueryParseException e) {
			Debugger.reportInternalError("FlowRecord.getDBTable", e );
			result = null;
		}
	    return result;
    }

	@Override
	public AbstractDatasrcDescriptor getDescriptor() {
		// Masking turns the signed int indexes into unsigned longs.
		return new SwitchDatasrcDescriptor(this.srcIfIndex & 0xffffffffl, this.destIfIndex & 0xffffffffl, !this.isPrimaryFlagSet());
    }

    /**
     * FlowRecords are equal if their stored fields and extended records match.
     */
    @Override
    public boolean equals(Object obj) {
		if (!(obj instanceof FlowRecord) ) {
		    return false;
		}
		boolean result = false;
		FlowRecord other = (FlowRecord)obj;
		// Field order here matches writeTo; the single & operators still evaluate both sides but
		// give the same result as &&.
		result = (this.agent != null ? this.agent.equals(other.agent) : other.agent == null)
		    && (this.srcIfIndex == other.srcIfIndex)
		    && (this.srcIfType == other.srcIfType)
		    && (this.destIfIndex == other.destIfIndex)
		    && (this.flags == other.flags)
		    && (this.srcVlanTag == other.srcVlanTag)
		    && (this.dstVlanTag == other.dstVlanTag)
		    && (this.srcMacAddr != null ? this.srcMacAddr.equals(other.srcMacAddr) : other.srcMacAddr == null)
		    && (this.dstMacAddr != null ? this.dstMacAddr.equals(other.dstMacAddr) : other.dstMacAddr ==null)
		    && (this.layer2Sap == other.layer2Sap)
		    && (this.srcIpAddr != null ? this.srcIpAddr.equals(other.srcIpAddr) : other.srcIpAddr == null)
		    && (this.dstIpAddr != null ? this.dstIpAddr.equals(other.dstIpAddr) : other.dstIpAddr == null)
		    && (this.ipTos == other.ipTos)
		    & (this.ipTtl == other.ipTtl)
		    & (this.ipProtocol == other.ipProtocol)
		    && (this.srcPort == other.srcPort)
		    && (this.dstPort == other.dstPort)
		    && this.extendedRecordsEqual(other.extendedRecords);
		return result;
	    }

    /** the hash code combines the hash codes of the stored fields. */
    @Override
    public int hashCode() {
		// Equal records give equal hashes because only fields compared in equals are combined.
		return (agent != null ? agent.hashCode() : 0) ^ srcIfIndex ^ srcIfType
		    ^ destIfIndex ^ flags ^ srcVlanTag ^ dstVlanTag
		    ^ (srcMacAddr != null ? srcMacAddr.hashCode() : 0)
		    ^ (dstMacAddr != null ? dstMacAddr.hashCode() : 0) ^ layer2Sap
		    ^ (srcIpAddr != null ? srcIpAddr.hashCode() : 0)
		    ^ (dstIpAddr != null ? dstIpAddr.hashCode() : 0) ^ ipTos
		    ^ ipTtl ^ ipProtocol ^ srcPort ^ dstPort ^ this.extendedRecordsHash();
    }

    /* =======================================
     * Persistence
     */

    /** the class id written for this record */
    @Override
    public int classId() {
        return classIdNew;
    }

    /**
     * registers as the loader of both the legacy and the current class id.
     */
    @Override
    public void validate(PersistentLoader<FlowRecord> loader) throws IllegalClassIDException {
		// Both ids map to this loader so records written in the legacy format still load; write
		// always writes the current id.
		loader.register(this, classIdOld);
		loader.register(this, classIdNew);
    }

    /** writes the record out. */
    @Override
    public void write(DataOutput os) throws IOException {
		// Field order must match loadFiltered and loadFields exactly, or stored data will not read
		// back.
		PersistentLoader.writeId(os, this);
		NetworkAddress.writeAddress(agent, os);
		os.writeInt(srcIfIndex);
		os.writeByte(srcIfType);
		os.writeInt(destIfIndex);
		os.writeByte(flags);
		os.writeShort(srcVlanTag);
		os.writeShort(dstVlanTag);
		HardwareAddress.writeNullable(srcMacAddr, os);
		HardwareAddress.writeNullable(dstMacAddr, os);
		os.writeInt(layer2Sap);
		NetworkAddress.writeAddress(srcIpAddr, os);
		NetworkAddress.writeAddress(dstIpAddr, os);
		os.writeByte(ipTos);
		os.writeByte(ipTtl);
		os.writeByte(ipProtocol);
		os.writeShort(srcPort);
		os.writeShort(dstPort);
		this.writeExtendedRecords(os);
    }

    /**
     * sets the header fields from the arguments and reads the remaining
     * fields and extended records from the buffer, then resolves the direction.
     */
    protected void loadFields(ByteBuffer buf, NetworkAddress agent, int ifindex, byte srcIfType, int destIfIndex, byte flags)
    		throws BufferUnderflowException, IllegalClassIDException {
        this.agent = agent;
        this.srcIfIndex = ifindex;
        this.srcIfType = srcIfType;
        this.destIfIndex = destIfIndex;
        this.flags = flags;
        this.srcVlanTag = buf.getShort();
        this.dstVlanTag = buf.getShort();
        // Marks the tags as explicitly given so later default setters and initDirection leave the
        // loaded tags untouched.
        this.directionSet = true;	// both tags were read
        this.srcMacAddr = HardwareAddress.read(buf);
        this.dstMacAddr = HardwareAddress.read(buf);
        this.layer2Sap = buf.getInt();
        this.srcIpAddr = NetworkAddress.readFrom(buf);
        this.dstIpAddr = NetworkAddress.readFrom(buf);
        this.ipTos = buf.get();
        this.ipTtl = buf.get();
        this.ipProtocol = buf.get();
        this.srcPort = buf.getShort();
        this.dstPort = buf.getShort();
        this.loadExtendedRecords(buf);
        // Direction must be resolved after the ports, protocol, addresses and extended records are
        // all loaded, since it reads them.
        this.resolveDirection();
    }

    /**
     * reads a record in the current or the legacy format.  Returns null if a
     * filter is given and matches neither the source nor the destination
     * interface of the agent.
     */
    @Override
    public <ValueType> FlowRecord loadFiltered(ByteBuffer buf, int classID, AbstractFilter<FlowRecord,ValueType> filter,
    		PersistentLoader<FlowRecord> holder)
    throws BufferUnderflowException, IllegalClassIDException {
    	assert (classID == classIdNew) || (classID == classIdOld):
    		"FlowRecord.loadFrom: unknown classID " + classID;

    	NetworkAddress agent = NetworkAddress.readFrom(buf);
    	int 	srcIfIndex;
    	byte	srcIfType;
    	int		destIfIndex;
    	byte	flags;

	if (classID == classIdNew) {
	    srcIfIndex = buf.getInt();
	    srcIfType = buf.get();
   	    destIfIndex = buf.getInt();
	    flags = buf.get();
	} else {  				// classIdOld: flags are in the top two bits
	    // Legacy format packs the source flags into the top two bits of the index word; they are
	    // extracted first and then cleared from the index. Example: word 0xC0000005
	    // gives srcIfType 3 and srcIfIndex 5.
	    srcIfIndex = buf.getInt();
	    // The unsigned shift moves bits 31 and 30 down to bits 1 and 0, so srcIfType is always 0
	    // to 3 for legacy records.
	    srcIfType = (byte)(((srcIfIndex & 0xC0000000) >>> 30) & 0xff) ;
	    srcIfIndex &= 0x3fffffff;
	    destIfIndex = buf.getInt();
	    // Same two-bit extraction for the destination side; flags ends up 0 to 3.
	    flags = (byte)(((destIfIndex & 0xC0000000) >>> 30) & 0xff) ;
	    destIfIndex &= 0x3fffffff;
	}

	    // The filter is tested against the interface indexes as unsigned longs; the fixed-size
	    // fields are only consumed when a record is built, so a null return leaves the rest of
	    // this record unread in the buffer.
	    if ((filter == null)
	    		|| filter.matchesAgentAt(agent, srcIfIndex & 0xffffffffl)
	    		|| filter.matchesAgentAt(agent, destIfIndex & 0xffffffffl)) {
	    	FlowRecord flow = new FlowRecord();
	    	flow.loadFields(buf, agent, srcIfIndex, srcIfType, destIfIndex, flags);
	    	return flow;
	    } else {
	    	return null;
	    }
	}

    /**
     * reads a record without filtering.
     */
    @Override
    public FlowRecord read(ByteBuffer buf, int classID,  PersistentLoader<FlowRecord> holder) throws BufferUnderflowException, IllegalClassIDException  {
    	return loadFiltered(buf, classID, null, holder);
    }

    /** string representation of the flow, good for trace outputs. */
    @Override
    public StringBuilder appendTo(StringBuilder toBuf) {
        toBuf.append("FlowRecord: flow from ").append(agent);
	// An EtherType of 0 means the SAP field holds something else, which is printed in hex.
	int etherType = getEtherType();
	if (etherType != 0) {
	    toBuf.append(": EtherType ").append(etherType);
	} else {
	    toBuf.append(": layer2SAP ").append(Integer.toHexString(layer2Sap));
	}
	appendIfNonZero(toBuf, ", ToS ", getIpTos());
	appendIfNonZero(toBuf, ", TTL ", getIpTtl());
	appendIfNonZero(toBuf, ", proto ", ipProtocol & 0xFF);
	toBuf.append(":\n    (if ").append(srcIfIndex & 0xffffffffl).append(':').append(srcIfType & 0xFF);
	appendIfNonZero(toBuf, "/VLAN:", getSrcVlan());
	appendIfNonZero(toBuf, "/Pri:", getSrcPriority());
        appendIfNotNull(toBuf, "/", srcMacAddr);
        appendIfNotNull(toBuf, "/", srcIpAddr);
	appendIfNonZero(toBuf, "/port ", srcPort & 0xFFFF);
	toBuf.append(")->\n    (if ").append(destIfIndex&0xffffffffl).append(':').append(flags&0xff);
	appendIfNonZero(toBuf, "/VLAN:", getDstVlan());
	appendIfNonZero(toBuf, "/Pri:", getDstPriority());
        appendIfNotNull(toBuf, "/", dstMacAddr);
        appendIfNotNull(toBuf, "/", dstIpAddr);
	appendIfNonZero(toBuf, "/port ", dstPort & 0xFFFF);
	toBuf.append(')');

	appendExtendedRecords(toBuf);

	return toBuf;
    }
}
