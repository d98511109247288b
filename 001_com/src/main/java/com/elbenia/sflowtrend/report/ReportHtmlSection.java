package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.server.ReportJob;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The Class ReportHtmlSection defines a section of the report that contains
 * only information to be shown as-is in the report. E.g. a caption section
 * can be used to place a heading and other information on the report.
 */
public class ReportHtmlSection extends ReportSection {
    /**
     * Also the XML element name that this section's DOM constructor expects.
     */
    private static final String TYPE_NAME = "ReportHtmlSection";
    private static final String HTML_TYPE= "html";

    @JsonProperty(HTML_TYPE) private String html;

    /**
     * Instantiates a new JSON report html section.
     */
    ReportHtmlSection() {
    }
    
    /**
     * Instantiates a new report html section.
     *
     * @param name     the section name
     * @param html the section's html
     */
    @JsonCreator
    public ReportHtmlSection(@JsonProperty("name") String name, @JsonProperty(HTML_TYPE) String html) {
        super(name);
        this.html= html;
    }

    /**
     * Instantiates a new report section.
     *
     * @param element the element
     * @param namespace the default namespace for the document
     * @throws IllegalNodeException the illegal node exception
     */
    public ReportHtmlSection(Element element, Namespace namespace) throws IllegalNodeException {
        // The name comes from the sectionName attribute and is null when it is absent. The html is
        // the element's text content.
        if (XmlUtil.isNamed(element, TYPE_NAME, namespace)) {
            setName(element.getAttributeValue("sectionName"));
            html= element.getText();
        } else {
            throw new IllegalNodeException(TYPE_NAME, TYPE_NAME, element.getQualifiedName(), "illegal top-level element in constructor");
        }
    }

    /**
     * Get the section html.
     *
     * @return the html
     */
    public String getHtml() {
        return html;
    }

    /* (non-Javadoc)
     * @see com.elbenia.sflowtrend.report.ReportSection#render(com.elbenia.sflowtrend.report.ReportResult, com.elbenia.sflowtrend.query.AggregatorSpec, com.elbenia.sflowtrend.server.ReportJob, java.util.Locale, int, double)
     */
    @Override
    public void render(ReportResult result, AggregatorSpec aggregator, ReportJob job, Locale locale, int seriesIndex, double percent) {
        // Each call adds a new component with a fresh id. seriesIndex and percent are ignored.
        result.addComponent(new HtmlComponent(result.nextComponentId(), html));
    }

    /* (non-Javadoc)
     * @see com.elbenia.sflowtrend.report.ReportSection#hasContent()
     */
    @Override
    public boolean hasContent() {
        // Returning false keeps HTML sections out of Report.renderSections' percentage split, so
        // they are rendered with index 0 and 0 percent.
        return false;
    }

    /* (non-Javadoc)
     * @see com.elbenia.sflowtrend.report.ReportSection#parse(org.jdom2.Element, org.jdom2.Namespace)
     */
    @Override
    public ReportSection parse(Element elem, Namespace namespace) throws IllegalNodeException {
        // Returns a new section and leaves this one unchanged.
        return new ReportHtmlSection(elem, namespace);
    }

    /* (non-Javadoc)
     * @see com.elbenia.sflowtrend.report.ReportSection#copy()
     */
    @Override
    public ReportHtmlSection copy() {
        // The copy shares the same immutable name and html strings.
        return new ReportHtmlSection(getName(), html);
    }

    /* (non-Javadoc)
     * @see com.elbenia.sflowtrend.report.ReportSection#name()
     */
    @Override
    public String name() {
        return TYPE_NAME;
    }

}
