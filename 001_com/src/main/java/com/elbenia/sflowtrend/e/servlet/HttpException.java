package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.support.LocalizedException;
import com.elbenia.sflowtrend.support.ResourceLocalizer;

import java.util.Locale;

/**
 * Exception raised while serving a request. Holds the HTTP status to send and a message that is
 * localised for the requester.
 */
public class HttpException extends LocalizedException {

    /**
     * HTTP status sent with the message, for example 400 for a path segment that does not parse;
     * it is set once, by the constructor.
     */
    private int statusCode;

    public HttpException(String key, int statusCode, ResourceLocalizer.LocalizedMessages message, Object... args) {
        super(key, message, args);
        this.statusCode = statusCode;
    }

    /**
     * Wraps another localised exception and keeps its message, only adding a status.
     */
    public HttpException(String key, int statusCode, LocalizedException cause) {
        super(key, cause);
        this.statusCode = statusCode;
    }

    /**
     * Keeps the original exception as the cause while showing a servlet message.
     */
    public HttpException(String key, int statusCode, Exception cause, ResourceLocalizer.LocalizedMessages message, Object... args) {
        super(key, cause, message, args);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Formats the message in the requester's locale, so each client can get its own language
     * whatever the server's default is.
     */
    public String getLocalizedMessage(Locale locale) {
        return formatMessage(locale);
    }

    @Override
    public String toString() {
        // Adds the status to the superclass text so that logs show which response the exception
        // produced.
        return "HttpException: " + super.toString() + ", statusCode: " + statusCode;
    }
}
