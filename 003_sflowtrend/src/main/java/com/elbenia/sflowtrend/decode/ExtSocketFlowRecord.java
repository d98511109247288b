/*
 * Holds a decoded socket flow record (IP protocol, plus local and remote address and port) and
 * works out which end is the server. decode builds each record through the constructor, and the
 * constructor ends by calling orderEndpoints, which sets localIsFirst. getCounter then maps the
 * client and server attributes onto the local or remote end according to that flag. localIsFirst
 * is never encoded: decode rebuilds it, and equals and hashCode leave it out because it follows
 * from the fields they do compare.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.decode.types.AgentAddress;
import com.elbenia.sflowtrend.decode.types.PortValue;
import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.util.PortRanker;
import com.elbenia.sflowtrend.core.RecordRegistry;
import com.elbenia.sflowtrend.core.RegistryException;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Adds the local and remote IP addresses and IP ports (zero
 * if not TCP or UDP) of the socket containing this packet.
 */
public class ExtSocketFlowRecord extends FlowRecord2 {

    private static final int CLASS_ID = 2100;

    /**
     * getCounter's switch covers exactly these seventeen attributes.
     */
    private static final Set<Attribute2> ATTRIBUTES=Attribute2.setOf(Attribute2.clientIP, Attribute2.clientPort, Attribute2.clientTCPPort, Attribute2.clientUDPPort, Attribute2.ipProtocol, Attribute2.localIP, Attribute2.localPort, Attribute2.localTCPPort, Attribute2.localUDPPort, Attribute2.remoteIP, Attribute2.remotePort, Attribute2.remoteTCPPort, Attribute2.remoteUDPPort, Attribute2.serverIP, Attribute2.serverPort, Attribute2.serverTCPPort, Attribute2.serverUDPPort);

    private byte ipProtocol;

    private AgentAddress localAddress;   // address type, address

    private short localPort;

    private AgentAddress remoteAddress;  // address type, address

    private short remotePort;

    /**
     * True when the local end is treated as the server and false when the remote end is; only
     * orderEndpoints sets it.
     */
    private boolean localIsFirst;

    /**
     * Leaves every field at its default, so localIsFirst is false and both addresses are null
     * until decode builds a real record.
     */
    ExtSocketFlowRecord() {
    }

    /**
     * Protocol and ports are truncated to 8 and 16 bits, and the unsigned getters restore them, so
     * port 50000 is stored as -15536 and read back as 50000. orderEndpoints must run last because
     * it reads every other field.
     */
    ExtSocketFlowRecord(int ipProtocol, AgentAddress localAddress, AgentAddress remoteAddress, int localPort, int remotePort) {
        
        this.ipProtocol=(byte) ipProtocol;

        this.localAddress=localAddress;
        this.localPort=(short) localPort;

        this.remoteAddress=remoteAddress;
        this.remotePort=(short) remotePort;
        
        orderEndpoints();
    }

    /*
     * Decides whether the local end is the server. For TCP and UDP
     * the end whose port ranks as the more likely service is the
     * server; on equal rank the lower port wins, and on equal ports
     * the addresses are compared. Other protocols compare addresses.
     */
    private void orderEndpoints() {
        
        if (ipProtocol == FlowRecord.protoTcp || ipProtocol == FlowRecord.protoUdp) {
            PortRanker.Transport transport =
                    (ipProtocol == FlowRecord.protoTcp ? PortRanker.Transport.TCP : PortRanker.Transport.UDP);
            int localPortValue = getLocalPort();
            int remotePortValue = getRemotePort();
            // A lower rank from PortRanker marks the port more likely to be the service, for the
            // transport chosen above.
            int leftRank = PortRanker.rank(transport, localPortValue);
            int rightRank = PortRanker.rank(transport, remotePortValue);
            
            if (leftRank != rightRank) {
                this.localIsFirst = (leftRank < rightRank);
            } else {
                if (localPortValue != remotePortValue) {
                    // For example, with equal ranks, local port 443 and remote port 51000 make the
                    // local end the server, since 443 <= 51000.
                    this.localIsFirst = (localPortValue <= remotePortValue);
                } else {
                    // With equal ports the local end is the server only when its address sorts
                    // strictly lower, so identical addresses make the remote end the server.
                    this.localIsFirst = (localAddress.compareTo(remoteAddress) < 0);
                }
            }
        } else {
            // Protocols other than TCP and UDP have no port meaning, so only the address order
            // decides.
            this.localIsFirst = (localAddress.compareTo(remoteAddress) < 0);
        }
    }
    
    /**
     * Returns the IP protocol.
     *
     * @return An integer representing the unsigned byte protocol.
     */
    public final int getIpProtocol() {
        return ipProtocol & 0x0ff;
    }

    /**
     * Returns the local address.
     *
     * @return An AgentAddress representing the address.
     */
    public final AgentAddress getLocalAddress() {
        return this.localAddress;
    }

    /**
     * Returns the local port for the protocol.
     *
     * @return An integer representing the port.
     */
    public final int getLocalPort() {
        return localPort & 0x0ffff;
    }

    /**
     * Returns the remote port for the protocol.
     *
     * @return An integer representing the port.
     */
    public final int getRemotePort() {
        return remotePort & 0x0ffff;
    }

