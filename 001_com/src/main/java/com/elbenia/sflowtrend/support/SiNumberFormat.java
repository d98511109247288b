package com.elbenia.sflowtrend.support;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/** 
 * Format numbers with K, M, G, T, P and E scale suffixes.
 * <p>
 * Scaling is either decimal (by 1000) or binary (by 1024). The scaled
 * value is rounded to three decimals before formatting.
 * </p>
 * <p>
 * Parsing is not supported.
 * </p>
 */
public class SiNumberFormat extends NumberFormat
{
	/** Scale prefixes, from micro to exa. */
	private static final String[] prefixes = { "\u00B5" /* micro */, "m", "" , "K", "M", "G", "T", "P", "E"};
	
	/** Starting scale for binary micro formatting: 1/(1024*1024). */
	private double binaryMicro = 1.0 / (1024.0 * 1024.0);
	
	/** Binary formatting. */
	private boolean binary;
	
	/** Scale per group, either 1024 or 1000. */
	private double base;
	
	/** Format numethric values. */
	private NumberFormat numberFormat;
	
	/** Number of fraction digits used by the private NumberFormat. */
	private int fractionDigits;
	
	/** Instantiate a format containing only prefixes in decimal format. */
	public SiNumberFormat(Locale loc)
	{ this(loc, false, -1); }
	
	/** Instantiate a format containing only prefixes.
	 * 
	 * @param binaryFormat  <code>true</code> to create a binary format 
	 */
	public SiNumberFormat(Locale loc, boolean binaryFormat)
	{ this(loc, binaryFormat, -1); }
	
	/** Instantiate a format containing only prefixes.
	 * 
	 * @param binaryFormat   <code>true</code> to create a binary format
	 * @param fractionDigits number of fraction digits, or <code>-1</code> 
	 *                       to choose them from the size of the number 
	 */
	public SiNumberFormat(Locale loc, boolean binaryFormat, int fractionDigits)
	{
		// Binary scaling divides by 1024 at each step, so 2048 is formatted as "2K"; decimal
		// scaling divides by 1000, so 2048 becomes "2.048K".
		this.binary = binaryFormat;
		if (binary)
			base = 1024.0;
		else
			base = 1000.0;
		
		numberFormat = NumberFormat.getNumberInstance(loc);
		this.fractionDigits = fractionDigits;
		// A fixed digit count pins both the minimum and the maximum; with -1 the maximum is chosen
		// for each number inside formatScaled.
		if (fractionDigits >= 0)
		{
			numberFormat.setMaximumFractionDigits(fractionDigits);
			numberFormat.setMinimumFractionDigits(fractionDigits);
		} else
			numberFormat.setMinimumFractionDigits(0);
	}
	
	@Override
	public StringBuffer format(double number, StringBuffer to, FieldPosition pos)
	{
		// Both public format methods call with micro set to false, so values below one get no "m"
		// or "µ" prefix.
		return formatScaled(number, to, false);
	}
	
	/**
	 * Format a long into the supplied buffer.
	 * 
	 * @param number   long to format
	 * @param to       string buffer to format number into
	 * @param pos      field position -- ignored
	 * @return         <code>to</code> string buffer with the appended representation
	 */
	@Override
	public StringBuffer format(long number, StringBuffer to, FieldPosition pos)
	{
		return formatScaled(number, to, false);
	}
	
	/** Parse a number from a string.
	 * 
	 * <p>
	 * This implementation cannot parse numbers back and always
	 * returns null.
	 * </p>
	 * 
	 * @param source     string to parse
	 * @param parsePosition parse position -- ignored
	 * @return              returned number -- set to NULL
	 */
	@Override
	public Number parse(String source, ParsePosition parsePosition)
	{ return null; }
	
	/**
	 * Format a number with a scale prefix, choosing the number of
	 * decimals from the size of the scaled value.
	 * <p>
	 * This method is limited to three decimals of precision.
	 * </p>
	 * 
	 * @param number    number to format.
	 * @param to        string buffer to format number into
	 * @param micro     <code>true</code> to start scaling from the micro prefix
	 */
	private StringBuffer formatScaled(double number, StringBuffer to, boolean micro)
	{
		// Index 2 is the empty prefix, and index 0 is micro.
		int index = 2; // index of the empty prefix by default 
		double scale = 1.0; // factor by which the number is divided
		if (micro) 
		{
			index = 0;
			if (binary)
				scale = binaryMicro; // 1 / (1024 x 1024)
			else
				scale = 1.0e-6; // micro
		}
		
		// scale up the number until a correct prefix is found
		double absNumber = Math.abs(number);
		// Scaling stops at the last prefix, "E", which values at or above base^6 keep.
		while (index < prefixes.length - 1 && !(absNumber/scale < base))
		{
			index++;
			scale *= base;
		}
		
		// now pick a representation for the number -- absNumber / scale  < base:
		// round the scaled value to three decimals
		double repNumber = Math.round(number * base / scale) / base;
		
		// adjust representation to change precision depending on the number size
		if (fractionDigits < 0)
		{
			// Here the shared NumberFormat is changed on each call, so a single instance must not
			// be used from several threads at once.
			if (repNumber < 10.0)
				numberFormat.setMaximumFractionDigits(3);
			else if (repNumber < 100.0)
				numberFormat.setMaximumFractionDigits(2);
			else
				numberFormat.setMaximumFractionDigits(1);
		}	
		
		to.append(numberFormat.format(repNumber)).append(prefixes[index]);
		return to;
	}
}
