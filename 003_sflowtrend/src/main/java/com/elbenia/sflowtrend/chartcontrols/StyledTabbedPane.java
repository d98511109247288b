package com.elbenia.sflowtrend.chartcontrols;

import javax.swing.JTabbedPane;

/** The tabbed pane of the desktop's settings and report panes: tabs on top, scrolling when they do not fit. */
public class StyledTabbedPane extends JTabbedPane {

    private static final long serialVersionUID = 1L;

    public StyledTabbedPane() {
        // Scroll layout keeps the tabs in one row with arrows instead of wrapping into several
        // rows.
        super(TOP, SCROLL_TAB_LAYOUT);
    }
}
