package com.elbenia.sflowtrend.chartcontrols;

import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/** A flat toggle button with text or an icon, the toggle form of {@link IconButton}. */
public class IconToggleButton extends JToggleButton {

    private static final long serialVersionUID = 1L;

    /**
     * @param text text shown when there is no icon
     * @param tip the tooltip, or null
     * @param iconEnabled the icon, or null
     * @param iconDisabled the icon when disabled, or null
     */
    public IconToggleButton(String text, String tip, ImageIcon iconEnabled, ImageIcon iconDisabled) {
        if (iconEnabled == null) {
            setText(text);
        } else {
            // With an icon, the text is not shown.
            setIcon(iconEnabled);
            if (iconDisabled != null) setDisabledIcon(iconDisabled);
        }
        setFocusable(false);
        setMargin(new Insets(0, 0, 0, 0));
        // Taken after the icon or text and the margin are set, so the button is not stretched
        // beyond its content.
        setMaximumSize(getPreferredSize());
        if (tip != null) setToolTipText(tip);
    }
}
