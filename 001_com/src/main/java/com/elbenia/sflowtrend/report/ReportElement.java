package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.elbenia.sflowtrend.e.servlet.HttpException;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.support.XmlReadable;

import java.awt.Graphics2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import org.eclipse.jetty.http.MimeTypes;

/**
 * An element of a report, such as a chart or HTML.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "subclass")
@JsonSubTypes({
        @JsonSubTypes.Type(value=HtmlComponent.class,name="Html"),
        @JsonSubTypes.Type(value=HtmlTableComponent.class,name="HtmlTable"),
        @JsonSubTypes.Type(value=AreaChartSection.class,name="AreaChart"),
        @JsonSubTypes.Type(value=BarChart.class,name="BarChart"),
        @JsonSubTypes.Type(value=LineChartComponent.class,name="LineChart"),
        @JsonSubTypes.Type(value=StackedAreaChart.class,name="StackedAreaChart"),
        @JsonSubTypes.Type(value=StackedBarChartComponent.class,name="StackedBarChart"),
    })
public interface ReportElement extends XmlReadable<ReportElement> {

    // JSON and XML keys shared by the implementations.
    final static String COMPONENT_ID_KEY = "componentId";

    final static String ID_KEY = "id";
    final static String TITLE_KEY = "title";
    final static String QUERY_RESULTS_KEY = "queryResults";

    String getId();

    /**
     * Write the element as text.
     *
     * @param mimeType       of containing document
     */
    void writeText(PrintWriter writer, String baseUri, Locale locale, MimeType mimeType, boolean includeJsLinks, ReportResult result);

    /**
     * Write the element to the output stream.
     */
    void writeTo(OutputStream outputStream, Locale locale, MimeType mimeType, boolean includeJsLinks, ReportResult result) throws IOException, HttpException;

    /**
     * Paint the element on the provided graphics.
     */
    void paint(Graphics2D g2d, Locale locale);

    /**
     * Create a print writer for the specified output stream and mime type.
     * @param mimeType to identify the character set that the stream uses
     */
    static PrintWriter createWriter(OutputStream outputStream, MimeType mimeType) throws IOException  {
        // The character set comes from the content type of mimeType; types that name none
        // (image/svg+xml, application/pdf) are written as UTF-8. The writer is buffered, so
        // callers must flush it or the output is lost.
        String charSet = MimeTypes.getCharsetFromContentType(mimeType.getMimeType());
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputStream, charSet != null ? charSet : "UTF-8")));
    }
}
