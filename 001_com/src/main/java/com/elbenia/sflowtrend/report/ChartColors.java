package com.elbenia.sflowtrend.report;

import java.awt.Color;

/**
 * A class that defines the colors to used by the charts.
 * Only the PALETTE array and the DEFAULT_COLOR are actually used in charts.
 */
public class ChartColors {

    /**
     * Greys, kept with the other named colours. Only PALETTE and DEFAULT_COLOR are visible outside
     * this class.
     */
    private static final Color WHITE = new Color(0xff, 0xff, 0xff); // #ffffff
    private static final Color LIGHT_GRAY = new Color(0xcc, 0xcc, 0xcc); // #cccccc
    private static final Color GRAY = new Color(0x99, 0x99, 0x99); // #999999
    private static final Color DIM_GRAY = new Color(0x66, 0x66, 0x66); // #666666
    private static final Color CHARCOAL = new Color(0x33, 0x33, 0x33); // #333333
    private static final Color BLACK = new Color(0x00, 0x00, 0x00); // #000000

    /**
     * Reds, from bright to brick.
     */
    private static final Color RED = new Color(0xff, 0x00, 0x00); // #ff0000
    private static final Color MAROON = new Color(0x66, 0x00, 0x00); // #660000
    private static final Color DARK_RED = new Color(0xcc, 0x00, 0x00); // #cc0000
    private static final Color SOFT_RED = new Color(0xff, 0x33, 0x33); // #ff3333
    private static final Color MEDIUM_RED = new Color(0xcc, 0x33, 0x33); // #cc3333
    private static final Color BRICK_RED = new Color(0x99, 0x00, 0x00); // #990000
    private static final Color SALMON = new Color(0xff, 0x66, 0x66); // #ff6666

    /**
     * Blues, grouped apart from the sky and cyan shades further down.
     */
    private static final Color DARK_BLUE = new Color(0x00, 0x00, 0xcc); // #0000cc
    private static final Color ROYAL_BLUE = new Color(0x33, 0x33, 0xff); // #3333ff
    private static final Color SLATE_BLUE = new Color(0x33, 0x33, 0xcc); // #3333cc
    private static final Color NAVY = new Color(0x00, 0x00, 0x99); // #000099
    private static final Color CORNFLOWER_BLUE = new Color(0x66, 0x66, 0xff); // #6666ff

    /**
     * Greens.
     */
    private static final Color GREEN = new Color(0x00, 0xcc, 0x00); // #00cc00
    private static final Color LIME = new Color(0x33, 0xff, 0x33); // #33ff33
    private static final Color MEDIUM_GREEN = new Color(0x33, 0xcc, 0x33); // #33cc33
    private static final Color DARK_GREEN = new Color(0x00, 0x99, 0x00); // #009900
    private static final Color LIGHT_GREEN = new Color(0x66, 0xff, 0x66); // #66ff66

    /**
     * Yellows and olive.
     */
    private static final Color OLIVE = new Color(0xcc, 0xcc, 0x00); // #cccc00
    private static final Color YELLOW = new Color(0xff, 0xff, 0x33); // #ffff33
    private static final Color PALE_YELLOW = new Color(0xff, 0xff, 0x66); // #ffff66
    private static final Color CHARTREUSE = new Color(0xcc, 0xff, 0x00); // #ccff00

    /**
     * Golds, oranges and browns.
     */
    private static final Color GOLD = new Color(0xff, 0xcc, 0x00); // #ffcc00
    private static final Color ORANGE = new Color(0xff, 0x99, 0x00); // #ff9900
    private static final Color DARK_ORANGE = new Color(0xff, 0x66, 0x00); // #ff6600
    private static final Color BROWN = new Color(0x66, 0x33, 0x00); // #663300
    private static final Color DARK_OLIVE = new Color(0x33, 0x33, 0x00); // #333300

    private static final Color BURNT_ORANGE = new Color(0xcc, 0x66, 0x00); // #cc6600

    /**
     * Purples and pinks.
     */
    private static final Color PURPLE = new Color(0x66, 0x00, 0x66); // #660066
    private static final Color ORCHID = new Color(0x99, 0x33, 0x99); // #993399
    private static final Color LIGHT_MAGENTA = new Color(0xff, 0x99, 0xff); // #ff99ff
    private static final Color MAGENTA = new Color(0xcc, 0x33, 0xcc); // #cc33cc
    private static final Color PALE_PINK = new Color(0xff, 0xcc, 0xff); // #ffccff
    private static final Color PINK_MAGENTA = new Color(0xff, 0x66, 0xff); // #ff66ff

    /**
     * Violet and the lighter sky and cyan blues.
     */
    private static final Color VIOLET = new Color(0x66, 0x00, 0xff); // #6600ff
    private static final Color BLUE = new Color(0x00, 0x66, 0xff); // #0066ff
    private static final Color SKY_BLUE = new Color(0x00, 0x99, 0xff); // #0099ff
    private static final Color CYAN_BLUE = new Color(0x00, 0xcc, 0xff); // #00ccff
    private static final Color PALE_BLUE = new Color(0x99, 0xcc, 0xff); // #99ccff

    /**
     * Teals and aquas.
     */
    private static final Color TEAL = new Color(0x00, 0xcc, 0xcc); // #00cccc
    private static final Color AQUA = new Color(0x33, 0xff, 0xff); // #33ffff
    private static final Color PALE_AQUA = new Color(0x66, 0xff, 0xff); // #66ffff

    /**
     * Deep purples.
     */
    private static final Color DEEP_PURPLE = new Color(0x66, 0x00, 0x99); // #660099
    private static final Color AMETHYST = new Color(0x99, 0x33, 0xcc); // #9933cc
    private static final Color LAVENDER = new Color(0xcc, 0x66, 0xff); // #cc66ff

    // Color palette used for chart series, in order
    final static Color[] PALETTE = {DARK_RED,   // #cc0000 dark red
            ORANGE,     // #ff9900 orange
            YELLOW,     // #ffff33 yellow
            GREEN,      // #00cc00 green
            CORNFLOWER_BLUE, // #6666ff cornflower blue
            AMETHYST,   // #9933cc amethyst
            AQUA,       // #33ffff aqua
            SKY_BLUE,   // #0099ff sky blue
            MAGENTA,    // #cc33cc magenta
            DARK_BLUE,  // #0000cc dark blue
            RED,        // #ff0000 red
            LIGHT_GREEN // #66ff66 light green
    };

    /**
     * Colour used when no palette entry applies to a series.
     */
    final static Color DEFAULT_COLOR = LIGHT_GRAY;

    /**
     * Colours of the desktop dashboard's charts: PRIMARY for traffic, ALERT for errors.
     */
    public final static Color PRIMARY = SKY_BLUE;
    public final static Color ALERT = RED;
}
