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
 * Represents a function that associates a country code with an IP address.
 */
public class CountryCodeFunction extends AddressFunction implements ValueFunction {

    /**
     * The name of the function for reference in select/group statements.
     */
    private static final String countryCodeName = "countryCode";
    
    /**
     * Name for the key we support in the prototype function.
     */
    private static final String ipAddressName = "ipAddress";
    
    /**
     * Create a prototype instance.
     */
    CountryCodeFunction() {
        super(null, ipAddressName);
    }
    
    /**
     * Given a field containing a known address, yield the country code.
     * @param displayName   The descriptive name for the function.
     * @param key           The field containing the address to work on.
     */
    public CountryCodeFunction(final LocalisedString displayName, final SFlowField key) {
        super(displayName, key, ipAddressName);
    }
    
    /**
     * Given a specific known address generate the country code.
     * @param displayName   The descriptive name for the function.
     * @param where         The address to get the country code for.
     */
    public CountryCodeFunction(final LocalisedString displayName, final AbstractAddress where) {
        super(displayName, where, ipAddressName);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected AddressFunction withAddress(final LocalisedString displayName, final SFlowField key) {
        return new CountryCodeFunction(displayName, key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AddressFunction withLocation(final LocalisedString displayName, final AbstractAddress where) {
        return new CountryCodeFunction(displayName, where);
    }
    
    /**
     * Get the operator name for the function.
     * @return  "countryCode"
     */
    @Override
    public String getName2() {
        return countryCodeName;
    }
    
    /**
     * Yield the country information associated with the address.
     * @param aggregator    The query we are working on.
     * @param source        The data we are working on.
     * @return  The country taken from the IP address, or null if there is
     *          no IP address.
     * @throws QueryUnknownFieldException 
     */
    @Override
    public Object evaluate(final AggregatorSpec aggregator, final ValueSource source) throws QueryUnknownFieldException {
        AbstractAddress addr = value;
        
        // A constant address takes priority; the field is read only when no constant is bound.
        if (addr == null) {
            // The field read may throw QueryUnknownFieldException when the row lacks it, and a
            // value that is not an address leaves addr null.
            Object obj = source.readValue(address);
            if (obj instanceof AbstractAddress) {
                addr = (AbstractAddress) obj;
            }
        }
        // Only network addresses give a result, so a MAC address or a missing value yields null.
        if (addr instanceof NetworkAddress) {
            return ((NetworkAddress) addr).getHostName();
        }
        return null;
    }

    /**
     * Evaluate the argument according to the row that we are scanning.
     * @param aggregator    The query we are retrieving data for.
     * @param resolvers     The map of devices.
     * @param source        The dataset we are iterating over.
     * @param addressTable  The table of resolved addresses for this query.
     * @return  The value of the evaluated field.
     * @throws QueryUnknownFieldException Thrown if the function cannot be
     *                                    executed due to a missing parameter.
     */
    @Override
    public Object resolveValue(final AggregatorSpec aggregator, final AgentInterfaceMap resolvers, final ValueSource source, final Cursor addressTable) throws QueryUnknownFieldException {
        // The agent map and address table are not needed, since the country comes from the address
        // alone.
        return evaluate(aggregator, source);
    }
    
    /**
     * Determine if this argument is dynamic.
     * @return  True - this class is dynamic.
     */
    @Override
    public boolean isDynamic() {
        // The result depends on the row, so it is evaluated per row.
        return true;
    }

}
