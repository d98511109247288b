package com.elbenia.sflowtrend.ui.events;

import java.util.EventListener;

/**
 * Listener that receives a NodesEvent.
 */
public interface NodesListener extends EventListener {
	
	/**
	 * Invoked when the list changes.
	 * @param evt the list event
	 */
	void onNodes(NodesEvent evt);
}
