/*
 * Builds a tree of per-host statistics tables from query results. Each result row becomes a
 * HostStatsRow: rows without a parent become top-level physical hosts under the root, and rows
 * naming a parent are grouped by that parent's key and attached beneath it, recursively, inside a
 * physical-hosts or virtual-hosts group node. Column labels and metrics come from the current
 * HostStatCategory schema, chosen per row by its virtual flag. The model listens to the row sorter
 * of every table it builds, so sort keys the user picks are saved per parent host and reapplied
 * when setStats is called again with the same schema.
 */
package com.elbenia.sflowtrend.ui.hoststats;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.QueryResults.Row;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.ui.layout.HostTreeNode;
import com.elbenia.sflowtrend.ui.layout.TableRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree model for the host statistics tables.
 */
public class HostStatsTreeModel extends DefaultTreeModel implements RowSorterListener {

	private final static long serialVersionUID = 1;

	/**
	 * Shown in a cell whose value is null or whose field is missing from the query result;
	 * isEmptyRow counts it as content.
	 */
	protected final static Character placeholder = '-';

	/**
	 * Metrics whose double values getValueAt truncates to int, e.g. 3.9 becomes 3.
	 */
	private final static EnumSet<ValueField> integerStats = EnumSet.of(ValueField.cpuNum,
			ValueField.procRun, ValueField.procTotal, ValueField.vCpuNum);

	/**
	 * Metrics reported in bytes that getValueAt divides by BYTES_PER_GIBIBYTE, so 8589934592 is
	 * shown as 8.0.
	 */
	private final static EnumSet<ValueField> gigabyteStats = EnumSet.of(ValueField.diskTotal,
			ValueField.memoryTotal, ValueField.vDiskAlloc, ValueField.vMemoryMax);

	private final static int BYTES_PER_GIBIBYTE = 1073741824;

	/**
	 * Set by setStats before any HostStatsRow is built; every HostStatsRow reads its columns from
	 * it, so it must be non-null while rows exist.
	 */
	private HostStatCategory schema;

	/**
	 * Saved sort keys for the group tables under each host, keyed by the host's getId value;
	 * replaced on each restoring rebuild so only hosts still present keep an entry.
	 */
	HashMap<Object, SortState> sortStates = new HashMap<>();
	/**
	 * Sort keys of the root table, updated by sorterChanged and reapplied by rebuild.
	 */
	List<? extends RowSorter.SortKey> sortKeys;

	private final static String virtualHostsLabel = Localisation.getText("hostStats.virtualHosts");
	/**
	 * Single shared instances: every group node in the tree holds one of these two, so group nodes
	 * are recognised by identity in attachGroupRows and sorterChanged.
	 */
	private final static GroupRow virtualHostsGroup = new GroupRow(virtualHostsLabel);

	private final static String physicalHostsLabel = Localisation.getText("hostStats.physicalHosts");
	private final static GroupRow physicalHostsGroup = new GroupRow(physicalHostsLabel);

	/**
	 * The root node carries the top-level table; registering here means sorts on that table reach
	 * sorterChanged and update sortKeys.
	 */
	public HostStatsTreeModel() {
		super(new HostTreeNode(null));
		JTable table = ((HostTreeNode) root).getTable();
		table.setAutoCreateRowSorter(true);
		table.getRowSorter().addRowSorterListener(this);
	}

	/**
	 * Passing the same schema object keeps the saved sort keys; a different schema resets them,
	 * since the columns may no longer match.
	 */
	public void setStats(QueryResults sqlResults, HostStatCategory stats) {
		((HostTreeNode) root).clear();
		if (schema != null && schema == stats) {
			rebuild(sqlResults, true);
		} else {
			schema = stats;
			rebuild(sqlResults, false);
		}
		// reload notifies tree listeners that the whole structure changed.
		reload();
	}

