/*
 * Turns one alert, given either as an Atom feed entry or as a JSON-decoded record, into a
 * Notification plus a product, version and build-number filter that says whether the alert applies
 * to a client. The element constructor reads the required Atom title, id, updated date, link and
 * alert element, then the optional message element for the filter fields, type, display window,
 * delay and persistence. The record constructor copies the same fields from an AlertRecord.
 * AlertIndex builds one Alert per entry or record, calls matchesFilter, and keeps getNotification
 * of each match.
 */
package com.elbenia.sflowtrend.notification;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.LocalisedMessage;
import com.elbenia.sflowtrend.support.LocalisedString;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.server.LocalServer;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;
import org.jdom2.Namespace;

class Alert
{
    private static final Namespace namespace =  Namespace.getNamespace("http://www.elbenia.com/alerts");
    private static final int DEFAULT_PRIORITY = 5;
    /**
     * Captures the last path segment after a slash, cut at its first dot; for example
     * "tag:alerts/x42.xml" gives "x42". Because of the greedy leading ".*", earlier slashes are
     * skipped.
     */
    private static final Pattern LINK_ID_PATTERN = Pattern.compile(".*\\/([^./]+).*");
    /**
     * SimpleDateFormat keeps mutable parse state and this instance is shared by all Alerts, so
     * every parse below holds its monitor.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    
    private Notification notification;
    private String product;
    private String version;
    private int buildNum;
    
    /**
     * Throws IllegalNodeException if title, id, updated, link, content or content/alert is
     * missing, and ParseException for a bad date. If the alert has no message element it returns
     * early: notification stays null and the filter fields keep their defaults (null, null, 0).
     */
    Alert (Element entry)
        throws MalformedURLException, IllegalNodeException, ParseException, NullPointerException
    {
        final String title = requireChildText(entry, "title", AlertIndex.ATOM_NAMESPACE, 
                "no title found in entry");
        final String id = requireChildText(entry, "id", AlertIndex.ATOM_NAMESPACE, 
                "no ID found in entry");
        String idLeaf = null;
        Matcher matcher = LINK_ID_PATTERN.matcher(id);
        if (matcher.matches())
            idLeaf = matcher.group(1);

        // An id with no slash-separated segment, such as "alert7", is used whole as the
        // notification id.
        if (idLeaf == null)
            idLeaf = id;
        
        final String updatedText = requireChildText(entry, "updated", AlertIndex.ATOM_NAMESPACE, 
                "no updated value found in entry");
        final Date updated = LocalServer.parseDate(updatedText);

        URL url = null;
        @SuppressWarnings("unchecked")
        final List<Element> links = entry.getChildren("link", AlertIndex.ATOM_NAMESPACE);
        // Only links whose rel is absent or "related" count, and the last such link wins; links
        // with other rel values are skipped.
        for (Element link : links)
        {
            String rel = link.getAttributeValue("rel");
            String href = link.getAttributeValue("href");
            if (rel == null || rel.equals("related"))
                url = new URL(href);
        }
        
        if (url == null)
            throw new IllegalNodeException("Notification", "Notification",
                    "link", "no link found in entry");

        final Element content = entry.getChild("content", AlertIndex.ATOM_NAMESPACE);
        if (content == null)
            throw new IllegalNodeException("Notification", "Notification",
                    "content", "no content found in entry");
        
        final Element alert = content.getChild("alert", namespace);
        if (alert == null)
            throw new IllegalNodeException("Notification", "Notification",
                    "alert", "no alert found in entry");

        // Missing or non-numeric priority falls back to 5.
        final int priority = getIntChild(alert, "priority", DEFAULT_PRIORITY);

        final Element message = alert.getChild("message", namespace);
        if (message == null)
            return;

        product = message.getChildText("product", namespace);
        version = message.getChildText("version", namespace);

        // valueOf is case-sensitive, so "Alert" or any unknown name keeps the default alert type
        // instead of failing the entry.
        ClientNotification.Type type = ClientNotification.Type.alert;
        final String typeStr = message.getChildText("type", namespace);
        if (typeStr != null)
        {
            try { type = ClientNotification.Type.valueOf(typeStr); }
            catch (IllegalArgumentException e) { /* unknown type: keep the default */ }
        }

        // Start and end dates use the date-only pattern; a malformed value throws ParseException
        // out of the constructor and so fails the whole feed load.
        final String startStr = message.getChildText("start-date", namespace);
        Date start = null;
        if (startStr != null)
        {
            synchronized (DATE_FORMAT)
            {
                start = DATE_FORMAT.parse(startStr);
            }
        }

        final String endStr = message.getChildText("end-date", namespace);
        Date end = null;
        if (endStr != null)
        {
            synchronized (DATE_FORMAT)
            {
                end = DATE_FORMAT.parse(endStr);
            }
        }
        
        // A delay of 0 means NotificationQueue shows the notification from its start without
        // shifting it.
        final int delay = getIntChild(message, "days-delay", 0);
        
        // 0 means "no build limit" in matchesFilter; only builds strictly below this number match.
        buildNum = getIntChild(message, "latest-build-num", 0);

        // Boolean.valueOf gives true only for "true" in any letter case; absent or other text
        // gives false.
        final boolean persistent = Boolean.valueOf(message.getChildText("persistent", namespace));
        
        // The html argument is null, so the link URL is the notification's content; Notification
        // needs one of the two.
        notification = new Notification(new LocalisedString(title), idLeaf, type,
                start, end, delay, updated, priority, persistent, url, null);
    }
    
