/*
 * Serves as a Swing table model for per-agent and per-interface threshold rows, and keeps running
 * totals of the rows' magnitude sets. A View picks which Column constants are visible and in what
 * order. Each row turns a column index into a Column through the model's current view, then into a
 * value. The totals in stats are updated by addRow, reset by clearRows2 and setView, and rebuilt
 * by removeRowsNotIn. The view is null until setView is called, so setView must run before
 * getColumnClass or getValueAt.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.threshold.MagnitudeSet;
import com.elbenia.sflowtrend.threshold.Magnitude;
import com.elbenia.sflowtrend.ui.table.RowTableModel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class AgentThresholdTableModel extends RowTableModel<AgentThresholdTableModel.AgentThresholdRow>  {
	
	/**
	 * Each constant carries the cell class, whether it is a Magnitude column (aggregated), its
	 * chart group, whether it is editable, and an optional legend text; only the six Magnitude
	 * columns have a group and a legend.
	 */
	public enum Column {
		edit(ImageIcon.class, false, null, true, null),
		agent(ClientSFlowAgent.class, false, null, true, null),
		ifIndex(Interface.class, false, null, false, null),
		ifSpeed(Interface.Speed.class, false, null, false, null),
		utilization(Magnitude.class, true, ChartType.utilization, true, "legend.utilization"),
		unicasts(Magnitude.class, true, ChartType.counters, true, "legend.unicasts"),
		broadcasts(Magnitude.class, true, ChartType.counters, true, "legend.broadcasts"),
		multicasts(Magnitude.class, true, ChartType.counters, true, "legend.multicasts"),
		errors(Magnitude.class, true, ChartType.counters, true, "legend.errors"),
		discards(Magnitude.class, true, ChartType.counters, true, "legend.discards");
	
		private final Class<?> columnClass;
		private boolean aggregated;
		private boolean editable;
		private String title;
		private ChartType group;
		private String legendKey;
		
		Column(Class<?> columnClass, boolean aggregated, ChartType group, boolean editable, String legendKey) {
			this.columnClass = columnClass;
			this.aggregated = aggregated;
			this.group = group;
			this.editable = editable;
			// The title is looked up once, when the enum initialises, under "threshold." plus the
			// constant name (for example "threshold.errors"); toString returns it, so it is also
			// the header text.
			this.title = Localisation.getText("threshold." + this.name());
			if (legendKey == null) {
				this.legendKey = null;
			} else {
				this.legendKey = Localisation.getText(legendKey);
			}
		}
		
		
		public final boolean isAggregated() { return aggregated; }
		public final boolean isEditable() { return editable; }
		public final ChartType getGroup() { return group; }
		public final String getLegendKey() { return legendKey; }
		@Override
		public final String toString() { return title; }
	};

	/**
	 * Only the identity columns differ between views: the all-interfaces view adds ifIndex and
	 * ifSpeed, and the single-switch view drops agent because all of its rows share one agent.
	 */
	private static final Column[] ALL_SWITCHES_COLUMNS = {
		Column.edit, Column.agent, 
		Column.utilization, Column.unicasts, Column.broadcasts, Column.multicasts, Column.errors, Column.discards};

	private static final Column[] ALL_INTERFACES_COLUMNS = {
		Column.edit, Column.agent, Column.ifIndex, Column.ifSpeed,
		Column.utilization, Column.unicasts, Column.broadcasts, Column.multicasts, Column.errors, Column.discards};
	
	private static final Column[] SINGLE_SWITCH_COLUMNS = {
		Column.edit, Column.ifIndex, Column.ifSpeed,
		Column.utilization, Column.unicasts, Column.broadcasts, Column.multicasts, Column.errors, Column.discards};


	/**
	 * version 1.
	 */
	private static final long VERSION = 1;


	/**
	 * Each view fixes its column order and a default column, and caches the header strings passed
	 * to setColumnNames.
	 */
	enum View {
		allSwitchesView(ALL_SWITCHES_COLUMNS, Column.agent),
		allInterfacesView(ALL_INTERFACES_COLUMNS, Column.agent),
		singleSwitchView(SINGLE_SWITCH_COLUMNS, Column.ifIndex);

		private Column[] columns;
		private Column defaultColumn;
		private String[] columnNames;

		View(Column[] columns, Column defaultColumn)  {
			this.columns = columns;
			this.defaultColumn = defaultColumn;
			columnNames = new String[columns.length];
			// Header names are built from the localised Column titles at enum initialisation and
			// are not refreshed afterwards.
			for (int i = 0; i < columns.length; i++) columnNames[i] = columns[i].toString();
		}

		Column[] getColumns() { return columns; }
		final Column getDefaultColumn() { return defaultColumn; }
		String[] getColumnNames() {	return columnNames; }
		Column getColumn(int i) { return columns[i]; }

		/**
		 * Returns the position of the column in this view, or -1 if the view lacks it; for
		 * example, agent gives 1 in allSwitchesView and -1 in singleSwitchView.
		 */
		int indexOf(Column column) {
			for (int i = 0; i < columns.length; i++) {
				if (column == columns[i]) return i;
			}
			return -1;
		}

	}


	/**
	 * A single row of the table: an Interface on a ClientSFlowAgent with its counter magnitudes.
	 */
	class AgentThresholdRow {
		private ClientSFlowAgent agent;
		private Interface ifEntry;
		private MagnitudeSet rowStats;

		/**
		 * A null interface becomes NO_INTERFACE and null statistics become the shared EMPTY_STATS,
		 * so getCell can call getSpeed and the magnitude getters without null checks.
		 */
		AgentThresholdRow(ClientSFlowAgent agent, Interface ifEntry, MagnitudeSet rowStats) {
			this.agent = agent;
			if (ifEntry == null) {
				this.ifEntry = NO_INTERFACE;
			} else {
				this.ifEntry = ifEntry;
			}
			if (rowStats == null) {
				this.rowStats = EMPTY_STATS;
			} else {
				this.rowStats = rowStats;
			}

		}


		final ClientSFlowAgent getAgent()  { return agent; }

		final Interface getInterface()  { return ifEntry; }

		/**
		 * Return the object under the specified column for this row.
		 */
		Object getCell(int column) {
			// The row is an inner class, so it reads the enclosing model's current view and icon;
			// index 2 means utilization in allSwitchesView but ifIndex in allInterfacesView.
			final Column col = view.getColumn(column);

			switch(col) {
			case edit:
				return icon;  // the edit image
			case agent:
				return agent;
			case ifIndex:
				return ifEntry;
			case ifSpeed:
				return ifEntry.getSpeed();
			case utilization:
				return rowStats.getUtilization();
			case unicasts:
				return rowStats.getUnicasts();
			case broadcasts:
				return rowStats.getBroadcasts();
			case multicasts:
				return rowStats.getMulticasts();
			case errors:
				return rowStats.getErrors();
			case discards:
				return rowStats.getDiscards();
			default:
				return null;
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("AgentThresholdRow(").append(agent).append('/').append(ifEntry).append(") = ").append(rowStats);
			return sb.toString();
		}

	}

	/**
	 * Placeholder interface with index -1 and "-" as both name and alias, stored in rows added
	 * without an interface.
	 */
	static final Interface NO_INTERFACE = new Interface(-1, "-", "-");
	/**
	 * Shared placeholder for rows without statistics; removeRowsNotIn recognises it by identity
	 * and does not merge it into the totals.
	 */
	private static final MagnitudeSet EMPTY_STATS = new MagnitudeSet(true);

	/**
	 * Remains null after construction, even though the headers are initialised from
	 * allSwitchesView.
	 */
	private View view = null;
	private Icon icon;

	/*
	 * Totals of the statistics of all rows added.
	 */
	private MagnitudeSet stats = null;

	/**
	 * Starts with allSwitchesView headers and empty totals; the icon is returned for every edit
	 * cell.
	 */
	AgentThresholdTableModel(Icon icon) {
		super(View.allSwitchesView.getColumnNames());
		this.icon = icon;
		stats = new MagnitudeSet();
	}


	void setView(View newView) {
		if (view != newView) {
			// Changing to a different view discards all rows and totals, because rows are read
			// through the view's column list; setting the same view again changes nothing.
			clearRows2();
			setColumnNames(newView.getColumnNames());
			view = newView;
			// The view is assigned before the structure event fires, because listeners that react
			// to it query getColumnClass, which reads view.
			fireTableStructureChanged();
		}
	}

	void setIcon(Icon icon) {
		this.icon = icon;
		// Only the edit column shows the icon, but a full data-change event is fired so that those
		// cells repaint.
		fireTableDataChanged();
	}
	
	public final View getView() {
		return view;
	}


	@Override
	public Class<?> getColumnClass(int column) {
		return view.getColumn(column).columnClass;
	}



	/**
	 * Add a row and merge its statistics into the totals.
	 */
	void addRow(ClientSFlowAgent agent, Interface ifEntry, MagnitudeSet rowStats) {
		// The totals are merged only when statistics are supplied; a row added with null
		// statistics contributes nothing to stats.
		super.addRow(new AgentThresholdRow(agent, ifEntry, rowStats));
		if (rowStats != null) stats.mergeFrom( rowStats );
	}



	@Override
	public void addRow(AgentThresholdRow row) {
		// Builds a new row from the given row's fields instead of storing the passed object.
		addRow(row.agent, row.ifEntry, row.rowStats);		
	}

	/**
	 * @throws IndexOutOfBoundsException  rowIndex or columnIndex < 0 or >= current number of rows or returned columns respectively.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object o = rows.get(rowIndex).getCell(columnIndex);
		return o;
	}



	MagnitudeSet getStats() { return stats; }   


	/**
	 * Fires no table event itself; setView follows it with a structure-changed event.
	 */
	void clearRows2() {
		rows.clear();
		stats = new MagnitudeSet();
	}
	

	/**
	 * Removes the rows whose agent is NOT in the list.
	 */
	void removeRowsNotIn(List<ClientSFlowAgent> set) {
		// Rows are removed and the totals are rebuilt from the remaining rows; a list copied into a
		// set keeps the per-row lookup constant-time.
		boolean change = false;
		// For example, with rows for agents A, B and C and a list holding A and C, every B row is
		// dropped, the totals are rebuilt from the A and C rows, and one data-changed event fires;
		// if nothing is removed, no event fires and the totals stay as they are.
		Set<ClientSFlowAgent>  set2 = new HashSet<ClientSFlowAgent>(set);
		for (Iterator<AgentThresholdRow> it = rows.iterator(); it.hasNext();) {
			AgentThresholdRow row = it.next();
			ClientSFlowAgent agent = row.getAgent();
			if (! set2.contains(agent)) {
				it.remove();
				change = true;			}
		}
		if (change) {
			// Merging the kept rows again from fresh totals is needed because no per-row
			// subtraction is done.
			stats = new MagnitudeSet();
			for (AgentThresholdRow row : rows) {
				if (row.rowStats != EMPTY_STATS) stats.mergeFrom( row.rowStats );
			}
			fireTableDataChanged();
		}

	}

}
