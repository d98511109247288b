/*
 * Builds ReportResult objects by hand against a ReportStore rooted in a temporary directory,
 * renders them as HTML, SVG, PNG or PDF, and inspects the text or bytes produced. A shared helper
 * makes a two-row table and a bar chart over the same rows, numbering components from the result.
 * The tests also cover time charts, legend labels that break into lines, a JSON round trip, script
 * errors, a time limit, the built-in reports copied into a new store, and the upgrade of a legacy
 * XML definition. The store and its preferences node are created once for all tests, and the node
 * is removed afterwards.
 */
package com.elbenia.sflowtrend.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.chart.render.AutoBreakLabelBlock;
import com.elbenia.sflowtrend.chart.render.QueryResultsTimeDataset;
import com.elbenia.sflowtrend.database.query.function.TimestampFunction;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.e.servlet.HttpException;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.TimeField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query2.QueryResults;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.ui.Size2D;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Report output through the program's own code: HTML with inline SVG, chart SVG and PNG, PDF, script errors. */
class ReportRenderTest {

	/**
	 * Static, so every test shares one directory and one store; JUnit deletes it after the class.
	 */
	@TempDir
	static Path home;
	static Preferences prefs;
	static ReportStore store;

	@BeforeAll
	static void start() throws Exception {
		// Localisation is static and may already exist from another test class in the same JVM.
		if (SFlowTrend.localisation == null)
			SFlowTrend.createLocalisation();
		// A separate user preferences node keeps test settings apart from the program's own, and
		// stop removes it.
		prefs = Preferences.userRoot().node("sflowtrend-test-render");
		// The daemon Timer's thread does not keep the JVM alive after the tests.
		store = new ReportStore(null, null, home.resolve("reports").toFile(), home.resolve("scheduleStatus.json").toFile(),
				"/sflowtrend/reportData", prefs, new Timer(true));
		// CSS comes from the test classpath, and the HTML links it relatively, as the first test
		// checks.
		store.setUrls(ReportRenderTest.class.getResource("/resources/serverhtml/css/"), null);
	}

	@AfterAll
	static void stop() throws Exception {
		prefs.removeNode();
	}

	private static ReportResult resultWithTableAndChart() {
		ReportResult result = new ReportResult(store, "Top sources", "t1", new Date(), false, false);
		// Values are added to each row in column order: source address, then bytes.
		QueryResults rows = new QueryResults(new MetricDimension[] { SFlowField.srcIPAddr, ValueField.bytesTotal }, null, null);
		Object[][] data = { { "10.0.0.1", 3000.0 }, { "10.0.0.2", 1000.0 } };
		for (Object[] values : data) {
			// Row is an inner class of QueryResults, so each one is created through its results
			// object.
			QueryResults.Row row = rows.new Row();
			for (Object value : values)
				row.addValue(value);
			rows.addRow(row);
		}
		ReportTimeRange range = new ReportTimeRange("Last hour");
		// Ids come from nextComponentId in call order; the table is added first, so the chart gets
		// "2", which chartComesAsSvgAndPng asks for.
		result.addComponent(new HtmlTableComponent(result.nextComponentId(), rows, range));
		result.addComponent(new BarChart(result.nextComponentId(), rows, new MetricDimension[] { SFlowField.srcIPAddr }, null,
				new MetricDimension[0], null, new ValueExpression[] { ValueField.bytesTotal }, range));
		return result;
	}

