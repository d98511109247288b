/*
 * Builds one alert from either an ATOM entry element or a JSON index record, wrapping the shared
 * fields in a Notification and keeping product, version and build number aside as filter criteria.
 * The element constructor reads the required ATOM fields (title, id, updated and a link), then
 * optional fields from the alert namespace nested under content; the record constructor copies the
 * fields directly. Callers construct an Alert, ask matchesFilter whether it applies to the running
 * software, and only then take getNotification.
 */
package com.elbenia.sflowtrend.notification;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.core.FormattedMessage;
import com.elbenia.sflowtrend.core.IllegalNodeException;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.database.TimeMinute;
import com.elbenia.sflowtrend.agent.LocalServer;
import com.elbenia.sflowtrend.notification.ClientNotification.NotificationType;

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

/**
 * Alert read from an ATOM entry or a JSON index record
 */
class Alert {

    private static final Namespace ALERT_NAMESPACE = Namespace.getNamespace("http://www.elbenia.com/alerts");

    private static final int DEFAULT_PRIORITY = 5;

    /**
     * Captures the last path segment up to its first dot, so an id such as "x/alerts/a123.xml"
     * yields the key "a123"; an id with no slash does not match.
     */
    private static final Pattern ID_PATTERN = Pattern.compile(".*\\/([^./]+).*");
    
    /**
     * One formatter is shared by all instances, so every parse locks it, since SimpleDateFormat
     * keeps mutable state while parsing.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Stays null when the ATOM entry has no message element.
     */
    private Notification notification;

    private String product;
    private String version;
    /**
     * Zero means no build limit in matchesFilter.
     */
    private int buildNum;


    /**
     * Throws IllegalNodeException when title, id, updated, a usable link, content or alert is
     * absent, and ParseException for start or end dates not in yyyy-MM-dd form.
     */
    Alert(Element entry) throws MalformedURLException, IllegalNodeException, ParseException, NullPointerException {
        String title = getRequiredChildText(entry, "title", AlertIndex.ATOM_NAMESPACE, "no title found in entry");
        String id = getRequiredChildText(entry, "id", AlertIndex.ATOM_NAMESPACE, "no ID found in entry");
        String idKey = null;
        Matcher matcher = ID_PATTERN.matcher(id);
        // When the pattern fails, the whole id is used as the key.
        if (matcher.matches())
            idKey = matcher.group(1);
        if (idKey == null)
            idKey = id;
        TimeMinute updated = LocalServer.parseTimestamp(getRequiredChildText(entry, "updated", AlertIndex.ATOM_NAMESPACE, "no updated value found in entry"));
        URL url = null;
        List<Element> links = entry.getChildren("link", AlertIndex.ATOM_NAMESPACE);
        // Links with any other rel value are skipped; if several qualify, the last one wins.
        for (Element link : links) {
            String rel = link.getAttributeValue("rel");
            String urlString = link.getAttributeValue("href");
            if (rel == null || rel.equals("related"))
                url = new URL(urlString);
        }
        if (url == null)
            throw new IllegalNodeException("Notification", "Notification", "link", "no link found in entry");
        Element content = entry.getChild("content", AlertIndex.ATOM_NAMESPACE);
        if (content != null) {
            Element alert = content.getChild("alert", ALERT_NAMESPACE);
            if (alert != null) {
                int priority = getIntChild(alert, "priority", DEFAULT_PRIORITY);
                Element message = alert.getChild("message", ALERT_NAMESPACE);
                // Without a message element the constructor returns with notification, product and
                // version null and buildNum 0.
                if (message != null) {
                    product = message.getChildText("product", ALERT_NAMESPACE);
                    version = message.getChildText("version", ALERT_NAMESPACE);
                    NotificationType type = NotificationType.alert;
                    String typeString = message.getChildText("type", ALERT_NAMESPACE);
                    if (typeString != null) {
                        // An unrecognised type name falls back to alert instead of rejecting the
                        // entry.
                        try {
                            type = NotificationType.valueOf(typeString);
                        } catch (IllegalArgumentException exception) {
                            type = NotificationType.alert;
                        }
                    }
                    Date start = null;
                    String startString = message.getChildText("start-date", ALERT_NAMESPACE);
                    if (startString != null)
                        synchronized (DATE_FORMAT) {
                            start = DATE_FORMAT.parse(startString);
                        }
                    Date end = null;
                    String endString = message.getChildText("end-date", ALERT_NAMESPACE);
                    if (endString != null)
                        synchronized (DATE_FORMAT) {
                            end = DATE_FORMAT.parse(endString);
                        }
                    // The delay is in days and defaults to zero when absent or not an integer.
                    int days = getIntChild(message, "days-delay", 0);

                    buildNum = getIntChild(message, "latest-build-num", 0);

                    // Only the text "true", in any case, gives true; a missing element gives
                    // false.
                    boolean persistent = new Boolean(message.getChildText("persistent", ALERT_NAMESPACE));
                    notification = new Notification(new LocalisedString(title), idKey, type, start, end, days, updated, priority, persistent, url, null);
                }
            } else
                throw new IllegalNodeException("Notification", "Notification", "alert", "no alert found in entry");
        } else
            throw new IllegalNodeException("Notification", "Notification", "content", "no content found in entry");
    }

