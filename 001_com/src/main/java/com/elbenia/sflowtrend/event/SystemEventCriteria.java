/*
 * Event criteria that accept only SystemEvent instances and leave the rest of the decision to the
 * base criteria. Jackson builds them from a severity, while the XML path calls parse on an
 * instance, which builds a new criteria from the element.
 */
package com.elbenia.sflowtrend.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class SystemEventCriteria extends EventCriteria
{
    private static final String KIND_NAME = "SystemEventCriteria";

    public SystemEventCriteria()
    {
    }

    @JsonCreator
    public SystemEventCriteria(@JsonProperty("severity") Severity severity)
    {
        super(severity);
    }

    private SystemEventCriteria(Element element, Namespace namespace) throws IllegalNodeException
    {
        super(element, namespace);
        // The base constructor reads the element first; only afterwards is a root element with
        // another name or namespace rejected with IllegalNodeException.
        if (!XmlUtil.isNamed(element, KIND_NAME, namespace))
            throw new IllegalNodeException(KIND_NAME, KIND_NAME, element.getQualifiedName(), "Illegal name for root element");
    }

    @Override
    public EventCriteria parse(Element element, Namespace namespace) throws IllegalNodeException
    {
        return new SystemEventCriteria(element, namespace);
    }

    @Override
    public String name()
    {
        return KIND_NAME;
    }

    @Override
    public boolean matches(Event event)
    {
        // A subclass of SystemEvent also passes this instanceof test.
        if (event instanceof SystemEvent)
            return super.matches(event);
        else
            return false;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder("SystemEventCriteria(");
        this.appendFields(result);
        result.append(')');
        return result.toString();
    }
}
