package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.chart.xhtml.ChartReplacedElementFactory;
import com.elbenia.sflowtrend.chart.xhtml.ReplacedElementFactoryChain;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlObjectFactory;
import com.elbenia.sflowtrend.support.XmlUtil;
import com.elbenia.sflowtrend.e.servlet.HttpException;
import com.lowagie.text.DocumentException;

import java.awt.Graphics2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jetty.http.MimeTypes;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Report result.
 */
public class ReportResult {
    /**
     * The report headers.  This is used by the HTML and PDF generators.
     */
    private static final String HEADER_TEMPLATE =
            "    <?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "    <!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                    "    <html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\n" +
                    "    <head>\n" +
                    "        <title>{0} run at {1}</title>\n" +
                    "        <link rel=\"stylesheet\" type=\"text/css\" href=\"../css/reports.css\" title=\"sFlowTrend-Pro report style\"></link>\n" +
                    "        <link rel=\"stylesheet\" type=\"text/css\" href=\"../css/site-reports.css\" title=\"sFlowTrend-Pro report style\"></link>\n" +
                    "    </head>\n" +
                    "    <body>\n" +
                    "    <h1 class=\"reportTitle\">{0}</h1>\n" +
                    "    <p class=\"reportTime\">Report run at {1}</p>\n";

    /**
     * The report footer.  This is used by the HTML and PDF generators.
     */
    private static final String FOOTER_TEMPLATE =
            "</body></html>\n";

    // XML element tags.
    private static final String REPORT_RESULT_TAG     = "ReportResult";

    // JSON attribute tags.
    private static final String NAME_KEY              = "name";
    /**
     * Child element names read by the XML constructor below.
     */
    private static final String ID_KEY                = "id";
    private static final String TIMESTAMP_KEY         = "timestamp";
    private static final String COMPONENTS_KEY        = "components";

    private static final String REPORT_NAME_KEY       = "name";
    private static final String REPORT_ID_KEY         = "id";
    private static final String REPORT_TIMESTAMP_KEY  = "timestamp";
    private static final String PERSISTENT_KEY        = "persistent";
    private static final String SCHEDULED_REPORT_KEY  = "scheduledReport";

    private static final String REPORT_COMPONENTS_KEY = "components";

    /**
     * Initial capacity of the StringWriter that holds the report HTML before PDF conversion;
     * larger reports simply grow it.
     */
    private static final int BUFFER_SIZE = 8192;


    /**
     * A factory for creating report components from their XML description.
     */
    private static final XmlObjectFactory<ReportElement> COMPONENT_REGISTRY
            = new XmlObjectFactory<ReportElement>();

    /**
     * Formats the date and the time in a localised way.
     */
    private static final DateFormat DATE_FORMAT
            = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    private static final Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.report");
    private static final HtmlCleaner CLEANER;

    static {
        // Comments are dropped and entities decoded so the DOM handed to the PDF renderer holds
        // plain characters rather than entity references.
        CleanerProperties properties = new CleanerProperties();

        properties.setOmitComments(true);
        properties.setAdvancedXmlEscape(true);
        properties.setDeserializeEntities(true);

        CLEANER = new HtmlCleaner(properties);

        // Only these component types can be created from XML by the constructor that reads a
        // ReportResult element.
        COMPONENT_REGISTRY.register(new HtmlComponent());
        COMPONENT_REGISTRY.register(new HtmlTableComponent());
        COMPONENT_REGISTRY.register(new AreaChartSection());
        COMPONENT_REGISTRY.register(new BarChart());
        COMPONENT_REGISTRY.register(new LineChartComponent());
        COMPONENT_REGISTRY.register(new StackedAreaChart());
        COMPONENT_REGISTRY.register(new StackedBarChartComponent());
    }

    /**
     * pointer to the instance of {@link com.elbenia.sflowtrend.report.ReportStore} to whom
     * this instance of {@link ReportResult} belongs
     */
    @JsonIgnore
    private ReportStore owner;

    /**
     * name of this report
     */
    @JsonProperty("name")
    private String name;

    /**
     * unique id of this report result
     */
    @JsonProperty("id")
    private String id;

    /**
     * the date on which this report result was generated
     */
    @JsonProperty("timestamp")
    private Date timestamp;

    /**
     * flag indicating whether this report result should be persisted between restarts
     */
    @JsonProperty("persistent")
    private boolean persistent;

    /**
     * flag indicating whether this report result should be considered a scheduled report
     */
    @JsonProperty("scheduledReport")
    private boolean scheduledReport;

    /**
     * Not serialized, so every instance starts at 0, including one rebuilt by Jackson; ids handed
     * out are "1", "2", and so on.
     */
    @JsonIgnore
    private int componentCounter = 0;

