/*
 * Holds what one client needs to run its part of a report split by host: a hostname, a UUID, and
 * an optional physical and an optional virtual agent, each paired with its Datasrc. Jackson builds
 * it through the annotated constructor, and the XML constructor reads it from a JDOM element in
 * the query namespace. The XML route checks the element name, requires a hostname, and requires a
 * Datasrc whenever the matching agent is present. Callers choose the physical or the virtual pair
 * with a boolean flag. equals and hashCode compare all six fields.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.net.UnknownHostException;
import java.util.UUID;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Class to probvide all information needed for a single client to run a query inthe course of creating a-sub-query
 * when processing a report with a slice dimension of “host”.
 */
public class ClientHostDescriptor {

    /**
     * Name the XML root element must have, also used as the context in every IllegalNodeException
     * raised here.
     */
    public final static String NAME = "ClientHostDescriptor";

    /**
     * These names serve both as JSON keys and as XML child element names, except UUID_PROP: the
     * XML form reads the UUID from a child named "UUID".
     */
    private final static String HOSTNAME_PROP = "hostname";
    private final static String UUID_PROP = "uuid";
    private final static String PHYS_AGENT_PROP = "physAgent";
    private final static String VIRT_AGENT_PROP = "virtAgent";
    private final static String PHYS_DS_PROP = "physDs";
    private final static String VIRT_DS_PROP = "virtDs";

    @JsonProperty(HOSTNAME_PROP)
    private String hostname;

    @JsonProperty(UUID_PROP)
    private UUID uuid;

    @JsonProperty(PHYS_AGENT_PROP)
    private NetworkAddress physAgent;

    @JsonProperty(VIRT_AGENT_PROP)
    private NetworkAddress virtAgent;

    @JsonProperty(PHYS_DS_PROP)
    private Datasrc physDs;

    @JsonProperty(VIRT_DS_PROP)
    private Datasrc virtDs;

    /**
     * Stores each argument as given with no checks, so any field may be null, including a datasrc
     * whose agent is set.
     */
    @JsonCreator
    public ClientHostDescriptor(
            @JsonProperty(UUID_PROP) UUID uuid,
            @JsonProperty(HOSTNAME_PROP) String hostname,
            @JsonProperty(PHYS_AGENT_PROP) NetworkAddress physAgent,
            @JsonProperty(PHYS_DS_PROP) Datasrc physDs,
            @JsonProperty(VIRT_AGENT_PROP) NetworkAddress virtAgent,
            @JsonProperty(VIRT_DS_PROP) Datasrc virtDs) {
        this.uuid = uuid;
        this.hostname = hostname;
        this.physAgent = physAgent;
        this.physDs = physDs;
        this.virtAgent = virtAgent;
        this.virtDs = virtDs;
    }

    public ClientHostDescriptor(Element clientHostElement, Namespace queryNs) throws IllegalNodeException {

        // The element name is checked before any child is read, so a wrong element fails at once.
        if (!XmlUtil.isNamed(clientHostElement, NAME, queryNs)) {
            throw new IllegalNodeException(NAME, NAME, clientHostElement.getQualifiedName(), "Unexected node");
        }

        // getChildText returns null only when the child is absent; an empty hostname element
        // yields "" and is accepted.
        hostname = clientHostElement.getChildText(HOSTNAME_PROP, queryNs);
        if (null == hostname) {
            throw new IllegalNodeException(NAME, NAME, clientHostElement.getQualifiedName(),
                    HOSTNAME_PROP + " not found");
        }
        uuid = XmlUtil.parseUuid(clientHostElement.getChild("UUID", queryNs), queryNs);

        try {
            // Each agent is optional, but once its address is present its datasrc must be nested
            // as physDs > Datasrc, and both levels must exist.
            String host = clientHostElement.getChildText(PHYS_AGENT_PROP, queryNs);
            if (null != host) {
                // parse3 can throw UnknownHostException, which the catch below turns into an
                // IllegalNodeException.
                physAgent = NetworkAddress.parse3(host);
                Element physDsElement = clientHostElement.getChild(PHYS_DS_PROP, queryNs);
                if (null == physDsElement) {
                    throw new IllegalNodeException(NAME, NAME, clientHostElement.getQualifiedName(),
                            "missing physical datasrc");
                }
                physDsElement = physDsElement.getChild("Datasrc", queryNs);
                if (null == physDsElement) {
                    throw new IllegalNodeException(NAME, NAME, clientHostElement.getQualifiedName(),
                            "missing physical datasrc");
                }
                physDs = new Datasrc(physDsElement, queryNs);
            }
            // The virtual agent follows the same rule on its own, so either, both or neither pair
            // may be set.
            host = clientHostElement.getChildText(VIRT_AGENT_PROP, queryNs);
            if (null != host) {
                virtAgent = NetworkAddress.parse3(host);
                Element virtDsElement = clientHostElement.getChild(VIRT_DS_PROP, queryNs);
                if (null == virtDsElement) {
                    throw new IllegalNodeException(NAME, NAME, clientHostElement.getQualifiedName(),
                            "missing virtual datasrc");
                }
                virtDsElement = virtDsElement.getChild("Datasrc", queryNs);
                if (null == virtDsElement) {
                    throw new IllegalNodeException(NAME, NAME, clientHostElement.getQualifiedName(),
                            "missing virtual datasrc");
                }
                virtDs = new Datasrc(virtDsElement, queryNs);
            }
        } catch (UnknownHostException uhx) {
            // One message covers both agents, so it does not say which address failed to parse.
            throw new IllegalNodeException(NAME, NAME, clientHostElement.getQualifiedName(),
                    "invalid physical or virtual agent " + uhx);
        }
    }

