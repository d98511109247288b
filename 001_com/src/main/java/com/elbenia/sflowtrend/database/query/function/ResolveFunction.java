/*
 * Function named "resolve" with one argument: either a key field read from each row, or an address
 * literal parsed from a string when the function is created. For the key form, address values in
 * the row give their prefix, protocol descriptions give their description text and anything else
 * gives an empty string. The literal form returns the literal's prefix for every row. The label,
 * the key set, the hash and equality all follow whichever of the two forms is set.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.address.IllegalAddressException;
import com.elbenia.sflowtrend.address.ProtocolDescription;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Function that resolves a literal address or a key reference
 *
 */

public class ResolveFunction extends BaseResolver {

    private static final String resolveName         = "resolve";
    private static final String ipAddressOrPortName = "ipAddressOrPort";

    /**
     * Set only by the two argument constructors; key and literal are mutually exclusive, and the
     * no-argument instance has neither.
     */
    private int cachedHash;
    private SFlowField key          = null;
    private AbstractAddress literal = null;


    /**
     * Package-private instance with neither key nor literal; getLabel then shows the signature.
     */
    ResolveFunction() {
        super(null, false, ipAddressOrPortName);
    }

    public ResolveFunction(LocalisedString description, SFlowField key) {
        super(description, false, ipAddressOrPortName);

        this.key = key;

        // The hash mixes the function name with the key, or with the literal in the address
        // constructor.
        this.cachedHash = getName2().hashCode() ^ key.hashCode();
    }

    public ResolveFunction(LocalisedString description, AbstractAddress address) {
        super(description, false, ipAddressOrPortName);

        this.literal = address;

        this.cachedHash = getName2().hashCode() ^ address.hashCode();
    }

    @Override
    public ResolveFunction create(LocalisedString description, List<Object> args) throws IllegalParameterException {
        // Takes one argument: an SFlowField, or a String that AbstractAddress.fromString can
        // parse.
        if (args.size() == 1) {
            Object firstArg = args.get(0);

            if (firstArg instanceof SFlowField) {
                return new ResolveFunction(description, (SFlowField) firstArg);
            } else if (firstArg instanceof String) {
                try {
                    // A string that fails to parse is reported as neither a key nor an address.
                    return new ResolveFunction(description, AbstractAddress.fromString((String) firstArg));
                } catch (IllegalAddressException soLongAndThanksForAllTheFish) {
                    throwNotKeyOrAddress("create", firstArg);
                }
            } else {
                throwNotKeyOrAddress("create", firstArg);
            }
        } else {
            throwArgCount("create");
        }

        return null;
    }

    @Override
    public AbstractFunction withArgs(List<Object> args) throws IllegalParameterException {
        // A description is stripped only when there are exactly two arguments and the first is a
        // String; for example ["desc", "x"] builds the description from "desc" and calls create
        // with ["x"], while a lone ["x"] goes straight to create as an address.
        if (args.size() != 2 || !(args.get(0) instanceof String)) {
            return create(null, args);
        }

        return create(
            new LocalisedString(ServerResource.class, (String) args.get(0)),
            args.subList(1, args.size()));
    }

    @Override
    public String getName2() {
        return resolveName;
    }

    @Override public Object resolveValue(
        AggregatorSpec query, AgentInterfaceMap intfMap,
        ValueSource rs, Cursor log)
        throws QueryUnknownFieldException
    {
        // The key form is read per row; the literal form ignores the row.
        if (this.key != null) {
            Object sample = rs.readValue(this.key);

            if (sample instanceof AbstractAddress) {
                return ((AbstractAddress) sample).getPrefix();
            } else if (sample instanceof ProtocolDescription) {
                return ((ProtocolDescription) sample).getDescription();
            } else {
                return "";
            }
        } else {
            // Reached only when no key is set, so the literal is expected to be present here.
            return this.literal.getPrefix();
        }
    }

    @Override
    public String getLabel(Locale locale) {
        if (this.key != null) {
            StringBuilder sb = new StringBuilder(getName2());
            sb.append('(');
            appendLabel(locale, sb)
                .append(this.key.getLabel(locale))
                .append(')');
            return sb.toString();
        } else if (this.literal != null) {
            // The literal is shown inside double quotes after the name and the opening
            // parenthesis.
            StringBuilder sb = new StringBuilder(getName2());
            sb.append('(');
            appendLabel(locale, sb)
                .append('"')
                .append(this.literal)
                .append('"');
            return sb.toString();
        } else {
            return describeSignature();
         }
    }

    @Override
    public Set<SFlowField> getKeys() {
        // Only the key form depends on a row field; the literal form reports no keys.
        if (this.key != null) {
            return EnumSet.of(this.key);
        } else {
            return EnumSet.noneOf(SFlowField.class);
        }
    }

    @Override public int hashCode() {
        return this.cachedHash;
    }

    @Override public boolean equals(Object o) {
        if (o instanceof ResolveFunction) {
            ResolveFunction other = (ResolveFunction) o;
            // Equality rests on the key, compared by identity, and on the null-safe literal
            // comparison; the description is not compared.
            return
                this.key == other.key &&
                equalsNullSafe(this.literal, other.literal);
        }

        return false;
    }


}
