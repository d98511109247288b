/*
 * Maps an address field of each result row to the subnet name the query gives it, and falls back
 * to a fixed text when the field does not hold a NetworkAddress. The no-argument constructor
 * builds the prototype, and copyWith makes instances bound to a field. resolveValue hands off to
 * evaluate, so rows resolve the same way through either entry point.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.LocalisedString;

/**
 * Resolve an IP address field to a subnet name. If the field does not hold
 * an IP address then a default value is returned.
 */
public class SubnetFunction extends AbstractKeyedFunction implements ValueFunction {
    private static final String subnetName = "subnet";
    private static final String ipAddressName = "ipAddress";
    /**
     * The fallback text is fetched once, when the class loads, and every instance shares it.
     */
    private static final String noSubnet = ServerResource.subnetNone.getText();
    
    /**
     * Construct a prototype instance.
     */
    SubnetFunction() {
        super(null, ipAddressName);
    }
    
    
    public SubnetFunction(final LocalisedString displayName, final SFlowField key) {
        super(displayName, key, ipAddressName);
    }
    
    @Override
    protected AbstractKeyedFunction copyWith(final LocalisedString displayName, final SFlowField key) {
        return new SubnetFunction(displayName, key);
    }
    
    @Override
    public String getName2() {
        return subnetName;
    }
    
    @Override
    public Object evaluate(final AggregatorSpec aggregator, final ValueSource source) throws QueryUnknownFieldException {
        Object obj = source.readValue(key);
        // Any value that is not a NetworkAddress, including null, yields noSubnet without
        // consulting the aggregator.
        return (obj instanceof NetworkAddress) ? aggregator.getSubnetName((NetworkAddress) obj) : noSubnet;
    }


    @Override
    public Object resolveValue(final AggregatorSpec query, final AgentInterfaceMap resolvers, final ValueSource source, final Cursor addressTable) throws QueryUnknownFieldException {
        // The agent map and address cursor are ignored, so the result always equals that of
        // evaluate.
        return evaluate(query, source);
    }

    @Override
    public boolean isDynamic() {
        return true;
    }
}