    /**
     * An all-zero UUID counts as unset, the same as null; for example new UUID(0, 0) gives false,
     * while any nonzero bit in either half gives true.
     */
    public boolean isUuidSet() {
        return (uuid == null ? false : (uuid.getLeastSignificantBits() != 0 || uuid.getMostSignificantBits() != 0));
    }

    public UUID getUuid() {
        return uuid;
    }

    boolean hasVirtAgent() {
        return virtAgent != null;
    }

    boolean hasPhysAgent() {
        return physAgent != null;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * true selects the physical agent and false the virtual one; the result is null when that
     * agent was not given.
     */
    public NetworkAddress getAgent(boolean phys){
        return phys ? physAgent : virtAgent;
    }

    /**
     * For the given value of physical, return the datasrc.
     */
    public Datasrc getDatasource(boolean physical) {
        return physical ? physDs : virtDs;
    }

    /**
     * Gives "agent>datasrc" for the chosen side, or null when that side has no agent.
     */
    String describeSource(boolean physical) {
        if (physical) {
            return physAgent == null ? null : physAgent.toString() + ">" + physDs.toString();
        } else {
            return virtAgent == null ? null : virtAgent.toString() + ">" + virtDs.toString();
        }
    }

    @Override
    public String toString() {
        return new StringBuilder(100)
                .append("HostDescriptor{")
                .append("hostname = ").append(hostname)
                .append(", ")
                .append("uuid = ").append(uuid)
                .append(", ")
                .append("physical datasrc = ").append(describeSource(true))
                .append(", ")
                .append("virtual datasrc = ").append(describeSource(false))
                .append("}")
                .toString();
    }

    @Override
    public int hashCode() {
        // XORs the field hashes, counting null as 0. Equal objects therefore hash alike, but when
        // the physical pair equals the virtual pair their hashes cancel out.
        int hash = 0;
        hash ^= (uuid != null ? uuid.hashCode() : 0);
        hash ^= (hostname != null ? hostname.hashCode() : 0);
        hash ^= (physAgent != null ? physAgent.hashCode() : 0);
        hash ^= (physDs != null ? physDs.hashCode() : 0);
        hash ^= (virtAgent != null ? virtAgent.hashCode() : 0);
        hash ^= (virtDs != null ? virtDs.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ClientHostDescriptor) {
            ClientHostDescriptor clientCounterPair = (ClientHostDescriptor) obj;
            // Every field is compared null-safely: two nulls match, and a null never matches a
            // non-null value.
            return (uuid != null ? uuid.equals(clientCounterPair.uuid) : clientCounterPair.uuid == null) &&
                    (hostname != null ? hostname.equals(clientCounterPair.hostname) : clientCounterPair.hostname == null) &&
                    (physAgent != null ? physAgent.equals(clientCounterPair.physAgent) : clientCounterPair.physAgent == null) &&
                    (physDs != null ? physDs.equals(clientCounterPair.physDs) : clientCounterPair.physDs == null) &&
                    (virtAgent != null ? virtAgent.equals(clientCounterPair.virtAgent) : clientCounterPair.virtAgent == null) &&
                    (virtDs != null ? virtDs.equals(clientCounterPair.virtDs) : clientCounterPair.virtDs == null);
        } else {
            return false;
        }
    }
}
