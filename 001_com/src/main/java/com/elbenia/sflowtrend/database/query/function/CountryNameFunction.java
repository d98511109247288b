/*
 * Produces a display string for an IP address given either as a fixed address or as an sFlow field
 * read from the current record. evaluate picks the fixed address if one was set, otherwise reads
 * the field through the ValueSource, and for a NetworkAddress returns its getCanonicalHostName
 * result; any other value gives null. resolveValue ignores the interface map and the sample and
 * simply delegates to evaluate.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.LocalisedString;

/**
 * A function that converts an IP address to a country name.
 */
public class CountryNameFunction extends AddressFunction
	implements ValueFunction
	{
	/**
	 * Registry and XML name of this function, returned by getName2.
	 */
	private static final String COUNTRY_TAG = "countryName";
	private static final String ipAddressTag = "ipAddress";

	/**
	 * Package-private prototype constructor used by the registry; it has neither key nor address.
	 */
	CountryNameFunction()
		{
		super(null, ipAddressTag);
		}

	public CountryNameFunction(LocalisedString label, SFlowField key)
		{
		super(label, key, ipAddressTag);
		}

	public CountryNameFunction(LocalisedString label, AbstractAddress location)
		{
		super(label, location, ipAddressTag);
		}

	@Override
	protected AddressFunction withAddress(LocalisedString label, SFlowField key)
		{
		return new CountryNameFunction(label, key);
		}

	@Override
	protected AddressFunction withLocation(LocalisedString label, AbstractAddress location)
		{
		return new CountryNameFunction(label, location);
		}

	@Override
	public String getName2()
		{
		return COUNTRY_TAG;
		}

	@Override
	public Object evaluate(AggregatorSpec spec, ValueSource predicate)
			throws QueryUnknownFieldException
		{
		// A fixed address set at construction takes priority over reading the field.
		AbstractAddress a = value;
		if (a == null)
			{
			Object o = predicate.readValue(address);
			// A field value that is not an address leaves a null, which falls through to the null
			// result below.
			if (o instanceof AbstractAddress)
				a = (AbstractAddress) o;
			}
		if (a instanceof NetworkAddress)
			{
			NetworkAddress na = (NetworkAddress) a;
			return na.getCanonicalHostName();
			}
		else
			return null;
		}

	@Override
	public Object resolveValue(AggregatorSpec spec, AgentInterfaceMap map,
			ValueSource predicate, Cursor sample)
					throws QueryUnknownFieldException
		{
		return evaluate(spec, predicate);
		}

	@Override
	public boolean isDynamic()
		{
		// Reports the result as dynamic, meaning it is recomputed rather than taken from the
		// stored field.
		return true;
		}
	}
