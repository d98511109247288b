package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueUnit;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.Locale;

/**
 * Convert a value to a rate.
 */
public class RateFunction extends ArithmeticFunction
	{
	private static final String RATE_TAG = "rate";
	private static final String valueTag = "value";

	RateFunction()
		{
		super(null, valueTag);
		}

	public RateFunction(LocalisedString label, ValueExpression operand)
		{
		super(label, operand, valueTag);
		}

	public RateFunction(ValueExpression operand)
		{
		this(null, operand);
		}

	@Override
	protected ArithmeticFunction createWith(LocalisedString label, ValueExpression operand)
		{
		return new RateFunction(label, operand);
		}

	@Override
	public String getName2()
		{
		return RATE_TAG;
		}

	@Override
	public ValueUnit getUnit()
		{
		return new ValueUnit(operand.getUnit(), true);
		}

	@Override
	public int getScale()
		{
		// combine multiplies by 1000, which adds three decimal places to the operand's scale.
		return super.getScale() + 3;
		}

	@Override
	protected long combine(long v1, long v2)
		{
		// v2 is taken in thousandths, so v1 is scaled by a further 1000 before the division. For
		// example, v1 5 and v2 2000000 give 5000000/2000000 = 2. The division is done in
		// floating point so that the divisor is not truncated.
		return (long) ((v1 * 1000.0) * 1000.0 / v2);
		}

	@Override
	public String getShortLabel(Locale l)
		{
		if (label != null)
			return super.getShortLabel(l);
		else if (operand != null)
			return ValueField.labels.formatKey(l, RATE_TAG, operand.getShortLabel(l));
		else
			return describeSignature();
		}
	}
