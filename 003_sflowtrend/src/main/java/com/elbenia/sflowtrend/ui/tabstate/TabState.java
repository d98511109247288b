/*
 * Base of all tab states, which save themselves into a Preferences node and are rebuilt from one.
 * savePreferences writes the tab type under the tab key before the subclass's own keys, and
 * createState reads that key back to pick the subclass constructor. TabStateLoader wraps
 * createState for the layout loader, first renaming some stored tab types in the node.
 */
package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.layout.PreferencesSavable;
import com.elbenia.sflowtrend.ui.layout.StateLoader;

import java.net.UnknownHostException;
import java.util.prefs.Preferences;

import javax.swing.SortOrder;

/** Tab state saved to and restored from preferences */
public abstract class TabState implements PreferencesSavable {

    static final String tabKey = "tab";
    /**
     * Holds two mode numbers given at construction. Only the combination tabMode 0 with viewMode 1
     * triggers the renaming of stored tab types.
     */
    static class TabStateLoader implements StateLoader {

        private int tabMode = 0;
        private int viewMode = 0;
        
        public TabStateLoader(int tabMode, int viewMode) {
            this.tabMode = tabMode;
            this.viewMode = viewMode;
        }

        @Override
        public PreferencesSavable load(Preferences prefs) throws IllegalArgumentException {
            
            String savedTab = prefs.get(tabKey, null);
            // A node without a tab key yields no state instead of an error.
            if(savedTab == null) return null;
            
            // Change an older saved tab type to its current one before restoring the tab state.
            if(tabMode == 0 && viewMode == 1) {
                // charts and wireless become flows, and hostStats becomes hostCharts only when the
                // node's view key is charts. Both the tab key and the chart type key are
                // rewritten, so the constructor reads a consistent type.
                if(savedTab.equals("charts") || savedTab.equals("wireless"))
                {
                    prefs.put(tabKey, TabId.flows.name());
                    prefs.put(ChartTabState.typeKey, TabId.flows.name());
                }
                else if(savedTab.equals("hostStats")) {
                    String sSavedView = prefs.get("view", null);
                    if(sSavedView != null && sSavedView.equals("charts")) {
                        prefs.put(tabKey, TabId.hostCharts.name());
                        prefs.put(ChartTabState.typeKey, TabId.hostCharts.name());
                    }
                }
            }
            
            TabState tab = createState(prefs);

            // Write back the tab type of a restored flows tab.
            if(tab != null && tabMode == 0 && viewMode == 1 && tab.getTabType() == TabId.flows)
                prefs.put(tabKey, tab.getTabType().name());

            return tab;
        }
    }

    static final String TAB_STATE_PREFIX = "tab.state.";
    
	/**
	 * Dispatches on the stored tab type; a missing key makes valueOf throw NullPointerException.
	 * UnknownHostException from the agent-based constructors is rewrapped as
	 * IllegalArgumentException, and tab types without a case are rejected.
	 */
	static TabState createState(Preferences prefs) 
	throws IllegalArgumentException {
		TabId tabType = TabId.valueOf(prefs.get(tabKey, null));
		try {
			switch(tabType) {
			case circles: return new ClusterTabState(prefs);
			case dashboard: return DashboardTabState.create();
			case interfaces: return new InterfacesTabState(prefs);
			case thresholds: return new ViewTabState(prefs);
			case reports: return new ReportsTabState(prefs);
			case hostCharts: return new HostTabState(prefs);
            case hostStats: return new HostStatsTabState(prefs);
			case events: return new EventsTabState(prefs);
			case servicesCounters:
			case servicesFlows: return new ServiceTabState(prefs); 
			case flows:
			case counters:
				return new ChartTabState(prefs);
			default:
				throw new IllegalArgumentException("TabState.createState unknown TabType: " + tabType.name());					
			}
		} catch(UnknownHostException ex) { throw new IllegalArgumentException("TabState.createState: " + ex); }
	}

    public static String sortOrderLabel(SortOrder sortOrder) {
		// sortOrder must be non-null, since a switch on null throws NullPointerException. Any
		// order not listed falls through to the unsorted label.
		switch(sortOrder) {
        case ASCENDING:
        	return Localisation.getText(TAB_STATE_PREFIX + "ascending");
        case DESCENDING:
        	return Localisation.getText(TAB_STATE_PREFIX + "descending");
        case UNSORTED:
        	return Localisation.getText(TAB_STATE_PREFIX + "unsorted");
		}
		String unknown = Localisation.getText(TAB_STATE_PREFIX + "unsorted");
		return unknown;
	}

	public abstract Object getTarget();

	public abstract TabId getTabType();
	abstract boolean isDefault();
	public abstract String getSaveError();

	@Override
	public void savePreferences(Preferences prefs) throws IllegalArgumentException {
		// The tab key goes first so that createState can choose the right class when it reads the
		// node back.
		prefs.put(tabKey, getTabType().name());
		writeState(prefs);
	}
	protected abstract void writeState(Preferences prefs);
	public abstract String describe();
}
