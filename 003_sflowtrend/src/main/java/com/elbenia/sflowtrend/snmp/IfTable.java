/*
 * Holds the interface rows of one device keyed by ifIndex, each row an IfEntry with name, alias,
 * speed and type. The map and both classes carry Jackson annotations, so the table can be written
 * to JSON and rebuilt through the private creator constructor. Adds, lookups and size go through
 * synchronized methods on the table, while IfEntry objects are handed out directly and changed
 * through their own setters.
 */
package com.elbenia.sflowtrend.snmp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IfTable {

    private static final String ifTableKey = "ifTable";
    private static final String aliasKey = "alias";
    private static final String nameKey = "name";
    private static final String speedKey = "speed";
    private static final String typeKey = "type";

    /**
     * Keyed by the interface index as a long, so unsigned 32-bit indexes fit; the JSON property
     * name is "ifTable".
     */
    @JsonProperty(ifTableKey)
    private Map<Long, IfEntry> ifTable = new HashMap<Long, IfEntry>();

    public IfTable() {
    }

    @JsonCreator
    private IfTable(
            @JsonProperty(ifTableKey) Map<Long, IfEntry> ifTable) {
        this.ifTable = ifTable;
    }

    /**
     * Replaces any existing row with the same index, so adding index 3 twice keeps only the second
     * entry.
     */
    public synchronized void addEntry(long ifIndex, String name, String alias, long speed, int type) {
        ifTable.put(ifIndex, new IfEntry(name, alias, speed, type));
    }

    public synchronized IfEntry getEntry(long ifIndex) {
        return ifTable.get(ifIndex);
    }

    /**
     * Returns the map's live key view, not a copy, so later additions show through it.
     */
    public synchronized Set<Long> getIndexes() {
        return ifTable.keySet();
    }

    public synchronized int size() {
        return ifTable.size();
    }

    @Override
    public synchronized boolean equals(Object obj)
    {
        // Two tables are equal when their maps hold equal entries under equal indexes, compared
        // with IfEntry.equals.
        return (obj instanceof IfTable) ? ifTable.equals(((IfTable) obj).ifTable) : false;
    }

    @Override
    public synchronized int hashCode() {
        return ifTable.hashCode();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("IfTable{");

        // Each row is written on its own line as ifIndex:<index>: followed by the entry's text.
        for (long ifIndex : getIndexes()) {
            buffer.append("ifIndex:" + ifIndex + ": " + ifTable.get(ifIndex) + "\n");
        }

        buffer.append("}");
        return buffer.toString();
    }

    public static class IfEntry {
        @JsonProperty(nameKey)
        private String name;
        @JsonProperty(aliasKey)
        private String alias;
        @JsonProperty(speedKey)
        private long speed;
        @JsonProperty(typeKey)
        private int type;

        /**
         * Package-private creator used both by Jackson when reading JSON and by addEntry.
         */
        @JsonCreator
        IfEntry(
                @JsonProperty(nameKey) String name,
                @JsonProperty(aliasKey) String alias,
                @JsonProperty(speedKey) long speed,
                @JsonProperty(typeKey) int type)
        {
            this.name = name;
            this.alias = alias;
            this.speed = speed;
            this.type = type;
        }

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final String getAlias() {
            return alias;
        }

        public final void setAlias(String alias) {
            this.alias = alias;
        }

        public final long getSpeed() {
            return speed;
        }

        public final void setSpeed(long speed) {
            this.speed = speed;
        }

        public final int getType() {
            return type;
        }

        public final void setType(int type) {
            this.type = type;
        }

        @Override
        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("ifAlias:" + alias);
            buff.append(" ifName:" + name);
            buff.append(" ifType:" + type);
            buff.append(" ifSpeed:" + speed);
            return buff.toString();
        }

        @Override
        public final boolean equals(Object obj)
        {
            if (obj instanceof IfEntry) {
                IfEntry node = (IfEntry) obj;
                // A null name or alias counts as equal only to null; speed and type must match
                // exactly.
                return ((name != null ? name.equals(node.getName()) : node.getName() == null)
                        && (alias != null ? alias.equals(node.getAlias()) : node.getAlias() == null)
                        && type == node.getType() && speed == node.getSpeed());
            }
            else
                return false;
        }

        @Override
        public final int hashCode() {
            // XOR of the field hashes, with speed truncated to its low 32 bits; equal entries
            // therefore hash alike, as equals requires.
            return (name==null ? 0 : name.hashCode())
                    ^ (alias==null ? 0 : alias.hashCode()) ^ type ^ (int) speed;
        }
    }
}
