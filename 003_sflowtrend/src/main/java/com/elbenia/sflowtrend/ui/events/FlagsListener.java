package com.elbenia.sflowtrend.ui.events;

import java.util.EventListener;

/**
 * Listener told when any flag in a FlagsEvent changes.
 */
public interface FlagsListener extends EventListener {
	
	/**
	 * Invoked when any flag changes.
	 * @param evt the flags event
	 */
	void onFlagsChanged(FlagsEvent evt);
}
