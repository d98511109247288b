/*
 * Function named "mac" that turns an address into the form given by the interface map's
 * toInterface. As in locate, a literal address given at creation (value) takes precedence over the
 * row field (address), which is read on each evaluation. The withAddress and withLocation
 * overrides let shared code rebuild either form as a MacAddressFunction.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.support.LocalisedString;

/**
 * Return the canonical MAC address associated with a MAC address or switch port
 */
public class MacAddressFunction extends AddressFunction {

    private static final String macName = "mac";
    private static final String addressName = "address";

    /**
     * Package-private instance with no description or address; its single argument is named
     * "address".
     */
    MacAddressFunction()                            { super(null, addressName); }
    public MacAddressFunction(LocalisedString description, SFlowField address) { super(description, address, addressName); }
    public MacAddressFunction(LocalisedString description, AbstractAddress location) {
        super(description, location, addressName);
    }

    @Override
    protected AddressFunction withAddress(LocalisedString description, SFlowField address) {
        return new MacAddressFunction(description, address);
    }

    @Override
    protected AddressFunction withLocation(LocalisedString description, AbstractAddress location) {
        return new MacAddressFunction(description, location);
    }

    @Override
    public String getName2() {
        return macName;
    }

    @Override public Object resolveValue(
        AggregatorSpec query, AgentInterfaceMap intfMap,
        ValueSource rs, Cursor log)
        throws QueryUnknownFieldException
    {
        // The literal address wins; the row field is read only when no literal was given.
        AbstractAddress address = this.value;

        if (address == null) {
            Object record = rs.readValue(this.address);

            if (!(record instanceof AbstractAddress)) {
                // A row value that is not an AbstractAddress, null included, gives null and skips
                // the map.
                return null;
            }

            address = (AbstractAddress) record;
        }

        // Whatever toInterface returns, null included, is the result.
        return intfMap.toInterface(address);
    }

    @Override
    public AbstractAddress getKey() {
        return this.value;
    }

    @Override
    public SFlowField getField() {
        return this.address;
    }
}
