package com.elbenia.sflowtrend.discovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Describes an SNMP (RFC 1213) interface table
 * 
 * 
 * 
 */
public class IfTable {
	/**
	 * JSON property names shared by the serialised form and the Jackson creators below; renaming
	 * any of them changes the stored format.
	 */
	private static final String IF_TABLE_KEY = "ifTable";

	private static final String ALIAS_KEY = "alias";

	private static final String NAME_KEY = "name";

	private static final String SPEED_KEY = "speed";

	private static final String TYPE_KEY = "type";

	/**
	 * One interface row. Jackson uses the field annotations when writing and the constructor when
	 * reading back.
	 */
	public static class IfEntry {
		@JsonProperty(NAME_KEY)
		private String name;

		@JsonProperty(ALIAS_KEY)
		private String alias;

		@JsonProperty(SPEED_KEY)
		private long speed;

		@JsonProperty(TYPE_KEY)
		private int type;

		/**
		 * Jackson builds entries through this constructor, so every property must be named here as
		 * well as on its field.
		 */
		@JsonCreator
		IfEntry(@JsonProperty(NAME_KEY) String name, @JsonProperty(ALIAS_KEY) String alias,
				@JsonProperty(SPEED_KEY) long speed, @JsonProperty(TYPE_KEY) int type) {
			this.name = name;
			this.alias = alias;
			this.speed = speed;
			this.type = type;
		}

		/**
		 * @return the name
		 */
		public final String getName() {
			return name;
		}

		/**
		 * @param name the name to set
		 */
		public final void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the alias
		 */
		public final String getAlias() {
			return alias;
		}

		/**
		 * @param alias the alias to set
		 */
		public final void setAlias(String alias) {
			this.alias = alias;
		}

		/**
		 * @return the speed
		 */
		public final long getSpeed() {
			return speed;
		}

		/**
		 * @param speed the speed to set
		 */
		public final void setSpeed(long speed) {
			this.speed = speed;
		}

		/**
		 * @return the type
		 */
		public final int getType() {
			return type;
		}

		/**
		 * @param type the type to set
		 */
		public final void setType(int type) {
			this.type = type;
		}

		/**
		 * Diagnostic text only. Fields are printed in alias, name, type, speed order, and null
		 * strings appear as "null".
		 */
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("ifAlias:" + alias);
			buf.append(" ifName:" + name);
			buf.append(" ifType:" + type);
			buf.append(" ifSpeed:" + speed);
			return buf.toString();
		}

		/**
		 * Two entries are equal when name, alias, type and speed all match. Null names or aliases
		 * equal only null.
		 */
		@Override
		public final boolean equals(Object o) {
			if (o instanceof IfEntry) {
				IfEntry other = (IfEntry) o;

				return (name != null ? name.equals(other.getName()) : other.getName() == null) && //
						(alias != null ? alias.equals(other.getAlias()) : other.getAlias() == null) && //
						type == other.getType() && //
						speed == other.getSpeed();
			} else
				return false;
		}

		/**
		 * Speed is cast to int, so only its low 32 bits take part. Entries that differ only above
		 * bit 31 of speed share a hash, which stays consistent with equals.
		 */
		@Override
		public final int hashCode() {
			return (name == null ? 0 : name.hashCode()) ^ (alias == null ? 0 : alias.hashCode()) ^ type ^ (int) speed;
		}
	}

	/*
	 * Interface entries keyed by interface index.
	 */
	@JsonProperty(IF_TABLE_KEY)
	private Map<Long, IfEntry> entries = new HashMap<Long, IfEntry>();

	/**
	 * Constructs an empty interface table.
	 */
	public IfTable() {

	}

	/*
	 * Json
	 */
	@JsonCreator
	private IfTable(@JsonProperty(IF_TABLE_KEY) Map<Long, IfEntry> entries) {
		// Jackson's map is used as it is, so a table read from JSON holds whatever Map type the
		// mapper supplied.
		this.entries = entries;
	}

	/**
	 * Adds an entry to the table for the specified interface.
	 * 
	 * @param ifIndex interface index.
	 * @param name    name of the interface.
	 * @param alias   interface alias.
	 * @param speed   interface speed in bits per second.
	 * @param type    interface type.
	 */
	public synchronized void addEntry(long ifIndex, String name, String alias, long speed, int type) {
		// An existing entry for the same index is replaced, not merged.
		entries.put(ifIndex, new IfEntry(name, alias, speed, type));
	}

	/**
	 * Retrieves an entry described by the interface index.
	 * 
	 * @param ifIndex interface index.
	 * 
	 * @return an entry describing the specified interface.
	 */
	public synchronized IfEntry getEntry(long ifIndex) {
		return entries.get(ifIndex);
	}

	/**
	 * Returns a list of the interface indexes in this table
	 * 
	 * @return a list of interface indexes
	 */
	public synchronized Set<Long> getIndexes() {
		// Returns the map's own key view rather than a snapshot. Changes to the table show through
		// it, and it is not guarded by this object's lock once returned.
		return entries.keySet();
	}

	/**
	 * Returns the number of interfaces described in the interface table
	 * 
	 * @return the number of interfaces in the table
	 */
	public synchronized int size() {
		return entries.size();
	}

	@Override
	public synchronized boolean equals(Object o) {
		// Tables compare by their entry maps only, which relies on IfEntry.equals.
		return o instanceof IfTable ? this.entries.equals(((IfTable) o).entries) : false;
	}

	@Override
	public synchronized int hashCode() {
		return entries.hashCode();
	}

	@Override
	public String toString() {
		StringBuffer builder = new StringBuffer();
		builder.append("IfTable{");
		// Iterates the key view without holding the lock for the whole loop.
		for (long ifIndex : getIndexes())
			builder.append("ifIndex:" + ifIndex + ": " + entries.get(ifIndex) + "\n");
		builder.append("}");
		return builder.toString();
	}
}
