/*
 * Progress report for one query: the UUID from "queryId" plus integer "progress" and "phase"
 * values, which accept passes unchanged and in that order to onReportResult.
 */
package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.config.ApiListener;

import java.util.UUID;

public class QueryProgressEvent implements ConnectionEvent {
    private static final String QUERY_ID_KEY = "queryId";
    private static final String PROGRESS_KEY = "progress";
    private static final String PHASE_KEY = "phase";

    @JsonProperty(QUERY_ID_KEY)
    private UUID queryId;

    @JsonProperty(PROGRESS_KEY)
    private int progress;

    @JsonProperty(PHASE_KEY)
    private int phase;

    @JsonCreator
    public QueryProgressEvent(@JsonProperty(QUERY_ID_KEY) UUID queryId, @JsonProperty(PROGRESS_KEY) int progress,
                              @JsonProperty(PHASE_KEY) int phase) {
        // The two ints are primitives, so a missing member arrives as 0; no range is checked here,
        // so whatever the server sends is forwarded.
        this.queryId = queryId;
        this.progress = progress;
        this.phase = phase;
    }

    @Override
    public void accept(ApiListener listener) {
        listener.onReportResult(queryId, progress, phase);
    }
}
