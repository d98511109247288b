/*
 * Holds the state of one agent row in the device configuration table: its SNMP and agent
 * addresses, SNMP parameters, checkbox flags, agent type, and a status colour and text. A row is
 * built from a live ClientSFlowAgent, from an address string, or from a saved XML element. For a
 * live agent, the agent's SNMP state and the client's connection decide the status. The other two
 * start with the blue pending status. The setters other than setDisplayName compare the new value
 * with the current one and, on a change, call markPending. toXml writes the same named child
 * elements that the XML constructor reads back, and two rows are equal when their agent addresses
 * are equal.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.snmp.Config;
import com.elbenia.sflowtrend.snmp.SnmpErrorStatus;
import com.elbenia.sflowtrend.snmp.SnmpState;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;

import java.net.UnknownHostException;
import java.util.List;

import javax.swing.ImageIcon;

import org.jdom2.Element;
import org.jdom2.Namespace;

/** Model for the rows in the Device configuration dialog.
 */
public class AgentEntry {

    /**
     * Status colours for a row, each paired with the bullet icon of that colour.
     */
    static enum Status {
        red(Icons.bulletBallRed),
        yellow(Icons.bulletBallYellow),
        green(Icons.bulletBallGreen),
        blue(Icons.bulletBallBlue),
        grey(Icons.bulletBallGrey);

        private ImageIcon icon;

        private Status(ImageIcon ic) { icon = ic; }

        ImageIcon getIcon() { return icon; }

    }

    /**
     * Kind of agent, as set by updateAgentType; toString returns localised text looked up under
     * agentType. plus the constant's name, so hostAgent reads the key agentType.hostAgent.
     */
    static enum AgentType {
        switchAgent(Icons.router),
        hostAgent(Icons.server),
        both(Icons.serverAndRouter),
        unknown(Icons.questionMarkSymbol);

        private final String agentTypePrefix = "agentType.";

        private ImageIcon icon;

        private AgentType(ImageIcon ic) { icon = ic; }

        ImageIcon getIcon() { return icon; }

        @Override
        public String toString() {
            return Localisation.getText(agentTypePrefix + name());
        }

    }

    static final String tickMark = Localisation.getText("agentConfig.tickMark");

    /**
     * Names of the XML child elements, shared by the XML constructor and toXml so that reading and
     * writing use the same names.
     */
    private static final String agentElement        = "agent";
    private static final String snmpAddressElement  = "snmpAddress";
    private static final String agentAddressElement = "agentAddress";
    private static final String useParentParamsElement  = "useParentParams";
    private static final String snmpConfigElement   = "snmpConfig";
    private static final String enableElement       = "enable";
    private static final String typeElement         = "type";

    /* resource key prefixes */
    private static final String statusKeyPrefix     = "agentConfig.status.";
    /**
     * Prefix for the reasons carried by IllegalNodeException when the XML constructor rejects an
     * element.
     */
    private static final String xmlKeyPrefix        = "agentConfig.xml.";

    private NetworkAddress     snmpAddress;
    private String          displayName;
    private String          alias;

    // agent address attribute
    private NetworkAddress agentAddress;

    // SnmpParams object
    private Boolean useParentParams;
    /**
     * May stay null for a row read from XML without a SnmpParams child; useParentParams is then
     * forced to true.
     */
    private Config  snmpParams;

    // boolean checkbox flags
    private Boolean snmpConfig;
    private Boolean enabled;

    // status string
    private String statusText;

    // status color
    private Status statusColor;

    private AgentType agentType;

    /* agents parsed from the XML are initially "pending" */
    private boolean pending = false;
    /**
     * The live agent this row was built from; null for rows built from an address or from XML,
     * which makes buildTooltip return only the status text.
     */
    private ClientSFlowAgent source;

