package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.Counter;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A function that combines the value supplied by the aggregator with the
 * value of a wrapped expression.
 */

public abstract class ArithmeticFunction extends AbstractLongValueFunction {
    
    /**
     * The expression we are wrapping.
     */
    protected ValueExpression operand;
    
    private int cachedHash;
    
    /**
     * Construct a prototype.
     * @param labelText     The descriptive name of the function.
     * @param paramNames    The names of the parameters for the function.
     */
    protected ArithmeticFunction(final LocalisedString labelText, final String... paramNames) {
        super(labelText, false, paramNames);
        // The prototype has no operand, so its hash comes from the name alone; the operand
        // constructor replaces it.
        cachedHash = getName2().hashCode();
    }
    
    /**
     * Construct an instance of the function.
     * @param labelText    The descriptive name of the function.
     * @param expression    The function argument to modify.
     * @param paramNames    The names of the parameters for the function.
     */
    protected ArithmeticFunction(final LocalisedString labelText, final ValueExpression expression, final String... paramNames) {
        this(labelText, paramNames);
        this.operand = expression;
        // An operand of null would throw here, so bound instances always have an operand.
        cachedHash = getName2().hashCode() ^ expression.hashCode();
    }

    /**
     * Create the function from its list of arguments. There must be exactly
     * one argument and it must be a value expression.
     * @param label         The descriptive name for the function.
     * @param args          The list of arguments to the function.
     * @return  The function for the supplied arguments.
     * @throws IllegalParameterException    Thrown if an argument is not valid.
     */
    @Override
    public AbstractFunction create(final LocalisedString label, final List<Object> args) throws IllegalParameterException {
        if (args.size() != 1) {
            throwArgCount("create");
            return null;
        }

        Object obj = args.get(0);
        // Only a value expression is accepted; literals and fields in any other form are rejected.
        if (obj instanceof ValueExpression) {
            return createWith(label, (ValueExpression) obj);
        }
        rejectValueArgument("create", obj);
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
        // A non-string first element means no label was given; unlike the address and host
        // functions, a leading string is taken as a label whatever the list length, and an empty
        // list throws on get(0).
        if (!(parameters.get(0) instanceof String)) {
            return create(null, parameters);
        } else {
            return create(new LocalisedString(ServerResource.class, (String) parameters.get(0)), parameters.subList(1, parameters.size()));
        }
    }

    /**
     * Create the function bound to an expression.
     * @param displayName   The descriptive name for the function.
     * @param expr          The expression for the function.
     * @return  The function bound to the expression.
     */
    protected abstract ArithmeticFunction createWith(LocalisedString displayName, ValueExpression expr);
    
    /**
     * Combine the accumulator-based value with the value yielded by the
     * sub-expression.
     * @param value1    The value yielded from the expression.
     * @param value2    The value supplied by the aggregator subsystem.
     * @return  The value to record for the required field.
     */
    protected abstract long combine(long value1, long value2);
    
    /**
     * Get the value of the expression.
     * @param source        The data we are working on.
     * @return  The function's result.
     * @throws QueryUnknownFieldException   Thrown if a required field is missing.
     */
    @Override
    public long evaluateLong(final Counter source) throws QueryUnknownFieldException {
        // The operand's value is passed first and the aggregator's value second, matching the
        // parameter order of combine.
        return combine(source.getValueFor(operand), source.getLongValue());
    }

    /**
     * Get the keys used in the argument that we bind.
     * @return  The set of keys - this is typically the keys of any field
     *          values in the bound arguments.
     */
    @Override
    public Set<SFlowField> getKeys() {
        // These delegations assume a bound operand; called on the prototype they would throw.
        return operand.getKeys();
    }
    
    /**
     * Get the accumulator flag values used by the function.
     * @return  The set of flags used by the wrapped expression.
     */
    @Override
    public Set<ValueField> getFlags() {
        return operand.getFlags();
    }
    
    /**
     * Get the internal function values needed to argument this function.
     * @return  The set of functions this one depends upon.
     */
    @Override
    public Set<AccumulatorFunction> getSources() {
        return operand.getSources();
    }
    
    /**
     * Get a string representing the function call and bound arguments.
     * @param locale    The language extensions.
     * @return  A descriptive string for the function call.
     */
    @Override
    public String getLabel(final Locale locale) {
        if (operand != null) {
            StringBuilder sb = new StringBuilder(getName2());
            sb.append('(');
            appendLabel(locale, sb).append(operand.getLabel(locale)).append(')');
            return sb.toString();
        }
        return describeSignature();
    }

    /**
     * Get the scaling factor for numeric results.
     * @return  the scaling factor.
     */
    @Override
    public int getScale() {
        // Results keep the operand's scale, so combine must return values in that scale.
        return operand.getScale();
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
        if (obj instanceof ArithmeticFunction) {
            ArithmeticFunction other = (ArithmeticFunction) obj;
            // The operand's hash is folded into the cached hash, so equal operands must have equal
            // hashes for this equals to stay consistent.
            return getName2().equals(other.getName2()) && equalsNullSafe(this.operand, other.operand);
        }
        return false;
    }
}
