package com.elbenia.sflowtrend.event;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.elbenia.sflowtrend.address.AgentInterfaceFormatter;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlObjectFactory;
import com.elbenia.sflowtrend.support.XmlReadable;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Base class for actions.
 *
 * @see EventAction
 */

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="subclass")

@JsonSubTypes({ 
    @JsonSubTypes.Type(value=EmailAction.class, name="Email"), 
    @JsonSubTypes.Type(value=SyslogEventAction.class, name="Syslog") 
})

abstract public class Action implements XmlReadable<Action> {
    // One shared factory builds every Action subclass read from XML; a subclass not registered
    // below cannot be read back from XML even if it is listed for JSON.
    private static final XmlObjectFactory<Action> registry = new XmlObjectFactory<Action>();
    
    static{
        // These instances serve only as prototypes the factory uses to parse elements, so each
        // subclass needs a no-argument constructor.
        registry.register(new EmailAction());
        registry.register(new SyslogEventAction());
    }
    
    protected Action() {}
    
    
    /**
     * Create the action from an XML root element. 
     * 
     * @param element      the element to parse
     * @param namespace    the namespace of the XML element
     */
    public Action(Element element, Namespace namespace) {
        
    }
    
    /**
     * Read the action from an XML root element. the return type is specified
     * by the action's root element.
     * 
     * @param element      the element to parse
     * @param namespace    the namespace of the XML element
     *
     * @return             the newly-created object
     *
     * @throws IllegalNodeException if the action cannot be created
     */
    public static Action fromXml(Element element, Namespace namespace) throws IllegalNodeException {
        // The factory chooses the subclass from the element itself; an unrecognised element is
        // reported as IllegalNodeException.
        return registry.create(element, namespace);
    }

    
    /**
     * Execute an action for a specified event and sink. used
     * by {@link ActionDispatcher}.
     * 
     * @param sink   the sink of event configuration events i.e. the {@link LocalServer}
     * @param formatter the context used to generate messages
     * @param event  the triggering event
     * 
     */
    abstract void execute(LocalServer sink, AgentInterfaceFormatter formatter, Event event);
    
    
    /**
     * Get the rate limit for this action. 
     * 
     * @return  -1 indicates no limit.
     */
    abstract int getRateLimit();
    
    // Subclasses must define equality by value, because the dispatcher keys its per-action rate
    // limiters on Action in a HashMap.
    @Override
    abstract public int hashCode();
    
    @Override
    abstract public boolean equals(Object thatObject);
}
