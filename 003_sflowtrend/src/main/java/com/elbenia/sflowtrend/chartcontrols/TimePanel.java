package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.query2.ReportFields;
import com.elbenia.sflowtrend.report.CustomTimePeriod;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;

import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;
import java.util.EnumSet;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.EventListenerList;

/**
 * Chooses the time range of a chart, table or report: one of the given modes (the last hour, ...),
 * or a custom start and end. Live modes end at the anchor, the time of the latest data, less the
 * data's lag. Listeners hear of each change of mode or of the custom dates.
 */
public class TimePanel extends JPanel implements ItemSelectable {

    private static final long serialVersionUID = 1L;
    private static final long MINUTE = 60 * 1000L;
    /**
     * 86,400,000 ms; it is a long, so day arithmetic stays in long.
     */
    private static final long DAY = 24 * 60 * MINUTE;

    /** A range of time to load and its step in minutes. */
    public static class Bounds {
        private final Date start, end;
        private final int step;
        private final boolean full;

        Bounds(Date start, Date end, int step, boolean full) {
            this.start = start;
            this.end = end;
            this.step = step;
            this.full = full;
        }

        public Date getStart() { return start; }
        public Date getEnd() { return end; }
        public int getStep() { return step; }
        /** True when the range holds some time, so there is something to load. */
        public boolean isPartial() { return end.after(start); }
        /** True for the whole range of the mode, false for what is still to load after a load. */
        public boolean isFull() { return full; }
    }

    private final JComboBox<TimeMode> modeCombo;
    private final SpinnerDateModel startModel = new SpinnerDateModel();
    private final SpinnerDateModel endModel = new SpinnerDateModel();
    private final JPanel customPanel = new JPanel(new ComponentLayout());
    private final EventListenerList listeners = new EventListenerList();
    private final boolean live;
    private Date anchor = new Date();
    private long lagMillis;
    private TimePeriod interval;

    /**
     * @param modes the modes offered
     * @param initial the mode selected first
     * @param visible whether the panel shows at first
     * @param live whether live modes follow the anchor as new data comes (a report's do not)
     */
    public TimePanel(EnumSet<TimeMode> modes, TimeMode initial, boolean visible, boolean live) {
        super(new ComponentLayout());
        this.live = live;
        // EnumSet iterates in the enum's declaration order, so that is the combo's order, however
        // the set was built.
        modeCombo = new JComboBox<TimeMode>(modes.toArray(new TimeMode[0]));
        modeCombo.setSelectedItem(initial);
        add(modeCombo);
        customPanel.setOpaque(false);
        customPanel.add(Box.createHorizontalStrut(10));
        customPanel.add(new JSpinner(startModel));
        customPanel.add(new JLabel(" - "));
        customPanel.add(new JSpinner(endModel));
        add(customPanel);
        add(Box.createHorizontalGlue());
        // Set here because the listener below is added after the initial selection and hears no
        // event for it.
        customPanel.setVisible(initial == TimeMode.custom);
        modeCombo.addItemListener(e -> {
            // When leaving a live mode for custom, the custom dates are seeded with the range that
            // mode covered. The model already holds the new item when DESELECTED fires, so
            // isCustomSelected is true here.
            if (e.getStateChange() == ItemEvent.DESELECTED && e.getItem() != TimeMode.custom && isCustomSelected()) {
                Bounds previous = snapshot((TimeMode) e.getItem(), true);
                // Each date change fires changed(), so listeners may hear up to two events before
                // the one for the mode switch.
                setCustomDates(previous.getStart(), previous.getEnd());
            }
            if (e.getStateChange() == ItemEvent.SELECTED) {
                customPanel.setVisible(isCustomSelected());
                changed();
            }
        });
        startModel.addChangeListener(e -> changed());
        endModel.addChangeListener(e -> changed());
        setVisible(visible);
    }

