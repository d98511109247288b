/*
 * Stands for a value that has no counters. Field lookups throw QueryUnknownFieldException, the
 * counter field set is empty, and both visitor methods return without calling the visitor. Its
 * serialized form is only the class ID that write emits, so read takes nothing from the buffer and
 * returns a new instance. validate registers class ID 5000 with the loader.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.support.BinaryValue;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Set;

public class NullValue implements Cursor, BinaryValue<NullValue> {
	private static final int CLASS_ID = 5000;

	@Override
	public long getRawField(ValueField field, ValueSource key)
			throws QueryUnknownFieldException {
		throw new QueryUnknownFieldException("NullValue", "getField", field);
	}

	@Override
	public Set<ValueField> getCounterFields() {
		// Returns a new empty EnumSet on each call, so a caller can add to it without affecting
		// other calls.
		return EnumSet.noneOf(ValueField.class);
	}

	@Override
	public void readFields(Set<ValueField> keys, ValueSource key, RowVisitor visitor) {}

	@Override
	public void readDirectedFields(Set<ValueField> keys, ValueSource key,
			RowVisitor visitor, boolean select) {}

	@Override
	public NullValue read(ByteBuffer bb, int classID,
			PersistentLoader<NullValue> dbIndex) throws BufferUnderflowException {
        assert classID == CLASS_ID : "NullValue.loadFrom: unknown classID " + classID;
		return new NullValue();
	}

	@Override
	public void write(DataOutput output) throws IOException {
		PersistentLoader.writeId(output, this);
	}

	/** Returns the class ID. */
	@Override
	public int classId() {
		return CLASS_ID;
	}

	@Override
	public void validate(PersistentLoader<NullValue> dbIndex) throws IllegalClassIDException {
		dbIndex.register(this, CLASS_ID);
	}
}
