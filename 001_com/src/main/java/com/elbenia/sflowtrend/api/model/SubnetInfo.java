/*
 * A named subnet, made of an address and a prefix length (mask). It can be built from JSON, where
 * the address is text that is parsed, from an existing NetworkAddress, or from a Preferences node.
 * saveTo writes it back under a child node keyed "address:mask". equals and hashCode use the name,
 * address and mask, while compareTo orders by network so that subnets with a shorter prefix sort
 * first on the same network.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.IPv4Address;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.net.UnknownHostException;
import java.util.prefs.Preferences;

/**
 * A subnetwork
 */
public class SubnetInfo implements Comparable<SubnetInfo> {

    private static final String NAME_KEY = "name";
    private static final String ADDRESS_KEY = "address";
    private static final String MASK_KEY = "mask";

    private static final SubnetInfo DEFAULT_SUBNET;

    static {
        SubnetInfo subnet = null;
        try {
            subnet = new SubnetInfo(ServerResource.subnetAll.getText(), "0.0.0.0", 0);
        } catch (UnknownHostException ex) {
            Debugger.reportInternalError("SubnetInfo.static", ex);
        }
        DEFAULT_SUBNET = subnet;
    }

    @JsonProperty(NAME_KEY)
    private String name;

    /**
     * This field has no annotation of its own: JSON writes it as text through getAddressText and
     * reads it as a String constructor argument.
     */
    private NetworkAddress address;

    @JsonProperty(MASK_KEY)
    private int mask;

    @JsonCreator
    public SubnetInfo(@JsonProperty(NAME_KEY) String name,
                      @JsonProperty(ADDRESS_KEY) String address,
                      @JsonProperty(MASK_KEY) int mask) throws UnknownHostException
    {
        // A blank or null address is checked before the name, so a request missing both gets
        // UnknownHostException rather than NullPointerException.
        if (address == null || address.trim().length() == 0) {
            throw new UnknownHostException("missing subnet");
        }

        if (name == null) {
            throw new NullPointerException("missing name for subnet");
        }

        try {
            this.address = NetworkAddress.parse3(address);
        } catch (UnknownHostException ex) {
            // The parse error is rethrown with a prefixed message. The original exception is not
            // attached as the cause.
            throw new UnknownHostException("could not parse address: " + ex.getLocalizedMessage());
        }

        this.name = name;
        this.mask = mask;
    }

    /**
     * Performs no validation. Callers must pass a non-null name and address, because hashCode,
     * equals, toString and key all dereference them.
     */
    public SubnetInfo(String name, NetworkAddress address, int mask)
    {
        this.name = name;
        this.address = address;
        this.mask = mask;
    }

    public SubnetInfo(Preferences node) throws UnknownHostException
    {
        String addressText = node.get(ADDRESS_KEY, null);

        if (addressText == null || addressText.trim().length() == 0) {
            throw new UnknownHostException("Cannot create subnet from address: null");

        }

        address = NetworkAddress.parse3(addressText);
        name = node.get(NAME_KEY, address.toString());
        // When keys are missing, the name defaults to the address text and the mask defaults to a
        // single host: 32 for an IPv4Address, otherwise 128.
        mask = node.getInt(MASK_KEY, address instanceof IPv4Address ? 32 : 128);
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final NetworkAddress getAddress() {
        return address;
    }

    @JsonProperty(ADDRESS_KEY)
    public final String getAddressText() {
        return address.toString();
    }

    public final void setAddress(NetworkAddress address) {
        this.address = address;
    }

    public final int getMask() {
        return mask;
    }

    public final void setMask(int mask) {
        this.mask = mask;
    }


    @Override
    public int hashCode() {
        // Combines the three fields that equals compares, so equal objects always hash the same.
        return name.hashCode() ^ address.hashCode() ^ mask;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SubnetInfo) {
            SubnetInfo that = (SubnetInfo)obj;
            return this.name.equals(that.getName())
                    && this.address.equals(that.getAddress())
                    && this.mask ==that.getMask();
        }
        return false;
    }

    @Override
    public int compareTo(SubnetInfo t) {
        if (equals(t)) {
            return 0;
        }
        if (this.address.mask(mask).equals(t.address.mask(t.mask))) {
            if (this.mask == t.mask) {
                return 0;
            }
            return this.mask < t.mask ? -1 : 1;
        }
        return this.address.compareTo(t.address);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(this.name);
        // The default "all" subnet prints only its name, while every other subnet prints as "name
        // (address/mask)".
        if (!equals(DEFAULT_SUBNET)) {
            sb.append(" (")
                    .append(this.address.toString())
                    .append("/")
                    .append(this.mask)
                    .append(")");
        }
        return sb.toString();
    }

    private String key() {
        return this.address.toString() + ":" + this.mask;
    }

    /**
     * Saving a subnet with the same address and mask again reuses that child node, so its stored
     * name is overwritten.
     */
    public void saveTo(Preferences parent)
    {
        Preferences node = parent.node(key());
        node.put(NAME_KEY, name);
        node.put(ADDRESS_KEY, address.toString());
        node.putInt(MASK_KEY, mask);
    }
}
