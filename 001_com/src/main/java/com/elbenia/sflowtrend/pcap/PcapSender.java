package com.elbenia.sflowtrend.pcap;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Utility class used to read a pcap file and send it as UDP sFlow packets to a UDP port for
 * analysis.  The timing between UDP packets is preserved using the timestamps in the pcap file.
 */
public class PcapSender
{
	/** The socket to send packets over */
	private DatagramSocket socket;
	
	/** The IP address to send packets to */
	private InetAddress address;
	
	/** The UDP port to send packets to */
	private int port = 6343;
	
	/** The reader to read packets from */
	private PcapReader reader;
	
	/** The number of times to loop the packets */
	private int repeatCount = 100;
	
	/** Whether the packet sending thread is running.  Used to stop or suspend the sender. */
	private boolean running = true;
	
	
	/**
	 * Creates a PcapSender to read a pcap file and send it over UDP.
	 * @param address the address of the host to send packets to
	 * @param port the UDP port of the the packets, or <code>-1</code> to use 6343
	 * @param repeatCount the number of times to repeat the file, or <code>-1</code> to repeat indefinitely
	 * @param file the pcap file
	 * @throws IOException if there is a problem resolving the address, opening the pcap file or creating the socket
	 * @throws PcapException if the pcap file cannot be opened
	 */
	public PcapSender(String address, int port, int repeatCount, String file) throws IOException, PcapException
	{
		this(InetAddress.getByName(address), port, repeatCount, new RandomAccessFile(file, "r"));
	}
	
	
	/**
	 * Creates a PcapSender to read a pcap file and send it over UDP.
	 * @param address the address of the host to send packets to, or <code>null</code> for the local host
	 * @param port the UDP port of the the packets, or <code>-1</code> to use 6343
	 * @param repeatCount the number of times to repeat the file, or -1 to repeat indefinitely
	 * @param file the pcap file
	 * @throws IOException if there is a problem opening the pcap file or creating the socket
	 * @throws PcapException if the pcap file cannot be opened
	 */
	public PcapSender(InetAddress address, int port, int repeatCount, RandomAccessFile file) throws IOException, PcapException
	{
		// A port of -1 keeps the default of 6343.
		if (port != -1) this.port = port;
		this.repeatCount = repeatCount;
		reader = new PcapReader(file);
		// The constructor of PcapReader throws when the file is rejected, so this check passes
		// whenever construction succeeds.
		if (reader.open)
		{
			this.address = (address == null) ? InetAddress.getLocalHost() : address;
			socket = new DatagramSocket();
		}
	}
	
	
	/**
	 * Runs the packet sender until the repeat count is reached or it is stopped.  If this is called
	 * in a separate thread then it can be stopped using {@link #stop()}.
	 * @throws IOException
	 */
	public void run() throws IOException
	{
		try
		{
			byte[] buffer = new byte[1500];
			int repeats = 0;
			int length = 0;
	
			while (running)
			{
				// The running flag is checked after the read, so one packet may be read but not
				// sent when the sender stops.
				while ((length = reader.readPacket(buffer)) != -1 && running)
				{
					DatagramPacket packet = new DatagramPacket(buffer, length, address, this.port);
					socket.send(packet);
				}
				repeats++;
				// A repeatCount of -1 loops forever, while 0 or 1 plays the file only once,
				// because the count is checked after the first pass.
				if (repeatCount == -1 || repeats < repeatCount) reader.rewind();
				else stop();
			}
		
			// The socket and reader are closed only on a normal exit; after an exception they stay
			// open.
			socket.close();
			reader.close();
		}
		finally
		{
			// Allows us to reset and run the sender again
			start();
		}
	}
	
	
	/**
	 * Stops the sender, meaning it can be restarted by calling {@link #start()}.
	 */
	public void stop()
	{
		running = false;
	}
	
	
	/**
	 * Starts or restarts the sender.
	 */
	public void start()
	{
		running = true;
	}
	
	
	/**
	 * Prints usage information.
	 */
	private static void printUsage()
	{
		System.err.println("Usage: pcapsource [-d addr] [-p port] [-c count] -f file");
		System.err.println(" where:");
		System.err.println("  -d addr address/hostname to send sFlow to (default localhost)");
		System.err.println("  -p port udp port to send sFlow to (default 6343)");
		System.err.println("  -c count is number of repetitions (default 100)");
		System.err.println("  -f file is pcap file to read from");
	}
	
	public static void main(String[] args)
	{
		int port = -1;
		String address = null, file = null;
		int repeats = 100;
		
		try
		{
			for (int i = 0; i < args.length; ++i)
				if ("-d".equals(args[i]) && i < args.length - 1)
					address = args[++i];
				else if ("-p".equals(args[i]) && i < args.length - 1)
					port = Integer.parseInt(args[++i]);
				else if ("-c".equals(args[i]) && i < args.length - 1)
					repeats = Integer.parseInt(args[++i]);
				else if ("-f".equals(args[i]) && i < args.length - 1)
					file = args[++i];
				else if ("-h".equals(args[i]))
				{ printUsage(); System.exit(0); }
				else
				{ printUsage(); System.exit(0); }
			
			if (file == null)
			{printUsage(); System.exit(0); }
		}
		catch (NumberFormatException nfe)
		{ printUsage(); System.exit(0); }
		
		try
		{
			var sender = new PcapSender(address, port, repeats, file);
			sender.run();
		}
		catch (Exception e)
		{
			System.err.println("Exception: " + e.getMessage());
			e.printStackTrace(System.err);
			System.exit(0);
		}
	}
}
