package com.elbenia.sflowtrend.ui.dashboard;

/**
 * Classes that implement this can be displayed on the Dashboard
 */
public interface DashboardMember {
	/**
	 * Signal that up-to-date data is available for this member
	 * to consume. (Triggered after Dashboard has refreshed its BookmarkDetails)
	 */
	void newDataAvailable();
}
