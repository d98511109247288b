package com.elbenia.sflowtrend.servlet;

/**
 * Base class for entity servlets that have no entity type.
 */
public class UntypedServlet extends EntityServlet<Object> {
	
	/**
	 * Passes a null type reference, as these servlets declare no entity type.
	 */
	protected UntypedServlet(int priority) {
		super(priority, null);
	}
}
