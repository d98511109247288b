/*
 * Metric with no counters. Every counter read throws, merges and reads add nothing to a row, and
 * its codec identifies it only by class id 5000, which read checks and validate registers.
 */
package com.elbenia.sflowtrend.database;

import com.elbenia.sflowtrend.core.RecordRegistry;
import com.elbenia.sflowtrend.core.RegistryException;
import com.elbenia.sflowtrend.core.ValueCodec;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Set;

public class NullValue implements Metric, ValueCodec<NullValue> {
	private static final int CLASS_ID = 5000;
	
	@Override
	public long getValue(CounterType field, FlowKey key) throws UnknownFieldException{
		// Any counter is unknown, so every lookup fails with UnknownFieldException.
		throw new UnknownFieldException("NullValue", "getField", field);
	}
	
	@Override
	public Set<CounterType> getKeys() {
		return EnumSet.noneOf(CounterType.class);
	}

	@Override
	public void readFields(Set<CounterType> fields, FlowKey key, RowConsumer result) {
	}

	@Override
	public void mergeValue(Set<CounterType> fields, FlowKey key, RowConsumer result,
			boolean isRate) {
	}

	@Override
	public NullValue read(ByteBuffer buffer, int fileVersion, RecordRegistry<NullValue> registry)
																throws BufferUnderflowException {
		// Only the class id is checked; no bytes are taken from the buffer.
		assert(fileVersion == CLASS_ID):"NullValue.loadFrom: unknown classID " + fileVersion;
		return new NullValue();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		RecordRegistry.writeRecord(out, this);
	}

	@Override
	public int size() {
		return CLASS_ID;
	}
	
	@Override
	public void validate(RecordRegistry<NullValue> valueCache) throws RegistryException {
		// Registers this instance under CLASS_ID, the same id that read expects as fileVersion.
		valueCache.register(this, CLASS_ID);
	}
}
