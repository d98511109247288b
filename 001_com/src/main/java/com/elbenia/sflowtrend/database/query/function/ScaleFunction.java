/*
 * Multiplies a numeric operand by a constant factor while keeping the result as an integer. The
 * constructor splits a factor below 1 into a power-of-ten shift and a scaled factor of at least 1,
 * so combine multiplies by that scaled factor and getScale reports the extra decimals alongside
 * the operand's own. create takes exactly a value expression and a Double, the two-argument path
 * replacing createWith. Equality adds the factor to whatever the parent class compares.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.ValueUnit;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.List;
import java.util.Locale;

/**
 * A function that applies a fixed multiplier to a numeric value.
 */
public class ScaleFunction extends ArithmeticFunction
	{
	private static final String SCALE_TAG = "scale";
	private static final String valueTag = "value";
	private static final String factorTag = "factor";

	/**
	 * The factor as given, used for the unit, the label and equality.
	 */
	private double factor;
	/**
	 * The factor multiplied by a power of ten so it is at least 1 and integer multiplication keeps
	 * precision.
	 */
	private double scaledFactor;
	/**
	 * Number of decimal places the result carries: those introduced by scaling the factor plus the
	 * operand's scale.
	 */
	private int shift;

	/**
	 * Registry prototype: no operand, and factor, scaledFactor and shift all left at zero.
	 */
	ScaleFunction()
		{
		super(null, valueTag, factorTag);
		}

	public ScaleFunction(LocalisedString label, ValueExpression operand, double factor)
		{
		super(label, operand, valueTag, factorTag);
		this.factor = factor;
		if (factor < 1.0)
			{
			// For example factor 0.008: log10 gives about -2.1, floor gives -3, so shift is 3 and
			// scaledFactor is 8.0, meaning each result carries three more decimals.
			shift = -(int) Math.floor(Math.log10(factor));
			scaledFactor = factor * Math.pow(10, shift);
			}
		else
			{
			shift = 0;
			// A factor of 1 or more, such as 2.5, is applied directly with no added decimals.
			scaledFactor = factor;
			}
		shift += operand.getScale();
		}

	public ScaleFunction(ValueExpression operand, double factor)
		{
		this(null, operand, factor);
		}

	@Override
	public AbstractFunction create(LocalisedString label, List<Object> argList)
			throws IllegalParameterException
		{
		// Requires exactly two arguments: a value expression then a Double, checked in that order
		// so the first bad argument is the one reported.
		if (argList.size() == 2)
			{
			Object o1 = argList.get(0);
			Object o2 = argList.get(1);
			if (o1 instanceof ValueExpression)
				{
				if (o2 instanceof Double)
					return new ScaleFunction(label, (ValueExpression) o1, (Double) o2);
				else
					throwNotDouble("create", o2);
				}
			else
				rejectValueArgument("create", o1);
			}
		else
			throwArgCount("create");

		return null;
		}

	@Override
	protected ArithmeticFunction createWith(LocalisedString label, ValueExpression operand)
		{
		assert false : "AbstractUnaryValue.create: should not be called";
		return null;
		}

	@Override
	public String getName2()
		{
		return SCALE_TAG;
		}

	@Override
	public ValueUnit getUnit()
		{
		return new ValueUnit(operand.getUnit(), factor);
		}

	@Override
	protected long combine(long v1, long v2)
		{
		// The second value plays no part; only the operand value is scaled. For example v1 40 with
		// scaledFactor 8.0 gives 320, read with the extra decimals from getScale.
		return (long)(v1 * scaledFactor);
		}

	@Override
	public int getScale()
		{
		return shift;
		}

	@Override
	public String getLabel(Locale l)
		{
		if (operand != null)
			{
			StringBuilder b = new StringBuilder(getName2());
			b.append('(');
			appendLabel(l, b).append(operand.getLabel(l));
			// The factor is printed in Java double form, for example 0.008.
			b.append(", ").append(factor);
			b.append(')');
			return b.toString();
			}
		else
			return describeSignature();
		}

	@Override
	public int hashCode()
		{
		// Rounding makes nearby factors such as 0.3 and 0.4 hash alike, which stays consistent
		// with equals since equal factors always round the same.
		return super.hashCode() ^ (int) Math.round(factor);
		}

	@Override
	public boolean equals(Object o)
		{
		return super.equals(o)
				&& (this.factor == ((ScaleFunction) o).factor);
		}
	}
