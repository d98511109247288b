package com.elbenia.sflowtrend.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.TestServer;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.api.model.AgentConfigInfo;
import com.elbenia.sflowtrend.cache.SampleReceiver;
import com.elbenia.sflowtrend.cache.ThresholdFeedTest;
import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.event.IfCountersThresholdCriteria;
import com.elbenia.sflowtrend.event.Severity;
import com.elbenia.sflowtrend.event.SyslogEventAction;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.records.DatagramDecoder;
import com.elbenia.sflowtrend.records.SFlowDataReader;
import com.elbenia.sflowtrend.support.SyslogSender.SyslogFacility;
import com.elbenia.sflowtrend.threshold.IfCountersThreshold;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.server.LocalServer;
import com.elbenia.sflowtrend.ui.dialogs.LicenseDialog;
import com.elbenia.sflowtrend.ui.dialogs.ReportResultDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop's own start (server and client in one process, unlicensed) under Xvfb; two agents
 * (127.0.0.1 and .2, added through the server's agent list) give five minutes of flow samples,
 * interface counters, host-a's host counters, its HTTP counters and requests, decoded straight into the server's
 * SampleReceiver (collection is off unlicensed), and go on a minute at a time while the server's clock
 * moves; 127.0.0.1's interface 7 runs over its utilization threshold from the fifth minute. Each tab of
 * the main window is selected in turn through SFlowTrendUI.selectTab and must show without an exception
 * reaching the EDT or the internal-error log; the dashboard's top-N, the interfaces and thresholds tabs
 * and the interface's trend chart show the fed interface over its threshold, the flows chart and the
 * circles (by subnet, then by switch) the fed flows, the host tabs host-a's CPU, the services tabs its
 * GETs, the events tab lists the crossing, and the reports tab runs a built-in report over the fed sources, a row each.
 */
public class TabsTest {

    static final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    static SFlowTrendUI ui;
    static SampleReceiver receiver;
    static AggregatorSpec database;
    static IfCountersThreshold threshold = ThresholdFeedTest.utilizationOnly();
    static long first;
    static int minutes;
    static int[] seq = new int[3];
    static long octets = 1000;

    /** A datagram from agent 127.0.0.{agent}: one UDP flow sample of 10.1.1.{src} to port dstPort, 1 in 400. */
    static byte[] flow(int agent, int seq, int src, int dstPort, int frameLength) throws Exception {
        return com.elbenia.sflowtrend.query2.QueryRunTest.flow(0x7f000000 | agent, seq, src, dstPort, frameLength, 400 * seq);
    }

    /** A datagram from agent 127.0.0.{agent}: generic interface counters for ifIndex 7, 100 Mbit/s. */
    public static byte[] counters(int agent, long octetsIn) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : new int[] {5, 1, 0x7f000000 | agent, 0, 1, 1000, 1, 2, 12 + 8 + 88, 1, 7, 1, 1, 88, 7, 6}) {
            out.writeInt(v);
        }
        out.writeLong(100000000L);
        out.writeInt(1);
        out.writeInt(1);
        out.writeLong(octetsIn);
        out.write(new byte[24 + 8 + 24]);
        return bytes.toByteArray();
    }

    /**
     * A datagram from agent 127.0.0.1: counters of physical host host-a (entity 1): host_descr (x86_64,
     * linux 5.15), host_cpu after {m} minutes of 60 s each, 30% user, 10% system, 60% idle (load 1.5),
     * host_memory of 8 GiB, 2 GiB free, 1 GiB buffers, 1 GiB cache.
     */
    static byte[] host(int m) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : new int[] {5, 1, 0x7f000001, 0, m + 1, 1000, 1, 2, 12 + 52 + 76 + 80, m + 1, 0x02000001, 3, 2000, 44, 6}) {
            out.writeInt(v);
        }
        out.writeBytes("host-a\0\0");
        out.writeLong(0x3f1b6c2e8a4d4e8bL);
        out.writeLong(0x9c1a0d2e4f6a8b10L);
        for (int v : new int[] {3, 2, 4}) {
            out.writeInt(v);
        }
        out.writeBytes("5.15");
        for (int v : new int[] {2003, 68, Float.floatToIntBits(1.5f), Float.floatToIntBits(1.25f), Float.floatToIntBits(1f),
                2, 200, 1, 2400, 60 * m, 18000 * m, 0, 6000 * m, 36000 * m, 0, 0, 0, 1000 * m, 2000 * m, 2004, 72}) {
            out.writeInt(v);
        }
        for (long v : new long[] {8L << 30, 2L << 30, 0, 1L << 30, 1L << 30, 4L << 30, 4L << 30, 0, 0}) {
            out.writeLong(v);
        }
        return bytes.toByteArray();
    }

    /**
     * A datagram from agent 127.0.0.1: the HTTP counters of service 1 on host-a (its parent), after
     * {m} minutes of 100 GETs a minute, 90 answered 2xx and 10 4xx.
     */
    static byte[] http(int m) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : new int[] {5, 1, 0x7f000001, 0, m + 1, 1000, 1, 2, 12 + 68 + 16, m + 1, 0x03000001, 2, 2201, 60,
                0, 100 * m, 0, 0, 0, 0, 0, 0, 0, 0, 90 * m, 0, 10 * m, 0, 0, 2002, 8, 2, 1}) {
            out.writeInt(v);
        }
        return bytes.toByteArray();
    }

    /** A datagram from agent 127.0.0.1: one GET of /index.html to host-a's HTTP service, answered 200, 1 in 10. */
    static byte[] request(int seq) throws Exception {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(record);
        r.writeInt(2);
        r.writeInt(1001);
        for (String text : new String[] {"/index.html", "host-a", "", "test", "", "", "text/html"}) {
            r.writeInt(text.length());
            r.writeBytes(text);
            r.write(new byte[(4 - text.length() % 4) % 4]);
        }
        r.writeLong(100);
        r.writeLong(1000);
        r.writeInt(500);
        r.writeInt(200);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : new int[] {5, 1, 0x7f000001, 0, 100 + seq, 1000, 1, 1, 32 + 8 + record.size(), seq, 0x03000001, 10, 10 * seq, 0, 0, 0, 1, 2206, record.size()}) {
            out.writeInt(v);
        }
        out.write(record.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * Minute m of the samples, closed as the server's update task closes it; from the fifth minute on,
     * 750,000,000 octets a minute arrive on agent 1's interface 7: all of 100 Mbit/s.
     */
    static void minute(int m) throws Exception {
        int[][] samples = { {1, 9, 53, 64}, {1, 1, 53, 500}, {1, 3, 53, 300}, {1, 5, 80, 400}, {2, 9, 53, 64}, {2, 7, 53, 100} };
        for (int[] s : samples) {
            decode(receiver, flow(s[0], ++seq[s[0]], s[1], s[2], s[3]));
        }
        octets += m < 4 ? 75000000L : 750000000L;
        decode(receiver, counters(1, octets));
        decode(receiver, counters(2, 1000 + 7500000L * m));
        decode(receiver, host(m));
        decode(receiver, http(m));
        decode(receiver, request(m + 1));
        if (m == 0) {
            database.setThreshold(agent(1).getAgentAddress(), 7, threshold);
        }
        receiver.setDate(new Date(first + (m + 1) * 60000L));
        database.getListeners().forEach(listener -> listener.flush());
    }

    static void decode(SampleReceiver receiver, byte[] d) throws Exception {
        new DatagramDecoder(new SFlowDataReader(d, d.length, 0)).decode(receiver,
                Set.of(agent(1).getAgentAddress(), agent(2).getAgentAddress()), new HashMap<>());
    }

    /** The cells of the tables under c, a row a line. */
    static String text(Component c) {
        StringBuilder b = new StringBuilder();
        if (c instanceof JTable t) {
            for (int r = 0; r < t.getRowCount(); r++) {
                for (int col = 0; col < t.getColumnCount(); col++) {
                    b.append(t.getValueAt(r, col)).append(' ');
                }
                b.append('\n');
            }
        }
        if (c instanceof Container p) {
            for (Component child : p.getComponents()) {
                b.append(text(child));
            }
        }
        return b.toString();
    }

    /** The bars of the category charts under c, a chart a line: its name, then key=value. */
    static String bars(Component c) {
        StringBuilder b = new StringBuilder();
        if (c instanceof org.jfree.chart.ChartPanel p && p.getChart() != null
                && p.getChart().getPlot() instanceof org.jfree.chart.plot.CategoryPlot plot && plot.getDataset() != null) {
            b.append(p.getName()).append(':');
            for (Object k : plot.getDataset().getColumnKeys()) {
                b.append(' ').append(k).append('=').append(plot.getDataset().getValue(0, plot.getDataset().getColumnIndex((Comparable) k)));
            }
            b.append(" \n");
        }
        if (c instanceof Container p) {
            for (Component child : p.getComponents()) {
                b.append(bars(child));
            }
        }
        return b.toString();
    }

    /** The first component under c of the given type that p accepts, or null. */
    static <T extends Component> T find(Component c, Class<T> type, java.util.function.Predicate<T> p) {
        if (type.isInstance(c) && p.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container parent) {
            for (Component child : parent.getComponents()) {
                T t = find(child, type, p);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** What shown gives on the EDT once done accepts it, or after 30 s (the client's queries run in the background). */
    static String await(java.util.function.Predicate<String> done, java.util.concurrent.Callable<Object> shown) throws Exception {
        String[] now = new String[1];
        for (int i = 0; i < 120; i++) {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    now[0] = String.valueOf(shown.call());
                } catch (Exception e) {
                    now[0] = e.toString();
                }
            });
            if (done.test(now[0])) {
                break;
            }
            Thread.sleep(500);
        }
        return now[0];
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
        // collection is off unlicensed: the decoded samples go straight into the server's receiver
        receiver = (SampleReceiver) ThresholdFeedTest.field(server, "receiver");
        database = (AggregatorSpec) ThresholdFeedTest.field(server, "database");
        server.deleteEvent(new EventAction("tabs", new IfCountersThresholdCriteria(true, Severity.warning,
                agent(1).getAgentAddress(), 7L, null), new SyslogEventAction("127.0.0.1", 1, SyslogFacility.local3)));
        // the host stats tab, asked first, shows one minute: it is asked before the server's clock moves on
        if (System.currentTimeMillis() % 60000 > 30000) {
            Thread.sleep(60000 - System.currentTimeMillis() % 60000);
        }
        first = new com.elbenia.sflowtrend.query.MinuteDate().getTime() - 5 * 60000L;
        receiver.setDate(new Date(first));
        while (minutes < 5) {
            minute(minutes++);
        }
        Thread.sleep(2000);
        assertEquals(2, client.getAgentList().size());
    }

    /** Tools > Switch config opens on the fed agents and lists each with its state. */
    @Test
    void switchConfigListsTheAgents() throws Exception {
        javax.swing.JFrame main = (javax.swing.JFrame) SwingUtilities.getWindowAncestor((Component) ui.getTab(SFlowTrendUI.TabId.dashboard));
        String label = com.elbenia.sflowtrend.core.Localisation.getText("menu.tools.switchConfig");
        javax.swing.JMenuItem item = (javax.swing.JMenuItem) Arrays.stream(main.getJMenuBar().getMenu(1).getMenuComponents())
                .filter(c -> c instanceof javax.swing.JMenuItem m && label.equals(m.getText())).findFirst().orElseThrow();
        SwingUtilities.invokeLater(item::doClick);
        String rows = await(t -> t.contains("127.0.0.2"), () -> text(Arrays.stream(Window.getWindows())
                .filter(w -> w.isVisible() && w instanceof javax.swing.JDialog && find(w, JTable.class, t -> true) != null).findFirst().orElse(null)));
        assertTrue(rows.contains("127.0.0.1") && rows.contains("127.0.0.2"), rows + Arrays.stream(Window.getWindows())
                .filter(Window::isVisible).map(w -> w.getClass().getName()).toList() + errors);
        assertEquals(List.of(), errors);
        for (Window w : Window.getWindows()) {
            if (w.isVisible() && w instanceof javax.swing.JDialog && find(w, JTable.class, t -> true) != null) SwingUtilities.invokeAndWait(w::dispose);
        }
    }

    /** What `-c 127.0.0.1` does: a client alone runs the top sources over HTTP and reads the fed sources back. */
    @Test
    void remoteClientRunsAQueryOverHttp() throws Exception {
        LocalClient remote = new LocalClient(false);
        assertTrue(remote.connectToServer("127.0.0.1", null, false, "test"));
        Set<String> sources = new java.util.TreeSet<>();
        for (com.elbenia.sflowtrend.query2.QueryResults.Row row : remote.runMultiAgentQuery(com.elbenia.sflowtrend.query2.ReportType.topSources,
                new Date(first), new com.elbenia.sflowtrend.query.MinuteDate(), 0, null, null, com.elbenia.sflowtrend.query.Metric.bits,
                10, null, null, false, null)) {
            sources.add(row.getString(com.elbenia.sflowtrend.query.SFlowField.srcAddr));
        }
        assertEquals("[10.1.1.1, 10.1.1.3, 10.1.1.5, 10.1.1.7, 10.1.1.9]", sources.toString());
    }

    /** As the counters tab loads it: interface 7 over two minutes, then a live load of the next two. The chart keeps the period's three points. */
    @Test
    void aLiveChartKeepsThePointsOfItsPeriod() throws Exception {
        long[] loads = { first, first + 2 * 60000L, first + 4 * 60000L };
        com.elbenia.sflowtrend.chart.CounterChartPanel chart = new com.elbenia.sflowtrend.chart.CounterChartPanel(
                new com.elbenia.sflowtrend.ui.layout.TimePeriod(new Date(loads[0]), new Date(loads[1]), 0, 1, false).getIntervalCount(),
                true, null, null, "", "", null, null, null, null, null, null, "");
        for (int i = 0; i < 2; i++) {
            com.elbenia.sflowtrend.query2.QueryResults r = SFlowTrend.getInstance().getController().runSingleInterfaceQuery(
                    com.elbenia.sflowtrend.query2.ReportType.counters, new Date(loads[i]), new Date(loads[i + 1]), 60000,
                    agent(1).getAgentAddress(), 7, ChartColumn.bits.getUnitType(), 10, null, null, false, new com.elbenia.sflowtrend.query.SFlowField[0]);
            chart.getModel().setData(r, new ConfigSnapshot(r.getFieldMetadata()));
        }
        org.jfree.data.xy.XYDataset ds = find(chart, org.jfree.chart.ChartPanel.class, p -> true).getChart().getXYPlot().getDataset();
        assertEquals(3 + " " + (first + 2 * 60000L), ds.getItemCount(0) + " " + (long) ds.getXValue(0, 0));
    }

    @Test
    void eachTabOpensWithoutException() throws Exception {
        List<SFlowTrendUI.TabId> ids = new ArrayList<>(List.of(SFlowTrendUI.TabId.values()));
        ids.remove(SFlowTrendUI.TabId.hostStats);
        ids.add(0, SFlowTrendUI.TabId.hostStats);
        for (SFlowTrendUI.TabId id : ids) {
            AgentView tab = ui.getTab(id);
            if (tab == null) {
                continue;
            }
            // the tabs show the minutes up to the server's clock: the samples go on to it, a minute at a time
            while (first + (minutes + 1) * 60000L <= new com.elbenia.sflowtrend.query.MinuteDate().getTime()) {
                minute(minutes++);
            }
            SwingUtilities.invokeAndWait(() -> ui.selectTab(id));
            Thread.sleep(2000);
            SwingUtilities.invokeAndWait(() -> { });
            Component c = (Component) tab;
            assertTrue(c.isShowing(), id.name());
            assertSame(tab, ((JTabbedPane) c.getParent()).getSelectedComponent(), id.name());
            assertEquals(List.of(), errors, id.name());
            String[] shown = new String[1];
            // interface 7 of agent 127.0.0.1 at 100 Mbit/s, its utilization (100%) over the threshold (50%)
            if (id == SFlowTrendUI.TabId.interfaces || id == SFlowTrendUI.TabId.thresholds) {
                String row = id == SFlowTrendUI.TabId.interfaces ? "7 100M" : "7 100M magnitude = 100,";
                shown[0] = await(t -> t.contains(row), () -> text(c));
                assertTrue(shown[0].contains(row), shown[0]);
            }
            // host-a's HTTP service: 100 GETs a minute
            if (id == SFlowTrendUI.TabId.servicesCounters) {
                assertEquals("host-a 9 1.666 1.666", await(shows -> shows.endsWith("6"), () -> {
                    org.jfree.data.xy.XYDataset d = find(c, org.jfree.chart.ChartPanel.class, Component::isShowing).getChart().getXYPlot().getDataset();
                    int get = d.indexOf("GET");
                    return find(c, com.elbenia.sflowtrend.chartcontrols.HostComboBox.class, Component::isShowing).getSelectedItem()
                            + " " + d.getSeriesCount() + " " + d.getYValue(get, 0) + " " + d.getYValue(get, d.getItemCount(get) - 1);
                }));
            }
            // host-a's HTTP service's top methods: its GETs
            if (id == SFlowTrendUI.TabId.servicesFlows) {
                assertEquals("[GET]", await(k -> k.equals("[GET]"), () -> {
                    org.jfree.data.xy.XYDataset d = find(c, org.jfree.chart.ChartPanel.class, Component::isShowing).getChart().getXYPlot().getDataset();
                    List<Comparable<?>> keys = new ArrayList<>();
                    for (int i = 0; i < d.getSeriesCount(); i++) {
                        keys.add(d.getSeriesKey(i));
                    }
                    return keys;
                }));
            }
            // the crossing's event, listed beside the system events
            if (id == SFlowTrendUI.TabId.events) {
                String event = Localisation.getText("event.severity.critical") + " " + Localisation.getText("event.criteria.ifCounters");
                shown[0] = await(t -> t.contains(event), () -> text(c));
                assertTrue(shown[0].contains(event), shown[0]);
                // its message names the interface, which has no ifName, by its ifIndex
                assertTrue(shown[0].contains("127.0.0.1>7 "), shown[0]);
            }
            // the top-N utilization chart: 127.0.0.1's interface 7 (100%) first
            if (id == SFlowTrendUI.TabId.dashboard) {
                String top = Localisation.getText("dashboard.chart.utilSummary") + ": 127.0.0.1>7=100.0 ";
                shown[0] = await(t -> t.contains(top), () -> bars(c));
                assertTrue(shown[0].contains(top), shown[0]);
                // the overall utilization gauge: the busiest agent's 100%
                assertEquals("100", await(v -> v.equals("100"), () -> find(c, com.elbenia.sflowtrend.chartcontrols.ThresholdSlider.class, Component::isShowing).getValue()));
            }
            // the top sources over the five minutes, a series each
            if (id == SFlowTrendUI.TabId.flows) {
                SwingUtilities.invokeAndWait(() -> find(c, com.elbenia.sflowtrend.chartcontrols.FlowSelectorPanel.class, Component::isShowing)
                        .setSelectedItem(ClientSFlowAgent.agentAll));
                assertEquals("[10.1.1.1, 10.1.1.3, 10.1.1.5, 10.1.1.7, 10.1.1.9]", await(k -> k.contains("7"), () -> {
                    org.jfree.data.xy.XYDataset ds = find(c, org.jfree.chart.ChartPanel.class, Component::isShowing).getChart().getXYPlot().getDataset();
                    Set<Comparable<?>> keys = new java.util.TreeSet<>();
                    for (int i = 0; i < ds.getSeriesCount(); i++) {
                        keys.add(ds.getSeriesKey(i));
                    }
                    return keys.toString();
                }));
            }
            // the circles draw the samples' five flows
            if (id == SFlowTrendUI.TabId.circles) {
                assertEquals("5", await(n -> n.equals("5"),
                        () -> ((List<?>) ThresholdFeedTest.field(find(c, com.elbenia.sflowtrend.circles.CirclesChart.class, Component::isShowing), "flows")).size()));
                // clustered by switch: no sample carries a MAC address, so no flow is located on a switch port
                SwingUtilities.invokeAndWait(() -> find(c, javax.swing.JComboBox.class, b -> b.isShowing()
                        && b.getItemAt(0) == com.elbenia.sflowtrend.ui.circles.CirclesPanel.ClusterMode.subnet)
                        .setSelectedItem(com.elbenia.sflowtrend.ui.circles.CirclesPanel.ClusterMode.switchAgent));
                assertEquals("[unknown]", await(k -> k.equals("[unknown]"), () -> new java.util.TreeSet<Object>(((java.util.Map<?, ?>)
                        ThresholdFeedTest.field(find(c, com.elbenia.sflowtrend.circles.CirclesChart.class, Component::isShowing), "clusterOf")).values())));
                assertEquals(List.of(), errors, id.name());
            }
            // interface 7's utilization trend: 10% a minute, then 100%
            if (id == SFlowTrendUI.TabId.counters) {
                SwingUtilities.invokeAndWait(() -> {
                    com.elbenia.sflowtrend.chartcontrols.InterfaceComboBox box = find(c, com.elbenia.sflowtrend.chartcontrols.InterfaceComboBox.class, Component::isShowing);
                    for (int i = 0; i < box.getItemCount(); i++) {
                        if (box.getItemAt(i).getIndex() == 7) {
                            box.setSelectedIndex(i);
                        }
                    }
                });
                Thread.sleep(2000);
                Object charts = ThresholdFeedTest.field(find(c, com.elbenia.sflowtrend.ui.circles.ChartPanel2.class, Component::isShowing), "chartCombo");
                SwingUtilities.invokeAndWait(() -> ((javax.swing.JComboBox<?>) charts).setSelectedItem(ChartType.utilization));
                shown[0] = await(u -> u.endsWith("100.0]"), () -> {
                    List<Double> util = new ArrayList<>();
                    org.jfree.data.xy.XYDataset ds = find(c, org.jfree.chart.ChartPanel.class, Component::isShowing).getChart().getXYPlot().getDataset();
                    for (int i = 0; i < ds.getItemCount(0); i++) {
                        util.add(ds.getYValue(0, i));
                    }
                    return util;
                });
                // then 100% in each minute the clock has passed since
                assertTrue(shown[0].startsWith("[10.0, 10.0, 10.0, 100.0"), shown[0]);
            }
            // host-a's CPU row: load 1.5, 2 running, 1 CPU, 40% busy (30% user, 10% system)
            if (id == SFlowTrendUI.TabId.hostStats) {
                javax.swing.JTree tree = find(c, javax.swing.JTree.class, t -> true);
                shown[0] = await(row -> row.contains("host-a"), () -> tree.getPathForRow(0).getLastPathComponent());
                assertTrue(shown[0].contains("[host-a, 1.5, 2, 1, 40.0, 30.0, 10.0,"), shown[0]);
            }
            // host-a's CPU chart: six utilization series, 30% user and 10% system each minute
            if (id == SFlowTrendUI.TabId.hostCharts) {
                assertEquals("6 30.0 10.0", await(d -> d.equals("6 30.0 10.0"), () -> {
                    org.jfree.data.xy.XYDataset d = find(c, org.jfree.chart.ChartPanel.class, p -> true).getChart().getXYPlot().getDataset();
                    return d.getSeriesCount() + " " + d.getYValue(0, 0) + " " + d.getYValue(2, 0);
                }));
            }
            // the built-in "Top sources" report, run through the tab's own run button, shows the fed sources
            if (id == SFlowTrendUI.TabId.reports) {
                SwingUtilities.invokeAndWait(() -> {
                    javax.swing.JTree tree = find(c, javax.swing.JTree.class, t -> true);
                    tree.expandRow(0);
                    for (int r = 0; r < tree.getRowCount(); r++) {
                        if (tree.getPathForRow(r).getLastPathComponent().toString().equals("Top sources")) {
                            tree.setSelectionRow(r);
                        }
                    }
                });
                Thread.sleep(1000);
                SwingUtilities.invokeAndWait(() -> find(c, javax.swing.AbstractButton.class,
                        b -> b.isShowing() && b.getActionCommand().startsWith("run")).doClick());
                Window result = null;
                for (int i = 0; i < 300 && result == null; i++) {
                    Thread.sleep(100);
                    result = Arrays.stream(Window.getWindows()).filter(w -> w instanceof ReportResultDialog && w.isVisible())
                            .findFirst().orElse(null);
                }
                assertNotNull(result, id.name());
                String html = find(result, org.xhtmlrenderer.simple.XHTMLPanel.class, p -> true).getDocument()
                        .getDocumentElement().getTextContent();
                // no interval: one row a source over the whole hour, not one a minute
                assertTrue(html.contains("Top sources") && html.split("10\\.1\\.1\\.1", -1).length == 2, html);
                assertEquals(List.of(), errors, id.name());
            }
        }
    }
}
