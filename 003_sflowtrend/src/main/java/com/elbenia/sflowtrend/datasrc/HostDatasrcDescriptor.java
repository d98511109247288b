/*
 * Describes a host data source by hostname, UUID, optional parent address and a map from adapter
 * id to a long value. Instances come from the public constructor, from Jackson through the private
 * creator plus the parent setter, or from a ByteBuffer. The buffer must follow writeBody's layout:
 * prefixed hostname, UUID as two longs, a presence byte and parent, then an int count and that
 * many id/long pairs. equals compares all four fields, while hashCode uses only the UUID.
 */
package com.elbenia.sflowtrend.datasrc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.core.PrefixedStrings;
import com.elbenia.sflowtrend.core.RegistryException;
import com.elbenia.sflowtrend.decode.Address;
import com.elbenia.sflowtrend.decode.adapter.AdapterId;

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

public class HostDatasrcDescriptor extends AbstractDatasrcDescriptor {

    private static final String HOSTNAME_PROPERTY = "hostname";
    private static final String UUID_PROPERTY = "uuid";
    private static final String PARENT_PROPERTY = "parent";
    private static final String ADAPTERS_PROPERTY = "adapters";

    /**
     * Matched by AbstractDatasrcDescriptor.read to choose the ByteBuffer constructor.
     */
    protected static final short TYPE_CODE = 2;
    private static final float LOAD_FACTOR = 0.75F;

    @JsonProperty(HOSTNAME_PROPERTY)
    private String hostname;

    @JsonProperty(UUID_PROPERTY)
    private UUID uuid;

    @JsonProperty(PARENT_PROPERTY)
    private Address parent = null;      // optional

    /**
     * Starts as an empty immutable map, so a descriptor without adapters writes a count of 0
     * rather than failing on null.
     */
    @JsonProperty(ADAPTERS_PROPERTY)
    private Map<AdapterId, Long> adapters = Collections.emptyMap();

    public HostDatasrcDescriptor(String hostname, UUID uuid) {
        this.hostname = hostname;
        this.uuid = uuid;
    }

    /**
     * A missing adapters property arrives as null and keeps the empty default; the parent comes
     * later through the annotated setParent.
     */
    @JsonCreator
    private HostDatasrcDescriptor(@JsonProperty(HOSTNAME_PROPERTY) String hostname,
        @JsonProperty(UUID_PROPERTY) UUID uuid,
        @JsonProperty(ADAPTERS_PROPERTY) Map<AdapterId, Long> adapters) {
        this.hostname = hostname;
        this.uuid = uuid;
        if (adapters != null)
            this.adapters = adapters;
    }

    @Override
    @JsonProperty(PARENT_PROPERTY)
    public void setParent(Address parent) {
        this.parent = parent;
    }

    @Override
    public void setAdapters(Map<AdapterId, Long> adapters) {
        // Keeps the caller's map object itself, so later changes the caller makes to that map show
        // up here.
        this.adapters = adapters;
    }

    HostDatasrcDescriptor(ByteBuffer buffer) throws BufferUnderflowException, RegistryException {
        hostname = PrefixedStrings.readString(buffer);
        // Java evaluates arguments left to right, so the high bits are read first, matching
        // writeBody's order.
        uuid = new UUID(buffer.getLong(), buffer.getLong());
        // writeBoolean writes 1 or 0; any nonzero byte counts as a parent being present.
        if (buffer.get() != 0) {
            parent = new Address(buffer);
        }
        int count = buffer.getInt();
        // Presizes the map so count entries fit without rehashing: a count of 6 gives 6/0.75 + 1 =
        // 9. A count of 0 gives capacity 1 and an empty map, and a negative count makes the
        // HashMap constructor throw IllegalArgumentException.
        adapters = new HashMap<AdapterId, Long>((int) (count / LOAD_FACTOR) + 1, LOAD_FACTOR);
        for (int i = 0; i < count; i++) {
            // The key is read before its long value because arguments evaluate left to right. A
            // repeated id replaces the earlier value, so the map can end up with fewer entries
            // than count.
            adapters.put(new AdapterId(buffer), buffer.getLong());
        }
    }

    public final String getHostname() {
        return hostname;
    }

    public final UUID getUuid() {
        return uuid;
    }

    public final Address getParent() {
        return parent;
    }

    /**
     * Read-only views over the live map, so they reflect later setAdapters calls only if the
     * caller fetches them again.
     */
    public final Set<AdapterId> getAdapterIds() {
        return Collections.unmodifiableSet(adapters.keySet());
    }

    public final Collection<Long> getAdapterValues() {
        return Collections.unmodifiableCollection(adapters.values());
    }

    @Override
    protected void writeBody(DataOutput output) throws IOException {
        PrefixedStrings.writeString(output, hostname);
        output.writeLong(uuid.getMostSignificantBits());
        output.writeLong(uuid.getLeastSignificantBits());
        output.writeBoolean(parent != null);
        if (parent != null)
            parent.write(output);
        // The count precedes the pairs so the reader knows how many to expect.
        output.writeInt(adapters.size());
        for (Map.Entry<AdapterId, Long> adapterEntry : adapters.entrySet()) {
            adapterEntry.getKey().write(output);
            output.writeLong(adapterEntry.getValue());
        }
    }

    @Override
    protected short getTypeCode() {
        return TYPE_CODE;
    }

    @Override
    public int hashCode() {
        // Uses the UUID alone, which stays consistent with equals because equal descriptors always
        // share a UUID.
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof HostDatasrcDescriptor) {
            HostDatasrcDescriptor other = (HostDatasrcDescriptor) o;
            return hostname.equals(other.hostname)
                && uuid.equals(other.uuid)
                && (parent != null ? parent.equals(other.parent) : other.parent == null)
                && adapters.equals(other.adapters);
        }
        return false;
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder) {
        builder.append("Host {hostname = ")
            .append(hostname)
            .append(", UUID = ")
            .append(uuid);
        if (parent != null) {
            builder.append(", parent = ");
            parent.appendTo(builder);
        }
        builder.append(", adapters: ")
            .append(adapters)
            .append('}');
        return builder;
    }
}
