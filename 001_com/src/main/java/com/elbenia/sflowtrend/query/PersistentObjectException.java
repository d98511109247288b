/*
 * Checked exception whose message reads "className.methodName: exception = msg"; toString adds the
 * class name in front.
 */
package com.elbenia.sflowtrend.query;

public class PersistentObjectException extends Exception {
    private static final long serialVersionUID = 1L;

    public PersistentObjectException(String className, String methodName, String msg) {
        super(className + '.' + methodName + ": exception = " + msg);
    }

    @Override
    public String toString() {
        return "PersistentObjectException: " + getMessage();
    }
}
