/*
 * Holds the result of one report run: its name, id, timestamp, persistence flag and an
 * insertion-ordered map of components keyed by component id. Instances are created directly, from
 * JSON, or from a ReportResult XML element whose components are rebuilt through a static registry.
 * writeData renders the whole result. For HTML it wraps each component's HTML between a fixed page
 * header and footer. For PDF it renders that same HTML into a string, cleans it into a DOM and
 * lays it out with a Flying Saucer renderer. Requests for one component's data or graphics are
 * routed to that component by id. The backing ReportStore is needed only to build component URLs.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.core.Registry;
import com.elbenia.sflowtrend.support.XmlUtil;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.report.pdf.ReplacedElementFactory;
import com.elbenia.sflowtrend.report.pdf.ReportElementFactory;
import com.elbenia.sflowtrend.servlet.AuthFilter;
import com.elbenia.sflowtrend.servlet.SftServletException;
import com.lowagie.text.DocumentException;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.OutputStream;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.htmlcleaner.BrowserCompactXmlSerializer;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Represents the output produced by a report.
 *
 */
public class ReportOutput
{
    /**
     * MessageFormat pattern: {0} is the report name and {1} the formatted run time, each used
     * twice. Single quotes would act as MessageFormat quoting, so the template must not contain
     * any. The stylesheet links are relative and are resolved against the base URL in the PDF
     * path.
     */
    private static final String htmlTemplate =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" " +
                    "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" +
                    "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\n"+
                    "<head>\n" +
                    "<title>{0} run at {1}</title>\n" +
                    "<link rel=\"stylesheet\" type=\"text/css\" href=\"../css/reports.css\" " +
                    "title=\"sFlowTrend-Pro report style\"></link>\n"+
                    "<link rel=\"stylesheet\" type=\"text/css\" href=\"../css/site-reports.css\" " +
                    "title=\"sFlowTrend-Pro report style\"></link>\n"+
                    "</head>\n"+
                    "<body>\n" +
                    "<h1 class=\"reportTitle\">{0}</h1>\n" +
                    "<p class=\"reportTime\">Report run at {1}</p>\n";

    private static final String htmlFooter = "</body></html>\n";

    private static final String reportResultTag = "ReportResult";
    private static final String NAME_TAG = "name";
    private static final String ID_TAG = "id";
    private static final String TIMESTAMP_TAG = "timestamp";
    private static final String COMPONENTS_TAG = "components";

    private static final String NAME_PROPERTY = "name";
    private static final String ID_PROPERTY = "id";
    private static final String TIMESTAMP_PROPERTY = "timestamp";
    private static final String PERSISTENT_PROPERTY = "persistent";
    private static final String COMPONENTS_PROPERTY = "components";

    /**
     * Initial capacity of the string buffer that collects the HTML for PDF rendering; the buffer
     * grows beyond it as needed.
     */
    private static final int BUFFER_SIZE = 8192;


    /**
     * The types of {@link ReportComponent}s supported by the report server.
     */
    private static final Registry<ReportComponent> registry =
            new Registry<ReportComponent>();

    /**
     * DateFormat instances are not thread-safe, so every use of this shared instance is
     * synchronized on it.
     */
    private static final DateFormat dateFormat =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.report");
    
    private static final HtmlCleaner htmlCleaner;
    private static final BrowserCompactXmlSerializer xmlSerializer;
    
    static {
    	// configure the HtmlCleaner to use for PDF parsing
        CleanerProperties cleanerProperties = new CleanerProperties();
        // The cleaner drops HTML comments and turns entities into characters. The same properties
        // configure the serializer built below.
        cleanerProperties.setOmitComments(true);
        cleanerProperties.setAdvancedXmlEscape(true);
        cleanerProperties.setDeserializeEntities(true);

        htmlCleaner = new HtmlCleaner(cleanerProperties);
        xmlSerializer = new BrowserCompactXmlSerializer(cleanerProperties);
    }

    static {
        // Registered once at class load, before any XML constructor can call registry.create.
        registry.register(new HtmlComponent());
        registry.register(new TableComponent());
        registry.register(new BarChartSection());
        registry.register(new PieChartSection());
        registry.register(new LineChartSection());
        registry.register(new AreaChartSection());
        registry.register(new StackedBarChartSection());
    }

    /**
     * Not serialized. A result restored through the JSON creator has a null context until
     * setContext is called.
     */
    @JsonIgnore
    private ReportStore context;
    @JsonProperty(value=NAME_PROPERTY)
    private String name;
    @JsonProperty(value=ID_PROPERTY)
    private String id;
    @JsonProperty(value=TIMESTAMP_PROPERTY)
    private Date timestamp;
    @JsonProperty(value=PERSISTENT_PROPERTY)
    private boolean persistent;
    /**
     * Not serialized either, so a result restored from JSON counts again from zero.
     */
    @JsonIgnore
    private int counter = 0;

