package com.elbenia.sflowtrend.ui.events;

import java.util.EventListener;

/**
 * Listener told when the selected rows change.
 */
public interface RowsListener extends EventListener {
	
	/**
	 * Invoked when the rows change.
	 * @param evt the rows event
	 */
	void onRows(RowsEvent evt);
}
