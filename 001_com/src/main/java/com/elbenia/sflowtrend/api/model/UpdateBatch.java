/*
 * JSON container that holds a list of events together with the latest timestamp. Both the list and
 * the mutable Date are stored and returned as the references given, so changes made by any holder
 * are visible to all of them.
 */
package com.elbenia.sflowtrend.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.model.event.Event;

import java.util.Date;
import java.util.List;

public class UpdateBatch {

    private static final String UPDATES_KEY = "updates";
    private static final String LATEST_TIMESTAMP_KEY = "latestTimestamp";

    @JsonProperty(UPDATES_KEY)
    private List<Event> updates;

    /**
     * This field is package-private, so code in the same package can read or replace it without
     * going through the getter.
     */
    @JsonProperty(LATEST_TIMESTAMP_KEY)
    Date latestTimestamp;

    @JsonCreator
    public UpdateBatch(@JsonProperty(UPDATES_KEY) List<Event> updates,
                       @JsonProperty(LATEST_TIMESTAMP_KEY) Date latestTimestamp)
    {

        this.updates = updates;
        this.latestTimestamp = latestTimestamp;
    }

    public Date getLatestTimestamp() {
        return latestTimestamp;
    }

    public List<Event> getUpdates() {
        return updates;
    }
}
