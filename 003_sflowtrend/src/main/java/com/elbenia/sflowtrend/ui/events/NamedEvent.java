/*
 * Pairs a name with a Role value for NamedListener handlers; both are stored as passed, with no
 * null checks.
 */
package com.elbenia.sflowtrend.ui.events;

import com.elbenia.sflowtrend.config.Role;

import java.util.EventObject;

public class NamedEvent extends EventObject{

	private static final long serialVersionUID = 1L;
	private String name;
	private Role value;

	public NamedEvent(Object source, String name, Role value) {
		super(source);
		this.name = name;
		this.value = value;
	}
	
	public String getName()
	{
		return name;
	}
	
	public Role getValue()
	{
		return value;
	}
}
