package com.elbenia.sflowtrend.ui.events;

import java.util.EventObject;

/**
 * Every flag starts false; senders set only the flags they mean to report.
 */
public class FlagsEvent extends EventObject {

	/**
	 * Serial version 0, unlike the other events, which use 1.
	 */
	private static final long serialVersionUID = 0L;
	private boolean selected = false;
	private boolean expanded = false;
	private boolean visible = false;
	private boolean enabled = false;

	public FlagsEvent(Object source) {
		super(source);
	}

	/**
	 * @param selected the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * @return the selected
	 */
	public boolean getSelected() {
		return selected;
	}

	/**
	 * @param expanded the expanded to set
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	/**
	 * @return the expanded
	 */
	public boolean getExpanded() {
		return expanded;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	/**
	 * @return the visible
	 */
	public boolean getVisible() {
		return visible;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the enabled
	 */
	public boolean getEnabled() {
		return enabled;
	}
	
}
