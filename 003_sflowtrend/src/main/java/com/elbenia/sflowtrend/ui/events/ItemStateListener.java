package com.elbenia.sflowtrend.ui.events;

import java.util.EventListener;

/**
 * Listener told when one item's state flag changes.
 */
public interface ItemStateListener extends EventListener {
	
	/**
	 * Invoked when an item's state changes.
	 * @param evt the item state event
	 */
	void onItemState(ItemStateEvent evt);
}
