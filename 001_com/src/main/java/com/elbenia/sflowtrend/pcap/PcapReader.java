package com.elbenia.sflowtrend.pcap;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PcapReader reads a pcap file (which contains a header and headers for each packet),
 * and allows the packets to be retrieved in turn, updating the pacing according to the timestamps
 * in the file.
 * 
 * This is used for re-playing packets from a pcap file over UDP so that they can be analysed.
 * 
 * A pcap file is a simple binary format, with the header containing a "magic number"
 * (0xa1b2c3d4, swapped as 0xd4c3b2a1), a number of sanity checks (recorded file version,
 * time zone adjustment, snapshot length), and a field containing the link-layer type (Ethernet
 * or Linux SLL encapsulated UDP packets are expected here). It is followed by a list of packets,
 * each starting with a header (containing the timestamp, the fraction-of-a-second timestamp,
 * the captured length and the wire length). The link-layer, IP and UDP headers of each packet
 * are skipped, and the byte order of the file is detected from the magic number.
 */
class PcapReader
{	
	/** Magic number in the header. */
	public static final long MAGIC_NUMBER = 0xa1b2c3d4L;
	
	/** Link-layer type of Linux SLL captures. */
	private static final long LINUX_SLL_LINKTYPE = 'q';
	
	/** Length of the link-layer, IP and UDP headers in a Ethernet-encapsulated packet */
	private int headerLength = 42;
	
	/** Length of the link-layer, IP and UDP headers in a Linux SLL packet */
	private static final int SLL_HEADER_LENGTH = 44;
	
	/** The timestamp of the last packet sent */
	private long lastSeconds = 0;
	
	/** The fractional timestamp of the last packet sent */
	private long lastMicros = 0;
	
	/** The nanosecond timestamp of the next packet */
	private long nextSendNanos;
	
	/** Starting position of data in file (after the header) */
	private long dataStart;

	/** Whether bytes in the file are swapped */
	private boolean swapBytes = false;
	
	/** Whether the file is opened */
	boolean open = false;
	
