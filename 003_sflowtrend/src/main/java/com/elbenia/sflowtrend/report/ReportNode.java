package com.elbenia.sflowtrend.report;

/**
 * The tree node interface of a report section. Currently it only
 * provides a means to rename a report section.
 *
 */
public interface ReportNode
{
	/**
	 * Return the name of the report section.
	 */
	String getName();
	
	
	/**
	 * Change the name of the report section.
	 * @param name the new name to assign to the report section.
	 */
	void setName(String name);
}
