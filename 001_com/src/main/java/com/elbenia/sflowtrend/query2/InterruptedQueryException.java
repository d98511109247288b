package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.ServerResource;

/**
 * Thrown when a query is stopped because its job was terminated.
 */
public class InterruptedQueryException extends QueryException {
    private static final long serialVersionUID = 1;

    public InterruptedQueryException(String key) {
        // The caller's key goes with the fixed queryInterrupted message resource.
        super(key, ServerResource.queryInterrupted);
    }
}
