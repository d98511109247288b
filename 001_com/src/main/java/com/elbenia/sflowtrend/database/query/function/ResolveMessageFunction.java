package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.query2.HostIdentifierKind;
import com.elbenia.sflowtrend.query2.InterfaceAttribute;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.List;

/**
 * A function that yields a localised message in which any agent interface
 * arguments are replaced by their resolved values; anything other than a
 * message yields an empty string.
 */

public class ResolveMessageFunction extends ResolveAgentInterface {
    
    /**
     * The name of the function for reference in select/group statements.
     */
    private static final String resolveMessageName = "resolveMessage";
    
    /**
     * Create a prototype instance.
     */
    ResolveMessageFunction() {
    }
    
    /**
     * Construct an instance of the function to work on a field.
     * @param displayName       The descriptive name for the function.
     * @param key               The field to resolve to a name.
     * @param resolverType      The kind of name resolution to perform.
     * @param selector          The way conflicts are resolved.
     */
    public ResolveMessageFunction(final LocalisedString displayName, final SFlowField key, final HostIdentifierKind resolverType, final InterfaceAttribute selector) {
        super(displayName, key, resolverType, selector);
    }
    
    /**
     * Instantiate a field-based resolver from an input parameter list.
     * @param displayName   The descriptive name for the function.
     * @param key           The key to generate the address from.
     * @param resolverType  The kind of name resolution to perform.
     * @param args          The list of input arguments.
     * @return  A resolver for the given key name and arguments.
     * @throws IllegalParameterException Thrown if an invalid parameter is
     *          supplied to the function.
     */
    @Override
    protected ResolveMessageFunction createFromField(final LocalisedString displayName, final SFlowField key, final HostIdentifierKind resolverType, final List<Object> args) throws IllegalParameterException {
        // Exactly one extra argument is required, the conflict resolution selector.
        if (args.size() == 1) {
            return new ResolveMessageFunction(displayName, key, resolverType, parseResolution(args.get(0)));
        }
        throwArgCount("create");
        return null;
    }
    
    /**
     * Construct an agent function based on the value encapsulated in another
     * function.
     * @param displayName       The descriptive name for the function.
     * @param expr              The binding expression to resolve the host agent
     *                          address from.
     * @param resolverType      The kind of name resolution to perform.
     * @param selector          The way conflicts are resolved.
     */
    protected ResolveMessageFunction(final LocalisedString displayName, final BaseResolver expr, final HostIdentifierKind resolverType, final InterfaceAttribute selector) {
        super(displayName, expr, resolverType, selector);
    }
    
    /**
     * Instantiate a function-based resolver from an input parameter list.
     * @param displayName   The descriptive name for the function.
     * @param expr          The expression to generate the address from.
     * @param resolverType  The kind of name resolution to perform.
     * @param args          The list of input arguments.
     * @return  A resolver for the given expression and arguments.
     * @throws IllegalParameterException Thrown if an invalid parameter is
     *          supplied to the function.
     */
    @Override
    protected ResolveMessageFunction createFromFunction(final LocalisedString displayName, final BaseResolver expr, final HostIdentifierKind resolverType, final List<Object> args) throws IllegalParameterException {
        if (args.size() == 1) {
            return new ResolveMessageFunction(displayName, expr, resolverType, parseResolution(args.get(0)));
        }
        throwArgCount("create");
        return null;
    }
    
    /**
     * Get the function's operator name.
     * @return  The operator name.
     */
    @Override
    public String getName2() {
        return resolveMessageName;
    }
    
    /**
     * Resolve the value of the function's field.
     * @param aggregator        The query we are working on.
     * @param map               The agent table for the row.
     * @param source            The query results for the current row.
     * @param addressTable      A pre-defined table of any addresses referenced
     *                          in the addresses field.
     * @return  The resolved value.
     * @throws QueryUnknownFieldException 
     */
    @Override
    public Object resolveValue(final AggregatorSpec aggregator, final AgentInterfaceMap map, final ValueSource source, final Cursor addressTable) throws QueryUnknownFieldException {
        // The value comes from the bound field or expression through the base resolver; only a
        // localised message is handled further.
        Object obj = fetchParamValue(aggregator, map, source, addressTable);

        if (obj instanceof LocalisedString) {
            // The message is cloned before its arguments are replaced, so the stored value is left
            // unchanged; this holds only if clone does not share the argument array.
            LocalisedString txt = ((LocalisedString) obj).clone();
            Object[] params = txt.getArgs();
            if (params != null) {
                for (int i = 0; i < params.length; ++i) {
                    if (params[i] instanceof AgentInterface) {
                        // Only agent interface arguments are resolved; all other arguments stay as
                        // they were.
                        params[i] = buildResult(aggregator, (AgentInterface) params[i]);
                    }
                }
            }
            
            return txt;
        } else {
            // Anything that is not a message, including null, yields an empty string.
            return "";
        }
    }
    
    /**
     * Test to see if the specified object has the same definition as us.
     * @param obj   The object to test.
     * @return  True if the object represents the same function we do, false
     *          if it is for some other function.
     */
    @Override
    public boolean equals(final Object obj) {
        // The type check keeps a different resolver subclass from matching even when the base
        // resolver fields are equal.
        return obj instanceof ResolveMessageFunction && super.equals(obj);
    }
}
