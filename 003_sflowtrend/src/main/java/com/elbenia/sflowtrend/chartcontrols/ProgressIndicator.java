package com.elbenia.sflowtrend.chartcontrols;

import javax.swing.JProgressBar;

/** The status bar's bar: how far the selected tab is into its next refresh, up to a ceiling (100 by default). */
public class ProgressIndicator extends JProgressBar {

    private static final long serialVersionUID = 1L;

    public ProgressIndicator() {
        super(0, 100);
    }

    /** A negative progress shows an empty bar. */
    public void setProgress(int progress) {
        // A value above the ceiling is held at the maximum by the model, giving a full bar.
        setValue(Math.max(0, progress));
    }

    public int getProgress() {
        return getValue();
    }

    /** Sets the value of a full bar; 0 or less keeps 100. */
    public void setCeiling(int ceiling) {
        // Lowering the maximum below the current value brings the value down with it.
        setMaximum(ceiling > 0 ? ceiling : 100);
    }
}