    /**
     * the list of components from which this report result is comprised
     */
    @JsonProperty("components")
    private Map<String, ReportElement> components = new LinkedHashMap<String, ReportElement>();

    /**
     * Creates a new empty report result.
     * @param owner The {@link ReportStore} that owns this report.
     * @param name The name of the report.
     * @param id The unique ID of the report.
     * @param timestamp The time the report was executed.
     * @param persistent Is this report persistent across restarts.
     * @param scheduledReport Is this a scheduled report.
     */
    ReportResult(final ReportStore owner, final String name, final String id,
                 final Date timestamp, final boolean persistent, final boolean scheduledReport) {

        // The components map starts empty; callers fill it through addComponent.
        this.owner          = owner;
        this.name           = name;
        this.id             = id;
        this.timestamp      = timestamp;
        this.persistent     = persistent;
        this.scheduledReport = scheduledReport;
    }

    /**
     * this constructor should only be used when called by Jackson to populate
     * a {@link ReportResult} instance from the report result report store
     *
     * @param name name of the report
     * @param id unique id of the report
     * @param timestamp date on which the report was run
     * @param persistent flag indicating whether the report is persistent
     * @param scheduledReport flag indicating whether the report was run manually or as a scheduled report
     * @param components list of components from which this report is comprised
     */
    @JsonCreator
    private ReportResult(@JsonProperty("name")           final String name,
                         @JsonProperty("id")             final String id,
                         @JsonProperty("timestamp")      final Date timestamp,
                         @JsonProperty("persistent")     final boolean persistent,
                         @JsonProperty("scheduledReport")final boolean scheduledReport,
                         @JsonProperty("components")     final Map<String, ReportElement> components) {

        // Jackson-built results have no owner; setOwner must be called before buildUrl or PDF
        // output, which both dereference it.
        this(null, name, id, timestamp, persistent, scheduledReport);
        // Replaces the empty map with the deserialized one, so input order is kept only if Jackson
        // builds an ordered map; an absent key leaves this null.
        this.components = components;
    }

    /**
     * Constructs a {@code ReportResult} object from an XML representation.
     * @param owner The Report Store that owns the result.
     * @param resultElement A top level &lt;ReportResult&gt; element that defines
     *   the report result.
     * @param nameSpace The namespace for the XML document.
     * @throws com.elbenia.sflowtrend.support.IllegalNodeException If a required child element
     *   is missing, or an illegal report element is encountered.
     */
    ReportResult(final ReportStore owner, final Element resultElement, final Namespace nameSpace) throws IllegalNodeException {

        // The owner is set before parsing so components added below already belong to a result
        // with an owner.
        this.owner = owner;

        // Any root element other than ReportResult in this namespace is rejected outright.
        if (XmlUtil.isNamed(resultElement, REPORT_RESULT_TAG, nameSpace)) {
            name      = resultElement.getChildText(NAME_KEY, nameSpace);
            id        = resultElement.getChildText(ID_KEY, nameSpace);

            try {
                // The timestamp text is epoch milliseconds. A missing or non-numeric value throws
                // NumberFormatException here, leaving timestamp null so the check below reports
                // it.
                timestamp = new Date(Long.valueOf(resultElement.getChildText(TIMESTAMP_KEY, nameSpace)));
            } catch (NumberFormatException e) { /* ignore */ }

            Element componentList = resultElement.getChild(COMPONENTS_KEY, nameSpace);

            // All four children are required. A missing component list is an error, but an empty
            // one is accepted.
            if (name == null || id == null || timestamp == null || componentList == null) {
                throw new IllegalNodeException(REPORT_RESULT_TAG, REPORT_RESULT_TAG, resultElement.getName(), "missing child node");
            }

            // Components are added in document order. An element with a duplicate id replaces the
            // earlier one but keeps its original position in the map.
            for (Element childElement : componentList.getChildren()) {
                addComponent(COMPONENT_REGISTRY.create(childElement, nameSpace));
            }
        } else {
            throw new IllegalNodeException(REPORT_RESULT_TAG, REPORT_RESULT_TAG, resultElement.getName(), "illegal top-level element");
        }
    }

    /**
     * Used to attach a store to a result built without one, such as a result created by the
     * Jackson constructor.
     */
    final void setOwner(final ReportStore owner) {
        this.owner = owner;
    }

    /**
     * Gets the unique ID for this result.
     * @return The result ID.
     */
    final String getId() {
        return id;
    }

    /**
     * Gets the name for this report.
     * @return The report name.
     */
    final String getName() {
        return this.name;
    }

