package com.elbenia.sflowtrend.config;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.core.SflowException;

/**
 * Thrown when an operation on a user fails.
 */
public class UserException extends SflowException {
	private static final long serialVersionUID = 1L;

	/**
	 * The text is the plain message; localised and params build the localised form.
	 */
	public UserException(String text, Localisation.LocalizedText localised, Object... params) {
		super(text, localised, params);
	}

	@Override
	public String toString() {
		return "UserException: " + super.toString();
	}
}
