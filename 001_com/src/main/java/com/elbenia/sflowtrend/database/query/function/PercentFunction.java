/*
 * Computes each group's share of a value field as a percentage scaled by 1000. Every PercentValue
 * accumulator reads the raw field value for its sample and adds it both to itself and to the
 * enclosing function's running total, so all accumulators made by one function instance share one
 * denominator. percentOf later divides by that shared total, which must be complete before results
 * are read. normalize yields a fresh copy whose total starts at zero, giving a separate
 * accumulation run.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query.ValueUnit;
import com.elbenia.sflowtrend.support.LocalisedString;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A function that calculates the percent of the total for a numeric value.
 */
public class PercentFunction extends AccumulatorFunction
	{
	private static final String PERCENT_TAG = "percent";
	private static final String valueFieldTag = "valueField";

	/**
	 * Null only in the registry prototype; getLabel then falls back to the signature.
	 */
	private ValueField valueField;
	private int hash;
	/**
	 * Running sum of every raw value read by this instance's accumulators; merging accumulators
	 * with add does not change it.
	 */
	private long total = 0;

	PercentFunction()
		{
		super(null, false, valueFieldTag);
		hash = getName2().hashCode();
		valueField = null;
		}

	public PercentFunction(LocalisedString label, ValueField vf)
		{
		super(label, false, valueFieldTag);
		valueField = vf;
		hash = getName2().hashCode() ^ vf.hashCode();
		}

	/**
	 * Copy constructor used by normalize; it keeps the label, field and hash but starts a new
	 * total at zero.
	 */
	private PercentFunction(PercentFunction fn)
		{
		super(fn.label, false, valueFieldTag);
		valueField = fn.valueField;
		hash = fn.hash;
		}

	@Override
	public AbstractFunction create(LocalisedString label, List<Object> argList)
			throws IllegalParameterException
		{
		// Only the first argument is examined, and it must be a ValueField; anything else is
		// rejected through rejectValueArgument.
		Object o = argList.get(0);
		if (o instanceof ValueField)
			return new PercentFunction(label, (ValueField) o);
		else
			rejectValueArgument("create", o);

		return null;
		}

	@Override
	public AbstractFunction withArgs(List<Object> argList)
			throws IllegalParameterException
		{
		// A leading string argument becomes a resource-backed label and the remaining arguments go
		// to create; otherwise the list is passed unchanged with no label.
		if ((argList.size() != 0) && (argList.get(0) instanceof String))
			return create(new LocalisedString(ServerResource.class, (String) argList.get(0)), argList.subList(1, argList.size()));
		else
			return create(null, argList);
		}

	@Override
	public AccumulatorFunction normalize()
		{
		return new PercentFunction(this);
		}

	@Override
	public Accumulator newAccumulator(ValueSource predicate, Cursor sample)
			throws QueryUnknownFieldException
		{
		return new PercentValue(predicate, sample);
		}

	@Override
	public Accumulator newAccumulatorFor(ValueSource predicate, Cursor sample,
			boolean even) throws QueryUnknownFieldException
		{
		// The even flag plays no part here; both entry points build the same kind of accumulator.
		return newAccumulator(predicate, sample);
		}


	@Override
	public int getScale()
		{
		// Uses the decimal count of the percent base unit, matching the scaled integers from
		// percentOf.
		return ValueUnit.BaseUnit.percent.getDecimals();
		}

	@Override
	public Set<SFlowField> getKeys()
		{
		return valueField.getKeys();
		}

	@Override
	public ValueUnit getUnit()
		{
		return new ValueUnit(ValueUnit.BaseUnit.percent);
		}

	@Override
	public String getLabel(Locale l)
		{
		if (valueField != null)
			{
			StringBuilder b = new StringBuilder(getName2());
			b.append('(');
			appendLabel(l, b).append(valueField.getLabel(l));
			b.append(')');
			return b.toString();
			}
		else
			return describeSignature();
		}

	@Override
	public String getName2()
		{
		return PERCENT_TAG;
		}

	@Override
	public int hashCode()
		{
		return hash;
		}

	@Override
	public boolean equals(Object o)
		{
		if (o instanceof PercentFunction)
			{
			PercentFunction f = (PercentFunction) o;
			// Only the value field is compared, so two percent functions over the same field are
			// equal whatever their labels.
			return equalsNullSafe(valueField, f.valueField);
			}

		return false;
		}

	/**
	 * An inner class, so each accumulator reads the field and updates the total of the function
	 * instance that made it.
	 */
	private class PercentValue implements Accumulator
		{
		long value;

		PercentValue(ValueSource predicate, Cursor sample)
				throws QueryUnknownFieldException
			{
			value = sample.getRawField(valueField, predicate);
			// This runs for every accumulator created, so the shared total counts every sample
			// value read, not only those kept separate after merging.
			total += value;
			}

		@Override
		public void add(Accumulator arg)
			{
			if (arg instanceof PercentValue)
				{
				PercentValue b = (PercentValue) arg;
				// Merging adds only the value; an accumulator of another type is silently ignored.
				value += b.value;
				}
			}

		/**
		 * The total parameter is ignored and the enclosing instance's total is used. For example,
		 * value 25 with total 200 gives 12500, meaning 12.5%. A total of 0 gives 0.
		 */
		@Override
		public long percentOf(long total)
			{
			if (PercentFunction.this.total == 0)
				return 0;
			return (value * 100*1000) / PercentFunction.this.total; // scaled to percent*1000
			}

		@Override
		public void scale(double scale)
			{
			// Divides by the factor rather than multiplying, truncating toward zero; for example
			// value 250 with scale 2.0 becomes 125.
			value = (long) ((double) value / scale);
			}

		@Override
		public Accumulator clone()
			{
			try
				{
				// Object.clone copies the value field and keeps the same enclosing function, so
				// the copy still shares its total.
				return (Accumulator) super.clone();
				}
			catch (CloneNotSupportedException e)
				{
				Debugger.reportInternalError("Percent.PercentValue.clone", e);
				return null;
				}
			}

		@Override
		public String toString()
			{
			// The argument is ignored by percentOf, so this prints the same scaled percentage it
			// would report.
			return String.valueOf(percentOf(0));
			}
		}
	}
