package com.elbenia.sflowtrend.connection;

import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.SflowService;
import com.elbenia.sflowtrend.config.UpdatesResponse;
import com.elbenia.sflowtrend.connection.event.ConnectionEvent;

import java.util.Date;

/**
 * Background thread that repeatedly fetches updates newer than the last
 * received timestamp and passes each one to the client. A connection
 * error stops the loop and is reported to the client.
 */

public class ServerUpdateReceiver implements Runnable {
    private static final String THREAD_NAME = "serverUpdates";

    private LocalClient client;
    private SflowService api;
    private boolean stopped = false;
    private Date since;
    private Thread thread;

    public ServerUpdateReceiver(LocalClient client, SflowService api, Date since) {
	this.client = client;
	this.api = api;
	this.since = since;

	thread = new Thread(this, THREAD_NAME);
	thread.setDaemon(true);
	thread.start();
    }

    @Override
    public void run() {
	// stopped is not volatile, so stop() is only reliably seen here after a fetch returns or
	// throws.
	while (!stopped) {
	    try {
		UpdatesResponse response = api.getServerUpdates(since, null);
		// Each request asks only for updates after the newest timestamp already received, so no
		// event is handled twice.
		since = response.getLatestTimestamp();

		for (ConnectionEvent event : response.getUpdates()) {
		    event.accept(client);
		}
	    }
	    catch (ConnectionException ex) {
		stopped = true;
		// The flag is set before the client is told, so a failed connection is never retried by
		// this thread.
		client.handleConnectionException("ServerUpdateReceiver.run", ex);
	    }
	}
    }

    public void stop() {
	stopped = true;
	thread.interrupt();
    }
}
