/*
 * Function named "locate" that maps an address to the agent interface the interface map resolves
 * it to. The address either comes from a literal given at creation (value) or is read from a row
 * field (address) on each evaluation. withAddress and withLocation rebuild an instance of this
 * class for the field and literal forms, and subclasses override them to keep their own type.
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
 * Return the switch and interface associated with a MAC address.
 */
public class LocateFunction extends AddressFunction {

    private static final String locateName = "locate";
    private static final String addressName = "address";

    /**
     * Package-private instance with no description or address; its single argument is named
     * "address".
     */
    LocateFunction()                            { super(null, addressName); }
    public LocateFunction(LocalisedString description, SFlowField fieldName) { super(description, fieldName, addressName); }
    public LocateFunction(LocalisedString description, AbstractAddress address) {
        super(description, address, addressName);
    }

    @Override
    protected AddressFunction withAddress(LocalisedString description, SFlowField location) {
        return new LocateFunction(description, location);
    }

    @Override
    protected AddressFunction withLocation(LocalisedString description, AbstractAddress location) {
        return new LocateFunction(description, location);
    }

    @Override
    public String getName2() {
        return locateName;
    }

    @Override public Object resolveValue(
        AggregatorSpec query, AgentInterfaceMap intfMap,
        ValueSource rs, Cursor log)
        throws QueryUnknownFieldException
    {
        // A literal address wins; the row is read only when no literal was given.
        AbstractAddress address = this.value;

        if (address == null) {
            Object record = rs.readValue(this.address);

            if (!(record instanceof AbstractAddress)) {
                // A row value that is not an AbstractAddress, null included, makes the result
                // null.
                return null;
            }

            address = (AbstractAddress) record;
        }

        // The lookup in the interface map is done by resolveSource.
        return intfMap.resolveSource(address);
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
