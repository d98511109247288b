package com.elbenia.sflowtrend.support;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Binary form of a value of type Type. read can fail with BufferUnderflowException when the buffer
 * runs short, and read and validate can fail with IllegalClassIDException.
 */
public interface BinaryValue<Type> {

    public Type read(ByteBuffer buf, int endOffset, PersistentLoader<Type> loader) throws BufferUnderflowException, IllegalClassIDException;

    /** Write the entire value to the specified output stream.
     *
     * @param out The output stream.
     * @throws IOException On I/O exception.
     */
    public void write(DataOutput out) throws IOException;


    /**
     * Class ID for this value, as checked by validate and read.
     */
    public int classId();

    public void validate(PersistentLoader<Type> loader) throws IllegalClassIDException;

}