    /* constructor from a ClientSFlowAgent */
    AgentEntry(ClientSFlowAgent source, boolean clientIsConnected) {
        this.snmpAddress  = source.getAddress();
        this.displayName  = source.getDnsName();
        this.alias        = source.getSysName();
        // an alias that only repeats the address is dropped
        if (this.alias.equals(this.snmpAddress.toString())) {
            this.alias = "";
        }
        this.agentAddress = source.getAgent();
        this.snmpParams = source.getSamplingConfig();
        this.useParentParams = source.getDetailed();
        this.snmpConfig   = source.isListening();
        this.enabled      = source.isEnabled();
        // The agent type must be set before updateStatus, because for an enabled agent with no
        // SNMP state the colour depends on isSwitchAgent.
        updateAgentType(source);
        updateStatus(source.getAgentState(), clientIsConnected, enabled, snmpConfig);
        this.pending      = false;
        this.source       = source;
    }

    /* constructor from SNMP address string */
    AgentEntry(String snmpAddress, Boolean useParentParams, Config snmpParams, Boolean snmpConfig, Boolean enabled) throws UnknownHostException {
        // A null or empty address is reported as UnknownHostException, the same exception the
        // parse3 call can throw, so callers handle one exception type.
        if (snmpAddress == null || snmpAddress.equals("")) {
            throw new UnknownHostException("Cannot create ClientSFlowAgent"
                    + "from address = " + snmpAddress);
        }
        this.snmpAddress = NetworkAddress.parse3(snmpAddress);
        // Uses the address prefix as display name and falls back to the full address text when the
        // prefix is empty.
        this.displayName = this.snmpAddress.getPrefix();
        if (this.displayName.length() == 0) {
            this.displayName = this.snmpAddress.toString();
        }
        this.alias = "";
        // A row entered by address uses that address as both agent and SNMP address, and defaults
        // to a switch agent with the pending status.
        this.agentAddress = this.snmpAddress;
        this.useParentParams = useParentParams;
        this.snmpParams = snmpParams;
        this.snmpConfig   = snmpConfig;
        this.enabled      = enabled;
        this.statusColor = Status.blue;
        this.agentType = AgentType.switchAgent;
        this.statusText   = Localisation.getText(statusKeyPrefix + "pending");
        this.pending      = false;
        this.source       = null;
    }

