/*
 * Delivers SubnetInfo results to ResultsListener handlers, turning a null list into an empty one.
 */
package com.elbenia.sflowtrend.ui.events;

import com.elbenia.sflowtrend.config.SubnetInfo;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

public class ResultsEvent extends EventObject{

	private static final long serialVersionUID = 1L;
	private final List<SubnetInfo> results;

	public ResultsEvent(Object source, List<SubnetInfo> results) {
		super(source);
		// A non-null list is neither sorted nor wrapped, so listeners share the caller's list.
		if(results == null)
			this.results = Collections.emptyList();
		else
			this.results = results;
	}
	
	public List<SubnetInfo> getResults() {
		return results;
	}
}
