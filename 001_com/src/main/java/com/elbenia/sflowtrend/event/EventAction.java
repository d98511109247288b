package com.elbenia.sflowtrend.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Represent an action to take when an event is generated.
 *
 */

public class EventAction {
    /** root element for event action */
    
    private final static String EVENT_ACTION_TAG = "EventAction";
    private final static String  ID_TAG = "id";
    private final static String  NAME_TAG = "name";
    private final static String  CRITERIA_TAG = "criteria";
    private final static String ACTION_TAG = "action";
        
    /** unique source name */
    @JsonProperty(NAME_TAG)
    private String name;
    
    /** event criteria to match */
    @JsonProperty(CRITERIA_TAG)
    private EventCriteria criteria;

    /** action to apply to a matching event */
    @JsonProperty(ACTION_TAG)
    private Action action;
        
    /** unique id used to fulfill database requirements */
    @JsonProperty(ID_TAG)
    private long id;

    /**
     * create an event action
     *
     * @param criteria  the event criteria
     * @param action    the action to take when criteria matches
     */
    public EventAction(String name, EventCriteria criteria, Action action) {
        // Id 0 is used until setId assigns the stored id.
        this(name, criteria, action, 0);
    }
    
    
    /**
     * @param id        unique id used to fulfil database requirements
     * @param criteria  the event criteria
     * @param action    the action to take when criteria matches     
     */
    @JsonCreator
    private EventAction(
        @JsonProperty(NAME_TAG)String name,
        @JsonProperty(CRITERIA_TAG) EventCriteria criteria,
        @JsonProperty(ACTION_TAG) Action action,        
        @JsonProperty(ID_TAG) long id) {
        
        this.name = name;
        this.criteria = criteria;
        this.action = action;
        this.id = id;
    }
    
    /**
     * Construct an event action from an XML element
     * 
     * @param element      the element to parse
     * @param namespace    the namespace of the XML element
     * 
     * @throws IllegalNodeException if this object cannot be constructed from the XML
     */    
    public EventAction(Element element, Namespace namespace) throws IllegalNodeException {
        if (!XmlUtil.isNamed(element, EVENT_ACTION_TAG, namespace)) {
            throw new IllegalNodeException (
                    EVENT_ACTION_TAG, 
                    EVENT_ACTION_TAG, 
                    element.getQualifiedName(), 
                    "Illegal name for root element"
            );
        }
                
        try {
            // A missing id element gives parseLong a null, which throws NumberFormatException and
            // is reported as an illegal id, not as missing.
            this.id = Long.parseLong(element.getChildText(ID_TAG, namespace));
            this.name = element.getChildText(NAME_TAG, namespace);
            // Each of criteria and action wraps exactly one child element, which is its first
            // child; a missing wrapper surfaces as NullPointerException.
            this.criteria = EventCriteria.fromXml(XmlUtil.firstChild(element.getChild(CRITERIA_TAG,namespace)), namespace);        
            this.action = Action.fromXml(XmlUtil.firstChild(element.getChild(ACTION_TAG,namespace)), namespace);
                            
        } catch (NullPointerException ex) {            
            throw new IllegalNodeException (
                    EVENT_ACTION_TAG, 
                    EVENT_ACTION_TAG, 
                    element.getQualifiedName(), 
                    "Missing id, name, criteria or action element: " + ex);
        } catch (NumberFormatException ex) {
            throw new IllegalNodeException (
                    EVENT_ACTION_TAG, 
                    EVENT_ACTION_TAG, 
                    element.getQualifiedName(), 
                    "Illegal id: " + ex);
        }   
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EventCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(EventCriteria criteria) {
        this.criteria = criteria;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * Check that this action's criteria matches a specified event.
     *
     * @param event   event to check
     * @return  true if the event matches the criteria.
     */
    final boolean matches(Event event) {
        // Fails with NullPointerException if the criteria was never set.
        return criteria.matches(event);
    }


    /**
     * set the unique id used to fulfill database requirements
     * @param id the id to set
     */
    void setId(long id) {
        this.id = id;
    }

    /**
     * get the unique id used to fulfill database requirements
     * @return the id
     */
    public final long getId() {
        return id;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(EVENT_ACTION_TAG);
        builder.append("(name = ");
        builder.append(name).append(", id = ");
        // A null criteria or action appears here as "null".
        builder.append(id).append(": ").append(criteria);

        builder.append(" => ").append(action);
        return builder.toString();
    }

}
