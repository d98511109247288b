/*
 * Reports query JSON parsing failures with a localized message key, and offers ParseFailure so the
 * same error can travel through Jackson as a DatabindException and be unwrapped afterwards.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.database.query.function.IllegalParameterException;
import com.elbenia.sflowtrend.support.LocalizedException;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DatabindException;

/**
 * Exception for JSON parsing errors in query handling.
 * <p></p>
 * Has error message and key for locale-specific translation.
 */
public class QueryParseException extends LocalizedException {
    private static final long serialVersion = 1;

    public QueryParseException(String key, ServerResource id, Object... args) {
        super(key, id, args);
    }

    public QueryParseException(String key, IllegalParameterException cause) {
        super(key, cause);
    }

    public QueryParseException(String key, LocalizedException cause) {
        super(key, cause);
    }

    @Override
    public String toString() {
        return "QueryParseException: " + super.toString();
    }

    /**
     * Wrapper for QueryParseException as Jackson exception.
     */
    public class ParseFailure extends DatabindException {
        /**
         * ParseFailure is an inner class, so each instance is tied to the QueryParseException that
         * created it and copies that exception's message and cause.
         */
        public ParseFailure(JsonParser jp) {
            super(jp, QueryParseException.this.getMessage(), QueryParseException.this.getCause());
        }

        /**
         * Lets code that catches the Jackson exception get back the localized exception it wraps.
         */
        public QueryParseException getOwner() {
            return QueryParseException.this;
        }
    }
}
