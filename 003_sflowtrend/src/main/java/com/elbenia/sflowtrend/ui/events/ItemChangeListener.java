package com.elbenia.sflowtrend.ui.events;

import java.util.EventListener;

/**
 * Listener told when a report link changes.
 */
public interface ItemChangeListener extends EventListener {
	
	/**
	 * Invoked when an item changes.
	 * @param evt the item change event
	 */
	void onItemChanged(ItemChangeEvent evt);
}
