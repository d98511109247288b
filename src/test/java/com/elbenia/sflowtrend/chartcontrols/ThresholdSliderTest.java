/*
 * Changes the value of a ThresholdIndicatorData with levels 60 and 90 on a 0 to 100 scale and
 * reads the ThresholdSlider's foreground after each change, so the slider follows the data with no
 * further call.
 */
package com.elbenia.sflowtrend.chartcontrols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/** The threshold bar turns amber at the marginal level and red at the critical one. */
class ThresholdSliderTest {

    @Test
    void colourFollowsLevels() {
        ThresholdIndicatorData data = new ThresholdIndicatorData(0, 100, 60, 90);
        ThresholdSlider bar = new ThresholdSlider(data);
        // 59, 60 and 90 probe just below the lower level, the lower level itself and the upper
        // level itself, so reaching a level exactly already switches the colour.
        data.setValue(59);
        Color green = bar.getForeground();
        data.setValue(60);
        Color amber = bar.getForeground();
        data.setValue(90);
        assertEquals(Color.red, bar.getForeground());
        assertNotEquals(green, amber);
        assertNotEquals(amber, Color.red);
    }
}
