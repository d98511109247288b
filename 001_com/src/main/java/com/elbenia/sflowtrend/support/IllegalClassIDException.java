package com.elbenia.sflowtrend.support;

/**
 * Exception thrown upon attempting to process class IDs for which 
 * there is no match.
 */
public class IllegalClassIDException extends Exception
{
	/** Identification for serialization. */
	private static final long serialVersionUID = 1L;
	
	/** Class ID causing the exception. */
	private int classId;
	
	/**
	 * Constructor.
	 * 
	 * @param className            class raising the exception
	 * @param methodName           function name raising the exception
	 * @param classId              erroneous class ID
	 */
	public IllegalClassIDException(String  className, String methodName, int classId)
	{
		// The message reads "Class.method: class ID = N"; the ID is also stored so callers can
		// read it without parsing the message.
		super(className + "." + methodName + ": class ID = " + classId);
		this.classId = classId;
	}
	
	/**
	 * Constructor with cause.
	 * 
	 * @param className            class raising the exception
	 * @param methodName           function name raising the exception
	 * @param classId              erroneous class ID
	 * @param cause                string returned as cause
	 */
	public IllegalClassIDException(String  className, String methodName, int classId, String cause)
	{
		// This form appends ", cause: ..." to the same message; the cause is only a string and is
		// not chained as a Throwable.
		super(className + "." + methodName + ": class ID = " + classId + 
				", cause: " + cause);
		this.classId = classId;
	}
	
	/** @return class ID causing the exception */
	public final int getClassId() { return classId; }
	
	@Override
	public String toString()
	{
		// The fully qualified class name that Throwable.toString would give is replaced by the
		// short name.
		return "IllegalClassIDException: " + this.getMessage();
	}
}
