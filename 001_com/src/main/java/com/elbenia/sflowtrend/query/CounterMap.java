/*
 * Keeps one agent's map from data sources to their descriptors. The map is filled either one entry
 * at a time through put or by decoding a count-prefixed buffer, and writeTo writes it back out in
 * the same layout. put, getSnapshot and writeTo synchronize on the instance. A DataSources
 * snapshot is built only when first asked for, and it is reused until the next put discards it.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.IllegalClassIDException;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;

public class CounterMap extends DataSources {
    /**
     * Snapshot that getSnapshot builds and reuses; null means it has not been built since the last
     * put.
     */
    private DataSources cachedSnapshot = null;

    CounterMap(NetworkAddress agent) {
        super(agent);
    }

    /**
     * Reads an int count and then that many Datasrc/descriptor pairs, which is the layout writeTo
     * produces; a repeated Datasrc replaces the earlier entry.
     */
    CounterMap(NetworkAddress agent, ByteBuffer bb) throws BufferUnderflowException, IllegalClassIDException {
        super(agent);
        int count = bb.getInt();
        for (int i = 0; i < count; i++) {
            Datasrc datasrc = new Datasrc(bb);
            AbstractDatasrcDescriptor descriptor = AbstractDatasrcDescriptor.readFrom(bb);
            dataSources.put(datasrc, descriptor);
        }
    }

    synchronized AbstractDatasrcDescriptor put(Datasrc datasrc, AbstractDatasrcDescriptor descriptor) {
        AbstractDatasrcDescriptor result = dataSources.put(datasrc, descriptor);
        // Dropping the cached copy makes the next getSnapshot rebuild it, so the snapshot includes
        // this entry.
        cachedSnapshot = null;
        return result;
    }

    synchronized DataSources getSnapshot() {
        if (cachedSnapshot == null) {
            cachedSnapshot = new DataSources(this);
        }
        return cachedSnapshot;
    }

    synchronized void writeTo(DataOutput out) throws IOException {
        out.writeInt(dataSources.size());
        for (Map.Entry<Datasrc, AbstractDatasrcDescriptor> entry : dataSources.entrySet()) {
            entry.getKey().write(out);
            entry.getValue().write(out);
        }
    }
}
