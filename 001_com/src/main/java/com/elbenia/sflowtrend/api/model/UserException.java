/*
 * Exception for application errors meant to be shown to and resolved by the client. It passes the
 * text, message ID and format arguments through to LocalizedException, and toString adds a fixed
 * prefix.
 */
package com.elbenia.sflowtrend.api.model;

import com.elbenia.sflowtrend.support.LocalizedException;
import com.elbenia.sflowtrend.support.ResourceLocalizer;

/**
 * An application logic exception subject to client presentation and resolution.
 *
 */
public class UserException extends LocalizedException {

    /**
     * This is a fixed serialization version for the exception class.
     */
    private static final long serialVersionUID = 1L;

    public UserException(String argsText, ResourceLocalizer.LocalizedMessages msgID, Object... args) {
        super(argsText, msgID, args);
    }

    @Override
    public String toString() {
        return "UserException: " + super.toString();
    }
}
