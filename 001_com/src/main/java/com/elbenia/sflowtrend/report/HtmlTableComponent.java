/*
 * Renders query results as a report table. HTML and PDF output get a titled, striped HTML table,
 * HTML also gets a link to the same table as CSV, and CSV output writes the raw results. Instances
 * come from JSON through the annotated constructor or from XML through parse. writeTo is the
 * stream entry point and reuses writeText for the markup, passing no job id. The component draws
 * nothing on a graphics context.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.e.servlet.HttpException;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.query2.DisplayField;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlEscaper;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class HtmlTableComponent implements ReportElement {
    private static final String TYPE_NAME = "HtmlTable";

	private static final String ID_KEY3 = "id";
	private static final String TITLE_KEY3 = "title";

	private static final String CSV_LINK_CLASS = "tableCsvLink";

	@JsonProperty(ID_KEY3)
	private String id;
	@JsonProperty("queryResults")
	private QueryResults queryResults;
	@JsonProperty(TITLE_KEY3)
	private ReportTimeRange title;

	HtmlTableComponent() {}
	
	@JsonCreator
	public HtmlTableComponent(@JsonProperty(ID_KEY3) String id, @JsonProperty("queryResults") QueryResults results, @JsonProperty(TITLE_KEY3) ReportTimeRange title) {
		this.id = id;
		this.queryResults = results;
		this.title = title;
	}
	@Override
	public HtmlTableComponent parse(Element element, Namespace ns) throws IllegalNodeException {
		String id = element.getChildText(ID_KEY3, ns);
		String title = element.getChildText(TITLE_KEY3, ns);
		Element resultsE = element.getChild("QueryResults", ns);

		if (id == null || resultsE == null) {
			// If both children are missing, the message names only the id.
			throw new IllegalNodeException("HtmlTableComponent", "createComponentFromXML", element.getQualifiedName(), (id == null ? ("id not found") : ("results not found")));
		}

		QueryResults queryResults = new QueryResults(resultsE, ns);

		return new HtmlTableComponent(id, queryResults, new ReportTimeRange(title));
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String name() {
		return TYPE_NAME;
	}


	@Override
	public void writeText(PrintWriter writer, String jobId, Locale locale, MimeType mimeType, boolean graphicFlag, ReportResult repResult) {
		switch (mimeType) {
			case textHtml:
			case applicationPdf: {
				String titleStr = title.formatTitle(locale);
				// A null or whitespace-only title emits no heading at all.
				if (titleStr != null && !titleStr.trim().isEmpty())
					writer.append("<h5>").append(titleStr).append("</h5>\n");
				// The element id joins the type name and the component id, so id "3" gives
				// HtmlTable-3 and tables in one page stay distinct.
				writer.append("<table class =\"").append(TYPE_NAME).append("\" id=\"").append(TYPE_NAME).append('-').append(id).append("\">\n");
				writer.append("<thead>\n");

				writer.append("<tr>");
				for (DisplayField f: queryResults.getFields()) {
					writer.append("<th>").append(f.getField().getLabel(locale)).append("</th>");
				}
				writer.append("</tr>\n");

				writer.append("</thead>\n<tbody>\n");
				// Rows alternate odd and even classes starting with odd, so rows 1, 2, 3 get odd,
				// even, odd.
				boolean oddRow = true;
				for (QueryResults.Row row: queryResults) {
					if (oddRow)
						writer.append("<tr class=\"odd\">");
					else
						writer.append("<tr class=\"even\">");

					oddRow = !oddRow;
					for (Object value: row) {
						writer.append("<td>");
						// Cell values are escaped before insertion. A null cell becomes an empty
						// cell, so column alignment is kept.
						if (value != null)
							writer.append(XmlEscaper.escape(String.valueOf(value)));
						else
							writer.append("");
						writer.append("</td>");
					}
					writer.append("</tr>\n");
				}
				writer.append("</tbody>\n</table>\n");
				// PDF output gets no CSV link; only HTML does.
				if (mimeType == MimeType.textHtml) {
					writer.append("<p><a href=\"").append(repResult.buildUrl(this.id, jobId, MimeType.textCsv, true)).append("\" class=\"").append(CSV_LINK_CLASS).append("\">").append(ServerResource.reportsCSVLink.formatFor(locale)).append("</a></p>");
				}
				break;

			}
			default:
				break;
		}
	}

	@Override
	public void writeTo(OutputStream outStream, Locale locale, MimeType mimeType, boolean b, ReportResult component) throws IOException, HttpException {
		switch (mimeType) {

			case textHtml:
			case applicationPdf: {
				PrintWriter writer = ReportElement.createWriter(outStream, mimeType);
				writeText(writer, null, locale, mimeType,  b, component);
				// The writer is flushed but not closed, so buffered text reaches outStream while
				// the stream itself stays open for the caller.
				writer.flush();
				break;
			}
			case textCsv: {
				PrintWriter writer = ReportElement.createWriter(outStream, mimeType);
				queryResults.writeCsv(writer, locale);
				writer.flush();
				break;
			}

			default: throw new HttpException("HtmlTableComponent.writeData", 400, ServerResource.reportsErrorMimeType, mimeType.getMimeType(), id);
		}
	}

    @Override
    public void paint(Graphics2D g, Locale locale) {
    }
}