	/** The input stream for reading the pcap file */
	private RandomAccessFile file;
	
	
	/**
	 * Creates a new PcapReader to read a pcap file from a RandomAccessFile stream
	 * @param file the pcap file to read
	 * @throws IOException if an IO exception occurs checking the pcap file
	 * @throws PcapException if there's an issue opening the pcap file
	 */
	public PcapReader(RandomAccessFile file) throws IOException, PcapException
	{
		this.file = file;
		
		// Read the pcap file header
		long magicNumber = readUInt32();
		// A length below 20 is checked only after the first four bytes have been read.
		if (file.length() < 20 || magicNumber == -1)
		{
			file.close();
			open = false;
			throw new PcapException("exception.notpcap");
		}
		// A byte-swapped magic number means the file was written in the opposite byte order, so
		// every later header field must be swapped too.
		if (swap32(magicNumber) == MAGIC_NUMBER) swapBytes = true;
		else if (magicNumber != MAGIC_NUMBER)
		{
			file.close();
			open = false;
			throw new PcapException("exception.notpcap");
		}
		
		file.skipBytes(2); // Major version
		file.skipBytes(2); // Minor version
		file.skipBytes(4); // Timezone
		file.skipBytes(4); // Sigfigs
		file.skipBytes(4); // Snaplen
		long linkType = readUInt32();
		if (swapBytes) linkType = swap32(linkType);
		
		// Check for a SLL raw link
		if (linkType == LINUX_SLL_LINKTYPE) headerLength = SLL_HEADER_LENGTH;
		
		// Store the starting location so we can loop
		dataStart = file.getFilePointer();
		
		open = true;
		nextSendNanos = System.nanoTime();
	}
	
	
	/**
	 * Rewinds back to the start of the pcap file so it can be re-read.
	 * @throws IOException
	 */
	public void rewind() throws IOException
	{
		lastSeconds = 0;
		lastMicros = 0;
		nextSendNanos = System.nanoTime();
		file.seek(dataStart);
	}
	
	
	/**
	 * Closes the PcapReader by closing the underlying stream.  The reader cannot be reopened and
	 * must be re-created.
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		open = false;
		file.close();
	}
	
	
	/**
	 * Reads the payload of the next packet from the file into the given buffer, returning the
	 * number of bytes read or <code>-1</code> at the end of the file.  The packet is timed
	 * so that we re-create the separation between packets.
	 */
	public int readPacket(byte[] buffer) throws IOException
	{
		long seconds, rawSeconds;
		if ((rawSeconds = readUInt32()) == -1) return -1;
		
		long micros, rawMicros;
		if ((rawMicros = readUInt32()) == -1) return -1;
		
		long length, rawLength;
		if ((rawLength = readUInt32()) == -1) return -1;
		
		// Skip the wire length
		if (file.skipBytes(4) < 4) return -1;

		// Skip past the header (either ethernet or SLL) and the IP and UDP headers
		if (file.skipBytes(headerLength) < headerLength) return -1;
		
		length = swapBytes ? swap32(rawLength) : rawLength;
		seconds = swapBytes ? swap32(rawSeconds) : rawSeconds;
		micros = swapBytes ? swap32(rawMicros) : rawMicros;
		
		// The first packet after opening or rewinding has no previous timestamp, so it is sent without delay
		long delay = 0;
		if (lastSeconds != 0)
		{
			// The pacing is cumulative from the first packet's send time rather than from the
			// current time, so sleep overruns do not build up drift across packets.
			nextSendNanos += (seconds - lastSeconds) * 1_000_000_000L + (micros - lastMicros) * 1000L;
			try
			{
				long now = System.nanoTime();
				long waitNanos = nextSendNanos - now;
				// The sleep takes milliseconds plus a nanosecond remainder below 1,000,000. For
				// example, 2,500,000 ns becomes a 2 ms sleep plus 500,000 ns.
				if (waitNanos > 0) Thread.sleep(waitNanos / 1_000_000, (int)(waitNanos % 1_000_000));
			}
			catch (InterruptedException ie)
			{
				Thread.currentThread().interrupt();
			}
		}
		
		lastSeconds = seconds;
		lastMicros = micros;
		
		int count = 0;
		int read = 0;
		// The captured length includes the headers that were already skipped, and the read is
		// capped to the buffer size so oversized packets are truncated.
		int readLength = Math.min((int)length - headerLength, buffer.length);
		while (count < readLength && read != -1)
		{
			read = file.read(buffer, count, readLength - count);
			// When read returns -1 the count drops by one, but the method then returns -1, so that
			// value is never used.
			count += read;
		}
		if (read == -1) return -1;
		
		// Skip whatever part of the packet did not fit into the buffer
		int skip = (int)length - headerLength - count;
		int result = -1;
		// The loop stops when skipBytes returns 0, which happens at end of file, so it cannot spin
		// forever.
		while (skip > 0 && result != 0)
		{
			result = file.skipBytes(skip);
			skip -= result;
		}
		return count;
	}
	
	
	/**
	 * Reads a UInt32 value from the file, or returns <code>-1</code> if there are not enough bytes left.
	 */
	private long readUInt32() throws IOException
	{
		long result = 0;
		int size = 4;
		
		// The remaining length is checked first, so a truncated record returns -1 instead of
		// reading partial bytes.
		if (file.length() - file.getFilePointer() < size)
			return -1;
		
		for (int i = 0; i < size; i++)
			result = (result << 8) | file.read() & 0xff;
		return result;
	}
	
	
	/**
	 * Swaps an 32-bit integer between little- and big-endian ordering.
	 * @param i the value to swap
	 * @return the swapped integer (changed from big-endian to little-endian or vice-versa)
	 */
	private static long swap32(long i)
	{
		// Masks are applied before shifting, so the result stays within 32 bits of the long.
		return ((i & 0xff000000) >>> 24) | ((i & 0xff0000) >>> 8) | ((i & 0xff00) << 8) | ((i & 0xff) << 24);
	}
}
