/*
 * Loads the alert index from a URL, either as a JSON array of Alert records or as an Atom feed,
 * and returns, in source order, the Notifications of alerts whose filter matches a given product,
 * version and build. Both loaders build an Alert per item and keep getNotification of each match.
 * Both share one static ObjectMapper or XML builder setup, configured once when the class loads.
 * main is a command-line harness that tries JSON first and falls back to Atom on the same URL,
 * then prints what it parsed.
 */
package com.elbenia.sflowtrend.notification;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elbenia.sflowtrend.support.IllegalNodeException;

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

class AlertIndex
{
    /**
     * Also used by Alert to read the standard Atom child elements.
     */
    static final Namespace ATOM_NAMESPACE =  Namespace.getNamespace("http://www.w3.org/2005/Atom");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<List<Alert.AlertRecord>> LIST_TYPE =
            new TypeReference<List<Alert.AlertRecord>>() { };
    private static final Logger LOGGER =  Logger.getLogger("com.elbenia.sflowtrend.server.notification");
    
    static
    {
        MAPPER.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, true);
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        MAPPER.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);
    }
    
    /**
     * Any entry that fails to convert throws out of this method, so no partial list is returned.
     * The input stream is closed by try-with-resources on every path.
     */
    static List<Notification> loadAtom (URL url, String product, String version, int build)
        throws IOException, JDOMException, ParseException, IllegalNodeException,
            NullPointerException
    {
        final List<Notification> notifications = new ArrayList<> ();
        try (final InputStream inStr = url.openStream ())
        {
            final SAXBuilder builder = new SAXBuilder ();
            // The feed comes from the network: do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // error() rethrows and so aborts the build; warnings and fatal errors are only logged
            // by the handler.
            builder.setErrorHandler(new XmlErrorHandler());
            final Document doc = builder.build (inStr);
            final Element feed = doc.getRootElement ();

            @SuppressWarnings("unchecked")
            final List<Element> entries = 
                    feed.getChildren ("entry", ATOM_NAMESPACE);
            // Only direct entry children in the Atom namespace are read; entries in other
            // namespaces are skipped.
            for (Element entry : entries)
            {
                final Alert alert = new Alert (entry);
                if (alert.matchesFilter(product, version, build))
                    notifications.add(alert.getNotification());
            }
        } 
        
        return notifications;
    }
    
    /**
     * readValue opens the URL itself and expects a top-level array. A record missing a required
     * field surfaces as NullPointerException from Notification, which is why callers catch it
     * alongside IOException.
     */
    static List<Notification> loadJson  (URL url, String product, String version, int build)
        throws IOException, NullPointerException
    {
        List<Alert.AlertRecord> alerts = MAPPER.readValue(url, LIST_TYPE);
        
        List<Notification> notifications = new ArrayList<>();
        for (Alert.AlertRecord alertRec : alerts)
        {
            Alert alert = new Alert (alertRec);
            if (alert.matchesFilter(product, version, build))
                notifications.add(alert.getNotification());
        }
        
        return notifications;
    }
    
    /**
     * Exits the process with status 1, so no caller code runs after it.
     */
    private static void printUsage ()
    {
        System.err.println ("usage: alertindex [-p product] [-v version] [-r revision] file");
        System.exit (1);
    }

    /**
     * Defaults apply unless overridden by -p, -v or -r, each taking the next argument. Exactly one
     * other argument is taken as the index location; a second one, or an option without a value,
     * prints usage.
     */
    public static void main (String[] args)
    {
        String product = "sFlowTrend";
        String version = "1";
        int revision = 1;
        String file = null;
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals ("-p"))
            {
                i++;
                if (i < args.length)
                    product = args[i];
                else
                    printUsage ();
            }
            else if (args[i].equals ("-v"))
            {
                i++;
                if (i < args.length)
                    version = args[i];
                else
                    printUsage ();
            }
            else if (args[i].equals ("-r"))
            {
                i++;
                if (i < args.length)
                    revision = Integer.parseInt (args[i]);
                else
                    printUsage ();
            }
            else
            {
                if (file == null)
                    file = args[i];
                else
                    printUsage ();
            }
        }

        if (file == null)
            printUsage ();
        
        List<Notification> notifications = null;
        URL url;
        try
        {
            // The argument must be a full URL with a scheme; a bare file path fails here and
            // returns.
            url = new URL (file);
        }
        catch (MalformedURLException e)
        {
            System.err.println ("alertindex: invalid alert URL: " + e.getMessage());
            return;
        }
        try
        {
            // JSON is tried first; on IOException or NullPointerException the same URL is reparsed
            // as Atom.
            notifications = AlertIndex.loadJson (url, product, version, revision);
        }
        catch (IOException | NullPointerException e)
        {
            System.err.println ("Exception loading JSON notifications: " + e.getMessage());
            e.printStackTrace();
            try
            {
                notifications = AlertIndex.loadAtom (url, product, version, revision);
            }
            catch (IOException | JDOMException | ParseException | IllegalNodeException |
                    NullPointerException e1)
            {
                System.err.println ("Exception loading ATOM notification index: " + e1.getMessage());
                e1.printStackTrace();
            }
        }
        
        if (notifications != null)
            System.out.println("Parsed notifications: " + notifications);
    }
    
    /**
     * Logs every SAX problem with its line and system id.
     */
    private static class XmlErrorHandler implements ErrorHandler
    {
        @Override
        public void error(SAXParseException spe)
            throws SAXParseException
        {
            LOGGER.warning("AlertIndex: XML error: line = " + spe.getLineNumber() +
                    ", uri = " + spe.getSystemId() + "\n" + spe);
            // Rethrowing turns a recoverable parse error into a failure of builder.build.
            throw spe;
        }

        @Override
        public void fatalError(SAXParseException spe)
        {
            LOGGER.warning("AlertIndex: Fatal XML error: line = " + spe.getLineNumber() +
                    ", uri = " + spe.getSystemId() + "\n" + spe);
        }

        @Override
        public void warning(SAXParseException spe)
        {
            LOGGER.warning("AlertIndex: XML warning: line = " + spe.getLineNumber() +
                    ", uri = " + spe.getSystemId() + "\n" + spe);
        }
    }
}
