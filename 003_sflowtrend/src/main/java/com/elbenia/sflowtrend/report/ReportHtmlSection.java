/*
 * Defines a report section made only of fixed HTML markup, loaded from JSON or from an XML element
 * named ReportHtmlSection. When rendered, it adds one HtmlComponent that takes the next id from
 * the output and ignores the database, progress and index arguments. Because isDataDriven is
 * false, Report.renderSections leaves it out of the progress share and passes it index 0.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.agent.ProgressTracker;
import com.elbenia.sflowtrend.core.IllegalNodeException;
import com.elbenia.sflowtrend.core.XmlUtil;
import com.elbenia.sflowtrend.database.Database;

import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * HTML markup report section.
 *
 */
public class ReportHtmlSection extends Section {


    /**
     * Constant "ReportHtmlSection".
     */
    private static final String SECTION_NAME = "ReportHtmlSection";

    /**
     * Constant "html".
     */
    private static final String HTML_TAG = "html";

    /**
     * html markup.
     * @serial
     */
    @JsonProperty("html") private String html;

    /**
     * Create section for deserialization.
     */
    ReportHtmlSection() {
        super();
    }

    /**
     * Initialize section from JSON.
     * @param name section name
     * @param html html markup
     */
    @JsonCreator
    public ReportHtmlSection(@JsonProperty("name") String name,
            @JsonProperty("html") String html) {
        super(name);
        this.html = html;
    }

    /**
     * Initialize section from XML.
     * @param element source markup
     * @param ns SFlowTrend namespace
     * @throws IllegalNodeException if invalid markup
     */
    public ReportHtmlSection(Element element, Namespace ns)
            throws IllegalNodeException {
        // The name comes from the sectionName attribute and is null if that attribute is absent.
        // The markup is the element's text. Any other element name raises IllegalNodeException.
        if (XmlUtil.isElement(element, SECTION_NAME, ns)) {
            setName(element.getAttributeValue("sectionName"));
            this.html = element.getText();
        }
        else {
            throw new IllegalNodeException(SECTION_NAME, SECTION_NAME,
                element.getQualifiedName(),
                "illegal top-level element in constructor");
        }
    }

    public String getHtml() {
        return html;
    }

    @Override
    public void render(ReportOutput output, Database db,
            ProgressTracker progress, Locale locale, int index,
            double maxProgress) {
        // Each call creates a new component, so rendering twice into one output adds two
        // components with different ids.
        output.add(new HtmlComponent(output.nextId(), html));
    }

    @Override
    public boolean isDataDriven() {
        return false;
    }

    @Override
    public Section parse(Element element, Namespace ns)
            throws IllegalNodeException {
        return new ReportHtmlSection(element, ns);
    }

    @Override
    public ReportHtmlSection copy() {
        // The copy holds the same name and markup strings, which are immutable.
        return new ReportHtmlSection(getName(), html);
    }

    @Override
    public String getType() {
        return SECTION_NAME;
    }
}