    /* constructor from XML element */
    public AgentEntry(Element agentElement, Namespace ns) throws IllegalNodeException {
        super();

        // Rejects any element not named agent in the given namespace before any child is read.
        if (!XmlUtil.isNamed(agentElement, AgentEntry.agentElement, ns)) {
            final String reason = Localisation.getText(xmlKeyPrefix
                    + "illegalElement", agentElement.getQualifiedName());
            throw new IllegalNodeException("AgentTableRow", "AgentTableRow", agentElement.getQualifiedName(), reason);
        }

        /* get the IP address of the agent itself */
        try {
            // Missing or empty address children leave the fields null; the checks further down
            // decide whether that is allowed.
            final String aaAddress = agentElement.getChildText(agentAddressElement, ns);
            if (aaAddress != null && !aaAddress.equals("")) {
                this.agentAddress = NetworkAddress.parse3(aaAddress);
            }
            /* get the SNMP address */
            final String snmpAddress = agentElement.getChildText(snmpAddressElement, ns);
            if (snmpAddress != null && !snmpAddress.equals("")) {
               this.snmpAddress = NetworkAddress.parse3(snmpAddress);
            }
        } catch (UnknownHostException uhx) {
            // An address that cannot be parsed becomes an IllegalNodeException carrying the parse
            // error's message.
            final String reason = Localisation.getText(xmlKeyPrefix 
                    + "illegalAddress", uhx.getLocalizedMessage());
            throw new IllegalNodeException("AgentTableRow", "AgentTableRow", agentElement.getQualifiedName(), reason);
        }

        /* connect to parent params */
        this.useParentParams = Boolean.parseBoolean(agentElement.getChildText(useParentParamsElement, ns));

        /* get the SNMP config */
        final Element snmpParamsElement = agentElement.getChild("SnmpParams", ns);
        if (snmpParamsElement != null) {
            this.snmpParams = new Config(snmpParamsElement, ns);
        }

        if (snmpParams == null) {
            /* without own SNMP params, the parent's params are used */
            useParentParams = true;
        }

        /* get the enable and snmpConfig flags */
        this.enabled    = Boolean.parseBoolean(agentElement.getChildText(enableElement, ns));
        // Boolean.parseBoolean yields false for a missing child, so absent enable and snmpConfig
        // flags read as false; the same holds for useParentParams unless it was forced to true
        // above.
        this.snmpConfig = Boolean.parseBoolean(agentElement.getChildText(snmpConfigElement, ns));

        /* agent type -- if missing, use default */

        final String agentType = agentElement.getChildText(typeElement, ns);
        // A missing type child defaults to switchAgent, while a value that is not an exact
        // constant name, such as Switch, makes valueOf fail and the element is rejected.
        if (agentType == null) {
            this.agentType = AgentType.switchAgent;
        }
        else {
            try {
                this.agentType = AgentType.valueOf(agentType);
            } catch (Exception x) {
               final String reason = Localisation.getText(xmlKeyPrefix
                       + "illegalElement", agentElement.getQualifiedName());
                throw new IllegalNodeException("AgentTableRow", "AgentTableRow", agentElement.getQualifiedName(), reason);
           }
        }

        /* sanity check */
        if (this.agentAddress == null) {
            // The agent address is the one required child; without it the element is rejected,
            // while a missing SNMP address falls back to the agent address below.
            final String reason = Localisation.getText(xmlKeyPrefix 
                    + "omission", this.agentAddress);
            throw new IllegalNodeException("AgentTableRow", "AgentTableRow", agentElement.getQualifiedName(), reason);
        }

        /* if there is no SNMP address, use the agent address */
        this.snmpAddress = (this.snmpAddress == null) ? this.agentAddress : this.snmpAddress;

        // Alias and display name are not stored in the XML, so rows read back start with both
        // empty.
        this.alias = "";
        this.displayName = "";

        this.statusColor    = Status.blue;
        this.statusText     = Localisation.getText(statusKeyPrefix + "pending");
        // Unlike the other two constructors, a row read from XML is flagged pending.
        this.pending        = true;
        this.source         = null;
    }

    /**
     * Derives statusColor and statusText from the enabled flag, the agent's SNMP state and whether
     * the client is connected, then puts the localised enabled or disabled word in front. For
     * example, an enabled switch agent with no state and a connected client gets yellow with the
     * enabled and cliSending texts, while a host agent in the same case gets green.
     */
    private void updateStatus(SnmpState agentState,
            boolean clientIsConnected, boolean enabled, boolean snmpConfig) {

        this.statusColor = Status.grey;
        String status1 = "";
        // Disabled rows show yellow with a connected client, choosing the sending or cliSending
        // text by snmpConfig, and grey with notSending otherwise.
        if (! enabled) {
            status1 = Localisation.getText(statusKeyPrefix + "disabled");
            if (clientIsConnected) {
                statusColor = Status.yellow;
                if (snmpConfig) {
                    this.statusText = Localisation.getText(statusKeyPrefix + "sending");
                }
                else {
                    this.statusText = Localisation.getText(statusKeyPrefix + "cliSending");
                }
            }
            else {
                statusColor = Status.grey;
                this.statusText = Localisation.getText(statusKeyPrefix + "notSending");
            }
        }
        else if (agentState == null) {
            status1 = Localisation.getText(statusKeyPrefix + "enabled");
            if (clientIsConnected) {
                statusColor = isSwitchAgent() ? Status.yellow : Status.green;
                this.statusText = Localisation.getText(statusKeyPrefix + "cliSending");
            }
            else {
                statusColor = Status.red;
                this.statusText = Localisation.getText(statusKeyPrefix + "notSending");
            }
        }
        else {
            status1 = Localisation.getText(statusKeyPrefix + "enabled");
            if (clientIsConnected) {
                // With a connected client the states systemDone, ifTableDone and sampling give
                // green and any other state gives yellow; the state's own localised text follows
                // the sending text.
                switch (agentState) {
                case systemDone:
                case ifTableDone:
                case sampling:
                    statusColor = Status.green;
                    break;
                default:
                    statusColor = Status.yellow;
                }
                this.statusText = Localisation.getText(statusKeyPrefix + "sending");
                this.statusText += " " + Localisation.getText(statusKeyPrefix + agentState.name());
            }
            else {
                // Without a connected client the colour is red, except yellow when snmpConfig is
                // set and the state is not terminal.
                if (snmpConfig) {
                    statusColor = agentState.isTerminal() ? Status.red : Status.yellow;
                }
                else {
                    statusColor = Status.red;
                }
                this.statusText = Localisation.getText(statusKeyPrefix + "notSending");
                this.statusText += " " + Localisation.getText(statusKeyPrefix + agentState);
            }
        }

        // The final text joins two parts with a space, e.g. the enabled text, then the sending
        // text and the state text.
        this.statusText = status1 + " " + this.statusText;
    }

