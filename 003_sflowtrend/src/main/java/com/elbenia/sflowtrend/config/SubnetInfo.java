package com.elbenia.sflowtrend.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.address.IPv4Address;

import java.net.UnknownHostException;
import java.util.prefs.Preferences;

/**
 * The settings for a subnet used to define local traffic.
 */
public class SubnetInfo implements Comparable<SubnetInfo> {
	private static final String NAME_KEY = "name";
	private static final String ADDRESS_KEY = "address";
	private static final String MASK_KEY = "mask";

	/**
	 * Built once in the static block; if the address fails to parse, the error is reported and the
	 * field stays null.
	 */
	public static final SubnetInfo ALL_SUBNETS;
	static {
		SubnetInfo s = null;
		try {
			s = new SubnetInfo(Localisation.getText("subnet.all"), "0.0.0.0", 0);
		} catch (UnknownHostException ex) {
			Debugger.reportInternalError("SubnetInfo.static", ex);
		}
		ALL_SUBNETS = s;
	}

	@JsonProperty(NAME_KEY)
	private String name;
	/**
	 * Not bound directly: JSON fills it through the constructor's address text and writes it out
	 * via getAddressText.
	 */
	private NetworkAddress address;
	@JsonProperty(MASK_KEY)
	private int mask;

	/**
	 * Create settings for a Subnet.
	 * @param name user defined name for the subnet
	 * @param addressText the address for the subnet
	 * @param mask the prefix length for the subnet, e.g. 24 for /24, 20 for /20 etc
	 * @throws UnknownHostException thrown when the subnet address cannot be parsed
	 */
	@JsonCreator
	public SubnetInfo(@JsonProperty(NAME_KEY)String name, @JsonProperty(ADDRESS_KEY)String addressText, @JsonProperty(MASK_KEY)int mask) throws UnknownHostException {
		// Blank or whitespace-only text is rejected before parsing; after that, a null name raises
		// NullPointerException.
		if (addressText == null || addressText.trim().length() == 0)
			throw new UnknownHostException("missing subnet");

		if (name == null)
			throw new NullPointerException("missing name for subnet");

		try {
			address = NetworkAddress.parse3(addressText);
		} catch (UnknownHostException ex) {
			// Re-thrown with the parser's message prefixed, so callers see that parsing was the
			// step that failed.
			throw new UnknownHostException("could not parse address: " + ex.getLocalizedMessage());
		}
		this.name = name;
		this.mask = mask;
	}

	/**
	 * Create an instance from an <code>NetworkAddress</code>.
	 * @param name the subnet name
	 * @param address the subnet agent address.
	 * @param mask the subnet mask
	 */
	public SubnetInfo(String name, NetworkAddress address, int mask) {
		this.name = name;
		this.address = address;
		this.mask = mask;
	}

	public SubnetInfo(Preferences prefs) throws UnknownHostException {
		String addressText = prefs.get(ADDRESS_KEY, null);
		if (addressText == null || addressText.trim().length() == 0)
			throw new UnknownHostException("Cannot create subnet from address: null");

		address = NetworkAddress.parse3(addressText);
		name = prefs.get(NAME_KEY, address.toString());
		// Missing entries default the name to the address text and the prefix to the full width:
		// 32 for IPv4 and 128 otherwise. A bare address therefore becomes a single-host subnet.
		mask = prefs.getInt(MASK_KEY, (address instanceof IPv4Address ? 32 : 128));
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
		// Uses the same three fields as equals, so equal subnets hash alike.
		return name.hashCode() ^ address.hashCode() ^ mask;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SubnetInfo) {
			SubnetInfo that = (SubnetInfo) o;
			return this.name.equals(that.getName()) && this.address.equals(that.getAddress()) && this.mask == that.getMask();
		}
		return false;
	}

	@Override
	public int compareTo(SubnetInfo that) {
		if (this.equals(that))
			return 0;

		// Each side is reduced by its own prefix length. When the results match, the shorter
		// prefix sorts first, so a /8 comes before a /16 over the same network. Two entries
		// differing only in name reach this point and compare as 0, though equals returns false
		// for them.
		if (this.address.mask(this.mask).equals(that.address.mask(that.mask))) {
			if (this.mask == that.mask)
				return 0;
			return (this.mask < that.mask ? -1 : 1);
		}
		return this.address.compareTo(that.address);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(name);
		// The catch-all prints as its name alone; every other subnet adds its address and prefix
		// in parentheses.
		if (!this.equals(ALL_SUBNETS))
			result.append(" (").append(address.toString()).append("/").append(mask).append(")");
		return result.toString();
	}

	/**
	 * Node name joining the address text and the prefix with a colon, so one address gets a
	 * separate node for each prefix length.
	 */
	private String key() {
		return address.toString() + ':' + mask;
	}

	public void save(Preferences prefs) {
		// Saving a subnet with the same address and prefix again reuses that node and overwrites
		// its name.
		Preferences n = prefs.node(key());
		n.put(NAME_KEY, name);
		n.put(ADDRESS_KEY, address.toString());
		n.putInt(MASK_KEY, mask);
	}
}
