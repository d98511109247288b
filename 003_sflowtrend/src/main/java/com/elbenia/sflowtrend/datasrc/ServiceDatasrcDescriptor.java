/*
 * Describes a service data source as a Protocol value plus an optional parent address. Instances
 * come from the Jackson creator plus setParent, from a ByteBuffer in writeBody's layout, or from a
 * JDOM element named ServiceDatasrc. writeBody's layout is the enum constant's name as a prefixed
 * string, then a presence byte and the parent. The element form needs a service child and may have
 * a parent child wrapping a Datasrc element. equals and hashCode both cover the service and the
 * parent.
 */
package com.elbenia.sflowtrend.datasrc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.core.IllegalNodeException;
import com.elbenia.sflowtrend.core.PrefixedStrings;
import com.elbenia.sflowtrend.core.RegistryException;
import com.elbenia.sflowtrend.core.XmlUtil;
import com.elbenia.sflowtrend.database.Protocol;
import com.elbenia.sflowtrend.decode.Address;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class ServiceDatasrcDescriptor extends AbstractDatasrcDescriptor {

    /**
     * Matched by AbstractDatasrcDescriptor.read to choose the ByteBuffer constructor.
     */
    protected static final short TYPE_CODE = 3;

    /**
     * The only element name the XML constructor accepts.
     */
    protected static final String SERVICE_DATASRC_TAG = "ServiceDatasrc";

    private static final String SERVICE_PROPERTY = "service";
    private static final String PARENT_PROPERTY = "parent";

    @JsonProperty(SERVICE_PROPERTY)
    private Protocol service;

    @JsonProperty(PARENT_PROPERTY)
    private Address parent;

    @JsonCreator
    public ServiceDatasrcDescriptor(@JsonProperty(SERVICE_PROPERTY) Protocol service) {
        this.service = service;
    }

    ServiceDatasrcDescriptor(ByteBuffer buffer) throws BufferUnderflowException, RegistryException {
        try {
            // The stored name must match a Protocol constant exactly; valueOf rejects anything
            // else with IllegalArgumentException, rethrown here with this type's code.
            service = Protocol.valueOf(PrefixedStrings.readString(buffer));
        } catch (IllegalArgumentException ex) {
            throw new RegistryException(
                "ServiceDatasrcDescriptor",
                "ServiceDatasrcDescriptor",
                TYPE_CODE,
                "could not parse service");
        }
        // A nonzero byte means writeBody wrote a parent after the flag.
        if (buffer.get() != 0) {
            parent = new Address(buffer);
        }
    }

    protected ServiceDatasrcDescriptor(Element node, Namespace ns) throws IllegalNodeException {
        if (XmlUtil.isNamed(node, SERVICE_DATASRC_TAG, ns)) {
            try {
                // When no service child exists, getChildText returns null and Enum.valueOf throws
                // NullPointerException, which is reported below as a missing service.
                service = Protocol.valueOf(node.getChildText(SERVICE_PROPERTY, ns));
                Element parentNode = node.getChild(PARENT_PROPERTY, ns);
                if (parentNode != null) {
                    // The address is built from the Datasrc element inside the parent element, not
                    // from the parent element itself.
                    parent = new Address(parentNode.getChild("Datasrc", ns), ns);
                }
            } catch (IllegalArgumentException ex) {
                throw new IllegalNodeException(
                    "ServiceDatasrcDescriptor",
                    "ServiceDatasrcDescriptor",
                    node.getQualifiedName(),
                    "illegal service specification");
            } catch (NullPointerException ex) {
                throw new IllegalNodeException(
                    "ServiceDatasrcDescriptor",
                    "ServiceDatasrcDescriptor",
                    node.getQualifiedName(),
                    "missing service specification");
            }
        } else {
            // A wrongly named element is rejected before any child is read.
            throw new IllegalNodeException(
                "ServiceDatasrcDescriptor",
                "ServiceDatasrcDescriptor",
                node.getQualifiedName(),
                "illegal top-level element in constructor");
        }
    }

    public final Address getParent() {
        return parent;
    }

    @Override
    @JsonProperty(PARENT_PROPERTY)
    public void setParent(Address parent) {
        this.parent = parent;
    }

    public Protocol getService() {
        return service;
    }

    @Override
    protected short getTypeCode() {
        return TYPE_CODE;
    }

    @Override
    protected void writeBody(DataOutput output) throws IOException {
        // Stores the constant's name, so renaming a Protocol constant makes previously written
        // data fail to read.
        PrefixedStrings.writeString(output, service.name());
        output.writeBoolean(parent != null);
        if (parent != null) {
            parent.write(output);
        }
    }

    @Override
    public int hashCode() {
        // XORs the service hash with the parent hash, or with 0 when there is no parent, matching
        // the fields equals compares.
        return service.hashCode() ^ (parent != null ? parent.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ServiceDatasrcDescriptor) {
            ServiceDatasrcDescriptor other = (ServiceDatasrcDescriptor) o;
            // Enum constants are singletons, so comparing identity is enough.
            return service == other.service
                && (parent != null ? parent.equals(other.parent) : other.parent == null);
        }
        return false;
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder) {
        builder.append("Service {type = ").append(service);
        if (parent != null) {
            builder.append(", parent = ");
            parent.appendTo(builder);
        }
        return builder.append('}');
    }
}
