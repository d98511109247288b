/*
 * Describes one host data source and serves as a row key that queries read field by field. It
 * holds the agent, the source, an optional parent, the hostname, the UUID, architecture and OS
 * indexes, and the OS release. readValue maps each field in keyFields to a stored value, turning
 * the two indexes into enum names and deriving isVirtual from the source's class. write begins
 * with the class ID and then emits the fields in the same order that read consumes them, with a
 * flag byte before the optional parent. Equality compares every stored field, while the hash uses
 * only the UUID.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.query2.Filterable;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.EnumNames;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.StringIo;
import com.elbenia.sflowtrend.support.UuidCodec;

import java.io.DataOutput;
import java.io.IOException;
import java.net.IDN;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.UUID;

/**
 * Contains metadata about a data source.
 * Used as the key in database rows containing counter samples.
 */
public class HostCountersKey implements ValueSource, KeyLoader<HostCountersKey> {
    /**
     * The constants are handed to osTypes in this order through values(), and readValue looks
     * names up there using the stored osName int.
     */
    private enum OperatingSystem
    {
    	unknown,
    	other,
       	linux,
       	windows,
       	darwin,
       	hpux,
       	aix,
       	dragonfly,
       	freebsd,
       	netbsd,
       	openbsd,
       	osf,
       	solaris,
       	java
    	
    }
    /**
     * Handed to architectures in declaration order; readValue looks names up there using the
     * stored machineType int.
     */
    private enum Architecture
    {
        unknown,
        other,
        x86,
        x86_64,
        ia64,
        sparc,
        alpha,
        powerpc,
        m68k,
        mips,
        arm
    }
    
    /**
     * The fields readValue answers; withFields accepts only requests drawn from this set.
     */
    private static final Set<SFlowField> keyFields = SFlowField.of(SFlowField.agent, SFlowField.datasource, SFlowField.parent, SFlowField.hostname, SFlowField.uuid, SFlowField.machineType, SFlowField.osName, SFlowField.osRelease, SFlowField.isVirtual);
    
	/**
	 * Written first by write through PersistentLoader.writeId, asserted by read and loadFiltered,
	 * returned by classId and registered by validate.
	 */
	private static final int CLASS_ID = 2;

	private static EnumNames<OperatingSystem> osTypes = new EnumNames<OperatingSystem>(OperatingSystem.values());

	private static EnumNames<Architecture> architectures = new EnumNames<Architecture>(Architecture.values());

	private NetworkAddress agent;
	private Datasrc datasource;
    private Datasrc parent;
    private String hostname;
    private UUID uuid;
	/** Machine architecture index */
	private int machineType;
	/** Operating system name index */
	private int osName;
	/** The operating system release */
	private String osRelease;
    
    /**
     * Leaves every field null or zero; read builds its result from such an instance and then
     * assigns each field.
     */
    public HostCountersKey() {
	}

	public HostCountersKey(NetworkAddress agent, Datasrc datasource, String hostname, UUID uuid, int machineType, int osName, String osRelease) {
		this.agent = agent;
		this.datasource = datasource;
		this.parent = null;
		// IDN.toUnicode turns ACE-encoded labels into Unicode, so the stored and serialized
		// hostname is the Unicode form; a plain ASCII name passes through unchanged. The parent
		// starts null and can be set later through setParent.
		this.hostname = IDN.toUnicode(hostname);
		this.uuid = uuid;
		this.machineType = machineType;
		this.osName = osName;
		this.osRelease = osRelease;
	}
	
	protected NetworkAddress getAgent() {
		return agent;
	}

	public Datasrc getDatasource() {
		return datasource;
	}

	/**
	 * Registers this class with the loader.
	 */
	@Override
	public void validate(PersistentLoader<HostCountersKey> dbIndex) throws IllegalClassIDException {
		dbIndex.register(this, CLASS_ID);
	}
    
    @Override 
    public Object readValue(SFlowField field) throws QueryUnknownFieldException {
    	switch (field) {
    	case agent:			return agent;
    	case datasource:	return datasource;
		case parent:		return parent;
		case hostname:		return hostname;
		case uuid:			return uuid;
		// machineType and osName are stored as int indexes and are returned to queries as names
		// from the enum tables.
		case machineType:	return architectures.nameAt(machineType);
		case osName:		return osTypes.nameAt(osName);
		case osRelease:		return osRelease;
		// isVirtual is not stored: it is derived on each call and is true only when the source's
		// class is entLogicalEntity.
		case isVirtual:		return (datasource.getDsClass() == Datasrc.DsClass.entLogicalEntity);
		default:
			throw new QueryUnknownFieldException("HostCountersKey", "getField", field);
    	}
    }
    
    @Override
    public Object readValueFor(FunctionArgument argument) throws QueryUnknownFieldException {
    	// Only SFlowField arguments can be answered; any other kind of FunctionArgument raises
    	// QueryUnknownFieldException.
    	if (argument instanceof SFlowField field) {
    		return readValue(field);
    	} else {
    		throw new QueryUnknownFieldException("HostCountersKey", "getField", argument);
    	}
    }
    
    @Override
    public Set<SFlowField> getFields() {
    	return keyFields;
    }
    
