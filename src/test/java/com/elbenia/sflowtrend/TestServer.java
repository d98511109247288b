package com.elbenia.sflowtrend;

import com.elbenia.sflowtrend.server.LocalServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The server, started once per test run through the program's own start (SFlowTrend.main) in a
 * fresh home directory, with its web server on a free port of 127.0.0.1. No licence: it runs
 * unlicensed.
 */
public final class TestServer {

    public static Path home;
    public static int port;
    private static LocalServer server;

    /**
     * Port 0 gets a free port from the system; closing releases it for the server to bind.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Synchronized so tests on parallel threads start one server; later calls return it unchanged.
     */
    public static synchronized LocalServer start() throws Exception {
        if (server == null) {
            home = Files.createTempDirectory("sft-home");
            port = freePort();
            Files.writeString(home.resolve("config.prp"), "server.webserver.port=" + port
                    + "\nserver.webserver.https.port=" + freePort() + "\nserver.webserver.localOnly=true\n"
                    + "sflowtrend.jsonNotificationURL=http://127.0.0.1:1/n.json\nsflowtrend.atomNotificationURL=http://127.0.0.1:1/n.xml\n"
                    + "sflowtrend.license.url=http://127.0.0.1:1/key?n={0}\n");
            // sFlow on its own free port, so servers of other tests can run beside it
            int sflowPort;
            try (java.net.DatagramSocket s = new java.net.DatagramSocket(0)) {
                sflowPort = s.getLocalPort();
            }
            Files.writeString(home.resolve("config.json"), "{\"sflow\":{\"sFlowPort\":\"" + sflowPort + "\"}}");
            System.setProperty("com.elbenia.sflowtrend.homedir", home.toString());
            // Configuration2 reads once per JVM: a test run earlier (without a home) read only the defaults
            Field config = Configuration2.class.getDeclaredField("properties");
            config.setAccessible(true);
            // Null makes the next read load again, now from the new home's config.prp.
            config.set(null, null);
            SFlowTrend.main(new String[0]);
            Field instance = SFlowTrend.class.getDeclaredField("instance");
            Field core = SFlowTrend.class.getDeclaredField("core");
            instance.setAccessible(true);
            core.setAccessible(true);
            // The field names must match SFlowTrend's; its static instance holds the started
            // LocalServer in core.
            server = (LocalServer) core.get(instance.get(null));
        }
        return server;
    }
}
