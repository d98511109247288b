package com.elbenia.sflowtrend.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.sflowtrend.TestServer;
import com.elbenia.sflowtrend.agent.RemoteServer;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.UserSession;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.ui.dialogs.LicenseDialog;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.DatagramSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop program's own start (ui.SFlowTrend.main, no arguments: server and client in one
 * process) under Xvfb, in a fresh home directory whose config.prp points both ends at a free port
 * of 127.0.0.1. It runs unlicensed.
 */
class DesktopTest {

    private static int port;
    private static Window licenceDialog;

    @BeforeAll
    static void start() throws Exception {
        Path home = Files.createTempDirectory("sft-desktop");
        port = TestServer.freePort();
        writeConfig(home, port, "client.serverPort=" + port + "\nsflowtrend.suppressSplash=true\n");
        System.setProperty("com.elbenia.sflowtrend.homedir", home.toString());
        Thread desktop = new Thread(() -> SFlowTrend.main(new String[0]), "desktop");
        desktop.setDaemon(true);
        desktop.start();
        // unlicensed: the licence dialog opens over the main window, and start waits for it
        for (int i = 0; i < 600 && licenceDialog == null; i++) {
            Thread.sleep(100);
            licenceDialog = Arrays.stream(Window.getWindows()).filter(w -> w instanceof LicenseDialog && w.isVisible())
                    .findFirst().orElse(null);
        }
        if (licenceDialog != null) {
            SwingUtilities.invokeAndWait(licenceDialog::dispose);
        }
        desktop.join(60000);
    }

    /** A home's config.prp: the web server on the given port of 127.0.0.1, outside hosts at 127.0.0.1:1. */
    private static void writeConfig(Path home, int port, String more) throws Exception {
        Files.writeString(home.resolve("config.prp"), more + "server.webserver.port=" + port
                + "\nserver.webserver.https.port=" + TestServer.freePort() + "\nserver.webserver.localOnly=true\n"
                + "sflowtrend.jsonNotificationURL=http://127.0.0.1:1/n.json\nsflowtrend.atomNotificationURL=http://127.0.0.1:1/n.xml\n"
                + "sflowtrend.license.url=http://127.0.0.1:1/key?n={0}\n");
        try (DatagramSocket s = new DatagramSocket(0)) { // sFlow on a free port: the two servers run side by side
            Files.writeString(home.resolve("config.json"), "{\"sflow\":{\"sFlowPort\":\"" + s.getLocalPort() + "\"}}");
        }
    }

    /** Unlicensed, the start shows the licence dialog, then the main window on the server of its own process. */
    @Test
    void defaultJobOpensTheMainWindowOnTheInProcessServer() {
        assertNotNull(licenceDialog);
        assertTrue(SFlowTrend.getInstance().getController().isLocal());
        assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isVisible() && f.getTitle().startsWith("sFlowTrend")));
    }

    /** Every item of the main window's Tools menu opens its dialog against the connected server. */
    @Test
    void eachToolsMenuItemOpensItsDialog() throws Exception {
        JFrame main = (JFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f.isVisible() && f.getTitle().startsWith("sFlowTrend")).findFirst().orElseThrow();
        JMenu tools = main.getJMenuBar().getMenu(1);
        int dialogs = 0;
        for (Component c : tools.getMenuComponents()) {
            if (!(c instanceof JMenuItem) || !c.isEnabled()) continue;
            JMenuItem item = (JMenuItem) c;
            Set<Window> before = visibleWindows();
            SwingUtilities.invokeLater(item::doClick);
            Window opened = null;
            for (int i = 0; i < 100 && opened == null; i++) {
                Thread.sleep(100);
                opened = visibleWindows().stream().filter(w -> !before.contains(w)).findFirst().orElse(null);
            }
            assertNotNull(opened, item.getText());
            SwingUtilities.invokeAndWait(opened::dispose);
            dialogs++;
        }
        assertTrue(dialogs >= 5, tools.getText() + ": " + dialogs); // the administrator's items (password needs a named user)
    }

    private static Set<Window> visibleWindows() {
        return Arrays.stream(Window.getWindows()).filter(Window::isVisible).collect(Collectors.toSet());
    }

    /** What `-c 127.0.0.1` does: a client alone reaches the server over HTTP and lists its agents. */
    @Test
    void remoteClientConnectsOverHttpAndListsAgents() throws Exception {
        LocalClient remote = new LocalClient(false);
        assertTrue(remote.connectToServer("127.0.0.1", null, false, "test"));
        assertFalse(remote.isLocal());
        assertNotNull(remote.getAgentList());
    }

    /** `-s` in a process of its own (no client, no display), reached as `-c` reaches a server: over HTTP. */
    @Test
    void serverOnlyJobServesARemoteClient() throws Exception {
        Path home = Files.createTempDirectory("sft-server");
        int serverPort = TestServer.freePort();
        writeConfig(home, serverPort, "");
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dcom.elbenia.sflowtrend.homedir=" + home, "-cp",
                classPath(), SFlowTrend.class.getName(), "-s").inheritIO().start();
        try {
            RemoteServer remote = new RemoteServer(false, "127.0.0.1", serverPort, null);
            UserSession session = null;
            for (int i = 0; i < 120 && session == null; i++) {
                try {
                    session = remote.login(UUID.randomUUID().toString(), null, null, SFlowTrend.getRevision(), SFlowTrend.getVersion());
                } catch (ConnectionException notYet) {
                    Thread.sleep(500);
                }
            }
            assertNotNull(session);
            assertNotNull(remote.getAgentConfigs());
        } finally {
            server.destroy();
        }
    }

    private static String classPath() throws Exception {
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (DesktopTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                cp.append(File.pathSeparator).append(Path.of(url.toURI()));
            }
        }
        return cp.toString();
    }
}
