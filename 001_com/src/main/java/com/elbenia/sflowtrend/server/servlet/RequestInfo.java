package com.elbenia.sflowtrend.server.servlet;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.jetty.server.Request;

/**
 * Describes the client of a request for logs and events.
 */
public class RequestInfo {

    /**
     * The reverse-DNS name of the remote address, or the address itself if it cannot be resolved.
     */
    public static String describeClient(Request request) {
        String addr = Request.getRemoteAddr(request);
        try {
            // A literal address needs no lookup here, but getCanonicalHostName does a reverse
            // lookup that can block, and returns the address text when no name is found.
            return InetAddress.getByName(addr).getCanonicalHostName();
        } catch(UnknownHostException e) {
        }
        return addr;
    }
}