    /**
     * Polled with host counters gives both, polled only gives switchAgent, host counters only
     * gives hostAgent, and neither gives unknown.
     */
    private void updateAgentType(ClientSFlowAgent source) {
        if (source.isPolled()) {
            if (source.hasHostCounters()) {
                agentType = AgentType.both;
            }
            else {
                agentType = AgentType.switchAgent;
            }
        }
        else {
            if (source.hasHostCounters()) {
                agentType = AgentType.hostAgent;
            }
            else {
                agentType = AgentType.unknown;
            }
        }
    }

    /**
     * Shared by the setters: flags the row pending and replaces its colour and text with the blue
     * pending status.
     */
    private void markPending() {
        pending  = true;
        this.statusColor  = Status.blue;
        this.statusText  = Localisation.getText(statusKeyPrefix + "pending");
    }

    public NetworkAddress getSnmpAddress() {
        return snmpAddress;
    }

    void setSnmpAddress(NetworkAddress snmpAddress) {
        // Only a differing address replaces the value and marks the row pending; an equal address
        // leaves the status as it is. The current address must be non-null for this comparison.
        boolean changed  = ! this.snmpAddress.equals(snmpAddress);
        if (changed) {
            this.snmpAddress = snmpAddress;
            markPending();
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Unlike the other setters, this does not mark the row pending.
     */
    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    String getAlias() {
        return alias;
    }

    public NetworkAddress getAgentAddress() {
        return agentAddress;
    }

    public Config getSnmpParams() {
        return snmpParams;
    }

    public void setSnmpParams(Config snmpParams) {
        // A change is null replaced by non-null, or a non-null current value that Config.equals
        // finds different; null replaced by null is no change.
        final boolean changed = (this.snmpParams == null && snmpParams != null)
                || (this.snmpParams != null && !this.snmpParams.equals(snmpParams));

        if (changed) {
            this.snmpParams = snmpParams;
            markPending();
        }
    }

    public Boolean getUseParentParams() {
        return useParentParams;
    }

    void setUseParentParams(Boolean useParent) {
        // Boolean.equals compares values, so passing an equal Boolean changes nothing; the current
        // value must be non-null.
        final boolean changed = ! this.useParentParams.equals(useParent);
        if (changed) {
            this.useParentParams = useParent;
            markPending();
        }
    }

    public Boolean getSnmpConfig() {
        return snmpConfig;
    }

    void setSnmpConfig(Boolean snmpConfig) {
        final boolean changed = ! this.snmpConfig.equals(snmpConfig);
        if (changed) {
            this.snmpConfig = snmpConfig;
            markPending();
        }
    }

    public Boolean getEnabled() {
        return enabled;
    }

    void setEnabled(Boolean enabled) {
        final boolean changed = ! this.enabled.equals(enabled);
        if (changed) {
            this.enabled = enabled;
            markPending();
        }
    }

    String getStatusText() {
        return this.statusText;
    }

    /**
     * The both type counts as a switch agent here and as a host agent in isHostAgent.
     */
    public boolean isSwitchAgent() {
        return (agentType == AgentType.switchAgent || agentType == AgentType.both);
    }

    public boolean isHostAgent() {
        return (agentType == AgentType.hostAgent || agentType == AgentType.both);
    }

    AgentType getAgentType() {
        return agentType;
    }

    /** Build the tooltip string: the status text, followed either by the
     * list of other owners, one per line, or by the error status text.
     * <p/>
     * The string has the format: "line 1 {@literal \n} line 2 ..."
     * where line 1 is the text returned by {@link #getStatusText}.
     *
     * @return tooltip string
     */
    String buildTooltip() {

        // Rows without a live agent have no owners or error status to add, so the tooltip is the
        // status text alone.
        if (source == null) {
            return this.statusText;
        }

        final List<String> otherOwners
                = source.getStatusStrings();

        SnmpErrorStatus errorStatus = source == null ? null : source.getStatusHandle();

        // Other owners take precedence over the error status. For owners a and b the result is the
        // status text, the otherOwners heading, a and b, each line ending in a newline, the last
        // one included.
        if (otherOwners != null && !otherOwners.isEmpty()) {
            String tip = this.statusText + "\n";
            tip += Localisation.getText(statusKeyPrefix + "otherOwners") + "\n";
            for (String s : otherOwners) {
                tip += s + "\n";
            }
            return tip;
        }
        else if (errorStatus == null) {
            return this.statusText;
        }
        else {
            // The error status supplies a resource key whose localised text forms the second line.
            return this.statusText + "\n" + Localisation.getText(errorStatus.getKey());
        }
    }

    Status getStatusColor() {
        return statusColor;
    }

    public boolean isPending() {
        return pending;
    }

    public ClientSFlowAgent getSource() {
        return source;
    }

    /* serialise this object as an XML element */
    Element toXml(Namespace ns) {
        // Children are written as agentAddress, snmpAddress, useParentParams, the optional element
        // from Config.toElement, enable, snmpConfig and type. Both addresses and the three Boolean
        // flags must be non-null, since they are converted to text or unboxed here.
        final Element agentElement = new Element(AgentEntry.agentElement, ns);

        /* agent address element */

        final Element agentAddressElement = new Element(AgentEntry.agentAddressElement, ns);
        agentElement.addContent(agentAddressElement.setText(agentAddress.toString()));

        /* SNMP address element */

        final Element snmpAddressElement = new Element(AgentEntry.snmpAddressElement, ns);
        agentElement.addContent(snmpAddressElement.setText(snmpAddress.toString()));

        /* connect to parent params boolean */
        final Element useParentParamsElement = new Element(AgentEntry.useParentParamsElement, ns);
        agentElement.addContent(useParentParamsElement.setText(Boolean.toString(useParentParams)));

        /*  SnmpParams element */

        if (snmpParams != null) {
            // A null snmpParams writes no element, which the XML constructor reads back with
            // useParentParams forced to true.
            agentElement.addContent(snmpParams.toElement(ns));
        }

        /* enable flag */

        final Element enableElement = new Element(AgentEntry.enableElement, ns);
        agentElement.addContent(enableElement.setText(Boolean.toString(enabled)));

        /* SNMP config flag */

        final Element snmpConfigElement = new Element(AgentEntry.snmpConfigElement, ns);
        agentElement.addContent(snmpConfigElement.setText(Boolean.toString(snmpConfig)));

        /* agent type */

        if (agentType != null) {
            // The type is written with the constant's name, not its localised toString, so
            // AgentType.valueOf in the XML constructor can read it back.
            final Element typeElement = new Element(AgentEntry.typeElement, ns);
            agentElement.addContent(typeElement.setText(agentType.name()));
        }
        return agentElement;
    }

    /** string form of an AgentEntry object is just the configuration address
     */
    @Override
    public String toString() {
        // A row without an SNMP address shows as an empty string.
        if (snmpAddress == null) {
            return "";
        }

        return snmpAddress.toString();
    }

    /**
     * Rows are identified by agent address alone; SNMP address, flags and status take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AgentEntry) {
            return this.getAgentAddress().equals(((AgentEntry) o).getAgentAddress());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the agent address text, so agentAddress must be non-null.
        return agentAddress.toString().hashCode();
    }
}
