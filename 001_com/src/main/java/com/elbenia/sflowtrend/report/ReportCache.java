/*
 * Holds finished report results for a limited time, indexed by id and timestamp for lookup and
 * kept in an insertion-ordered list for expiry. A timer task removes entries older than the
 * configured timeout, and every access goes through the object's lock.
 */
package com.elbenia.sflowtrend.report;

import com.elbenia.sflowtrend.Configuration2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ReportCache {
	private static final int PURGE_TIMEOUT = Configuration2.serverReportPurgeTimeout.getInt();

	private Map<String,ReportResult> reportsByKey = new HashMap<String,ReportResult>();
	private List<ReportResult> reports = new ArrayList<ReportResult>();

	ReportCache(Timer timer) {
		// Purges run every half timeout, so a report survives between one and one and a half
		// timeouts. For example, a 600000 ms timeout purges every 300000 ms.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				purgeExpired();
			}
		}, (PURGE_TIMEOUT / 2), (PURGE_TIMEOUT / 2));

	}

	/**
	 * The timestamp is the millisecond value as a decimal string, so report r1 at 1500 ms gives
	 * r1-1500. findReport callers must pass the timestamp in that form.
	 */
	private static String makeKey(String id, String timestamp) {
		return id + "-" + timestamp;
	}

	synchronized void addReport(ReportResult report) {
		reportsByKey.put(makeKey(report.getId(), String.valueOf(report.getTimestamp().getTime())), report);
		reports.add(report);
	}

	synchronized ReportResult findReport(String id, String timestamp) {
		return reportsByKey.get(makeKey(id, timestamp));
	}

	// Reports are kept in insertion order, so purging stops at the first one that is still fresh.
	private synchronized void purgeExpired() {
		Date minTimestamp = new Date(System.currentTimeMillis() - PURGE_TIMEOUT);

		Date lastTimestamp = new Date(0);
        // Starting lastTimestamp at epoch 0 lets the first check pass. The loop then ends when the
        // list is exhausted or when a report at or after the cutoff has been seen.
        for(Iterator<ReportResult> i=reports.iterator(); i.hasNext() && lastTimestamp.before(minTimestamp);) {
			ReportResult report = i.next();
			lastTimestamp = report.getTimestamp();

			if (lastTimestamp.before(minTimestamp)) {
				reportsByKey.remove(makeKey(report.getId(), String.valueOf(report.getTimestamp().getTime())));
				i.remove();
			}
		}
	}
}
