/*
 * Shows four agent views, built from the same ui and client, as tabs of one tabbed pane, and acts
 * itself as an AgentView that passes calls on to them. Most queries and actions, such as tab
 * count, clear, refresh, sort index and column spec, go only to the currently selected tab, while
 * apply, setHelpTopic and flag changes are sent to every tab. getTab chooses a tab by its TabId or
 * by which tab accepts a given state, switches to it, and then delegates to it. getTab and the
 * tab-change listener share the updating flag, so a switch made in code is not reported back to
 * the ui as a user's tab choice.
 */
package com.elbenia.sflowtrend.ui.circles;

import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.ui.events.FlagsEvent;
import com.elbenia.sflowtrend.ui.events.FlagsListener;
import com.elbenia.sflowtrend.ui.events.RowsEvent;
import com.elbenia.sflowtrend.ui.events.RowsListener;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabbedPanel extends JPanel implements AgentView, FlagsListener, RowsListener {
    private static final long serialVersionUID = 1L;
    private final JTabbedPane tabs;
    /**
     * True except while getTab changes the selection itself; the change listener reads it to tell
     * a user's tab click, which is forwarded to ui.selectTab, from a switch made in code.
     */
    private boolean updating = true;
 
    
    public TabbedPanel(final SFlowTrendUI ui, final LocalClient client, int maxFlows, int defaultNCircles, int circleRows) {
        setLayout(new BorderLayout());
        setOpaque(false);
        tabs = new JTabbedPane();
        add(tabs,BorderLayout.CENTER); 
        InterfacesTab interfacesTab = new InterfacesTab(ui,client);
        interfacesTab.setOpaque(false);
        tabs.add(interfacesTab.getColumnSpec().getTitle(),interfacesTab); 
        ChartPanel2 countersTab = ChartPanel2.newCountersPanel(ui, client);
        countersTab.setOpaque(false);
        tabs.add(countersTab.getColumnSpec().getTitle(),countersTab); 
        ChartPanel2 flowsTab = ChartPanel2.newFlowsPanel(ui, client,maxFlows);
        flowsTab.setOpaque(false);
        tabs.add(flowsTab.getColumnSpec().getTitle(),flowsTab);
        CirclesPanel circlesTab = new CirclesPanel(ui, client, defaultNCircles,circleRows); 
        circlesTab.setOpaque(false);
        tabs.add(circlesTab.getColumnSpec().getTitle(),circlesTab); 
        tabs.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent ce) {
                if (updating) ui.selectTab(getSelectedTab2().getColumnSpec());
            }
        });
        client.getAgentModel().addServiceListener(this);
        registerWithNetwork();
    }
    
    private void registerWithNetwork() {
        OnlineHelp.setHelpId(this,"network");
    }
   
    
    /**
     * Builds one TabId per tab, in the order the tabs were added, by asking each child view for
     * its column spec; with the constructor's four tabs this gives four keys.
     */
    public TabId[] getTabKeys() {
        final int citem = tabs.getTabCount();
        final TabId[] keys = new TabId[citem];
        for (int i = 0; i < citem; i++) {
            final AgentView tab = (AgentView)tabs.getComponent(i);
            keys[i] = tab.getColumnSpec();
        }
        return keys;
    } 
    
    private AgentView getSelectedTab2() {
        AgentView tab = (AgentView)tabs.getSelectedComponent();
        return tab;
    }
    
    @Override
    public void apply(ServerInfo source) {
        final int citem = tabs.getTabCount();
        for (int i = 0; i < citem; i++) {
            final AgentView tab = (AgentView)tabs.getComponentAt(i);
            tab.apply(source);
        }
    }
    
    @Override
    public void setHelpTopic(IntPair topic) {
        final int citem = tabs.getTabCount();
        for (int i = 0; i < citem; i++) {
            final AgentView tab = (AgentView)tabs.getComponentAt(i);
            tab.setHelpTopic(topic);
        }
    }    
    
    @Override
    public TabState getTab(final TabId id, final TabState state) {
        AgentView tab = null;
        if (state != null && id != null) {
            tab = findTabByKey(id);
            if (tab == null) {
                // specific tab type does not exist...try to use current tab
                tab = getSelectedTab2();
                boolean selected = tab.isSelected(state);
                if (!selected) {
                    tab = findTabForTarget(state);
                }
            }
            // if there is no other tab available, use the selected tab
            if (tab == null) tab = getSelectedTab2();
        } else {
            tab = getSelectedTab2();
        }
        if (tab != getSelectedTab2()) {
            // Clearing the flag around setSelectedComponent stops the change listener from calling
            // ui.selectTab, which would otherwise lead back into tab selection while this call is
            // still running.
            updating = false; // avoid recursion
            tabs.setSelectedComponent((Component)tab);
            updating = true;
        }
        return tab.getTab(id, state);
        
    }
    
    @Override
    public int getTabCount() {
        AgentView tab = getSelectedTab2();
        return tab.getTabCount();
    }
    
    @Override
    public void clear() {
        AgentView tab = getSelectedTab2();
        tab.clear();
    }
    
    @Override
    public void getPlaceholder() {
        AgentView tab = getSelectedTab2();
        tab.getPlaceholder();
    }

    @Override
    public TabId getColumnSpec() {
        AgentView tab = getSelectedTab2();
        return tab.getColumnSpec();
    }

    @Override
    public TabState getSelectedTab() {
        AgentView tab = getSelectedTab2();
        // Returns null when no tab is selected, instead of calling a method on a null tab.
        return tab == null ? null : tab.getSelectedTab();
    }
    
    @Override
    public boolean isSelected(TabState state) {
        // Uses the same chain as getTab: a tab with the state's type, then the selected tab, then
        // any tab that accepts the state. Unlike getTab, state must not be null here.
        AgentView tab = findTabByKey(state.getTabType());
        if (tab != null) return true;
        tab = getSelectedTab2(); // check current tab
        if (tab.isSelected(state)) return true;
        // see if we can find someone else who knows the given state
        tab = findTabForTarget(state);
        return tab != null;
    }

    @Override
    public boolean getSortIndex() {
        AgentView tab = getSelectedTab2();
        return tab.getSortIndex();
    }

    @Override
    public void refresh() {
        AgentView tab = getSelectedTab2();
        tab.refresh();
    }
    
    @Override
    public void onRows(RowsEvent event) {
        // Row events are ignored while the panel is not on screen, and only the selected tab is
        // refreshed.
        if (isShowing()) refresh();
    }
    
    @Override
    public void onFlagsChanged(FlagsEvent event) {
        // Tabs that do not implement FlagsListener are skipped.
        final int citem = tabs.getTabCount();
        for (int i = 0; i < citem; i++) {
            Component item = tabs.getComponentAt(i);
            if (item instanceof FlagsListener) 
                 ((FlagsListener)item).onFlagsChanged(event);
        }
    }

    @Override
    public ArrayList<Pair<String,String>> getTabLabels(TabState state) {
        // A null state gives null. Keys are compared by reference, and the loop does not stop at
        // the first match, so the last matching tab wins; if no tab matches, the result is null.
        if (state == null) return null;
        // find the correct tab (not necessarily the selected tab)
        AgentView tab = null;
        TabId id = state.getTabType();
        final int citem = tabs.getTabCount();
        for (int i = 0; i < citem; i++) {
            final AgentView item = (AgentView)tabs.getComponentAt(i);
            if (item.getColumnSpec() == id) {
                tab = item;
            }
        }
        // return the labels
        if (tab != null) return tab.getTabLabels(state);
        return null;
        
    }
    
    /**
     * Returns the first tab whose key is the same object as key, or null if there is none.
     */
    private AgentView findTabByKey(final TabId key) {
        final int citem = tabs.getTabCount();
        for (int i = 0; i < citem; i++) {
            final AgentView item = (AgentView)tabs.getComponentAt(i);
            if (item.getColumnSpec() == key) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * Returns the first tab, in tab order, whose isSelected accepts the state, or null; getTab and
     * isSelected use this as a fallback.
     */
    private AgentView findTabForTarget(final TabState state) {
        final int citem = tabs.getTabCount();
        for (int i = 0; i < citem; i++) {
            final AgentView item = (AgentView)tabs.getComponentAt(i);
            if (item.isSelected(state)) {
                return item;
            }
        }
        return null;
    }
 
}
