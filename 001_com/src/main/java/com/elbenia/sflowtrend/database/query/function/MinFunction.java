package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.support.LocalisedString;

/**
 * Calculate the minimum of two values.
 */
public class MinFunction extends AbstractBinaryValueFunction {
    /**
     * The name of the function.
     */
    private static final String minName = "min";
    
    /**
     * Shared with SumFunction, these names appear in the prototype signature.
     */
    private static final String firstParamName = "value1";
    private static final String secondParamName = "value2";
    
    /**
     * Create a prototype instance.
     */
    MinFunction() {
        // The prototype binds no operands; the parameter names only label its signature.
        super(null, firstParamName, secondParamName);
    }

    /**
     * {@inheritDoc}
     * @param displayName   {@inheritDoc}
     * @param first         {@inheritDoc}
     * @param second        {@inheritDoc}
     * @throws IllegalParameterException {@inheritDoc}
     */
    public MinFunction(final LocalisedString displayName, final ValueExpression first, final ValueExpression second) throws IllegalParameterException {
        // Max ignores the interval passed to combine, so it takes no part in the result.
        super(displayName, first, second, firstParamName, secondParamName);
    }

    /**
     * {@inheritDoc}
     * @param first     The first value to calculate the minimum of.
     * @param second    The second value to calculate the minimum of.
     * @throws IllegalParameterException    {@inheritDoc}
     */
    public MinFunction(final ValueExpression first, final ValueExpression second) throws IllegalParameterException {
        // A null display name leaves labelling to the operator name.
        this(null, first, second);
    }
    
    /**
     * {@inheritDoc}
     * @param displayName   {@inheritDoc}
     * @param first         {@inheritDoc}
     * @param second        {@inheritDoc}
     * @throws IllegalParameterException {@inheritDoc}
     */
    @Override
    protected AbstractBinaryValueFunction createBinary(final LocalisedString displayName, final ValueExpression first, final ValueExpression second) throws IllegalParameterException {
        // Rebuilt through the public constructor, so the operands pass through the superclass
        // constructor again, which can reject them with IllegalParameterException.
        return new MinFunction(displayName, first, second);
    }

    /**
     * {@inheritDoc}
     * @return  "min"
     */
    @Override
    public String getName2() {
        // Together with the parameter names, this is the form shown in the signature, e.g.
        // min(value1, value2).
        return minName;
    }

    /**
     * {@inheritDoc}
     * @param first     The first value to calculate the min of
     * @param second    The second value to calculate the min of.
     * @param interval  The time interval since the last row.
     * @return  The minimum of two values.
     */
    @Override
    protected long combine(final long first, final long second, long interval) {
        // No overflow can occur; equal inputs return that value, and negative values compare
        // normally.
        return Math.min(first, second);
    }
}