    /**
     * Gets the time when this report was generated.
     * @return The time at which execution started.
     */
    final Date getTimestamp() {
        return timestamp;
    }

    /**
     * Tests whether this report result has been marked persistent
     * @return boolean true if the report result is marked persistent, false otherwise
     */
    final boolean isPersistent() {
        return this.persistent;
    }

    /**
     * Tests whether this report result has been marked as a scheduled report
     * @return boolean true if the report result is marked as a scheduled report, false otherwise
     */
    final boolean isScheduledReport() {
        return this.scheduledReport;
    }

    /**
     * create a relative url for an entity within this report result
     * @param name name of the entity to create a url for
     * @param type type of entity
     * @param mimeType report output mime type
     * @param embedded flag indicating whether output will be embedded
     * @return String containing the relative url
     */
    String buildUrl(final String name, final String type, final MimeType mimeType, final boolean embedded) {
        // Needs a non-null owner; URLs combine the store's layout with this result's id and
        // timestamp.
        return owner.buildComponentUrl(id, type, this.timestamp, name, mimeType, embedded);
    }

    /**
     * get the next component id
     * @return the next component id
     */
    public String nextComponentId() {
        // Pre-increment, so the first id is "1" and "0" is never issued.
        return String.valueOf(++this.componentCounter);
    }

    /**
     * adds a component to this report
     * @param component component that forms part of this report
     */
    public void addComponent(final ReportElement component) {
        // Keyed by component id: a repeated id overwrites the earlier component but keeps its
        // insertion position, which fixes rendering order.
        components.put(component.getId(), component);
    }

    /**
     * Creates the HTML for the report components.
     * @param writer The writer into which the rendered HTML will be written.
     * @param baseUrl The parent URL that components should reference.
     * @param mimeType The response mime type indicating the type of data that
     *   will be generated by the components.
     * @param embedded {@code true} if the components are to be embedded in a
     *   HTML document. If {@code false} the full HTML is encoded.
     */
    private void writeHtml(final PrintWriter writer,
                           final String baseUrl,
                           final Locale locale,
                           final MimeType mimeType,
                           final boolean embedded) {

        // Name and formatted time fill {0} and {1} in the template. The name is passed as an
        // argument, so it is not parsed as a pattern.
        writer.write(MessageFormat.format(HEADER_TEMPLATE, this.name, ((DateFormat) DATE_FORMAT.clone()).format(this.timestamp)));

        // Components render in insertion order, and each gets this result so it can build its own
        // URLs.
        for (final ReportElement component : components.values()) {
            component.writeText(writer, baseUrl, locale, mimeType, embedded, this);
        }

        writer.write(FOOTER_TEMPLATE);
    }

    private static Document parseHtml(final String html) throws ParserConfigurationException {
        // Cleans possibly malformed component HTML into well-formed markup before building a W3C
        // DOM for the renderer.
        return new DomSerializer(new CleanerProperties()).createDOM(CLEANER.clean(html));
    }

    
    /**
     * Sends the data from each component in the report, preceded by a report
     * header, to the HTTP output stream. The exact content is determined
     * by the requested MIME type.
     * @param out The output stream to be populated with report data.
     * @param locale The locale for which the report should be generated.
     * @param mimeType The MIME type that identifies the content required
     *   from each sub-component. If the requested MIME type is not possible
     *   (for example an icon cannot be generated for a chart) it will be
     *   ignored.
     * @param embedded {@code true} if components should be on a the same
     *   page, operating in embedded mode. {@code false} results in a full
     *   HTTP response being generated.
     * @param urlPrefix If data is embedded, this prefix causes the URL to
     *   become absolute rather than relative.
     * @throws HttpException If anything terminally bad happens. This attempts
     *   to provide the user with a great deal of information about what went
     *   wrong during report execution.
     * @throws IOException If the HTML cannot be written to the
     *   output stream.
     */
    public void writeData(final OutputStream out, final Locale locale, final MimeType mimeType, final boolean embedded, final String urlPrefix)
            throws IOException, HttpException {

        switch (mimeType) {
        case textHtml:
            // The writer's encoding comes from the MIME type's own content type, keeping the bytes
            // consistent with the declared charset.
            final String charSet = MimeTypes.getCharsetFromContentType(mimeType.getMimeType());
            final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, charSet));
            final PrintWriter writer = new PrintWriter(bw);

