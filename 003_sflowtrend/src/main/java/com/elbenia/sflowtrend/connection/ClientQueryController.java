/*
 * Lets the client side drive one server query's progress dialog. Progress updates are posted to
 * the Swing event thread, hiding acts on the dialog directly, and the stored query id tells
 * LocalClient which server query to terminate.
 */
package com.elbenia.sflowtrend.connection;

import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.ui.dialogs.ProgressDialog;

import java.util.UUID;

import javax.swing.SwingUtilities;

/**
 * Links a running query on the server to the progress dialog showing it.
 */

public class ClientQueryController {
    private LocalClient controller;
    private ProgressDialog view;
    private UUID queryId;

    public ClientQueryController(LocalClient controller, UUID queryId, ProgressDialog view) {
	this.controller = controller;
	this.queryId = queryId;
	this.view = view;
    }

    public void updateProgress(final int total, final int current) {
	SwingUtilities.invokeLater(new Runnable() {
		@Override
		public void run() {
		    view.updateProgress(total, current);
		}
	    });
    }

    public void hideView() {
	view.setVisible(false);
    }

    public void terminateQuery() {
	try {
	    controller.terminateQuery(queryId);
	}
	catch (ConnectionException ex) {
	    // Connection failures go to the client's shared handler instead of reaching whoever asked
	    // for termination.
	    controller.handleConnectionException("ClientQueryController.terminateQuery", ex);
	}
    }

    UUID getQueryId() {
	return queryId;
    }
}
