/*
 * Groups an ordered list of counter records and answers field queries by delegating to them: the
 * first child that has a field supplies its value, and the field list is the union of the
 * children's fields. Persistence writes the class id, a one-byte child count, then each child in
 * order, and read rebuilds a new instance from that layout through the loader. readFields and
 * readDirectedFields pass the same field set to each child in turn, checking before every child
 * whether the set has become empty.
 */
package com.elbenia.sflowtrend.records;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.RowVisitor;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.ValueSource;

public class CompoundCountersRecord implements CounterRecord {
    /**
     * Used in three places: validate registers it, write emits it through
     * PersistentLoader.writeId, and read asserts it.
     */
    private static final int CLASS_ID = 10;

    /**
     * Shared immutable empty list for the no-argument constructor; clone copies it into a
     * LinkedList, so a clone always gets its own list.
     */
    private static final List<CounterRecord> EMPTY_RECORDS = Collections.emptyList();

    /**
     * Per-child guess at description length, used only to size the StringBuilder in toString; for
     * 3 children the builder starts at 384 characters.
     */
    private static final int RECORD_SIZE_ESTIMATE = 128;

    private List<CounterRecord> records;

    public CompoundCountersRecord() {
        this(EMPTY_RECORDS);
    }

    public CompoundCountersRecord(List<CounterRecord> records) {
        // The caller's list is stored as given, not copied.
        this.records = records;
    }

    @Override
    public void validate(PersistentLoader<CounterRecord> loader) throws IllegalClassIDException {
        // Registers this instance with the loader under CLASS_ID, the id that write emits and read
        // checks.
        loader.register(this, CLASS_ID);
    }

    @Override
    public Cursor clone() {
        CompoundCountersRecord result = null;
        try {
            result = (CompoundCountersRecord) super.clone();
            // super.clone would leave both objects sharing one list, so the clone gets its own
            // copy; the child records themselves are still shared.
            result.records = new LinkedList<CounterRecord>(records);
        } catch (CloneNotSupportedException e) {
            // If cloning fails the error is reported and null is returned.
            Debugger.reportInternalError("CompoundCountersEntry.clone", e);
        }
        return result;
    }

    @Override
    public long getRawField(ValueField field, ValueSource manager) throws QueryUnknownFieldException {
        // The value source is not used; lookup is the same first-match search as getValue.
        return getValue(field);
    }

    @Override
    public void readFields(Set<ValueField> set, ValueSource manager, RowVisitor visitor)
            throws QueryUnknownFieldException {
        for (CounterRecord record : records) {
            // Checked before each child, so an empty set stops the loop before any remaining child
            // is visited.
            if (set.isEmpty()) {
                return;
            }
            record.readFields(set, manager, visitor);
        }
    }

    @Override
    public void readDirectedFields(Set<ValueField> set, ValueSource manager, RowVisitor visitor, boolean reset)
            throws QueryUnknownFieldException {
        for (CounterRecord record : records) {
            // Same early stop as readFields; the reset flag is passed unchanged to every visited
            // child.
            if (set.isEmpty()) {
                return;
            }
            record.readDirectedFields(set, manager, visitor, reset);
        }
    }

    @Override
    public long getValue(ValueField field) throws QueryUnknownFieldException {
        // First match wins: when two children both report a field, list order decides which value
        // is returned.
        for (CounterRecord record : records) {
            if (record.hasValue(field)) {
                return record.getValue(field);
            }
        }
        // Reached when no child has the field, which includes an empty list.
        throw new QueryUnknownFieldException("CompoundCountersEntry", "getField", field);
    }

    @Override
    public Set<ValueField> getCounterFields() {
        // EnumSet union, so a field held by several children appears once.
        Set<ValueField> valueFieldSet = EnumSet.noneOf(ValueField.class);
        for (CounterRecord record : records) {
            valueFieldSet.addAll(record.getCounterFields());
        }
        return valueFieldSet;
    }

    @Override
    public boolean hasValue(ValueField field) {
        for (CounterRecord record : records) {
            if (record.hasValue(field)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CounterRecord read(ByteBuffer buf, int classId, PersistentLoader<CounterRecord> loader)
            throws BufferUnderflowException, IllegalClassIDException {
        // Checked only when assertions are enabled; otherwise any class id is accepted.
        assert classId == CLASS_ID :"CompoundCountersEntry.loadFrom: unknown classID " + classId;
        // The count is one signed byte, matching writeByte in write. More than 127 records would
        // read back as negative, so nothing would load.
        int size = buf.get();
        List<CounterRecord> list = new LinkedList<CounterRecord>();
        // Children are loaded in the order write emitted them, each one consuming its own bytes
        // from the buffer.
        for (int i = 0; i < size; i++) {
            list.add(loader.load(buf));
        }
        // Returns a new instance; this instance is only used to dispatch the read.
        return new CompoundCountersRecord(list);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // The order id, count, children must match what read consumes after the loader has taken
        // the id.
        PersistentLoader.writeId(out, this);
        out.writeByte(records.size());
        for (CounterRecord record : records) {
            record.write(out);
        }
    }

    @Override
    public int classId() {
        return CLASS_ID;
    }

    @Override
    public StringBuilder appendDescription(StringBuilder sb) {
        // Each child appends its own description between the parentheses.
        sb.append("CompoundCountersRecord (\n");
        for (CounterRecord record : records) {
            record.appendDescription(sb);
        }
        sb.append(")\n");
        return sb;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(records.size() * RECORD_SIZE_ESTIMATE);
        appendDescription(sb);
        return sb.toString();
    }
}
