/*
 * Event criteria that match scheduled-report events by report id, schedule id and schedule state,
 * on top of the base criteria's own check. Jackson builds instances through the annotated
 * constructor, using the same keys that toString prints; any of the three fields left null matches
 * every value.
 */
package com.elbenia.sflowtrend.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.report.ScheduleStatus.ScheduleState;

import java.util.UUID;

public class ScheduledReportEventCriteria extends EventCriteria
{
    private static final String STATE_KEY = "scheduleState";
    private static final String REPORT_KEY = "reportId";
    private static final String SCHEDULE_KEY = "scheduleId";

    @JsonProperty(REPORT_KEY) private String reportId;
    @JsonProperty(SCHEDULE_KEY) private UUID scheduleId;
    @JsonProperty(STATE_KEY) private ScheduleState scheduleState;

    public ScheduledReportEventCriteria()
    {
    }

    @JsonCreator
    public ScheduledReportEventCriteria(@JsonProperty("severity") Severity severity,
                                        @JsonProperty(REPORT_KEY) String reportId,
                                        @JsonProperty(SCHEDULE_KEY) UUID scheduleId,
                                        @JsonProperty(STATE_KEY) ScheduleState scheduleState)
    {
        super(severity);
        this.reportId = reportId;
        this.scheduleId = scheduleId;
        this.scheduleState = scheduleState;
    }

    @Override
    public boolean matches(Event event)
    {
        if (event instanceof ScheduledReportEvent)
        {
            ScheduledReportEvent scheduledReportEvent = (ScheduledReportEvent)event;
            // With only reportId "r1" set, an event for report "r1" passes whatever its schedule
            // or state, provided super.matches also accepts it.
            return (this.reportId == null || this.reportId.equals(scheduledReportEvent.getReportId()))
                    && (this.scheduleId == null || this.scheduleId.equals(scheduledReportEvent.getScheduleId()))
                    && (this.scheduleState == null || this.scheduleState.equals(scheduledReportEvent.getState()))
                    && super.matches(event);
        }
        else
        {
            // Events of any other class never match, even when all three fields are null.
            return false;
        }
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder("ScheduledReportEventCriteria(");
        // The length right after the prefix is handed to each appendField call as the point where
        // the field list begins.
        int initial = result.length();
        this.appendFields(result);
        this.appendField(result, REPORT_KEY, this.reportId, initial);
        this.appendField(result, SCHEDULE_KEY, this.scheduleId, initial);
        this.appendField(result, STATE_KEY, this.scheduleState, initial);
        result.append(')');
        return result.toString();
    }
}