    @Override
    Object getCounter(Attribute2 attribute) {
        switch (attribute) {
            case ipProtocol:
                return getIpProtocol();
            case localIP:
                return this.localAddress;
            case localPort:
                // PortValue gets true for the local end and false for the remote end; clientPort
                // and serverPort below pass the flag that picks the matching end.
                return new PortValue(this, true);
            case remoteIP:
                return this.remoteAddress;
            case remotePort:
                return new PortValue(this, false);
            case clientIP:
                // The client is the end opposite the server, so when localIsFirst is true the
                // remote address is the client.
                if (this.localIsFirst) {
                    return this.remoteAddress;
                } else {
                    return this.localAddress;
                }
            case clientPort:
                return new PortValue(this, !this.localIsFirst);
            case clientTCPPort:
                // The protocol-specific port attributes report 0 when the protocol differs, so a
                // UDP record has TCP ports of 0.
                if (getIpProtocol()==FlowRecord.protoTcp) {
                    if (this.localIsFirst) {
                        return getRemotePort();
                    } else {
                        return getLocalPort();
                    }
                } else {
                    return 0;
                }
            case clientUDPPort:
                if (getIpProtocol()==FlowRecord.protoUdp) {
                    if (this.localIsFirst) {
                        return getRemotePort();
                    } else {
                        return getLocalPort();
                    }
                } else {
                    return 0;
                }
            case remoteTCPPort:
                if (getIpProtocol()==FlowRecord.protoTcp) {
                    return getRemotePort();
                } else {
                    return 0;
                }
            case remoteUDPPort:
                if (getIpProtocol()==FlowRecord.protoUdp) {
                    return getRemotePort();
                } else {
                    return 0;
                }
            case localTCPPort:
                if (getIpProtocol()==FlowRecord.protoTcp) {
                    return getLocalPort();
                } else {
                    return 0;
                }
            case localUDPPort:
                if (getIpProtocol()==FlowRecord.protoUdp) {
                    return getLocalPort();
                } else {
                    return 0;
                }
            case serverIP:
                if (this.localIsFirst) {
                    return this.localAddress;
                } else {
                    return this.remoteAddress;
                }
            case serverPort:
                return new PortValue(this, this.localIsFirst);
            case serverTCPPort:
                if (getIpProtocol()==FlowRecord.protoTcp) {
                    if (this.localIsFirst) {
                        return getLocalPort();
                    } else {
                        return getRemotePort();
                    }
                } else {
                    return 0;
                }
            case serverUDPPort:
                if (getIpProtocol()==FlowRecord.protoUdp) {
                    if (this.localIsFirst) {
                        return getLocalPort();
                    } else {
                        return getRemotePort();
                    }
                } else {
                    return 0;
                }
            default:
                return null;
        }
    }

    @Override
    Set<Attribute2> requiredCounters() {
        return ATTRIBUTES;
    }

    @Override
    public FlowRecord2 decode(ByteBuffer buffer, int classId, RecordRegistry<FlowRecord2> registry)
            throws BufferUnderflowException, RegistryException {

        assert classId == CLASS_ID : "ExtSocketFlowRecord.loadFrom: unknown classID " + classId;

        // Java evaluates arguments left to right, so the buffer is read as the protocol byte, the
        // local address, the remote address, the local port and then the remote port. Reordering
        // these arguments would break agreement with the layout that encode writes.
        return new ExtSocketFlowRecord(buffer.get(),
                AgentAddress.read(buffer),
                AgentAddress.read(buffer),
                buffer.getShort(),
                buffer.getShort());
    }

    @Override
    public void encode(DataOutput output) throws IOException {
        RecordRegistry.writeClassId(output, this);

        // The write order mirrors the argument order that decode reads.
        output.writeByte(this.ipProtocol);

        AgentAddress.write(this.localAddress, output);
        AgentAddress.write(this.remoteAddress, output);

        output.writeShort(this.localPort);
        output.writeShort(this.remotePort);
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ExtSocketFlowRecord) {

            ExtSocketFlowRecord that = (ExtSocketFlowRecord) o;
            // localIsFirst is left out because it is derived from the fields compared here.
            return this.ipProtocol == that.ipProtocol
                    && (this.localAddress != null ? this.localAddress.equals(that.localAddress) : (that.localAddress == null))
                    && this.localPort == that.localPort
                    && (this.remoteAddress != null ? this.remoteAddress.equals(that.remoteAddress) : (that.remoteAddress == null))
                    && this.remotePort == that.remotePort;
        }

        return false;

    }

    @Override
    public int hashCode() {
        // The byte and short fields are sign-extended before the XOR, over the same fields that
        // equals compares.
        return ipProtocol ^
                (localAddress != null ? localAddress.hashCode() : 0)
                ^ localPort
                ^ (remoteAddress != null ? remoteAddress.hashCode() : 0)
                ^ remotePort;
    }

    @Override
    public StringBuilder appendTo(StringBuilder sb) {
        // The protocol and ports are printed through the unsigned getters.
        sb.append("Extended socket(IP protocol = ").append(getIpProtocol()).
                append("\n    local address: ").append(this.localAddress).append(':').append(getLocalPort()).
                append("\n    remote address: ").append(this.remoteAddress).append(':').append(getRemotePort()).
                append(')');
        return sb;
    }
}
