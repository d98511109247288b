/*
 * Drives the server through the SflowService interface the desktop uses, without HTTP. Each test
 * gets the service from TestServer.start(), calls it as the desktop would, then reads back what it
 * stored. A login passes a random connection id, a user and password (both null when no user
 * exists), the running revision and a version text. Any user a test defines is removed in a
 * finally so it does not outlive the test.
 */
package com.elbenia.sflowtrend.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.TestServer;
import com.elbenia.sflowtrend.config.RequestException;
import com.elbenia.sflowtrend.config.ServerOptions;
import com.elbenia.sflowtrend.config.Role;
import com.elbenia.sflowtrend.config.SflowService;
import com.elbenia.sflowtrend.config.SubnetInfo;
import com.elbenia.sflowtrend.config.UserException;
import com.elbenia.sflowtrend.config.UserInfo;
import com.elbenia.sflowtrend.config.UserSession;
import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.event.SyslogEventAction;
import com.elbenia.sflowtrend.event.SystemEventCriteria;
import com.elbenia.sflowtrend.support.SyslogSender.SyslogFacility;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop's in-process link: the server seen as config.SflowService, values crossing as the
 * web API's JSON (server model in, client model out, and back).
 */
class InProcessServiceTest {

    /** The client model's texts come from the desktop's bundle, which the desktop's start loads. */
    @BeforeAll
    static void desktopBundle() {
        // Loaded once for the class, before any reply is turned into client-model values.
        com.elbenia.sflowtrend.core.Localisation.init("resources/bundles/sFlowTrend");
    }

    /**
     * A fresh connection id for each login keeps sessions apart.
     */
    private static String id() {
        return UUID.randomUUID().toString();
    }

    @Test
    void loginGivesTheClientsSessionAndServerInfo() throws Exception {
        SflowService service = TestServer.start();
        // With no credentials and no users defined, the session is an administrator's.
        UserSession session = service.login(id(), null, null, SFlowTrend.getRevision(), "test");
        assertEquals(Role.administrator, session.getRole());
        assertEquals("sFlowTrend", service.getServerInfo().getProductName());
        // Date(0) asks for every update since the epoch, so a latest timestamp must be present.
        assertNotNull(service.getServerUpdates(new java.util.Date(0), null).getLatestTimestamp());
        assertNotNull(service.getAgentConfigs());
        assertNotNull(service.getNotifications());
    }

    @Test
    void loginOfAnotherRevisionIsRefused() throws Exception {
        SflowService service = TestServer.start();
        // A revision one above the running one is refused with RequestException, unlike a bad
        // password.
        assertThrows(RequestException.class, () -> service.login(id(), null, null, SFlowTrend.getRevision() + 1, "other"));
    }

    @Test
    void wrongPasswordIsRefusedWhileAUserExists() throws Exception {
        SflowService service = TestServer.start();
        service.updateUser(new UserInfo("Test", "u1test", Role.user), "secret");
        try {
            assertEquals(Role.user, service.login(id(), "u1test", "secret", SFlowTrend.getRevision(), "t").getRole());
            // A wrong password for an existing user gives UserException.
            assertThrows(UserException.class, () -> service.login(id(), "u1test", "wrong", SFlowTrend.getRevision(), "t"));
        } finally {
            service.deleteUser("u1test");
        }
    }

    @Test
    void subnetsSavedByTheClientAreReadBack() throws Exception {
        SflowService service = TestServer.start();
        List<SubnetInfo> subnets = new java.util.ArrayList<>(service.getSubnets());
        subnets.add(new SubnetInfo("lab", "10.1.2.0", 24));
        service.updateSubnets(subnets);
        assertTrue(service.getSubnets().stream().anyMatch(s -> "lab".equals(s.getName())));
    }

    @Test
    void eventActionAndOptionsSavedByTheClientAreReadBack() throws Exception {
        SflowService service = TestServer.start();
        // Uses the first Severity and SyslogFacility constants; the action is found again by its
        // name.
        service.updateEventAction(new EventAction("u1action", new SystemEventCriteria(Severity.values()[0]),
                new SyslogEventAction("127.0.0.1", 514, SyslogFacility.values()[0])));
        assertTrue(service.getEventActions().stream().anyMatch(a -> "u1action".equals(a.getName())));

        ServerOptions o = service.getServerOptions();
        // Rebuilds the options from the current ones with only report-exceptions flipped and its
        // configured flag set, so the read-back shows both changes.
        service.setServerOptions(new ServerOptions(o.getReceiverAddress(), o.getSFlowPort(), o.isUseNatAddress(),
                o.getGlobalSnmpParams(), o.getProxyConfig(), o.getEmailConfig(), !o.isReportExceptions(), true));
        assertEquals(!o.isReportExceptions(), service.getServerOptions().isReportExceptions());
        assertTrue(service.getServerOptions().isReportExceptionsConfigured());
    }
}