    /**
     * A null title, or neither url nor html, makes the Notification constructor throw
     * NullPointerException; html is optional.
     */
    Alert(AlertRecord record) throws NullPointerException {
        product = record.product;
        version = record.version;
        buildNum = record.buildNum;
        LocalisedString title = null;
        if (record.title != null)
            title = new LocalisedString(record.title);
        FormattedMessage html = null;
        if (record.html != null)
            html = new FormattedMessage(record.html);
        notification = new Notification(title, record.id, record.type, record.start, record.end, record.delay, record.updated, record.priority, record.persistent, record.url, html);
    }

    private static String getRequiredChildText(Element element, String name, Namespace namespace, String message) throws IllegalNodeException {
        String text = element.getChildText(name, namespace);
        if (text != null)
            return text;
        throw new IllegalNodeException("Notification", "getChildText", name, message);
    }

    /**
     * A missing child or non-integer text returns the default, so a priority of "high" becomes 5.
     */
    private static final int getIntChild(Element parent, String name, int defaultValue) {
        int value = defaultValue;
        try {
            String string = parent.getChildText(name, ALERT_NAMESPACE);
            if (string != null)
                value = Integer.parseInt(string);
        } catch (NumberFormatException exception) {
        }
        return value;
    }

    Notification getNotification() {
        return notification;
    }

    /**
     * Product and version are regular expressions that must match the whole supplied string; a
     * null pattern accepts anything, and a product-specific alert is rejected when prod is null.
     * With buildNum 1200, revision 1150 passes and 1200 fails.
     */
    boolean matchesFilter(String prod, String vers, int rsvn) {
        return (product == null || (prod != null && prod.matches(product))) &&
                (version == null || vers.matches(version)) &&
                (buildNum == 0 || rsvn < buildNum);
    }

    @Override
    public String toString() {
        return "Alert(product = " + product +
                ", version = " + version +
                ", buildNum = " + buildNum +
                ", notification = " + notification + ')';
    }

    /**
     * Shape of one element in the JSON index array; only the annotated fields are bound by
     * AlertIndex's mapper.
     */
    static class AlertRecord {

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
        @JsonProperty(UPDATED_KEY)
        @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss")
        Date updated;
        @JsonProperty(PRIORITY_KEY)
        int priority = DEFAULT_PRIORITY;
        @JsonProperty(URL_KEY)
        URL url;
        @JsonProperty(HTML_KEY)
        String html;
        @JsonProperty(PRODUCT_KEY)
        String product;
        @JsonProperty(VERSION_KEY)
        String version;
        @JsonProperty(TYPE_KEY)
        NotificationType type = NotificationType.alert;
        @JsonProperty(START_KEY)
        @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd")
        Date start;
        @JsonProperty(END_KEY)
        @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd")
        Date end;
        /**
         * Days after the start (or first sighting) before the notification shows.
         */
        @JsonProperty(DELAY_KEY)
        int delay;
        /**
         * Zero when absent, which disables the build check.
         */
        @JsonProperty(BUILD_NUM_KEY)
        int buildNum;
        @JsonProperty(PERSISTENT_KEY)
        boolean persistent;

    }
}
