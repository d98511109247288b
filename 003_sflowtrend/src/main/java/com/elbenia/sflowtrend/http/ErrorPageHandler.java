/*
 * Writes Jetty error pages headed with the product name, and offers static helpers that send a
 * plain-text or HTML error response from other code. The constructor stores itself in a static
 * field, and sendHtmlError uses it to reach Jetty's page writing, which ends in the head and
 * message overrides here. sendHtmlError therefore needs an instance to have been constructed
 * first, or it fails with a NullPointerException.
 */
package com.elbenia.sflowtrend.http;

import com.elbenia.sflowtrend.ui.SFlowTrend;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * Class ErrorPageHandler
 * Handles display of error pages
 */
public class ErrorPageHandler extends ErrorHandler {
	private static ErrorPageHandler instance;

	public ErrorPageHandler(final Server server) {
		super();
		
		this.setServer(server);
		
		// Each new instance replaces the previous one as the handler that sendHtmlError uses.
		ErrorPageHandler.instance = this;
	}
	
	public static void sendPlainText(final HttpServletResponse response, final int code, final String message) throws IOException {
		response.setStatus(code);
		response.setContentType(MimeType.textPlain.getMimeType());
		
		// try-with-resources closes the writer once the message and newline are written, which
		// ends the response body.
		try (final Writer writer = response.getWriter()) {
			writer.append(message).append('\n');
		};
	}
	
	public static void sendHtmlError(final HttpServletRequest request, final HttpServletResponse response, final int errorCode,
			final String message) throws IOException {
		response.setStatus(errorCode);
		response.setContentType(MimeType.textHtml.getMimeType());

		try (final Writer writer = response.getWriter()) {
	
			instance.handleErrorPage(request, writer, errorCode, message);
		}
	}

	@Override
	public void writeErrorPageHead(final HttpServletRequest request,
			final Writer writer, final int code, final String message) throws IOException {
		// The title combines the product name, the numeric code and the standard reason phrase
		// that HttpStatus gives for it, for example "Error 404: Not Found".
		writer
		.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"/>\n")
		.append("<title>")
		.append(SFlowTrend.getProductName())
		.append(" - Error ")
		.append(Integer.toString(code))
		.append(": ")
		.append(HttpStatus.getMessage(code))
		.append("</title>\n");
	}

	@Override
	public void writeErrorPageBody(final HttpServletRequest request,
			final Writer writer, final int code, final String message, final boolean message2)
			throws IOException {
		// Rebuilds the full request URL, including the query string when one is present, and
		// passes it in the contextPath slot so the page shows exactly what was requested.
		final StringBuffer requestURL = request.getRequestURL();
		final String queryString = request.getQueryString();
		if (queryString != null) {
			requestURL.append('?').append(queryString);
		}
		writeErrorPageMessage(request, writer, code, message, requestURL.toString());
		// Stack information is written only when the boolean argument is true.
		if (message2) {
			writeErrorPageStacks(request, writer);
		}
	}
	
	@Override
	public void writeErrorPageMessage(final HttpServletRequest request,
			final Writer writer, final int code, final String message,
			final String contextPath) throws IOException {
		writer
			.append("<h2>")
			.append(SFlowTrend.getProductName())
			.append(" error ")
			.append(Integer.toString(code))
			.append("</h2>\n<p>Problem accessing ");
		// The URL and message, which come from the request, go through the inherited write helper,
		// while the fixed markup is appended directly.
		write(writer, contextPath);
		writer.write("<br/>Reason: ");
		write(writer, message);
		writer.write("</p>\n");
	}
}

// End of ErrorPageHandler.java
