/*
 * Builds syslog datagrams and sends them over UDP from one socket. Each send computes the priority
 * from facility and severity, then adds a timestamp and the short host name as an ASCII header. It
 * appends the tag and message as UTF-8 and caps the packet at 1024 bytes. The main method reads
 * lines from standard input and sends each to the default port.
 */
package com.elbenia.sflowtrend.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Send syslog messages per RFC 3164.
 */
public class SyslogSender {

	public static final int DEFAULT_PORT = 514;
	
	public enum SyslogFacility {
		kernel(0),
		user(1),
		mail(2),
		daemon(3),
		auth(4),
		syslog(5),
		lpr(6),
		news(7),
		uucp(8),
		cron(9),
		local0(16),
		local1(17),
		local2(18),
		local3(19),
		local4(20),
		local5(21),
		local6(22),
		local7(23);
		
		private int code;
		private SyslogFacility(int code) {
			this.code = code;
		}
		private int toPriority(SyslogSeverity s) {
			// Priority is the facility code times eight plus the severity; for example local0 (16)
			// with warning (4) gives 16<<3|4 = 132.
			return (code << 3) | s.getCode();
		}
	}
	/**
	 * Severity (priority) of the message sent to syslog
	 */
	public enum SyslogSeverity {
		emergency(0),
		alert(1),
		critical(2),
		error(3),
		warning(4),
		notice(5),
		info(6),
		debug(7);

		private int code;
		private SyslogSeverity(int code) { this.code = code; }
		private int getCode() { return this.code; }
	}


	// Variables
	private static final String hostName = Hostname.getLocalHostname().split("\\.", 2)[0];
	private final static Charset ASCII_CHARSET = Charset.forName("US-ASCII");
	private final static Charset UTF8_CHARSET = Charset.forName("UTF-8");
	private DatagramSocket socket;
	/**
	 * The two spaces pad a single-digit day with a space so the timestamp keeps a fixed width;
	 * paddedDayFormat is used for days 10 and up.
	 */
	private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM  d HH:mm:ss ", Locale.US);
	private SimpleDateFormat paddedDayFormat = new SimpleDateFormat("MMM dd HH:mm:ss ", Locale.US);
	private Calendar calendar = Calendar.getInstance();

	/**
	 * Create a message sender
	 * @throws IOException if the sending socket can't be created.
	 */
	public SyslogSender() throws IOException {
		socket = new DatagramSocket();
	}

	public void close() {
		this.socket.close();
	}

	/**
	 * This method is synchronized because the shared calendar and both formatters hold mutable
	 * state between calls.
	 */
	public synchronized void send(InetAddress host, 
			int port, SyslogFacility facility, 
			SyslogSeverity severity, String tag, String line)
			throws IOException {

		StringBuilder buf = new StringBuilder(128);
		buf.append('<').append(facility.toPriority(severity)).append('>');
		Date date = new Date();
		calendar.setTime(date);
		// For example, day 5 yields "Jan  5 12:00:00 " and day 15 yields "Jan 15 12:00:00 ".
		if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
			buf.append(monthDayFormat.format(date));
		}
		else {
			buf.append(paddedDayFormat.format(date));
		}
		buf.append(hostName).append(' ');
		byte[] header = buf.toString().getBytes(ASCII_CHARSET);

		buf = new StringBuilder(128);
		buf.append(tag).append(": ").append(line);
		// The body is UTF-8 while the header is ASCII, so non-ASCII text in the tag or line takes
		// more than one byte per character.
		byte[] body = buf.toString().getBytes(UTF8_CHARSET);
		
		byte[] payload = new byte[header.length + body.length];
		System.arraycopy(header, 0, payload, 0, header.length);
		System.arraycopy(body, 0, payload, header.length, body.length);
		// RFC 3164: a syslog packet is at most 1024 bytes.
		DatagramPacket output = new DatagramPacket(payload, Math.min(payload.length, 1024), host, port);
		this.socket.send(output);
	}

	/*
	 * Sample main program to read text from STDIN and send to a server.
	 * 
	 * @param args server, severity and facility.
	 */
	public static void main(String[] args) {
		// Expects the server, then a severity name and a facility name matching the enum
		// constants. An unknown name makes valueOf throw, which the catch below prints.
		if (args.length != 3) {
			System.err.println("syslog: usage: syslog server priority facility");
		} else {
			try {
				SyslogSender syslog = new SyslogSender();
				InetAddress host = InetAddress.getByName(args[0]);
				SyslogSeverity severity = SyslogSeverity.valueOf(args[1]);
				SyslogFacility facility = SyslogFacility.valueOf(args[2]);
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String line = null;
				do {
					System.out.print("syslog: ");
					line = in.readLine();
					if(line != null) {
						syslog.send(host, DEFAULT_PORT, facility, severity, "syslog", line);
					}
				} while(line != null);
				in.close();
			} catch (Exception ex) {
				System.err.println("syslog: exception: " + ex.getMessage());
			}
		}
	}
}
