/*
 * Puts the host stats panel and the host charts panel in a JTabbedPane and acts as one AgentView
 * over both. Many calls go only to the selected tab, while setHelpTopic, apply and flag changes go
 * to every tab. getTab picks the child that should handle a requested tab state and switches to it
 * with propagateTabChanges cleared, so the navigator is not told about a switch it requested; it
 * then passes the request to that child. Tab switches made by the user are still reported to the
 * navigator through the change listener.
 */
package com.elbenia.sflowtrend.ui.hoststats;

import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.events.FlagsEvent;
import com.elbenia.sflowtrend.ui.events.FlagsListener;
import com.elbenia.sflowtrend.ui.events.ItemsEvent;
import com.elbenia.sflowtrend.ui.events.ItemsListener;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HostTabs extends JPanel implements AgentView, FlagsListener, ItemsListener{

	private static final long serialVersionUID = 1L;
	
	private final JTabbedPane tabs;
	/**
	 * Cleared only while getTab changes the selected tab itself.
	 */
	private boolean propagateTabChanges = true;
	
	public HostTabs(final SFlowTrendUI navigator, LocalClient session, int mode){
		
		setLayout(new BorderLayout());
		setOpaque(false);
		
		// tabs
		tabs = new JTabbedPane();		
		add(tabs, BorderLayout.CENTER);
		
		HostStatsPanel hostStatsPanel = new HostStatsPanel(navigator, session);
        hostStatsPanel.setOpaque(false);
        // Stats comes first and charts second; findTab and findTabAccepting search the tabs in
        // this order.
        tabs.add(hostStatsPanel.getColumnSpec().getTitle(), hostStatsPanel);
        
        HostChartsPanel hostPanel = new HostChartsPanel(navigator, session, mode);
        hostPanel.setOpaque(false);
        tabs.add(hostPanel.getColumnSpec().getTitle(), hostPanel);
        
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				// A tab switch tells the navigator which view kind is now active.
				if (propagateTabChanges)
					navigator.selectTab(getSelectedTab3().getColumnSpec());
			}
		});

		// Item changes from the agent model reach onItemsChanged, which refreshes the selected tab
		// while visible.
		session.getAgentModel().addDataListener(this);

		tagComponent();
	}

    private void tagComponent() {
        OnlineHelp.setHelpId(this, "hosts");
    }
	
	/**
	 * Returns each tab's column spec in tab order.
	 */
	public TabId[] getViewKinds(){
		int tabCount = tabs.getTabCount();
		TabId[] tabIdList = new TabId[tabCount];
		
		for(int index = 0; index < tabCount; index++){				
			AgentView agentView = (AgentView) tabs.getComponent(index);
			tabIdList[index] = agentView.getColumnSpec();
		}	
		return tabIdList;
	}
	
	private AgentView getSelectedTab3(){		
		return ((AgentView) tabs.getSelectedComponent());	
	}

	@Override
	public TabState getTab(TabId variant, TabState requested) {
	
		AgentView agentView = null;
		
		// The handler is the tab whose column spec equals variant. Failing that, it is the
		// selected tab if that tab accepts the request, else the first tab that accepts it, else
		// the selected tab. For example, variant hostStats goes straight to the stats panel even
		// while charts is showing.
		if(requested != null && variant != null){		
			
			agentView = findTab(variant);
			
			if(agentView == null){ 
				agentView = getSelectedTab3();
			
				if(!agentView.isSelected(requested))
					agentView = findTabAccepting(requested);
			}
			
			if(agentView == null)
				agentView = getSelectedTab3();
		}else{
			agentView = getSelectedTab3();
		}		
	
		// The selection change fires the change listener, so propagation is turned off around it.
		if(agentView != getSelectedTab3()){
			propagateTabChanges = false;
			tabs.setSelectedComponent((Component) agentView);
			propagateTabChanges = true;
		}
		return agentView.getTab(variant, requested);
	}
	
	@Override
	public int getTabCount() {
		return getSelectedTab3().getTabCount();
	}
	
	@Override
	public void clear() {
		getSelectedTab3().clear();
	}

	@Override
	public void getPlaceholder() {
		getSelectedTab3().getPlaceholder();		
	}

	@Override
	public TabId getColumnSpec() {	
		return getSelectedTab3().getColumnSpec();
	}

	@Override
	public TabState getSelectedTab() {
		AgentView agentView = getSelectedTab3();
		return (agentView == null) ? null : agentView.getSelectedTab();
	}

	@Override
	public ArrayList<Pair<String, String>> getTabLabels(TabState tab) {		
		// Labels come from the child whose column spec equals the tab's type; if several match the
		// last one is used, and with none the result is null.
		if (tab == null)
			return null;
		
		TabId tabType = tab.getTabType();
		
		AgentView hostTab = null;
		
		int tabCount = tabs.getTabCount();
		for(int index = 0; index < tabCount; index++){
			AgentView agentTab = (AgentView)tabs.getComponentAt(index);
			
			if(agentTab.getColumnSpec() == tabType)
				hostTab = agentTab;
		}
		
		return (hostTab != null) ? hostTab.getTabLabels(tab) : null;
		
	}

	@Override
	public boolean isSelected(TabState tab) {	
		
		// The tab is accepted if any child has its type, or the selected child accepts it, or any
		// other child does, which is the same order getTab uses.
		AgentView agentTab = findTab(tab.getTabType());
		if(agentTab != null)			
			return true;
		
		AgentView selectedTab = getSelectedTab3();
		if (selectedTab.isSelected(tab))
			return true;
		
		agentTab = findTabAccepting(tab);
		if(agentTab != null)
			return true;
		
		return false;
	}
	
	private AgentView findTab(TabId tabToFind){
		int tabCount = tabs.getTabCount();
		for(int index = 0; index < tabCount; index++){							
			AgentView agentTab = (AgentView)tabs.getComponentAt(index);
			if(agentTab.getColumnSpec() == tabToFind)
				return agentTab;
		}	
		return null;
	}
	
	private AgentView findTabAccepting(TabState requestedTab){
		int tabCount = tabs.getTabCount();
		for(int index = 0; index < tabCount; index++){
			AgentView agentTab = (AgentView)tabs.getComponentAt(index);
			
			if(agentTab.isSelected(requestedTab))
				return agentTab;
		}	
		return null;
	}

	@Override
	public boolean getSortIndex() {
		return getSelectedTab3().getSortIndex();
	}

	@Override
	public void refresh() {
		getSelectedTab3().refresh();
	}

	@Override
	public void setHelpTopic(IntPair helpTopic) {
		int tabCount = tabs.getTabCount();
		for(int index = 0; index < tabCount; index++)
			((AgentView)tabs.getComponentAt(index)).setHelpTopic(helpTopic);
	}

	@Override
	public void apply(ServerInfo serverInfo) {
		int tabCount = tabs.getTabCount();
		for(int index = 0; index < tabCount; index++)
			((AgentView)tabs.getComponentAt(index)).apply(serverInfo);
	}
	
	//////
	//
	// FlagsListener
	//
	////
	@Override
	public void onFlagsChanged(FlagsEvent evt) {

		// Forwarded only to children that implement FlagsListener.
		int tabCount = tabs.getTabCount();
		for(int index = 0; index < tabCount; index++){
			Component comp = tabs.getComponentAt(index);
			if (comp instanceof FlagsListener)
				((FlagsListener) comp).onFlagsChanged(evt);
		}
	}

	//////
	//
	// ItemsListener
	//
	////	
	@Override
	public void onItemsChanged(ItemsEvent e) {
		// Refreshes the selected tab, and only while this container is visible.
		if(isShowing())
			refresh();	
	}
	
}
