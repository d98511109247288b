package com.elbenia.sflowtrend.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.sflowtrend.TestServer;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.api.model.AgentConfigInfo;
import com.elbenia.sflowtrend.cache.SampleReceiver;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.ui.dialogs.LicenseDialog;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop's own start (server and client in one process, unlicensed) under Xvfb; two agents
 * (127.0.0.1 and .2, added through the server's agent list) send flow samples to its sFlow port; each tab of the main window is selected in
 * turn through SFlowTrendUI.selectTab and must show without an exception reaching the EDT or the
 * internal-error log.
 */
class TabsTest {

    static final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    static SFlowTrendUI ui;

    /** A datagram from agent 127.0.0.{agent}: one UDP flow sample of 10.1.1.{src} to port dstPort, 1 in 400. */
    static byte[] flow(int agent, int seq, int src, int dstPort, int frameLength) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : new int[] {5, 1, 0x7f000000 | agent, 0, seq, 1000 * seq, 1}) {
            out.writeInt(v);
        }
        byte[] ip = {0x45, 0, 0, 28, 0, 1, 0, 0, 64, 17, 0, 0, 10, 1, 1, (byte) src, 10, 1, 1, 2,
                0x13, (byte) 0x88, (byte) (dstPort >> 8), (byte) dstPort, 0, 8, 0, 0};
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += ((ip[i] & 0xff) << 8) | (ip[i + 1] & 0xff);
        }
        sum = (sum & 0xffff) + (sum >>> 16);
        ip[10] = (byte) (~sum >> 8);
        ip[11] = (byte) ~sum;
        for (int v : new int[] {1, 32 + 8 + 16 + 28, seq, 2, 400, 400 * seq, 0, 2, 3, 1, 1, 16 + 28, 11, frameLength, 0, 28}) {
            out.writeInt(v);
        }
        out.write(ip);
        return bytes.toByteArray();
    }

    static AgentConfigInfo agent(int n) throws Exception {
        NetworkAddress address = NetworkAddress.of(InetAddress.getByName("127.0.0." + n));
        return new AgentConfigInfo(address, address, true, null, true, false);
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = Files.createTempDirectory("sft-tabs");
        int port = TestServer.freePort();
        int sflowPort;
        try (DatagramSocket s = new DatagramSocket(0)) {
            sflowPort = s.getLocalPort();
        }
        Files.writeString(home.resolve("config.prp"), "client.serverPort=" + port + "\nsflowtrend.suppressSplash=true\n"
                + "server.webserver.port=" + port + "\nserver.webserver.https.port=" + TestServer.freePort()
                + "\nserver.webserver.localOnly=true\nsflowtrend.jsonNotificationURL=http://127.0.0.1:1/n.json\n"
                + "sflowtrend.atomNotificationURL=http://127.0.0.1:1/n.xml\nsflowtrend.license.url=http://127.0.0.1:1/key?n={0}\n");
        Files.writeString(home.resolve("config.json"), "{\"sflow\":{\"sFlowPort\":\"" + sflowPort + "\"}}");
        System.setProperty("com.elbenia.sflowtrend.homedir", home.toString());
        Thread desktop = new Thread(() -> SFlowTrend.main(new String[0]), "desktop");
        desktop.setDaemon(true);
        desktop.start();
        for (int i = 0; i < 600 && desktop.isAlive(); i++) {
            Thread.sleep(100);
            Window licence = Arrays.stream(Window.getWindows()).filter(w -> w instanceof LicenseDialog && w.isVisible())
                    .findFirst().orElse(null);
            if (licence != null) {
                SwingUtilities.invokeAndWait(licence::dispose);
                break;
            }
        }
        desktop.join(60000);
        LocalClient client = SFlowTrend.getInstance().getController();
        ui = client.getMainWindow();
        assertNotNull(ui);
        // after the start, which sets the program's own handler (it logs an internal error)
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(t.getName() + ": " + e));
        Logger.getLogger("com.elbenia.sflowtrend").addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (r.getLevel() == Level.SEVERE && r.getMessage().contains("internal error")) {
                    errors.add(r.getMessage());
                }
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        LocalServer server = SFlowTrend.getInstance().getReporter();
        server.setAgentList(List.of(agent(1), agent(2)));
        try (DatagramSocket socket = new DatagramSocket()) {
            int[][] samples = { {1, 9, 53, 64}, {1, 1, 53, 500}, {1, 3, 53, 300}, {1, 5, 80, 400}, {2, 9, 53, 64}, {2, 7, 53, 100} };
            int[] seq = new int[3];
            for (int[] s : samples) {
                byte[] d = flow(s[0], ++seq[s[0]], s[1], s[2], s[3]);
                socket.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), sflowPort));
            }
        }
        Thread.sleep(1000);
        // the samples' minute ends: the receiver moves its date on as it does each minute
        Field receiver = LocalServer.class.getDeclaredField("receiver");
        receiver.setAccessible(true);
        ((SampleReceiver) receiver.get(server)).setDate(new Date(System.currentTimeMillis() + 60000));
        Thread.sleep(2000);
        System.err.println("AGENTS " + client.getAgentList());
    }

    @Test
    void eachTabOpensWithoutException() throws Exception {
        for (SFlowTrendUI.TabId id : SFlowTrendUI.TabId.values()) {
            AgentView tab = ui.getTab(id);
            if (tab == null) {
                continue;
            }
            SwingUtilities.invokeAndWait(() -> ui.selectTab(id));
            Thread.sleep(2000);
            SwingUtilities.invokeAndWait(() -> { });
            Component c = (Component) tab;
            assertTrue(c.isShowing(), id.name());
            assertSame(tab, ((JTabbedPane) c.getParent()).getSelectedComponent(), id.name());
            java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(c);
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w.getWidth(), w.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
            SwingUtilities.invokeAndWait(() -> w.paint(img.getGraphics()));
            new java.io.File("/tmp/h2/shots").mkdirs();
            javax.imageio.ImageIO.write(img, "png", new java.io.File("/tmp/h2/shots/" + id + ".png"));
            assertEquals(List.of(), errors, id.name());
        }
    }
}