	/**
	 * Works in two passes: first every non-empty row is either placed directly under the root or
	 * bucketed by parent key, then each top-level host pulls its children out of the buckets
	 * recursively. Rows whose parent key never matches a reached host stay in the map and are not
	 * shown.
	 */
	private void rebuild(QueryResults sqlResults, boolean retrieveOldSorts) {
		HostTreeNode root = (HostTreeNode) this.root;
		HashMap<Object, SortState> newSortStates = new HashMap<>();
		HashMap<String, ArrayList<HostStatsRow>> rowsByParent = new HashMap<>();

		for (Row columns : sqlResults) {
			HostStatsRow newRow = new HostStatsRow(columns);
			if (!newRow.isEmptyRow()) {
				String parentkey = newRow.getParentId();
				if (parentkey == null || parentkey.length() == 0) {
					HostTreeNode node = new HostTreeNode(newRow);
					// A row with no parent that is flagged virtual is dropped here rather than
					// shown at top level.
					if (!newRow.virtualHost)
						root.addChild(node);
				} else {
					ArrayList<HostStatsRow> childRows = rowsByParent.get(parentkey);
					if (childRows == null) {
						childRows = new ArrayList<>();
						rowsByParent.put(parentkey, childRows);
					}
					childRows.add(newRow);
				}
			}
		}

		Enumeration<?> rootChildren = root.children();
		while (rootChildren.hasMoreElements()) {
			HostTreeNode node = (HostTreeNode) rootChildren.nextElement();
			attachGroupRows(node, rowsByParent, retrieveOldSorts, newSortStates);
		}

		// When restoring with no saved root keys, the table is sorted ascending on column 0;
		// otherwise the saved keys are reapplied. Reading the keys back from the sorter keeps
		// sortKeys equal to what the sorter actually holds.
		if (retrieveOldSorts) {
			if (root.getColumnCount() > 0) {
				RowSorter<? extends TableModel> sorter = root.getTable().getRowSorter();
				if (sortKeys == null || sortKeys.size() == 0) {
					List<SortKey> keys = new ArrayList<SortKey>();
					keys.add(new SortKey(0, SortOrder.ASCENDING));
					sorter.setSortKeys(keys);
					sortKeys = sorter.getSortKeys();
				} else {
					sorter.setSortKeys(sortKeys);
					sortKeys = sorter.getSortKeys();
				}
			} else {
				sortKeys = null;
			}
			// Only entries carried over by attachGroupRows survive, so hosts that vanished lose
			// their saved sort.
			sortStates = newSortStates;
		} else {
			sortKeys = null;
			sortStates.clear();
			// toggleSortOrder fires a SORTED event, which sorterChanged uses to record the new
			// root sortKeys.
			if (root.getColumnCount() > 0 && root.getChildCount() > 0) {
				RowSorter<? extends TableModel> sorter = root.getTable().getRowSorter();
				sorter.toggleSortOrder(0);
			}
		}
	}

