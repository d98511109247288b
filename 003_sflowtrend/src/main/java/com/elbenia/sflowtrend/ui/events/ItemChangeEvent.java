/*
 * Reports a change to one ReportInstance; ChangeType currently has the single value deleted.
 */
package com.elbenia.sflowtrend.ui.events;

import com.elbenia.sflowtrend.report.ReportInstance;

import java.util.EventObject;

public class ItemChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public static enum ChangeType {
		deleted
	};

	private ReportInstance item;
	private ChangeType change;

	/**
	 * Item and change are stored exactly as passed, with no null checks.
	 */
	public ItemChangeEvent(Object source, ReportInstance item, ChangeType change) {
		super(source);
		this.item = item;
		this.change = change;
	}
	
	public ReportInstance getItem()
	{
		return item;
	}

	public ChangeType getChange() {
		return change;
	}
}
