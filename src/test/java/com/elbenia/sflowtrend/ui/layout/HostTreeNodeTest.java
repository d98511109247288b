/*
 * Builds a root HostTreeNode with three child nodes, each carrying a two-column row, and checks
 * that the root's table takes its columns and rows from the children. Sorting the table must
 * reorder what getChildAt and getIndex return, and clear must empty the table.
 */
package com.elbenia.sflowtrend.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collections;

import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.junit.jupiter.api.Test;

/** A node's table shows its children's rows, and the tree lists the children in the table's sort order. */
class HostTreeNodeTest {

    /**
     * Read-only row with a host name in column 0 and a load in column 1; column keys are null.
     */
    private static TableRow row(String name, double load) {
        return new TableRow() {
            public int getColumnCount() { return 2; }
            public String getColumnName(int c) { return c == 0 ? "host" : "load"; }
            public String getColumnKey(int c) { return null; }
            public String[] getColumnNames() { return new String[] { "host", "load" }; }
            public Object[] getRowValues() { return new Object[] { name, load }; }
            public Object getValueAt(int c) { return getRowValues()[c]; }
            public boolean isCellEditable(int c) { return false; }
            public void setValueAt(Object v, int c) { }
        };
    }

    @Test
    void treeFollowsTableSort() {
        HostTreeNode root = new HostTreeNode(null);
        // Makes the table create a row sorter now, so getRowSorter below is not null.
        root.getTable().setAutoCreateRowSorter(true);
        HostTreeNode a = new HostTreeNode(row("a", 1)), b = new HostTreeNode(row("b", 3)), c = new HostTreeNode(row("c", 2));
        root.addChild(a);
        root.addChild(b);
        root.addChild(c);
        assertEquals(2, root.getTable().getColumnCount());
        assertEquals("load", root.getTable().getColumnName(1));
        assertEquals(3, root.getTable().getRowCount());
        // Sorting host names descending orders a, b, c as c, b, a, so c becomes child 0 and a
        // child 2, even though the loads 1, 3, 2 would give another order.
        root.getTable().getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
        assertSame(c, root.getChildAt(0));
        assertSame(a, root.getChildAt(2));
        assertEquals(0, root.getIndex(c));
        root.clear();
        assertEquals(0, root.getTable().getRowCount());
    }
}
