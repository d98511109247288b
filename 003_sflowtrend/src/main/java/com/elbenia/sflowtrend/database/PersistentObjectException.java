/*
 * Checked exception whose message reads "class.method: exception = message"; toString prefixes the
 * type name.
 */
package com.elbenia.sflowtrend.database;

public class PersistentObjectException extends Exception {
	private static final long serialVersionUID = 1L;

	public PersistentObjectException(String className, String method, String message) {
		super(className + '.' + method + ": exception = " + message);
	}
	
	@Override
	public String toString() {
		return "PersistentObjectException: " + getMessage();
	}
}
