package com.elbenia.sflowtrend.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.TestServer;
import com.elbenia.sflowtrend.api.model.ServerOptions;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.EmailConfig;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reports through the started server (TestServer, unlicensed, so over an empty flow table): a built-in report
 * and a user report with a query section run to HTML and PDF; a report saved with a cron4j schedule runs at
 * its minute and its PDF is mailed to a GreenMail SMTP server on 127.0.0.1.
 */
class ReportServerTest {

	static GreenMail smtp;
	static LocalServer server;

	@BeforeAll
	static void start() throws Exception {
		int smtpPort = TestServer.freePort();
		smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		server = TestServer.start();
		ServerOptions o = server.getSettings();
		server.applySettings(new ServerOptions(o.getReceiverAddress(), o.getSFlowPort(), o.isUseNatAddress(),
				o.getGlobalSnmpParams(), o.getProxyConfig(), new EmailConfig("127.0.0.1", smtpPort, "sFlowTrend",
						"sft@127.0.0.1", EmailConfig.SmtpEncryption.none, false, "", "", ""),
				o.isReportExceptions(), o.isReportExceptionsConfigured()));
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	static Report save(String name, String sections, String schedules) throws Exception {
		Report created = server.createReportJob(name, "/Mine", "");
		String json = "{\"id\":\"" + created.getId() + "\",\"name\":\"" + name + "\",\"path\":\"/Mine\",\"description\":\"\","
				+ "\"sections\":[" + sections + "],\"schedules\":[" + schedules + "]}";
		Report report = SFlowTrend.createObjectMapper(null, false, true).readValue(json, Report.class);
		assertTrue(server.isReportValid(report));
		return report;
	}

	static String run(Report report, MimeType type) throws Exception {
		ReportInstance run = server.runReport(report, null, null, null, Locale.ENGLISH, false);
		ReportResult result = server.getReportStatus(run.getReportId(), String.valueOf(run.getTimestamp().getTime()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		result.writeData(out, Locale.ENGLISH, type, true, null);
		return out.toString(type == MimeType.textHtml ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
	}

	@Test
	void builtInAndUserReportsRunToHtmlAndPdf() throws Exception {
		Report builtIn = server.getScheduledReports("system-1").iterator().next();
		String html = run(builtIn, MimeType.textHtml);
		assertTrue(html.contains("class =\"HtmlTable\"") && html.contains("<svg"), html);
		assertFalse(html.contains("<hr></hr><h1>"), html); // no section ended in a script error
		assertTrue(run(builtIn, MimeType.applicationPdf).startsWith("%PDF"));
		html = run(server.getScheduledReports("system-3").iterator().next(), MimeType.textHtml);
		assertTrue(html.contains("<svg") && !html.contains("<hr></hr><h1>"), html);

		Report mine = save("Sources chart", "{\"subclass\":\"ScriptedQuery\",\"name\":\"Chart\",\"variables\":{},\"script\":"
				+ "\"report.chart('barChart', new Query('flows', '', 'ipSource,bytesTotal', '', 'last10Mins', '', 'bytesTotal',"
				+ " true, false, 5).run(), 'ipSource', '', '', '', 'bytesTotal');\"}", "");
		html = run(mine, MimeType.textHtml);
		assertTrue(html.contains("<svg") && !html.contains("<hr></hr><h1>"), html);
	}

	@Test
	void aScheduledReportRunsAtItsMinuteAndIsMailedAsPdf() throws Exception {
		Report report = save("Nightly", "{\"subclass\":\"Html\",\"name\":\"Note\",\"html\":\"<p>Scheduled hello</p>\"}",
				"{\"name\":\"every minute\",\"uuid\":\"" + UUID.randomUUID() + "\",\"cronSpec\":\"* * * * *\","
						+ "\"enabled\":true,\"keep\":2,\"maxTime\":60000,\"emailRecipient\":\"ops@127.0.0.1\"}");

		assertTrue(smtp.waitForIncomingEmail(75_000, 1), "no mail within a minute");
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("ops@127.0.0.1", mail.getAllRecipients()[0].toString());
		assertTrue(mail.getSubject().contains("Nightly"), mail.getSubject());
		Multipart parts = (Multipart) mail.getContent();
		assertEquals(2, parts.getCount());
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		parts.getBodyPart(1).getInputStream().transferTo(pdf);
		assertTrue(new String(pdf.toByteArray(), 0, 5, StandardCharsets.US_ASCII).startsWith("%PDF"));
		assertEquals(1, server.getReportResults(report.getId(), Locale.ENGLISH).size());
	}
}
