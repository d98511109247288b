/*
 * Exception for a bad query-function parameter that carries the location that raised it, a
 * ServerResource message and the message arguments.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.LocalizedException;

/**
 * Reports an error with a query function parameter.
 *
 */

public class IllegalParameterException extends LocalizedException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Initialise an IllegalParameterException
	 */
    public IllegalParameterException(String where, ServerResource message, Object... args) {
		super(where, message, args);
    }

    @Override public String toString() {
    	// Prefixes the class name to the inherited text.
    	return "IllegalParameterException: " + super.toString();
    }
}
