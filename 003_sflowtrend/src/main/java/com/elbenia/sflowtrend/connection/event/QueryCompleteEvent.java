/*
 * Event naming a query by the UUID in "queryId"; accept forwards that id to the listener's
 * onReportRemoved.
 */
package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.config.ApiListener;

import java.util.UUID;

public class QueryCompleteEvent implements ConnectionEvent {
    private static final String QUERY_ID_KEY = "queryId";

    @JsonProperty(QUERY_ID_KEY)
    private UUID queryId;

    @JsonCreator
    public QueryCompleteEvent(@JsonProperty(QUERY_ID_KEY) UUID queryId) {
        // Jackson parses the UUID from its string form, so a malformed value fails deserialization
        // before this constructor runs.
        this.queryId = queryId;
    }

    @Override
    public void accept(ApiListener listener) {
        listener.onReportRemoved(queryId);
    }
}
