/*
 * Tracks the run state of a scheduled report, with its last start and stop times, and maps each
 * state to an event severity and event type. New statuses come from the constructors or from the
 * createRunning and createOverlapping factories. The mark methods move a status to a final state,
 * and merge folds a stored previous status into a newly built one. Nested Jackson classes write
 * the times (optionally with formatted copies) and the state name, and read back the times and
 * state.
 */
package com.elbenia.sflowtrend.report;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.events.EventSeverity;
import com.elbenia.sflowtrend.prefs.LocalisedDate;

import java.io.IOException;
import java.util.Date;

public class ScheduleStatus implements Cloneable {

	private static final String LAST_START_KEY = "lastStartTime";
	private static final String LAST_STOP_KEY = "lastStopTime";
	private static final String FORMATTED_START_KEY = "formattedStartTime";
	private static final String FORMATTED_STOP_KEY = "formattedStopTime";
	private static final String STATE_KEY = "state";

    /**
     * Each state carries the severity and event type reported for it; timeExceeded and overlapping
     * are warnings, and the other five are informational.
     */
    public static enum ScheduleState {
        disabled(EventSeverity.informational, ServerResource.eventScheduledReportDisabled),
        enabled(EventSeverity.informational,  ServerResource.eventScheduledReportEnabled),
        running(EventSeverity.informational,  ServerResource.eventScheduledReportStarted),
        completed(EventSeverity.informational,ServerResource.eventScheduledReportCompleted),
        cancelled(EventSeverity.informational,ServerResource.eventScheduledReportCancelled),
        timeExceeded(EventSeverity.warning,   ServerResource.eventScheduledReportTimeExceeded),
        overlapping(EventSeverity.warning,    ServerResource.eventScheduledReportOverlapping);

        private EventSeverity severity;
        private ServerResource eventType;

        ScheduleState (EventSeverity severity, ServerResource eventType) {
            this.severity = severity;
            this.eventType = eventType;
        }

        EventSeverity getSeverity () {
            return severity;
        }

        ServerResource getEventType () {
            return eventType;
        }
    }

    private Date lastStart;
    private Date lastStop;
    private ScheduleState state; 

	/**
	 * Starts with no start or stop time, in the enabled or the disabled state according to the
	 * flag.
	 */
	ScheduleStatus(boolean enabled) {
    	this.lastStart = null;
    	this.lastStop = null;
    	if(enabled) {
            this.state = ScheduleState.enabled;    		
    	}
    	else {
            this.state = ScheduleState.disabled;    		
    	}
    }

    ScheduleStatus(Date lastStart, Date lastStop, ScheduleState state) {
    	this.lastStart = lastStart;
    	this.lastStop = lastStop;
    	this.state = state;
    }

    /**
     * Records the start as now, with no stop time yet; a mark method later fills in the stop.
     */
    static ScheduleStatus createRunning() {
        return new ScheduleStatus(new Date(), null,
                ScheduleState.running);
    }

	/**
	 * Each mark method sets the stop time to now and a final state, and leaves the start time
	 * unchanged.
	 */
	void markCompleted() {
        this.lastStop = new Date();
    	this.state = ScheduleState.completed;
	}

	void markTimeExceeded() {
        this.lastStop = new Date();
	    this.state = ScheduleState.timeExceeded;
	}

	void markCancelled() {
        this.lastStop = new Date();
	    this.state = ScheduleState.cancelled;
	}

	/**
	 * Same times as createRunning, but in the overlapping state, which reports with warning
	 * severity.
	 */
	static ScheduleStatus createOverlapping() {
        return new ScheduleStatus(new Date(), null,
                ScheduleState.overlapping);
	}

	/**
	 * Returns false only when this status is enabled and a previous status exists that is not
	 * disabled. For example, enabled after completed gives false, enabled after disabled gives
	 * true, and any status other than enabled gives true.
	 */
	boolean allowsStart(ScheduleStatus previous) {
        return previous == null ||
               state != ScheduleState.enabled ||
               state == ScheduleState.enabled && previous.state == ScheduleState.disabled;
    }

    /**
     * Changes this status in place using the previous one; a null previous leaves it untouched.
     */
    void merge(ScheduleStatus previous) {
        if (previous != null) {
            ScheduleState previousState = previous.state;
            switch (state) {
            // A completed status becomes disabled if the previous status was disabled and enabled
            // otherwise, keeping its own start and stop times.
            case completed:
                if (previousState == ScheduleState.disabled)
                    state = ScheduleState.disabled;
                else
                    state = ScheduleState.enabled;
                break;
            // An enabled status takes over the previous state and both times unless the previous
            // one was disabled. For example, enabled merged with a completed status becomes
            // completed with that status's times.
            case enabled:
                if (previousState != ScheduleState.disabled) {
                    state = previousState;
                    lastStart = previous.lastStart;
                    lastStop = previous.lastStop;
                }
                break;
            // Disabled keeps its own state but fills any null time from the previous status.
            case disabled:
                if (lastStart == null)
                    lastStart = previous.lastStart;
                if (lastStop == null)
                    lastStop = previous.lastStop;
                break;
            // Running, cancelled, timeExceeded and overlapping statuses keep all their own values.
            default:
                // take our own status
                break;
            }
        }
    }

