/*
 * Carries ClientSFlowAgent items to ItemsListener handlers as a read-only, naturally sorted list;
 * a null list becomes an empty one.
 */
package com.elbenia.sflowtrend.ui.events;

import com.elbenia.sflowtrend.ui.ClientSFlowAgent;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

public class ItemsEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final List<ClientSFlowAgent> items;

	public ItemsEvent(Object source, List<ClientSFlowAgent> list) {
		super(source);
		if (list == null)
			items = Collections.emptyList();
		else {
			// Sorts the caller's own list in place, so the sender sees the new order too.
			Collections.sort(list);
			items = Collections.unmodifiableList(list);
		}
	}

	public List<ClientSFlowAgent> getItems() {
		return items;
	}
}
