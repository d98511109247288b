package com.elbenia.sflowtrend.support;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

/**
 * Provide access to hostnames.
 */
public class Hostname
{
	/** Logger for the utility package. */
	private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.util");
	
	/**
	 * Obtain the local canonical hostname.
	 * <p>
	 * Lookup failures are handled here; the name is then taken from the
	 * exception message, if possible.
	 * </p>
	 * @return returned host name
	 */
	public static String getLocalHostname()
	{
		try {
			// The canonical-name lookup may do a reverse DNS query and block for some time.
			return InetAddress.getLocalHost().getCanonicalHostName();
				
		} catch (UnknownHostException e) { // something wrong with the name-sub system!
			logger.warning("Hostname.getLocalHostname: could not reliably determine local hostname");
			String msg = e.getMessage();
			// On some platforms the exception message begins "hostname: ..."; the text before the
			// first colon is used, and "<unknown>" when there is none or it is at position 0.
			int p = msg.indexOf(':');
			return (p > 0 ? msg.substring(0, p) : "<unknown>");
		}
	}
}
