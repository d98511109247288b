package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.address.MacAddress;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * A base class for functions that work on a host given by a field, a UUID,
 * a host name or a MAC address.
 */
public abstract class HostFunction extends BaseResolver implements ValueFunction {
    /**
     * Name for the key we support in the prototype function.
     */    
    private static final String defaultParamName = "uuidOrHostnameOrMAC";
    
   /**
    * The assigned field containing the host to work on. If this is null,
    * then the host is given by one of the other values.
    */
   protected SFlowField address = null;
   
   /**
    * An optional MAC address of the host to look up.
    */
   protected MacAddress host = null;
   
   /**
    * An optional UUID of the host to look up.
    */
   protected UUID uuid = null;
   
   /**
    * An optional name of a host to look up.
    */
   protected String hostName = null;
   
   private int cachedHash;
    
    /**
     * Construct a prototype instance of the function.
     */
    protected HostFunction() {
        super(null, false, defaultParamName);
        // The prototype binds nothing and hashes by name alone.
        cachedHash = getName2().hashCode();
    }
    
    public HostFunction(final LocalisedString labelText, final SFlowField address) {
        super(labelText, false, defaultParamName);
        this.address = address;
        // Each binding constructor sets exactly one of the four host sources, and a null argument
        // throws when the hash is computed.
        cachedHash = getName2().hashCode() ^ address.hashCode();
    }
    
    public HostFunction(final LocalisedString labelText, final UUID uuid) {
        super(labelText, false, defaultParamName);
        this.uuid = uuid;
        cachedHash = getName2().hashCode() ^ uuid.hashCode();
    }
    
    public HostFunction(final LocalisedString labelText, final String hostName) {
        super(labelText, false, defaultParamName);
        this.hostName = hostName;
        cachedHash = getName2().hashCode() ^ hostName.hashCode();
    }
    
    public HostFunction(final LocalisedString labelText, final MacAddress host) {
        super(labelText, false, defaultParamName);
        this.host = host;
        cachedHash = getName2().hashCode() ^ host.hashCode();
    }
    
    /**
     * Use the parameter list to create a function.
     * @param parameters    The parameters for the function.
     * @return  The new function bound to the parameters.
     * @throws IllegalParameterException
     */
    @Override
    public AbstractFunction withArgs(final List<Object> parameters) throws IllegalParameterException {
        // Only the (label, argument) two-element form is unwrapped; other lists go straight to
        // create.
        if (parameters.size() == 2 && parameters.get(0) instanceof String) {
            return create(new LocalisedString(ServerResource.class, (String) parameters.get(0)), parameters.subList(1, parameters.size()));
        }
        return create(null, parameters);
    }
    /**
     * Render the function call as a string.
     * @param locale    The locale we are using to render the string.
     * @return  A label representing the function with its arguments.
     */
    @Override
    public String getLabel(final Locale locale) {
        // The branches follow the same order the subclasses use: field, then UUID, host name and
        // MAC address; constants are quoted.
        if (address != null) {
            StringBuilder sb = new StringBuilder(getName2());
            sb.append('(');
            appendLabel(locale, sb).append(address.getLabel(locale)).append(')');
            return sb.toString();
        }
        if (uuid != null) {
            StringBuilder sb = new StringBuilder(getName2());
            sb.append('(');
            appendLabel(locale, sb).append('"').append(uuid).append("\")");
            return sb.toString();
        }
        if (hostName != null) {
            StringBuilder sb = new StringBuilder(getName2());
            sb.append('(');
            appendLabel(locale, sb).append('"').append(hostName).append("\")");
            return sb.toString();
        }
        if (host != null) {
            StringBuilder sb = new StringBuilder(getName2());
            sb.append('(');
            appendLabel(locale, sb).append('"').append(host).append("\")");
            return sb.toString();
        }
        return describeSignature();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<SFlowField> getKeys() {
        // Only a field-bound function reads a key from the row.
        if (address != null) {
            return EnumSet.of(address);
        }
        return EnumSet.noneOf(SFlowField.class);
    }    

    @Override
    public Object resolveValue(AggregatorSpec query, AgentInterfaceMap resolvers, ValueSource source, Cursor addressTable) throws QueryUnknownFieldException {
        // Resolver maps and the address table are not used; host lookups go through evaluate
        // alone.
        return evaluate(query, source);
    }

    @Override
    public boolean isDynamic() {
        return true;
    }
    
    /**
     * Compute a hash code that represents the object.
     * @return  A hash code.
     */
    @Override
    public int hashCode() {
        return cachedHash;
    }

    /**
     * Test to see if the supplied object is equal to this one.
     * @param obj   The object we are comparing against.
     * @return  True if this and the supplied object represent the same
     *          thing, false otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof HostFunction) {
            HostFunction other = (HostFunction) obj;
            // All four sources are compared, so the same host given as a UUID and as a MAC address
            // counts as different functions.
            return getName2().equals(other.getName2()) &&
                    equalsNullSafe(this.address, other.address) &&
                    equalsNullSafe(this.uuid, other.uuid) &&
                    equalsNullSafe(this.hostName,  other.hostName) &&
                    equalsNullSafe(this.host, other.host);
        }
        return false;
    }
}
