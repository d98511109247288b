/*
 * A dialog that can block mouse input to its contents by showing an invisible glass pane with a
 * wait cursor, switched on and off through setGlassPaneVisible.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class BusyDialog extends JDialog {
    private static final long serialVersion = 1L;
	public BusyDialog(Frame frame, String title, boolean modal) {
	    super(frame, title, modal);
	    initGlassPane();
	}
	
	public BusyDialog(Dialog dialog, String title, boolean modal) {
	    super(dialog, title, modal);
	    initGlassPane();	    
	}
	
	private void initGlassPane() {
	    final JPanel glassPane = new JPanel();
	    glassPane.setOpaque(false);
	    glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    // These empty listeners consume mouse events, so clicks and moves do not reach the
	    // components underneath while the pane is visible.
	    glassPane.addMouseListener(new MouseAdapter() {});
	    glassPane.addMouseMotionListener(new MouseMotionAdapter() {});
	    setGlassPane(glassPane);
	    glassPane.setVisible(false);

	}
	
	public void setGlassPaneVisible(boolean visible) {
		getGlassPane().setVisible(visible);
	}
}
