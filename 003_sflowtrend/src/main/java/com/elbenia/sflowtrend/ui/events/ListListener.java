package com.elbenia.sflowtrend.ui.events;

import java.util.EventListener;

/**
 * Listener for list changes; note that it receives a ColumnsEvent.
 */
public interface ListListener extends EventListener {
	
	/**
	 * Invoked when the list changes.
	 * @param evt the list event
	 */
	void onListChanged(ColumnsEvent evt);
}