	/**
	 * Finds or creates this node's physical and virtual group nodes, puts each child row filed
	 * under the node's id into the matching group, and recurses into each child so grandchildren
	 * attach the same way.
	 */
	private void attachGroupRows(HostTreeNode node, HashMap<String, ArrayList<HostStatsRow>> rowsByParent,
			boolean retrieveOldSorts, HashMap<Object, SortState> newSortStates) {

		HostStatsRow userData = (HostStatsRow) node.getTableRow();
		String parentkey = userData.getId();
		HostTreeNode virtualHosts = null, physicalHosts = null;

		// Any group child already present is found first and reused; equals here is Object
		// identity, matching the shared static GroupRow instances.
		Enumeration<?> children = node.children();
		while (children.hasMoreElements()) {
			HostTreeNode testnode = (HostTreeNode) children.nextElement();
			TableRow rowObject = testnode.getTableRow();
			if (rowObject instanceof GroupRow) {
				if (physicalHostsGroup.equals(rowObject))
					physicalHosts = testnode;
				else if (virtualHostsGroup.equals(rowObject))
					virtualHosts = testnode;
			}
		}

		if (parentkey != null) {
			ArrayList<HostStatsRow> childRows = rowsByParent.get(parentkey);
			if (childRows != null) {
				for (HostStatsRow row : childRows) {
					HostTreeNode newnode = new HostTreeNode(row), groupnode;

					if (row.virtualHost) {
						if (virtualHosts == null) {
							virtualHosts = new HostTreeNode(virtualHostsGroup);
							virtualHosts.setHeaderVisible(false);
							virtualHosts.getTable().setAutoCreateRowSorter(true);
							node.addChild(virtualHosts);
							// Once the node has group children, its own table header is removed.
							node.getTable().setTableHeader(null);
						}
						groupnode = virtualHosts;
					} else {
						if (physicalHosts == null) {
							physicalHosts = new HostTreeNode(physicalHostsGroup);
							physicalHosts.setHeaderVisible(false);
							physicalHosts.getTable().setAutoCreateRowSorter(true);
							// If the virtual group was added first, the physical group is inserted
							// ahead of it, so physical hosts list before virtual hosts.
							if (node.getChildCount() == 1)
								node.insert(physicalHosts, 0);
							else
								node.addChild(physicalHosts);
							node.getTable().setTableHeader(null);
						}
						groupnode = physicalHosts;
					}

					groupnode.addChild(newnode);
					attachGroupRows(newnode, rowsByParent, retrieveOldSorts, newSortStates);
				}
				// Saved keys for this host are reapplied to both group tables, and the state is
				// copied into newSortStates so it survives the rebuild.
				if (retrieveOldSorts) {
					if (sortStates != null) {
						SortState oldSort = sortStates.get(parentkey);
						if (oldSort != null) {
							if (virtualHosts != null)
								virtualHosts.getTable().getRowSorter().setSortKeys((oldSort.getSortKeys(true)));
							if (physicalHosts != null)
								physicalHosts.getTable().getRowSorter().setSortKeys(oldSort.getSortKeys(false));
							newSortStates.put(parentkey, oldSort);
						}
					}
				}

				// Removing before adding keeps at most one registration of this model on each
				// group sorter.
				if (virtualHosts != null) {
					RowSorter<? extends TableModel> sorter = virtualHosts.getTable().getRowSorter();
					sorter.removeRowSorterListener(this);
					sorter.addRowSorterListener(this);
				}
				if (physicalHosts != null) {
					RowSorter<? extends TableModel> sorter = physicalHosts.getTable().getRowSorter();
					sorter.removeRowSorterListener(this);
					sorter.addRowSorterListener(this);
				}

				// Removing the bucket marks these rows as placed.
				rowsByParent.remove(parentkey);
			}
		}
	}

	/**
	 * Returns every node in the whole tree, not just the selected ones, whose host id matches the
	 * id of a selected host. Selected nodes that are group rows or have no id are ignored.
	 */
	ArrayList<HostTreeNode> collectMatchingRows(List<HostTreeNode> selectedHosts) {
		ArrayList<HostTreeNode> matchingRows = new ArrayList<>();
		HashSet<String> keys = new HashSet<>();
		for (HostTreeNode node : selectedHosts) {
			if (node.getTableRow() instanceof HostStatsRow) {
				HostStatsRow row = (HostStatsRow) node.getTableRow();
				if (row != null) {
					String hostkey = row.getId();
					if (hostkey != null && hostkey.length() > 0)
						keys.add(hostkey);
				}
			}
		}
		Enumeration<?> tree = ((HostTreeNode) root).allNodes();
		while (tree.hasMoreElements()) {
			HostTreeNode node = (HostTreeNode) tree.nextElement();
			if (node.getTableRow() instanceof HostStatsRow) {
				HostStatsRow row = (HostStatsRow) node.getTableRow();
				if (row != null) {
					String hostId = row.getId();
					if (hostId != null && hostId.length() > 0) {
						if (keys.contains(hostId))
							matchingRows.add(node);
					}
				}
			}
		}
		return matchingRows;
	}

	/**
	 * Wraps one query result row; its virtual flag decides whether columns come from the schema's
	 * virtual-host arrays or its host arrays.
	 */
	class HostStatsRow implements TableRow {
		private final Row row;
		private boolean virtualHost;
		private final SFlowField virtualFlag = SFlowField.isVirtual;

