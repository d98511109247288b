/*
 * Report section that carries a fixed block of HTML, read from an XML element or from JSON, and
 * emits it unchanged. writeText and writeResponse output the stored markup only for HTML and PDF
 * requests. render draws nothing. The report result, locale, title flag and base URL passed in are
 * not used.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.web.MimeType;
import com.elbenia.sflowtrend.prefs.PreferencesUpdateException;
import com.elbenia.sflowtrend.servlet.SFTServletException;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class HtmlComponent implements ReportComponent {

    private static final String SECTION_NAME = "ReportHtmlSection";
	private static final String COMPONENT_ID_ATTRIBUTE = "componentId";
	private static final String HTML_KEY = "html";

	@JsonProperty(ID_KEY)
    private String componentId;

	/**
	 * Raw markup, written out as is with no escaping.
	 */
	@JsonProperty(HTML_KEY)
    private String html;

    HtmlComponent() {}

    @JsonCreator
    public HtmlComponent(@JsonProperty(ID_KEY) String componentId,
    		@JsonProperty(HTML_KEY) String html) {
        this.componentId = componentId;
        this.html = html;
    }

    /**
     * Returns a new component rather than filling this one: the componentId attribute becomes the
     * id and the element's text becomes the markup. A missing attribute raises
     * PreferencesUpdateException.
     */
    @Override
    public HtmlComponent parse (Element element, Namespace nameSpace)
            throws PreferencesUpdateException {
        String componentId = element.getAttributeValue(COMPONENT_ID_ATTRIBUTE);
        if (componentId != null)
            return new HtmlComponent(componentId, element.getText());
        else
            throw new PreferencesUpdateException("HtmlComponent", "createComponentFromXML",
                    element.getQualifiedName(), "id not found");
    }

    public void writeText (PrintWriter out, String baseURL, 
                           Locale locale, MimeType mimeType, boolean includeTitle,
                           ReportResult results) {
        // PDF and HTML output both take the markup directly; any other MIME type writes nothing,
        // so the section just drops out of that output.
        switch (mimeType) {
        case applicationPdf:
        case textHtml:
            out.append (html);
            break;

        default:
            // insert nothing
        }
    }

    public void writeResponse (HttpServletResponse response, Locale locale,
                               MimeType mimeType, boolean includeTitle,
                               ReportResult results)
        throws IOException, SFTServletException {
        switch (mimeType) {
        case applicationPdf:
        case textHtml:
            // Content type and status are set before getWriter is called and anything is written,
            // because a servlet response ignores header changes once the body is committed.
            response.setContentType (mimeType.getContentType ());
            response.setStatus (HttpServletResponse.SC_OK);
            final PrintWriter out = response.getWriter ();
            out.append (html);
            out.flush ();
            break;

        // Any other MIME type is refused with status 400 and the component id in the error, unlike
        // writeText, which quietly writes nothing.
        default:
            throw new SFTServletException ("HtmlComponent.writeData",
                                            HttpServletResponse.SC_BAD_REQUEST,
                                            ServerResource.reportsErrorMimeType,
                                            mimeType.getContentType (),
                                            componentId);
        }
    }

    public void render (Graphics2D graphics2D, Locale locale) {
        // will write nothing
    }

	@Override
	public String getId() {
		return componentId;
	}

	@Override
	public String getTagName() {
		return SECTION_NAME;
	}

}
