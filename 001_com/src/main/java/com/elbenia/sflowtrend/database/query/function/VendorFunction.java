/*
 * Yields the hardware vendor for an address taken either from a fixed address or from an sFlow
 * field of the current record. resolveValue uses the fixed address if one was set, otherwise reads
 * the field through the ValueSource. A network address is first mapped to an interface address
 * through the AgentInterfaceMap, and only a HardwareAddress produces a vendor; every other case
 * gives null.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.address.HardwareAddress;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.LocalisedString;

/**
 * The MAC address vendor.
 */
public class VendorFunction extends AddressFunction
	{
	/**
	 * Registry and XML name of this function; addressTag names its argument in signatures.
	 */
	private static final String VENDOR_TAG = "vendor";
	private static final String addressTag = "address";

	/**
	 * Prototype constructor used only by the registry, with neither field nor fixed address.
	 */
	VendorFunction()
		{
		super(null, addressTag);
		}

	public VendorFunction(LocalisedString label, SFlowField key)
		{
		super(label, key, addressTag);
		}

	public VendorFunction(LocalisedString label, AbstractAddress location)
		{
		super(label, location, addressTag);
		}

	@Override
	protected AddressFunction withAddress(LocalisedString label, SFlowField key)
		{
		return new VendorFunction(label, key);
		}

	@Override
	protected AddressFunction withLocation(LocalisedString label, AbstractAddress location)
		{
		return new VendorFunction(label, location);
		}

	@Override
	public String getName2()
		{
		return VENDOR_TAG;
		}

	@Override
	public Object resolveValue(AggregatorSpec spec, AgentInterfaceMap map,
			ValueSource predicate, Cursor sample)
					throws QueryUnknownFieldException
		{
		// A fixed address set at construction takes priority over the record field.
		AbstractAddress a = value;
		if (a == null)
			{
			Object o = predicate.readValue(address);
			if (o instanceof AbstractAddress)
				a = (AbstractAddress) o;
			else
				return null; // null address
			}
		if (a instanceof NetworkAddress)
			a = map.toInterface(a);
		if (a instanceof HardwareAddress)
			return ((HardwareAddress) a).getVendor();
		else
			return null;
		}

	@Override
	public AbstractAddress getKey()
		{
		// The fixed address, or null when the function reads a field instead.
		return value;
		}

	@Override
	public SFlowField getField()
		{
		// The field read per record, used when no fixed address was given.
		return address;
		}

	}
