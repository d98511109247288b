package com.elbenia.sflowtrend.ui.events;

import com.elbenia.sflowtrend.report.ReportLink;

import java.util.EventObject;

public class ItemChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Only deleted exists so far.
	 */
	public static enum ChangeType {
		deleted
	};

	private ReportLink item;
	private ChangeType change;

	public ItemChangeEvent(Object source, ReportLink item, ChangeType change) {
		super(source);
		this.item = item;
		this.change = change;
	}
	
	public ReportLink getItem()
	{
		return item;
	}

	public ChangeType getChange() {
		return change;
	}
}
