/*
 * Holds descriptive details for one host as a value that Jackson maps to and from JSON: layer-2
 * and layer-3 addresses, DNS name, agent interface, MAC vendor, country and coordinates.
 * Deserialization goes through the annotated constructor and serialization through the annotated
 * fields, and both use the same key constants. After construction the fields are only read through
 * final getters.
 */
package com.elbenia.sflowtrend.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Information about a host
 */
public class HostInfo {

    /**
     * Shared by the field and constructor annotations, so a HostInfo written to JSON reads back
     * under the same property names.
     */
    private static final String l2AddressKey = "l2Address";
    private static final String l3AddressKey = "l3Address";
    private static final String dnsNameKey = "dnsName";
    private static final String agentIfKey = "agentIf";
    private static final String macVendorKey = "macVendor";
    private static final String countryKey = "country";
    private static final String latitudeKey = "latitude";
    private static final String longitudeKey = "longitude";

    @JsonProperty(l2AddressKey) private String l2Address;
    @JsonProperty(l3AddressKey) private String l3Address;
    @JsonProperty(dnsNameKey) private String dnsName;
    @JsonProperty(agentIfKey) private String agentIf;
    @JsonProperty(macVendorKey) private String macVendor;
    @JsonProperty(countryKey) private String country;
    /**
     * Boxed Float, so an absent coordinate is null rather than 0.0.
     */
    @JsonProperty(latitudeKey) private Float latitude;
    @JsonProperty(longitudeKey) private Float longitude;

    /**
     * Jackson binds each JSON property to the parameter carrying the same key; a key missing from
     * the input arrives as null.
     */
    @JsonCreator
    public HostInfo(
        @JsonProperty(l2AddressKey) String l2Address,
        @JsonProperty(l3AddressKey) String l3Address,
        @JsonProperty(dnsNameKey) String dnsName,
        @JsonProperty(agentIfKey) String agentIf,
        @JsonProperty(macVendorKey) String macVendor,
        @JsonProperty(countryKey) String country,
        @JsonProperty(latitudeKey) Float latitude,
        @JsonProperty(longitudeKey) Float longitude
        )
    {
        this.l2Address = l2Address;
        this.l3Address = l3Address;
        this.dnsName = dnsName;
        this.agentIf = agentIf;
        this.macVendor = macVendor;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The getters are final and have no setters beside them, so a HostInfo keeps the values it was
     * built with.
     */
    final public String getL2Address() { return l2Address; }
    final public String getL3Address() { return l3Address; }
    final public String getDnsName() { return dnsName; }
    final public String getAgentIf() { return agentIf; }
    final public String getCountry() { return country; }
    final public String getMacVendor() { return macVendor; }
    final public Float getLatitude() { return latitude; }
    final public Float getLongitude() { return longitude; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HostInfo(l2Address = ").append(l2Address)
            .append(", l3Address = ").append(l3Address)
            .append(", agentIf = ").append(agentIf)
            .append(", dnsName = ").append(dnsName)
            .append(", agentIf = ").append(agentIf)
            .append(", country = ").append(country)
            .append(", latitude = ").append(latitude)
            .append(", longtitude = ").append(longitude)
            ;
        return sb.toString();
    }

}