		private HostStatsRow(Row row) {
			this.row = row;
			try {
				// Boolean parsing yields true only for the text "true" in any letter case; null or
				// any other text gives false.
				this.virtualHost = new Boolean(this.row.getString(virtualFlag));
			} catch (QueryUnknownFieldException ufe) {
				Debugger.logException("HostStatsRow(QueryResults.Row)", ufe);
				this.virtualHost = false;
			} catch (NumberFormatException nfe) {
				Debugger.logException("HostStatsRow(QueryResults.Row)", nfe);
				this.virtualHost = false;
			}
		}

		@Override
		public int getColumnCount() {
			return virtualHost ? schema.getVLabels().length : schema.getHostLabels().length;
		}

		@Override
		public String getColumnName(int col) {
			return virtualHost ? schema.getVLabels()[col] : schema.getHostLabels()[col];
		}

		@Override
		public String getColumnKey(int col) {
			return virtualHost ? schema.getVDescriptions()[col] : schema.getHostDescriptions()[col];
		}

		@Override
		public String[] getColumnNames() {
			return virtualHost ? schema.getVLabels() : schema.getHostLabels();
		}

		@Override
		public Object[] getRowValues() {
			int columnCount = getColumnCount();
			Object[] values = new Object[columnCount];
			for (int ii = 0; ii < columnCount; ii++) {
				values[ii] = getValueAt(ii);
			}
			return values;
		}

		/**
		 * Builds the key agent>datasource, e.g. agent "a1" and datasource "3" give "a1>3";
		 * getParentId builds the same shape from the parent attribute, which is how children find
		 * their parent in rowsByParent.
		 */
		String getId() {
			try {
				String subkey = this.row.getString(HostStatCategory.agentAttribute);
				String extkey = this.row.getString(HostStatCategory.datasourceAttribute);
				return subkey + '>' + extkey;
			} catch (QueryUnknownFieldException ufe) {
				Debugger.logException("HostStatsRow.getId()", ufe);
				return null;
			}
		}

		String getUUID() {
			try {
				return this.row.getString(HostStatCategory.uuidAttribute);
			} catch (QueryUnknownFieldException ufe) {
				Debugger.logException("HostStatsRow.getUUID()", ufe);
				return null;
			}
		}

		boolean isVirtualHost() {
			return this.virtualHost;
		}

		/**
		 * A child row with agent "a1" and parent "3" gives "a1>3", matching the getId of the
		 * parent row from the same agent. Returns null when the parent attribute is empty or
		 * missing, which makes the row top-level.
		 */
		private String getParentId() {
			try {
				String parentId = this.row.getString(HostStatCategory.parentAttribute);
				if (parentId == null || parentId.isEmpty()) {
					return null;
				} else {
					String subkey = this.row.getString(HostStatCategory.agentAttribute);
					return subkey + '>' + parentId;
				}
			} catch (QueryUnknownFieldException ufe) {
				Debugger.logException("HostStatsRow.getParentId()", ufe);
				return null;
			}
		}

		/**
		 * Numeric metrics are read as doubles, then scaled to GiB or truncated to int according to
		 * the sets above; other dimensions are read as strings. Missing fields and null values
		 * both become the placeholder.
		 */
		@Override
		public Object getValueAt(int col) {
			Object value = null;
			if (this.row == null)
				return placeholder;

			try {
				MetricDimension agentLabel = virtualHost ? schema.getVMetrics()[col]
						: schema.getHostMetrics()[col];
				if (agentLabel instanceof ValueExpression) {
					value = this.row.getDouble((ValueExpression) agentLabel);
					if (gigabyteStats.contains(agentLabel))
						value = (Double) value / BYTES_PER_GIBIBYTE;
					if (integerStats.contains(agentLabel))
						value = ((Double) value).intValue();
				} else {
					value = this.row.getString(agentLabel);
				}
			} catch (QueryUnknownFieldException ufe) {
				Debugger.logException("HostStatsRow.getValueAt", ufe);
				value = null;
			}

			return value == null ? placeholder : value;
		}

		@Override
		public boolean isCellEditable(int column) {
			return false;
		}

		@Override
		public void setValueAt(Object value, int col) {
		}

