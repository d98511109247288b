/*
 * Fetches an alert index from a URL, in either JSON or ATOM form, and returns the notifications
 * whose alerts pass the product, version and revision filter. Both parsers turn each entry into an
 * Alert, apply matchesFilter and collect getNotification results; any entry that fails to convert
 * throws and aborts the whole index. A command-line main exercises the parsers by trying JSON
 * first and falling back to ATOM on the same URL.
 */
package com.elbenia.sflowtrend.notification;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elbenia.sflowtrend.core.IllegalNodeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Index of alerts
 */
class AlertIndex {
    
    static final Namespace ATOM_NAMESPACE = Namespace.getNamespace("http://www.w3.org/2005/Atom");
    
    /**
     * Configured once in the static block and shared by every parseJson call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<List<Alert.AlertRecord>> ALERT_LIST_TYPE = new TypeReference<List<Alert.AlertRecord>>() {};
    
    private static final Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.server.notification");
    
    static {
        MAPPER.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, true);
        // Extra keys in a record are ignored rather than failing the read.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // With auto-detection switched off, only members carrying an explicit @JsonProperty are
        // bound.
        MAPPER.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        MAPPER.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);
    }
    
    //
    // Parse ATOM index
    //
    
    static List<Notification> parseAtom(URL index, String product, String version, int revision) throws IOException, JDOMException, ParseException, IllegalNodeException, NullPointerException {     
        // Stays empty when the feed has no entries in the ATOM namespace.
        List<Notification> notifications = new ArrayList<>();
        try (InputStream in = index.openStream()) {
            // The stream is closed by try-with-resources whether parsing succeeds or throws.
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs from the remote feed
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Recoverable errors are rethrown by the handler, so they end the parse instead of
            // being skipped.
            builder.setErrorHandler(new XmlErrorHandler());
            Document document = builder.build(in);
            Element feed = document.getRootElement();
            for (Element entryElement : feed.getChildren("entry", ATOM_NAMESPACE)) {
                // An entry missing a required field throws here and discards the notifications
                // collected so far.
                Alert alert = new Alert(entryElement);
                if (alert.matchesFilter(product, version, revision))
                    notifications.add(alert.getNotification());
            }
        }
        return notifications;
    }
    
    //
    // Parse JSON index
    //
    
    static List<Notification> parseJson(URL url, String product, String version, int revision) throws IOException, NullPointerException {
        // Reads the whole array before filtering; a record with a null title, or neither url nor
        // html, throws NullPointerException and nothing is returned.
        List<Alert.AlertRecord> alertRecords = MAPPER.readValue(url, ALERT_LIST_TYPE);
        List<Notification> notifications = new ArrayList<>();
        for (Alert.AlertRecord alertRecord : alertRecords) {
            Alert alert = new Alert(alertRecord);
            if (alert.matchesFilter(product, version, revision))
                notifications.add(alert.getNotification());
        }
        return notifications;
    }
    
    //
    // Error handler for SAX parser
    //
    
    private static class XmlErrorHandler implements ErrorHandler {
        
        @Override
        public void error(SAXParseException exception) throws SAXParseException {
            LOGGER.warning("AlertIndex: XML error: line = " + exception.getLineNumber() + ", uri = " + exception.getSystemId() + '\n' + exception);
            throw exception;
        }
        
        /**
         * Only logs.
         */
        @Override
        public void fatalError(SAXParseException exception) {
            LOGGER.warning("AlertIndex: Fatal XML error: line = " + exception.getLineNumber() + ", uri = " + exception.getSystemId() + '\n' + exception);
        }
        
        @Override
        public void warning(SAXParseException exception) {
            LOGGER.warning("AlertIndex: XML warning: line = " + exception.getLineNumber() + ", uri = " + exception.getSystemId() + '\n' + exception);
        }
    }
    
    //
    // Test
    //
    
    private static void printUsageAndExit() {
        System.err.println("usage: alertindex [-p product] [-v version] [-r revision] file");
        System.exit(1);
    }
    
    /**
     * Defaults are product "sFlowTrend", version "1" and revision 1; the single positional
     * argument is the index URL.
     */
    public static void main(String[] args) {

        String product = "sFlowTrend";
        String version = "1";
        int revision = 1;
        String location = null;
        
        // Each flag consumes the next argument; a flag at the end, or a second positional
        // argument, prints usage and exits with status 1.
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals("-p")) {
                if (++i < args.length)
                    product = (String)args[i];
                else
                    printUsageAndExit();
            } else if (args[i].equals("-v")) {
                if (++i < args.length)
                    version = (String)args[i];
                else
                    printUsageAndExit();
            } else if (args[i].equals("-r")) {
                if (++i < args.length)
                    revision = Integer.parseInt(args[i]);
                else
                    printUsageAndExit();
            } else if (location == null)
                location = args[i];
            else
                printUsageAndExit();
        }
        
        if (location == null)
            printUsageAndExit();
        
        List<Notification> notifications = null;
        
        URL url;
        try {
            url = new URL(location);
        } catch (MalformedURLException exception) {
            System.err.println("alertindex: invalid alert URL: " + exception.getMessage());
            return;
        }
        
        // The JSON attempt comes first; only if it throws is the same URL read as ATOM, and
        // notifications stays null if both fail.
        try {
            notifications = parseJson(url, product, version, revision);
        } catch (IOException | NullPointerException exception) {
            System.err.println("Exception loading JSON notifications: " + exception.getMessage());
            exception.printStackTrace();
            try {
                notifications = parseAtom(url, product, version, revision);
            } catch (IOException | JDOMException | ParseException | IllegalNodeException | NullPointerException exception2) {
                System.err.println("Exception loading ATOM notification index: " + exception2.getMessage());
                exception2.printStackTrace();
            }
        }
        
        if (notifications != null)
            System.out.println("Parsed notifications: " + notifications);
    }
}
