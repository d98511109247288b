package com.elbenia.sflowtrend.connection.event;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.elbenia.sflowtrend.config.ApiListener;

/**
 * The JSON "subclass" property selects the concrete event type; a new event class needs an entry
 * here or it cannot be read back. Members the server's events carry and the client's do not (such as
 * serverRealTime) are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "subclass")
@JsonSubTypes({
        @JsonSubTypes.Type(value = AgentChangedEvent.class, name = "AgentChanged"),
        @JsonSubTypes.Type(value = AgentStateChangedEvent.class, name = "AgentStateChanged"),
        @JsonSubTypes.Type(value = ChartDataAvailableEvent.class, name = "ChartDataAvailable"),
        @JsonSubTypes.Type(value = EventsAvailableEvent.class, name = "EventsAvailable"),
        @JsonSubTypes.Type(value = ReportScheduleStatusChangedEvent.class, name = "ReportScheduleStatusChanged"),
        @JsonSubTypes.Type(value = LowMemoryEvent.class, name = "LowMemory"),
        @JsonSubTypes.Type(value = NotificationAvailableEvent.class, name = "NotificationAvailable"),
        @JsonSubTypes.Type(value = OutOfMemoryEvent.class, name = "OutOfMemory"),
        @JsonSubTypes.Type(value = QueryCompleteEvent.class, name = "QueryComplete"),
        @JsonSubTypes.Type(value = QueryProgressEvent.class, name = "QueryProgress"),
        @JsonSubTypes.Type(value = RemoveAgentEvent.class, name = "RemoveAgent"),
        @JsonSubTypes.Type(value = ServerInfoChangedEvent.class, name = "ServerInfoChanged"),
        @JsonSubTypes.Type(value = SubnetsChangedEvent.class, name = "SubnetsChanged"),
        @JsonSubTypes.Type(value = TickEvent.class, name = "Tick")
})
public interface ConnectionEvent {
    // Each event forwards its own data to one listener callback, so the listener need not test the
    // event type.
    void accept(ApiListener listener);
}