    /**
     * LinkedHashMap keeps components in insertion order, which is the order they are written into
     * HTML and PDF output.
     */
    @JsonProperty(value=COMPONENTS_PROPERTY)
    private Map<String, ReportComponent> components = new LinkedHashMap<String, ReportComponent>();

    ReportOutput(ReportStore context, String name, String id, Date timestamp, boolean persistent) {
        this.context = context;
        this.name = name;
        this.id = id;
        this.timestamp = timestamp;
        this.persistent = persistent;
    }

    @JsonCreator
    private ReportOutput(@JsonProperty(value=NAME_PROPERTY) String name,
                         @JsonProperty(value=ID_PROPERTY) String id,
                         @JsonProperty(value=TIMESTAMP_PROPERTY) Date timestamp,
                         @JsonProperty(value=PERSISTENT_PROPERTY) boolean persistent,
                         @JsonProperty(value=COMPONENTS_PROPERTY)
                         Map<String, ReportComponent> components)
    {
        this(null, name, id, timestamp, persistent);
        this.components = components;
    }

    /**
     * Construct a {@code ReportOutput} from a JDOM {@link Element} representing
     * XML serialized report output.
     * @param context the {@link ReportStore} backing this {@code ReportOutput}
     * @param root the {@code Element} containing the serialized {@code ReportOutput}
     * @param namespace the {@link Namespace} of the {@code Element} tree, for resolving
     *      XML namespaces.
     * @throws IllegalNodeException if the serialized {@code ReportOutput} is malformed or
     *      incomplete.
     */
    ReportOutput(ReportStore context, Element root, Namespace namespace)
            throws IllegalNodeException
    {
        this.context = context;
        // The root element must be a ReportResult in the given namespace. Any other element is
        // rejected before any child is read.
        if (XmlUtil.isNamed(root, reportResultTag, namespace)) {
            name = root.getChildText(NAME_TAG, namespace);
            id = root.getChildText(ID_TAG, namespace);
            try {
                // The timestamp text is epoch milliseconds; for example "60000" is one minute
                // after the epoch. A missing element makes Long.valueOf receive null, which also
                // throws NumberFormatException.
                timestamp = new Date(Long.valueOf(root.getChildText(TIMESTAMP_TAG, namespace)));
            } catch (NumberFormatException nfE) {
                // timestamp stays null and is reported as a missing child node below
            }
            Element componentsTag = root.getChild(COMPONENTS_TAG, namespace);

            // The components element must exist but may be empty, which gives a result with no
            // components.
            if (name == null || id == null || timestamp == null || componentsTag == null) {
                throw new IllegalNodeException("ReportResult", "ReportResult",
                        root.getName(), "missing child node");
            }
            // Each child is handed to the registry and added in document order, so the rebuilt
            // output keeps the serialized component order.
            for (Object child : componentsTag.getChildren()) {
                addComponent(registry.create((Element)child, namespace));
            }
        } else {
            throw new IllegalNodeException("ReportResult", "ReportResult",
                    root.getName(), "illegal top-level element");
        }
    }
    
    final void setContext(ReportStore context)
    {
    	this.context = context;
    }
    
    final String getId()
    {
        return id;
    }
    
    final String getName()
    {
    	return name;
    }

    final Date getTimestamp()
    {
    	return timestamp;
    }

    final boolean isPersistent()
    {
    	return persistent;
    }

    /**
     * Return a URI from which the given component's data may be retrieved.
     * @param lingeringSession the client's session token; or {@code null} if
     *      the URI must not lead to any linger session.
     * @param componentId the ID of the {@link ReportComponent} for which the
     *      URI is requested.
     * @param formatType the MIME type to use when retrieving the data.
     */
    String renderData(String lingeringSession, String componentId, MimeType formatType, boolean display)
    {
    	// Requires a non-null context, which is unset for JSON-restored results until setContext
    	// runs.
    	return context.buildComponentUrl(id, componentId, timestamp, lingeringSession, formatType,
    			display);
    }

    /**
     * Returns "1", "2" and so on, one per call, for the life of this instance.
     */
    public String nextSequence()
    {
        ++counter;
        return String.valueOf(counter);
    }

    public void addComponent(ReportComponent component)
    {
    	// A component whose id is already present replaces the earlier one. Under LinkedHashMap
    	// rules it keeps the earlier one's position in the order.
    	components.put(component.getId(), component);
    }

