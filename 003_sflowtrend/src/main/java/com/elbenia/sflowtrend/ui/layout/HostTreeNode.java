/*
 * Ties a tree to tables: each node carries a TableRow as its user object and also serves as the
 * TableModel of its own NumberAwareTable. That table's rows are the node's children, and its
 * column names come from the first child's row. getChildAt and getIndex map through the table's
 * RowSorter, so the tree walks children in the order the table shows them. Only addChild and clear
 * notify table listeners; changes made through other inherited tree methods fire no table event.
 */
package com.elbenia.sflowtrend.ui.layout;

import java.util.Enumeration;

import javax.swing.RowSorter;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A node of a tree table. It holds one table row, and is itself the table model of its
 * children's rows, shown by its own table; the tree lists the children in the table's sort order.
 */
public class HostTreeNode extends DefaultMutableTreeNode implements TableModel {

    private static final long serialVersionUID = 1L;
    private final EventListenerList listeners = new EventListenerList();
    /**
     * The table gets this node as its model while fields are still being set, before any child
     * exists; getRowCount and getColumnCount then return 0.
     */
    private final NumberAwareTable table = new NumberAwareTable(this);
    /**
     * Kept so that setHeaderVisible can put the header back after it has been removed from the
     * table.
     */
    private final JTableHeader header = table.getTableHeader();

    /** @param row the node's row; null for a root that only holds rows */
    public HostTreeNode(TableRow row) {
        super(row);
    }

    public TableRow getTableRow() {
        return (TableRow) getUserObject();
    }

    /** True for a node drawn as a row of its parent's table. */
    public boolean hasTable() {
        return getTableRow() != null;
    }

    public NumberAwareTable getTable() {
        return table;
    }

    public void setHeaderVisible(boolean visible) {
        table.setTableHeader(visible ? header : null);
    }

    public void addChild(HostTreeNode child) {
        add(child);
        // The first child takes the column count from 0 to that row's count, so a header event
        // makes the table rebuild its columns. Later children send an insert of the new last model
        // row; for example, the third child gives rows 2 to 2.
        if (getChildCount() == 1) fire(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
        else fire(new TableModelEvent(this, getChildCount() - 1, getChildCount() - 1, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
    }

    public void clear() {
        removeAllChildren();
        // A header event, so the table also drops its columns, now counted as zero.
        fire(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
    }

    public Enumeration<TreeNode> allNodes() {
        return preorderEnumeration();
    }

    private HostTreeNode row(int modelIndex) {
        // Takes a model index straight from the child list, with no sorter mapping.
        return (HostTreeNode) children.get(modelIndex);
    }

    /** The child at the given place in the table's sort order. */
    @Override
    public TreeNode getChildAt(int index) {
        RowSorter<?> sorter = table.getRowSorter();
        // Converts a sorted view index to a model index. For example, with three rows sorted
        // descending, view 0 maps to model 2.
        return super.getChildAt(sorter == null ? index : sorter.convertRowIndexToModel(index));
    }

    @Override
    public int getIndex(TreeNode child) {
        // children stays null until the first add; an index of -1 (not a child) is returned
        // without conversion.
        int index = children == null ? -1 : children.indexOf(child);
        RowSorter<?> sorter = table.getRowSorter();
        return index == -1 || sorter == null ? index : sorter.convertRowIndexToView(index);
    }

    @Override
    public void removeAllChildren() {
        if (children == null) return;
        // Works on the list directly: the inherited version indexes through getChildAt, which here
        // goes through the sorter and could clear the parent of a different child than the one
        // removed.
        for (TreeNode child : children) ((DefaultMutableTreeNode) child).setParent(null);
        children.clear();
    }

    private void fire(TableModelEvent event) {
        for (TableModelListener l : listeners.getListeners(TableModelListener.class)) l.tableChanged(event);
    }

    @Override public int getRowCount() { return getChildCount(); }
    /**
     * Assumes every child's row has as many columns as the first one.
     */
    @Override public int getColumnCount() { return getChildCount() == 0 ? 0 : row(0).getTableRow().getColumnCount(); }
    /**
     * Needs at least one child; the table only asks for names once the column count is above 0.
     */
    @Override public String getColumnName(int column) { return row(0).getTableRow().getColumnName(column); }
    @Override public Class<?> getColumnClass(int column) { return Object.class; }
    @Override public boolean isCellEditable(int r, int column) { return row(r).getTableRow().isCellEditable(column); }
    @Override public Object getValueAt(int r, int column) { return row(r).getTableRow().getValueAt(column); }
    @Override public void setValueAt(Object value, int r, int column) { row(r).getTableRow().setValueAt(value, column); }
    @Override public void addTableModelListener(TableModelListener l) { listeners.add(TableModelListener.class, l); }
    @Override public void removeTableModelListener(TableModelListener l) { listeners.remove(TableModelListener.class, l); }
}
