/*
 * Filters events down to interface-counter threshold events, optionally narrowed by agent address,
 * interface index, threshold metric, rise or fall direction, and the inherited minimum severity. A
 * null field places no restriction, so the no-arg instance registered in EventCriteria's registry
 * matches every such event of any severity. Instances come from the JSON creator, or from XML
 * through parse, which runs the private element constructor. toString lists only the fields that
 * are set.
 */
package com.elbenia.sflowtrend.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;
import com.elbenia.sflowtrend.threshold.IfCountersThresholdType;

import java.net.UnknownHostException;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Event criteria matching an IfCountersThresholdEvents.
 *
 */
public class IfCountersThresholdCriteria extends EventCriteria {
    
    /**
     * Expected name of the XML root element; also returned by name() and used as the toString
     * prefix and in parse error reports.
     */
    private static final String IF_CRITERIA_NAME = "IfCountersThresholdEventCriteria";
    private static final String AGENT_TAG = "agent";
    
    /**
     * Child element names used both by the XML reader and as JSON property names.
     */
    private static final String IF_INDEX_TAG = "ifIndex";
    private static final String METRIC_TAG = "metric";
    private static final String RISING_TAG = "rising";
    
    /** optional IP address for interface agent */
    @JsonProperty(AGENT_TAG)
    private NetworkAddress agent = null;

    /** optional index for interface */
    @JsonProperty(IF_INDEX_TAG)
    private Long ifIndex = null;

    /** optional threshold metric */
    @JsonProperty(METRIC_TAG)
    private IfCountersThresholdType metric = null;
    
    /** optional direction of the threshold rise/fall */
    @JsonProperty(RISING_TAG)
    private Boolean rising = null;

    /**
     * for xml serialization-only constructor
     */
    public IfCountersThresholdCriteria() {
    }
    
    /**
     * construct if counter criteria
     *
     * @param rising       optional direction of the threshold
     * @param severity     optional minimum severity
     * @param agent        optional agent address
     * @param ifIndex      optional interface index
     * @param metric       optional threshold metric
     */
    @JsonCreator
    public IfCountersThresholdCriteria(
        @JsonProperty(RISING_TAG) Boolean rising,
        @JsonProperty(SEVERITY_TAG) Severity severity,
        @JsonProperty(AGENT_TAG) NetworkAddress agent,
        @JsonProperty(IF_INDEX_TAG) Long ifIndex,
        @JsonProperty(METRIC_TAG) IfCountersThresholdType metric) {
        
        // Severity is held by the base class and checked there by super.matches.
        super(severity);
        this.rising = rising;
        this.agent = agent;
        this.ifIndex = ifIndex;
        this.metric = metric;        
    }

    private IfCountersThresholdCriteria(Element element, Namespace namespace) throws IllegalNodeException {
        // Java requires the base constructor to run first, so the optional severity child is
        // parsed, and can fail, before the root name is checked.
        super(element, namespace);        
        if (!XmlUtil.isNamed(element, IF_CRITERIA_NAME, namespace)) {
            throw new IllegalNodeException (
                IF_CRITERIA_NAME,
                IF_CRITERIA_NAME,
                element.getQualifiedName(),
                "Illegal name for root element");
        }
        
        // Each child is optional; a missing one leaves its field null, which matches any event
        // value.
        try {
            Element agentElement = element.getChild(AGENT_TAG,namespace);
            if (agentElement != null) {
                this.agent = NetworkAddress.parse3(agentElement.getText());
            }

            Element ifAgentElement = element.getChild(IF_INDEX_TAG,namespace);
            if (ifAgentElement != null) {
                // Long.valueOf throws NumberFormatException, which is an IllegalArgumentException,
                // so a non-numeric ifIndex is reported by the first handler below with the metric
                // message.
                this.ifIndex = Long.valueOf(ifAgentElement.getText());
            }

            Element metricElement = element.getChild(METRIC_TAG,namespace);
            if (metricElement != null) {
                // valueOf needs the exact enum constant name, case included; any other text throws
                // IllegalArgumentException.
                this.metric = IfCountersThresholdType.valueOf(metricElement.getText());
            }

            Element risingElement = element.getChild(RISING_TAG,namespace);
            if (risingElement != null) {
                // Boolean.valueOf never throws: any text other than true, ignoring case, gives
                // false.
                this.rising = Boolean.valueOf(risingElement.getText());
            }

        } catch (IllegalArgumentException ex) {
            throw new IllegalNodeException (
                    IF_CRITERIA_NAME,
                    IF_CRITERIA_NAME,
                    element.toString(),
                    "Could not parse metric: " + ex
            );
        } catch (UnknownHostException ex) {
            // UnknownHostException comes from the agent parse above.
            throw new IllegalNodeException (
                    IF_CRITERIA_NAME,
                    IF_CRITERIA_NAME,
                    element.toString(),
                    "Could not parse agent: " + ex
            );
        } catch (NullPointerException ex) {
            throw new IllegalNodeException (
                IF_CRITERIA_NAME,
                IF_CRITERIA_NAME,
                element.toString(),
                "Missing metric element"
            );
        }
        
        
        
    }
    

    public Boolean getRising() {
        return rising;
    }

    public NetworkAddress getAgent() {
        return agent;
    }

    public Long getIfIndex() {
        return ifIndex;
    }

    public IfCountersThresholdType getMetric() {
        return metric;
    }
    
    
    @Override
    public boolean matches(Event event) {
        
        // Any other event type fails, whatever fields are set.
        if (!(event instanceof IfCountersThresholdEvent))
            return false;
              
        IfCountersThresholdEvent ifEvent = (IfCountersThresholdEvent)event;        
        AgentInterface eventInterface = ifEvent.getAgentInterface();             
        
        // Every non-null field must agree with the event, and then severity is checked. Example:
        // ifIndex 3 and rising true, with the other fields null, match a rising event on interface
        // 3 of any agent and with any metric.
        return (
            (metric == null || metric == ifEvent.getThresholdType()) &&
            (agent == null  || agent.equals(eventInterface.getAddress())) &&
            (ifIndex == null || ifIndex.longValue() == eventInterface.getIfIndex()) &&
            (rising == null || rising.booleanValue() == ifEvent.isRising()) &&
             super.matches(event) );
    }

    
    @Override
    public EventCriteria parse(Element element, Namespace namespace) throws IllegalNodeException {
        // Builds a fresh object from the XML; the instance this is called on supplies no values.
        return new IfCountersThresholdCriteria(element, namespace);
    }

    
    @Override
    public String name() {
        return IF_CRITERIA_NAME;
    }

    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(IF_CRITERIA_NAME);
        builder.append('(');
        
        // Length after the opening parenthesis, so the first set field gets no leading separator:
        // severity warning and ifIndex 3 give IfCountersThresholdEventCriteria(severity = warning,
        // ifIndex = 3).
        int size = builder.length();
        this.appendFields(builder);
        this.appendField(builder, AGENT_TAG, agent, size);
        this.appendField(builder, IF_INDEX_TAG, ifIndex, size);
        this.appendField(builder, METRIC_TAG, metric, size);
        this.appendField(builder, RISING_TAG, rising, size);
        builder.append(')');
        return builder.toString();
    }
}
