package com.elbenia.sflowtrend.database.query.function;

/**
 * An accumulator for one or more unary values that contribute
 * to a count, sum, max, min, etc.
 */
public interface Accumulator extends Cloneable
	{
	/**
	 * Add the value of another accumulator to this one.
	 * @param b the accumulator to add
	 */
	void add(Accumulator b);

	/**
	 * Multiply this value to convert to a percentage value
	 * scaled to 100000.
	 * @param total The total
	 * @return a long that represents the percent in 1000ths. (percentage is 100*value/total).
	 */
	long percentOf(long total);

	/**
	 * Scale this value by an arbitrary constant.
	 * @param scale the scaling factor
	 */
	void scale(double scale);

	/**
	 * Get a clone of this accumulator.
	 * @return an independent copy of this accumulator
	 */
	Accumulator clone();
	}
