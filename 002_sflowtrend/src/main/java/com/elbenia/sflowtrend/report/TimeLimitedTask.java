/*
 * Task monitor with a deadline fixed at construction. The deadline is checked only when
 * isTerminated is called; once it has passed, the task is terminated and getStatus reports the
 * time-exceeded status.
 */
package com.elbenia.sflowtrend.report;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.e.TaskMonitor;

import java.util.UUID;

public class TimeLimitedTask extends TaskMonitor {

    private long expiryTime;
    private boolean timedOut = false;

    public TimeLimitedTask (UUID id, long timeoutMillis) {
        super (null, null, id, null);
        // A timeout of zero or less uses Long.MAX_VALUE, so the deadline is never reached.
        if (timeoutMillis > 0)
            expiryTime = System.currentTimeMillis ()+timeoutMillis;
        else
            // basically infinity
            expiryTime = Long.MAX_VALUE;
    }

    public boolean isTerminated () {
        // For example, a 5000 ms timeout created at time T terminates on the first call made at or
        // after T+5000.
        if (System.currentTimeMillis () >= expiryTime) {
            timedOut = true;
            terminate ();
        }
        return super.isTerminated ();
    }

    boolean isTimedOut () {
        return timedOut;
    }

    public ServerResource getStatus () {
        if (timedOut)
            return ServerResource.reportsErrorTimeExceeded;
        else
            return super.getStatus ();
    }

}
