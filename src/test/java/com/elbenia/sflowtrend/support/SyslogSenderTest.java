/*
 * Checks SyslogSender end to end by receiving its UDP datagrams on a loopback socket. One test
 * covers the formatted RFC 3164 line and its length cap through send(). The other covers the
 * command line through main(), which reads messages from standard input.
 */
package com.elbenia.sflowtrend.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.elbenia.sflowtrend.support.SyslogSender.SyslogFacility;
import com.elbenia.sflowtrend.support.SyslogSender.SyslogSeverity;

class SyslogSenderTest {

	@Test
	void sendsAnRfc3164LineToTheGivenPort() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system pick a free port, which send() gets as its destination; the 5 s
		// timeout makes a missing packet fail the test instead of hanging.
		try (DatagramSocket receiver = new DatagramSocket(0, loopback)) {
			receiver.setSoTimeout(5000);
			SyslogSender sender = new SyslogSender();
			sender.send(loopback, receiver.getLocalPort(), SyslogFacility.local0, SyslogSeverity.warning,
					"sflowtrend", "threshold crossed");
			sender.close();

			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			receiver.receive(packet);
			String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			// local0 (16) * 8 + warning (4)
			assertTrue(text.startsWith("<132>"), text);
			// After the priority comes a timestamp Mmm dd hh:mm:ss with a space-padded day, then a
			// host without spaces, then the tag and message.
			assertTrue(text.matches("<132>[A-Z][a-z]{2} [ 1-3]\\d \\d\\d:\\d\\d:\\d\\d \\S+ sflowtrend: threshold crossed"), text);

			// a line longer than RFC 3164 allows is cut to one 1024-byte packet
			sender = new SyslogSender();
			sender.send(loopback, receiver.getLocalPort(), SyslogFacility.local0, SyslogSeverity.warning,
					"sflowtrend", "x".repeat(1500));
			sender.close();
			receiver.receive(packet);
			assertEquals(1024, packet.getLength());
		}
	}

	@Test
	void commandLineSendsEachTypedLineToPort514() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		DatagramSocket receiver = null;
		try {
			// Binding 514 often needs privileges; on BindException the assumption aborts the test,
			// so it is skipped rather than failed.
			receiver = new DatagramSocket(SyslogSender.DEFAULT_PORT, loopback);
		} catch (BindException ex) {
			assumeTrue(false, "port 514 needs privileges here");
		}
		InputStream stdin = System.in;
		// try-with-resources on the already bound socket closes it however the test ends.
		try (DatagramSocket socket = receiver) {
			socket.setSoTimeout(5000);
			// Standard input is replaced with two lines for main() to read; the original is
			// restored in finally.
			System.setIn(new ByteArrayInputStream("link down\nlink up\n".getBytes(StandardCharsets.UTF_8)));
			// Arguments are host, severity and facility; each input line must arrive as its own
			// datagram tagged syslog.
			SyslogSender.main(new String[] {"127.0.0.1", "error", "local7"});
			for (String expected : new String[] {"link down", "link up"}) {
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				socket.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				// local7 (23) * 8 + error (3)
				assertTrue(text.startsWith("<187>") && text.endsWith("syslog: " + expected), text);
			}
		} finally {
			System.setIn(stdin);
		}
	}
}
