/*
 * Holds one IP socket flow (protocol, local and remote address, local and remote port) and answers
 * queries for client, server, local and remote fields. The constructor fixes which end is the
 * server through computeOrientation, and getCounter uses that one flag to pick the side for every
 * client and server key. read and write handle the binary form: class id, protocol byte, two
 * addresses, then two 16-bit ports. Protocol and ports are stored in narrow signed fields, and the
 * getters widen them back as unsigned values.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.address.ProtocolDescription;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.ProtocolPrecedence;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Extended (IP) socket flow.
 *
 * Whether the local or the remote end is taken to be the server is decided
 * once, at construction: for TCP and UDP by port precedence first, then by
 * the lower port number, then by address order; for other protocols by
 * address order alone.
 */
public class ExtSocketFlowRecord extends FlowRecord2 {
    private static final int CLASS_ID = 2100;

    // keys this record provides

    private static final Set<SFlowField> ADDRESS_KEYS
            = SFlowField.of(SFlowField.clientIP,
                            SFlowField.clientPort,
                            SFlowField.clientTCPPort,
                            SFlowField.clientUDPPort,
                            SFlowField.ipProtocol,
                            SFlowField.localIP,
                            SFlowField.localPort,
                            SFlowField.localTCPPort,
                            SFlowField.localUDPPort,
                            SFlowField.remoteIP,
                            SFlowField.remotePort,
                            SFlowField.remoteTCPPort,
                            SFlowField.remoteUDPPort,
                            SFlowField.serverIP,
                            SFlowField.serverPort,
                            SFlowField.serverTCPPort,
                            SFlowField.serverUDPPort);

    /**
     * Narrow signed storage: read these through getIpProtocol, getLocalPort and getRemotePort,
     * which mask them back to 0–255 and 0–65535.
     */
    private byte ipProtocol;
    private NetworkAddress localIP;
    private NetworkAddress remoteIP;
    private short localPort;
    private short remotePort;
    
    /** True when the local end is taken to be the server; computed once in
     * the constructor.
     */
    private boolean localFirst;
    
    /**
     * Leaves every field null or zero and computes no orientation; read ignores the receiver's
     * fields and returns a new record.
     */
    ExtSocketFlowRecord() {
    }

    ExtSocketFlowRecord(int protocol, NetworkAddress local, NetworkAddress remote,
            int localPortNumber, int remotePortNumber) {
        // Narrowing keeps the low bits, so port 65535 is stored as -1 and getLocalPort recovers
        // 65535.
        ipProtocol = (byte) protocol;
        localIP = local;
        localPort = (short) localPortNumber;
        remoteIP = remote;
        remotePort = (short) remotePortNumber;

        // Must run after all fields are set, because it reads both ports and both addresses.
        computeOrientation();
    }

    /**
     * For TCP or UDP, the end whose port has the lower precedence value is taken as the server.
     * With equal precedence, the lower port number wins, e.g. local 80 against remote 51000 makes
     * local the server. Equal ports fall back to address order, with the lower address as the
     * server. Other protocols use address order only, so both addresses must be non-null here.
     */
    private void computeOrientation() {
        if (ipProtocol == FlowRecord.tcpProtocol || ipProtocol == FlowRecord.udpProtocol) {
            ProtocolPrecedence.TransportProtocol host
                    = ipProtocol == FlowRecord.tcpProtocol
                    ? ProtocolPrecedence.TransportProtocol.TCP
                    : ProtocolPrecedence.TransportProtocol.UDP;
            // These locals shadow the fields to hold unsigned values; comparing the raw shorts
            // would order port 40000 (stored negative) below 80.
            int localPort = getLocalPort();
            int remotePort = getRemotePort();
            int localPrecedence = ProtocolPrecedence.getPrecedence(host, localPort);
            int remotePrecedence = ProtocolPrecedence.getPrecedence(host, remotePort);
            if (localPrecedence != remotePrecedence) {
                localFirst = localPrecedence < remotePrecedence;
            }
            else if (localPort != remotePort) {
                localFirst = localPort <= remotePort;
            }
            else {
                localFirst = localIP.compareTo(remoteIP) < 0;
            }
        }
        else {
            localFirst = localIP.compareTo(remoteIP) < 0;
        }
    }

    /**
     * @return the ipProtocol
     */
    public final int getIpProtocol() {
        // Unsigned widening, e.g. a stored -1 returns 255.
        return ipProtocol & 0xff;
    }

    /**
     * @return the localIP
     */
    public final NetworkAddress getLocalIP() {
        return localIP;
    }

    /**
     * @return the localPort
     */
    public final int getLocalPort() {
        return localPort & 0xffff;
    }

    /**
     * @return the remotePort
     */
    public final int getRemotePort() {
        return remotePort & 0xffff;
    }

