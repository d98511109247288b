/*
 * Turns query rows into flows, keeps the largest and gives each host a cluster. Painting then
 * places the clusters on one circle and the hosts on small circles around them, recording each
 * host's point. A click is resolved against the points recorded by the most recent paint, so
 * setData, paintComponent and the mouse listener share the flows, clusterOf, isSource and places
 * state.
 */
package com.elbenia.sflowtrend.circles;

import com.elbenia.sflowtrend.chart.list.ItemEvent2;
import com.elbenia.sflowtrend.chart.list.ItemEvent2.ItemListener2;
import com.elbenia.sflowtrend.query.FieldType;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query2.QueryResults;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.jfree.chart.ChartColor;

/**
 * The circles view of the largest flows: the clusters (subnets, countries or switches) sit on a
 * large circle, each cluster's hosts on a small circle around it, and each flow is a line between
 * its two hosts, as thick as it is large. Clicking a host tells the listener its address.
 */
public class CirclesChart extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Cluster colours come from JFreeChart's default paint sequence, and colour() wraps any index
     * into it.
     */
    private static final Paint[] PALETTE = ChartColor.createDefaultPaintArray();

    /**
     * One row of the results: both ends, their clusters (null when there is no cluster column) and
     * the size used for sorting and stroke width.
     */
    private static class Flow {
        String source, dest;
        String sourceCluster, destCluster;
        double value;
    }

    private final int maxFlows;
    private final FieldType hostType;
    private final int[] colourOrder;
    private final Font titleFont, labelFont, axisFont;
    private final List<Flow> flows = new ArrayList<Flow>();
    /** host -> cluster, and each cluster's hosts, in order of appearance */
    private final Map<String, String> clusterOf = new LinkedHashMap<String, String>();
    /**
     * Each host's screen point from the last paint; it is rebuilt on every paint and read by click
     * hit tests.
     */
    private final Map<String, Point2D> places = new LinkedHashMap<String, Point2D>();
    private final Map<String, Boolean> isSource = new LinkedHashMap<String, Boolean>();
    private ChartFields fields;
    private boolean showClusters, showHosts;
    private String title, subtitle;
    private ItemListener2 listener;

    /**
     * @param maxFlows the most flows drawn
     * @param hostType the field type of the hosts a click reports
     * @param colourOrder the order of the cluster colours
     */
    public CirclesChart(int maxFlows, ChartFields fields, String key, boolean showClusters, boolean showHosts, FieldType hostType,
            int[] colourOrder, Font titleFont, Font labelFont, Font axisFont, Font legendFont) {
        this.maxFlows = maxFlows;
        this.fields = fields;
        this.showClusters = showClusters;
        this.showHosts = showHosts;
        this.hostType = hostType;
        this.colourOrder = colourOrder;
        this.titleFont = titleFont;
        this.labelFont = labelFont;
        this.axisFont = axisFont;
        setOpaque(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                String host = hostAt(e.getX(), e.getY());
                // Only address hosts are reported, and a miss or a missing listener is ignored.
                if (host == null || listener == null || hostType != FieldType.address) return;
                // The host's first role picks the source or destination field, so a host that is
                // both reports the role it had first.
                MetricDimension field = isSource.get(host) ? CirclesChart.this.fields.sourceField : CirclesChart.this.fields.destField;
                listener.itemClicked(new ItemEvent2(CirclesChart.this, new MetricDimension[] { field }, new String[] { host }));
            }
        });
    }

    public void setActionListener(ItemListener2 listener) {
        this.listener = listener;
    }

    public void setTitle(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        repaint();
    }

    /**
     * Shows the flows of the results, the largest first.
     *
     * @param key the cluster name of hosts with no cluster, e.g. "nonip"
     */
    public void setData(QueryResults results, ChartFields fields, String key, boolean showClusters, boolean showHosts) {
        this.fields = fields;
        this.showClusters = showClusters;
        this.showHosts = showHosts;
        flows.clear();
        clusterOf.clear();
        isSource.clear();
        for (QueryResults.Row row : results) {
            // Any failure while reading a row, runtime errors included, drops only that row, and
            // the loop goes on.
            try {
                Flow flow = new Flow();
                flow.source = row.getString(fields.sourceKey);
                flow.dest = row.getString(fields.destKey);
                flow.value = row.getDouble(fields.value);
                flow.sourceCluster = fields.sourceCluster == null ? null : row.getString(fields.sourceCluster);
                flow.destCluster = fields.destCluster == null ? null : row.getString(fields.destCluster);
                flows.add(flow);
            } catch (QueryUnknownFieldException | RuntimeException e) {
                // a row without both ends or a size is not a flow
            }
        }
        // Largest first, so trimming from the end keeps the biggest: with maxFlows 3, sizes 5, 9,
        // 1, 7 keep 9, 7, 5.
        flows.sort((a, b) -> Double.compare(b.value, a.value));
        while (flows.size() > maxFlows) flows.remove(flows.size() - 1);
        // Only kept flows give hosts a cluster, so a host seen only in trimmed flows is never
        // placed.
        for (Flow flow : flows) {
            cluster(flow.source, flow.sourceCluster, key, true);
            cluster(flow.dest, flow.destCluster, key, false);
        }
        repaint();
    }

    private void cluster(String host, String cluster, String key, boolean source) {
        // The first cluster seen for a host wins; a null or empty cluster falls back to key, so
        // all such hosts share one cluster.
        if (!clusterOf.containsKey(host)) clusterOf.put(host, cluster == null || cluster.isEmpty() ? key : cluster);
        if (!isSource.containsKey(host)) isSource.put(host, source);
    }

    private String hostAt(int x, int y) {
        for (Map.Entry<String, Point2D> e : places.entrySet()) {
            // The first host in insertion order within 6 pixels is hit; before the first paint,
            // places is empty and nothing is hit.
            if (e.getValue().distance(x, y) <= 6) return e.getKey();
        }
        return null;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // top grows by each title line drawn, which moves the circle's centre down and shrinks its
        // radius.
        int top = 0;
        if (title != null) {
            if (titleFont != null) g2.setFont(titleFont);
            top = g2.getFontMetrics().getHeight();
            g2.setColor(Color.black);
            g2.drawString(title, 5, top);
            if (subtitle != null) {
                if (axisFont != null) g2.setFont(axisFont);
                top += g2.getFontMetrics().getHeight();
                g2.drawString(subtitle, 5, top);
            }
        }
        // Distinct clusters in first-appearance order; a cluster's index here fixes both its angle
        // and its colour.
        List<String> clusters = new ArrayList<String>(new java.util.LinkedHashSet<String>(clusterOf.values()));
        double cx = getWidth() / 2.0, cy = (getHeight() + top) / 2.0;
        // Half the smaller side of the area below the title, less a 40-pixel margin, at least 10:
        // 600 by 400 with a 20-pixel title gives 380/2 - 40 = 150.
        double radius = Math.max(10, Math.min(getWidth(), getHeight() - top) / 2.0 - 40);
        // At most a third of the large radius and a quarter of the arc between clusters, at least
        // 8: radius 150 with 6 clusters gives min(50, 39.3).
        double small = Math.max(8, Math.min(radius / 3, radius * Math.PI / Math.max(1, clusters.size()) / 2));
        places.clear();
        for (int c = 0; c < clusters.size(); c++) {
            // Clusters are spaced evenly from the rightmost point, and with y growing downward
            // they run clockwise.
            double a = 2 * Math.PI * c / clusters.size();
            double x = cx + radius * Math.cos(a), y = cy + radius * Math.sin(a);
            List<String> hosts = new ArrayList<String>();
            for (Map.Entry<String, String> e : clusterOf.entrySet()) if (e.getValue().equals(clusters.get(c))) hosts.add(e.getKey());
            for (int h = 0; h < hosts.size(); h++) {
                double b = 2 * Math.PI * h / hosts.size();
                places.put(hosts.get(h), new Point2D.Double(x + small * Math.cos(b), y + small * Math.sin(b)));
            }
            g2.setPaint(colour(c));
            g2.drawOval((int) (x - small), (int) (y - small), (int) (2 * small), (int) (2 * small));
            if (showClusters) {
                if (labelFont != null) g2.setFont(labelFont);
                g2.drawString(clusters.get(c), (int) (x - small), (int) (y - small - 3));
            }
        }
        // The sorted first flow holds the maximum; the 1e-9 floor avoids dividing by zero when all
        // sizes are 0.
        double max = flows.isEmpty() ? 1 : Math.max(flows.get(0).value, 1e-9);
        for (Flow f : flows) {
            Point2D s = places.get(f.source), d = places.get(f.dest);
            if (s == null || d == null) continue;
            g2.setPaint(colour(clusters.indexOf(clusterOf.get(f.source))));
            // Stroke width runs from 1 to 6 in proportion to size, so a flow half the largest is
            // drawn 3.5 wide.
            g2.setStroke(new BasicStroke((float) (1 + 5 * f.value / max)));
            g2.drawLine((int) s.getX(), (int) s.getY(), (int) d.getX(), (int) d.getY());
        }
        g2.setStroke(new BasicStroke(1));
        for (Map.Entry<String, Point2D> e : places.entrySet()) {
            Point2D p = e.getValue();
            g2.setColor(Color.darkGray);
            g2.fillOval((int) p.getX() - 4, (int) p.getY() - 4, 8, 8);
            if (showHosts) g2.drawString(e.getKey(), (int) p.getX() + 6, (int) p.getY() + 4);
        }
        g2.dispose();
    }

    private Paint colour(int cluster) {
        // With a colour order, cluster c takes entry c mod its length plus one per full pass: with
        // {2, 0, 1}, cluster 4 maps to 0 + 1 = 1.
        int i = colourOrder == null || colourOrder.length == 0 ? cluster : colourOrder[cluster % colourOrder.length] + cluster / colourOrder.length;
        // The absolute value and modulo keep the index inside the palette, so colours repeat when
        // there are more clusters than paints.
        return PALETTE[Math.abs(i) % PALETTE.length];
    }
}
