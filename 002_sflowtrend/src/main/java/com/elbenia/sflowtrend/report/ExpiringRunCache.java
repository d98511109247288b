/*
 * Keeps finished report results in memory so they can be fetched again by report id and timestamp,
 * and drops them once they are older than the configured purge timeout. A map serves lookups by
 * key while a list keeps insertion order for purging. Both are changed only inside synchronized
 * methods, and a task on the supplied Timer runs the purge.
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

public class ExpiringRunCache {

    private static final int purgeTimeout = Configuration2.serverReportPurgeTimeout.getIntValue ();
    
    private Map<String,ReportResult> entriesByKey = new HashMap<String,ReportResult> ();
    private List<ReportResult> entries = new ArrayList<ReportResult> ();

    ExpiringRunCache (Timer timer) {
        // The first purge runs half a timeout after construction and then every half timeout, so
        // an entry can outlive the timeout by up to about half of it; for example, a 600000 ms
        // timeout gives a purge every 300000 ms.
        timer.schedule (new TimerTask () {
            public void run () {
                purgeExpired ();
            }
        }, purgeTimeout/2, purgeTimeout/2);
    }

    /**
     * The key is the id, a hyphen and the timestamp in decimal milliseconds, for example
     * "r1-1000". Callers of get must pass the timestamp in that same form.
     */
    private static String makeKey (String id, String timestamp) {
        return id+"-"+timestamp;
    }

    synchronized void add (ReportResult result) {
        entriesByKey.put (makeKey (result.getReportId(), String.valueOf (result.getTimestamp().getTime())), result);
        entries.add (result);
    }

    synchronized ReportResult get (String id, String timestamp) {
        return entriesByKey.get (makeKey (id, timestamp));
    }

    private synchronized void purgeExpired () {
        final Date cutoff = new Date (System.currentTimeMillis ()-purgeTimeout);
        Date last = new Date (0);
        Iterator<ReportResult> iterator = entries.iterator ();
        // Walks entries in insertion order and stops at the first one whose timestamp is not
        // before the cutoff, so only a leading run of old entries is removed; this depends on
        // results being added in timestamp order.
        while (iterator.hasNext () && last.before (cutoff)) {
            ReportResult reportResult = iterator.next ();
            last = reportResult.getTimestamp ();
            if (last.before (cutoff)) {
                entriesByKey.remove (makeKey (reportResult.getReportId (),
                                             String.valueOf (reportResult.getTimestamp ().getTime ())));
                iterator.remove ();
            }
        }
    }

}
