/*
 * An event action that emails a description of an event to a recipients string. Instances come
 * from JSON through the annotated constructor, or from an XML element through parse, which calls
 * the private element constructor. execute takes the subject from the product name and the event's
 * message, and the body from the event's localized attributes, then sends through the server. A
 * send failure is logged as a critical event detail instead of being thrown. Equality and hashing
 * depend only on recipients.
 */
package com.elbenia.sflowtrend.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.AgentInterfaceFormatter;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.elbenia.sflowtrend.support.XmlUtil;

import jakarta.mail.MessagingException;

import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class EmailAction extends Action {

    /**
     * Read from configuration once, when the class is loaded; getRateLimit returns this value.
     */
    static final private int TYPE_ID = Configuration2.eventThresholdEmail.getIntValue();

    static final private  String TYPE_NAME = "EmailAction";
    static final private String RECIPIENTS_KEY = "recipients";

    @JsonProperty(RECIPIENTS_KEY)
    private String recipients;

    /**
     * Leaves recipients unset, so hashCode, equals and toString on such an instance depend on the
     * field being filled in later, for example by Jackson through the annotated field.
     */
    protected EmailAction() {

    }

    @JsonCreator
    public EmailAction(
            @JsonProperty(RECIPIENTS_KEY) String recipients
            ) throws NullPointerException {
        // Rejecting null here keeps hashCode and equals, which dereference recipients, from
        // failing later.
        if (recipients == null) {
            throw new NullPointerException("recipients is null in EmailAction");
        }
        this.recipients = recipients;
    }

    private EmailAction(Element root, Namespace ns) throws IllegalNodeException {
        super(root, ns);
        // The base class constructor has already consumed root; the element must also be named
        // TYPE_NAME in ns, or it is rejected before recipients is read.
        if (!XmlUtil.isNamed(root, TYPE_NAME, ns))
            throw new IllegalNodeException(TYPE_NAME, TYPE_NAME, root.getQualifiedName(), "Illegal name for root element");
        // getChildText returns null for a missing child instead of throwing, so that case is
        // checked explicitly here.
        try {
            this.recipients = root.getChildText(RECIPIENTS_KEY, ns);
            if (this.recipients == null)
                throw new IllegalNodeException(TYPE_NAME, TYPE_NAME, root.getQualifiedName(), RECIPIENTS_KEY + " missing");
        } catch (NullPointerException excp) {
            throw new IllegalNodeException(TYPE_NAME, TYPE_NAME, root.getQualifiedName(), RECIPIENTS_KEY + " missing");

        }
    }

    @Override
    void execute(LocalServer server, AgentInterfaceFormatter aiFormatter, Event event) {
        // Built outside the try so that the failure log below can include the subject; both
        // subject and body use the JVM default locale.
        String Subject = ServerResource.eventActionEmailSubject.getDefaultText(SFlowTrend.getProductName(),
                                                                  event.buildMessage(aiFormatter).getLocalisedString(Locale.getDefault()));
        try {
            // Attributes are separated by "\n", and a final newline is added, so the body ends
            // with a line break after the message attribute.
            String Body = event.toLocalizedString(Locale.getDefault(), aiFormatter, "\n") + '\n';
            server.sendEmail(Subject, recipients, Body);
        } catch (MessagingException excp) {
            // The failure is recorded as a critical event and not rethrown, so the caller running
            // the actions carries on with the next step.
            server.logEventDetail(false, Severity.critical, ServerResource.eventActionEmailSendFailure,
                                  Subject, recipients, excp.getLocalizedMessage());
        }
    }

    @Override
    int getRateLimit() {
        return TYPE_ID;
    }

    @Override
    public Action parse(Element root, Namespace ns) throws IllegalNodeException {
        return new EmailAction(root, ns);
    }

    public String getRecipients() {
        return recipients;
    }

    @Override
    public String name() {
        return TYPE_NAME;
    }

    @Override
    public int hashCode() {
        // XOR of the type name's hash with the recipients hash; equal recipients give equal
        // hashes, which matches equals.
        return TYPE_NAME.hashCode() ^ recipients.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof EmailAction) {
            // Only recipients is compared; any state held by the base Action is ignored.
            return recipients.equals(((EmailAction) object).recipients);
        }
        return false;
    }

    @Override
    public String toString() {
        return ServerResource.eventActionEmailName.getDefaultText(recipients);
    }

}
