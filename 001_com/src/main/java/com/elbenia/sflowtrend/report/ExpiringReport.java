/*
 * Gives a report job a wall-clock deadline. isTerminated checks the deadline each time it is
 * called, terminates the job once it passes, and records the timeout so getCancelError reports the
 * time-exceeded error.
 */
package com.elbenia.sflowtrend.report;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.server.ReportJob;

import java.util.UUID;

public class ExpiringReport extends ReportJob {

	private long endTime;
	private boolean timedOut = false;

	public ExpiringReport(UUID id, long maxTime) {
		super(null, null, id, null);
		// A zero or negative maxTime means no deadline, because Long.MAX_VALUE is never reached.
		if (maxTime > 0)
			endTime = System.currentTimeMillis() + maxTime;
		else
			endTime = Long.MAX_VALUE;
	}

	@Override
	public boolean isTerminated() {
		if (System.currentTimeMillis() >= endTime) {
			timedOut = true;
			terminate();
		}
		return super.isTerminated();
	}

	boolean hasTimedOut() {
		return timedOut;
	}

	@Override
	public ServerResource getCancelError() {
		if (timedOut)
			return ServerResource.reportsErrorTimeExceeded;
		else
			return super.getCancelError();
	}
}
