/*
 * Carries Selection rows to RowsListener handlers as a read-only, naturally sorted list; a null
 * list becomes an empty one.
 */
package com.elbenia.sflowtrend.ui.events;

import com.elbenia.sflowtrend.ui.Selection;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

public class RowsEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final List<Selection> rows;

	public RowsEvent(Object source, List<Selection> list) {
		super(source);
		if (list == null)
			rows = Collections.emptyList();
		else {
			// Sorts the caller's own list in place, so the sender sees the new order too.
			Collections.sort(list);
			rows = Collections.unmodifiableList(list);
		}
	}

	public List<Selection> getRows() {
		return rows;
	}
}