    @Override
    protected ScheduleStatus clone() {
        return new ScheduleStatus(lastStart, lastStop, state);
    }

	public EventSeverity getSeverity() {
        return state.getSeverity();
	}

	public ServerResource getEventType() {
        return state.getEventType();
	}

	public final Date getLastStart() {
		return lastStart;
	}

	public final Date getLastStop() {
		return lastStop;

	}

	public final ScheduleState getState() {
		return state;
	}

	@Override
	public String toString() {
		return "ScheduleStatus(" + state + ", lastStart: " + lastStart
				+ ", lastStop: " + lastStop + ")";
	}

	public static class ScheduleStatusSerializer extends StdSerializer<ScheduleStatus> {
    	
    	/**
    	 * When true, each raw time is followed by a LocalisedDate form, or by an explicit null
    	 * when the time is null.
    	 */
    	private boolean formatted;

		public ScheduleStatusSerializer(boolean formatted) {
    		super(ScheduleStatus.class);
    		this.formatted = formatted;
    	}
    	
		@Override
		public void serialize(ScheduleStatus value, JsonGenerator generator,
				SerializerProvider provider) throws IOException,
				JsonProcessingException {
            generator.writeStartObject();
            
            // Writes, in order, lastStartTime, formattedStartTime if formatted, lastStopTime,
            // formattedStopTime if formatted, then state. Dates and the enum go through the
            // generator's codec, so their JSON form follows the mapper's settings, while the
            // deserializer reads times back with asLong.
            generator.writeObjectField(LAST_START_KEY, value.lastStart);
            if (formatted) {
            	if(value.lastStart != null) {
            		// The formatted fields are output only; the deserializer reads back just the
            		// two raw times and the state.
            		generator.writeObjectField(FORMATTED_START_KEY,
                        new LocalisedDate(value.lastStart, 0, 
                        		1, true, true, true));
            	}
            	else {
            		generator.writeObjectField(FORMATTED_START_KEY, null);
            	}
            }
            generator.writeObjectField(LAST_STOP_KEY, value.lastStop);
            if (formatted) {
            	if(value.lastStop != null) {
            		generator.writeObjectField(FORMATTED_STOP_KEY,
                        new LocalisedDate(value.lastStop, 0, 
                        		1, true, true, true));
            	}
            	else {
            		generator.writeObjectField(FORMATTED_STOP_KEY, null);
            	}
            }
            generator.writeObjectField(STATE_KEY, value.state);
			generator.writeEndObject();
		}
    }

    public static class ScheduleStatusDeserializer extends StdDeserializer<ScheduleStatus> {
    	public ScheduleStatusDeserializer() {
    		super(ScheduleStatus.class);
    	}
    	
		@Override
		public ScheduleStatus deserialize(JsonParser parser, DeserializationContext context)
				throws IOException, JsonProcessingException {
            // All three keys must be present; a JSON null time becomes a null Date.
            JsonNode node = parser.getCodec().readTree(parser);
            // A JSON null time becomes a null Date, but a non-numeric text time makes asLong
            // return 0 and so becomes Date(0). A state text that matches no constant, such as
            // "paused", makes valueOf throw the IllegalArgumentException caught below.
            try {
				if (!(node.has(LAST_START_KEY) && node.has(LAST_STOP_KEY) &&
				    node.has(STATE_KEY))) {
					context.reportInputMismatch(this,
							"ScheduleStatus.Deserialiser.deserialise: missing property" +
							" when attempting to deserialise");
					return null;
				}
				else return new ScheduleStatus(
                        node.get(LAST_START_KEY).isNull() ? null : new Date(node.get(LAST_START_KEY).asLong()),
						node.get(LAST_STOP_KEY).isNull() ? null : new Date(node.get(LAST_STOP_KEY).asLong()),
						ScheduleState.valueOf(node.get(STATE_KEY).asText()));
			} catch (IllegalArgumentException e) {
				// The reported message includes the unrecognised state text.
				context.reportInputMismatch(this,
						"ScheduleStatus.Deserialiser.deserialise: unknown schedule status " +
                        node.get(STATE_KEY).asText());
				return null;
			}
		}
    }
}
