package com.elbenia.sflowtrend.support;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Serialization of UUIDs as two longs, most significant first; <code>null</code> is written as
 * two zeros and read back as <code>null</code>, as DateSerialization does for dates.
 */
public class UuidCodec
{
	public static UUID readUuid(ByteBuffer in) throws BufferUnderflowException
	{
		// Needs 16 bytes remaining, most significant half first.
		long msb = in.getLong();
		long lsb = in.getLong();
		// The nil UUID, both halves zero, also reads back as null, so it cannot be told apart from
		// null.
		return (msb == 0 && lsb == 0) ? null : new UUID(msb, lsb);
	}

	public static void writeUuid(DataOutput out, UUID uuid) throws IOException
	{
		out.writeLong(uuid == null ? 0 : uuid.getMostSignificantBits());
		out.writeLong(uuid == null ? 0 : uuid.getLeastSignificantBits());
	}
}
