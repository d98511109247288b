/*
 * Identifies an sFlow data source as a class code plus a 32-bit index, and converts it between
 * three forms: a binary buffer form (one class byte, then a four-byte index), an XML element with
 * dsClass and dsIndex attributes, and the text form "ordinal:index" that Jackson both parses and
 * writes. The index is held as a signed int but is exposed and printed as an unsigned long. For an
 * ifIndex source, markInput and markOutput record on the same object whether it was seen as a
 * flow's input and output interface. Both flags only ever go from false to true.
 */
package com.elbenia.sflowtrend.records;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.jdom2.Element;
import org.jdom2.Namespace;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * Class to identify a data source
 *
 */
public class Datasrc {
    public static final String TYPE_NAME = "Datasrc";

    private static final String CLASS_ATTR = "dsClass";
    private static final String INDEX_ATTR = "dsIndex";

    /**
     * Class codes are the enum ordinals, so the constant order must match the codes used in the
     * buffer and text forms; inserting or reordering constants changes what stored data means.
     */
    public enum DsClass {

        ifIndex,
        smonVLAN,
        entPhysicalEntity,
        entLogicalEntity;

        private static final DsClass[] VALUES = values();

        /**
         * Maps a numeric class code to its constant by ordinal, e.g. 0 gives ifIndex and 3 gives
         * entLogicalEntity; negative or out-of-range codes raise IllegalClassIDException.
         */
        public static DsClass fromType(int code) throws IllegalClassIDException {
            if (code < 0 || code >= VALUES.length) {
                throw new IllegalClassIDException("Datasrc.DSClass", "getFromType", code);
            }

            return VALUES[code];
        }
    }

    private int index;
    private DsClass dsClass;

    /**
     * Set only by markInput and markOutput; neither flag takes part in equals or hashCode.
     */
    private boolean inputSeen = false;
    private boolean outputSeen = false;

    public Datasrc(long index, DsClass dsClass) {
        // Keeps the low 32 bits, so 4294967295 is stored as -1 and getIndex returns it unchanged.
        this.index = (int) index;
        this.dsClass = dsClass;
    }

    @JsonCreator
    private Datasrc(String description) throws IllegalArgumentException {
        try {
            int colonIndex = description.indexOf(':');

            if (colonIndex <= 0 || colonIndex >= description.length()) {
                throw new IllegalArgumentException(
                        "Datasrc.Datasrc: cannot parse "
                        + description + " to a valid datasource");
            }

            dsClass = DsClass.fromType(Integer.parseInt(description.substring(0, colonIndex)));
            index = (int) Long.parseLong(description.substring(colonIndex + 1, description.length()));
        }
        catch (NumberFormatException | IllegalClassIDException thrown) {
            throw new IllegalArgumentException(
                    "Datasrc.Datasrc: cannot parse "
                    + description + " to a valid datasource");
        }
    }

    public Datasrc(ByteBuffer buffer)
            throws BufferUnderflowException, IllegalClassIDException {
        // Reads the same layout that write produces; buffer.get() is signed, so a class byte above
        // 127 arrives negative and fromType rejects it.
        dsClass = DsClass.fromType(buffer.get());
        index = buffer.getInt();
    }

    public Datasrc(Element element, Namespace ns) throws IllegalNodeException {
        if (XmlUtil.isNamed(element, TYPE_NAME, ns)) {
            try {
                // XML uses the constant name rather than the ordinal, e.g. dsClass="ifIndex".
                dsClass = DsClass.valueOf(element.getAttributeValue(CLASS_ATTR));
                index = Integer.parseInt(element.getAttributeValue(INDEX_ATTR));
            }
            catch (IllegalArgumentException thrown) {
                throw new IllegalNodeException(TYPE_NAME,
                                               TYPE_NAME,
                                               element.getQualifiedName(),
                                               dsClass == null ? "illegal dsClass: " + element.getAttributeValue(CLASS_ATTR) : "illegal dsIndex: " + element.getAttributeValue(INDEX_ATTR));
            }
            catch (NullPointerException thrown) {
                throw new IllegalNodeException(TYPE_NAME,
                                               TYPE_NAME,
                                               element.getQualifiedName(),
                                               dsClass == null ? "missing dsClass" : "missing dsIndex");
            }
        }
        else {
            throw new IllegalNodeException(TYPE_NAME,
                                           TYPE_NAME,
                                           element.getQualifiedName(),
                                           "illegal top-level element in constructor");
        }
    }

    /**
     * @return the index
     */
    public final long getIndex() {
        // Widens the stored int as unsigned, e.g. a stored -1 returns 4294967295.
        return index & 0xffffffffL;
    }

    /**
     * @return the dsClass
     */
    public final DsClass getDsClass() {
        return dsClass;
    }

    /**
     * Only ifIndex sources take part, and the argument is compared on its low 32 bits; once the
     * flag is true, later calls with a non-matching index leave it true.
     */
    public final void markInput(long index) {
        if (dsClass == DsClass.ifIndex) {
            inputSeen = inputSeen || this.index == (int) index;
        }
    }

    public final void markOutput(long index) {
        if (dsClass == DsClass.ifIndex) {
            outputSeen = outputSeen || this.index == (int) index;
        }
    }

    /**
     * True only after both markInput and markOutput have matched this source's index at least
     * once.
     */
    public final boolean isBothSeen() {
        return inputSeen && outputSeen;
    }    
    
    /**
     * A source that is not an ifIndex never matches a flow's interfaces, whatever its index.
     */
    public final boolean matchesInput(AbstractFlowRecord flow) {
        return dsClass == DsClass.ifIndex && index == (int) flow.getSrcIfIndex();
    }

    public final boolean matchesOutput(AbstractFlowRecord flow) {
        return dsClass == DsClass.ifIndex && index == (int) flow.getDestIfIndex();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Datasrc)) {
            return false;
        }

        Datasrc datasrc = (Datasrc) other;

        return index == datasrc.index && dsClass == datasrc.dsClass;
    }

    @Override
    public int hashCode() {
        // Hashing on the index alone agrees with equals, which also requires equal indexes;
        // sources that differ only in class share a hash value.
        return index;
    }

    public void write(DataOutput output) throws IOException {
        // should be safe since there are very few entries in the enum
        output.writeByte(dsClass.ordinal());
        // Writes one byte for the ordinal, then four bytes for the index, the layout the
        // ByteBuffer constructor reads back.
        output.writeInt(index);
    }

    public StringBuilder appendTo(StringBuilder builder) {
        // Prints the ordinal and the unsigned index, e.g. entPhysicalEntity with a stored -1 gives
        // "2:4294967295", which the JSON creator parses back.
        builder.append(dsClass.ordinal())
                .append(':')
                .append(index & 0xffffffffL);

        return builder;
    }
    
    @Override
    @JsonValue
    public String toString() {
        return appendTo(new StringBuilder()).toString();
    }

    public static class DatasrcSerializer extends ValueSerializer<Datasrc> {
        @Override
        public void serialize(Datasrc value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
            // Writes the text form as a field name, which lets a Datasrc serve as a JSON map key.
            gen.writeName(value.toString());
        }
    }
}
