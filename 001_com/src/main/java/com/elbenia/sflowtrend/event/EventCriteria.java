package com.elbenia.sflowtrend.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlObjectFactory;
import com.elbenia.sflowtrend.support.XmlReadable;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Base class for event criteria. An event matches the criteria if
 * its severity is at least the criteria's severity.
 *
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="subclass")

@JsonSubTypes({ 
    // The base class is itself a concrete "All" subtype; with no severity it matches every event.
    @JsonSubTypes.Type(value=EventCriteria.class, name="All"), 
    @JsonSubTypes.Type(value=SystemEventCriteria.class, name="System"), 
    @JsonSubTypes.Type(value=IfCountersThresholdCriteria.class, name="IfCountersThreshold"),
    @JsonSubTypes.Type(value=ScheduledReportEventCriteria.class, name="ScheduledReport")
})
public class EventCriteria implements XmlReadable<EventCriteria>{
    
    /** element name for the severity */
    protected static final String SEVERITY_TAG = "severity";
    
    private final static String CLASS_NAME = "EventCriteria";
    
    private static final String SEVERITY_ELEMENT = "severity";
    // Subclasses must be registered here to be readable from XML; ScheduledReportEventCriteria is
    // listed only for JSON.
    private static final XmlObjectFactory<EventCriteria> registry = new XmlObjectFactory<EventCriteria>();
    
    static{
        registry.register(new EventCriteria());
        registry.register(new IfCountersThresholdCriteria());
        registry.register(new SystemEventCriteria());
    }
    /**
     * optional severity attribute to properties for an event
     *
     * the event must have a severity of at least this value to match
     */
    @JsonProperty(SEVERITY_TAG)
    private Severity severity = null;

    /**
     * create empty criteria for derived classes
     */
    protected EventCriteria() {
    }

    /**
     * create criteria to cover all events and type
     *
     */
    @JsonCreator
    public EventCriteria(
        @JsonProperty(SEVERITY_TAG) Severity severity) {
        this.severity = severity;
    }

    /**
     * construct event criteria
     *
     * @param element      the element to parse
     * @param namespace    the namespace of the XML element
     *
     * @throws IllegalNodeException  if the data cannot be parsed
     * @see XmlReadable
     */
    
    public EventCriteria(Element element, Namespace namespace) throws IllegalNodeException {                
        try {
            
            Element severityElement = element.getChild(SEVERITY_TAG,namespace);
            if (severityElement != null) {
                // The text must equal an enum constant name exactly; anything else becomes
                // IllegalNodeException.
                this.severity = Severity.valueOf(severityElement.getText());
            }

        } catch (IllegalArgumentException ex) {
            throw new IllegalNodeException (
                    CLASS_NAME,
                    CLASS_NAME,
                    element.toString(),
                    "could not parse type or severity: " + ex
            );
        } 
    }

    public Severity getSeverity() {
        return severity;
    }

    /**
     * Read event-criteria from an XML root element. The return type is specified
     * by the action's root element.
     * 
     * @param element      the element to parse
     * @param namespace    the namespace of the XML element
     *
     * @return             the newly-created object
     *
     * @throws IllegalNodeException if the action cannot be created
     */
    public static EventCriteria fromXml(Element element, Namespace namespace) throws IllegalNodeException{
        return registry.create(element, namespace);
    }
    
    
    @Override
    public EventCriteria parse(Element element, Namespace namespace) throws IllegalNodeException {
        return new EventCriteria(element, namespace);
    }

    
    /**
     * @param event   Event to test for criteria match.
     *
     * @return true if the event matches the criteria.
     */
    public boolean matches(Event event) {
        // matches if no severity is set or the event is at least as severe
        return severity == null || severity.compareTo(event.getSeverity()) <= 0;        
    }

    @Override
    public String name() {
        return CLASS_NAME;
    }
    
    /**
     * append the base fields for criteria
     * @param builder   the current string builder
     * @return          the builder with fields appended
     */
    protected StringBuilder appendFields(StringBuilder builder) {
        // The length before any field is recorded so the first field gets no leading separator.
        int size = builder.length();
        this.appendField(builder, SEVERITY_ELEMENT, severity, size);
        return builder;
    }

    
    /**
     * append field to a builder, separated from other fields
     *
     * @param builder    builder to append to
     * @param name       field name
     * @param value      the value to append, or null to not append anything
     * @param size       the length of string builder before first field was added
     * @return           the builder
     */
    protected StringBuilder appendField(StringBuilder builder, String name, Object value, int size)
    {
        if (value != null) {
            // A comma is added only if an earlier field was already appended after the starting
            // length.
            if (builder.length() > size) {
                builder.append(", ");
            }

            builder.append(name).append(" = ").append(value);
        }        
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(CLASS_NAME);
        builder.append('(');
        this.appendFields(builder);
        builder.append(')');
        return builder.toString();
    }
}
