package com.elbenia.sflowtrend.query;

/**
 * Thrown when a field is not known to the record, value or query that is asked for it. It keeps
 * the field so callers can read it back.
 */
public class QueryUnknownFieldException
extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * May be null; the message then reads "field = null".
	 */
	private MetricDimension field;

	public QueryUnknownFieldException
		(
		String className,
		String method,
		MetricDimension field
		)
	{
		// The message has the form "Class.method: field = <name>".
		super(className + "." + method + ": field = " + (field == null ? null : field.getName()));

		this.field = field;
	}

	public final MetricDimension getUnknownField()
	{
		return field;
	}

	@Override
	public String toString()
	{
		return "QueryUnknownFieldException: " + getMessage();
	}
}
