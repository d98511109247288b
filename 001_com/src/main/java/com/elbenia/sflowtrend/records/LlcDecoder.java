/*
 * Decodes an 802.2 LLC header, turning SNAP and IP-SAP frames into an ethertype. That ethertype is
 * passed through VLAN tag handling and on to the IPv4, IPv6 or MPLS decoder. Other SAP pairs and
 * non-zero SNAP OUIs are recorded on the flow, and decoding stops there.
 */
package com.elbenia.sflowtrend.records;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LlcDecoder {
    private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.sflow");

    public static void decode(SFlowDataReader is, long limit, FlowRecord frec,
            List<FlowRecord2> records, NetworkFlowData netflow,
            boolean nonRouted) throws SFlowDecodeException {

        // Stays -1 only on the branches that return early; each branch that continues sets it.
        int strippedEthertype = -1;
        short dsap = is.readUnsignedByte();
        short ssap = is.readUnsignedByte();
        short ctrl = is.readUnsignedByte();

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("LLC Decoder: " + "DSAP: 0x"+Integer.toHexString(dsap)
            +"\nSSAP: 0x"+Integer.toHexString(ssap)
            +"\nCtrl: 0x"+Integer.toHexString(ctrl));
        }

        // SNAP header: the next 3 bytes are an OUI, and OUI 0 means a 2-byte ethertype follows.
        if (dsap == 0xAA && ssap == 0xAA && ctrl == 0x03) {
            /* SNAP packet (RFC 1042). We handle only Ethernet encapsulation
             * (OUI 0), and only record the OUI of the rest.
             */
            int oui = (is.readUnsignedByte() << 16)
                    | (is.readUnsignedByte() << 8)
                    | is.readUnsignedByte();
            if (oui != 0) {
                frec.setLayer2SapValue(oui);
                return;
            }
            frec.setNoLayer2Sap();
            strippedEthertype = is.readUnsignedShort();
        } else if (dsap == 0x06 && ssap == 0x06 && (ctrl & 0x01) == 0x01) {
            /* IP packet. Treat as Ethertype */
            strippedEthertype = 0x800;
        } else {
            // Unknown SAP packet
            frec.setLayer2SapPair(dsap, ssap);
            return;
        }

        Mac8023Decoder.VlanInfo vlanInfo = new Mac8023Decoder.VlanInfo();
        int etherType = Mac8023Decoder.decodeVlanTags(is, strippedEthertype, vlanInfo);

        // VLAN id and priority are copied to the flow only when nonRouted is false; any QinQ or
        // MAC-in-MAC tags found are appended as extended records either way.
        if (vlanInfo.hasVlan) {
            if (!nonRouted) {
                frec.setSrcVlanDefault((short) vlanInfo.vlanId);
                frec.setDstPriorityDefault((short) vlanInfo.priority);
            }

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("LLC decode: " + "VLAN tag: "
                        + Integer.toHexString(etherType)
                        + " + vlan: " + vlanInfo.vlanId
                        + " priority: " + vlanInfo.priority);
            }
            if (vlanInfo.qinqTag != null) {
                records.add(vlanInfo.qinqTag);
            }
            if (vlanInfo.macInMacTag != null) {
                records.add(vlanInfo.macInMacTag);
            }
        }

        // 2048 and 34525 go to IpDecoder, and 34887 and 34888 to SampleDecoder. Their result is
        // not checked, and the ethertype is recorded below on every path that reaches here.
        if (etherType == 2048) {
            IpDecoder.decodeIpv4(is, limit, frec, records, netflow);
        } else if (etherType == 34525) {
            IpDecoder.decodeIpv6(is, limit, frec, records, netflow);
        } else if (etherType == 34887 ||
                etherType == 34888) {
            // MPLS unicast / multicast
            SampleDecoder.decode(is, limit, frec, records, netflow);
        }

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Ethertype: 0x" + Integer.toHexString(etherType));
        }
        frec.setLayer2Sap(etherType);
    }
}
