package com.elbenia.sflowtrend.datasrc;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.elbenia.sflowtrend.address.MacAddress;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.support.IllegalClassIDException;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * JSON carries the concrete class name in a "subclass" property; only the host and service
 * descriptors are listed.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "subclass")
@JsonSubTypes({
        @JsonSubTypes.Type(value = HostDatasrcDescriptor.class, name = "HostDatasrcDescriptor"),
        @JsonSubTypes.Type(value = ServiceDatasrcDescriptor.class, name = "ServiceDatasrcDescriptor"),
})
public abstract class AbstractDatasrcDescriptor {
    private static final int STRING_BUILDER_CAPACITY = 256;

    /**
     * Get unique ID for the concrete subclass.
     * Subclasses use unique numbers.
     * Used by {@link #readFrom(java.nio.ByteBuffer)} to separate different subclasses.
     *
     * @return type code for the subclass
     */
    protected abstract short typeCode();

    /**
     * Write data to the output and call {@link #writeFields(java.io.DataOutput)} method
     * to serialize subclass-specific data.
     *
     * @param out output to write data to
     * @throws IOException if write fails
     */
    public void write(DataOutput out) throws IOException {
        // The type code comes first so readFrom can choose the subclass before reading the fields.
        out.writeShort(typeCode());
        writeFields(out);
    }

    /**
     * Write out all subclass-specific fields of the descriptor.
     *
     * @param out output to write data to
     * @throws IOException if write fails
     */
    protected abstract void writeFields(DataOutput out) throws IOException;

    /**
     * Read a descriptor from buffer.
     * <p></p>
     * The first short gives the type code of the descriptor, subclasses
     * are constructed basing on it.
     *
     * @param buffer buffer to read descriptor from
     * @return descriptor of one of the known types
     * @throws BufferUnderflowException if buffer does not contain enough data
     * @throws IllegalClassIDException  if there is no descriptor class for current type
     */
    public static AbstractDatasrcDescriptor readFrom(ByteBuffer buffer)
            throws BufferUnderflowException, IllegalClassIDException {
        short typeCode = buffer.getShort();
        // Type codes must be unique across subclasses; any code without a case here raises
        // IllegalClassIDException.
        switch (typeCode) {
            case HostDatasrcDescriptor.TYPE_CODE:
                return new HostDatasrcDescriptor(buffer);

            case ServiceDatasrcDescriptor.TYPE_CODE:
                return new ServiceDatasrcDescriptor(buffer);

            case SwitchDatasrcDescriptor.TYPE_CODE:
                return new SwitchDatasrcDescriptor(buffer);

            default:
                throw new IllegalClassIDException("AbstractDatasrcDescriptor",
                        "createAndReadFrom",
                        typeCode);
        }
    }

    // By default this does nothing; subclasses that keep a parent override it.
    public void setParent(Datasrc parent) {}

    // By default this does nothing; only host descriptors keep adapter counts.
    public void setAdapters(Map<MacAddress, Long> adapters) {}

    public abstract StringBuilder appendTo(StringBuilder buffer);

    @Override
    public String toString() {
        return appendTo(new StringBuilder(STRING_BUILDER_CAPACITY)).toString();
    }
}
