package com.elbenia.sflowtrend.connection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Recent connection history in the client
 */

public class ConnectionHistory {
    private static final int MAX_HISTORY = 10;

    private String path;
    Preferences rootNode;
    ArrayList<ConnectionDetails> connections = new ArrayList<ConnectionDetails>();

    /**
     * Load connection history from preferences node
     * @param path the path to preferences node
     */

    ConnectionHistory(String path) {
        // Entries are stored as numbered child nodes 0, 1, 2 and so on under this path, and nodeAt
        // builds the same names.
        this.path = path + "/connections";
        rootNode = Preferences.userRoot().node(this.path);

        // All ten slots are read even after a gap, so a missing slot 3 does not hide slot 4.
        for (int i = 0; i < MAX_HISTORY; i++) {
            Preferences node = nodeAt(i);

            try {
                connections.add(new ConnectionDetails(node));
            }
            catch (InstantiationException ex) {
                // A slot that cannot be parsed is deleted; if deletion fails the error is ignored
                // and the slot is just skipped.
                try { node.removeNode(); } catch (BackingStoreException ex2) {}
            }
        }
    }

    /**
     * Add connection details to the front of the history
     */

    public void add(ConnectionDetails details) {
        if (details == null) return;

	// Only the first equal entry is removed, so a connection that is added again moves to the
	// front rather than appearing twice.
	for (Iterator<ConnectionDetails> iter = connections.iterator(); iter.hasNext(); ) {
	    ConnectionDetails d = iter.next();
	    if (details.equals(d)) {
		iter.remove();
		break;
	    }
	}

	connections.add(0, details);
        while (connections.size() >= MAX_HISTORY) connections.remove(connections.size() - 1);

        // The whole subtree is dropped before saving; otherwise slots beyond the new size would
        // keep stale entries that reload next time.
        try { rootNode.removeNode(); } catch (BackingStoreException ex) {}
        // a removed node cannot be removed again, so take a fresh one
        rootNode = Preferences.userRoot().node(path);

	save();
    }

    /**
     * Return the current connection details
     * @return the current connection details
     */

    public ConnectionDetails getCurrent() {
	if (connections.size() == 0) return null;
	else return connections.get(0);
    }

    /**
     * Save the connection history to preferences
     */

    public synchronized void save() {
        // Index 0 is always the current connection, which is what getCurrent returns.
        for (int i = 0; i < connections.size(); i++) {
            Preferences node = nodeAt(i);
            connections.get(i).saveTo(node);
        }
    }

    /**
     * Get a string listing the connection history
     * @return readable string
     */

    @Override
    public String toString() {
        StringBuilder hist = new StringBuilder();

        hist.append("ConnectionHistory: (");

        for (ConnectionDetails details : connections) hist.append(details.toString());

        hist.append(")");

        return hist.toString();
    }

    private Preferences nodeAt(int ind) {
        return Preferences.userRoot().node(path + '/' + ind);
    }
}
