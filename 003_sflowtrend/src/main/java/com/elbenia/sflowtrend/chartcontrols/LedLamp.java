/*
 * Draws a small antialiased circle with a dark grey outline, filled bright green when on and dark
 * green when off. setOn stores the state and repaints, and paintComponent reads it.
 */
package com.elbenia.sflowtrend.chartcontrols;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/** A small round lamp, lit green when on, that shows sFlow data arriving. */
public class LedLamp extends JComponent {

    private static final long serialVersionUID = 1L;
    public static final Dimension preferredSize = new Dimension(14, 14);
    private boolean on;

    public LedLamp(boolean on) {
        this.on = on;
        setPreferredSize(preferredSize);
    }

    public void setOn(boolean on) {
        this.on = on;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing on a copy that is disposed afterwards keeps the antialiasing hint off the
        // caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The diameter is the smaller side less 2, so with the 1-pixel offset the outline fits
        // inside: 14 by 14 gives 12.
        int d = Math.min(getWidth(), getHeight()) - 2;
        g2.setColor(on ? new Color(0, 200, 0) : new Color(0, 70, 0));
        g2.fillOval(1, 1, d, d);
        g2.setColor(Color.darkGray);
        g2.drawOval(1, 1, d, d);
        g2.dispose();
    }
}
