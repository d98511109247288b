/*
 * Builds a getHostname function from one argument, which can be an SFlowField, a UUID, a
 * MacAddress or a String. A String that parses as a MAC address is treated as a MAC, and any other
 * String as a host name. At evaluation the query's canonical host table turns the argument into a
 * name. A field argument is read from each row and looked up by whatever type the row holds, while
 * a literal argument gives the same lookup for every row.
 */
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
 * Function to resolve external host references to hostnames
 *
 * A valid argument value to this function can refer to a Host Key in the database,
 * a host name or a MAC address.
 *
 */
public class HostnameFunction extends HostFunction {

    private static final String hostnameName = "getHostname";

    /**
     * Package-private no-argument instance that carries no host reference.
     */
    HostnameFunction() { }

    public HostnameFunction(LocalisedString description, SFlowField key) {
        super(description, key);
    }

    public HostnameFunction(LocalisedString description, UUID uuid) {
        super(description, uuid);
    }

    public HostnameFunction(LocalisedString description, String hostName) {
        super(description, hostName);
    }

    public HostnameFunction(LocalisedString description, MacAddress address) {
        super(description, address);
    }

    @Override
    public HostnameFunction create(LocalisedString description, List<Object> args) throws IllegalParameterException {
        // Exactly one argument is accepted.
        if (args.size() != 1) {
            throwArgCount("create");
            return null;
        }

        Object arg = args.get(0);

        if (arg instanceof SFlowField) {
            return new HostnameFunction(description, (SFlowField) arg);
        }

        if (arg instanceof UUID) {
            return new HostnameFunction(description, (UUID) arg);
        }

        if (arg instanceof String) {
            // first see if this is a MAC address...
            try {
                // Only a parse that yields a MacAddress creates the MAC form; any other address
                // type, or a parse failure, falls through to the host-name form.
                AbstractAddress address = AbstractAddress.fromString((String) arg);

                if (address instanceof MacAddress) {
                    return new HostnameFunction(description, (MacAddress) address);
                }
            } catch (IllegalAddressException cantBeConvertedToAnIPAddress) {
                // not an address: treat it as a hostname below
            }
            return new HostnameFunction(description, (String) arg);
        }

        if (arg instanceof MacAddress) {
            return new HostnameFunction(description, (MacAddress) arg);
        }

        // Reached only for argument types not handled above.
        throwNotKeyOrHost("create", arg);
        return null;
    }

    @Override
    public String getName2() {
        return hostnameName;
    }

    @Override
    public Object evaluate(AggregatorSpec query, ValueSource rs) throws QueryUnknownFieldException {
        CanonicalHostTable canon = query.getCanonicalHosts();

        // Checks the forms in order: per-row field (address), UUID, host name, then host.
        if (address != null) {
            // The row value's runtime type decides which canonical-table lookup is used.
            Object addressVersion = rs.readValue(this.address);

            if (addressVersion instanceof UUID) {
                return canon.getNameByUuid((UUID) addressVersion);
            } else if (addressVersion instanceof String) {
                return canon.getNameByNameKey((String) addressVersion);
            } else if (addressVersion instanceof MacAddress) {
                return canon.getNameByAddress((MacAddress) addressVersion);
            } else {
                // Row values of any other type, including null, give an empty string rather than a
                // lookup.
                return "";
            }
        } else if (uuid != null) {
            return query.getCanonicalHosts().getNameByUuid(uuid);
        } else if (hostName != null) {
            return query.getCanonicalHosts().getNameByNameKey(hostName);
        } else {
            // Reached when address, uuid and hostName are all null, so the lookup uses host.
            return query.getCanonicalHosts().getNameByAddress(host);
        }
    }
}
