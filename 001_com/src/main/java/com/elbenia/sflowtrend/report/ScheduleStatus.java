/*
 * Tracks the run lifecycle of one scheduled report: the last start time, the last stop time, and a
 * state that maps to an event severity and event type. A run begins through start() or overlap(),
 * each of which returns a fresh status stamped with the current time. complete(), cancel() and
 * markTimeExceeded() then stamp the stop time and set the final state. canReplace and mergeFrom
 * reconcile this status with another one. The nested serializer and deserializer convert the
 * status to and from JSON, optionally adding localised copies of the times.
 */
package com.elbenia.sflowtrend.report;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.support.LocalisedDate;

import java.util.Date;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.ser.std.StdSerializer;

public class ScheduleStatus implements Cloneable {

    /**
     * enumeration to define the state of the report schedule
     */
    public enum ScheduleState {
        /**
         * Each state carries the severity and event type reported for it; only timeExceeded and
         * overlapping are warnings.
         */
        disabled(Severity.informational, ServerResource.eventScheduledReportDisabled),
        enabled(Severity.informational, ServerResource.eventScheduledReportEnabled),
        running(Severity.informational, ServerResource.eventScheduledReportStarted),
        completed(Severity.informational, ServerResource.eventScheduledReportCompleted),
        cancelled(Severity.informational, ServerResource.eventScheduledReportCancelled),
        timeExceeded(Severity.warning, ServerResource.eventScheduledReportTimeExceeded),
        overlapping(Severity.warning, ServerResource.eventScheduledReportOverlapping);

        private Severity category;
        private ServerResource eventType;

        ScheduleState(Severity category, ServerResource eventType) {
            this.category = category;
            this.eventType = eventType;
        }

        Severity getCategory() {
            return category;
        }

        ServerResource getEventType() {
            return eventType;
        }
    }

    /**
     * The two formatted keys are only ever written; the deserializer neither requires nor reads
     * them.
     */
    private final static String LAST_START_TIME_KEY = "lastStartTime";
    private final static String LAST_STOP_TIME_KEY = "lastStopTime";
    private final static String FORMATTED_START_TIME_KEY = "formattedStartTime";
    private final static String FORMATTED_STOP_TIME_KEY = "formattedStopTime";
    private final static String STATE_KEY = "state";


    public static class ScheduleStatusSerializer extends StdSerializer<ScheduleStatus> {

        /**
         * Fixed per serializer instance; when true, each time is followed by a localised copy,
         * which is null when the time is null.
         */
        private boolean writeFormattedTimes;

        public ScheduleStatusSerializer(boolean writeFormattedTimes) {
            super(ScheduleStatus.class);
            this.writeFormattedTimes = writeFormattedTimes;
        }

        @Override
        public void serialize(ScheduleStatus value, JsonGenerator gen, SerializationContext provider) throws JacksonException {
            gen.writeStartObject();
            // The deserializer reads times back with asLong, so a round trip needs these dates
            // written as numbers.
            gen.writePOJOProperty(LAST_START_TIME_KEY, value.lastStartTime);
            if (writeFormattedTimes) {
                if (value.lastStartTime != null) {
                    LocalisedDate startDate = new LocalisedDate(value.lastStartTime,0,1,true,true,true);
                    gen.writePOJOProperty(FORMATTED_START_TIME_KEY, startDate);
                } else {
                    gen.writePOJOProperty(FORMATTED_START_TIME_KEY, null);
                }
            }
            gen.writePOJOProperty(LAST_STOP_TIME_KEY, value.lastStopTime);
            if (writeFormattedTimes) {
                if (value.lastStopTime != null) {
                    LocalisedDate stopDate = new LocalisedDate(value.lastStopTime,0,1,true,true,true);
                    gen.writePOJOProperty(FORMATTED_STOP_TIME_KEY, stopDate);
                } else {
                    gen.writePOJOProperty(FORMATTED_STOP_TIME_KEY, null);
                }
            }
            // The enum is read back with valueOf, so the written name must match a constant
            // exactly, including case.
            gen.writePOJOProperty(STATE_KEY, value.state);
            gen.writeEndObject();
        }

    }


    public static class ScheduleStatusDeserializer extends StdDeserializer<ScheduleStatus> {

        public ScheduleStatusDeserializer() {
            super(ScheduleStatus.class);
        }

