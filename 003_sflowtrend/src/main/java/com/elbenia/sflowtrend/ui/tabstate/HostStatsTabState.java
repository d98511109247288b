/*
 * State of the host statistics tab, holding only the selected statistics category, saved under a
 * single key.
 */
package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.hoststats.HostStatCategory;

import java.util.prefs.Preferences;

public class HostStatsTabState extends TabState {

	private static final String STATS_TYPE_KEY = "statsType";
	private HostStatCategory statsType;
	
	public HostStatsTabState(HostStatCategory statsType) { this.statsType = statsType; }
	public HostStatsTabState(Preferences prefs) 
	throws IllegalArgumentException, NullPointerException {
		// The category is required. A missing key makes valueOf throw NullPointerException and an
		// unknown name throws IllegalArgumentException; createState lets both propagate.
		statsType = HostStatCategory.valueOf(prefs.get(STATS_TYPE_KEY, null));
	}
	
	public HostStatCategory getStatsType() { return statsType; }
	
	@Override
	public Object getTarget() { return null; }
	
	@Override
	public TabId getTabType() { return TabId.hostStats; }

	@Override
	public boolean isDefault() { return false; }
	
	@Override
	public String describe() {
		StringBuilder triple = new StringBuilder();
		triple.append(" tab state: ").append(getTabType()).append(',');
		triple.append(statsType);
		return triple.toString();
	}
	
	@Override
	public String toString() { 
		// A null category gives an empty label argument.
		return Localisation.getText(TAB_STATE_PREFIX + getTabType().name(), statsType == null ? "" : statsType.toString()); 
	}
	
	@Override
	public String getSaveError(){ return null; }
	
	@Override
	protected void writeState(Preferences prefs) {
		// statsType must be non-null when saving, since its name is taken directly.
		prefs.put(STATS_TYPE_KEY, statsType.name());
	}
}
