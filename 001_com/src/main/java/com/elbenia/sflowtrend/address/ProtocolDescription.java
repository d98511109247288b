/*
 * Builds a protocol key and a readable description for one end of a sampled flow or socket record.
 * The key has the form "type:number", such as an IP protocol name with a port, or an EtherType in
 * hex. The description is the name ProtocolName finds for the number, or empty. Equality and
 * hashing use the key, ordering uses the description, and the key is also the toString and JSON
 * form.
 */
package com.elbenia.sflowtrend.address;

import com.fasterxml.jackson.annotation.JsonValue;
import com.elbenia.sflowtrend.records.ExtSocketFlowRecord;
import com.elbenia.sflowtrend.records.FlowRecord;
import com.elbenia.sflowtrend.support.ProtocolName;
import com.elbenia.sflowtrend.support.ProtocolName.ProtocolId;

/**
 * Formats protocol type and protocol id numeric values with protocol
 * descriptions.
 **/
public class ProtocolDescription implements Comparable<ProtocolDescription>
{
    /*
        The 'key' is normally a "protocol-type:protocol-number"
        pair, although the protocol-type field can sometime be omitted.
     */

    private String _key;
    private String _description;

    public ProtocolDescription(FlowRecord flowRec, boolean source)
    {
        String protoType=null;
        String protoNumber=null;
        String protoName=null;

        int etherType=flowRec.getEtherType();
        // A known IP EtherType or a non-null source IP sends the record down the IP branch, even
        // when the EtherType has some other value.
        if( etherType == FlowRecord.ipv4EtherType || etherType == FlowRecord.ipv6EtherType || flowRec.getSrcIp() != null  )
        {
            int ipProto=flowRec.getIpProtocol();
            ProtocolId protoId=null;
            if( ipProto == FlowRecord.tcpProtocol )
                protoId=ProtocolId.TCP;
            else if( ipProto == FlowRecord.udpProtocol )
                protoId=ProtocolId.UDP;
            else if( ipProto == FlowRecord.icmpProtocol)
                protoId=ProtocolId.ICMP;
            if( protoId != null )
            {
                // IP/TCP or IP/UDP or IP/ICMP
                protoType=ProtocolName.getProtocolName(ProtocolId.IP, ipProto);
                // The boolean picks which end is described: the source port when true, the
                // destination port otherwise.
                int port=(source ? flowRec.getSrcPort() : flowRec.getDstPort());
                protoNumber=String.valueOf(port);
                protoName=ProtocolName.getProtocolName(protoId, port);
            }
            else
            {
                // Ethernet/IP or Ethernet/IPv6/...
                protoType=ProtocolName.getProtocolName(ProtocolId.ETHERNET, etherType);
                // For IP protocols other than TCP, UDP and ICMP, the number is the IP protocol
                // itself, e.g. 47 gives "47".
                protoNumber=String.valueOf(ipProto);
                protoName=ProtocolName.getProtocolName(ProtocolId.IP, ipProto);
            }
        }
        else if( etherType != 0 )
        {
            // "Ethernet"
            protoType="Ethernet";
            // Non-IP EtherTypes print as unpadded lowercase hex, e.g. 0x806 gives the key
            // "Ethernet:0x806".
            protoNumber=String.format("0x%x",etherType);
            protoName=ProtocolName.getProtocolName(ProtocolId.ETHERNET, etherType);
        }
        else if( flowRec.hasLayer2Sap() )
        {
            // "SNAP"
            int sap=flowRec.getLayer2Sap();
            protoType="SNAP";
            // Uses the low three bytes, so sap 0x00AABBCC gives "SNAP:aa-bb-cc"; no name is looked
            // up here, so the description stays empty.
            protoNumber=String.format("%02x-%02x-%02x",(sap >> 16)&0xFF,(sap >> 8)&0xFF,sap&0xFF);
        }
        else
        {
            // "IEEE 802.2"
            int sap=flowRec.getLayer2Sap();
            protoType="IEEE 802.2";
            // Only the top byte is used here, e.g. 0x42000000 gives the number "0x42".
            sap=(sap >> 24) & 0xFF;
            protoNumber=String.format("0x%x",sap);
            protoName=ProtocolName.getProtocolName(ProtocolId.IEEE802, sap);
        }

        StringBuilder sb=new StringBuilder();
        // If the type lookup returned null, the key starts with the colon.
        if( protoType != null )
            sb.append(protoType);
        sb.append(':').append(protoNumber);
        _key=sb.toString();
        _description=(protoName != null ? protoName : "");
    }

    public ProtocolDescription(ExtSocketFlowRecord socketRec, boolean source)
    {
        String protoType=null;
        String protoNumber=null;
        String protoName=null;

        int ipProto=socketRec.getIpProtocol();
        ProtocolId protoId=null;
        if( ipProto == FlowRecord.tcpProtocol )
            protoId=ProtocolId.TCP;
        else if( ipProto == FlowRecord.udpProtocol )
            protoId=ProtocolId.UDP;
        else if( ipProto == FlowRecord.icmpProtocol)
            protoId=ProtocolId.ICMP;

        if( protoId != null )
        {
            // IP/TCP or IP/UDP or IP/ICMP
            protoType=ProtocolName.getProtocolName(ProtocolId.IP, ipProto);
            // Local port when source is true, remote port otherwise.
            int port=(source ? socketRec.getLocalPort() : socketRec.getRemotePort());
            protoNumber=String.valueOf(port);
            protoName=ProtocolName.getProtocolName(protoId, port);
        }
        else
        {
            // Ethernet/IP or Ethernet/IPv6/...
            int etherType=(socketRec.getLocalIP() instanceof Ipv6Address
                    ? FlowRecord.ipv6EtherType
                    : FlowRecord.ipv4EtherType);
            // The EtherType is inferred from the local IP: an Ipv6Address gives the IPv6 value and
            // anything else the IPv4 value.
            protoType=ProtocolName.getProtocolName(ProtocolId.ETHERNET, etherType);
            protoNumber=String.valueOf(ipProto);
            protoName=ProtocolName.getProtocolName(ProtocolId.IP, ipProto);
        }

        StringBuilder sb=new StringBuilder();
        if( protoType != null )
            sb.append(protoType);
        sb.append(':').append(protoNumber);
        _key=sb.toString();
        _description=(protoName != null ? protoName : "");
    }

    public String getDescription()
    {
        return _description;
    }

    public int compareTo(ProtocolDescription arg0)
    {
        // Orders by description only, so records with different keys but the same name compare as
        // 0.
        return _description.compareTo(arg0._description);
    }

    public int hashCode()
    {
        return _key.hashCode();
    }

    public boolean equals(Object arg0)
    {
        if( arg0 instanceof ProtocolDescription )
            return _key.equals(((ProtocolDescription)arg0)._key);
        else
            return false;
    }

    @JsonValue
    public String toString()
    {
        return _key;
    }
}
