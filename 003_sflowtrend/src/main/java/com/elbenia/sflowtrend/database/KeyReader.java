/*
 * Decodes one key from a buffer: it reads a class id, looks up the codec registered for that id,
 * and decodes with it. Codecs that are Storable read with the filter applied, and the others
 * ignore it.
 */
package com.elbenia.sflowtrend.database;

import com.elbenia.sflowtrend.core.RecordRegistry;
import com.elbenia.sflowtrend.core.RegistryException;
import com.elbenia.sflowtrend.core.ValueCodec;
import com.elbenia.sflowtrend.filter.AbstractFilter;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class KeyReader<KeyType, ValueType> extends RecordRegistry<KeyType> {
	
	@SuppressWarnings("unchecked")
	public KeyType readKey(ByteBuffer source, AbstractFilter<KeyType, ValueType> filter) throws BufferUnderflowException, RegistryException {
		
		// The id is consumed first, so the codec reads from the position just after it.
		int classId = readClassId(source);
		
		ValueCodec<KeyType> definition = lookup(classId);
		
		if(definition instanceof Storable) {
			return ((Storable<KeyType>) definition).readFiltered(source, classId, filter, this);
		}
		else {
			return (KeyType) definition.read(source, classId, this);

		}
	}
}
