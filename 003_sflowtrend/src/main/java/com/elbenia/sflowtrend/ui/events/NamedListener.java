package com.elbenia.sflowtrend.ui.events;

import java.util.EventListener;

/**
 * Listener told when a named role value changes.
 */
public interface NamedListener extends EventListener {
	
	/**
	 * Invoked when a named value changes.
	 * @param evt the named event
	 */
	void onNamedValue(NamedEvent evt);
}
