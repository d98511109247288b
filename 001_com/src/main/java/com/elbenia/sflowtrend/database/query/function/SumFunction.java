package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.support.LocalisedString;

/**
 * Add up two values.
 */
public class SumFunction extends AbstractBinaryValueFunction {
    /**
     * The name of the function.
     */
    private static final String sumName = "sum";
    /**
     * Shared with MaxFunction, these names appear in the prototype signature.
     */
    private static final String firstParamName = "value1";
    private static final String secondParamName = "value2";
    
    /**
     * Create a prototype instance.
     */
    SumFunction() {
        super(null, firstParamName, secondParamName);
    }

    /**
     * {@inheritDoc}
     * @param displayName   {@inheritDoc}
     * @param first         {@inheritDoc}
     * @param second        {@inheritDoc}
     * @throws IllegalParameterException {@inheritDoc}
     */
    public SumFunction(final LocalisedString displayName, final ValueExpression first, final ValueExpression second) throws IllegalParameterException {
        // The interval passed to combine is ignored by this function.
        super(displayName, first, second, firstParamName, secondParamName);
    }

    /**
     * {@inheritDoc}
     * @param first     {@inheritDoc}
     * @param second    {@inheritDoc}
     * @throws IllegalParameterException {@inheritDoc}
     */
    public SumFunction(final ValueExpression first, final ValueExpression second) throws IllegalParameterException {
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
        return new SumFunction(displayName, first, second);
    }

    /**
     * {@inheritDoc}
     * @return  "sum"
     */
    @Override
    public String getName2() {
        return sumName;
    }

    /**
     * {@inheritDoc}
     * @param first    {@inheritDoc}
     * @param second   {@inheritDoc}
     * @param interval {@inheritDoc}
     * @return  The sum of the first and second values.
     */
    @Override
    protected long combine(final long first, final long second, final long interval) {
        // Plain long addition wraps silently on overflow; for example, Long.MAX_VALUE + 1 gives
        // Long.MIN_VALUE.
        return first + second;
    }
}
