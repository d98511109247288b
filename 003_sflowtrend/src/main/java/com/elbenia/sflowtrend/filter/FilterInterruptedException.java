package com.elbenia.sflowtrend.filter;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.query2.QueryException;

/**
 * Thrown when a filter is interrupted while it is being evaluated
 */

public class FilterInterruptedException extends QueryException {
    public FilterInterruptedException(String fn) {
        // Carries only the function name; the message is always queryInterrupted.
        super(fn,ServerResource.queryInterrupted);
    }
}