    private void changed() {
        // Any mode or date change drops the period set by setInterval, so getInterval falls back
        // to the selected mode.
        interval = null;
        // The event's item is the selected mode, not the dates; listeners read the range from this
        // panel.
        ItemEvent event = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getSelectedRange(), ItemEvent.SELECTED);
        for (ItemListener l : listeners.getListeners(ItemListener.class)) l.itemStateChanged(event);
    }

    private void setCustomDates(Date start, Date end) {
        startModel.setValue(start);
        endModel.setValue(end);
    }

    public TimeMode getSelectedRange() {
        return (TimeMode) modeCombo.getSelectedItem();
    }

    public boolean isCustomSelected() {
        return getSelectedRange() == TimeMode.custom;
    }

    /** The step of the selected mode in minutes; a custom range steps by one minute. */
    public int getPeriodCount() {
        return getSelectedRange().getStepMinutes();
    }

    /**
     * Sets how many days of data the server keeps (the earliest custom start), the server's time
     * and how far the data lags behind it.
     */
    public void setRange(int days, Date serverTime, long lagMillis) {
        this.lagMillis = lagMillis;
        setAnchor(serverTime);
        setDays(days);
    }

    public void setLagMillis(long lagMillis) {
        this.lagMillis = lagMillis;
    }

    /** Sets the time of the latest data: live ranges end there. */
    public void setAnchor(Date anchor) {
        // Null keeps the previous anchor, which starts as the time of construction.
        if (anchor != null) this.anchor = anchor;
    }

    private void setDays(int days) {
        // Long arithmetic: 30 days is 2,592,000,000 ms, beyond the int range.
        startModel.setStart(new Date(anchor.getTime() - days * DAY));
        // Both spinners get the same earliest date; neither has a later bound.
        endModel.setStart(startModel.getStart());
    }

    public void setPeriod(TimeMode mode, int days) {
        setDays(days);
        modeCombo.setSelectedItem(mode);
    }

    /** Selects a saved mode and, for a custom one, its saved period. */
    public void restoreState(TimeMode mode, TimePeriod period) {
        modeCombo.setSelectedItem(mode);
        if (mode == TimeMode.custom && period != null) setCustomDates(period.getStart(), period.getEnd());
    }

    /**
     * The range of the selected mode: the custom dates, or the mode's span up to the anchor (or
     * up to now if not anchored).
     */
    public Bounds snapshot(boolean anchored) {
        return snapshot(getSelectedRange(), anchored);
    }

    private Bounds snapshot(TimeMode mode, boolean anchored) {
        // A custom range steps by one minute.
        if (mode == TimeMode.custom) return new Bounds((Date) startModel.getValue(), (Date) endModel.getValue(), 1, true);
        // Only a live panel asked for an anchored range ends at the anchor; otherwise it ends at
        // the clock's now. The lag is subtracted either way.
        long end = (anchored && live ? anchor.getTime() : System.currentTimeMillis()) - lagMillis;
        // Rounded down to a whole minute, so an end of 10:07:42.5 becomes 10:07:00 and a 60-minute
        // span starts at 09:07:00.
        end -= end % MINUTE;
        return new Bounds(new Date(end - mode.getSpanMinutes() * MINUTE), new Date(end), mode.getStepMinutes(), true);
    }

    /** The range still to load after a load that ended at lastQueryDate. */
    public Bounds computeVisible(Date now, Date lastQueryDate) {
        long end = now.getTime() - lagMillis;
        // Rounded down like snapshot. The start is lastQueryDate as given; if it is not before the
        // end, isPartial is false and nothing is loaded.
        return new Bounds(lastQueryDate, new Date(end - end % MINUTE), getPeriodCount(), false);
    }

    public void setInterval(Date start, Date end) {
        // The step is at least one minute.
        interval = new TimePeriod(start, end, 0, Math.max(1, getPeriodCount()), false);
    }

    /** The period last set, or else that of the selected mode. */
    public TimePeriod getInterval() {
        if (interval != null) return interval;
        Bounds b = snapshot(true);
        return new TimePeriod(b.getStart(), b.getEnd(), 0, Math.max(1, b.getStep()), false);
    }

    /** How far, in percent, the time since the last load has gone into the next step. */
    public int percentElapsed(Date lastQueryDate, Date lastActivity) {
        // The step must be positive. A 5-minute step with 150 s elapsed gives 150000 * 100 /
        // 300000 = 50.
        long step = getPeriodCount() * MINUTE;
        long elapsed = lastActivity.getTime() - lastQueryDate.getTime();
        // Clamped to 0..100, covering a last activity before the last load or an overdue refresh.
        return (int) Math.max(0, Math.min(100, elapsed * 100 / step));
    }

    /** The report time period of the selected mode, null for a custom range. */
    public ReportFields.TimePeriod getTimePeriod() {
        return getSelectedRange().getChartMode();
    }

    /** The custom range, null unless custom is selected. */
    public CustomTimePeriod getCustomTimePeriod() {
        return isCustomSelected() ? new CustomTimePeriod((Date) startModel.getValue(), (Date) endModel.getValue(), 1) : null;
    }

    public void setTimePeriod(ReportFields.TimePeriod period, CustomTimePeriod custom) {
        if (custom != null) {
            // Custom is selected first, because leaving a live mode seeds the dates from it; the
            // saved dates set next then overwrite that seed.
            modeCombo.setSelectedItem(TimeMode.custom);
            setCustomDates(custom.getStart(), custom.getEnd());
        } else {
            modeCombo.setSelectedItem(TimeMode.fromChartMode(period));
        }
    }

    @Override
    public void addItemListener(ItemListener l) {
        // Kept apart from JPanel's own listeners; only changed() fires them.
        listeners.add(ItemListener.class, l);
    }

    @Override
    public void removeItemListener(ItemListener l) {
        listeners.remove(ItemListener.class, l);
    }

    @Override
    public Object[] getSelectedObjects() {
        return new Object[] { getSelectedRange() };
    }
}
