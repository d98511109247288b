package com.elbenia.util;

/**
 * Adjustments made after the GTK look and feel is installed. The GTK look and feel of current
 * JDKs needs none, so install() leaves the UIManager defaults as they are.
 */
public final class FixGTKLAF {

    private FixGTKLAF() {
    }

    /**
     * Does nothing, so calling it any number of times is harmless.
     */
    public static void install() {
    }
}
