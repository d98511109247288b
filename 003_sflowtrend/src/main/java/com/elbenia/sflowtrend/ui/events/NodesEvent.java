/*
 * Hands an ArrayList of Enableable nodes to NodesListener handlers.
 */
package com.elbenia.sflowtrend.ui.events;

import com.elbenia.sflowtrend.core.Enableable;

import java.util.ArrayList;
import java.util.EventObject;

public class NodesEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept as passed, not copied, sorted or wrapped, so listeners can change the sender's list.
	 */
	private ArrayList<Enableable> nodes;

	public NodesEvent(Object source, ArrayList<Enableable> nodes) {
		super(source);
		this.nodes = nodes;
	}

	
	public ArrayList<Enableable> getNodes()
	{
		return nodes;
	}
}
