package com.elbenia.sflowtrend.chartcontrols;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Class IconButton
 * Flat button with text or icon that lights up when the mouse is over it
 */
public class IconButton extends JButton {
	private static final long serialVersionUID = 1L;

	/** The about, options and close actions, which kiosk mode offers without their menu items. */
	private static ActionListener[] topLevelActions = new ActionListener[0];

	public static void bindTopLevelActions(ActionListener about, ActionListener options, ActionListener close) {
		topLevelActions = new ActionListener[] { about, options, close };
	}
	
	/**
	 * Constructor for Icon button
	 * @param text - text to display
	 * @param tip - tooltip
	 * @param iconEnabled - icon to display when enabled
	 * @param iconDisabled - icon to display when disabled
	 */
	public IconButton(final String text, final String tip, final ImageIcon iconEnabled, final ImageIcon iconDisabled) {
		super();
		
		initialize(text, tip, iconEnabled, iconDisabled);
	}
	
	private void initialize(final String text, final String tip, final ImageIcon iconEnabled, final ImageIcon iconDisabled) {
		if (iconEnabled == null) {
			this.setText(text);
		} else {
			this.setIcon(iconEnabled);
			if (iconDisabled != null) {
				this.setDisabledIcon(iconDisabled);
			}
		}
		
        // The button starts flat: no border, no filled area and no focus. The mouse listener below
        // paints both only while the pointer is over it.
        this.setBorderPainted(false);
        this.setRolloverEnabled(true);
    	this.setContentAreaFilled(false);
    	this.setFocusable(false);
    	this.setMargin(new Insets(0, 0, 0, 0));
        // The maximum size is fixed at the preferred size after the text or icon is set, so
        // layouts cannot stretch the button.
        this.setMaximumSize(this.getPreferredSize());
        
        // A null tip leaves the tooltip as it is.
        if (tip != null) this.setToolTipText(tip);
        
        this.addMouseListener(new MouseAdapter() {
	        // mouse listener to make button light up when we pass over
	        @Override
			public void mouseEntered(final MouseEvent e) {
	        	setContentAreaFilled(true);
	    		setBorderPainted(true);
	        }

	        @Override
			public void mouseExited(final MouseEvent e) {
	    	    setContentAreaFilled(false);
	    	    setBorderPainted(false);
	        }
        });
	}
}
