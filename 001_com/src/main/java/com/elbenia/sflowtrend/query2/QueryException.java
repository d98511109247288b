/*
 * Carries a message key with a ServerResource and arguments for localized query error text, or
 * wraps another LocalizedException.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.LocalizedException;

/**
 * Exception for query errors.
 * <p></p>
 * Has error message and key for locale-specific translation.
 */
public class QueryException extends LocalizedException {
    private static final long serialVersionUID = 1;

    public QueryException(String key, ServerResource id, Object... args) {
        super(key, id, args);
    }

    public QueryException(String key, LocalizedException cause) {
        super(key, cause);
    }

    public QueryException(String key, Exception cause) {
        // The cause object itself is not kept; only its localized message becomes the argument of
        // the unexpected-error resource.
        super(key, ServerResource.queryErrorUnexpected, cause.getLocalizedMessage());
    }

    @Override
    public String toString() {
        return "QueryException: " + super.toString();
    }
}