    /**
     * Returns this same instance or null; the filter and includeEmpty arguments are not consulted.
     */
    @Override
    public ValueSource withFields(Set<SFlowField> fields, Filterable filter, boolean includeEmpty) {
    	// Usable only when every requested field is a key field
    	return keyFields.containsAll(fields) ? this : null;
    }
    
    /**
     * Key fields carry no direction, so this method and getDefaultDirection both return
     * nonDirectional for any filter.
     */
    @Override
    public ValueField.Direction getDirectionFor(Filterable filter) {
    	return ValueField.Direction.nonDirectional;
    }
    
    @Override
    public ValueField.Direction getDefaultDirection() {
    	return ValueField.Direction.nonDirectional;
    }

    /**
     * Decodes in write's order once the class ID has been read: address, datasource, presence
     * byte, optional parent, hostname, UUID, machineType, osName, release.
     */
    @Override
    public HostCountersKey read(ByteBuffer bb, int classID, PersistentLoader<HostCountersKey> dbIndex) throws BufferUnderflowException, IllegalClassIDException {
        assert classID == CLASS_ID : "HostCountersKey.loadFrom: unknown classID " + classID;
        HostCountersKey key = new HostCountersKey();
		key.agent = NetworkAddress.readFrom(bb);
        key.datasource = new Datasrc(bb);
        // write emits the flag with writeBoolean, which writes one byte; any nonzero byte is taken
        // to mean a parent Datasrc follows.
        if (bb.get() != 0) {
            key.parent = new Datasrc(bb);
        } else {
            key.parent = null;
        }
		key.hostname = StringIo.readString(bb);
		key.uuid = UuidCodec.readUuid(bb);
		key.machineType = bb.getInt();
		key.osName = bb.getInt();
		key.osRelease = StringIo.readString(bb);
        return key;
    }

	@Override
	public <ValueType> HostCountersKey loadFiltered(ByteBuffer bb, int classID, AbstractFilter<HostCountersKey,ValueType> filter, PersistentLoader<HostCountersKey> dbIndex) throws BufferUnderflowException, IllegalClassIDException {
        assert classID == CLASS_ID : "HostCountersKey.loadFrom: unknown classID " + CLASS_ID;
        HostCountersKey key = read(bb, CLASS_ID, dbIndex);
        // The key is always fully decoded first, so the buffer moves past it even when the agent
        // filter rejects it and null is returned; a null filter accepts every key.
        return filter != null && !filter.matchesAgent(key.agent) ? null : key;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        PersistentLoader.writeId(output, this);
		NetworkAddress.writeAddress(agent, output);
		datasource.write(output);
        // The presence flag tells read whether a parent Datasrc follows; keep it in step with the
        // check in read.
        output.writeBoolean(parent != null);
        if (parent != null) {
            parent.write(output);
        }
		StringIo.writeString(output, hostname);
		UuidCodec.writeUuid(output, uuid);
		output.writeInt(machineType);
		output.writeInt(osName);
		StringIo.writeString(output, osRelease);
    }

    /** Returns the class ID. */
    @Override
    public int classId() {
        return CLASS_ID;
    }

	/**
	 * parent takes part in equals but not in hashCode, so changing it alters equality without
	 * changing the hash.
	 */
	public void setParent(Datasrc parent) {
		this.parent = parent;
	}

	/**
	 * Only the UUID contributes to the hash code.
	 */
	@Override
	public int hashCode() {
		// Equal keys always have equal UUIDs, so hashing the UUID alone stays consistent with
		// equals; every key with a null UUID hashes to 0.
		return uuid != null ? uuid.hashCode() : 0;
	}

	@Override
	public boolean equals(Object o) {
		// Compares each stored field null-safely; isVirtual needs no check because it is derived
		// from datasource.
		if (o instanceof HostCountersKey k) {
			return
				(uuid != null ? uuid.equals(k.uuid) : k.uuid == null) &&
				(agent != null ? agent.equals(k.agent) : k.agent == null) &&
				(datasource != null ? datasource.equals(k.datasource) : k.datasource == null) &&
				(parent != null ? parent.equals(k.parent) : k.parent == null) &&
				(hostname != null ? hostname.equals(k.hostname) : k.hostname == null) &&
				machineType == k.machineType &&
				osName == k.osName &&
				(osRelease != null ? osRelease.equals(k.osRelease) : k.osRelease == null)
				;
		} else {
			return false;
		}
	}

	/**
	 * Writes a multi-line dump and returns the same builder for chaining; machineType and osName
	 * appear as raw indexes here, not as the names readValue returns.
	 */
	public StringBuilder appendTo(StringBuilder s) {
        s.append("HostCountersKey {\n    ");
		s.append(agent).append('>').append(datasource);
		s.append("\n    parent: ").append(parent);
		s.append("\n    hostname: ").append(hostname);
		s.append("\n    uuid: ").append(uuid);
		s.append("\n    machineType = ").append(machineType);
		s.append("\n    osName = ").append(osName);
		s.append("\n    osRelease: ").append(osRelease);
        s.append('}');
		return s;
	}

	@Override
	public String toString() {
		return appendTo(new StringBuilder()).toString();
	}
}
