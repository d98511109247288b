package com.elbenia.sflowtrend.support;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Load persistent objects from {@link ByteBuffer}.  This class uses a
 * self-identifying format to create and write persistent objects: the class
 * identifier is written to the buffer with the contents, and then the class
 * identifier is used to find the proper code to load the object from the
 * buffer's contents.
 * <p>
 * Users of this class obtain a reference to an object by calling the
 * {@link PersistentLoader#load(ByteBuffer)} method.
 */
public class PersistentLoader<Type> {
	
	public PersistentLoader() {
		loaders = new HashMap<Integer, BinaryValue<Type>>();
	}
	
	/**
	 * Registers a new class for persistence.
	 * 
	 * @param cls instance implementing <code>BinaryValue</code>
	 * @param id class identifier for the instance, must be between -32768
	 * 			 and 32767 (inclusive). 
	 * @throws IllegalClassIDException if the identifier is out of range or
	 * 			 already registered
	 */
	public void register(BinaryValue<Type> cls, int id)
	throws IllegalClassIDException {
		// IDs must fit in a signed short, because readId reads them with getShort.
		if (id > 32767 || id < -32768) {
			throw new IllegalClassIDException("PersistentLoader", "register", id);
		}
		// The new loader replaces the old one before the exception is thrown, so a duplicate ID
		// still takes effect.
		if (loaders.put(id, cls) != null) {
			throw new IllegalClassIDException("PersistentLoader", "register", id);
		}
	}
	
	/**
	 * Performs a lookup for an {@link BinaryValue} interface by class identifier.
	 * The caller of this method is responsible for ensuring the type parameters
	 * match (the types are erased after the compiler confirms the lookup will 
	 * return the {@link BinaryValue} interface with the correct parameters).
	 * 
	 * @param classID class identifier to look up
	 * @return a {@link BinaryValue} interface for the class
	 * @throws IllegalClassIDException if the class ID hasn't been previously 
	 * 				registered
	 */
	public BinaryValue<Type> lookup(int classID) 
	throws IllegalClassIDException {
		BinaryValue<Type> cls = loaders.get(classID);
		if (cls == null) {
			throw new IllegalClassIDException("PersistentLoader", "loadFrom", classID);
		}
		return cls;
	}
	
	/**
	 * Loads the next object from the {@link ByteBuffer}.  The buffer must
	 * hold a class identifier followed by the object's contents.
	 * The class identifier allows the loader to call an
	 * {@link BinaryValue} interface to actually create and initialize the
	 * object.
	 * 
	 * @param buffer buffer with serialized objects
	 * @return the fully initialized instance of a registered class
	 * @throws IllegalClassIDException if the class identifier isn't registered
	 * @throws BufferUnderflowException if the buffer ends before all
	 * 				of its objects are read
	 */
	public Type load(ByteBuffer buffer)
	throws BufferUnderflowException, IllegalClassIDException {
		int classID = readId(buffer);
		BinaryValue<Type> cls = lookup(classID);
		// The loader is passed on so nested values can be read with the same registry.
		return cls.read(buffer, classID, this);
	}
	
	/**
	 * Read a class identifier from a {@link ByteBuffer}.  The return
	 * value is guaranteed to be a 16 bit signed value.
	 * 
	 * @param buffer to read the class identifier from
	 * @return 16 bit signed class identifier
	 * @throws BufferUnderflowException if the end of the buffer
	 * 				is reached before two bytes can be read
	 */
public static int readId(ByteBuffer buffer)
throws BufferUnderflowException {
	// The value is sign extended from the buffer's byte order, so 0xFFFF reads as -1.
	return buffer.getShort();
}

/**
 * Write a class identifier to a {@link DataOutput}.  This is
 * intended to be used before writing the instance in
 * binary format.
 * The class identifier must be a value which was registered
 * with this loader to make the resultant binary serialization
 * readable.
 * 
 * @param out {@link DataOutput} to write
 * @param object {@link BinaryValue} whose class identifier will
 * 				     be written
 * @throws IOException if the {@link DataOutput} can't be written
 */
public static void writeId(DataOutput out, BinaryValue<?> object)
throws IOException {
	// readId reads the identifier back.
	out.writeShort(object.classId());
}

private Map<Integer, BinaryValue<Type>> loaders;

}