	@Test
	void htmlEmbedsTheChartAsSvgAndShowsTheTable() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		resultWithTableAndChart().writeData(out, Locale.ENGLISH, MimeType.textHtml, true, null);
		String html = out.toString(StandardCharsets.UTF_8);
		assertTrue(html.contains("<svg"), html);
		assertTrue(html.contains("10.0.0.1"), html);
		assertTrue(html.contains("../css/reports.css"), html);
	}

	@Test
	void chartComesAsSvgAndPng() throws Exception {
		ReportResult result = resultWithTableAndChart();
		ByteArrayOutputStream svg = new ByteArrayOutputStream();
		result.writeComponentData(svg, "2", Locale.ENGLISH, MimeType.objectSvg, false);
		assertTrue(svg.toString(StandardCharsets.UTF_8).contains("<svg"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		result.writeComponentData(png, "2", Locale.ENGLISH, MimeType.imagePng, false);
		byte[] bytes = png.toByteArray();
		// A PNG stream starts with byte 0x89 followed by the ASCII letters "PNG".
		assertEquals((byte) 0x89, bytes[0]);
		assertEquals("PNG", new String(bytes, 1, 3, StandardCharsets.US_ASCII));
		// An id with no component behind it ends in HttpException.
		assertThrows(HttpException.class,
				() -> result.writeComponentData(new ByteArrayOutputStream(), "9", Locale.ENGLISH, MimeType.imagePng, false));
	}

	@Test
	void aTimeChartTakesItsDomainFromTheTimestampColumn() throws Exception {
		ReportResult result = new ReportResult(store, "Traffic", "t3", new Date(), false, false);
		// The first column is a timestamp function, so its values are epoch milliseconds.
		QueryResults rows = new QueryResults(new MetricDimension[] { new TimestampFunction(null, TimeField.time), ValueField.bytesTotal }, null, null);
		for (int minute = 0; minute < 3; minute++) {
			QueryResults.Row row = rows.new Row();
			// Three rows one minute apart carry 100, 200 and 300 bytes.
			row.addValue(1_700_000_000_000L + minute * 60_000L);
			row.addValue(100.0 * (minute + 1));
			rows.addRow(row);
		}
		result.addComponent(new LineChartComponent("1", rows, new MetricDimension[0], null,
				new ValueExpression[] { ValueField.bytesTotal }, new ReportTimeRange("Last hour")));
		ByteArrayOutputStream svg = new ByteArrayOutputStream();
		result.writeComponentData(svg, "1", Locale.ENGLISH, MimeType.objectSvg, false);
		assertTrue(svg.toString(StandardCharsets.UTF_8).contains("<path"));
	}

	@Test
	void aTimeChartOfOneMinuteHasBarsOneMinuteWide() throws Exception {
		QueryResults rows = new QueryResults(new MetricDimension[] { new TimestampFunction(null, TimeField.time), ValueField.bytesTotal }, null, null);
		QueryResults.Row row = rows.new Row();
		row.addValue(1_700_000_000_000L);
		row.addValue(100.0);
		rows.addRow(row);
		QueryResultsTimeDataset dataset = new QueryResultsTimeDataset(rows, List.of(ValueField.bytesTotal), Locale.ENGLISH);
		// A single row has no neighbour to measure spacing against, and the check is that its bar
		// spans exactly one minute.
		assertEquals(MinuteDate.minuteMillis(), dataset.getEndXValue(0, 0) - dataset.getStartXValue(0, 0));
	}

	@Test
	void aLabelWiderThanANarrowLegendIsBrokenIntoLines() {
		Graphics2D g2 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).createGraphics();
		// A width limit of 10 is far narrower than the text, yet arrange must still return a
		// positive height.
		Size2D size = new AutoBreakLabelBlock("Traffic by source address").arrange(g2, new RectangleConstraint(10, null));
		assertTrue(size.getHeight() > 0);
	}

	@Test
	void aStoredResultReadsBackWithItsTableAndChart() throws Exception {
		tools.jackson.databind.ObjectMapper mapper = SFlowTrend.createObjectMapper(null, false, true);
		ReportResult result = mapper.readValue(mapper.writeValueAsString(resultWithTableAndChart()), ReportResult.class);
		// The copy read from JSON gets the store set back before it renders.
		result.setOwner(store);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		result.writeData(out, Locale.ENGLISH, MimeType.textHtml, true, null);
		String html = out.toString(StandardCharsets.UTF_8);
		assertTrue(html.contains("10.0.0.2") && html.contains("<svg"), html);
	}

	@Test
	void pdfShowsTheTableAndDrawsTheChart() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The store's base URL lets the PDF renderer resolve the stylesheet.
		resultWithTableAndChart().writePdf(out, Locale.ENGLISH, store.getBaseUrl());
		PdfReader reader = new PdfReader(out.toByteArray());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("10.0.0.2"));
		// the chart is painted by ChartReplacedElement into a form XObject (PdfTemplate) on the page
		PdfDictionary resources = reader.getPageN(1).getAsDict(PdfName.RESOURCES);
		assertTrue(resources.getAsDict(PdfName.XOBJECT) != null && !resources.getAsDict(PdfName.XOBJECT).getKeys().isEmpty());
	}

	@Test
	void aScriptErrorEndsInAnErrorComponent() throws Exception {
		ReportResult result = new ReportResult(store, "Broken", "t2", new Date(), false, false);
		// The script has a syntax error, so render leaves an error component headed by the section
		// name, and no chart.
		new ScriptedQuerySection("Broken section", Map.of(), "report.paragraph(;").render(result, null, null, Locale.ENGLISH, 0, 100);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		result.writeData(out, Locale.ENGLISH, MimeType.textHtml, true, null);
		String html = out.toString(StandardCharsets.UTF_8);
		assertTrue(html.contains("Broken section"), html);
		assertFalse(html.contains("<svg"), html);
	}

	@Test
	void builtInReportsAreCopiedOnFirstStartAndStoredByIdOnly() throws Exception {
		// A new store copies three built-in reports on its first construction.
		assertEquals(3, store.listReportNames().size());
		assertEquals("Top sources", store.loadReports("system-1").iterator().next().getName());
		// ids and timestamps come from requests: none may reach a file outside the results directory
		assertNull(store.getResult("../definitions", "system-1"));
	}

	@Test
	void aReportPastItsTimeLimitStopsAndSaysSo() throws Exception {
		Report report = store.loadReports("system-1").iterator().next();
		// The sleep lets the very short limit pass before rendering starts.
		ExpiringReport job = new ExpiringReport(UUID.randomUUID(), 1);
		Thread.sleep(5);
		ReportResult result = new ReportResult(store, report.getName(), report.getId(), new Date(), false, false);
		// renderSections checks the job, so the result holds the time-exceeded message instead of
		// the report's table.
		report.renderSections(null, job, Locale.ENGLISH, result);
		assertTrue(job.hasTimedOut());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		result.writeData(out, Locale.ENGLISH, MimeType.textHtml, true, null);
		String html = out.toString(StandardCharsets.UTF_8);
		assertTrue(html.contains(ServerResource.reportsErrorTimeExceeded.formatFor(Locale.ENGLISH)), html);
		assertFalse(html.contains("<table"), html);
	}

	@Test
	void aLegacyXmlReportIsUpgradedToJson() throws Exception {
		Path definitions = Files.createDirectories(home.resolve("old/definitions"));
		// The section body is escaped inside the XML and must read back as plain HTML.
		Files.writeString(definitions.resolve("7.xml"), "<Report xmlns=\"" + ReportStore.REPORT_NAMESPACE.getURI() + "\">"
				+ "<name>Old</name><id>7</id><sections><ReportHtmlSection sectionName=\"Intro\">&lt;p&gt;old&lt;/p&gt;"
				+ "</ReportHtmlSection></sections></Report>");
		// Constructing the store does the upgrade: the XML moves into an upgrade subdirectory and
		// the report is then read as JSON.
		ReportStore old = new ReportStore(null, null, home.resolve("old").toFile(), home.resolve("old/status.json").toFile(),
				"/sflowtrend/reportData", prefs, new Timer(true));
		assertTrue(Files.exists(definitions.resolve("upgrade/7.xml")) && !Files.exists(definitions.resolve("7.xml")));
		ReportSection section = old.loadReports("7").iterator().next().getSections().get(0);
		assertEquals("<p>old</p>", ((ReportHtmlSection) section).getHtml());
	}
}
