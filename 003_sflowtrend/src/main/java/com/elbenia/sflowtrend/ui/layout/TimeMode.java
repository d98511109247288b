/*
 * Enumerates preset chart time windows, each carrying a span and a step in minutes, a live flag
 * and an optional ReportFields.TimePeriod it matches. A static EnumMap built once the constants
 * exist gives the reverse lookup from such a period back to its mode, and modes without a period
 * are left out of it. toString shows localized text keyed by the constant name, so getConstantName
 * is the way to reach the raw name.
 */
package com.elbenia.sflowtrend.ui.layout;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.query2.ReportFields;

import java.util.EnumMap;
import java.util.Map;

public enum TimeMode {

    /**
     * Arguments are span minutes, step minutes, live flag and matching ReportFields.TimePeriod (null when there
     * is none).
     */
    last5Mins(5, 5, true, ReportFields.TimePeriod.last5Mins),
    /**
     * No chart period here, so fromChartMode can never return this mode; it differs from last5Mins
     * in its one-minute step and live flag of false.
     */
    nextToLast5Mins(5, 1, false, null),
    last10Mins(10, 10, true, ReportFields.TimePeriod.last10Mins),
    last15Mins(15, 15, true, ReportFields.TimePeriod.last15Mins),
    last30Mins(30, 30, true, ReportFields.TimePeriod.last30Mins),
    lastHour1Int(60, 60, true, null),
    lastHour(60, 1, true, ReportFields.TimePeriod.lastHour),
    last6Hours(360, 2, true, ReportFields.TimePeriod.last6Hours),
    last12Hours(720, 5, true, ReportFields.TimePeriod.last12Hours),
    last24Hours(60 * 24, 15, true, ReportFields.TimePeriod.last24Hours),
    today(60 * 24, 15, true, ReportFields.TimePeriod.today),
    yesterday(60 * 24, 15, false, ReportFields.TimePeriod.yesterday),
    thisWeek(60 * 24 * 7, 60, true, ReportFields.TimePeriod.thisWeek),
    lastWeek(60 * 24 * 7, 60, true, ReportFields.TimePeriod.lastWeek),
    /**
     * A span of zero with no matching period; no fixed window is defined for this mode.
     */
    custom(0, 1, false, null);
    private static final Map<ReportFields.TimePeriod, TimeMode> BY_CHART_MODE;

    static {
        // This block sits after the constants, so every constant's chartMode is already set when
        // it runs; were two modes to share a period, the later constant would replace the earlier
        // one.
        BY_CHART_MODE = new EnumMap<ReportFields.TimePeriod, TimeMode>(ReportFields.TimePeriod.class);
        // index the modes by their chart mode for the reverse lookup
        for (TimeMode mode : TimeMode.values()) {
            if (mode.getChartMode() != null) {
                BY_CHART_MODE.put(mode.getChartMode(), mode);
            }
        }
    }
    private static final String KEY_PREFIX = "time.mode.";
    private int stepMinutes;
    private int spanMinutes;
    private boolean live;
    private ReportFields.TimePeriod chartMode;

    TimeMode(int spanMinutes, int stepMinutes, boolean live, ReportFields.TimePeriod chartMode) {
        this.spanMinutes = spanMinutes;
        this.stepMinutes = stepMinutes;
        this.live = live;
        this.chartMode = chartMode;
    }

    public int getStepMinutes() {
        return stepMinutes;
    }

    public int getSpanMinutes() {
        return spanMinutes;
    }

    public boolean isLive() {
        return live;
    }

    public ReportFields.TimePeriod getChartMode() {
        return chartMode;
    }

    /**
     * Returns null for a null period or one that no mode maps to.
     */
    public static TimeMode fromChartMode(ReportFields.TimePeriod chartMode) {
        return BY_CHART_MODE.get(chartMode);
    }

    @Override
    public String toString() {
        String modeName = super.toString();
        // For example last5Mins looks up the key "time.mode.last5Mins".
        return Localisation.getText(KEY_PREFIX + modeName);
    }

    public String getConstantName() {
        return super.toString();
    }
}
