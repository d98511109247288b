/*
 * Identifies one client connection by pairing the HTTP session ID with an optional UUID that the
 * client sends in the SFT-Connection-Id header. Two connections in the same session stay distinct
 * when their UUIDs differ. Instances act as value keys: equality requires both parts to match, and
 * either part may be null.
 */
package com.elbenia.sflowtrend.server;

import com.elbenia.sflowtrend.e.servlet.SessionHandler2;
import com.elbenia.sflowtrend.e.servlet.SftServletHandler;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Session;

public class ConnectionId {

    public static final String connectionIdHeader = "SFT-Connection-Id";
    private static final Logger log = Logger.getLogger("com.elbenia/sflowtrend.server");

    private String sessionId;
    private UUID connectionId;

    public ConnectionId(org.eclipse.jetty.server.Request request) {
        // Looks up an existing session without creating one. When there is none, the ID comes from
        // SessionHandler2 instead, so a request can still be keyed before its session object
        // exists.
        Session session = SftServletHandler.getSession(request, false);
        if(session != null)
            sessionId = session.getId();
        else
            sessionId = SessionHandler2.getSessionId(request);
        String header = request.getHeaders().get(connectionIdHeader);
        if(header != null) {
            try {
                // A malformed header is logged and leaves connectionId null, so the key falls back
                // to the session ID alone.
                connectionId = UUID.fromString(header);
            } catch(IllegalArgumentException ex) {
                log.log(Level.WARNING, () -> "Illegal connection ID: " + header);
            }
        }
    }

    public ConnectionId(Session session, UUID connectionId) {
        if(session != null)
            sessionId = session.getId();
        this.connectionId = connectionId;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof ConnectionId) {
            ConnectionId cid = (ConnectionId) o;
            return (connectionId != null ? connectionId.equals(cid.connectionId) : cid.connectionId == null)
                    && (sessionId != null ? sessionId.equals(cid.sessionId) : cid.sessionId == null);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes one part only. Equal objects share both parts, so this agrees with equals, though
        // keys with the same UUID but different sessions share a bucket.
        return connectionId != null ? connectionId.hashCode()
                : sessionId != null ? sessionId.hashCode()
                : 0;
    }

    @Override
    public String toString() {
        // Gives "uuid:sessionId" when a UUID is present, else the bare session ID, else "(null)".
        return connectionId != null ? connectionId.toString() + ":" + sessionId
                : sessionId != null ? sessionId : "(null)";
    }
}