    private void writeHtml(PrintWriter writer, String lingeringSession,
            Locale locale, MimeType formatType, boolean show)
    {
    	String runTime;
    	// Formats the run time in the JVM default locale, whatever locale is passed in.
    	synchronized (dateFormat) {
    		runTime = dateFormat.format(timestamp);
    	}
    	String fullHtml = MessageFormat.format(htmlTemplate, name, runTime);
    	writer.write(fullHtml);
    	// Each component writes its own HTML and receives this output, for example to build data
    	// URLs through renderData.
    	for (ReportComponent component : components.values()) {
      		component.writeHtml(writer, lingeringSession, locale, formatType, show, this);
      	}
    	writer.write(htmlFooter);
    }
    
    private static Document parseHtml(String html) throws ParserConfigurationException
    {
    	// The DOM serializer uses default cleaner properties, while the cleaning step itself uses
    	// the configured cleaner.
    	return new DomSerializer(new CleanerProperties()).createDOM(htmlCleaner.clean(html));
    }
    
    private static String cleanToXmlString(String html)
    {
    	return xmlSerializer.getAsString(htmlCleaner.clean(html));
    }

    public void writeData(HttpServletRequest request, HttpServletResponse response, MimeType formatType,
    		boolean show, boolean linger, URL baseURL)
    		throws IOException, SftServletException
    {
    	switch (formatType) {
    	// HTML is streamed straight to the response with a null session, so the component URLs it
    	// contains lead to no lingering session.
    	case textHtml:
    		response.setContentType(formatType.getMimeType());
    		response.setStatus(HttpServletResponse.SC_OK);
    		PrintWriter writer = response.getWriter();
    		writeHtml(writer, null, request.getLocale(), formatType, show);
    		writer.flush();
    		break;
    	case applicationPdf:
    		try {
    			String lingeringSession = null;
    			// With linger, the client session id is embedded in the component URLs. This lets
    			// the PDF renderer fetch component data within that session.
    			if (linger) {
    				lingeringSession = AuthFilter.getOrCreateSession(request).getId();  			
    			}
    			StringWriter stringWriter = new StringWriter(BUFFER_SIZE);
    	  		writer = new PrintWriter(stringWriter);
    	  		// Components are always rendered in shown form for PDF, whatever the show argument
    	  		// says.
    	  		writeHtml(writer, lingeringSession, request.getLocale(), formatType, true);
    	  		writer.flush();
    			Document doc = parseHtml(stringWriter.toString());
    			ReplacedElementFactory elementFactory = new ReplacedElementFactory();
    			// Lets the renderer replace report elements in the page using this output and the
    			// request locale.
    			elementFactory.addFactory(new ReportElementFactory(this, request.getLocale()));
    			ITextRenderer renderer = new ITextRenderer();
    			renderer.getSharedContext().setReplacedElementFactory(elementFactory);
    			// The base URL resolves the relative stylesheet links in the page header.
    			renderer.setDocument(doc, baseURL.toExternalForm());
    			renderer.layout();
    			// Content type and status are set only after layout succeeds. A layout or parse
    			// failure therefore becomes a 500 error before anything is written to the
    			// response.
    			response.setContentType(formatType.getMimeType());
    			response.setStatus(HttpServletResponse.SC_OK);
    			OutputStream out = response.getOutputStream();
    			renderer.createPDF(out);
    			out.flush();
    		} catch (DocumentException | ParserConfigurationException e) {
    			logger.severe("ReportResult.writeData: exception creating PDF:" +
    					e.getLocalizedMessage());
    			throw new SftServletException("ReportResult.writeData",
    					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
    					ServerResource.reportsErrorPdf,
    					e.getLocalizedMessage());
    		}
    		break;
    	// Any other MIME type is answered with 400 and mentions the type and this result's id.
    	default:
    		throw new SftServletException("ReportResult.writeData",
    				HttpServletResponse.SC_BAD_REQUEST,
    				ServerResource.reportsErrorMimeType,
    				formatType.getMimeType(), id);
    	}
    }

    public void writeComponentData(HttpServletResponse response,
    		String componentId, Locale locale, MimeType formatType, boolean show)
            throws IOException, SftServletException
    {
        // An unknown component id gives 404; paintComponent below instead draws nothing for an
        // unknown id.
        ReportComponent component = components.get(componentId);
        if (component != null) {
            component.writeData(response, locale, formatType, show, this);
        } else {
            throw new SftServletException("ReportResult.writeComponentData",
                    HttpServletResponse.SC_NOT_FOUND, ServerResource.reportsResultComponentNotFound,
                    componentId, id);
        }
    }

    public void paintComponent(String componentId, Graphics2D g, Locale locale)
    {
        ReportComponent component = components.get(componentId);
        if (component != null) {
            component.paint(g, locale);
        }
    }
}
