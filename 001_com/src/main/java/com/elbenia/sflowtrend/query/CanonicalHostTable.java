/*
 * Keeps an in-memory index of the host datasource descriptors held in the agent store, merging
 * descriptors that share a UUID into one entry with a physical side and a logical side, and
 * answers lookups by UUID, hostname or MAC address. The constructor loads every agent's host
 * descriptors and then registers the table as a listener, after which onUpdate undoes the old
 * descriptor and adds the new one. Some lookups return the matched entry's own UUID or name;
 * others first follow the entry's parent datasource to another indexed entry. Logical-entity
 * descriptors also write their hostname into the store's interface descriptions, and removal
 * resets those descriptions to empty.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.datasrc.HostDatasrcDescriptor;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.MacAddress;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

public class CanonicalHostTable implements DatabaseListener {
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.database");

    /**
     * Per-entry guess for the output buffer size; toString multiplies it by the number of UUID
     * entries.
     */
    static final int BUILDER_CAPACITY = 128;
    /**
     * Agent data the table is loaded from, also used later to resolve parent datasources and to
     * write interface descriptions.
     */
    private AgentData store;
    /**
     * Owns the entries, one per descriptor UUID; an entry leaves this map only when both of its
     * sides have been cleared.
     */
    private Map<UUID, CanonicalHost> byUuid
            = new HashMap<UUID, CanonicalHost>();
    /**
     * A later descriptor with the same hostname replaces the earlier mapping here.
     */
    private Map<String, CanonicalHost> byName
            = new HashMap<String, CanonicalHost>();
    /**
     * Each adapter MAC points at the entry that most recently listed it.
     */
    private Map<MacAddress, CanonicalHost> byAddress
            = new HashMap<MacAddress, CanonicalHost>();

    /**
     * Scans every agent and every datasource key once, indexing only the host descriptors and
     * ignoring other descriptor types.
     */
    CanonicalHostTable(AggregatorSpec spec) {
        this.store = spec.getAgentData();
        for (NetworkAddress address : store.getAgentKeys()) {
            try {
                DataSources sources = store.getDetails(address);
                for (Datasrc src : sources.getSourceKeys()) {
                    AbstractDatasrcDescriptor rec
                            = sources.getSource(src);
                    if (rec instanceof HostDatasrcDescriptor) {
                        addCanonical(address, src, (HostDatasrcDescriptor)rec);
                    }
                }
            } catch (UnknownAgentException ex) {
                // An agent listed by getAgentKeys but unknown to getDetails is logged and skipped,
                // and the remaining agents still load.
                LOG.severe("HostData.HostData: exception loading table: " + ex);
            }
        }
        // Registration comes after the initial scan, so later changes arrive through onUpdate.
        spec.addListener(this);
    }

    /**
     * The old descriptor's keys are undone before the current one is read back from sources and
     * added, so a descriptor whose hostname or MACs changed ends up under fresh keys; a null or
     * non-host old or new descriptor skips that half.
     */
    @Override
    public synchronized void onUpdate(NetworkAddress address,
            Datasrc src, AbstractDatasrcDescriptor old, DataSources sources) {
        if (old instanceof HostDatasrcDescriptor) {
            removeCanonical(address, src, (HostDatasrcDescriptor)old);
        }
        AbstractDatasrcDescriptor nuw = sources.getSource(src);
        if (nuw instanceof HostDatasrcDescriptor) {
            addCanonical(address, src, (HostDatasrcDescriptor)nuw);
        }
    }

    private synchronized void addCanonical(NetworkAddress address,
            Datasrc src, HostDatasrcDescriptor desc) {
        CanonicalHost info = byUuid.get(desc.getUuid());
        // Every datasource class other than entLogicalEntity counts as the physical side.
        boolean physical = src.getDsClass() != Datasrc.DsClass.entLogicalEntity;
        if (info == null) {
            info = new CanonicalHost(address, desc, physical);
            byUuid.put(desc.getUuid(), info);
        } else {
            // Same UUID seen again: only the matching side is replaced, and the other side is
            // kept.
            info.update(address, desc, physical);
        }
        byName.put(desc.getHostname(), info);
        for (MacAddress addy : desc.getAdapterKeys()) {
            byAddress.put(addy, info);
        }

        // For logical entities each value from getAdapterCounts is used as an ifIndex on the same
        // agent, and that interface's description is set to the hostname; agents or indexes the
        // store does not know are skipped silently.
        if (src.getDsClass() == Datasrc.DsClass.entLogicalEntity) {
            for (long ifIndex : desc.getAdapterCounts()) {
                try {
                    store.setIfDescription(address, ifIndex, desc.getHostname());
                } catch (UnknownAgentException ex) {
                } catch (UnknownIfIndexException ex) {
                }
            }
        }
    }

    private synchronized void removeCanonical(NetworkAddress address,
            Datasrc src, HostDatasrcDescriptor desc) {
        CanonicalHost info = byUuid.get(desc.getUuid());
        if (info != null) {
            // Clears only the side matching the source's class; the other side's record stays.
            info.clearSide(src.getDsClass() != Datasrc.DsClass.entLogicalEntity);
            if (info.isEmpty()) {
                byUuid.remove(desc.getUuid());
            }
            // The hostname key survives only if the remaining side still reports the same name;
            // once both sides are gone getName is null, so the key is removed.
            if (!desc.getHostname().equals(info.getName())) {
                byName.remove(desc.getHostname());
            }
            // Remove any MACs associated with this host that
            // no longer apply (not in remaining record).
            Set<MacAddress> remain = info.getAddresses();
            // Example: physical MACs {A, B} and logical MACs {B}; removing the physical side drops
            // A from the index and keeps B.
            for (MacAddress addy : desc.getAdapterKeys()) {
                if (!remain.contains(addy)) {
                    byAddress.remove(addy);
                }
            }
        }
        // Unlike addCanonical, descriptions are reset to empty for every removed descriptor,
        // physical or logical, and even when no entry was found.
        for (long ifIndex : desc.getAdapterCounts()) {
            try {
                store.setIfDescription(address, ifIndex, "");
            } catch (UnknownAgentException ex) {
            } catch (UnknownIfIndexException ex) {
            }
        }
    }

    /**
     * Maps an entry to the entry of its parent datasource. Returns null for a null entry, and the
     * entry itself for a missing parent or a parent that is not indexed.
     */
    private static final CanonicalHost resolveVirtual(CanonicalHost canon) {
        CanonicalHost parent = canon != null ? canon.getCanonical() : null;
        return parent != null ? parent : canon;
    }

    /**
     * Follows the entry to its parent's entry before taking the UUID, which prefers that entry's
     * physical side; an unknown UUID gives null.
     */
    public synchronized UUID getPhysicalUuid(UUID suspect) {
        CanonicalHost canon = resolveVirtual(byUuid.get(suspect));
        return canon != null ? canon.getUuid() : null;
    }

    /**
     * Looks up the MAC, then resolves to the parent entry as getPhysicalUuid does.
     */
    public synchronized UUID getUuidByAddress(MacAddress suspect) {
        CanonicalHost canon = resolveVirtual(byAddress.get(suspect));
        return canon != null ? canon.getUuid() : null;
    }

    /**
     * Returns the hostname of the entry reached from the name key after parent resolution.
     */
    public synchronized String getAddressByName(String suspect) {
        CanonicalHost canon = resolveVirtual(byName.get(suspect));
        return canon != null ? canon.getName() : null;
    }

    private static final UUID uuidOf(CanonicalHost canon) {
        return canon != null ? canon.getUuid() : null;
    }

    /**
     * No parent resolution here: the matched entry's own UUID, physical side first.
     */
    public synchronized UUID getVirtualUuid(UUID suspect) {
        return uuidOf(byUuid.get(suspect));
    }

    /**
     * Example: a guest's MAC gives the guest's UUID here, but its host's UUID through
     * getUuidByAddress when the host's descriptor is indexed.
     */
    public synchronized UUID getVirtualUuidByAddress(MacAddress suspect) {
        return uuidOf(byAddress.get(suspect));
    }

    public synchronized UUID getVirtualUuidByName(String suspect) {
        return uuidOf(byName.get(suspect));
    }

    private static final String nameOf(CanonicalHost canon) {
        return canon != null ? canon.getName() : null;
    }

    /**
     * Returns the matched entry's own name, physical side first, without parent resolution.
     */
    public synchronized String getNameByUuid(UUID suspect) {
        return nameOf(byUuid.get(suspect));
    }

    public synchronized String getNameByAddress(MacAddress suspect) {
        return nameOf(byAddress.get(suspect));
    }

    public synchronized String getNameByNameKey(String suspect) {
        return nameOf(byName.get(suspect));
    }

    //  Interface implementation, DatabaseListener.
    @Override
    public void onDatabaseEvent(DatabaseEvent evt) { }
    /**
     * The remaining listener callbacks are ignored; only onUpdate changes the table.
     */
    @Override
    public void onSampleAdded(NetworkAddress address, long ifIndex, int speed) { }
    @Override
    public void onSampleRemoved(NetworkAddress address) { }

    // String output.
    public synchronized StringBuilder appendTo(StringBuilder bldr) {
        bldr.append("HostData: {");
        for (CanonicalHost rec : byUuid.values()) {
            rec.appendTo(bldr).append('\n');
        }
        bldr.append("}\n");
        return bldr;
    }

    @Override
    public String toString() {
        // The capacity is only an estimate; the builder grows as needed, including from zero when
        // there are no entries.
        return appendTo(new StringBuilder(BUILDER_CAPACITY * byUuid.size())).toString();

    }

    /**
     * Merges the descriptors that share one UUID: at most one physical and one logical record,
     * each with the agent address it was read from.
     */
    private class CanonicalHost {
        private HostDatasrcDescriptor physicalRecord = null;
        private NetworkAddress physicalFile;
        private HostDatasrcDescriptor virtualRecord = null;
        private NetworkAddress virtualFile;
   
        CanonicalHost(NetworkAddress address, HostDatasrcDescriptor desc, boolean physical) {
            update(address, desc, physical);
        }

        void update(NetworkAddress address, HostDatasrcDescriptor desc, boolean physical) {
            if (physical) {
                this.physicalFile   = address;
                this.physicalRecord = desc;
            } else {
                this.virtualFile   = address;
                this.virtualRecord = desc;
            }
        }

        /**
         * The logical side is used only when there is no physical record or its UUID is null;
         * getName follows the same rule.
         */
        final UUID getUuid() {
            UUID result = null;
            if (physicalRecord != null) {
                result = physicalRecord.getUuid();
            }
            if (result == null && virtualRecord != null) {
                result = virtualRecord.getUuid();
            }
            return result;
        }

        final String getName() {
            String result = null;
            if (physicalRecord != null) {
                result = physicalRecord.getHostname();
            }
            if (result == null && virtualRecord != null) {
                result = virtualRecord.getHostname();
            }
            return result;
        }

        /**
         * Builds a new set on each call holding the union of both sides' MACs; a null adapter set
         * is skipped.
         */
        final Set<MacAddress> getAddresses() {
            Set<MacAddress> result = new HashSet<MacAddress>();
            if (physicalRecord != null && physicalRecord.getAdapterKeys() != null) {
                result.addAll(physicalRecord.getAdapterKeys());
            }
            if (virtualRecord != null && virtualRecord.getAdapterKeys() != null) {
                result.addAll(virtualRecord.getAdapterKeys());
            }
            return result;
        }

        /**
         * The logical record's parent is tried first and the physical record's only if that yields
         * none; the parent datasource is then read from the same agent the chosen record came
         * from.
         */
        CanonicalHost getCanonical() {
            Datasrc vsrc = null;
            NetworkAddress address = null;
            if (virtualRecord != null) {
                vsrc = virtualRecord.getParent();
                address = virtualFile;
            }
            if (vsrc == null && physicalRecord != null) {
                vsrc = physicalRecord.getParent();
                address = physicalFile;
            }
            CanonicalHost canon = null;
            if (vsrc != null) {
                try {
                    DataSources sources = store.getDetails(address);
                    AbstractDatasrcDescriptor vdesc = sources.getSource(vsrc);
                    if (vdesc != null && vdesc instanceof HostDatasrcDescriptor) {
                        // Null when the agent is unknown, the parent is not a host descriptor, or
                        // its UUID is not indexed yet; resolveVirtual then keeps the original
                        // entry.
                        canon = byUuid.get(((HostDatasrcDescriptor)vdesc).getUuid());
                    }
                } catch (UnknownAgentException ex) {
                }
            }
            return canon;
        }

        boolean isEmpty() {
            return physicalRecord == null && virtualRecord == null;
        }

        /**
         * Only the record is cleared; the agent address field stays set.
         */
        void clearSide(boolean physical) {
            if (physical) {
                this.physicalRecord = null;
            } else {
                this.virtualRecord = null;
            }
        }

        @Override
        public int hashCode() {
            return physicalFile.hashCode() ^ virtualFile.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof CanonicalHost) {
                CanonicalHost rec = (CanonicalHost)o;
                result = physicalFile.equals(rec.physicalFile)
                        && virtualFile.equals(rec.virtualFile)
                        && (physicalRecord != null ? physicalRecord.equals(rec.physicalRecord) : rec.physicalRecord == null)
                        && (virtualRecord != null ? virtualRecord.equals(rec.virtualRecord) : rec.virtualRecord == null);
            }
            return result;
        }

        public StringBuilder appendTo(StringBuilder bldr) {
            bldr.append("CanonicalHost: physical = ");
            if (physicalRecord != null) {
                physicalRecord.appendTo(bldr);
            } else {
                bldr.append("(null)");
            }
            bldr.append(", virtual = ");
            if (virtualRecord != null) {
                virtualRecord.appendTo(bldr);
            } else {
                bldr.append("(null)");
            }
            return bldr;
        }

        @Override
        public String toString() {
            return appendTo(new StringBuilder(BUILDER_CAPACITY)).toString();
        }
    }
}
