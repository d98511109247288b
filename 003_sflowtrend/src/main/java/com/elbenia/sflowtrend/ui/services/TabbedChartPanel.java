/*
 * Wraps a counters panel and a flows panel for services in a tabbed pane and presents them as one
 * AgentView. Most calls are forwarded to the selected tab. apply, setHelpTopic and flag changes go
 * to every tab, and getTabLabels goes to the tab whose column spec matches. A tab switch by the
 * user is reported to ui.selectTab. The syncing flag suppresses that report while getTab changes
 * the selection itself. Agent data changes and service row changes refresh the selected tab, but
 * only while this panel is showing.
 */
package com.elbenia.sflowtrend.ui.services;

import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.events.FlagsEvent;
import com.elbenia.sflowtrend.ui.events.FlagsListener;
import com.elbenia.sflowtrend.ui.events.ItemsEvent;
import com.elbenia.sflowtrend.ui.events.ItemsListener;
import com.elbenia.sflowtrend.ui.events.RowsEvent;
import com.elbenia.sflowtrend.ui.events.RowsListener;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabbedChartPanel extends JPanel
implements AgentView, FlagsListener {
    private static final long serialVersionUID = 1L;
    private final JTabbedPane tabs;

    /**
     * True except during getTab's own change of tab selection.
     */
    private boolean syncing = true;

    public TabbedChartPanel(final SFlowTrendUI ui,
            final LocalClient client,
            int servicesDashboardRate) {
        super();
        setLayout(new BorderLayout());
        setOpaque(false);
        tabs = new JTabbedPane();
        add(tabs, BorderLayout.CENTER);

        // Tabs are added counters first, then flows, each titled from its column spec's title.
        ServicesChartsPanel counts =
                ServicesChartsPanel.forCounters(ui, client);
        counts.setOpaque(false);
        tabs.add(counts.getColumnSpec().getTitle(), counts);
        ServicesChartsPanel flows =
                ServicesChartsPanel.forFlows(ui, client, servicesDashboardRate);
        flows.setOpaque(false);
        tabs.add(flows.getColumnSpec().getTitle(), flows);

        tabs.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent ev) {
                // Skipped when getTab changes the tab itself, so the UI is not told about a
                // selection it requested.
                if (syncing) {
                    ui.selectTab(selectedTab().getColumnSpec());
                }
            }
        });

        ClientAgentController agentModel = client.getAgentModel();
        agentModel.addDataListener(new ItemsListener() {
            @Override
            public void onItemsChanged(final ItemsEvent event) {
                // A hidden panel is not refreshed by data changes.
                if (isShowing()) {
                    refresh();
                }
            }
        });
        agentModel.addServiceListener(new RowsListener() {
            @Override
            public void onRows(final RowsEvent event) {
                if (isShowing()) {
                    refresh();
                }
            }
        });

        initName();
    }

    private void initName() {
        OnlineHelp.setHelpId(this, "services");
    }

    /**
     * Returns the column spec of each tab in tab order.
     */
    public TabId[] tabTypes() {
        final int n = tabs.getTabCount();
        TabId[] tabIds = new TabId[n];
        for (int i = 0; i < n; i++) {
            tabIds[i] = ((AgentView) tabs.getComponent(i)).getColumnSpec();
        }
        return tabIds;
    }

    /**
     * Get the component.
     *
     * @return The selected AgentView.
     */
    private AgentView selectedTab() {
        return ((AgentView) tabs.getSelectedComponent());
    }

    /**
     * Unlike most calls here, server settings go to every tab, not just the selected one.
     */
    @Override
    public void apply(final ServerInfo serverInfo) {
        final int n = tabs.getTabCount();
        for (int i = 0; i < n; i++) {
            ((AgentView) tabs.getComponentAt(i)).apply(serverInfo);
        }
    }

    @Override
    public void setHelpTopic(final IntPair iface) {
        final int n = tabs.getTabCount();
        for (int i = 0; i < n; i++) {
            ((AgentView) tabs.getComponentAt(i)).setHelpTopic(iface);
        }
    }

    /**
     * Picks the panel in this order: the tab whose column spec equals tabId; else the selected tab
     * if it accepts ts; else the first tab that accepts ts; else the selected tab. With a null
     * tabId or ts, the selected tab is used. The choice is selected in the pane before the request
     * is forwarded to it.
     */
    @Override
    public TabState getTab(final TabId tabId, final TabState ts) {
        AgentView panel = null;
        if (ts != null && tabId != null) {
            panel = tabForType(tabId);

            if (panel == null) {
                // look at the last selected tab and the contents of ts
                panel = selectedTab();
                if (!panel.isSelected(ts)) {
                    panel = tabForQuery(ts);
                }
            }

            if (panel == null) {
                panel = selectedTab();
            }
        } else {
            panel = selectedTab();
        }

        if (panel != selectedTab()) {
            // Selecting programmatically fires stateChanged; clearing syncing first keeps it from
            // calling ui.selectTab.
            syncing = false;
            tabs.setSelectedComponent((Component) panel);
            syncing = true;
        }
        return panel.getTab(tabId, ts);
    }

    @Override
    public int getTabCount() {
        return selectedTab().getTabCount();
    }

    @Override
    public void clear() {
        selectedTab().clear();
    }

    @Override
    public void getPlaceholder() {
        selectedTab().getPlaceholder();
    }

    @Override
    public TabId getColumnSpec() {
        return selectedTab().getColumnSpec();
    }

    @Override
    public TabState getSelectedTab() {
        AgentView av = selectedTab();
        // Only this delegate allows for no selected tab; the others call the selected tab
        // directly.
        return (av == null) ? null : av.getSelectedTab();
    }

    /**
     * ts must not be non-null; it matches if any tab has its tab type, if the selected tab accepts
     * it, or if any tab accepts it.
     */
    @Override
    public boolean isSelected(final TabState ts) {
        if (tabForType(ts.getTabType()) != null) {
            return true;
        }
        if (selectedTab().isSelected(ts)) {
            return true;
        }
        return tabForQuery(ts) != null;
    }

    @Override
    public boolean getSortIndex() {
        return selectedTab().getSortIndex();
    }

    @Override
    public void refresh() {
        selectedTab().refresh();
    }

    /**
     * A null ts gives null. If several tabs share the type, the last one wins, whereas tabForType
     * returns the first.
     */
    @Override
    public ArrayList<Pair<String, String>> getTabLabels(final TabState ts) {
        if (ts == null) {
            return null;
        }

        final TabId tabId = ts.getTabType();
        AgentView selected = null;
        final int n = tabs.getTabCount();
        for (int i = 0; i < n; i++) {
            AgentView panel = (AgentView) tabs.getComponentAt(i);
            if (panel.getColumnSpec() == tabId) {
                selected = panel;
            }
        }
        if (selected != null) {
            return selected.getTabLabels(ts);
        }
        return null;
    }

    private AgentView tabForType(final TabId tabId) {
        final int n = tabs.getTabCount();
        for (int i = 0; i < n; i++) {
            AgentView panel = (AgentView) tabs.getComponentAt(i);
            if (panel.getColumnSpec() == tabId) {
                return panel;
            }
        }
        return null;
    }

    private AgentView tabForQuery(final TabState ts) {
        final int n = tabs.getTabCount();
        for (int i = 0; i < n; i++) {
            AgentView panel = (AgentView) tabs.getComponentAt(i);
            if (panel.isSelected(ts)) {
                return panel;
            }
        }
        return null;
    }

    /**
     * Only tab components that implement FlagsListener receive the event.
     */
    @Override
    public void onFlagsChanged(final FlagsEvent flags) {
        final int n = tabs.getTabCount();
        for (int i = 0; i < n; i++) {
            Component comp = tabs.getComponentAt(i);
            if (comp instanceof FlagsListener) {
                ((FlagsListener) comp).onFlagsChanged(flags);
            }
        }
    }
}
