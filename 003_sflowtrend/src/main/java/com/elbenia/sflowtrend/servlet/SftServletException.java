package com.elbenia.sflowtrend.servlet;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.core.SflowException;

/**
 * Exception during servlet execution.  Includes HTTP response code and localized message.
 */
public class SftServletException extends SflowException {
	/**
	 * HTTP status that BaseServlet is expected to send when this exception is thrown.
	 */
	private int responseCode;

	/**
	 * Construct an SflowException with a message code and parameters.
	 * 
	 * @param module name of module detecting exception
	 * @param responseCode HTTP response code
	 * @param messageCode message code identifying error
	 * @param args message arguments
	 */
	public SftServletException(String module, int responseCode, ServerResource messageCode, Object...args) {
		super(module, messageCode, args);
		this.responseCode = responseCode;
	}

	/**
	 * Wraps another SflowException and keeps its message, only adding a status.
	 */
	SftServletException(String module, int responseCode, SflowException cause) {
		super(module, cause);
		this.responseCode = responseCode;
	}

	/**
	 * Keeps the original exception as the cause while showing a servlet message.
	 */
	SftServletException(String module, int responseCode, Exception cause, ServerResource messageCode, Object...args) {
		super(module, cause, messageCode, args);
		this.responseCode = responseCode;
	}

	int getResponseCode() {
		return responseCode;
	}

	@Override
	public String toString() {
		return "SFTServletException: " + super.toString() + ", responseCode: " + responseCode;
	}
}
