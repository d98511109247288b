/*
 * Identifies traffic for one AppProtocol, optionally under a parent Datasrc, and can be built from
 * Jackson properties, from a binary buffer or from an XML element. The binary layout after the
 * base type code is the enum constant's name as a string, then a flag byte and, when it is
 * nonzero, the parent's own encoding; writeFields and the buffer constructor must keep that order.
 * Equality and hashing combine the service with the parent, with a null parent treated as a value
 * of its own.
 */
package com.elbenia.sflowtrend.datasrc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.StringIo;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Descriptor for monitored traffic grouping for a particular service/application.
 */
public class ServiceDatasrcDescriptor extends AbstractDatasrcDescriptor {
    /**
     * Chosen by readFrom to dispatch here, and passed in the parse error below.
     */
    protected static final short TYPE_CODE = 3;
    /**
     * Qualified name the XML constructor requires on its top-level element.
     */
    protected static final String ELEMENT_NAME = "ServiceDatasrc";

    private static final String SERVICE_PROPERTY = "service";
    private static final String PARENT_PROPERTY = "parent";

    @JsonProperty(SERVICE_PROPERTY)
    private AppProtocol service;

    @JsonProperty(PARENT_PROPERTY)
    private Datasrc parent = null;

    @JsonCreator
    public ServiceDatasrcDescriptor(@JsonProperty(SERVICE_PROPERTY) AppProtocol service) {
        this.service = service;
    }

    ServiceDatasrcDescriptor(ByteBuffer buffer) throws BufferUnderflowException,
            IllegalClassIDException {
        try {
            // The name must match an AppProtocol constant exactly; any other string throws
            // IllegalArgumentException, reported as an IllegalClassIDException carrying this type
            // code.
            service = AppProtocol.valueOf(StringIo.readString(buffer));
        } catch (IllegalArgumentException e) {
            throw new IllegalClassIDException("ServiceDatasrcDescriptor",
                    "ServiceDatasrcDescriptor",
                    TYPE_CODE,
                    "could not parse service");
        }
        if (buffer.get() != 0) {
            parent = new Datasrc(buffer);
        }
    }

    /**
     * Expects an element named ServiceDatasrc whose service child holds a constant name and whose
     * optional parent child wraps a Datasrc element, all in the given namespace.
     */
    protected ServiceDatasrcDescriptor(Element e, Namespace ns)
            throws IllegalNodeException {
        if (!XmlUtil.isNamed(e, ELEMENT_NAME, ns)) {
            throw new IllegalNodeException("ServiceDatasrcDescriptor",
                    "ServiceDatasrcDescriptor",
                    e.getQualifiedName(),
                    "illegal top-level element in constructor");
        }
        try {
            // With no service child, getChildText returns null and Enum.valueOf throws
            // NullPointerException, which the second catch turns into the missing-service error.
            service = AppProtocol.valueOf(e.getChildText(SERVICE_PROPERTY, ns));
            Element parentElement = e.getChild(PARENT_PROPERTY, ns);
            if (parentElement != null) {
                // Only the first Datasrc child of the parent element is read.
                parent = new Datasrc(parentElement.getChild("Datasrc", ns),
                        ns);
            }
        } catch (IllegalArgumentException ex) {
            throw new IllegalNodeException("ServiceDatasrcDescriptor",
                    "ServiceDatasrcDescriptor",
                    e.getQualifiedName(),
                    "illegal service specification");
        } catch (NullPointerException ex) {
            throw new IllegalNodeException("ServiceDatasrcDescriptor",
                    "ServiceDatasrcDescriptor",
                    e.getQualifiedName(),
                    "missing service specification");
        }
    }

    public final Datasrc getParent() {
        return parent;
    }

    @Override
    @JsonProperty(PARENT_PROPERTY)
    public void setParent(Datasrc parent) {
        this.parent = parent;
    }

    public AppProtocol getService() {
        return service;
    }

    @Override
    protected short typeCode() {
        return TYPE_CODE;
    }

    @Override
    protected void writeFields(DataOutput out) throws IOException {
        // Writes the constant's name rather than its ordinal, so reordering AppProtocol constants
        // leaves stored data readable, but renaming one makes older data fail in the buffer
        // constructor.
        StringIo.writeString(out, service.name());
        out.writeBoolean(parent != null);
        if (parent != null) {
            parent.write(out);
        }
    }

    @Override
    public int hashCode() {
        // XOR of the service and parent hashes, with 0 for no parent; agrees with equals, which
        // compares both.
        return service.hashCode() ^ (parent != null ? parent.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ServiceDatasrcDescriptor) {
            ServiceDatasrcDescriptor other = (ServiceDatasrcDescriptor) o;
            // == suffices because service holds enum constants.
            return service == other.service &&
                    (parent != null ? parent.equals(other.parent) : other.parent == null);
        } else {
            return false;
        }
    }

    @Override
    public StringBuilder appendTo(StringBuilder buffer) {
        buffer.append("Service {type = ").append(service);
        if (parent != null) {
            buffer.append(", parent = ");
            parent.appendTo(buffer);
        }
        buffer.append('}');
        return buffer;
    }
}