    /**
     * Client keys always take the end that is not the server, so each is the opposite of the
     * matching server key. TCP and UDP port keys return 0 when the protocol does not match, e.g.
     * clientUDPPort on a TCP flow.
     */
    @Override
    Object getCounter(SFlowField field) {
        switch (field) {
            case clientIP: {
                return localFirst ? remoteIP : localIP;
            }

            case clientPort: {
                // The boolean selects the end the description is built for, true meaning local (as
                // the localPort case shows); here that is local only when local is the client.
                return new ProtocolDescription(this, !localFirst);
            }
            case clientTCPPort: {
                return (getIpProtocol() == FlowRecord.tcpProtocol
                        ? (localFirst ? getRemotePort() : getLocalPort()) : 0);
            }
            case clientUDPPort: {
                return (getIpProtocol() == FlowRecord.udpProtocol
                        ? (localFirst ? getRemotePort() : getLocalPort()) : 0);
            }
            case ipProtocol: {
                return getIpProtocol();
            }
            case localIP: {
                return localIP;
            }
            case localPort: {
                return new ProtocolDescription(this, true);
            }

            case localTCPPort: {
                return (getIpProtocol() == FlowRecord.tcpProtocol)
                        ? getLocalPort() : 0;
            }

            case localUDPPort: {
                return (getIpProtocol() == FlowRecord.udpProtocol)
                        ? getLocalPort() : 0;
            }

            case remoteTCPPort: {
                return (getIpProtocol() == FlowRecord.tcpProtocol)
                        ? getRemotePort() : 0;
            }

            case remoteUDPPort: {
                return (getIpProtocol() == FlowRecord.udpProtocol)
                        ? getRemotePort() : 0;
            }

            case remoteIP: {
                return remoteIP;
            }

            case remotePort: {
                return new ProtocolDescription(this, false);
            }

            case serverIP: {
                return localFirst ? localIP : remoteIP;
            }
            case serverPort: {
                return new ProtocolDescription(this, localFirst);
            }
            case serverTCPPort: {
                return (getIpProtocol() == FlowRecord.tcpProtocol ? (localFirst ? getLocalPort() : getRemotePort()) : 0);
            }
            case serverUDPPort: {
                return (getIpProtocol() == FlowRecord.udpProtocol ? (localFirst ? getLocalPort() : getRemotePort()) : 0);
            }
        }

        // Fields this record does not provide fall through to OPAQUE_MARKER.
        return OPAQUE_MARKER;
    }

    @Override
    Set<SFlowField> counterTypes() {
        return ADDRESS_KEYS;
    }

    /**
     * The classId arrives as a parameter, and the buffer is read from the protocol byte onward, in
     * the order write emits after writeId. The values go through the int constructor, so
     * orientation is recomputed rather than stored.
     */
    @Override
    public FlowRecord2 read(ByteBuffer buffer, int classId,
                                PersistentLoader<FlowRecord2> loader)
            throws BufferUnderflowException, IllegalClassIDException {

        // Checked only when assertions are enabled.
        assert classId == CLASS_ID: "ExtSocketFlowRecord.loadFrom: unknown "
                + "classID " + classId;

        return new ExtSocketFlowRecord(buffer.get(), NetworkAddress.readFrom(buffer),
                                       NetworkAddress.readFrom(buffer), buffer.getShort(),
                                       buffer.getShort());
    }

    @Override
    public void write(DataOutput output)
            throws IOException {
        PersistentLoader.writeId(output, this);
        output.writeByte(ipProtocol);
        NetworkAddress.writeAddress(localIP, output);
        NetworkAddress.writeAddress(remoteIP, output);
        output.writeShort(localPort);
        output.writeShort(remotePort);
    }
    
    @Override
    public int classId() {
        return CLASS_ID;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExtSocketFlowRecord)) {
            return false;
        }
        
        ExtSocketFlowRecord other = (ExtSocketFlowRecord) obj;
        
        return ipProtocol == other.ipProtocol
                && (localIP != null
                ? localIP.equals(other.localIP) : other.localIP == null)
                && localPort == other.localPort
                && (remoteIP != null
                ? remoteIP.equals(other.remoteIP) : other.remoteIP == null)
                && remotePort == other.remotePort;
    }
    
    @Override
    public int hashCode() {
        // XOR of the fields, so swapping the local and remote ends gives the same hash even though
        // equals treats the two records as different.
        return ipProtocol
                ^ (localIP != null ? localIP.hashCode() : 0)
                ^ localPort
                ^ (remoteIP != null ? remoteIP.hashCode() : 0)
                ^ remotePort;
    }
    
    @Override
    public StringBuilder appendTo(StringBuilder builder) {
        // Multi-line text with unsigned protocol and ports, e.g. "remote address: <addr>:443".
        builder.append("Extended socket(IP protocol = ")
                .append(getIpProtocol())
                .append("\n    local address: ")
                .append(localIP)
                .append(':')
                .append(getLocalPort())
                .append("\n    remote address: ")
                .append(remoteIP)
                .append(':')
                .append(getRemotePort())
                .append(')');

        return builder;
    }
}
