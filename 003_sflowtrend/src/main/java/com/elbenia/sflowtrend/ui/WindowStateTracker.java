/*
 * Listens to AWT events: when a Frame named "main" opens, its location, size and extended state
 * are restored from user Preferences under PREFS_PREFIX plus the frame name, and the frame is
 * recorded by name. saveFrames writes the same keys back for every recorded frame. restoreFrame
 * and saveFrames go through the static instance, so getInstance must have created it before either
 * is called.
 */
package com.elbenia.sflowtrend.ui;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

public class WindowStateTracker implements AWTEventListener {
	
	private static WindowStateTracker instance;
	private static final String PREFS_PREFIX = SFlowTrend.PREFS_ROOT + "/windows/";
	private static final String PREF_STATE = "state";
	private static final Rectangle DEFAULT_BOUNDS = new Rectangle(100, 100, 900, 700);
	
	private Map<String,Frame> frames = new HashMap<String,Frame>();
	
	/**
	 * Creates the shared tracker on first call; the frame map lives on this single instance.
	 */
	static WindowStateTracker getInstance() {
		if (instance == null) {
			instance = new WindowStateTracker();
		}
		return instance;
	}
	
	@Override
	public void eventDispatched(AWTEvent event) {
		if (event.getID() == WindowEvent.WINDOW_OPENED) {
			ComponentEvent ev = (ComponentEvent) event;
			if (ev.getComponent() instanceof Frame) {
				Frame frame = (Frame) ev.getComponent();
				String name = frame.getName();
				// Other frames pass through unchanged, but restoreFrame can be called directly for
				// any named frame.
				if ("main".equals(name)) {
					restoreFrame(frame);
				}
			}
		}
	}	
		
	public void restoreFrame(Frame frame) {
		String name = frame.getName();
		Preferences node = Preferences.userRoot().node(PREFS_PREFIX + name);
		
		// With no saved value, the frame keeps its current location and its preferred size.
		int x = node.getInt("x", frame.getLocation().x);
		int y = node.getInt("y", frame.getLocation().y);
		int w = node.getInt("w", frame.getPreferredSize().width);
		int h = node.getInt("h", frame.getPreferredSize().height);
		
		// The iconified bit is removed so that the window never reopens minimised, while a
		// maximised state is kept.
		int state = node.getInt(PREF_STATE, Frame.NORMAL) & ~Frame.ICONIFIED;

		frame.setLocation(x, y);
		frame.setSize(w, h);
		frame.setExtendedState(state);
		
		// Recording the frame here is what makes saveFrames persist it later.
		instance.frames.put(name, frame);
		
		frame.validate();
	}
	
	public void saveFrames() {
		for (String key : instance.frames.keySet()) {
			Frame frame = instance.frames.get(key);
			
			String prefix = PREFS_PREFIX + key;
			Preferences node = Preferences.userRoot().node(prefix);
			
			
			int state = frame.getExtendedState();
			
			// Maximised frames save DEFAULT_BOUNDS in place of their screen-filling bounds, so
			// leaving maximised state after a restart gives a 900x700 window at (100,100).
			if ((state & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
				node.putInt("x", DEFAULT_BOUNDS.x);
				node.putInt("y", DEFAULT_BOUNDS.y);
				node.putInt("w", DEFAULT_BOUNDS.width);
				node.putInt("h", DEFAULT_BOUNDS.height);
			} else {
				node.putInt("x", frame.getX());
				node.putInt("y", frame.getY());
				node.putInt("w", frame.getWidth());
				node.putInt("h", frame.getHeight());
			}
			
			node.putInt(PREF_STATE, state);
		}
	}

}
