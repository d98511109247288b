package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;

import java.util.prefs.Preferences;

/**
 * Special state to force dashboard panel to be shown.
 * 
 *
 */
public class DashboardTabState extends TabState {
    public static final SFlowTrendUI.TabId dashboardKind = SFlowTrendUI.TabId.dashboard;
    private static final String DASHBOARD_LABEL_KEY = "tab.state.dashboard";
    private static final String DASHBOARD_KEY = "dashboard";

    public static DashboardTabState create() {
        return new DashboardTabState();
    }

    // no target
    public Object getTarget() {
        return null;
    }
    
    // type of tab that will process
    public SFlowTrendUI.TabId getTabType() {
        return dashboardKind;
    }

    /**
     * As a default state, it is replaced in history by the next non-default dashboard state.
     */
    public boolean isDefault() {
       return true;
    }
    
    public String getSaveError() {
        return null;
    }
    
    protected void writeState(Preferences prefs) {
        // Writes a marker value so that the node is not empty and the saved state exists.
        prefs.put(DASHBOARD_KEY, DASHBOARD_KEY);
    }

    // to string
    public String toString() {
        // return a message about describing us...
        return Localisation.getText(DASHBOARD_LABEL_KEY);
    }

    public String describe() {
        return new StringBuilder(" tab state: ").append(getTabType()).toString();
    }
}
