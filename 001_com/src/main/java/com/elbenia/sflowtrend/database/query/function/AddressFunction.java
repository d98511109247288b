package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.address.IllegalAddressException;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An abstract base class for functions that operate on network addresses.
 */
public abstract class AddressFunction extends BaseResolver {
    
    /**
     * The field to get the value for.
     */
    protected SFlowField address = null;
    
    /**
     * The value of the network address.
     */
    protected AbstractAddress value = null;
    
    /**
     * A hash value cached from the signature and the address field it is using.
     */
    private int cachedHash;
    
    /**
     * Construct an address function for an unbound field.
     * @param displayName   The descriptive function name.
     * @param signature     The formal function name.
     */
    protected AddressFunction(final LocalisedString displayName, final String signature) {
        super(displayName, false, signature);
        // The prototype is bound to nothing, so its hash comes from the operator name alone; the
        // binding constructors below replace it.
        cachedHash = getName2().hashCode();
    }
    
    /**
     * Construct an address function that gets its value from a dedicated field.
     * @param displayName   The descriptive function name.
     * @param key           The field to get the address from.
     * @param signature     The formal function name.
     */
    public AddressFunction(final LocalisedString displayName, final SFlowField key, final String signature) {
        this(displayName, signature);
        this.address = key;
        // Cached once because the field is set only here; a key of null would throw here before
        // any hash is stored.
        cachedHash = getName2().hashCode() ^ key.hashCode();
    }
    
    /**
     * Construct an address function that always works on a specific address.
     * @param displayName   The descriptive function name.
     * @param where         The network address this function operates on.
     * @param signature     The formal function name.
     */
    public AddressFunction(final LocalisedString displayName, final AbstractAddress where, final String signature) {
        this(displayName, signature);
        this.value = where;
        // Mixing in the address lets two functions on different constant addresses usually land in
        // different buckets; equals still makes the final decision.
        cachedHash = getName2().hashCode() ^ value.hashCode();
    }

    /**
     * Create an address function from a list of parameters.
     * @param displayName   The descriptive function name.
     * @param args          The list of parameters.
     * @return  An address function bound to the parameters.
     * @throws IllegalParameterException
     */
    @Override
    public AbstractFunction create(final LocalisedString displayName, final List<Object> args) throws IllegalParameterException {
        // Exactly one argument is accepted; the throw helper is expected to raise, and the return
        // only satisfies the compiler.
        if (args.size() != 1) {
            throwArgCount("create");
            return null;
        }
        
        Object obj = args.get(0);
        // A field argument is tried first, so a field object is never parsed as an address string.
        if (obj instanceof SFlowField) {
            return withAddress(displayName, (SFlowField) obj);
        }
        if (obj instanceof String) {
            // A string that does not parse as an address is swallowed here and falls through to
            // the key-or-address error below, so the caller sees one error for both cases.
            try {
                return withLocation(displayName, AbstractAddress.fromString((String) obj));
            } catch (IllegalAddressException e) {
            }
        }
        throwNotKeyOrAddress("create", obj);
        return null;
    }
    
    /**
     * Use the parameter list to create a function.
     * @param parameters    The parameters for the function.
     * @return  The new function bound to the parameters.
     * @throws IllegalParameterException
     */
    @Override
    public AbstractFunction withArgs(final List<Object> parameters) throws IllegalParameterException {
        // Only a two-element list whose first element is a string is read as (label, argument);
        // any other shape is passed whole to create, which rejects counts other than one.
        if (parameters.size() == 2 && parameters.get(0) instanceof String) {
            return create(new LocalisedString(ServerResource.class, (String) parameters.get(0)), parameters.subList(1, parameters.size()));
        }
        return create(null, parameters);
    }

    /**
     * Construct a function that retrieves the value from a dedicated field.
     * @param displayName   The descriptive function name.
     * @param key           The field to get the address from.
     * @return  The function with the address field bound.
     */
    protected abstract AddressFunction withAddress(LocalisedString displayName, SFlowField key);
    
    /**
     * Construct a function that operates on a constant address.
     * @param displayName   The descriptive function name.
     * @param where         The address to always use.
     * @return  The function with the constant address bound.
     */
    protected abstract AddressFunction withLocation(LocalisedString displayName, AbstractAddress where);

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel(final Locale locale) {
        // Field binding is checked before the constant address, so the field wins in the label if
        // both were ever set.
        if (address != null) {
            StringBuilder sb = new StringBuilder(getName2());
            sb.append('(');
            appendLabel(locale, sb).append(address.getLabel(locale)).append(')');
            return sb.toString();
        }
        if (value != null) {
            StringBuilder sb = new StringBuilder(getName2());
            sb.append('(');
            appendLabel(locale, sb).append('"').append(value.toString()).append("\")");
            return sb.toString();
        }
        return describeSignature();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<SFlowField> getKeys() {
        // A constant-address function reads no fields, so it reports an empty key set.
        if (address != null) {
            return EnumSet.of(address);
        }
        return EnumSet.noneOf(SFlowField.class);
    }    

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return cachedHash;
    }
    
    /**
     * Test if this object is the same thing as another object.
     * @param obj   The other object.
     * @return  True if we are the same thing, false otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof AddressFunction) {
            AddressFunction other = (AddressFunction) obj;
            // Fields are compared by identity, which matches equals for enum constants; the name
            // check keeps different subclasses sharing a field from comparing equal.
            return getName2().equals(other.getName2())
                    && this.address == other.address 
                    && equalsNullSafe(this.value, other.value);
        }
        return false;
    }
}
