package com.elbenia.sflowtrend.http;

import com.elbenia.sflowtrend.SFlowTrend;

import java.io.IOException;
import java.io.Writer;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;

/**
 * Error pages of the web server, titled and headed with the product name.
 */
public class ErrorHandler extends org.eclipse.jetty.server.handler.ErrorHandler {

	@Override
	protected void writeErrorHtmlHead(Request request, Writer writer, int code, String message) throws IOException {
		// The title takes its text from HttpStatus for the code and leaves out the message, which
		// appears in the body instead.
		writer
		.append("<title>")
		.append(SFlowTrend.getProductName())
		.append(" - Error ")
		.append(Integer.toString(code))
		.append(": ")
		.append(HttpStatus.getMessage(code))
		.append("</title>\n");
	}

	/**
	 * The uri is the full request URL with its query.
	 */
	@Override
	protected void writeErrorHtmlMessage(Request request, Writer writer, int code, String message,
			Throwable cause, String uri) throws IOException {
		writer
			.append("<h2>")
			.append(SFlowTrend.getProductName())
			.append(" error ")
			.append(Integer.toString(code))
			.append("</h2>\n<p>Problem accessing ");
		// Shows the request's own URI rather than the uri argument. Jetty's write escapes text for
		// HTML, which the plain appends above do not do.
		write(writer, request.getHttpURI().toString());
		writer.write("<br/>Reason: ");
		write(writer, message);
		writer.write("</p>\n");
	}
}
