/*
 * Drives the desktop program end to end inside the test JVM. start launches its main method on a
 * daemon thread over a temporary home directory, then closes the licence dialog. Each test then
 * finds windows by polling Window.getWindows with await, clicks buttons with press, and checks the
 * result through the in-process LocalClient. All tests share that one running program and the
 * static port, so tests that add users remove them again in finally blocks. One test starts a
 * server-only program in a second JVM and reaches it over HTTP.
 */
package com.elbenia.sflowtrend.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.sflowtrend.TestServer;
import com.elbenia.sflowtrend.agent.RemoteServer;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.Role;
import com.elbenia.sflowtrend.config.UserInfo;
import com.elbenia.sflowtrend.config.UserSession;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.ui.dialogs.ChangePasswordDialog;
import com.elbenia.sflowtrend.ui.dialogs.ConfigureEventsDialog;
import com.elbenia.sflowtrend.ui.dialogs.ConfigureSubnetsDialog;
import com.elbenia.sflowtrend.ui.dialogs.ConnectDialog;
import com.elbenia.sflowtrend.ui.dialogs.LicenseDialog;
import com.elbenia.sflowtrend.ui.dialogs.ManageUsersDialog;
import com.elbenia.sflowtrend.ui.event.ActionType;
import com.elbenia.sflowtrend.ui.event.FormPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop program's own start (ui.SFlowTrend.main, no arguments: server and client in one
 * process) under Xvfb, in a fresh home directory whose config.prp points both ends at a free port
 * of 127.0.0.1. It runs unlicensed.
 */
class DesktopTest {

    /**
     * The free port written into the shared config as both the client's serverPort and the web
     * server's port; the password test reads it again to log in over HTTP.
     */
    private static int port;
    /**
     * The first visible LicenseDialog that start found, or null if none showed within its wait;
     * the first test asserts it was found.
     */
    private static Window licenceDialog;

    /**
     * Runs once before every test. The home-directory system property is set before the desktop
     * thread starts, so it is already in place whenever main reads it.
     */
    @BeforeAll
    static void start() throws Exception {
        // A new temporary directory on each run, so no config or state from an earlier run is
        // picked up.
        Path home = Files.createTempDirectory("sft-desktop");
        port = TestServer.freePort();
        // The client's serverPort and the web server's port get the same value, which makes the
        // in-process client talk to the server in its own process.
        writeConfig(home, port, "client.serverPort=" + port + "\nsflowtrend.suppressSplash=true\n");
        System.setProperty("com.elbenia.sflowtrend.homedir", home.toString());
        // Daemon thread, so a main that never returns cannot keep the JVM alive once the tests
        // end.
        Thread desktop = new Thread(() -> SFlowTrend.main(new String[0]), "desktop");
        desktop.setDaemon(true);
        desktop.start();
        // unlicensed: the licence dialog opens over the main window, and start waits for it
        for (int i = 0; i < 600 && licenceDialog == null; i++) {
            // Polls every 100 ms for up to 600 rounds, about 60 seconds, and stops as soon as a
            // visible LicenseDialog is found.
            Thread.sleep(100);
            licenceDialog = Arrays.stream(Window.getWindows()).filter(w -> w instanceof LicenseDialog && w.isVisible())
                    .findFirst().orElse(null);
        }
        // The dispose runs on the event thread and is waited for. If no dialog appeared, nothing
        // is closed and the first test fails on the null.
        if (licenceDialog != null) {
            SwingUtilities.invokeAndWait(licenceDialog::dispose);
        }
        // Waits at most 60000 ms for main to return. The tests go on whether or not it has
        // returned by then.
        desktop.join(60000);
    }

    /** A home's config.prp: the web server on the given port of 127.0.0.1, outside hosts at 127.0.0.1:1. */
    private static void writeConfig(Path home, int port, String more) throws Exception {
        // The caller's extra lines come first. The HTTPS port takes a second free port, so the
        // HTTP and HTTPS listeners never share one.
        Files.writeString(home.resolve("config.prp"), more + "server.webserver.port=" + port
                + "\nserver.webserver.https.port=" + TestServer.freePort() + "\nserver.webserver.localOnly=true\n"
                + "sflowtrend.jsonNotificationURL=http://127.0.0.1:1/n.json\nsflowtrend.atomNotificationURL=http://127.0.0.1:1/n.xml\n"
                + "sflowtrend.license.url=http://127.0.0.1:1/key?n={0}\n");
        // Binding to port 0 lets the OS choose a free UDP port. The port is read while the socket
        // holds it, and the try block closes the socket so the program can bind that port later.
        try (DatagramSocket s = new DatagramSocket(0)) { // sFlow on a free port: the two servers run side by side
            // The sFlow port is written as a JSON string value, nested under the "sflow" object.
            Files.writeString(home.resolve("config.json"), "{\"sflow\":{\"sFlowPort\":\"" + s.getLocalPort() + "\"}}");
        }
    }

