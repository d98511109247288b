package com.elbenia.sflowtrend.config;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.LocalizedException;

/**
 * Exception thrown when a request to the sFlowTrend server fails.
 */
public class RequestException extends LocalizedException {
	/**
	 * Constructor used to indicate a version error.
	 * <p/>
	 * This indicates that the client and server used to access the service are not compatible
	 *
	 * @param remoteService identifying string for the (remote) service being accessed (i.e. the server)
	 * @param localClient identifying string for the local client (i.e. the client running on this machine)
     */
	public RequestException(String message, String remoteService, String localClient) {
		// The remote and local identifiers are passed as parameters of the localised
		// incompatible-version message.
		super(message, ServerResource.servletIncompatibleVersion, remoteService, localClient);
	}

	/**
	 * Unlike the three-argument constructor, this reports a failure raised by the remote service
	 * itself rather than a client/server version mismatch.
	 */
	public RequestException(String message, String remoteService) {
		super(message, ServerResource.remoteException, remoteService);
	}


}
