/*
 * GreenMail and the test server are started once, and the server's mail settings are pointed at
 * GreenMail. Two hand-built sFlow datagrams go into the server's database through a
 * SampleReceiver, so that query sections find data. period holds a window of ten minutes on either
 * side of the start time. save turns JSON into a Report under a fresh job id, and run starts a
 * report and renders its stored result. The scheduled reports that tests save stay with the shared
 * server unless a test removes them.
 */
package com.elbenia.sflowtrend.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.TestServer;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.cache.SampleReceiver;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.records.DatagramDecoder;
import com.elbenia.sflowtrend.records.SFlowDataReader;
import com.elbenia.sflowtrend.api.model.ServerOptions;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.EmailConfig;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reports through the started server (TestServer, unlicensed): built-in reports, and a user report with a query
 * section and a chart over flow samples fed through the collector's decoder and SampleReceiver, run to HTML and PDF;
 * a report saved with a cron4j schedule runs at its minute and its PDF is mailed to GreenMail on 127.0.0.1; a running
 * schedule is cancelled over the web API.
 */
class ReportServerTest {

	static GreenMail smtp;
	static LocalServer server;
	static String period;

	/** A datagram from agent 10.0.0.3 with one UDP flow sample (1 in 400) from 10.1.1.{src}. */
	static byte[] flow(int src, int frameLength, int samplePool) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// sFlow v5 datagram header: version 5, address type 1 (IPv4), agent address, sub-agent id
		// 0, sequence 1, uptime 1000, and one sample.
		for (int v : new int[] { 5, 1, 0x0a000003, 0, 1, 1000, 1 })
			out.writeInt(v);
		byte[] ip = { 0x45, 0, 0, 28, 0, 1, 0, 0, 64, 17, 0, 0, 10, 1, 1, (byte) src, 10, 1, 1, 2, 0x13, (byte) 0x88, 0, 53, 0, 8, 0, 0 };
		// The IPv4 header checksum is the one's complement sum of its ten 16-bit words with the
		// checksum field zero; carries are folded once, and the complement goes into bytes 10 and
		// 11.
		int sum = 0;
		for (int i = 0; i < 20; i += 2)
			sum += ((ip[i] & 0xff) << 8) | (ip[i + 1] & 0xff);
		sum = (sum & 0xffff) + (sum >>> 16);
		ip[10] = (byte) (~sum >> 8);
		ip[11] = (byte) ~sum;
		// Flow sample of length 84, which is eight words plus the record's format and length words
		// plus 44. Fields: sampling rate 400, the given pool, no drops, ports 2 and 3, one record.
		// That record is a raw packet header of length 44 (four words plus the 28 header bytes),
		// protocol 11 for IPv4, the given frame length, nothing stripped.
		for (int v : new int[] { 1, 84, 1, 2, 400, samplePool, 0, 2, 3, 1, 1, 44, 11, frameLength, 0, 28 })
			out.writeInt(v);
		out.write(ip);
		return bytes.toByteArray();
	}

	@BeforeAll
	static void start() throws Exception {
		// A free port, so the SMTP server does not clash with anything already listening.
		int smtpPort = TestServer.freePort();
		smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		server = TestServer.start();
		ServerOptions o = server.getSettings();
		// All options are copied except the mail settings, which now send unencrypted to GreenMail
		// at 127.0.0.1.
		server.applySettings(new ServerOptions(o.getReceiverAddress(), o.getSFlowPort(), o.isUseNatAddress(),
				o.getGlobalSnmpParams(), o.getProxyConfig(), new EmailConfig("127.0.0.1", smtpPort, "sFlowTrend",
						"sft@127.0.0.1", EmailConfig.SmtpEncryption.none, false, "", "", ""),
				o.isReportExceptions(), o.isReportExceptionsConfigured()));
		// The database field is private, so reflection reads it to build a receiver that writes
		// straight into it.
		Field f = LocalServer.class.getDeclaredField("database");
		f.setAccessible(true);
		SampleReceiver receiver = new SampleReceiver(server, (AggregatorSpec) f.get(server));
		// the first sample of the agent only sets the sample pool; the next counts 400 frames of 100 bytes
		for (int[] sample : new int[][] { { 30, 64, 4000 }, { 31, 100, 4400 } }) {
			// The pool goes from 4000 to 4400, so the second sample counts 400 frames of 100
			// bytes, which is 40000 bytes for 10.1.1.31.
			byte[] d = flow(sample[0], sample[1], sample[2]);
			new DatagramDecoder(new SFlowDataReader(d, d.length, 0)).decode(receiver,
					Set.of(NetworkAddress.of(InetAddress.getByName("10.0.0.3"))), new HashMap<>());
		}
		long now = System.currentTimeMillis();
		receiver.setDate(new Date(now + 60000));
		// Start and end are epoch milliseconds joined by a comma, 600000 ms on either side of now,
		// so they cover the receiver date set a minute ahead.
		period = (now - 600000) + "," + (now + 600000);
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	static Report save(String name, String sections, String schedules) throws Exception {
		Report created = server.createReportJob(name, "/Mine", "");
		// The JSON reuses the id that createReportJob gave out, and the report must pass
		// isReportValid before a test uses it.
		String json = "{\"id\":\"" + created.getId() + "\",\"name\":\"" + name + "\",\"path\":\"/Mine\",\"description\":\"\","
				+ "\"sections\":[" + sections + "],\"schedules\":[" + schedules + "]}";
		Report report = SFlowTrend.createObjectMapper(null, false, true).readValue(json, Report.class);
		assertTrue(server.isReportValid(report));
		return report;
	}

	static String run(Report report, MimeType type) throws Exception {
		ReportInstance run = server.runReport(report, null, null, null, Locale.ENGLISH, false);
		// The stored result is looked up by report id and the run's timestamp in milliseconds as
		// text.
		ReportResult result = server.getReportStatus(run.getReportId(), String.valueOf(run.getTimestamp().getTime()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		result.writeData(out, Locale.ENGLISH, type, true, null);
		// PDF text is read as ISO-8859-1, so each byte maps to one character and the "%PDF" prefix
		// survives.
		return out.toString(type == MimeType.textHtml ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
	}

	@Test
	void builtInAndUserReportsRunToHtmlAndPdf() throws Exception {
		Report builtIn = server.getScheduledReports("system-1").iterator().next();
		String html = run(builtIn, MimeType.textHtml);
		// The HtmlTable class marks a rendered table, and svg marks an inline chart.
		assertTrue(html.contains("class =\"HtmlTable\"") && html.contains("<svg"), html);
		assertFalse(html.contains("<hr></hr><h1>"), html); // no section ended in a script error
		assertTrue(run(builtIn, MimeType.applicationPdf).startsWith("%PDF"));
		html = run(server.getScheduledReports("system-3").iterator().next(), MimeType.textHtml);
		assertTrue(html.contains("<svg") && !html.contains("<hr></hr><h1>"), html);

		String query = "new Query('flows', '10.0.0.3', 'sourceAddress,bytesTotal', '', '" + period
				+ "', '', 'bytesTotal', true, false, 5).run()";
		Report mine = save("Sources chart", "{\"subclass\":\"ScriptedQuery\",\"name\":\"Sources\",\"variables\":{},\"script\":"
				+ "\"report.table(" + query + "); report.chart('barChart', " + query
				+ ", 'sourceAddress', '', '', '', 'bytesTotal');\"}", "");
		html = run(mine, MimeType.textHtml);
		// The 40000 is the 400 frames of 100 bytes fed in at start, and the chart's axis shows it
		// as 40K.
		assertTrue(html.contains("<td>10.1.1.31</td><td>40000") && html.contains("<svg") && html.contains(">40K<"), html);
		assertTrue(run(mine, MimeType.applicationPdf).startsWith("%PDF"));
	}

	@Test
	void aScheduledReportRunsAtItsMinuteAndIsMailedAsPdf() throws Exception {
		// A cron spec of "* * * * *" fires at each minute, so the 75 s wait below covers the rest
		// of the current minute plus the run and the mailing.
		Report report = save("Nightly", "{\"subclass\":\"Html\",\"name\":\"Note\",\"html\":\"<p>Scheduled hello</p>\"}",
				"{\"name\":\"every minute\",\"uuid\":\"" + UUID.randomUUID() + "\",\"cronSpec\":\"* * * * *\","
						+ "\"enabled\":true,\"keep\":2,\"maxTime\":60000,\"emailRecipient\":\"ops@127.0.0.1\"}");

		assertTrue(smtp.waitForIncomingEmail(75_000, 1), "no mail within a minute");
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("ops@127.0.0.1", mail.getAllRecipients()[0].toString());
		assertTrue(mail.getSubject().contains("Nightly"), mail.getSubject());
		Multipart parts = (Multipart) mail.getContent();
		// The PDF is the second of the two parts.
		assertEquals(2, parts.getCount());
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		parts.getBodyPart(1).getInputStream().transferTo(pdf);
		assertTrue(new String(pdf.toByteArray(), 0, 5, StandardCharsets.US_ASCII).startsWith("%PDF"));
		assertEquals(1, server.getReportResults(report.getId(), Locale.ENGLISH).size());
	}

	@Test
	void aRunningScheduleIsCancelledOverTheWebApi() throws Exception {
		UUID uuid = UUID.randomUUID();
		// The script never ends, and its 120000 ms limit keeps it running while the test cancels
		// it.
		Report report = save("Endless", "{\"subclass\":\"ScriptedQuery\",\"name\":\"Loop\",\"variables\":{},\"script\":\"while (true) {}\"}",
				"{\"name\":\"every minute\",\"uuid\":\"" + uuid + "\",\"cronSpec\":\"* * * * *\","
						+ "\"enabled\":true,\"keep\":2,\"maxTime\":120000}");
		// Polls for up to 75 s (750 times 100 ms) until the schedule's task is running.
		for (int i = 0; i < 750 && !server.hasTask(uuid); i++)
			Thread.sleep(100);
		// The cookie manager keeps the session from connect for the later requests.
		HttpClient api = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String base = "http://127.0.0.1:" + TestServer.port + "/sflowtrend/";
		api.send(HttpRequest.newBuilder(URI.create(base + "connect")).header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"user\":null,\"password\":\"\",\"revision\":" + SFlowTrend.getRevision()
						+ ",\"version\":\"test\",\"persistent\":false}")).build(), BodyHandlers.discarding());
		HttpRequest schedule = HttpRequest.newBuilder(URI.create(base + "reportSchedule/" + uuid)).DELETE().build();
		// Cancelling answers 204; the loop then waits up to 10 s for the task to end, a GET
		// reports the state as cancelled, and a second DELETE finds nothing and answers 404.
		assertEquals(204, api.send(schedule, BodyHandlers.discarding()).statusCode());
		for (int i = 0; i < 100 && server.hasTask(uuid); i++)
			Thread.sleep(100);
		String status = api.send(HttpRequest.newBuilder(schedule.uri()).build(), BodyHandlers.ofString()).body();
		assertTrue(status.contains("\"state\":\"cancelled\""), status);
		assertEquals(404, api.send(schedule, BodyHandlers.discarding()).statusCode());
		// Removing the job stops its minute schedule from starting again on the shared server.
		server.removeReportJob(report.getId());
	}
}
