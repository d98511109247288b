package com.elbenia.sflowtrend.support;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A couple of utility methods for the serialization of dates. 
 */
public class DateSerialization
{
	/**
	 * Read a date from a byte buffer.
	 * <p>
	 * Serialized dates must have been written with writeDate.
	 * </p>
	 * 
	 * @param in                    input ByteBuffer
	 * @return                      read date; <code>null</code> if the stored value is 0
	 * @throws BufferUnderflowException when the input has been exhausted
	 */
	public static Date readDate(ByteBuffer in)
		throws BufferUnderflowException
	{
		long time = in.getLong();
		// Zero is reserved for null, so a date exactly at the epoch reads back as null.
		if (time == 0) // meant to be used for NULL values
			return null;
		else
			return new Date(time);
	}
	
	/**
	 * Write a date into a DataOutput.
	 * <p>
	 * Dates are encoded as a long holding milliseconds since the epoch;
	 * <code>null</code> is encoded as 0.
	 * </p>
	 * 
	 * @param out      output DataOutput
	 * @param date     date to serialize
	 * @throws IOException on I/O error
	 */
	public static void writeDate(DataOutput out, Date date)
		throws IOException
	{
		// This writes the same 8-byte long layout that readDate consumes, as DataOutput.writeLong
		// and ByteBuffer.getLong both default to big-endian order.
		if (date == null)
			// null dates are written as 0
			out.writeLong(0l);
		else 
			out.writeLong(date.getTime());
	}

}
