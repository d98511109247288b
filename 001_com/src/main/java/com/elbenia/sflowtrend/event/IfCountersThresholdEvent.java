package com.elbenia.sflowtrend.event;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.address.AgentInterfaceFormatter;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.threshold.IfCountersThresholdType;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.LocalisedString;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;

/*
 * Represents a threshold alert for a specific interface.
 *
 */
public class IfCountersThresholdEvent extends ThresholdEvent
{

    /**
     * Read once from configuration when the class loads.
     */
    public static final int MARGINAL_THRESHOLD
            = Configuration2.thresholdMarginal.getInt();
    public static final int CRITICAL_THRESHOLD
            = Configuration2.thresholdCritical.getInt();


    // EXTERNAL INTERFACE

    public IfCountersThresholdEvent()
    {
    }

    /**
     * Constructs a new threshold event from the supplied parameters
     * 
     * @param time of the event to provide a common reference point for all events across the server
     * @param netInterface the interface associated with this event
     * @param thresholdType the counter and direction being measured
     * @param prevThresholdMagnitude magnitude of the prior threshold trigger
     * @param currThresholdMagnitude magnitude of this threshold trigger
     */
    public IfCountersThresholdEvent(Date time,
                                    AgentInterface netInterface,
                                    IfCountersThresholdType thresholdType,
                                    byte prevThresholdMagnitude,
                                    byte currThresholdMagnitude)
    {
        // Equal magnitudes are classified as falling; only a strict increase counts as rising.
        super(time,
              (prevThresholdMagnitude < currThresholdMagnitude)
                    ? EventType.ifCountersThresholdRising
                    : EventType.ifCountersThresholdFalling,
              prevThresholdMagnitude,
              currThresholdMagnitude,
              (prevThresholdMagnitude < currThresholdMagnitude)
                    ? ServerResource.eventSwitchThresholdRising
                    : ServerResource.eventSwitchThresholdFalling);
        this.agentInterface = netInterface;
        this.thresholdType = thresholdType;
    }

    @Override
    public Object readValue(SFlowField field) throws QueryUnknownFieldException
    {
        switch (field)
        {
        case agent: 
            return this.agentInterface.getAddress();
        case ifIndex: 
            return this.agentInterface.getIfIndex();
        case agentInterface: 
            return this.agentInterface;
        case thresholdType: 
            return this.thresholdType;
        default: 
            return super.readValue(field);
        }
    }

    /**
     * Builds an internationalised message for the event with placeholders
     * for all properties. A localised name for the agent interface is supplied.
     * 
     * @param interfaceFormatter a callback that formats an agent interface into a localised name
     * @return a message with parameters embedded for the localised representation and properties
     */
    @Override
    public LocalisedString buildMessage(AgentInterfaceFormatter interfaceFormatter)
    {
        // Without a formatter, the raw AgentInterface object is inserted as the message argument.
        Object[] arguments = new Object[]
        {
            ((interfaceFormatter != null) ? interfaceFormatter.formatName(this.agentInterface) : this.agentInterface),
            this.thresholdType.toMetric()
        };
        return new LocalisedString(this.eventKind, arguments);
    }

    /**
     * Gets the threshold type, the combination of metric and direction
     * 
     * @return the threshold type
     */
    public final IfCountersThresholdType getThresholdType()
    {
        return this.thresholdType;
    }

    /**
     * Returns the interface that triggered the event
     * 
     * @return an {@link AgentInterface}
     */
    public final AgentInterface getAgentInterface()
    {
        return this.agentInterface;
    }


    // IMPLEMENTATION

    private static final int CLASS_ID = 2;

    // IF tresholds have the following values in the interface as well
    private AgentInterface agentInterface;
    private IfCountersThresholdType thresholdType;

    @Override
    public Event read(ByteBuffer data, int classId, PersistentLoader<Event> loader)
            throws BufferUnderflowException, IllegalClassIDException
    {
        // Checked only when assertions are enabled; otherwise any class id is accepted.
        assert(classId == 2) : "IFCountersThresholdEvent.loadFrom: unknown classID " + classId;

        IfCountersThresholdEvent result = new IfCountersThresholdEvent();
        // The base fields must be read first, to mirror write(), which writes them before the
        // interface fields.
        result.readFields(data);

        // only override the uninitialized field
        if (result.prevThresholdMagnitude < result.currThresholdMagnitude)
            result.eventType = EventType.ifCountersThresholdRising;
        else
            result.eventType = EventType.ifCountersThresholdFalling;

        // Argument order matters: the address is read before the long ifIndex, matching the order
        // in write().
        result.agentInterface = new AgentInterface(NetworkAddress.readFrom(data), data.getLong());
        result.thresholdType = IfCountersThresholdType.read(data);
        return result;
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        PersistentLoader.writeId(out, this);
        super.writeFields(out);
        NetworkAddress.writeAddress(agentInterface.getAddress(), out);
        out.writeLong(agentInterface.getIfIndex());
        thresholdType.write(out);
    }

    @Override
    public int classId()
    {
        return CLASS_ID;
    }

    /**
     * Provides a human-readable representation of the event. This event implementation
     * adds the interface involved with its name and alias, and the metric whose
     * threshold was crossed
     * 
     * @param locale the locale for localising the resulting string
     * @param parser the parser to use for interface names
     * @return a human-readable representation of this event
     */
    @Override
    protected String toLocalizedString(Locale locale, 
                                       AgentInterfaceFormatter parser,
                                       String separator)
    {
        StringBuilder result = new StringBuilder(super.toLocalizedString(locale, parser, separator));

        // interface information
        result.append(separator);
        String agent;
        String ipPrefix = this.agentInterface.getAddress().getPrefix();
        // An empty prefix means the address is printed on its own.
        if (ipPrefix.length() > 0)
        {
            // we have an agent resolved IP address
            agent = ServerResource.eventResolvedAgent.formatFor(locale,
                                                                 ipPrefix,
                                                                 this.agentInterface.getAddress());
        }
        else
        {
            agent = this.agentInterface.getAddress().toString();
        }

        this.appendAttribute(result, 
                             locale, 
                             ServerResource.eventInterface.formatFor(locale),
                             AgentInterface.FORMATTER.format(agent, this.agentInterface.getIfIndex()),
                             null);

        // parser must not be null here, unlike buildMessage, which tolerates a null formatter.
        String ifAlias = parser.formatAlias(this.agentInterface);
        if (ifAlias != null && ifAlias.length() > 0)
        {
            // The alias text goes under the eventIfName label and the description under
            // eventIfAlias.
            result.append(", ").append(ServerResource.eventIfName.formatFor(locale, ifAlias));
        }

        String ifDescription = parser.formatText(this.agentInterface);
        if (ifDescription != null && ifDescription.length() > 0)
        {
            result.append(", ").append(ServerResource.eventIfAlias.formatFor(locale, ifDescription));
        }

        // threshold information
        result.append(separator);
        this.appendAttribute(result, 
                             locale,
                             ServerResource.eventMetric.formatFor(locale), 
                             this.thresholdType.toMetric().getLocalisedString(locale),
                             null);

        return result.toString();
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder("IfCountersThresholdEvent(");
        appendDescription(result);
        result.append(",\n    interface = ")
              .append(this.agentInterface)
              .append(", metric  = ")
              .append(this.thresholdType)
              .append(')');
        return result.toString();
    }
}
