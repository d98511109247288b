package com.elbenia.sflowtrend.chartcontrols;

import java.awt.Color;

import javax.swing.JProgressBar;

/** A bar showing a threshold value, green, amber from the marginal level and red from the critical one. */
public class ThresholdSlider extends JProgressBar {

    private static final long serialVersionUID = 1L;
    private static final Color[] COLOURS = { new Color(0, 160, 0), new Color(230, 160, 0), Color.red };

    public ThresholdSlider(final ThresholdIndicatorData data) {
        super(data);
        setBorderPainted(false);
        // Keeps the colour in step as the model's value changes.
        addChangeListener(e -> setForeground(COLOURS[data.getLevel()]));
        // Colours the starting value, since no change event has fired yet.
        setForeground(COLOURS[data.getLevel()]);
    }

    @Override
    protected void paintComponent(java.awt.Graphics g) {
        // a renderer shares one bar among cells, so the colour follows the value at each paint
        setForeground(COLOURS[((ThresholdIndicatorData) getModel()).getLevel()]);
        super.paintComponent(g);
    }
}
