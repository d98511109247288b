/*
 * Wraps a fixed block of HTML markup as a report component with an id. The markup reaches output
 * in three ways: fromXml builds it from an XML element, writeText writes it into a text stream,
 * and writeResponse sends it as a whole HTTP response. Only the textHtml and applicationPdf MIME
 * types carry the markup. Other types write nothing to a text stream and are refused in a
 * response. paintTo draws nothing.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.servlet.SftServletException;
import com.elbenia.sflowtrend.core.IllegalNodeException;
import com.elbenia.sflowtrend.http.MimeType;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * HTML markup report component.
 *
 */
public class HtmlComponent implements ReportComponent {

    /**
     * Constant "ReportHtmlSection".
     */
    private static final String SECTION_NAME = "ReportHtmlSection";

    /**
     * Constant "componentId".
     */
    private static final String ATTR_COMPONENT_ID = "componentId";

    /**
     * Constant "html".
     */
    private static final String HTML_TAG = "html";

    /**
     * Component id.
     * @serial
     */
    @JsonProperty("id") private String id;

    /**
     * html markup.
     * @serial
     */
    @JsonProperty("html") private String html;

    /**
     * Instance for deserialization.
     */
    HtmlComponent() {
        super();
    }

    /**
     * Initialize from JSON.
     * @param id component id
     * @param html html markup
     */
    @JsonCreator
    public HtmlComponent(
            @JsonProperty("id") String id,
            @JsonProperty("html") String html) {
        super();
        this.id = id;
        this.html = html;
    }

    @Override
    public HtmlComponent fromXml(Element element, Namespace ns)
            throws IllegalNodeException {
        // The id comes from the componentId attribute and the markup from the element's text. A
        // missing attribute raises IllegalNodeException instead of producing a component with a
        // null id. fromXml returns a new instance and leaves this one unchanged.
        String id = element.getAttributeValue(ATTR_COMPONENT_ID);
        if (id != null)
            return new HtmlComponent(id, element.getText());
        throw new IllegalNodeException("HtmlComponent", "createComponentFromXML",
           element.getQualifiedName(), "id not found");
    }

    @Override
    public void writeText(PrintWriter writer,
            String basePath, Locale locale, MimeType mimeType,
            boolean includeData, ReportOutput output) {
        // Other MIME types are skipped silently, so a report written in another format leaves out
        // this markup instead of failing.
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
    public void writeResponse(HttpServletResponse resp, Locale locale,
            MimeType mimeType, boolean includeData, ReportOutput output)
            throws IOException, SftServletException {
        switch (mimeType) {
            case textHtml:
            case applicationPdf:
                // Content type and status are set before getWriter is called, so they apply to the
                // response. The flush then pushes the markup out.
                resp.setContentType(mimeType.getMimeType());
                resp.setStatus(200);
                PrintWriter pw = resp.getWriter();
                pw.append(html);
                pw.flush();
                break;

            default:
                // Any other MIME type ends the request with a 400 error that names the type and
                // this component's id.
                throw new SftServletException("HtmlComponent.writeData", 400,
                  ServerResource.reportsErrorMimeType, mimeType.getMimeType(), id);
        }
    }

    @Override
    public void paintTo(Graphics2D g, Locale locale) {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        // This type name is the same string that ReportHtmlSection, which creates these
        // components, uses for its own type.
        return SECTION_NAME;
    }
}
