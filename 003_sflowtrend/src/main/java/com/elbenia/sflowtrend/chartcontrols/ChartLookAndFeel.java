package com.elbenia.sflowtrend.chartcontrols;

/**
 * Look and feel settings shared by the chart controls.
 */
public final class ChartLookAndFeel {

    /**
     * Stays false until setAqua says otherwise.
     */
    private static boolean aqua = false;

    private ChartLookAndFeel() {
    }

    /** Set when the Mac Aqua look and feel is in use. */
    public static void setAqua(boolean isAqua) {
        aqua = isAqua;
    }
}
