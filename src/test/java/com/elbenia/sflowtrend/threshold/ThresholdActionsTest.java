/*
 * Runs a threshold crossing through the server's event actions and checks that both outputs arrive
 * on 127.0.0.1. A GreenMail SMTP server on a free port receives the mail, and a loopback UDP
 * socket receives the syslog line. The server's options are rewritten to send e-mail to GreenMail,
 * and two actions are stored on one threshold criteria. Two minutes of counters are then flushed.
 */
package com.elbenia.sflowtrend.threshold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.elbenia.sflowtrend.TestServer;
import com.elbenia.sflowtrend.api.model.ServerOptions;
import com.elbenia.sflowtrend.event.EmailAction;
import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.event.EventCriteria;
import com.elbenia.sflowtrend.event.IfCountersThresholdCriteria;
import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.event.SyslogEventAction;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.support.EmailConfig;
import com.elbenia.sflowtrend.support.SyslogSender.SyslogFacility;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** A threshold crossing is handed to the server, which sends it as syslog and e-mail to 127.0.0.1. */
class ThresholdActionsTest {

    @Test
    void aCrossingIsSentBySyslogAndEmail() throws Exception {
        LocalServer server = TestServer.start();
        // GreenMail listens on a free port from TestServer, bound to loopback.
        GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Ten seconds allow for the server's handling before receive gives up.
            syslog.setSoTimeout(10000);
            ServerOptions o = server.getSettings();
            // Every option is copied from the current settings except the e-mail config, which
            // points at GreenMail with no encryption.
            server.applySettings(new ServerOptions(o.getReceiverAddress(), o.getSFlowPort(), o.isUseNatAddress(),
                    o.getGlobalSnmpParams(), o.getProxyConfig(),
                    new EmailConfig("127.0.0.1", smtp.getSmtp().getPort(), "sFlowTrend", "sflowtrend@127.0.0.1",
                            EmailConfig.SmtpEncryption.none, false, "", "", ""),
                    o.isReportExceptions(), o.isReportExceptionsConfigured()));
            // One criteria object serves both actions, so a single crossing should trigger both.
            EventCriteria rising = new IfCountersThresholdCriteria(true, Severity.warning, null, null, null);
            // deleteEvent stores an event action (the name EventActionServlet calls)
            server.deleteEvent(new EventAction("mail", rising, new EmailAction("ops@127.0.0.1")));
            server.deleteEvent(new EventAction("syslog", rising,
                    new SyslogEventAction("127.0.0.1", syslog.getLocalPort(), SyslogFacility.local0)));

            // The same set is passed to both minutes built by ThresholdTest's helpers, the second
            // with ten times the first's counter value (7,500,000 then 75,000,000).
            MagnitudeSet set = new MagnitudeSet();
            server.flushEvents(ThresholdTest.minute(set, ThresholdTest.counters(7500000, 0)));
            server.flushEvents(ThresholdTest.minute(set, ThresholdTest.counters(75000000, 0)));

            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            syslog.receive(packet);
            String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // local0 (16) * 8 + critical (2)
            assertTrue(line.startsWith("<130>"), line);
            // Waits up to 10 s for one message, then checks it went to the mail action's address.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            assertEquals("ops@127.0.0.1", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
        } finally {
            // GreenMail is stopped even when an assertion fails; the datagram socket is closed by
            // its own try.
            smtp.stop();
        }
    }
}
