package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.CanonicalHostTable;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.address.IllegalAddressException;
import com.elbenia.sflowtrend.address.MacAddress;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.List;
import java.util.UUID;

/**
 * Get the virtual UUID of a host from the host table. The host is given either by
 * a field, or by a UUID, a host name or a MAC address.
 */
public class UuidFunction extends HostFunction {
    /**
     * The operator name for the function.
     */
    private static final String uuidName = "getUuid";
    
    /**
     * Create a prototype instance.
     */
    UuidFunction() {
    }
    
    /**
     * {@inheritDoc}
     * @param displayName   {@inheritDoc}
     * @param address       {@inheritDoc}
     */
    public UuidFunction(final LocalisedString displayName, final SFlowField address) {
        super(displayName, address);
    }
    
    /**
     * {@inheritDoc}
     * @param displayName   {@inheritDoc}
     * @param uuid          {@inheritDoc}
     */
    public UuidFunction(final LocalisedString displayName, final UUID uuid) {
        super(displayName, uuid);
    }
    
    /**
     * {@inheritDoc}
     * @param displayName   {@inheritDoc}
     * @param hostName      {@inheritDoc}
     */
    public UuidFunction(final LocalisedString displayName, final String hostName) {
        super(displayName, hostName);
    }
    
    /**
     * {@inheritDoc}
     * @param displayName   {@inheritDoc}
     * @param host          {@inheritDoc}
     */
    public UuidFunction(final LocalisedString displayName, final MacAddress host) {
        super(displayName, host);
    }
    
    /**
     * {@inheritDoc}
     * @param displayName   {@inheritDoc}
     * @param args          {@inheritDoc}
     */
    @Override
    public UuidFunction create(final LocalisedString displayName, final List<Object> args) throws IllegalParameterException {
        // Exactly one argument: a field, a UUID, a host name or a MAC address.
        if (args.size() != 1) {
            throwArgCount("create");
            return null;
        }
        Object obj = args.get(0);
        // The checks run in this order: field, UUID, string, MAC address. A string that parses as
        // a MAC address is therefore looked up by address rather than by name.
        if (obj instanceof SFlowField) {
            return new UuidFunction(displayName, (SFlowField) obj);
        } else if (obj instanceof  UUID) {
            return new UuidFunction(displayName, (UUID) obj);
        } else if (obj instanceof String) {
            try {
                // The string is parsed twice; only a parse that yields a MAC address is treated as
                // one, and any other address or parse failure falls back to a host name.
                if (AbstractAddress.fromString((String) obj) instanceof MacAddress) {
                    return new UuidFunction(displayName, (MacAddress) AbstractAddress.fromString((String) obj));
                }
            } catch (IllegalAddressException iae) {
            }
            // Any string that is not a MAC address becomes a host name, so this branch never
            // reaches the error below.
            return new UuidFunction(displayName, (String) obj);
        } else if (obj instanceof MacAddress) {
            // A MAC address given directly needs no parsing.
            return new UuidFunction(displayName, (MacAddress) obj);
        }
        // Any other type, a number for example, is rejected, since it is neither a key nor a host.
        throwNotKeyOrHost("create", obj);
        return null;
    }
    
    /**
     * {@inheritDoc}
     * @return  The operator name for the function.
     */
    @Override
    public String getName2() {
        return uuidName;
    }
    
    /**
     * Evaluate the function against the query.
     * @param aggregator    The query we are running.
     * @param source        The aggregator item we are evaluating.
     * @return  The UUID found in the host table, or an empty string if the
     *          field value is of an unsupported type.
     * @throws QueryUnknownFieldException   Thrown if a triggering key is not present.
     */
    @Override
    public Object evaluate(final AggregatorSpec aggregator, final ValueSource source) throws QueryUnknownFieldException {
        // Fetched once per evaluation and used by whichever lookup applies.
        CanonicalHostTable hostTable = aggregator.getCanonicalHosts();
        // A bound field takes priority; the value read from it decides the lookup the same way the
        // constant arguments below do.
        if (address != null) {
            Object obj = source.readValue(address);
            if (obj instanceof UUID) {
                // The type of the field's value picks the lookup, so one field can hold UUIDs in
                // some rows and names in others.
                return hostTable.getVirtualUuid((UUID) obj);
            } else if (obj instanceof String) {
                return hostTable.getVirtualUuidByName((String) obj);
            } else if (obj instanceof MacAddress) {
                return hostTable.getVirtualUuidByAddress((MacAddress) obj);
            }
            // A field value of any other type, including null, yields an empty string rather than
            // an error.
            return "";
        } else if (uuid != null) {
            // Only the first non-null of uuid, hostName and host is used.
            return hostTable.getVirtualUuid(uuid);
        } else if (hostName != null) {
            return hostTable.getVirtualUuidByName(hostName);
        } else {
            // Reached when only the MAC address is bound; the prototype has nothing bound and
            // would pass null here.
            return hostTable.getVirtualUuidByAddress(host);
        }
    }
}