            // HTML output passes a null base URL, so components produce relative links.
            writeHtml(writer, null, locale, mimeType, embedded);
            // Flushed but not closed; the caller owns and closes the stream.
            writer.flush();
            break;
        case applicationPdf:
            try {
                // In PDF mode the urlPrefix is passed as the components' base URL, while the
                // owner's base URL resolves stylesheet links.
                final ITextRenderer renderer = renderPdf(locale, this.owner.getBaseUrl(), urlPrefix);

                renderer.createPDF(out);
            } catch (final com.lowagie.text.DocumentException | ParserConfigurationException de) {
                LOGGER.severe("ReportResult.writeData: exception creating PDF:" + de.getLocalizedMessage());
                // PDF and parser failures are logged, then surfaced as HTTP 500 carrying the
                // message.
                throw new HttpException("ReportResult.writeData", 500, ServerResource.reportsErrorPdf, de.getLocalizedMessage());
            }
            break;
                    
        default:
            // Every MIME type other than HTML and PDF is refused with HTTP 400.
            throw new HttpException("ReportResult.writeData", 400, ServerResource.reportsErrorMimeType, mimeType.getMimeType(), this.id);
        }
    }

    /**
     * Writes the report, preceded by a report header, as a PDF document
     * to the output stream.
     * @param out The output stream to be populated with report data.
     * @param locale The locale for which the report should be generated.
     * @param baseUrl The URL of the base directory containing any report resources.
     * @throws DocumentException If the PDF cannot be created.
     * @throws ParserConfigurationException If the HTML cannot be converted
     *   to a DOM.
     * @throws IOException If the PDF cannot be written to the
     *   output stream.
     */
    void writePdf(final OutputStream out, final Locale locale, final URL baseUrl)
            throws IOException, DocumentException, ParserConfigurationException {

        // With no URL prefix, components emit relative references, resolved against baseUrl.
        final ITextRenderer renderer = renderPdf(locale, baseUrl, null);

        renderer.createPDF(out);
    }

    private ITextRenderer renderPdf(final Locale locale, final URL baseUrl, final String urlPrefix)
            throws ParserConfigurationException {

        final StringWriter stringWriter = new StringWriter(BUFFER_SIZE);
        final PrintWriter printWriter = new PrintWriter(stringWriter);
    
        // Rendered in embedded mode with the PDF MIME type, so components emit markup meant for
        // the renderer rather than a standalone page.
        writeHtml(printWriter, urlPrefix, locale, MimeType.applicationPdf, true);
        printWriter.flush();
    
        // Conversion to DOM:
        final Document doc = parseHtml(stringWriter.toString());
    
        final ReplacedElementFactoryChain chain = new ReplacedElementFactoryChain();
    
        // Chart elements in the DOM are replaced by drawings produced through this result, via
        // drawComponent.
        chain.addFactory(new ChartReplacedElementFactory(this, locale));
        final ITextRenderer renderer = new ITextRenderer();
    
        renderer.getSharedContext().setReplacedElementFactory(chain);
        // The base URL resolves relative references such as the ../css stylesheet links in the
        // header.
        renderer.setDocument(doc, baseUrl.toExternalForm());
        // Layout must run before createPDF; callers receive a renderer that is ready to write.
        renderer.layout();
        
        return renderer;
    }

    /**
     * Sends the data for a single named component of the report.
     * @param out The output stream to be populated with report data.
     * @param componentId The unique ID of the report component.
     * @param locale The locale for which the report should be
     *   generated.
     * @param mimeType The MIME type that identifies the content required
     *   from a sub-component. If the requested MIME type is not possible
     *   (for example an icon cannot be generated for a chart) an error
     *   is returned.
     * @param embedded {@code true} if components should be on a the same
     *   page, operating in embedded mode. {@code false} results in a full
     *   HTTP response being generated. Note that most report elements
     *   will ignore this flag, however HTML components will render without
     *   the HTML header and footer if they set.
     * @throws HttpException If anything terminally bad happens. This attempts
     *   to provide the user with a great deal of information about what went
     *   wrong during report execution.
     * @throws IOException If the HTML cannot be written to the output
     *   stream.
     */
    public void writeComponentData(final OutputStream out, final String componentId,
                                   final Locale locale, final MimeType mimeType, final boolean embedded)
            throws IOException, HttpException {

        ReportElement component = components.get(componentId);

        if (component != null) {
            component.writeTo(out, locale, mimeType, embedded, this);
        } else {
            // An unknown component id gives HTTP 404 naming both the component and the report.
            throw new HttpException("ReportResult.writeComponentData", 404, ServerResource.reportsResultComponentNotFound, componentId, this.id);
        }
    }

    /**
     * Draws one component onto the given graphics; an unknown id draws nothing and raises no
     * error.
     */
    public void drawComponent(final String componentId, final Graphics2D graphics, final Locale locale) {
        ReportElement component = components.get(componentId);

        if (component != null) {
            component.paint(graphics, locale);
        }
    }
}
