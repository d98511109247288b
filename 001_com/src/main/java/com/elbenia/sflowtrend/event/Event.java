/*
 * Abstract base for server events carrying an id, a time, a severity, a type, a message resource
 * and string message arguments. Through ValueSource, readValue exposes these to the query layer,
 * and agent, report and threshold fields answer null at this level. writeFields and readFields
 * persist an event in a fixed binary order, and the two must stay in step. On load, the stored
 * resource key is resolved first as an enum constant name, then through the dotted key map, and
 * otherwise falls back to eventUnknown. toLocalizedString renders the attributes with date formats
 * cached per thread and per locale.
 */
package com.elbenia.sflowtrend.event;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.AgentInterfaceFormatter;
import com.elbenia.sflowtrend.query.ValueField.Direction;
import com.elbenia.sflowtrend.query.KeyLoader;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.query2.Filterable;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.LocalisedDate;
import com.elbenia.sflowtrend.support.LocalisedString;
import com.elbenia.sflowtrend.support.PersistentLoader;
import com.elbenia.sflowtrend.support.StringIo;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class Event implements ValueSource, KeyLoader<Event> {

    /**
     * Maps dotted resource keys to their enum constants; readFields consults it only when a stored
     * key is not a ServerResource constant name.
     */
    static final private Map<String, ServerResource> eventKeyMap = new HashMap<>();
    static {
        eventKeyMap.put("event.action.email.sendFailure", ServerResource.eventActionEmailSendFailure);
        eventKeyMap.put("event.action.rateLimit", ServerResource.eventActionRateLimit);
        eventKeyMap.put("event.action.syslog.sendFailure", ServerResource.eventActionSyslogSendFailure);
        eventKeyMap.put("event.action.syslog.socketError", ServerResource.eventActionSyslogSocketError);
        eventKeyMap.put("event.clientConnected", ServerResource.eventClientConnected);
        eventKeyMap.put("event.clientDisconnected", ServerResource.eventClientDisconnected);
        eventKeyMap.put("event.switchThreshold.falling", ServerResource.eventSwitchThresholdFalling);
        eventKeyMap.put("event.switchThreshold.rising", ServerResource.eventSwitchThresholdRising);
        eventKeyMap.put("event.userConnected", ServerResource.eventUserConnected);
        eventKeyMap.put("event.userDisconnected", ServerResource.eventUserDisconnected);
        eventKeyMap.put("exception.insufficientTime", ServerResource.consolidationInsufficientTime);
        eventKeyMap.put("exception.loadProtocol", ServerResource.exceptionLoadProtocol);
        eventKeyMap.put("exception.lowMemory", ServerResource.exceptionLowMemory);
        eventKeyMap.put("exception.noPrunableCache", ServerResource.exceptionNoPunableCache);
        eventKeyMap.put("exception.outOfMemory", ServerResource.exceptionOutOfMemory);
        eventKeyMap.put("exception.propertyFile.couldNotOpen", ServerResource.propertyFileOpen);
        eventKeyMap.put("exception.propertyFile.loadError", ServerResource.propertyFileLoad);
        eventKeyMap.put("exception.snmp.invalidParams", ServerResource.snmpInvalidParams);
        eventKeyMap.put("exception.snmp.stringEncrypter", ServerResource.snmpStringEncrypter);
        eventKeyMap.put("exception.snmpError", ServerResource.snmpError);
        eventKeyMap.put("exception.userManager.saveFile", ServerResource.userManagerSaveFile);
        eventKeyMap.put("openHomeDir.error", ServerResource.exceptionOpenHomeDir);
        eventKeyMap.put("openPort.error", ServerResource.exceptionOpenPort);
        eventKeyMap.put("reports.error.load", ServerResource.reportsErrorLoad);
        eventKeyMap.put("reports.error.save", ServerResource.reportsErrorSave);
        eventKeyMap.put("reports.error.saveResultError", ServerResource.reportsErrorSaveResult);
        eventKeyMap.put("xmlPreferences.error.close", ServerResource.filePreferencesErrorClose);
        eventKeyMap.put("xmlPreferences.error.create", ServerResource.filePreferencesErrorCreate);
        eventKeyMap.put("xmlPreferences.error.flush", ServerResource.filePreferencesErrorFlush);
        eventKeyMap.put("xmlPreferences.error.update", ServerResource.filePreferencesErrorUpdate);
    }
    /**
     * The fields this source can answer; withFields returns this only when every requested field
     * is in the set.
     */
    static final private Set<SFlowField> supportedFields = SFlowField.of(
                                                                         SFlowField.id,
                                                                         SFlowField.eventTime,
                                                                         SFlowField.eventFormattedTime,
                                                                         SFlowField.eventISOTime,
                                                                         SFlowField.eventType,
                                                                         SFlowField.eventTypeName,
                                                                         SFlowField.severity,
                                                                         SFlowField.severityName, 
                                                                         SFlowField.message,
                                                                         SFlowField.prevThresholdMagnitude,
                                                                         SFlowField.currThresholdMagnitude, 
                                                                         SFlowField.agent,
                                                                         SFlowField.ifIndex,
                                                                         SFlowField.agentInterface, 
                                                                         SFlowField.thresholdType, 
                                                                         SFlowField.reportId,
                                                                         SFlowField.reportScheduleId, 
                                                                         SFlowField.reportScheduleFormattedStartTime,
                                                                         SFlowField.reportScheduleFormattedStopTime );

    /**
     * DateFormat instances are not thread-safe, so each thread keeps its own locale-to-format
     * cache, filled lazily by toLocalizedString.
     */
    static final private ThreadLocal<Map<Locale, DateFormat>> dateFormats 
            = new ThreadLocal<Map<Locale, DateFormat>>() {
        @Override
        protected Map<Locale, DateFormat> initialValue() {
            return new HashMap<Locale, DateFormat>();
        }
    };

    private long eventId;
    private Date eventTime;
    private Severity severity;
    protected EventType eventType;
    protected ServerResource eventKind;
    protected String[] messageArgs;

    public Severity getSeverity() {
        return severity;
    }

    /**
     * The formatter is not used at this level; the cast passes messageArgs as the argument array
     * itself, so each string fills its own placeholder.
     */
    public LocalisedString buildMessage(AgentInterfaceFormatter aiFormatter) {
        return new LocalisedString(eventKind, (Object[]) messageArgs);
    }
    
    /**
     * Package-private, so only code in the event package assigns the id that readValue(id) and
     * writeFields report.
     */
    void setId(long eventId) {
        this.eventId = eventId;
    }

    protected Event() {
    }
    
    /**
     * The messageArgs array is stored as passed, not copied.
     */
    protected Event(Date eventTime, Severity severity, EventType eventType, ServerResource eventKind, String... messageArgs) {
        this.eventTime = eventTime;
        this.severity = severity;
        this.eventType = eventType;
        this.eventKind = eventKind;
        this.messageArgs = messageArgs;
    }

    @Override
    public Object readValue(SFlowField field) throws QueryUnknownFieldException {
        // Each field in supportedFields has a case; fields this base class cannot supply return
        // null.
        switch(field) {
            case id:
                return eventId;
            case eventTime:
                return eventTime;
            case eventFormattedTime:
                return new LocalisedDate(eventTime, 0, 1, true, true, true);
            case eventISOTime:
                return LocalServer.formatDate(eventTime);
            case eventType:
                return eventType.name();
            case eventTypeName:
                return eventType.getNode();
            case severity:
                return severity.name();
            case severityName:
                return severity.toLabel();
            case message:
                // Null is passed because buildMessage here does not use the formatter.
                return buildMessage(null);
            case reportId:
            case reportScheduleId:
            case reportScheduleFormattedStartTime:
            case reportScheduleFormattedStopTime:
            case agent:
            case ifIndex:
            case agentInterface:
            case currThresholdMagnitude:
            case prevThresholdMagnitude:
            case thresholdType:
                return null;
        }
        // Reached for any SFlowField that has no case above.
        throw new QueryUnknownFieldException("Event", "getField", field);
    }

    @Override
    public Object readValueFor(FunctionArgument argument) throws QueryUnknownFieldException {
        // Only SFlowField arguments can be resolved; any other FunctionArgument raises
        // QueryUnknownFieldException.
        if (argument instanceof SFlowField) {
           return readValue((SFlowField) argument);
        }
        throw new QueryUnknownFieldException("Event", "getField", argument);
    }

    @Override
    public ValueSource withFields(Set<SFlowField> fields, Filterable filter, boolean isQueryDirectional) {
        // Returning null tells the caller that this source cannot supply at least one requested
        // field; for example, a set holding only id and severity returns this.
        return supportedFields.containsAll(fields) ? this : null;
    }
    
    @Override
    public Set<SFlowField> getFields() {
        return supportedFields;
    }

    @Override
    public Direction getDirectionFor(Filterable filter) {
        return Direction.nonDirectional;
    }

    @Override
    public Direction getDefaultDirection() {
        return Direction.nonDirectional;
    }

    @Override
    public void validate(PersistentLoader<Event> map) throws IllegalClassIDException {
        // Registers this instance with the loader under its classId().
        map.register(this, classId());
    }

    @Override
    public <NullValue> Event loadFiltered(ByteBuffer buffer, int k, AbstractFilter<Event, NullValue> filter,
            PersistentLoader<Event> map)
            throws BufferUnderflowException, IllegalClassIDException {
        // The filter is ignored, so every entry is read in full.
        return read(buffer, k, map);
    }

    /**
     * Reads in the order writeFields writes: id as a long, time as epoch milliseconds, severity,
     * resource key string, an int argument count, then that many strings.
     */
    protected void readFields(ByteBuffer buffer) throws BufferUnderflowException, IllegalClassIDException {
        eventId = buffer.getLong();
        eventTime = new Date(buffer.getLong());
        severity = Severity.read(buffer);
        String key = StringIo.readString(buffer);
        try {
            // valueOf accepts only exact enum constant names and throws IllegalArgumentException
            // for anything else, including the dotted keys handled below.
            eventKind = ServerResource.valueOf(key);
        } catch (IllegalArgumentException excp) {
            // Not an enum name: look it up among the dotted resource keys
            eventKind = eventKeyMap.get(key);
            // An unrecognised key still loads, as eventUnknown, so a single odd record does not
            // stop reading.
            if (eventKind == null)
                eventKind = ServerResource.eventUnknown;
        }
        // The count is written before the strings, so the array can be sized before they are read.
        int argCount = buffer.getInt();
        messageArgs = new String[argCount];
        for (int ii = 0; ii < argCount; ++ii) {
            messageArgs[ii] = StringIo.readString(buffer);
        }
    }

    protected void writeFields(DataOutput out) throws IOException {
        out.writeLong(eventId);
        out.writeLong(eventTime.getTime());
        severity.write(out);
        // Writes getKey() rather than the enum name; on reading, that key resolves by enum name
        // when it matches one, and otherwise through eventKeyMap.
        StringIo.writeString(out, eventKind.getKey());
        out.writeInt(messageArgs.length);
        for (String arg : messageArgs) {
            StringIo.writeString(out, arg);
        }
    }

    /**
     * A plain description in the JVM default locale, using a null formatter, for building
     * diagnostic text; subclasses can append their own attributes to the returned builder.
     */
    protected StringBuilder appendDescription(StringBuilder builder) {
        builder.append("time = ").append(eventTime).
                append(", id = ").append(eventId).
                append(", severity = ").append(severity).
                append(", type = ").append(eventType).
                append(",\n    message = ").append(buildMessage(null).getLocalisedString(Locale.getDefault()));
        return builder;
    }

    static protected void appendAttribute(StringBuilder builder, Locale locale, String attrName, String attrValue, String sep) {
        builder.append(ServerResource.eventAttribute.getText(locale, attrName, attrValue));
        // A null separator omits the trailing separator; toLocalizedString uses this for its last
        // attribute.
        if (sep != null)
            builder.append(sep);
    }

    protected String toLocalizedString(Locale locale, AgentInterfaceFormatter aiFormatter, String attrSep) {
        StringBuilder builder = new StringBuilder();

        // Attributes are appended in the order severity, time, type, id, message, with the
        // separator after each one except the message; with "\n" this gives five lines and no
        // trailing newline.
        appendAttribute(builder, locale, ServerResource.eventSeverity.getText(locale),
                        severity.toLabel().getLocalisedString(locale), attrSep);

        Map<Locale, DateFormat> formatMap = dateFormats.get();
        DateFormat format = formatMap.get(locale);
        // On a cache miss, a MEDIUM date and MEDIUM time format is created for the locale and kept
        // for later calls on this thread.
        if (format == null) {
            format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            formatMap.put(locale, format);
        }
        appendAttribute(builder, locale, ServerResource.eventTime.getText(locale), format.format(eventTime), attrSep);
        appendAttribute(builder, locale, ServerResource.eventType.getText(locale), eventType.getNode().getLocalisedString(locale), attrSep);
        appendAttribute(builder, locale, ServerResource.eventId.getText(locale), String.valueOf(eventId), attrSep);
        appendAttribute(builder, locale, ServerResource.eventMessage.getText(locale),
                        buildMessage(aiFormatter).getLocalisedString(locale), null);

        return builder.toString();
    }

}
