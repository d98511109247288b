/*
 * Carries one ClientSFlowAgent and a boolean flag to ItemStateListener handlers, stored unchanged.
 */
package com.elbenia.sflowtrend.ui.events;

import com.elbenia.sflowtrend.ui.ClientSFlowAgent;

import java.util.EventObject;

public class ItemStateEvent extends EventObject{

	private static final long serialVersionUID = 1L;
	
	private ClientSFlowAgent item;
	/**
	 * What true or false means is left to the sender and its listeners.
	 */
	private boolean flag;
	
	public ItemStateEvent(Object source, ClientSFlowAgent item, boolean flag) {
		super(source);
		this.item = item;
		this.flag = flag;
	}
	
	public boolean getFlag()
	{
		return flag;
	}
	
	public ClientSFlowAgent getItem()
	{
		return item;
	}
}
