package com.elbenia.sflowtrend.e.servlet;

/**
 * <p>HTTP servlet that does not process payloads.</p>
 * 
 * <p>Derived classes should override the executeGet, executePost,
 * executePut, and/or executeDelete methods.</p>
 */
public class SimpleServlet extends AbstractServlet<Object> {

	/**
	 * No payload type is given, so derived servlets handle only the path and query; methods is
	 * passed through unchanged.
	 */
	protected SimpleServlet(int methods) {
		super(methods, null);
	}	
}
