/*
 * Defines the base for data-source descriptors that go to a binary stream as a two-byte type code
 * followed by a subclass-specific body, and are read back by switching on that code. Subclasses
 * supply the code, the body writer and a text form. Each subclass's ByteBuffer constructor must
 * consume exactly the bytes its writeBody produces. The parent and adapter setters do nothing here
 * and are overridden only by subclasses that hold those fields.
 */
package com.elbenia.sflowtrend.datasrc;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.elbenia.sflowtrend.core.RegistryException;
import com.elbenia.sflowtrend.decode.Address;
import com.elbenia.sflowtrend.decode.adapter.AdapterId;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * JSON names the concrete class in a "subclass" property, whose value must be one of the names
 * listed below.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "subclass")
@JsonSubTypes({
    @JsonSubTypes.Type(value = HostDatasrcDescriptor.class, name = "HostDatasrcDescriptor"),
    @JsonSubTypes.Type(value = ServiceDatasrcDescriptor.class, name = "ServiceDatasrcDescriptor")
})
public abstract class AbstractDatasrcDescriptor 
{ 	
    private static final int DEFAULT_STRING_CAPACITY = 256;

    // Must equal the subclass's TYPE_CODE constant and differ from every other subclass's code, or
    // read builds the wrong type.
    protected abstract short getTypeCode();
    public void write(DataOutput output) throws IOException {
        // The code goes first so that read can pick the constructor before any body bytes are
        // consumed.
        output.writeShort(getTypeCode());
        writeBody(output);
    }

    protected abstract void writeBody(DataOutput output) throws IOException;

    // Reads one descriptor whose type code is at the current buffer position. An unknown code
    // raises RegistryException.
    public static AbstractDatasrcDescriptor read(ByteBuffer buffer) 
    throws BufferUnderflowException, RegistryException 
    {
        // Consumes the code written by write, leaving the buffer at the body that the chosen
        // constructor reads.
        short type = buffer.getShort();
        switch (type) {
            case HostDatasrcDescriptor.TYPE_CODE:
                return new HostDatasrcDescriptor(buffer);
            case ServiceDatasrcDescriptor.TYPE_CODE:
                return new ServiceDatasrcDescriptor(buffer);
            case SwitchDatasrcDescriptor.TYPE_CODE:
                return new SwitchDatasrcDescriptor(buffer);
            default:
                throw new RegistryException(
                    "AbstractDatasrcDescriptor",
                    "createAndReadFrom",
                     type);
        }
    }

    // Defaults ignore the value, so callers may pass a parent or adapters to any descriptor.
    public void setParent(Address parent) {}
    public void setAdapters(Map<AdapterId, Long> adapters) {}
    public abstract StringBuilder appendTo(StringBuilder builder);

    @Override
    public String toString() {
        // appendTo returns the builder it was given, so the 256-char builder becomes the result.
        return appendTo(new StringBuilder(DEFAULT_STRING_CAPACITY)).toString();
    }

}
