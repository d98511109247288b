/*
 * Holds an id and a fixed HTML string and writes the string unchanged when a report is produced as
 * HTML or PDF. For any other MIME type, writeText writes nothing and writeTo fails with an HTTP
 * 400 error, while paint never draws anything. parse builds a new component from an XML element
 * rather than filling in the one it is called on.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.e.servlet.HttpException;
import com.elbenia.sflowtrend.support.IllegalNodeException;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The Class HtmlComponent is a report component holding HTML that is written as-is.
 */
public class HtmlComponent implements ReportElement {
    private static final String TYPE_NAME = "ReportHtmlSection";
    private static final String COMPONENT_ID_ATTRIBUTE = "componentId";
    private static final String HTML_TYPE = "html";

    @JsonProperty("id") private String id;
    @JsonProperty("html") private String html;

    /**
     * Leaves id and html null; such an instance can still serve as the receiver of parse, which
     * returns a separate object.
     */
    HtmlComponent() {
    }
    
    @JsonCreator
    public HtmlComponent(@JsonProperty("id") String id, @JsonProperty("html") String html) {
        this.id= id;
        this.html= html;
    }
    
    @Override
    public HtmlComponent parse(Element element, Namespace namespace) throws IllegalNodeException {
        String id= element.getAttributeValue(COMPONENT_ID_ATTRIBUTE);
        if (id != null) {
            // JDOM's getText returns only the element's own text, so markup of nested child
            // elements is not carried into the HTML.
            return new HtmlComponent(id, element.getText());
        } else {
            throw new IllegalNodeException("HtmlComponent", "createComponentFromXML", element.getQualifiedName(), "id not found");
        }
    }

    @Override
    public void writeText(PrintWriter writer, String query, Locale locale, MimeType mimeType, boolean legacyMode, ReportResult result) {
        // Unsupported MIME types are skipped silently here, unlike writeTo, which rejects them.
        switch (mimeType) {
        case textHtml:
        case applicationPdf:
            writer.append(html);
            break;

        default:
            break;
        }
    }

    @Override
    public void writeTo(OutputStream stream, Locale locale, MimeType mimeType, boolean legacyMode, ReportResult result) throws IOException, HttpException {
        switch (mimeType) {
        case textHtml:
        case applicationPdf:
            PrintWriter writer= ReportElement.createWriter(stream, mimeType);
            writer.append(html);
            // Flushing rather than closing pushes the buffered HTML into the stream while leaving
            // the caller's stream open for further output.
            writer.flush();
            break;

        default:
            // The error reports the rejected MIME type and this component's id.
            throw new HttpException("HtmlComponent.writeData", 400, ServerResource.reportsErrorMimeType, mimeType.getMimeType(), id);
        }
        
    }

    @Override
    public void paint(Graphics2D g, Locale locale) {
        return;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String name() {
        return TYPE_NAME;
    }

}
