package com.elbenia.sflowtrend.core;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Utilities for handling length prefixed strings.
 */
public class PrefixedStrings {
	/** The maximum length of a prefixed character string */
	private static final int MAX_LENGTH = 255;
	
	/**
	 * Reads a length prefixed character string from a byte buffer.
	 * The length prefix is an unsigned byte, giving a maximum length of 255.
	 * 
	 * @param 	buffer	the buffer to read from
	 * @return	the string read
	 */
	public static String readString(ByteBuffer buffer) throws BufferUnderflowException {
		// Masking makes the prefix unsigned, 0 to 255. Each character takes two bytes, so a length
		// of 3 reads 7 bytes in total.
		final int length = buffer.get() & 0xFF;
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(buffer.getChar());
		}

		return builder.toString();
	}
	
	/**
	 * Writes a length prefixed character string to a data output.
	 * The length prefix is an unsigned byte, giving a maximum length of 255.
	 * 
	 * @param 	buffer	the output to write to
	 * @param 	value	the value to write
	 */
	public static void writeString(DataOutput buffer, String value) throws IOException {
		// truncate if too long
		if (value.length() > MAX_LENGTH) {
			// Keeps the length within one unsigned byte; a 300-character value is written as its
			// first 255 characters.
			value = value.substring(0, MAX_LENGTH);
		}

		buffer.writeByte(value.length());
		// Writes each char as two bytes, matching getChar() in readString.
		buffer.writeChars(value);
	}
}
