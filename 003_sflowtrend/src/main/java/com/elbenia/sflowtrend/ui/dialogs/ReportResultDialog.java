/*
 * Fetches an HTML report over HTTP and shows it in a dialog, rendered by an XHTMLPanel in a scroll
 * pane with a single Close option. Each constructor sets the title and passes the report URL to
 * populate. populate builds the panel and calls fetchDocument to download the page and clean it
 * into a DOM. When loading or parsing fails, a localized text message is shown in the report's
 * place. The parsing settings live in static objects built once and shared by every dialog.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.UrlUtil;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.ParserConfigurationException;

import org.htmlcleaner.BrowserCompactXmlSerializer;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.w3c.dom.Document;
import org.xhtmlrenderer.css.parser.CSSParseException;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.LinkListener;

public class ReportResultDialog extends JDialog {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final long serialVersionUID = 1L;

    private static final String XHTML_ERROR_KEY = "reports.error.xhtmlError";
    private static final String CSS_ERROR_KEY = "reports.error.cssError";

    private static final String CLOSE_KEY = "reports.results.close";

    private static final Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.ui.reports");

    private static final Dimension DEFAULT_SIZE = new Dimension(800, 600);

    /**
     * One cleaner and serializer pair, built from the same CleanerProperties, is shared by all
     * dialogs; comments are dropped and entities are turned into characters before the DOM is
     * built.
     */
    private static final HtmlCleaner htmlCleaner;
    private static final DomSerializer domSerializer;
    private static final BrowserCompactXmlSerializer compactXmlSerializer;
    static {
        CleanerProperties properties = new CleanerProperties();
        properties.setOmitComments(true);
        properties.setAdvancedXmlEscape(true);
        properties.setDeserializeEntities(true);

        htmlCleaner = new HtmlCleaner(properties);
        domSerializer = new DomSerializer(properties, false);
        compactXmlSerializer = new BrowserCompactXmlSerializer(properties);
    }

    public ReportResultDialog(Frame parent, String reportName, String keyPrefix, URL url, String reportParams) {
        // Title comes from the key keyPrefix + "resultDialog.title", filled with the home name,
        // report name and report parameters; prefix "reports." reads "reports.resultDialog.title".
        super(parent, Localisation.getText(keyPrefix + "resultDialog.title", SFlowTrendUI.getHomeName(), reportName, reportParams));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // populate must run before setLocationRelativeTo because it sets the 800x600 size, and
        // centering on the parent uses the dialog's current size.
        populate(url);
        setLocationRelativeTo(parent);
    }

    public ReportResultDialog(Window parent, String reportName, String keyPrefix, URL url, String reportParams) {
        super(parent, Localisation.getText(keyPrefix + "resultDialog.title", SFlowTrendUI.getHomeName(), reportName, reportParams));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        populate(url);
        setLocationRelativeTo(parent);
    }

    /**
     * Exceptions raised while building the panel or fetching the page become a text message in the
     * panel instead of propagating, so the dialog still opens with its Close button.
     */
    private void populate(final URL url) {
        JPanel resultPanel = new JPanel(new BorderLayout());
        try {
            XHTMLPanel xhtmlPanel = new XHTMLPanel();
            // Replace the panel's default link listeners so that clicked links are opened externally.
            for (Object o : xhtmlPanel.getMouseTrackingListeners()) {
                if (o instanceof LinkListener) {
                    xhtmlPanel.removeMouseTrackingListener((LinkListener)o);
                }
            }
            xhtmlPanel.addMouseTrackingListener(new LinkListener() {
                @Override
                public void linkClicked(BasicPanel panel, String uri) {
                    try {
                        URL linkUrl = new URL(url, uri);
                        if (!SFlowTrend.getInstance().browseUrl(linkUrl))  {
                            LOGGER.warning("ReportSettingsPane.linkClicked: could not display URL " + linkUrl);
                        }
                    } catch (MalformedURLException ex) {
                        LOGGER.warning("ReportResultDialog.linkClicked: malformed URL: " + ex);
                    }
                }
            });
            // Request the report with SVG charts disabled.
            Document doc = fetchDocument(new URL(UrlUtil.addQuery(url.toExternalForm(), "svgCharts", "false")));
            // The report URL without the svgCharts query is the document base, so relative
            // stylesheets and images resolve against it.
            xhtmlPanel.setDocument(doc, url.toExternalForm());
            resultPanel.add(new FSScrollPane(xhtmlPanel), BorderLayout.CENTER);
        } catch (CSSParseException e) {
            // CSS errors get their own message carrying the offending line number.
            resultPanel.add(new TextAreaPanel(Localisation.getText(CSS_ERROR_KEY,e.getLine(), e.getMessage())), BorderLayout.CENTER);
        } catch (Exception e) {
            String message;
            // Prefer the wrapped cause's message, falling back to the exception's own when there
            // is no cause.
            if (e.getCause() != null) {
                message = e.getCause().getLocalizedMessage();
            } else {
                message = e.getLocalizedMessage();
            }
            resultPanel.add(new TextAreaPanel(Localisation.getText(XHTML_ERROR_KEY,message)), BorderLayout.CENTER);
        }
        
        JOptionPane pane = new JOptionPane(resultPanel);
        final JOptionPane fp = pane;

        String[] options = new String[] { Localisation.getText(CLOSE_KEY) };
        pane.setOptions(options);
        pane.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        pane.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                String prop = event.getPropertyName();
                
                // Choosing Close sets the pane's value and fires VALUE_PROPERTY; events from other
                // sources or properties, or arriving while the dialog is hidden or unfocused, are
                // ignored.
                if (isVisible() && (event.getSource() == fp) && (prop.equals(JOptionPane.VALUE_PROPERTY)) && isFocused()) {
                    dispose();
                }
            }
        });
        
        setContentPane(pane);
        setSize(DEFAULT_SIZE);
    }

    /**
     * Asks for gzip and wraps the stream in a GZIPInputStream only when Content-Encoding says
     * gzip. The body is always decoded as UTF-8 regardless of the declared charset, then cleaned
     * into a tag tree and converted to a DOM. Closing the reader closes the wrapped streams; HTTP
     * failures surface as IOException from getInputStream.
     */
    private static Document fetchDocument(URL url) throws IOException, ParserConfigurationException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Accept-Encoding", "gzip");

        try (InputStream inp = conn.getInputStream()) {
            String encoding = conn.getContentEncoding();
            InputStream stream = inp;
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                stream = new GZIPInputStream(inp);
            }
            try (Reader r = new InputStreamReader(stream, UTF8)) {
                return domSerializer.createDOM(htmlCleaner.clean(r));
            }
        }
    }

    @SuppressWarnings("unused")
    private static String fetchAsString(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Accept-Encoding", "gzip");

        try (InputStream inp = conn.getInputStream()) {
            String encoding = conn.getContentEncoding();
            InputStream stream = inp;
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                stream = new GZIPInputStream(inp);
            }
            try (Reader r = new InputStreamReader(stream, UTF8)) {
                return compactXmlSerializer.getAsString(htmlCleaner.clean(r));
            }
        }
    }

}
