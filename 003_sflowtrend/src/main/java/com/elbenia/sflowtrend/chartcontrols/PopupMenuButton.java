/*
 * An IconButton that opens a popup menu directly below itself on mouse press. A flag, updated by
 * the menu's visibility events and read by the press handler, keeps a press that dismisses the
 * open menu from reopening it at once.
 */
package com.elbenia.sflowtrend.chartcontrols;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Class PopupMenuButton
 * Icon button with popup menu on click
 */
public class PopupMenuButton extends IconButton {
	private static final long serialVersionUID = 1L;
	
	private boolean allowPopupOnClick = true;

	/**
	 * Constructor for PopupMenuButton
	 */
	public PopupMenuButton(final String text, final String tip, final ImageIcon iconEnabled,
			final ImageIcon iconDisabled, final JPopupMenu popupMenu) {
		super(text, tip, iconEnabled, iconDisabled);
		
        // a press on the button that closes the menu must not open it again
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuCanceled(final PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
				// When the menu closes while the pointer is over this button, the closing press is
				// treated as landing on the button and will be ignored. When the pointer is
				// elsewhere, the next press opens the menu.
				allowPopupOnClick = (getMousePosition() == null);
			}

			@Override
			public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
				allowPopupOnClick = false;
			}
        });
        
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				if (allowPopupOnClick && isEnabled()) {
					popupMenu.show(PopupMenuButton.this, 0, getHeight());
				} else {
					// The ignored press re-arms the flag, so the following press opens the menu
					// again.
					allowPopupOnClick = true;
				}
			}
		});
	}
}
