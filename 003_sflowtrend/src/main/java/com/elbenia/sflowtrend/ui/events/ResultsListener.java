package com.elbenia.sflowtrend.ui.events;

import java.util.EventListener;

/**
 * Listener that receives a list of subnet results.
 */
public interface ResultsListener extends EventListener {
	
	/**
	 * Invoked with a list of results.
	 * @param evt the results event
	 */
	void onResults(ResultsEvent evt);
}
