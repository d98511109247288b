/*
 * Builds TimePanel with the last-hour and custom modes. The tests check the bounds it computes
 * from the latest-data time and lag given to setRange, and the custom period that restoreState
 * sets. They also check that picking custom in the mode combo starts from the live range.
 */
package com.elbenia.sflowtrend.chartcontrols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.layout.TimeMode;

import java.util.Date;
import java.util.EnumSet;

import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Live ranges end at the latest data less its lag, on a whole minute; custom ranges use the chosen dates. */
class TimePanelTest {

    private static final long MINUTE = 60000L;

    @BeforeAll
    static void bundle() {
        Localisation.init("resources/bundles/sFlowTrend");
    }

    @Test
    void liveRangeEndsAtAnchorLessLag() {
        TimePanel panel = new TimePanel(EnumSet.of(TimeMode.lastHour, TimeMode.custom), TimeMode.lastHour, true, true);
        // The latest data sits 30 seconds past minute 1,000,000 and the lag is 2 minutes, so the
        // end rounds down to minute 1,000,000, moves back to 999,998, and the start lies 60
        // minutes earlier.
        long server = 1_000_000 * MINUTE + 30_000;
        panel.setRange(2, new Date(server), 2 * MINUTE);
        TimePanel.Bounds b = panel.snapshot(true);
        assertEquals(1_000_000 * MINUTE - 2 * MINUTE, b.getEnd().getTime());
        assertEquals(60 * MINUTE, b.getEnd().getTime() - b.getStart().getTime());
        assertEquals(1, b.getStep());
        assertTrue(b.isPartial());
        assertFalse(panel.isCustomSelected());
        // nothing new to load when the last load reached the latest data
        assertFalse(panel.computeVisible(new Date(server), b.getEnd()).isPartial());
    }

    @Test
    void customRangeUsesChosenDates() {
        TimePanel panel = new TimePanel(EnumSet.of(TimeMode.lastHour, TimeMode.custom), TimeMode.lastHour, true, true);
        panel.setRange(1, new Date(1_000_000 * MINUTE), 0);
        Date start = new Date(999_000 * MINUTE), end = new Date(999_030 * MINUTE);
        // restoreState switches the panel to custom with a 30-minute period from minute 999,000 to
        // 999,030.
        panel.restoreState(TimeMode.custom, new com.elbenia.sflowtrend.ui.layout.TimePeriod(start, end, 0, 1, false));
        assertTrue(panel.isCustomSelected());
        assertEquals(start, panel.getInterval().getStart());
        assertEquals(end, panel.getCustomTimePeriod().getEnd());
        assertEquals(50, panel.percentElapsed(new Date(0), new Date(30_000)));
    }

    @Test
    void switchingToCustomStartsFromTheLiveRange() {
        TimePanel panel = new TimePanel(EnumSet.of(TimeMode.lastHour, TimeMode.custom), TimeMode.lastHour, true, true);
        panel.setRange(1, new Date(1_000_000 * MINUTE), 0);
        // The live bounds are taken before the switch, so they can be compared with the custom
        // period that the switch fills in.
        TimePanel.Bounds live = panel.snapshot(true);
        ((JComboBox<?>) panel.getComponent(0)).setSelectedItem(TimeMode.custom);
        assertTrue(panel.isCustomSelected());
        assertEquals(live.getStart(), panel.getCustomTimePeriod().getStart());
        assertEquals(live.getEnd(), panel.getCustomTimePeriod().getEnd());
    }
}
