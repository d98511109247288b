package com.elbenia.sflowtrend.support;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Helper functions for reading and writing length-prefixed strings.
 */
public class StringIo
{
	private static final int MAX_LENGTH = 255;
	
	/**
	 * Reads a string from the current position in the buffer.
	 * @param buffer the buffer to read the string from
	 */
	public static String readString(ByteBuffer buffer) throws BufferUnderflowException
	{
		// The length is a single unsigned byte (0 to 255), which is why writeString truncates at
		// MAX_LENGTH.
		int length = buffer.get() & 0xff;
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; ++i)
			builder.append(buffer.getChar());
		return builder.toString();
	}
	
	
	/**
	 * Write out a string to a DataOutput, truncated to at most 255 characters.
	 * @param output the DataOutput to write the string to.
	 * @param string the string to write
	 */
	public static void writeString(DataOutput output, String string) throws IOException
	{
		if (string.length() > MAX_LENGTH)
			string = string.substring(0, MAX_LENGTH);
		
		// writeByte keeps only the low 8 bits, so the length must not exceed 255.
		output.writeByte(string.length());
		output.writeChars(string);
	}
}
