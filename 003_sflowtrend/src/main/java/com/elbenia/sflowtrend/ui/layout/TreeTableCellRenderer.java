/*
 * Renders HostTreeNode values whose node has a table as a padded panel holding a NumberAwareTable,
 * and any other value as a plain label of its text. A child node reuses its parent's table with
 * the row offset set to the child's index, while a node without a parent gets a fresh one-row
 * table of its own. As a mouse listener, a click on the header of a parent's first child sorts the
 * parent's table and restores the expanded nodes below it; other clicks on nodes select them in
 * this renderer's single-path selection model. Mouse handling only acts on trees whose cell
 * renderer is this instance.
 */
package com.elbenia.sflowtrend.ui.layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.RowSorter;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Renders the nodes of a <code>JTree</code> as rows of a table, and sorts the
 * table when one of its header columns is clicked.
 */
public class TreeTableCellRenderer
        extends MouseAdapter
        implements TreeCellRenderer {

    /**
     * Pixel gap placed above the first child's row, below the last child's row, and on both sides
     * when a node is an only child.
     */
    private static final int BORDER_GAP = 5;
    private static final Border TOP_BORDER = BorderFactory.createEmptyBorder(BORDER_GAP, 0, 0, 0);
    private static final Border BOTTOM_BORDER = BorderFactory.createEmptyBorder(0, 0, BORDER_GAP, 0);
    private static final Border PADDED_BORDER = BorderFactory.createEmptyBorder(BORDER_GAP, 0, BORDER_GAP, 0);
    private TreeSelectionModel selectionModel = new DefaultTreeSelectionModel();

    /**
     * Initialize the tree table cell renderer.
     */
    public TreeTableCellRenderer() {
        selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean selected, boolean expanded, boolean leaf,
            int row, boolean hasFocus) {
        if (value instanceof HostTreeNode) {
            HostTreeNode node = (HostTreeNode) value;
            if (node.hasTable()) {
                // The parent must be a HostTreeNode, otherwise this cast throws.
                HostTreeNode parent = (HostTreeNode) node.getParent();
                NumberAwareTable table;
                int tableRowIndex = 0;
                if (parent != null) {
                    table = parent.getTable();
                    tableRowIndex = parent.getIndex(node);
                    table.setRowOffset(tableRowIndex);
                    // Each time the first child is rendered the shared table's columns are
                    // refitted to their content.
                    if (tableRowIndex == 0) {
                        table.fitColumnsToContent();
                    }
                } else {
                    // A node with no parent still needs a table, so one is built from its own row;
                    // a missing TableRow gives null column names and a null row.
                    TableRow tableRow = node.getTableRow();
                    // build a single row table
                    DefaultTableModel model = new DefaultTableModel((Object[][]) null,
                            tableRow == null ? null : tableRow.getColumnNames());
                    model.addRow(tableRow == null ? null : tableRow.getRowValues());
                    table = new NumberAwareTable(model);
                    table.setRowOffset(0);
                }
                table.setAlignmentY(0);
                int height = 0;

                JPanel panel = new JPanel(new BorderLayout());
                panel.setOpaque(false);
                if (parent == null || tableRowIndex == 0) {
                    // add a border at the top, and also at the bottom if this
                    // node is the only child of its parent
                    if (parent != null && parent.getChildCount() == 1) {
                        panel.setBorder(PADDED_BORDER);
                    } else {
                        panel.setBorder(TOP_BORDER);
                    }

                    // The header is added only for the first child or a node with no parent, so a
                    // group of sibling rows shows a single header above it.
                    if (table.getTableHeader() != null) {
                        // include the headers if they exist and this is the
                        // first row or the only row
                        panel.add(table.getTableHeader(), BorderLayout.PAGE_START);
                        height += table.getTableHeader().getPreferredSize().height;
                    }
                } else {
                    // Middle children get no border at all, which keeps the rows of a table
                    // touching.
                    if (parent.getChildAt(parent.getChildCount() - 1) == node) {
                        panel.setBorder(BOTTOM_BORDER);
                    }
                }

                Insets insets = panel.getInsets();
                // Height is header plus border insets plus one row and its spacing; for instance a
                // 20 px header, 5 + 5 padding, 16 px rows and 1 px spacing gives 47.
                height += insets.top + insets.bottom;
                height += table.getRowHeight() + table.getIntercellSpacing().height;
                // Passes the top inset to the table so it accounts for the border space above its
                // row.
                table.setExtraHeight(insets.top);

                panel.add(table, BorderLayout.CENTER);

                int width = insets.left + insets.right + table.getPreferredSize().width;

                panel.setPreferredSize(new Dimension(width, height));
                return panel;
            }
        }
        // Reached for values that are not HostTreeNode or whose node has no table.
        return new JLabel(value.toString());
    }

    /**
     * Get the tree selection model associated with this cell renderer.
     *
     * @return tree selection model instance
     */
    public TreeSelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Returns the text of the node's value in the header column under the mouse, or null unless
     * the pointer is over a header column of a parent's first child.
     */
    public String getCellValue(MouseEvent event) {
        HostTreeNode node = getNodeAt(event);
        if (node != null) {
            HostTreeNode parent = (HostTreeNode) node.getParent();
            if (parent != null && parent.getChildAt(0) == node) {
                // return the node's value in the header column under the mouse
                int colIndex = headerColumnAt((JTree) event.getSource(),
                                              node, event.getPoint());
                if (colIndex != -1) {
                    return String.valueOf(node.getTableRow().getValueAt(colIndex));
                }
            }
        }
        return null;
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        HostTreeNode node = getNodeAt(event);
        if (node != null) {
            HostTreeNode parent = (HostTreeNode) node.getParent();
            boolean setSelection = true;
            if (parent != null && parent.getChildAt(0) == node) {
                // if a header column was clicked then sort by that column and
                // keep the expanded nodes expanded
                JTree tree = (JTree) event.getSource();
                int colIndex = headerColumnAt(tree, node, event.getPoint());
                // A header hit sorts without moving the selection; a click on the first child
                // outside its header still selects it.
                setSelection = (colIndex == -1);
                // Called even when no column was hit; sortColumn ignores -1.
                sortColumn(tree, parent, colIndex);
            }
            if (setSelection && selectionModel != null) {
                selectionModel.setSelectionPath(new TreePath(node.getPath()));
            }
        }
    }

    private static void sortColumn(JTree tree, HostTreeNode node, int col) {
        RowSorter rowSorter = node.getTable().getRowSorter();
        if (rowSorter != null && col != -1) {
            // find all expanded descendants
            ArrayList<HostTreeNode> expandedChildren = new ArrayList<HostTreeNode>();
            // Expanded descendants are captured before the structure-changed notification, since
            // JTree drops expanded state below the node when it gets one.
            Enumeration children = tree.getExpandedDescendants(new TreePath(node.getPath()));
            if (children != null) {
                while (children.hasMoreElements()) {
                    expandedChildren.add((HostTreeNode) ((TreePath) children.nextElement()).getLastPathComponent());
                }
            }
            // Toggles the sort order of the clicked column in the parent's table, after which the
            // node's children are reloaded and the saved paths expanded again.
            rowSorter.toggleSortOrder(col);
            ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
            for (HostTreeNode child : expandedChildren) {
                tree.expandPath(new TreePath(child.getPath()));
            }
        }
    }

    private HostTreeNode getNodeAt(MouseEvent event) {
        if (event != null) {
            if (event.getSource() instanceof JTree) {
                JTree tree = (JTree) event.getSource();
                // Events from trees that use a different renderer are ignored, so this listener
                // does not act on rows it did not draw.
                if (tree.getCellRenderer() == this) {
                    TreePath path = tree.getPathForLocation(event.getX(), event.getY());
                    if (path != null) {
                        return (HostTreeNode) path.getLastPathComponent();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sets the same row offset the renderer uses, shifts the point into the node's cell by
     * subtracting the path bounds, then checks it against the header bounds. Returns -1 for the
     * root, for nodes without a table and for points outside the header.
     */
    private static int headerColumnAt(JTree tree, HostTreeNode node, Point p) {
        if (!node.isRoot() && node.hasTable()) {
            // find the header column under the point, if any
            HostTreeNode parent = (HostTreeNode) node.getParent();
            NumberAwareTable table = parent.getTable();
            table.setRowOffset(parent.getIndex(node));
            Rectangle b = tree.getPathBounds(new TreePath(node.getPath()));
            Point p2 = new Point(p.x - b.x, p.y - b.y);
            if (table.getTableHeader().getBounds().contains(p2)) {
                return table.getTableHeader().columnAtPoint(p2);
            }
        }
        return -1;
    }
}