    /**
     * A null title is passed on as null, so Notification throws NullPointerException for a record
     * without a title or id, or without both url and html.
     */
    Alert (AlertRecord a)
        throws NullPointerException
    {
        product = a.product;
        version = a.version;
        buildNum = a.buildNum;
        
        LocalisedString title = null;
        if (a.title != null)
            title = new LocalisedString (a.title);
        
        LocalisedMessage html = null;
        if (a.html != null)
            html = new LocalisedMessage (a.html);
        
        notification = new Notification(title, a.id, a.type,
                a.start, a.end, a.delay, a.updated, a.priority, a.persistent, a.url, html);
    }
    
    /**
     * Fails the entry with a message naming the missing element instead of returning null.
     */
    private static String requireChildText (Element element, String name, Namespace ns,
            String msg)
        throws IllegalNodeException
    {
        final String val = element.getChildText(name, ns);
        if (val == null)
            throw new IllegalNodeException("Notification", "getChildText",
                    name, msg);
        
        return val;
    }
    
    /**
     * Always looks in the alert namespace. Integer.parseInt does not trim, so " 3" or "abc" yields
     * defaultVal, for example 5 for priority.
     */
    private static final int getIntChild (Element element, String name, int defaultVal)
    {
        int val = defaultVal;
        try
        {
            String str = element.getChildText(name, namespace);
            if (str != null)
            {
                val = Integer.parseInt(str);
            }
        }
        catch (NumberFormatException e1)
        {
        }
        return val;
    }
    
    Notification getNotification () { return notification; }
    
    /**
     * The stored product and version are regular expressions that must match the client's whole
     * string. Example: product "Trend.*", version "2\\..*", buildNum 500; client "TrendX", "2.1",
     * 499 matches, while build 500 does not. A null client product only passes alerts with no
     * product pattern.
     */
    boolean matchesFilter (String product, String version, int build)
    {
        return (this.product == null || (product != null && product.matches(this.product))) &&
                (this.version == null || version.matches(this.version)) &&
                (this.buildNum == 0 || build < this.buildNum);
    }
    
    @Override
    public String toString ()
    {
        return "Alert(" +
                "product = " + product +
                ", version = " + version +
                ", buildNum = " + buildNum +
                ", notification = " + notification +
                ")";
    }

    static class AlertRecord
    {
        private static final String TITLE_KEY = "title";
        private static final String ID_KEY = "id";
        private static final String UPDATED_KEY = "updated";
        private static final String URL_KEY = "url";
        private static final String HTML_KEY = "html";
        private static final String PRODUCT_KEY = "product";
        private static final String VERSION_KEY = "version";
        private static final String TYPE_KEY = "type";
        private static final String START_KEY = "start";
        private static final String END_KEY = "end";
        private static final String DELAY_KEY = "delay";
        private static final String BUILD_NUM_KEY = "buildNum";
        private static final String PRIORITY_KEY = "priority";
        private static final String PERSISTENT_KEY = "persistent";
        
        @JsonProperty(TITLE_KEY)
        String title;

        @JsonProperty(ID_KEY)
        String id;
        
        /**
         * Timestamps include time of day, while start and end below are date-only strings.
         */
        @JsonProperty(UPDATED_KEY)
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss")
        Date updated;
        
        @JsonProperty(URL_KEY)
        URL url;
        
        @JsonProperty(HTML_KEY)
        String html;
        
        @JsonProperty(PRODUCT_KEY)
        String product;
        
        @JsonProperty(VERSION_KEY)
        String version;
        
        @JsonProperty(TYPE_KEY)
        ClientNotification.Type type = ClientNotification.Type.alert;
        
        @JsonProperty(START_KEY)
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd")
        Date start;
        
        @JsonProperty(END_KEY)
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd")
        Date end;
        
        @JsonProperty(DELAY_KEY)
        int delay;
        
        @JsonProperty(BUILD_NUM_KEY)
        int buildNum;
        
        @JsonProperty(PRIORITY_KEY)
        int priority = DEFAULT_PRIORITY;
        
        @JsonProperty(PERSISTENT_KEY)
        boolean persistent;
     }
}
