/*
 * Signals a failed user operation by passing plain text, a localized message and its parameters on
 * to LocalizedException; toString prefixes the superclass text with "UserException: ".
 */
package com.elbenia.sflowtrend.config;

import com.elbenia.sflowtrend.support.ResourceLocalizer.LocalizedMessages;
import com.elbenia.sflowtrend.support.LocalizedException;

/**
 * Thrown when an operation on a user fails.
 */
public class UserException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public UserException(String text, LocalizedMessages localised, Object... params) {
		super(text, localised, params);
	}

	@Override
	public String toString() {
		return "UserException: " + super.toString();
	}
}
