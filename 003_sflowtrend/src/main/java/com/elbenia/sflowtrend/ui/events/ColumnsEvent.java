/*
 * Carries ServicesHost columns to ListListener handlers as a read-only, naturally sorted list; a
 * null list becomes an empty one.
 */
package com.elbenia.sflowtrend.ui.events;

import com.elbenia.sflowtrend.ui.ServicesHost;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

public class ColumnsEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final List<ServicesHost> columns;

	public ColumnsEvent(Object source, List<ServicesHost> list) {
		super(source);
		if (list == null)
			columns = Collections.emptyList();
		else {
			// Sorts the caller's own list in place, so the sender sees the new order too.
			Collections.sort(list);
			columns = Collections.unmodifiableList(list);
		}
	}

	public List<ServicesHost> getColumns() {
		return columns;
	}
}
