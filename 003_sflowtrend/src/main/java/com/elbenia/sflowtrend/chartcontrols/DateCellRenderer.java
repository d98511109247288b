/*
 * Formats Date list values with a FlexibleDateFormat and passes the resulting text to a wrapped
 * renderer, so each cell's appearance comes from that delegate.
 */
package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.support.FlexibleDateFormat;

import java.awt.Component;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

class DateCellRenderer implements ListCellRenderer {
	private final ListCellRenderer delegate;
	
	private DateFormat dateFormat = new FlexibleDateFormat(0, -1, true, true, false);
	
	public DateCellRenderer(final ListCellRenderer delegate) {
		this.delegate = delegate;
	}

	@Override
	public Component getListCellRendererComponent(final JList list,
			final Object value, final int index, final boolean isSelected,
			final boolean cellHasFocus) {
		
		// A null value is rendered as an empty string; any other value must be a Date, or the cast
		// throws ClassCastException.
		return delegate.getListCellRendererComponent(list, value == null ? "" : dateFormat.format((Date) value), index, isSelected, cellHasFocus);
	}
}
