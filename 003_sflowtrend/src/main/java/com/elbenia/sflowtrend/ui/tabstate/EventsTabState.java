/*
 * Holds the events tab's settings: time mode and optional custom period, table sort column and
 * order, event type and severity filters, search text and an event id. The state is not tied to an
 * agent, so getTarget returns null. The preferences constructor reads the keys that writeState
 * writes. It uses -1 to mark an absent sort column or id.
 */
package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.event.EventSeverityFilter;
import com.elbenia.sflowtrend.ui.event.EventType;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;

import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.SortOrder;

/** 
 * Events tab wrapper
 */
public class EventsTabState extends TabState {

	public static final TabId EVENTS_TYPE = TabId.events;
	private static final String timeModeKey = "timeMode";
	private static final String startTimeKey = "startTime";
	private static final String endTimeKey = "endTime";
	private static final String intervalSizeKey = "intervalSize";
	private static final String sortColumnKey = "sortColumn";
	private static final String sortOrderKey = "sortOrder";
	private static final String severityKey = "severity";
	private static final String typeKeyName = "typeKey";
	private static final String searchKey = "search";
	private static final String idKey = "id";
	private TimeMode timeMode;
	private TimePeriod period;
	private int sortColumn;
	private SortOrder sortOrder;
	private EventSeverityFilter severity;
	private EventType typeKey;     
	private String search;
	private Long id;

	public EventsTabState(Preferences prefs) {
		timeMode = null;
		period = null;
		try { timeMode = TimeMode.valueOf(prefs.get(timeModeKey, null)); }
		catch (Exception ex) { }
		// As in AgentTabState, only custom mode loads a period, and it then needs start, end and
		// interval, else IllegalArgumentException.
		if(timeMode == TimeMode.custom) {
			long start = prefs.getLong(startTimeKey, -1); 
			long length = prefs.getLong(endTimeKey, -1);
			int interval = prefs.getInt(intervalSizeKey, -1);
			if(start != -1 && length != -1 && interval != -1)
				period = new TimePeriod(new Date(start),new Date(length),
						0, interval, timeMode.isLive());
			else throw new IllegalArgumentException("Missing time period start time, end time, or interval size");
		}        
		// A value of -1 means no sort column. The order is read only when a column is set, and a
		// missing or unknown order then falls back to UNSORTED rather than null.
		sortColumn = prefs.getInt(sortColumnKey, -1);
		sortOrder = null;
		if(sortColumn != -1) {
			try { sortOrder = SortOrder.valueOf(prefs.get(sortOrderKey, null)); }
			catch (Exception ex) { sortOrder = SortOrder.UNSORTED; }
		}
		typeKey = null;
		// An absent or unparseable type or severity name leaves that filter null.
		try { typeKey = EventType.valueOf(prefs.get(typeKeyName, null)); }
		catch (Exception ex) { }
		severity = null;
		try { severity = EventSeverityFilter.valueOf(prefs.get(severityKey, null)); }
		catch (Exception ex) { }
		search = prefs.get(searchKey, null);
		// The -1 default is mapped to null, so a stored id of -1 also reloads as null.
		id = prefs.getLong(idKey, -1);
		if(id == -1) id = null;
	}

	public EventsTabState(TimeMode timeMode, TimePeriod period, int sortColumn, SortOrder sortOrder, 
			EventType typeKey, EventSeverityFilter severity, 
			String search, Long id) {
		this.timeMode = timeMode;
		this.period = period;
		this.sortColumn = sortColumn;
		this.sortOrder = sortOrder;
		this.typeKey = typeKey;
		this.severity = severity;
		this.search = search;
		this.id = id;
	}
	public TimeMode getTimeMode() { return timeMode; }
	public TimePeriod getPeriod() { return period; }
	public int getSortColumn() { return sortColumn; }
	public SortOrder getSortOrder() { return sortOrder; }
	public EventSeverityFilter getSeverity() { return severity; }
	public EventType getTypeKey() { return typeKey; }
	public String getSearch() { return search; }
	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }

	public Object getTarget() { return null; }

	@Override
	public TabId getTabType() { return EVENTS_TYPE; }

	@Override
	boolean isDefault() { return false; }

	@Override
	public String getSaveError(){
        // Search text longer than 8192 characters blocks saving, with a localized message that
        // takes the limit as its argument. A null or shorter search gives null.
        if(search == null || search.length() <= 8192) return null;
		else return Localisation.getText(TAB_STATE_PREFIX +  getTabType().name() + ".saveError.search", 8192);
	}
	
	@Override
	protected void writeState(Preferences prefs) {
		if(timeMode != null) {
			prefs.put(timeModeKey, timeMode.name());
			if(period != null && timeMode == TimeMode.custom) {
				prefs.putLong(startTimeKey, period.getStart().getTime());
				prefs.putLong(endTimeKey, period.getEnd().getTime());
				prefs.putInt(intervalSizeKey, period.getIntervalMinutes());
			}
		}
		if(typeKey != null)  prefs.put(typeKeyName, typeKey.name());
		if(severity != null) prefs.put(severityKey, severity.name());
		// The sort column is always written, -1 included, so a reload restores the no-sort case.
		// The order follows only when a real column is set.
		prefs.putInt(sortColumnKey, sortColumn);
		if(sortColumn != -1 && sortOrder != null) prefs.put(sortOrderKey, sortOrder.name());
		// An empty search string is not saved, so it reloads as null.
		if(search != null && search.length() > 0) prefs.put(searchKey, search);
		if(id != null) prefs.putLong(idKey, id);
	}

	@Override
	public String describe() {
		// Comma-joined text of the tab type and all fields; null fields print as null.
		StringBuilder triple = new StringBuilder(256);
		triple.append(" tab state: ").append(getTabType()).append(',');
		triple.append(timeMode).append(',');
		triple.append(period).append(',');
		triple.append(typeKey).append(',');
		triple.append(severity).append(',');
		triple.append(search).append(',');
		triple.append(sortColumn).append(',');
		triple.append(sortOrder).append(',');
		triple.append(id);
		return triple.toString();
	}

	@Override
	public String toString() { return Localisation.getText(TAB_STATE_PREFIX + getTabType().name(), typeKey == null ? "" : typeKey.toString()); }
}
