/*
 * Describes a host data source and converts it to and from a binary layout: the type code written
 * by the base class, then hostname, UUID, a one-byte flag for an optional parent Datasrc, and an
 * adapter count followed by that many MAC address and long pairs. The buffer constructor reads
 * fields in exactly the order writeFields emits them, so the two must change together. Jackson
 * builds instances through the private creator, and the parent is injected afterwards through
 * setParent.
 */
package com.elbenia.sflowtrend.datasrc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.address.MacAddress;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.StringIo;
import com.elbenia.sflowtrend.support.UuidCodec;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Descriptor for host data.
 */
public class HostDatasrcDescriptor extends AbstractDatasrcDescriptor {
    private static final String HOSTNAME_PROPERTY = "hostname";
    private static final String UUID_PROPERTY = "uuid";
    private static final String PARENT_PROPERTY = "parent";
    private static final String ADAPTERS_PROPERTY = "adapters";

    /**
     * Read back by AbstractDatasrcDescriptor.readFrom to choose this class; it must differ from
     * the switch (1) and service (3) codes.
     */
    protected static final short TYPE_CODE = 2;

    /**
     * Used both to size the adapter map and as its load factor, so reading a known count does not
     * trigger a rehash.
     */
    private static final float LOAD_FACTOR = 0.75f;

    @JsonProperty(HOSTNAME_PROPERTY)
    private String hostname;

    @JsonProperty(UUID_PROPERTY)
    private UUID uuid;

    @JsonProperty(PARENT_PROPERTY)
    private Datasrc parent = null;

    /**
     * Starts as an immutable empty map; only the buffer constructor, the Jackson creator or
     * setAdapters replace it.
     */
    @JsonProperty(ADAPTERS_PROPERTY)
    private Map<MacAddress, Long> adapters = Collections.emptyMap();

    /**
     * Construct initialized HostDatasrcDescriptor.
     * Not yet initialized use case is deserialization
     * @param hostname hostname
     * @param uuid host UUID
     */
    public HostDatasrcDescriptor(String hostname, UUID uuid) {
        this.hostname = hostname;
        this.uuid = uuid;
    }

    @JsonCreator
    private HostDatasrcDescriptor(@JsonProperty(HOSTNAME_PROPERTY) String hostname,
                                  @JsonProperty(UUID_PROPERTY) UUID uuid,
                                  @JsonProperty(ADAPTERS_PROPERTY) Map<MacAddress, Long> adapters) {
        this.hostname = hostname;
        this.uuid = uuid;
        // A missing or null adapters property keeps the empty default rather than storing null,
        // which writeFields and equals would dereference.
        if (adapters != null)
            this.adapters = adapters;
    }



    @Override
    @JsonProperty(PARENT_PROPERTY)
    public void setParent(Datasrc parent) {
        this.parent = parent;
    }

    @Override
    public void setAdapters(Map<MacAddress, Long> adapters) {
        // Stores the given map itself, so later changes made by the caller show through the
        // getters and in writeFields.
        this.adapters = adapters;
    }

    /**
     * Expects the buffer positioned just after the type code, as readFrom leaves it; a short
     * buffer throws BufferUnderflowException partway through and no instance is produced.
     */
    HostDatasrcDescriptor(ByteBuffer buffer) throws BufferUnderflowException, IllegalClassIDException {
        hostname = StringIo.readString(buffer);
        uuid = UuidCodec.readUuid(buffer);
        // Any nonzero byte means a parent follows; writeBoolean writes 1 for true.
        if (buffer.get() != 0) {
            parent = new Datasrc(buffer);
        }
        int adaptersCount = buffer.getInt();
        // Capacity is count / 0.75 + 1, e.g. 6 adapters request 9 buckets (rounded up by HashMap
        // to 16), which holds all 6 entries without resizing.
        adapters = new HashMap<MacAddress, Long>((int) (adaptersCount / LOAD_FACTOR) + 1, LOAD_FACTOR);
        for (int i = 0; i < adaptersCount; i++) {
            // The MAC is read before the long because arguments are evaluated left to right,
            // matching the key-then-count order in writeFields.
            adapters.put(new MacAddress(buffer), buffer.getLong());
        }
    }

    public final String getHostname() {
        return hostname;
    }

    public final UUID getUuid() {
        return uuid;
    }

    public final Datasrc getParent() {
        return parent;
    }

    /**
     * Read-only views of the current map; they do not follow a later setAdapters replacement.
     */
    public final Set<MacAddress> getAdapterKeys() {
        return Collections.unmodifiableSet(adapters.keySet());
    }

    public final Collection<Long> getAdapterCounts() {
        return Collections.unmodifiableCollection(adapters.values());
    }

    @Override
    protected void writeFields(DataOutput out) throws IOException {
        StringIo.writeString(out, hostname);
        UuidCodec.writeUuid(out, uuid);

        out.writeBoolean(parent != null);
        if (parent != null) {
            parent.write(out);
        }

        out.writeInt(adapters.size());
        for (Map.Entry<MacAddress, Long> adapterEntry : adapters.entrySet()) {
            adapterEntry.getKey().writeTo(out);
            out.writeLong(adapterEntry.getValue());
        }
    }

    @Override
    protected short typeCode() {
        return TYPE_CODE;
    }

    @Override
    public int hashCode() {
        // Uses only the UUID; equals also requires equal UUIDs, so equal descriptors share a hash.
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof HostDatasrcDescriptor) {
            HostDatasrcDescriptor other = (HostDatasrcDescriptor) o;
            return hostname.equals(other.hostname) && uuid.equals(other.uuid) &&
                    (parent != null ? parent.equals(other.parent) : other.parent == null) &&
                    adapters.equals(other.adapters);
        } else {
            return false;
        }
    }

    @Override
    public StringBuilder appendTo(StringBuilder buffer) {
        buffer.append("Host {hostname = ").append(hostname).append(", UUID = ").append(uuid);
        if (parent != null) {
            buffer.append(", parent = ");
            parent.appendTo(buffer);
        }
        buffer.append(", adapters: ").append(adapters).append('}');
        return buffer;
    }
}