        @Override
        public ScheduleStatus deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {

            // The whole object is read as a tree so that key presence can be checked before
            // anything is built.
            JsonNode node = ctxt.readTree(p);
            try {
                // All three keys must be present, but a time key holding JSON null is allowed and
                // gives a null Date.
                if (node.has(LAST_START_TIME_KEY) && node.has(LAST_STOP_TIME_KEY) && node.has(STATE_KEY)) {
                    JsonNode startNode = node.get(LAST_START_TIME_KEY);
                    JsonNode stopNode = node.get(LAST_STOP_TIME_KEY);
                    // For example, {"lastStartTime":1000,"lastStopTime":null,"state":"running"}
                    // gives start Date(1000), no stop time and state running.
                    return new ScheduleStatus(startNode.isNull() ? null : new Date(startNode.asLong()), stopNode.isNull() ? null : new Date(stopNode.asLong()),
                            ScheduleState.valueOf(node.get(STATE_KEY).asString()));
                }
            } catch (IllegalArgumentException iex) {
                // valueOf throws IllegalArgumentException for an unknown state name;
                // reportInputMismatch itself throws, so the return after it is not reached.
                ctxt.reportInputMismatch(this, "ScheduleStatus.Deserialiser.deserialise: unknown schedule status " + node.get(STATE_KEY).asString());
                return null;
            }
            ctxt.reportInputMismatch(this, "ScheduleStatus.Deserialiser.deserialise: missing property when attempting to deserialise");
            return null;
        }
    }

    private Date lastStartTime;
    private Date lastStopTime;
    private ScheduleState state;

    /**
     * A schedule that has never run: no times, and enabled or disabled as requested.
     */
    ScheduleStatus(boolean enabled) {
        lastStartTime = null;
        lastStopTime = null;
        if (enabled) {
            state = ScheduleState.enabled;
        } else {
            state = ScheduleState.disabled;
        }
    }

    ScheduleStatus(Date lastStartTime, Date lastStopTime, ScheduleState state) {
        this.lastStartTime = lastStartTime;
        this.lastStopTime = lastStopTime;
        this.state = state;
    }

    /**
     * A new run is stamped with the current time and has no stop time until it ends.
     */
    static ScheduleStatus start() {
        return new ScheduleStatus(new Date(), null, ScheduleState.running);
    }

    /**
     * Keeps the start time and stamps the current time as the stop time.
     */
    void complete() {
        lastStopTime = new Date();
        state = ScheduleState.completed;
    }

    void markTimeExceeded() {
        // keep the start time, record the current time as stop time and mark the time as exceeded
        lastStopTime = new Date();
        state = ScheduleState.timeExceeded;
    }

    void cancel() {
        lastStopTime = new Date();
        state = ScheduleState.cancelled;
    }

    /**
     * An overlapping run is recorded like a start: current time, no stop time, but in the
     * overlapping state.
     */
    static ScheduleStatus overlap() {
        return new ScheduleStatus(new Date(), null, ScheduleState.overlapping);
    }

    /**
     * True unless this status is enabled and the given status is present and not disabled.
     */
    boolean canReplace(ScheduleStatus status) {
        // True when the other status is null or this one is not enabled; an enabled status yields
        // only to a disabled one. For example, enabled against running gives false, and enabled
        // against disabled gives true.
        return (status == null ? true : state != ScheduleState.enabled || (state == ScheduleState.enabled && status.state == ScheduleState.disabled));
    }

    /**
     * Merge state in from another status.
     */
    void mergeFrom(ScheduleStatus status) {
        // Only completed, enabled and disabled take anything from the other status; every other
        // state stays unchanged.
        if (status != null) {
            ScheduleState fromState = status.state;
            switch (state) {
                // A finished run returns to enabled, or to disabled if the other status is
                // disabled, and its own times are kept.
                case completed:
                    if (fromState == ScheduleState.disabled) {
                        state = ScheduleState.disabled;
                    } else {
                        state = ScheduleState.enabled;
                    }
                    break;

                // An enabled status takes the other's state and both times, for example running
                // with start T and no stop, unless the other is disabled.
                case enabled:
                    if (fromState == ScheduleState.disabled) {
                        break;
                    } else {
                        state = fromState;
                        lastStartTime = status.lastStartTime;
                        lastStopTime = status.lastStopTime;
                    }
                    break;

                // A disabled status keeps its state and fills in only the times it lacks.
                case disabled:
                    if (lastStartTime == null) {
                        lastStartTime = status.lastStartTime;
                    }
                    if (lastStopTime == null) {
                        lastStopTime = status.lastStopTime;
                    }
                    break;

                default:
                    // no other states merge
            }
        }
    }

    @Override
    protected ScheduleStatus clone() {
        // The copy shares the same Date objects; this class only ever assigns new Dates and never
        // changes one in place.
        return new ScheduleStatus(lastStartTime, lastStopTime, state);
    }

    public Severity getCategory() {
        return state.getCategory();
    }

    public ServerResource getEventType() {
        return state.getEventType();
    }

    public final Date getLastStartTime() {
        return lastStartTime;
    }

    public final Date getLastStopTime() {
        return lastStopTime;
    }

    public final ScheduleState getState() {
        return state;
    }

    @Override
    public String toString() {
        return new StringBuilder("ScheduleStatus" )
                .append("(")
                .append(state)
                .append(", lastStart: ")
                .append(lastStartTime)
                .append(", lastStop: ")
                .append(lastStopTime)
                .append(")").toString();
    }
}
