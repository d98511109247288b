package com.elbenia.sflowtrend.connection;

import java.util.prefs.Preferences;

/**
 * Parameters describing the connection to a server
 */

public class ConnectionDetails {
    private static final String SERVER_KEY = "server";
    private static final String PORT_KEY = "port";
    private static final String HTTPS_KEY = "https";
    private static final String USER_KEY = "user";

    private String server;
    private int port;
    private boolean https;
    private String user;

    /**
     * Construct parameters from explicit values
     */

    ConnectionDetails(String server, int port, boolean https, String user) throws InstantiationException {
        // An empty or null server, or a port of zero or below, rejects the whole object, so every
        // instance has a non-empty server and a positive port.
        if (server != null && !server.equals("") && port > 0) {
            this.server = server;
            this.port = port;
            this.https = https;
            // A null user becomes "" so that equals, hashCode and saveTo can use the user without
            // a null check.
            this.user = user == null ? "" : user;
        }
        else throw new InstantiationException("ConnectionDetails: illegal parameters");
    }

    /**
     * Construct parameters from preferences node
     */

    ConnectionDetails(Preferences node) throws InstantiationException {
        server = node.get(SERVER_KEY, null);
        port = node.getInt(PORT_KEY, -1);
        // Only a missing server or port makes the node invalid; a missing https flag or user falls
        // back to false and "".
        if (server == null || port == -1) throw new InstantiationException("ConnectionDetails: illegal node: " + node);
        https = node.getBoolean(HTTPS_KEY, false);
        user = node.get(USER_KEY, "");
    }

    /**
     * Hash over server, port and user
     */

    @Override
    public int hashCode() {
        // The https flag is left out of the hash, so two entries that differ only in https hash
        // alike but still compare unequal; this keeps the hash consistent with equals.
        return server.hashCode() ^ port ^ user.hashCode();
    }

    /**
     * Equal when server, port, https flag and user all match
     */

    @Override
    public boolean equals(Object o) {
        if (o instanceof ConnectionDetails) {
            ConnectionDetails other = (ConnectionDetails)o;
            // The other object's getters are used, and its fields are never null because both
            // constructors set them.
            return server.equals(other.getServer()) && port == other.getPort() &&
                https == other.isHttps() && user.equals(other.getUser());
        }
        else return false;
    }

    /**
     * @return the server host name
     */

    public String getServer() {
        return server;
    }

    /**
     * @return the server port number
     */

    public int getPort() {
        return port;
    }

    /**
     * @return whether the server is accessed using HTTPS
     */

    public boolean isHttps() {
        return https;
    }

    /**
     * @return the user name used for the server
     */

    public String getUser() {
        return user;
    }

    /**
     * Store the connection details into a Preferences node
     * @param node the Preferences node
     */

    void saveTo(Preferences node) {
        node.put(SERVER_KEY, server);
        node.putInt(PORT_KEY, port);
        node.putBoolean(HTTPS_KEY, https);
        node.put(USER_KEY, user);
    }

    /**
     * Readable form for debugging
     * @return the object as a string
     */

    @Override
    public String toString() {
        // Ends with a newline so that ConnectionHistory.toString lists one entry per line.
        return "ConnectionDetails(server: " + server + ", port: " + port +
            ", https: " + https + ", user:" + user + ")\n";
    }
}
