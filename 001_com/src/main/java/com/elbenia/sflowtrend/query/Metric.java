/*
 * Lists the metric choices of the query package; the constants carry no data or behaviour.
 */
package com.elbenia.sflowtrend.query;

public enum Metric {
    bits,
    bytes,
    frames,
    count,
    utilization,
    airUtilization,
    utilSummary,
    framesSummary,
    errorsSummary,
    operations,
    duration,
    all;
}
