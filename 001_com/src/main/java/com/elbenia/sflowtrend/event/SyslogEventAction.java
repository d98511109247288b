package com.elbenia.sflowtrend.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.AgentInterfaceFormatter;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.SyslogSender.SyslogFacility;
import com.elbenia.sflowtrend.support.SyslogSender.SyslogSeverity;
import com.elbenia.sflowtrend.support.XmlUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class SyslogEventAction extends Action
{

    // EXTERNAL INTERFACE

    @JsonCreator
    public SyslogEventAction(@JsonProperty("server") String server,
                             @JsonProperty("port") int port,
                             @JsonProperty("facility") SyslogFacility facility)
                             throws NullPointerException
    {
        // Port is not validated here; only null server or facility is rejected.
        if (server == null || facility == null)
            throw new NullPointerException("server or facility is null in SyslogAction");

        this.server = server;
        this.port = port;
        this.facility = facility;
    }

    public String getServer()
    {
        return this.server;
    }

    public int getPort()
    {
        return this.port;
    }

    public SyslogFacility getFacility()
    {
        return this.facility;
    }

    // ABSTRACT IMPLEMENTATION

    /**
     * Returns a name that will appear as the root element when rendered
     * to XML so kinds of action can be identified when parsing XML.
     * 
     * @return the name to use as the root element in XML
     */
    @Override
    public String name()
    {
        return KIND_NAME;
    }

    /**
     * Returns the number of milliseconds to wait before repeating the
     * execution of an action.
     * 
     * @return millis to wait before second and subsequent executions
     */
    @Override
    int getRateLimit()
    {
        // Returns the configured syslog rate-limit setting, read once when the class loads.
        return SEVERITY;
    }

    /**
     * Checks whether the specified object represents an
     * identical action.
     * 
     * @param other the other action to compare
     * @return <code>true</code> if both actions are the same, else
     *   <code>false</code>
     */
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof SyslogEventAction)
        {
            SyslogEventAction otherAction = (SyslogEventAction) other;
            // The cached resolved address is not part of equality; only server, port and facility
            // are compared.
            return this.server.equals(otherAction.server)
                && this.port == otherAction.port
                && this.facility == otherAction.facility;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns a hash value so optimisations that depend on object
     * uniqueness can work.
     */
    @Override
    public int hashCode()
    {
        // XORs the same fields that equals uses, so equal actions always hash equally.
        return KIND_NAME.hashCode() ^ this.server.hashCode() ^ this.port ^ this.facility.hashCode();
    }

    /**
     * Sends the event as a syslog message to the configured server.
     * 
     * @param owner the server instance for messaging and status
     * @param parser used for parsing any textual content
     * @param event the event to perform action for
     */
    @Override
    void execute(LocalServer owner, AgentInterfaceFormatter parser, Event event)
    {
        try
        {
            // The name is resolved once and cached for the life of the action, so later DNS
            // changes are not picked up.
            if (this.address == null)
            {
                // look it up for the first time
                this.address = InetAddress.getByName(this.server);
            }

            // Critical is the default for any event severity the switch does not list.
            SyslogSeverity severity = SyslogSeverity.critical;
            switch(event.getSeverity())
            {
            case informational: 
                severity = SyslogSeverity.info;
                break;
            case warning: 
                severity = SyslogSeverity.warning;
                break;
            case critical: 
                severity = SyslogSeverity.critical;
                break;
            }
            owner.sendSyslogMessage(this.address,
                                    this.port,
                                    severity,
                                    this.facility,
                                    event.toLocalizedString(Locale.getDefault(), parser, ", "));
        }
        catch (IOException ioException)
        {
            // add to server log
            owner.logEventDetail(false,
                                 Severity.critical,
                                 ServerResource.eventActionSyslogSendFailure,
                                 this.server,
                                 String.valueOf(this.port),
                                 ioException.getLocalizedMessage());
        }
    }

    /**
     * Returns a string representation of this syslog notification action.
     * 
     * @return a display name as a string
     */
    @Override
    public String toString()
    {
        return ServerResource.eventActionSyslogName.format(this.server, this.port, this.facility);
    }


    // INTERNAL INTERFACE

    /*
     * Parses a syslog notification following the schema defined in a
     * notification definitions file.
     * 
     * @param xmlNode the element containing this definition
     * @param namespace the namespace used to qualify all XML names
     */
    private SyslogEventAction(Element xmlNode, Namespace namespace) throws IllegalNodeException
    {
        super(xmlNode, namespace);

        if (!XmlUtil.isNamed(xmlNode, KIND_NAME, namespace))
        {
            throw new IllegalNodeException(KIND_NAME,
                                           KIND_NAME,
                                           xmlNode.getQualifiedName(),
                                           "Illegal name for root element");
        }

        try
        {
            // getChildText returns null when the child is absent; a missing server throws
            // NullPointerException, which is caught as a missing parameter.
            this.server = xmlNode.getChildText(SERVER_KEY, namespace);
            if (this.server == null)
                throw new NullPointerException("server is null in SyslogAction");
            // A missing port reaches parseInt as null, which throws NumberFormatException, so it
            // is reported as an illegal port rather than as a missing parameter.
            this.port = Integer.parseInt(xmlNode.getChildText(PORT_KEY, namespace));
            // A null facility makes valueOf throw NullPointerException, which is caught as a
            // missing parameter.
            this.facility = SyslogFacility.valueOf(xmlNode.getChildText(FACILITY_KEY, namespace));
        }
        catch (NullPointerException nullness)
        {
 
            throw new IllegalNodeException(KIND_NAME,
                                           KIND_NAME,
                                           xmlNode.getQualifiedName(),
                                           "required parameter missing");
        }
        catch (NumberFormatException miss)
        {
            throw new IllegalNodeException(KIND_NAME,
                                           KIND_NAME,
                                           xmlNode.getQualifiedName(),
                                           "illegal port: " + xmlNode.getChildText("port", namespace));
        }
        catch (IllegalArgumentException badFacility)
        {
            throw new IllegalNodeException(KIND_NAME,
                                           KIND_NAME,
                                           xmlNode.getQualifiedName(),
                                           "illegal facility: " + xmlNode.getChildText("facility", namespace));
        }
    }

    /*
     * Empty call to facilitate parsing.
     */
    protected SyslogEventAction()
    {
    }

    /*
     * Creates a syslog action by parsing the XML definition.
     * 
     * @param xmlNode the node defining this notification
     * @param namespace the namespace of the definition
     * @return a syslog action
     * @throws IllegalNodeException if the XML is invalid
     */
    @Override
    public Action parse(Element xmlNode, Namespace namespace) throws IllegalNodeException
    {
        return new SyslogEventAction(xmlNode, namespace);
    }


    // IMPLEMENTATION

    private static final String KIND_NAME = "SyslogAction";

    private static final String SERVER_KEY = "server";
    private static final String PORT_KEY = "port";
    private static final String FACILITY_KEY = "facility";

    /**
     * Read once at class load; changing the configuration later does not affect it.
     */
    private static final int SEVERITY = Configuration2.eventThresholdSyslog.getInt();

    @JsonProperty("server") private String server;
    /**
     * Transient and not a JSON property, so a deserialized action resolves the server again on its
     * first execution.
     */
    private transient InetAddress address;
    @JsonProperty("port") private int port;
    @JsonProperty("facility") private SyslogFacility facility;
}