    /** Unlicensed, the start shows the licence dialog, then the main window on the server of its own process. */
    @Test
    void defaultJobOpensTheMainWindowOnTheInProcessServer() {
        assertNotNull(licenceDialog);
        // isLocal being true shows that the controller created by main uses the server in the same
        // process rather than a remote one.
        assertTrue(SFlowTrend.getInstance().getController().isLocal());
        assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isVisible() && f.getTitle().startsWith("sFlowTrend")));
    }

    /** Every item of the main window's Tools menu opens its dialog against the connected server. */
    @Test
    void eachToolsMenuItemOpensItsDialog() throws Exception {
        // The main window is the visible frame whose title starts with the program name;
        // orElseThrow fails the test if it is missing.
        JFrame main = (JFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f.isVisible() && f.getTitle().startsWith("sFlowTrend")).findFirst().orElseThrow();
        // Menu index 1 of the menu bar is taken to be Tools.
        JMenu tools = main.getJMenuBar().getMenu(1);
        int dialogs = 0;
        for (Component c : tools.getMenuComponents()) {
            // Separators and other non-item components are skipped, and so are disabled items, so
            // disabled items are neither clicked nor counted.
            if (!(c instanceof JMenuItem) || !c.isEnabled()) continue;
            JMenuItem item = (JMenuItem) c;
            // A snapshot of the visible windows taken before the click, so the new dialog can be
            // found as the visible window that is not in this set.
            Set<Window> before = visibleWindows();
            // invokeLater, not invokeAndWait: showing a modal dialog blocks the calling
            // event-thread task until the dialog closes, so waiting on doClick would hang.
            SwingUtilities.invokeLater(item::doClick);
            Window opened = null;
            // Up to 100 polls of 100 ms, about 10 seconds, for the new window to appear.
            for (int i = 0; i < 100 && opened == null; i++) {
                Thread.sleep(100);
                opened = visibleWindows().stream().filter(w -> !before.contains(w)).findFirst().orElse(null);
            }
            assertNotNull(opened, item.getText());
            // Every help ID that the opened dialog's components carry must be in the help map. The
            // item text labels the failure.
            assertEquals(Set.of(), unmapped(helpIds(opened)), item.getText());
            SwingUtilities.invokeAndWait(opened::dispose);
            dialogs++;
        }
        // At least five dialogs must have opened, meaning five enabled items were clicked and each
        // showed a window.
        assertTrue(dialogs >= 5, tools.getText() + ": " + dialogs); // the administrator's items (password needs a named user)
    }

    /**
     * Every help ID that the main window's components and tabs carry, the dialogs' help constants and the
     * charts' key prefixes are in the help set's map; Help > Contents opens the help window at its first
     * page, and Help > This view at the selected tab's topic.
     */
    @Test
    void helpMenuOpensTheHelpSetWhoseMapHoldsEveryHelpId() throws Exception {
        JFrame main = (JFrame) mainFrame();
        Set<String> ids = helpIds(main);
        assertTrue(ids.contains("sflowtrend-pro"), ids.toString()); // the root pane's help key
        // Each chart type's key prefix is added, so the prefixes must also be valid help IDs.
        for (ChartType chart : ChartType.values()) ids.add(chart.getKeyPrefix());
        // getResource("") gives the directory of the dialogs' package. Path.of can open it only
        // while the classes are loaded from a file-system directory and not from a jar.
        Path dialogs = Path.of(LicenseDialog.class.getResource("").toURI());
        try (var files = Files.list(dialogs)) {
            // Every .class file is loaded by its binary name, nested classes included, since their
            // file names already hold the $ form that Class.forName expects.
            for (Path p : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                for (Field f : Class.forName(LicenseDialog.class.getPackageName() + "." + p.getFileName().toString()
                        .replace(".class", "")).getDeclaredFields()) {
                    // Only static String fields whose name contains "help" in any letter case are
                    // taken as help constants. setAccessible lets private ones be read, and
                    // get(null) works because they are static.
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class
                            && f.getName().toLowerCase().contains("help")) {
                        f.setAccessible(true);
                        ids.add((String) f.get(null));
                    }
                }
            }
        }
        // Fails with the set of unmapped IDs, so the message names exactly the IDs the map lacks.
        assertEquals(Set.of(), unmapped(ids));
        // The last menu of the menu bar is taken to be Help.
        JMenu help = main.getJMenuBar().getMenu(main.getJMenuBar().getMenuCount() - 1);
        // Selects the last tab of the first tabbed pane found depth-first, so that Help > This
        // view has a known topic to open.
        JTabbedPane tabs = all(main, JTabbedPane.class).get(0);
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.getTabCount() - 1));
        for (String item : new String[] { "menu.help.contents", "menu.help.current" }) {
            // Items are matched by their localised label, so the lookup follows whatever language
            // Localisation resolves.
            String label = com.elbenia.sflowtrend.core.Localisation.getText(item);
            SwingUtilities.invokeLater(Arrays.stream(help.getMenuComponents()).filter(c -> c instanceof JMenuItem m
                    && label.equals(m.getText())).map(JMenuItem.class::cast).findFirst().orElseThrow()::doClick);
            // Contents must open at the root topic. This view must open at "reports", the topic of
            // the last tab selected above.
            String expected = item.endsWith("contents") ? "sflowtrend-pro" : "reports";
            // The help window is recognised as any visible window that contains a JHelp viewer.
            Window window = await(w -> !all(w, JHelp.class).isEmpty());
            JHelp viewer = all(window, JHelp.class).get(0);
            // The viewer can set its page after the window is already visible, so the current ID
            // is polled up to 50 times at 100 ms before the assertion.
            for (int i = 0; i < 50 && !expected.equals(viewer.getModel().getCurrentID().getIDString()); i++) Thread.sleep(100);
            assertEquals(expected, viewer.getModel().getCurrentID().getIDString());
            SwingUtilities.invokeAndWait(window::dispose);
        }
    }

    /**
     * Collects the help IDs of every component below w, such as the root pane of a frame. A
     * TreeSet keeps them sorted and free of duplicates, and components with no ID are skipped.
     */
    private static Set<String> helpIds(Window w) {
        Set<String> ids = new TreeSet<>();
        for (Component c : all(w, Component.class)) {
            if (OnlineHelp.getHelpId(c) != null) ids.add(OnlineHelp.getHelpId(c));
        }
        return ids;
    }

    /** The help IDs of those given that the help set's map lacks. */
    private static Set<String> unmapped(Set<String> ids) throws Exception {
        // The help set is loaded again on each call through the class loader of OnlineHelp. An ID
        // counts as mapped when the combined map of all merged maps accepts it.
        HelpSet set = new HelpSet(null, HelpSet.findHelpSet(OnlineHelp.class.getClassLoader(), "sflowtrend.hs"));
        return ids.stream().filter(id -> !set.getCombinedMap().isValidID(id, set)).collect(Collectors.toSet());
    }

    /**
     * The set of windows visible at the time of the call; tests compare two such snapshots to find
     * a newly opened window.
     */
    private static Set<Window> visibleWindows() {
        return Arrays.stream(Window.getWindows()).filter(Window::isVisible).collect(Collectors.toSet());
    }

    /** What `-c 127.0.0.1` does: a client alone reaches the server over HTTP and lists its agents. */
    @Test
    void remoteClientConnectsOverHttpAndListsAgents() throws Exception {
        // A second, separate client beside the desktop's own. It reaches the in-process server on
        // the configured port, and isLocal being false shows it does not use the in-process path.
        LocalClient remote = new LocalClient(false);
        assertTrue(remote.connectToServer("127.0.0.1", null, false, "test"));
        assertFalse(remote.isLocal());
        assertNotNull(remote.getAgentList());
    }

    /** `-s` in a process of its own (no client, no display), reached as `-c` reaches a server: over HTTP. */
    @Test
    void serverOnlyJobServesARemoteClient() throws Exception {
        // Its own home directory and port, so the child server cannot clash with the desktop
        // program's listeners.
        Path home = Files.createTempDirectory("sft-server");
        int serverPort = TestServer.freePort();
        writeConfig(home, serverPort, "");
        // Starts the same Java runtime in headless mode with the test's class path and "-s".
        // inheritIO sends the child's output to the test's console.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dcom.elbenia.sflowtrend.homedir=" + home, "-cp",
                classPath(), SFlowTrend.class.getName(), "-s").inheritIO().start();
        try {
            RemoteServer remote = new RemoteServer(false, "127.0.0.1", serverPort, null);
            UserSession session = null;
            // Retries the login up to 120 times, 500 ms apart, about a minute, because a
            // ConnectionException means the child is not listening yet. Each attempt uses a new
            // random UUID.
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
            // destroy runs in finally, so the child JVM is stopped even when an assertion fails.
            server.destroy();
        }
    }

    /**
     * Tools > users: an empty name is refused (error shown, nothing saved); a filled-in user is added on
     * the server; then the password dialog's new password is the one the server accepts.
     */
    @Test
    void usersDialogAddsAUserAndPasswordDialogChangesIt() throws Exception {
        // The desktop's own controller, so everything the dialogs do lands on the in-process
        // server that the other tests share.
        LocalClient client = SFlowTrend.getInstance().getController();
        Frame main = mainFrame();
        // The dialog gets a copy of the users. Later checks ask the server through getUsers, not
        // this list.
        List<UserInfo> users = new ArrayList<>(client.getUsers());
        int before = users.size();
        // The constructor itself brings the dialog up (the test only waits for it to be visible),
        // so it runs later on the event thread to keep this thread free.
        SwingUtilities.invokeLater(() -> new ManageUsersDialog(main, client, users));
        Window dialog = await(w -> w instanceof ManageUsersDialog);
        press(dialog, b -> "add".equals(b.getActionCommand()));
        // The user editor is recognised as the window owned by the dialog. The error message is
        // then the window owned by the editor.
        Window editor = await(w -> w.getOwner() == dialog);
        press(editor, b -> "OK".equals(b.getText())); // all fields empty
        Window error = await(w -> w.getOwner() == editor);
        // The refused entry must not have reached the server: the user count is still the one read
        // before.
        assertEquals(before, client.getUsers().size());
        SwingUtilities.invokeAndWait(error::dispose);
        List<JTextField> fields = all(editor, JTextField.class); // name, login, password, confirm
        SwingUtilities.invokeAndWait(() -> {
            String[] values = { "Test User", "tester", "pw1", "pw1" };
            for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
            // The first combo box of the editor is the role; administrator is chosen.
            all(editor, JComboBox.class).get(0).setSelectedItem(Role.administrator);
        });
        press(editor, b -> "OK".equals(b.getText()));
        // Waits up to 10 seconds for the editor to close, which happens once the entry is
        // accepted.
        for (int i = 0; i < 100 && editor.isVisible(); i++) Thread.sleep(100);
        assertTrue(client.getUsers().stream().anyMatch(u -> u.getLogin().equals("tester")));
        // Closes the users dialog with its ok command before the password dialog opens.
        press(dialog, b -> "ok".equals(b.getActionCommand()));
        try {
            // The one-element array lets the event-thread lambdas set and reach the dialog.
            // invokeAndWait makes sure pw[0] is set before the next line uses it.
            ChangePasswordDialog[] pw = new ChangePasswordDialog[1];
            SwingUtilities.invokeAndWait(() -> pw[0] = new ChangePasswordDialog(main));
            // prompt runs later because it shows the dialog and returns only after it closes.
            SwingUtilities.invokeLater(() -> pw[0].prompt("tester"));
            await(w -> w == pw[0]);
            List<JTextField> p = all(pw[0], JTextField.class); // current, new, confirm
            SwingUtilities.invokeAndWait(() -> { p.get(0).setText("pw1"); p.get(1).setText("pw2"); p.get(2).setText("pw2"); });
            press(pw[0], b -> "OK".equals(b.getText()));
            for (int i = 0; i < 100 && pw[0].isVisible(); i++) Thread.sleep(100);
            assertFalse(pw[0].isVisible() || pw[0].isCancelled()); // accepted: PasswordAction sends it
            client.setOwnPassword("tester", pw[0].getCurrentPassword(), pw[0].getNewPassword()); // as PasswordAction
            // A new HTTP connection on the shared port proves that the server now takes "pw2" for
            // this login.
            RemoteServer remote = new RemoteServer(false, "127.0.0.1", port, null);
            assertNotNull(remote.login(UUID.randomUUID().toString(), "tester", "pw2", SFlowTrend.getRevision(), SFlowTrend.getVersion()));
        } finally {
            client.removeUser("tester"); // the other tests log in without a password
        }
    }

    /** Tools > users: an Add whose editor is closed after a saved Add adds no second row. */
    @Test
    void usersDialogClosedAddAfterASavedAddAddsNoRow() throws Exception {
        // Uses the shared controller, so the "closer" user must be removed in the finally block.
        LocalClient client = SFlowTrend.getInstance().getController();
        Frame main = mainFrame();
        List<UserInfo> users = new ArrayList<>(client.getUsers());
        SwingUtilities.invokeLater(() -> new ManageUsersDialog(main, client, users));
        Window dialog = await(w -> w instanceof ManageUsersDialog);
        try {
            press(dialog, b -> "add".equals(b.getActionCommand()));
            Window editor = await(w -> w.getOwner() == dialog);
            List<JTextField> fields = all(editor, JTextField.class); // name, login, password, confirm
            SwingUtilities.invokeAndWait(() -> {
                String[] values = { "Closed User", "closer", "pw1", "pw1" };
                for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
                all(editor, JComboBox.class).get(0).setSelectedItem(Role.administrator);
            });
            press(editor, b -> "OK".equals(b.getText()));
            for (int i = 0; i < 100 && editor.isVisible(); i++) Thread.sleep(100);
            // Row count after the first, saved Add; the closed second Add must leave it the same.
            JTable table = all(dialog, JTable.class).get(0);
            int rows = table.getRowCount();
            press(dialog, b -> "add".equals(b.getActionCommand()));
            // The second Add must bring back the same editor window object, reopened.
            await(w -> w == editor);
            // A WINDOW_CLOSING event acts as the title bar's close button does, which the test
            // cannot press because no window manager runs.
            SwingUtilities.invokeAndWait(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
            // Gives the dialog 300 ms to react to the close before the rows are counted.
            Thread.sleep(300);
            assertEquals(rows, table.getRowCount());
        } finally {
            // The finally block closes the dialog with ok and removes the saved user, leaving the
            // shared server as the other tests expect it.
            press(dialog, b -> "ok".equals(b.getActionCommand()));
            client.removeUser("closer");
        }
    }

    /** Tools > subnets: an empty name is refused; a subnet added and OK'd is saved on the server. */
    @Test
    void subnetsDialogRefusesAnEmptyNameAndSavesASubnet() throws Exception {
        LocalClient client = SFlowTrend.getInstance().getController();
        Frame main = mainFrame();
        // edit brings the dialog up, so it runs later and the test waits for the dialog to show.
        SwingUtilities.invokeLater(() -> client.getSubnetManager().edit(main));
        Window dialog = await(w -> w instanceof ConfigureSubnetsDialog);
        press(dialog, b -> "add".equals(b.getActionCommand()));
        Window editor = await(w -> w.getOwner() == dialog);
        press(editor, b -> "OK".equals(b.getText())); // name empty
        // await returns the error window owned by the editor, which is then disposed on the event
        // thread.
        SwingUtilities.invokeAndWait(await(w -> w.getOwner() == editor)::dispose);
        List<JTextField> fields = all(editor, JTextField.class); // name, address (, spinner's)
        // Index 0 is the name field and index 1 the address field; any spinner's own text field
        // comes later.
        SwingUtilities.invokeAndWait(() -> { fields.get(0).setText("lab"); fields.get(1).setText("10.1.0.0"); });
        press(editor, b -> "OK".equals(b.getText()));
        press(dialog, b -> "ok".equals(b.getActionCommand()));
        boolean saved = false;
        // The sleep sits in the loop's update part, so it runs only after a failed check: up to 50
        // checks about 100 ms apart.
        for (int i = 0; i < 50 && !saved; i++, Thread.sleep(100)) {
            saved = client.getSubnets().stream().anyMatch(n -> n.getName().equals("lab"));
        }
        assertTrue(saved);
    }

    /** Tools > subnets: closing the dialog after an earlier OK saves none of the edits made since. */
    @Test
    void subnetsDialogClosedAfterAnEarlierOkSavesNothing() throws Exception {
        LocalClient client = SFlowTrend.getInstance().getController();
        Frame main = mainFrame();
        SwingUtilities.invokeLater(() -> client.getSubnetManager().edit(main));
        Window dialog = await(w -> w instanceof ConfigureSubnetsDialog);
        // The first visit is closed with ok, and the loop waits up to 5 seconds for the dialog to
        // hide.
        press(dialog, b -> "ok".equals(b.getActionCommand()));
        for (int i = 0; i < 50 && dialog.isVisible(); i++) Thread.sleep(100);
        SwingUtilities.invokeLater(() -> client.getSubnetManager().edit(main));
        // Reopening must show the same dialog instance, so that this visit follows the earlier OK
        // on the same object.
        await(w -> w == dialog);
        press(dialog, b -> "add".equals(b.getActionCommand()));
        Window editor = await(w -> w.getOwner() == dialog);
        List<JTextField> fields = all(editor, JTextField.class); // name, address (, spinner's)
        SwingUtilities.invokeAndWait(() -> { fields.get(0).setText("closed"); fields.get(1).setText("10.2.0.0"); });
        press(editor, b -> "OK".equals(b.getText()));
        // The dialog is closed by a WINDOW_CLOSING event, not by ok, after the editor's OK has
        // accepted the new subnet.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        // Waits 2 seconds before checking, so a save started by the close would have time to reach
        // the server.
        Thread.sleep(2000);
        assertFalse(client.getSubnets().stream().anyMatch(n -> n.getName().equals("closed")));
    }

    /**
     * Tools > events: Cancel of a new action's form closes it, adds nothing and leaves the form
     * empty for the next Add; a syslog action without a server is refused; one with a server is
     * saved on the server.
     */
    @Test
    void eventsDialogCancelsANewActionAndSavesASyslogAction() throws Exception {
        LocalClient client = SFlowTrend.getInstance().getController();
        // The Tools item is found by its localised label and clicked later, since it opens a
        // dialog.
        SwingUtilities.invokeLater(toolsItem("menu.tools.eventConfig")::doClick);
        Window dialog = await(w -> w instanceof ConfigureEventsDialog);
        // Row count of the first table before the cancelled Adds, compared again after the loop.
        int rows = all(dialog, javax.swing.JTable.class).get(0).getRowCount();
        // For each action type: Add, choose the type, put "x" in every text field held by a
        // FormPanel, press Cancel, and require the editor to hide within 5 seconds.
        for (ActionType type : ActionType.values()) {
            press(dialog, b -> "add".equals(b.getActionCommand()));
            Window editor = await(w -> w.getOwner() == dialog);
            select(editor, type);
            SwingUtilities.invokeAndWait(() -> all(editor, JTextField.class).stream()
                    .filter(f -> f.getParent() instanceof FormPanel).forEach(f -> f.setText("x")));
            press(editor, b -> "Cancel".equals(b.getText()));
            for (int i = 0; i < 50 && editor.isVisible(); i++) Thread.sleep(100);
            assertFalse(editor.isVisible());
        }
        assertEquals(rows, all(dialog, javax.swing.JTable.class).get(0).getRowCount());
        press(dialog, b -> "add".equals(b.getActionCommand()));
        Window editor = await(w -> w.getOwner() == dialog);
        select(editor, ActionType.syslog);
        // The server field is taken to be the FormPanel text field with 20 columns. It must be
        // empty, which shows the "x" typed before Cancel did not carry over.
        JTextField server = all(editor, JTextField.class).stream()
                .filter(f -> f.getParent() instanceof FormPanel && f.getColumns() == 20).findFirst().orElseThrow();
        assertEquals("", server.getText());
        // The first text field of the editor holds the action's name.
        SwingUtilities.invokeAndWait(() -> all(editor, JTextField.class).get(0).setText("ev1"));
        press(editor, b -> "OK".equals(b.getText())); // no server
        // The refusal shows as a window owned by the editor; disposing it returns to the
        // still-open editor.
        SwingUtilities.invokeAndWait(await(w -> w.getOwner() == editor)::dispose);
        SwingUtilities.invokeAndWait(() -> server.setText("127.0.0.1"));
        press(editor, b -> "OK".equals(b.getText()));
        press(dialog, b -> "ok".equals(b.getActionCommand()));
        boolean saved = false;
        for (int i = 0; i < 50 && !saved; i++, Thread.sleep(100)) {
            // Saved only if the server has an action named "ev1" whose action is a
            // SyslogEventAction with the server that was typed.
            saved = client.getEventActions().stream().anyMatch(e -> e.getName().equals("ev1")
                    && e.getAction() instanceof com.elbenia.sflowtrend.event.SyslogEventAction a && a.getServer().equals("127.0.0.1"));
        }
        assertTrue(saved);
    }

    /** Chooses the action type in an event's form. */
    private static void select(Window editor, ActionType type) throws Exception {
        // The type combo is the first combo box whose first item is an ActionType; an empty combo
        // gives null there and is passed over.
        JComboBox<?> combo = all(editor, JComboBox.class).stream().filter(c -> c.getItemAt(0) instanceof ActionType).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(() -> combo.setSelectedItem(type));
    }

    /** File > Close asks to confirm the quit; cancelled, the main window stays. */
    @Test
    void fileCloseAsksToConfirm() throws Exception {
        JFrame main = (JFrame) mainFrame();
        String label = com.elbenia.sflowtrend.core.Localisation.getText("menu.file.close");
        // Menu index 0 is taken to be File; the Close item is matched by its localised label.
        JMenuItem close = (JMenuItem) Arrays.stream(main.getJMenuBar().getMenu(0).getMenuComponents())
                .filter(c -> c instanceof JMenuItem m && label.equals(m.getText())).findFirst().orElseThrow();
        SwingUtilities.invokeLater(close::doClick);
        String dontWarn = com.elbenia.sflowtrend.core.Localisation.getText("dialog.dontWarn");
        // The confirmation is recognised by a button carrying the localised "don't warn" text.
        Window confirm = await(w -> all(w, AbstractButton.class).stream().anyMatch(b -> dontWarn.equals(b.getText())));
        SwingUtilities.invokeAndWait(confirm::dispose); // as closing it: not confirmed
        // Waits 500 ms so a quit, had it been started, would have time to hide the main window.
        Thread.sleep(500);
        assertTrue(main.isVisible());
    }

    /** The client-only start's connect dialog: with HTTPS ticked, Default gives the HTTPS default port. */
    @Test
    void connectDialogDefaultGivesTheHttpsPortWhenHttpsIsTicked() throws Exception {
        JFrame main = (JFrame) mainFrame();
        // connectUsingSavedSettings shows the connect dialog and waits on it, so it runs on a
        // plain thread, off the event thread and off the test thread.
        new Thread(() -> new LocalClient(false).connectUsingSavedSettings(main, "sFlowTrend"), "connect").start();
        Window dialog = await(w -> w instanceof ConnectDialog);
        // The first check box of the connect dialog is taken to be HTTPS.
        JCheckBox https = all(dialog, JCheckBox.class).get(0);
        SwingUtilities.invokeAndWait(() -> https.setSelected(true));
        // The port spinner is looked up only after advanced has been pressed.
        press(dialog, b -> "advanced".equals(b.getActionCommand()));
        // Sets the port to 1 first, so the check after Default shows that Default changed it.
        SwingUtilities.invokeAndWait(() -> all(dialog, JSpinner.class).get(0).setValue(1));
        press(dialog, b -> "default".equals(b.getActionCommand()));
        // With HTTPS ticked, Default must give the configured HTTPS server port, not the plain
        // one.
        assertEquals(AppProps.getInt("client.https.serverPort"), all(dialog, JSpinner.class).get(0).getValue());
        press(dialog, b -> "Cancel".equals(b.getText()));
    }

    /** Tools > options: a changed setting is stored once OK is pressed. */
    @Test
    void optionsDialogSavesAChangedOption() throws Exception {
        // Reads the stored value first; the test flips it once, so the stored setting stays
        // inverted after the test.
        boolean alerts = Options.getInstance().isShowAlerts();
        SwingUtilities.invokeLater(toolsItem("menu.tools.options")::doClick);
        String label = com.elbenia.sflowtrend.core.Localisation.getText("options.showAlerts");
        Window dialog = await(w -> all(w, AbstractButton.class).stream().anyMatch(b -> label.equals(b.getText())));
        // Pressing the check box toggles it, and ok then stores the opposite of the value read
        // before.
        press(dialog, b -> label.equals(b.getText()));
        press(dialog, b -> "ok".equals(b.getActionCommand()));
        for (int i = 0; i < 50 && dialog.isVisible(); i++) Thread.sleep(100);
        assertEquals(!alerts, Options.getInstance().isShowAlerts());
    }

    /** Thresholds > global configuration: the dialog opens with the server's global default; OK saves a change. */
    @Test
    void globalThresholdDialogOpensWithTheDefaultAndSavesIt() throws Exception {
        LocalClient client = SFlowTrend.getInstance().getController();
        // The button for the global configuration is found by its action command anywhere in the
        // main window.
        AbstractButton global = all(mainFrame(), AbstractButton.class).stream()
                .filter(b -> "global".equals(b.getActionCommand())).findFirst().orElseThrow();
        SwingUtilities.invokeLater(global::doClick);
        // The threshold dialog is recognised as a visible JDialog that holds at least one spinner.
        Window dialog = await(w -> w instanceof JDialog && !all(w, JSpinner.class).isEmpty());
        JSpinner utilization = all(dialog, JSpinner.class).get(0);
        // The first spinner shows utilisation and must start at the value that getThreshold(null,
        // -1L) returns from the server.
        assertEquals(client.getThreshold(null, -1L).getThreshold().getUtilization().getValue(),
                ((Number) utilization.getValue()).longValue());
        // 55 is written and then expected back from the server once ok has closed the dialog.
        SwingUtilities.invokeAndWait(() -> utilization.setValue(55));
        press(dialog, b -> "ok".equals(b.getActionCommand()));
        for (int i = 0; i < 50 && dialog.isVisible(); i++) Thread.sleep(100);
        assertEquals(55, client.getThreshold(null, -1L).getThreshold().getUtilization().getValue());
    }

    /**
     * Finds a Tools item (menu index 1) by the localised text of the key; orElseThrow fails the
     * test if no item matches.
     */
    private static JMenuItem toolsItem(String key) throws Exception {
        String label = com.elbenia.sflowtrend.core.Localisation.getText(key);
        return Arrays.stream(((JFrame) mainFrame()).getJMenuBar().getMenu(1).getMenuComponents())
                .filter(c -> c instanceof JMenuItem m && label.equals(m.getText())).map(JMenuItem.class::cast).findFirst().orElseThrow();
    }

    /** The main window, after answering the first start's report-exceptions prompt (modal; it takes focus). */
    private static Frame mainFrame() throws Exception {
        // Presses OK in every visible dialog whose title contains "xceptions", clearing the modal
        // prompt that would otherwise keep focus from the dialogs the tests open.
        for (Window w : Window.getWindows()) {
            if (w.isVisible() && w instanceof JDialog d && d.getTitle().contains("xceptions")) press(w, b -> "OK".equals(b.getText()));
        }
        return Arrays.stream(Frame.getFrames()).filter(f -> f.isVisible() && f.getTitle().startsWith("sFlowTrend"))
                .findFirst().orElseThrow();
    }

    /**
     * Polls up to 100 times, 100 ms apart, about 10 seconds, and returns the first visible window
     * that matches. An AssertionError fails the calling test if none appears.
     */
    private static Window await(Predicate<Window> which) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) if (w.isVisible() && which.test(w)) return w;
            Thread.sleep(100);
        }
        throw new AssertionError("no such window");
    }

    private static void press(Window w, Predicate<AbstractButton> which) throws Exception {
        // The button is looked up first, so a missing button fails before any focus work.
        AbstractButton b = all(w, AbstractButton.class).stream().filter(which).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(w::toFront); // OK counts only in the focused dialog
        if (!w.isFocused()) { // no window manager here: a click on the dialog's edge gives it focus, as a user's does
            java.awt.Robot robot = new java.awt.Robot();
            // Two pixels in from the top-left corner lands on the window's edge, not on one of its
            // controls.
            robot.mouseMove(w.getX() + 2, w.getY() + 2);
            robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        }
        // Waits up to 3 seconds for focus. The click happens even if focus never comes.
        for (int i = 0; i < 30 && !w.isFocused(); i++) Thread.sleep(100);
        // The click runs later, so a modal window it opens cannot block this thread; the 300 ms
        // sleep lets its first effects happen before the caller goes on.
        SwingUtilities.invokeLater(b::doClick);
        Thread.sleep(300);
    }

    /**
     * Walks the tree depth-first in each container's component order, leaving out c itself.
     * Callers rely on this order when they take get(0) or a fixed index.
     */
    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container k) found.addAll(all(k, type));
        }
        return found;
    }

    /**
     * Builds the child JVM's class path from java.class.path plus, when the test's class loader is
     * a URLClassLoader, each of its URLs. Path.of(url.toURI()) accepts only file URLs.
     */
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
