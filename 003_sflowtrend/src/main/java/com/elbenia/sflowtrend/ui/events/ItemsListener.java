package com.elbenia.sflowtrend.ui.events;

import java.util.EventListener;

/**
 * Listener told when the items list changes.
 */
public interface ItemsListener extends EventListener {
	
	/**
	 * Invoked when the items list changes.
	 * @param evt the items event
	 */
	void onItemsChanged(ItemsEvent evt);
}