		/**
		 * A row counts as empty only if no cell holds a non-zero number, a non-empty string or the
		 * placeholder; a row with zero columns is empty too. Empty rows are skipped by rebuild.
		 */
		private boolean isEmptyRow() {
			for (int ii = 0; ii < this.getColumnCount(); ii++) {
				Object value = this.getValueAt(ii);
				if ((value instanceof Integer && ((Integer) value) != 0)
						|| (value instanceof Double && ((Double) value) != 0)
						|| (value instanceof String && ((String) value).length() != 0)
						|| (value instanceof Character && value.equals(placeholder))) {
					return false;
				}
			}
			return true;
		}

		@Override
		public String toString() {
			return "Parent=" + getParentId() + " id=" + getId() + "=" + Arrays.toString(getRowValues());
		}
	}

	/**
	 * A one-column row that only shows a group label, used by the physical and virtual host group
	 * nodes.
	 */
	private static class GroupRow implements TableRow {
		String label;

		private GroupRow(String label) {
			this.label = label;
		}

		@Override
		public String getColumnName(int column) {
			if (column > 1)
				throw new ArrayIndexOutOfBoundsException("Index out of bounds: " + column);
			return "";
		}

		@Override
		public String getColumnKey(int col) {
			return null;
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int column) {
			if (column > 1)
				throw new ArrayIndexOutOfBoundsException("Index out of bounds: " + column);
			return label;
		}

		@Override
		public void setValueAt(Object value, int column) {
		}

		@Override
		public boolean isCellEditable(int column) {
			return false;
		}

		@Override
		public String[] getColumnNames() {
			return new String[] { "" };
		}

		@Override
		public Object[] getRowValues() {
			return new String[] { label };
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Only SORTED events are recorded. The sorter's model is the HostTreeNode whose table was
	 * sorted: for the root the keys go to sortKeys; otherwise the node is a group node, its parent
	 * host's id keys the SortState, and the identity check against virtualHostsGroup picks which
	 * list gets the keys.
	 */
	@Override
	public void sorterChanged(RowSorterEvent evt) {
		if (evt.getType() == RowSorterEvent.Type.SORTED) {
			RowSorter<?> sorter = evt.getSource();
			HostTreeNode node = (HostTreeNode) evt.getSource().getModel();
			if (node.isRoot()) {
				sortKeys = sorter.getSortKeys();
			} else {
				HostTreeNode parentNode = (HostTreeNode) node.getParent();
				Object userObject = parentNode.getTableRow();
				HostStatsRow row = (HostStatsRow) userObject;
				String key = row.getId();
				SortState oldSort = sortStates.get(key);
				if (oldSort == null) {
					oldSort = new SortState();
					sortStates.put(key, oldSort);
				}
				oldSort.applySortKeys((evt.getSource().getSortKeys()), (virtualHostsGroup == node.getTableRow()));
			}
		}
	}

	/**
	 * The first list holds physical-group sort keys and the second holds virtual-group sort keys.
	 */
	private static class SortState extends Pair<List<RowSorter.SortKey>, List<RowSorter.SortKey>> {

		private SortState() {
			super(new ArrayList<RowSorter.SortKey>(), new ArrayList<RowSorter.SortKey>());
		}

		private SortState(List<RowSorter.SortKey> physicalHostSort, List<RowSorter.SortKey> virtualHostSort) {
			super(physicalHostSort == null ? new ArrayList<RowSorter.SortKey>() : physicalHostSort,
					virtualHostSort == null ? new ArrayList<RowSorter.SortKey>() : virtualHostSort);
		}

		private List<RowSorter.SortKey> getSortKeys(boolean virtual) {
			return virtual ? getSecond() : getFirst();
		}

		/**
		 * Copies into the existing list rather than replacing it, so the list object held by this
		 * state stays the same.
		 */
		private void applySortKeys(List<? extends SortKey> sortKeys, boolean virtual) {
			List<RowSorter.SortKey> oldSort = getSortKeys(virtual);
			oldSort.clear();
			oldSort.addAll(sortKeys);
		}
	}
}
