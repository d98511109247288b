package com.elbenia.sflowtrend.javascript;

/**
 * Thrown out of a running script when its job has been stopped. Its cause is an
 * InterruptedException, so error reports can tell an interrupted script from a failed one.
 */
public class JSInterruptedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JSInterruptedException(String where) {
        // The message and the cause's message both name where the stop was seen.
        super(where, new InterruptedException(where));
    }
}
